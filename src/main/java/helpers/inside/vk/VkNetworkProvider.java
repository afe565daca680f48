package helpers.inside.vk;

import akka.dispatch.Futures;
import akka.dispatch.MessageDispatcher;

import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;

import helpers.inside.CommentHelper;
import helpers.inside.HttpHelper;
import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import scala.concurrent.Future;

/**
 * Vkontakte's API methods, at the URL of the setting "vkontakte.url". A null user id stands for
 * the user of the access token. Each Future form runs its blocking form on the dispatcher.
 */
public class VkNetworkProvider implements NetworkProvider {

    private static final String USER_FIELDS = "sex,photo,counters";

    private static VkNetworkProvider instance = null;

    private final MessageDispatcher dispatcher;

    private final String url = ConfigFactory.load().getString("vkontakte.url");

    private VkNetworkProvider(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static synchronized VkNetworkProvider getInstance(MessageDispatcher messageDispatcher) {
        if (instance == null || instance.dispatcher != messageDispatcher) {
            instance = new VkNetworkProvider(messageDispatcher);
        }
        return instance;
    }

    /**
     * Calls an API method with the access token and the other parameters (name, value, ...). An
     * answer with an "error" key throws ForbiddenException.
     *
     * @return the answer's "response" object
     */
    private JSONObject call(String method, String accessToken, Token token, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "access_token";
        all[1] = accessToken;
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        JSONObject object = new JSONObject(HttpHelper.request("GET", url + "/method/" + method, all));
        if (object.has("error")) {
            throw new ForbiddenException("Vkontakte communication failed." + object.getString("error"), token.getAccountId());
        }
        return object;
    }

    private JSONArray response(String method, String accessToken, Token token, String... parameters) throws Exception {
        return call(method, accessToken, token, parameters).getJSONArray("response");
    }

    private static Set<UserProfile> profiles(JSONArray users, Token token) throws Exception {
        Set<UserProfile> result = new HashSet<UserProfile>();
        for (int i = 0; i < users.length(); i++) {
            result.add(UserProfileHelper.createVkontakteUserProfileFromJSON(users.getJSONObject(i).toString(), token));
        }
        return result;
    }

    private static Set<Post> posts(JSONArray posts, Token token) throws Exception {
        Set<Post> result = new HashSet<Post>();
        for (int i = 0; i < posts.length(); i++) {
            result.add(PostHelper.createVkontaktePostWithoutComments(posts.getJSONObject(i).toString(), token));
        }
        return result;
    }

    /**
     * Reads the profile, friends, subscribers and posts of the access token's user in one call.
     *
     * @return map of "me", "friends", "subscribers", "posts" and "postsWithComments", the ids of
     *         the posts that have comments
     */
    public Future<Map<String, Object>> fetchUserProfileFriendsSubscribersAndPostsByAccessToken(final String accessToken, final Token token) {
        return Futures.future(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                JSONObject answer = VkNetworkProvider.this.call("execute.userState", accessToken, token, "fields", USER_FIELDS).getJSONObject("response");
                Set<Post> posts = posts(answer.getJSONArray("posts"), token);
                Set<Integer> postsWithComments = new HashSet<Integer>();
                for (Post eachPost : posts) {
                    if (((PostVO) eachPost).getCommentsCount() > 0) {
                        postsWithComments.add(Integer.valueOf(eachPost.getPostId()));
                    }
                }
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("me", UserProfileHelper.createVkontakteUserProfileFromJSON(answer.getJSONObject("me").toString(), token));
                result.put("friends", profiles(answer.getJSONArray("friends"), token));
                result.put("subscribers", profiles(answer.getJSONArray("subscribers"), token));
                result.put("posts", posts);
                result.put("postsWithComments", postsWithComments);
                return result;
            }
        }, dispatcher);
    }

    /**
     * @return the comments of each post of the access token's user, in the order of postIds
     */
    public Future<List<Set<Comment>>> fetchCommentsRelatedToPostsByIdsAndAccessToken(final List<Integer> postIds, final String accessToken, final Token token) {
        return Futures.future(new Callable<List<Set<Comment>>>() {
            @Override
            public List<Set<Comment>> call() throws Exception {
                List<Set<Comment>> result = new ArrayList<Set<Comment>>();
                for (Integer eachPostId : postIds) {
                    Set<Comment> comments = new HashSet<Comment>();
                    JSONArray answer = response("wall.getComments", accessToken, token, "post_id", eachPostId.toString());
                    for (int i = 0; i < answer.length(); i++) {
                        comments.add(CommentHelper.constructComment(answer.getJSONObject(i).toString(), SocialNetworks.Vkontakte, token));
                    }
                    result.add(comments);
                }
                return result;
            }
        }, dispatcher);
    }

    @Override
    public Future<Void> shareOnOwnWall(String eventCode, String locale, String accessToken, Token token) {
        return shareOnUserWall(null, eventCode, locale, accessToken, token);
    }

    @Override
    public Future<Void> shareOnUserWall(final String userId, final String eventCode, final String locale, final String accessToken, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                VkNetworkProvider.this.call("wall.post", accessToken, token, "owner_id", userId, "message", eventCode, "lang", locale);
                return null;
            }
        }, dispatcher);
    }

    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(final String accessToken, final List<String> permissionsForCheck, final Token token) {
        return Futures.future(new Callable<Map<String, Boolean>>() {
            @Override
            public Map<String, Boolean> call() throws Exception {
                return checkPermissionsStatusByAccessTokenSync(accessToken, permissionsForCheck, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String accessToken, List<String> permissionsForCheck, Token token) throws Exception {
        Set<String> granted = new HashSet<String>();
        JSONArray permissions = response("account.getAppPermissions", accessToken, token);
        for (int i = 0; i < permissions.length(); i++) {
            granted.add(permissions.getString(i));
        }
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for (String eachPermission : permissionsForCheck) {
            result.put(eachPermission, granted.contains(eachPermission));
        }
        return result;
    }

    @Override
    public Future<Set<String>> fetchUserAllUserLikesByAccessToken(final String accessToken, final Token token) {
        return Futures.future(new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return fetchUserAllUserLikesByAccessTokenSync(accessToken, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Set<String> fetchUserAllUserLikesByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserAllUserLikesByUserId(null, accessToken, token);
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String accessToken, Token token) {
        try {
            Set<String> result = new HashSet<String>();
            JSONArray likes = response("fave.getPosts", accessToken, token, "user_id", userId);
            for (int i = 0; i < likes.length(); i++) {
                result.add(likes.getJSONObject(i).getString("id"));
            }
            return result;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Error in Connecting to VK", e, token.getAccountId());
        }
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String accessToken, Token token) {
        return fetchUserProfileByUserId(null, accessToken, token);
    }

    @Override
    @Deprecated
    public UserProfile fetchUserProfileByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserProfileByUserIdSync(null, accessToken, token);
    }

    @Override
    public Future<UserProfile> fetchUserProfileByUserId(final String userId, final String accessToken, final Token token) {
        return Futures.future(new Callable<UserProfile>() {
            @Override
            public UserProfile call() throws Exception {
                return fetchUserProfileByUserIdSync(userId, accessToken, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public UserProfile fetchUserProfileByUserIdSync(String userId, String accessToken, Token token) throws Exception {
        JSONArray users = response("users.get", accessToken, token, "user_ids", userId, "fields", USER_FIELDS);
        return UserProfileHelper.constructUserProfile(users.getJSONObject(0).toString(), SocialNetworks.Vkontakte, token);
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String accessToken, Token token) {
        return fetchUserPostsFromFriendWallByUserId(null, accessToken, token);
    }

    @Override
    @Deprecated
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserPostsFromFriendWallByUserIdSync(null, accessToken, token);
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromFriendWallByUserId(final String userFriendId, final String accessToken, final Token token) {
        return Futures.future(new Callable<Set<Post>>() {
            @Override
            public Set<Post> call() throws Exception {
                return fetchUserPostsFromFriendWallByUserIdSync(userFriendId, accessToken, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userFriendId, String accessToken, Token token) throws Exception {
        return posts(response("wall.get", accessToken, token, "owner_id", userFriendId), token);
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String accessToken, Token token) {
        return fetchUserSubscribersByUserId(null, accessToken, token);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserSubscribersByUserIdSync(null, accessToken, token);
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByUserId(final String userId, final String accessToken, final Token token) {
        return Futures.future(new Callable<Set<UserProfile>>() {
            @Override
            public Set<UserProfile> call() throws Exception {
                return fetchUserSubscribersByUserIdSync(userId, accessToken, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String accessToken, Token token) throws Exception {
        return profiles(response("users.getFollowers", accessToken, token, "user_id", userId, "fields", USER_FIELDS), token);
    }

    @Override
    public Future<Set<UserProfile>> fetchUserFriendsByAccessToken(final String accessToken, final Token token) {
        return Futures.future(new Callable<Set<UserProfile>>() {
            @Override
            public Set<UserProfile> call() throws Exception {
                return fetchUserFriendsByAccessTokenSync(accessToken, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserFriendsByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserFriendsByUserId(null, accessToken, token);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserFriendsByUserId(String userId, String accessToken, Token token) {
        try {
            return profiles(response("friends.get", accessToken, token, "user_id", userId, "fields", USER_FIELDS), token);
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Error in Connecting to VK", e, token.getAccountId());
        }
    }

    @Override
    public Future<Map<String, String>> extendSocialNetworkAccessToken(final String accessToken, final Token token) {
        return Futures.future(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                return extendSocialNetworkAccessTokenSync(accessToken, token);
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Map<String, String> extendSocialNetworkAccessTokenSync(String accessToken, Token token) throws Exception {
        JSONObject answer = call("auth.refreshToken", accessToken, token).getJSONObject("response");
        Map<String, String> result = new HashMap<String, String>();
        result.put("old-access-token", accessToken);
        result.put("new-access-token", answer.getString("token"));
        return result;
    }
}
