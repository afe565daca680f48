package entities.interfaces;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import entities.common.CommentVO;

/**
 * A comment on a post.
 */
@JsonDeserialize(as = CommentVO.class)
public interface Comment {

    /**
     * @return social network id of the comment's author
     */
    String getFromid();
}
