/*
 * Pairs a statistic's name with its count; Jackson builds it through the annotated constructor and
 * writes both fields by name.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One counted statistic of a user state: its name and its count.
 */
public class ContextVO {

    @JsonProperty
    private final String name;

    @JsonProperty
    private final int count;

    @JsonCreator
    public ContextVO(@JsonProperty("name") String name, @JsonProperty("count") int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContextVO that = (ContextVO) o;

        // Both fields are compared, so in a set the contexts (likes, 3) and (likes, 4) are kept
        // side by side rather than one replacing the other.
        return count == that.count && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, count);
    }
}
