package entities.interfaces;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;

import java.util.Set;

/**
 * What is known of a user in a social network at one time, with its counted contexts.
 */
public interface UserState {

    String getUserStateId();

    String getSocialNetworkUserId();

    String getSocialNetworkName();

    Set<String> getAllLikedObjectId();

    UserProfileVO getMe();

    Set<UserProfileVO> getFriends();

    Set<UserProfileVO> getSubscribers();

    Set<PostVO> getPosts();

    /**
     * Counts named by the NetworksScoreCalculator constants. FbUserStateEntity returns a fresh
     * copy on each call.
     */
    Set<ContextVO> getContexts();
}
