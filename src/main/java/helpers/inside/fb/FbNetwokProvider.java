/*
 * Talks to Facebook's Graph API through the shared request helper, turning its JSON answers into
 * profiles, posts, like ids, permission maps and extended tokens. Every answer passes through
 * call, which parses it as a JSON object and turns an error key into ForbiddenException. List
 * answers are then read from their data array, and each element is handed as JSON text to the post
 * or profile helpers. One shared instance is kept, and it is replaced whenever a different
 * dispatcher is asked for.
 */
package helpers.inside.fb;

import akka.dispatch.Futures;
import akka.dispatch.MessageDispatcher;

import com.typesafe.config.ConfigFactory;

import constants.SocialNetworks;

import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import exceptions.ForbiddenException;
import exceptions.ServiceException;

import helpers.inside.AbstractNetworkProvider;
import helpers.inside.PostHelper;
import helpers.inside.UserProfileHelper;

import identity.Token;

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
 * access token.
 */
public class FbNetwokProvider extends AbstractNetworkProvider {

    private static FbNetwokProvider instance = null;

    /**
     * Read from the default Typesafe Config each time an instance is built; a missing facebook.url
     * setting makes construction throw.
     */
    private final String url = ConfigFactory.load().getString("facebook.url");

    private FbNetwokProvider(MessageDispatcher dispatcher) {
        super(dispatcher, "me");
    }

    public static synchronized FbNetwokProvider getInstance(MessageDispatcher messageDispatcher) {
        // The dispatcher is compared by reference: asking with another dispatcher replaces the
        // shared instance, while holders of the old one keep using the old dispatcher.
        if (instance == null || instance.dispatcher != messageDispatcher) {
            instance = new FbNetwokProvider(messageDispatcher);
        }
        return instance;
    }

    /**
     * An answer with an "error" key throws ForbiddenException.
     */
    private JSONObject call(String method, String path, String accessToken, Token token, String... parameters) throws Exception {
        JSONObject object = new JSONObject(request(method, url + "/" + path, accessToken, parameters));
        // The body decides, not the HTTP status: the shared request hands error bodies back as
        // text, and this check is where they become exceptions.
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        return object;
    }

    private JSONArray data(String path, String accessToken, Token token) throws Exception {
        // A missing data array throws JSONException from getJSONArray.
        return call("GET", path, accessToken, token).getJSONArray("data");
    }

    @Override
    public Future<Void> shareOnUserWall(final String userId, final String eventCode, final String locale, final String accessToken, final Token token) {
        return Futures.future(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // eventCode is sent as the message text; a null locale is dropped from the form by
                // request.
                FbNetwokProvider.this.call("POST", userId + "/feed", accessToken, token, "message", eventCode, "locale", locale);
                return null;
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
            // Only entries whose status is granted count; declined ones are read but left out, so
            // they report false.
            if ("granted".equals(permission.getString("status"))) {
                granted.add(permission.getString("permission"));
            }
        }
        return permissionsStatus(granted, permissionsForCheck);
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
    @Deprecated
    public UserProfile fetchUserProfileByUserIdSync(String userId, String accessToken, Token token) throws Exception {
        // The parsed object is turned back into text because the profile helper takes a JSON
        // string.
        return UserProfileHelper.constructUserProfile(call("GET", userId, accessToken, token).toString(), SocialNetworks.Facebook, token);
    }

    @Override
    @Deprecated
    public Set<Post> fetchUserPostsFromFriendWallByUserIdSync(String userFriendId, String accessToken, Token token) throws Exception {
        Set<Post> result = new HashSet<Post>();
        JSONArray posts = data(userFriendId + "/posts", accessToken, token);
        for (int i = 0; i < posts.length(); i++) {
            // An exception while building any one post ends the whole fetch, with no partial
            // result.
            result.add(PostHelper.constructPost(posts.getJSONObject(i).toString(), SocialNetworks.Facebook, token));
        }
        return result;
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserSubscribersByUserIdSync(String userId, String accessToken, Token token) throws Exception {
        Set<UserProfile> result = new HashSet<UserProfile>();
        JSONArray subscribers = data(userId + "/subscribers", accessToken, token);
        for (int i = 0; i < subscribers.length(); i++) {
            // Subscribers go through the subscriber builder rather than the plain profile builder
            // used for friends.
            result.add(UserProfileHelper.constructUserSubscriberProfile(subscribers.getJSONObject(i).toString(), SocialNetworks.Facebook, token));
        }
        return result;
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
    @Deprecated
    public Map<String, String> extendSocialNetworkAccessTokenSync(String accessToken, Token token) throws Exception {
        // The current token is sent twice, as access_token and as the fb_exchange_token value to
        // exchange, with grant_type fb_exchange_token; the answer's access_token becomes the new
        // token in the returned map.
        JSONObject answer = call("GET", "oauth/access_token", accessToken, token, "grant_type", "fb_exchange_token", "fb_exchange_token", accessToken);
        return extendedTokens(accessToken, answer.getString("access_token"));
    }
}
