/*
 * Implements the shared part of the social network provider contract on top of blocking calls that
 * each network supplies. Every Future method wraps its blocking counterpart in Futures.future on
 * the given dispatcher, so the HTTP work runs on that dispatcher's threads and any exception fails
 * the Future. Methods for the token's own user pass ownUserId to the by-user-id form, so those
 * calls need no separate code in a subclass. The static helpers build the HTTP exchange and the
 * result maps that subclasses return.
 */
package helpers.inside;

import akka.dispatch.Futures;
import akka.dispatch.MessageDispatcher;

import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

/**
 * What the network providers share: their HTTP call, and each Future form, which runs the
 * blocking form on the dispatcher. The calls for the access token's own user are the calls by
 * user id with ownUserId.
 */
public abstract class AbstractNetworkProvider implements NetworkProvider {

    /**
     * Runs every Future built here; it is protected so that subclasses can run their own Futures
     * on it and compare it when reusing an instance.
     */
    protected final MessageDispatcher dispatcher;

    /**
     * The id used in place of a user id for the token's own user; a subclass fixes it in its
     * constructor, as Facebook does with "me".
     */
    private final String ownUserId;

    protected AbstractNetworkProvider(MessageDispatcher dispatcher, String ownUserId) {
        this.dispatcher = dispatcher;
        this.ownUserId = ownUserId;
    }

    /**
     * Sends the access token and the parameters, given as name, value, name, value..., in the
     * query of a GET or as the form body of a POST; a null value leaves its name out.
     *
     * @return the body of the answer, of an error answer too
     */
    protected static String request(String method, String url, String accessToken, String... parameters) throws IOException {
        // The token always comes first, so the query is never empty: with token "a b" and
        // parameters "limit", "10", "after", null, the query becomes access_token=a+b&limit=10.
        StringBuilder query = new StringBuilder("access_token=").append(URLEncoder.encode(accessToken, StandardCharsets.UTF_8));
        // Parameters must come in name-value pairs: an odd count reads past the end of the array
        // and throws ArrayIndexOutOfBoundsException. Names go in as given, and only values are
        // URL-encoded.
        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i + 1] != null) {
                query.append('&').append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
            }
        }
        boolean post = "POST".equals(method);
        // A GET carries the query in the URL; a POST sends the same text as the form body below,
        // so its URL stays bare.
        HttpURLConnection connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        connection.setRequestMethod(method);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Statuses of 400 and above read the error stream instead, so the network's error body
        // reaches the caller as text with no IOException thrown for it. Callers must check the
        // body themselves, as FbNetwokProvider does with its error key.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // Both streams are closed when reading ends, whether it succeeds or fails.
        try (InputStream body = in; ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            body.transferTo(result);
            return result.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * @return each permission of permissionsForCheck, with whether it is among the granted ones
     */
    protected static Map<String, Boolean> permissionsStatus(Set<String> granted, List<String> permissionsForCheck) {
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        for (String eachPermission : permissionsForCheck) {
            // A permission listed twice gives one entry; with granted {email} and a check list of
            // [email, publish], the map is email=true, publish=false.
            result.put(eachPermission, granted.contains(eachPermission));
        }
        return result;
    }

    /**
     * @return the map of "old-access-token" and "new-access-token"
     */
    protected static Map<String, String> extendedTokens(String oldAccessToken, String newAccessToken) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("old-access-token", oldAccessToken);
        result.put("new-access-token", newAccessToken);
        return result;
    }

    @Override
    public Future<Void> shareOnOwnWall(String eventCode, String locale, String accessToken, Token token) {
        // Posts to the token's own wall by passing ownUserId, so this path behaves exactly like
        // shareOnUserWall.
        return shareOnUserWall(ownUserId, eventCode, locale, accessToken, token);
    }

    @Override
    public Future<Map<String, Boolean>> checkPermissionsStatusByAccessToken(final String accessToken, final List<String> permissionsForCheck, final Token token) {
        // The blocking call runs on the dispatcher; an exception it throws fails the returned
        // Future instead of reaching the caller here.
        return Futures.future(new Callable<Map<String, Boolean>>() {
            @Override
            public Map<String, Boolean> call() throws Exception {
                return checkPermissionsStatusByAccessTokenSync(accessToken, permissionsForCheck, token);
            }
        }, dispatcher);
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
        // Runs the by-user-id call directly on the caller's thread; nothing here is wrapped in a
        // Future.
        return fetchUserAllUserLikesByUserId(ownUserId, accessToken, token);
    }

    @Override
    public Future<UserProfile> fetchUserProfileByAccessToken(String accessToken, Token token) {
        // No new Future is made here: the by-user-id Future is returned as it is.
        return fetchUserProfileByUserId(ownUserId, accessToken, token);
    }

    @Override
    @Deprecated
    public UserProfile fetchUserProfileByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserProfileByUserIdSync(ownUserId, accessToken, token);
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
    public Future<Set<Post>> fetchUserPostsFromOwnWallByAccessToken(String accessToken, Token token) {
        // Own-wall posts use the friend-wall call with ownUserId, so both paths build posts the
        // same way.
        return fetchUserPostsFromFriendWallByUserId(ownUserId, accessToken, token);
    }

    @Override
    @Deprecated
    public Set<Post> fetchUserPostsFromOwnWallByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserPostsFromFriendWallByUserIdSync(ownUserId, accessToken, token);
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
    public Future<Set<UserProfile>> fetchUserSubscribersByAccessToken(String accessToken, Token token) {
        return fetchUserSubscribersByUserId(ownUserId, accessToken, token);
    }

    @Override
    @Deprecated
    public Set<UserProfile> fetchUserSubscribersByAccessTokenSync(String accessToken, Token token) throws Exception {
        return fetchUserSubscribersByUserIdSync(ownUserId, accessToken, token);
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
        // Delegates to the blocking by-user-id call for friends, which has no Future form in this
        // class.
        return fetchUserFriendsByUserId(ownUserId, accessToken, token);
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
}
