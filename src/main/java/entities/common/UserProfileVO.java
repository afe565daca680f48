/*
 * Holds one user profile as eight final fields, which Jackson fills through the annotated
 * constructor and writes by name. The getters give every field except socialNetworkName, which is
 * kept for storage and equality only.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.UserProfile;

import java.util.Objects;

/**
 * Immutable user profile, as read from a social network and kept in a user state.
 */
public class UserProfileVO implements UserProfile {

    @JsonProperty
    private final String id;

    @JsonProperty
    private final String name;

    @JsonProperty
    private final String gender;

    @JsonProperty
    private final String locale;

    @JsonProperty
    private final String email;

    @JsonProperty
    private final String pictureUrl;

    @JsonProperty
    private final int friendCount;

    /**
     * Has no getter; it is still written to JSON and takes part in equals and hashCode.
     */
    @JsonProperty
    private final String socialNetworkName;

    @JsonCreator
    public UserProfileVO(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("gender") String gender,
                         @JsonProperty("locale") String locale, @JsonProperty("email") String email,
                         @JsonProperty("pictureUrl") String pictureUrl, @JsonProperty("friendCount") int friendCount,
                         @JsonProperty("socialNetworkName") String socialNetworkName) {
        // Values are stored as given; null strings are allowed and compare as equal to each other
        // through Objects.equals.
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.friendCount = friendCount;
        this.socialNetworkName = socialNetworkName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPictureUrl() {
        return pictureUrl;
    }

    @Override
    public int getFriendCount() {
        return friendCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileVO that = (UserProfileVO) o;

        // Every field is compared, so one user read twice with different friendCount values, say
        // 10 and 11, gives two entries in a set and is counted twice by NetworksScoreCalculator
        // when that set is passed as friends.
        return friendCount == that.friendCount && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(gender, that.gender) && Objects.equals(locale, that.locale) && Objects.equals(email, that.email)
                && Objects.equals(pictureUrl, that.pictureUrl) && Objects.equals(socialNetworkName, that.socialNetworkName);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, which keeps the two consistent for
        // use in a HashSet.
        return Objects.hash(id, name, gender, locale, email, pictureUrl, friendCount, socialNetworkName);
    }
}
