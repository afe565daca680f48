package entities.interfaces;

/**
 * A user's profile in a social network.
 */
public interface UserProfile {

    String getId();

    String getName();

    String getGender();

    String getLocale();

    String getEmail();

    String getPictureUrl();

    /**
     * This is a stored value. NetworksScoreCalculator counts friends from the size of the friends
     * set instead.
     */
    int getFriendCount();
}
