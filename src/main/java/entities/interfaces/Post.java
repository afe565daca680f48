package entities.interfaces;

import java.util.Set;

/**
 * A post on a user's wall.
 */
public interface Post {

    String getPostId();

    String getMessage();

    int getLikes();

    /**
     * PostVO returns a copy, so adding to the result does not change the post.
     */
    Set<Comment> getComments();

    /**
     * @return the post that holds the comments given
     */
    Post attachComments(Set<Comment> comments);
}
