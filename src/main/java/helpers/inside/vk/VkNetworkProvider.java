/*
 * Wraps Vkontakte API methods as blocking calls and as Futures that run on the dispatcher the
 * instance was built with. Every request passes through call, which sends a GET to the configured
 * URL plus "/method/" and the method name, and turns an answer holding "error" into
 * ForbiddenException. response then takes the "response" array, and profiles and posts turn such
 * arrays into sets through the helpers. fetchUserProfileFriendsSubscribersAndPostsByAccessToken
 * reports which posts have comments, and those ids can then be passed as a list to
 * fetchCommentsRelatedToPostsByIdsAndAccessToken. One shared instance is kept and is rebuilt when
 * the dispatcher changes.
 */
package helpers.inside.vk;

import akka.dispatch.Futures;
import akka.dispatch.MessageDispatcher;

import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;

import helpers.inside.AbstractNetworkProvider;
import helpers.inside.CommentHelper;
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
 * the user of the access token.
 */
public class VkNetworkProvider extends AbstractNetworkProvider {

    /**
     * Sent as the "fields" parameter by every call here that returns users, including
     * execute.userState, so changing it changes what each profile fetch asks for.
     */
    private static final String USER_FIELDS = "sex,photo,counters";

    /**
     * Shared by all callers; getInstance replaces it rather than keeping one instance per
     * dispatcher.
     */
    private static VkNetworkProvider instance = null;

    /**
     * Read once per instance, when it is built; construction fails with a config exception if the
     * setting is absent.
     */
    private final String url = ConfigFactory.load().getString("vkontakte.url");

    private VkNetworkProvider(MessageDispatcher dispatcher) {
        super(dispatcher, null);
    }

    public static synchronized VkNetworkProvider getInstance(MessageDispatcher messageDispatcher) {
        // The dispatcher is compared by reference, so a different dispatcher object replaces the
        // shared instance while callers holding the old one keep the old dispatcher; synchronized
        // keeps the check and the replacement together.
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
        // The method name goes into the path, as in url + "/method/wall.post", and the name/value
        // pairs are handed to the inherited request unchanged.
        JSONObject object = new JSONObject(request("GET", url + "/method/" + method, accessToken, parameters));
        // Only the presence of "error" is checked; when it is there, token must be non-null
        // because its account id goes into the exception.
        if (object.has("error")) {
            throw new ForbiddenException("Vkontakte communication failed." + object.getString("error"), token.getAccountId());
        }
        // Returns the whole parsed answer, and callers pick "response" themselves: as an array in
        // response(), or as an object for execute.userState and auth.refreshToken.
        return object;
    }

    private JSONArray response(String method, String accessToken, Token token, String... parameters) throws Exception {
        // Throws JSONException when "response" is missing or not an array; the Future forms fail
        // their future with it, and the two methods with try blocks turn it into ServiceException.
        return call(method, accessToken, token, parameters).getJSONArray("response");
    }

    /**
     * An empty array gives an empty set; profiles that are equal by their equals collapse into one
     * entry, and the order of the answer is lost.
     */
    private static Set<UserProfile> profiles(JSONArray users, Token token) throws Exception {
        Set<UserProfile> result = new HashSet<UserProfile>();
        for (int i = 0; i < users.length(); i++) {
            result.add(UserProfileHelper.createVkontakteUserProfileFromJSON(users.getJSONObject(i).toString(), token));
        }
        return result;
    }

