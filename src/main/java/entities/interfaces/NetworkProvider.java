package entities.interfaces;

import identity.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.concurrent.Future;

/**
 *  This interface is used to describe any social network provider.
 */
public interface NetworkProvider {

    /**
     * Share event to wall of current user, whose access token we have
     *
     * @param eventCode   event to share, posted as the message
     * @param locale      locale of the event
     * @param accessToken access token of current user
     * @param token       current context
     */
    public Future<Void> shareOnOwnWall(String eventCode,
                                           String locale, String accessToken, Token token);

    /**
     * Share message to specified post wall of friend, whose userId is specified
     * and whose accessToken we have
     *
     * @param userId      userId, whose wall we are sharing post at
     * @param eventCode   event to share, posted as the message
     * @param locale      locale of the event
     * @param accessToken access token of current user
     * @param token       current context
     */
    public Future<Void> shareOnUserWall(String userId,
                                            String eventCode, String locale, String accessToken, Token token);

    /**
     * Check, waht permissions we have by access token.
     *
     * @param permissionsForCheck - permissions that we should check
     * @param accessToken         according social network
     * @return - Map with keys - permission names and with values is granted permission or not
     */
    Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(String accessToken,
                                                                           List<String> permissionsForCheck, Token token);

    /**
     * Synchoronously check, waht permissions we have by access token.
     *
     * @param permissionsForCheck - permissions that we should check
     * @param accessToken         according social network
     * @return - Map with keys - permission names and with values is granted permission or not
     */
    @Deprecated
    Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String accessToken,
                                                                 List<String> permissionsForCheck, Token token) throws Exception;

    /**
     * Fetch all user like object ids from user wall of social network
     * current user associated with specified access token
     *
     * @param accessToken - current user access token
     * @return set of post ids of user posts, which were liked by the user specified
     */
    Future<Set<String>> fetchUserAllUserLikesByAccessToken(String accessToken,
                                                                Token token);

    /**
     * Blocking form of fetchUserAllUserLikesByAccessToken. It returns the same set of liked object
     * ids but throws instead of failing a future. Prefer the Future variant.
     */
    @Deprecated
    Set<String> fetchUserAllUserLikesByAccessTokenSync(String accessToken,
                                                       Token token) throws Exception;

    /**
     * Fetch all user like object ids from user wall of social network
     * current user associated with specified access token
     *
     * @param userId      user id, whose likes we want to fetch
     * @param accessToken - current user access token
     * @return set of post ids of user posts, which were liked by the user specified
     */
    Set<String> fetchUserAllUserLikesByUserId(String userId,
                                              String accessToken, Token token);

    /**
     * Fetch user profile using access token
     *
     * @param accessToken - access token to current user
     * @return UserProfile of current user
     */
    Future<UserProfile> fetchUserProfileByAccessToken(String accessToken, Token token);

    /**
     * Blocking form of fetchUserProfileByAccessToken. Failures surface as a thrown Exception
     * rather than a failed Future.
     */
    @Deprecated
    UserProfile fetchUserProfileByAccessTokenSync(String accessToken,
                                                  Token token) throws Exception;

    /**
     * Fetch user profile using access token
     *
     * @param userId      - social network user id
     * @param accessToken - access token to current user
     * @return UserProfile of current user
     */
    Future<UserProfile> fetchUserProfileByUserId(String userId,
                                                String accessToken, Token token);

    /**
     * Blocking form of fetchUserProfileByUserId. The userId selects whose profile is read, while
     * accessToken is still the current user's token.
     */
    @Deprecated
    UserProfile fetchUserProfileByUserIdSync(String userId, String accessToken,
                                             Token token) throws Exception;

    /**
     * Fetch user posts using access token
     *
     * @param accessToken - access token to current user
     */
    Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(
            String accessToken, Token token);

    /**
     * Blocking form of fetchUserPostsFromOwnWallByAccessToken, kept alongside the asynchronous
     * method. New callers should use the Future variant.
     */
    @Deprecated
    Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(
            String accessToken, Token token) throws Exception;

    /**
     * Fetch user posts from friendWall using friend userid and own accessToken
     *
     * @param userFriendId - friend's userId
     * @param accessToken  - current user accessToken
     * @return posts of friend wall
     */
    Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(
            String userFriendId, String accessToken, Token token);

    /**
     * Blocking form of fetchUserPostsFromFriendWallByUserId. It reads the friend's wall with the
     * current user's access token.
     */
    @Deprecated
    Set<Post> fetchUserPostsFromFriendWallByUserIdSync(
            String userFriendId, String accessToken, Token token) throws Exception;

    /**
     * Fetch user subscribers using access token
     *
     * @param accessToken - access token to current user
     * @return subscriber's of current user
     */
    Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(
            String accessToken, Token token);

    /**
     * Blocking form of fetchUserSubscribersByAccessToken. It throws on failure instead of
     * completing the future exceptionally.
     */
    @Deprecated
    Set<UserProfile> fetchUserSubscribersByAccessTokenSync(
            String accessToken, Token token) throws Exception;

    /**
     * Fetch user subscribers using specified userId
     *
     * @param userId      - social network user id
     * @param accessToken - access token to current user
     * @return subscriber's of specified user using specified access token
     */
    Future<Set<UserProfile>> fetchUserSubscribersByUserId(
            String userId, String accessToken, Token token);

    /**
     * Blocking form of fetchUserSubscribersByUserId. It takes the same arguments as the Future
     * variant.
     */
    @Deprecated
    Set<UserProfile> fetchUserSubscribersByUserIdSync(
            String userId, String accessToken, Token token) throws Exception;

    /**
     * Fetch user friends using access token
     *
     * @param accessToken - access token to current user
     * @return friend's of current user
     */
    Future<Set<UserProfile>> fetchUserFriendsByAccessToken(
            String accessToken, Token token);

    /**
     * Blocking form of fetchUserFriendsByAccessToken. Note that friends-by-userId has only a
     * blocking, deprecated form.
     */
    @Deprecated
    Set<UserProfile> fetchUserFriendsByAccessTokenSync(
            String accessToken, Token token) throws Exception;

    /**
     * Fetch user friends using specified userId
     *
     * @param userId      - social network user id
     * @param accessToken - access token to current user
     * @return friend's of specified user using specified access token
     */
    @Deprecated
    Set<UserProfile> fetchUserFriendsByUserId(String userId,
                                              String accessToken, Token token);

    /**
     * Exchange current access token to new extended token in the social network
     *
     * @param accessToken        current access token
     * @return Map of <String, String> object, where keys are operands,
     *         and values are their values:
     *             1)old-access-token=>current-access-token,
     *             2)new-access-token=>new-extended-token.
     */
    Future<Map<String, String>> extendSocialNetworkAccessToken(String accessToken, Token token);

    /**
     * Blocking form of extendSocialNetworkAccessToken. The returned map uses the same
     * old-access-token and new-access-token keys.
     */
    @Deprecated
    Map<String, String> extendSocialNetworkAccessTokenSync(String accessToken,
                                                           Token token) throws Exception;
}
