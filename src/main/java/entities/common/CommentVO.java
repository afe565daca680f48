/*
 * Holds one comment on a post as five final fields, which Jackson reads and writes by name through
 * the annotated constructor. Equality and hash cover every field, so two comments that differ only
 * in likes are kept as two entries in a set.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.Comment;

import java.util.Objects;

/**
 * Immutable comment on a post.
 */
public class CommentVO implements Comment {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String fromid;

    @JsonProperty
    private final long time;

    @JsonProperty
    private final String text;

    @JsonProperty
    private final int likes;

    @JsonCreator
    public CommentVO(@JsonProperty("id") String id, @JsonProperty("fromid") String fromid, @JsonProperty("time") long time,
                     @JsonProperty("text") String text, @JsonProperty("likes") int likes) {
        this.id = id;
        this.fromid = fromid;
        this.time = time;
        this.text = text;
        this.likes = likes;
    }

    /**
     * The author's id; NetworksScoreCalculator compares it with the user's own id, so that the
     * user's own comments are left out of the comments count.
     */
    @Override
    public String getFromid() {
        return fromid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CommentVO that = (CommentVO) o;

        return time == that.time && likes == that.likes && Objects.equals(id, that.id) && Objects.equals(fromid, that.fromid)
                && Objects.equals(text, that.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, fromid, time, text, likes);
    }
}
