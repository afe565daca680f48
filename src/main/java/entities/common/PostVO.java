/*
 * Holds a wall post with its likes, its own copy of its comments and a comment count. The JSON
 * constructor derives the count from the comments it gets, while the count-only constructor keeps
 * the count with an empty comment set. Both end in the private constructor, which copies the set,
 * so later changes to the caller's set do not reach the post.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.Comment;
import entities.interfaces.Post;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable wall post. A post read without its comments keeps only how many it has.
 */
public class PostVO implements Post {

    @JsonProperty
    private final String postId;

    @JsonProperty
    private final String message;

    @JsonProperty
    private final int likes;

    @JsonProperty
    private final Set<Comment> comments;

    /**
     * Not written to JSON, since the field has no annotation and its getter is ignored; a post
     * built with a count of 5 and no comments reads back with a count of 0.
     */
    private final int commentsCount;

    @JsonCreator
    public PostVO(@JsonProperty("postId") String postId, @JsonProperty("message") String message, @JsonProperty("likes") int likes,
                  @JsonProperty("comments") Set<Comment> comments) {
        this(postId, message, likes, comments, comments == null ? 0 : comments.size());
    }

    public PostVO(String postId, String message, int likes, int commentsCount) {
        this(postId, message, likes, null, commentsCount);
    }

    private PostVO(String postId, String message, int likes, Set<Comment> comments, int commentsCount) {
        this.postId = postId;
        this.message = message;
        this.likes = likes;
        this.comments = new HashSet<Comment>();
        if (comments != null) {
            this.comments.addAll(comments);
        }
        this.commentsCount = commentsCount;
    }

    @Override
    public String getPostId() {
        return postId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getLikes() {
        return likes;
    }

    @Override
    public Set<Comment> getComments() {
        // Hands out a fresh copy, so a caller adding to it leaves the post's comments unchanged.
        return new HashSet<Comment>(comments);
    }

    /**
     * How many comments the post has, whether or not they are held here.
     */
    @JsonIgnore
    public int getCommentsCount() {
        return commentsCount;
    }

    @Override
    public Post attachComments(Set<Comment> comments) {
        // Goes through the JSON constructor, so the count becomes the size of the new set: a post
        // counted at 5 that is given 3 comments reports 3.
        return new PostVO(postId, message, likes, comments);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PostVO that = (PostVO) o;

        // commentsCount is not compared, so posts that differ only in that count are equal and
        // collapse to one entry in a set.
        return likes == that.likes && Objects.equals(postId, that.postId) && Objects.equals(message, that.message)
                && comments.equals(that.comments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(postId, message, likes, comments);
    }
}