    /**
     * Posts are built without comments, which are read separately through wall.getComments; an
     * empty array gives an empty set.
     */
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
        // Runs on the dispatcher; any exception thrown in call() fails the returned Future instead
        // of reaching the caller.
        return Futures.future(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                // One execute.userState request returns an object with "me", "friends",
                // "subscribers" and "posts", so the whole state costs a single round trip.
                JSONObject answer = VkNetworkProvider.this.call("execute.userState", accessToken, token, "fields", USER_FIELDS).getJSONObject("response");
                Set<Post> posts = posts(answer.getJSONArray("posts"), token);
                Set<Integer> postsWithComments = new HashSet<Integer>();
                for (Post eachPost : posts) {
                    // The cast assumes the helper builds PostVO objects. Only posts with a
                    // positive comment count are listed: counts of 2, 0 and 1 give two ids, so
                    // comments are later requested for two posts, not three.
                    if (((PostVO) eachPost).getCommentsCount() > 0) {
                        // Kept as Integers because fetchCommentsRelatedToPostsByIdsAndAccessToken
                        // takes a List<Integer>; a duplicate id is stored once in this set.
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
                // One wall.getComments request per id, made one after another. An empty list makes
                // no request, and one failing request fails the whole Future.
                for (Integer eachPostId : postIds) {
                    Set<Comment> comments = new HashSet<Comment>();
                    // Only post_id is sent, with no owner id.
                    JSONArray answer = response("wall.getComments", accessToken, token, "post_id", eachPostId.toString());
                    for (int i = 0; i < answer.length(); i++) {
                        comments.add(CommentHelper.constructComment(answer.getJSONObject(i).toString(), SocialNetworks.Vkontakte, token));
                    }
                    // Added even when empty, so a post without comments keeps its slot and the set
                    // at index i still belongs to postIds index i.
                    result.add(comments);
                }
                return result;
            }
        }, dispatcher);
    }

    @Override
    public Future<Void> shareOnUserWall(final String userId, final String eventCode, final String locale, final String accessToken, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The event code is sent as the message text and the locale as "lang". The answer
                // is discarded, so only an "error" answer makes the Future fail.
                VkNetworkProvider.this.call("wall.post", accessToken, token, "owner_id", userId, "message", eventCode, "lang", locale);
                return null;
            }
        }, dispatcher);
    }

    @Override
    @Deprecated
    public Map<String, Boolean> checkPermissionsStatusByAccessTokenSync(String accessToken, List<String> permissionsForCheck, Token token) throws Exception {
        Set<String> granted = new HashSet<String>();
        // The answer is an array of permission names; duplicates collapse in the set before
        // permissionsStatus compares it with permissionsForCheck.
        JSONArray permissions = response("account.getAppPermissions", accessToken, token);
        for (int i = 0; i < permissions.length(); i++) {
            granted.add(permissions.getString(i));
        }
        return permissionsStatus(granted, permissionsForCheck);
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String accessToken, Token token) {
        try {
            Set<String> result = new HashSet<String>();
            JSONArray likes = response("fave.getPosts", accessToken, token, "user_id", userId);
            for (int i = 0; i < likes.length(); i++) {
                // Each liked post adds its "id" string, and a duplicate id is kept once.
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
    @Deprecated
    public UserProfile fetchUserProfileByUserIdSync(String userId, String accessToken, Token token) throws Exception {
        JSONArray users = response("users.get", accessToken, token, "user_ids", userId, "fields", USER_FIELDS);
        // Only the first element is read, and an empty answer throws JSONException.
        return UserProfileHelper.constructUserProfile(users.getJSONObject(0).toString(), SocialNetworks.Vkontakte, token);
    }

    @Override
    @Deprecated
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userFriendId, String accessToken, Token token) throws Exception {
        // owner_id selects whose wall is read.
        return posts(response("wall.get", accessToken, token, "owner_id", userFriendId), token);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String accessToken, Token token) throws Exception {
        return profiles(response("users.getFollowers", accessToken, token, "user_id", userId, "fields", USER_FIELDS), token);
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
    @Deprecated
    public Map<String, String> extendSocialNetworkAccessTokenSync(String accessToken, Token token) throws Exception {
        // auth.refreshToken answers with an object, not an array, so call is used instead of
        // response; its "token" is handed to extendedTokens as the new token, next to the old one.
        JSONObject answer = call("auth.refreshToken", accessToken, token).getJSONObject("response");
        return extendedTokens(accessToken, answer.getString("token"));
    }
}
