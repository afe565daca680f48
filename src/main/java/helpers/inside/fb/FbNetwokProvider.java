package helpers.inside.fb;

import akka.dispatch.Futures;
import akka.dispatch.MessageDispatcher;

import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;

import helpers.inside.HttpHelper;
import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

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
 * Facebook's Graph API, at the URL of the setting "facebook.url". "me" stands for the user of the
 * access token. Each Future form runs its blocking form on the dispatcher.
 */
public class FbNetwokProvider implements NetworkProvider {

    private static FbNetwokProvider instance = null;

    private final MessageDispatcher dispatcher;

    private final String url = ConfigFactory.load().getString("facebook.url");

    private FbNetwokProvider(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static synchronized FbNetwokProvider getInstance(MessageDispatcher messageDispatcher) {
        if (instance == null || instance.dispatcher != messageDispatcher) {
            instance = new FbNetwokProvider(messageDispatcher);
        }
        return instance;
    }

    /**
     * Calls the Graph API with the access token and the other parameters (name, value, ...).
     * An answer with an "error" key throws ForbiddenException.
     */
    private JSONObject call(String method, String path, String accessToken, Token token, String... parameters) throws Exception {
        String[] all = new String[parameters.length + 2];
        all[0] = "access_token";
        all[1] = accessToken;
        System.arraycopy(parameters, 0, all, 2, parameters.length);
        JSONObject object = new JSONObject(HttpHelper.request(method, url + "/" + path, all));
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        return object;
    }

    private JSONArray data(String path, String accessToken, Token token) throws Exception {
        return call("GET", path, accessToken, token).getJSONArray("data");
    }

    @Override
    public Future<Void> shareOnOwnWall(String eventCode, String locale, String accessToken, Token token) {
        return shareOnUserWall("me", eventCode, locale, accessToken, token);
    }

    @Override
    public Future<Void> shareOnUserWall(final String userId, final String eventCode, final String locale, final String accessToken, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                FbNetwokProvider.this.call("POST", userId + "/feed", accessToken, token, "message", eventCode, "locale", locale);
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
        JSONArray permissions = data("me/permissions", accessToken, token);
        for (int i = 0; i < permissions.length(); i++) {
            JSONObject permission = permissions.getJSONObject(i);
            if ("granted".equals(permission.getString("status"))) {
                granted.add(permission.getString("permission"));
            }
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
        return fetchUserAllUserLikesByUserId("me", accessToken, token);
    }

    @Override
    public Set<String> fetchUserAllUserLikesByUserId(String userId, String accessToken, Token token) {
        try {
            Set<String> result = new HashSet<String>();
            JSONArray likes = data(userId + "/likes", accessToken, token);
            for (int i = 0; i < likes.length(); i++) {
                result.add(likes.getJSONObject(i).getString("id"));
            }
            return result;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Error in Connecting to FB", e, token.getAccountId());
        }
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String accessToken, Token token) {
        return fetchUserProfileByUserId("me", accessToken, token);
    }

    @Override
    @Deprecated
    public UserProfile fetchUserProfileByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserProfileByUserIdSync("me", accessToken, token);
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
        return UserProfileHelper.constructUserProfile(call("GET", userId, accessToken, token).toString(), SocialNetworks.Facebook, token);
    }

    @Override
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String accessToken, Token token) {
        return fetchUserPostsFromFriendWallByUserId("me", accessToken, token);
    }

    @Override
    @Deprecated
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserPostsFromFriendWallByUserIdSync("me", accessToken, token);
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
        Set<Post> result = new HashSet<Post>();
        JSONArray posts = data(userFriendId + "/posts", accessToken, token);
        for (int i = 0; i < posts.length(); i++) {
            result.add(PostHelper.constructPost(posts.getJSONObject(i).toString(), SocialNetworks.Facebook, token));
        }
        return result;
    }

    @Override
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String accessToken, Token token) {
        return fetchUserSubscribersByUserId("me", accessToken, token);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserSubscribersByUserIdSync("me", accessToken, token);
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
        Set<UserProfile> result = new HashSet<UserProfile>();
        JSONArray subscribers = data(userId + "/subscribers", accessToken, token);
        for (int i = 0; i < subscribers.length(); i++) {
            result.add(UserProfileHelper.constructUserSubscriberProfile(subscribers.getJSONObject(i).toString(), SocialNetworks.Facebook, token));
        }
        return result;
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
        return fetchUserFriendsByUserId("me", accessToken, token);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserFriendsByUserId(String userId, String accessToken, Token token) {
        try {
            Set<UserProfile> result = new HashSet<UserProfile>();
            JSONArray friends = data(userId + "/friends", accessToken, token);
            for (int i = 0; i < friends.length(); i++) {
                result.add(UserProfileHelper.constructUserProfile(friends.getJSONObject(i).toString(), SocialNetworks.Facebook, token));
            }
            return result;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("Error in Connecting to FB", e, token.getAccountId());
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
        JSONObject answer = call("GET", "oauth/access_token", accessToken, token, "grant_type", "fb_exchange_token", "fb_exchange_token", accessToken);
        Map<String, String> result = new HashMap<String, String>();
        result.put("old-access-token", accessToken);
        result.put("new-access-token", answer.getString("access_token"));
        return result;
    }
}
