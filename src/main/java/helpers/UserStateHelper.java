/*
 * Builds user-state snapshots from a person's social network data, stores them in Riak, fetches
 * stored ones back, and forwards wall-share and permission-check requests to the network. Each
 * public method first checks that initialize has set the shared static dispatcher, then switches
 * on SocialNetworks and delegates to a private per-network method. The builders get a
 * NetworkProvider from NetworkProviderFactory, chain Akka futures on that dispatcher, turn
 * profiles and posts into value objects, compute contexts with NetworksScoreCalculator, and store
 * the entity through RiakCommon before returning it. Each outbound network call is timed by a
 * JMonitor that is stopped when its future completes, whether it succeeds or fails.
 */
package helpers;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.MessageDispatcher;
import akka.dispatch.OnComplete;

import calculator.NetworksScoreCalculator;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Comment;
import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

import exceptions.ServiceException;

import helpers.inside.NetworkProviderFactory;
import helpers.inside.vk.VkNetworkProvider;

import identity.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jmonitor.JMonitor;
import jmonitor.JMonitorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import riak.Riak;
import riak.RiakCommon;

import scala.concurrent.Future;

import util.AccountIdGenerator;

/**
 * Commands to build and work with UserStates.
 */
public class UserStateHelper {

    /**
     * One logger shared by every call; the only message written here is the one in initialize.
     */
    private static final Logger logger = LoggerFactory.getLogger(UserStateHelper.class);
    /**
     * Shared by every static method as the executor for futures and callbacks, and passed to
     * NetworkProviderFactory for each new provider. It stays null until initialize runs, and every
     * public entry point refuses to work while it is null.
     */
    private static MessageDispatcher dispatcher = null;

    /**
     * Forces UserStateHelper to load proper dispatcher
     *
     * @param messageDispatcher - dispatcher used for all futures of this helper
     */
    public static void initialize(MessageDispatcher messageDispatcher) {
        logger.info("UserStateHelper : initialize()");
        // A second call replaces the dispatcher for all futures created afterwards; futures
        // already chained keep the dispatcher they were given.
        dispatcher = messageDispatcher;
    }

    /**
     * Throws instead of returning a boolean so that a missing initialize fails at once, on the
     * caller's thread, before any future or provider is created. Every public method calls it as
     * its first statement.
     */
    private static void isInitialized() {
        if (dispatcher == null) {
            throw new ServiceException("UserStateHelper has not been initialized correctly", null);
        }
    }

    /**
     * Creates UserState using social network access token.
     *
     * @param socialNetworkAccessToken - uses to create UserState
     * @param socialNetwork            - indicates which social network to use
     * @param token                    - current context
     * @return - UserState
     */
    @Deprecated
    public static UserState constructUserStateFromSocialNetworkWithAccessTokenSync(String socialNetworkAccessToken, SocialNetworks socialNetwork, Token token) {
        isInitialized();

        // A null socialNetwork makes the enum switch throw NullPointerException. Only Facebook can
        // be built synchronously; Vkontakte is refused with IllegalStateException, so Vkontakte
        // callers must use the future-returning variant.
        switch (socialNetwork) {
            case Facebook:
                return createFromFacebookByAccessTokenSync(socialNetworkAccessToken, token);
            case Vkontakte:
                throw new IllegalStateException("Sync not supported any more");
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Creates UserState using social network access token.
     *
     * @param socialNetworkAccessToken - uses to create UserState
     * @param socialNetwork            - indicates which social network to use
     * @param token                    - current context
     * @return - UserState
     */
    public static Future<UserState>
    constructUserStateFromSocialNetworkWithAccessToken(final String socialNetworkAccessToken, final SocialNetworks socialNetwork, final Token token) {
        isInitialized();

        // Both networks have an asynchronous builder. An unsupported value is thrown directly to
        // the caller rather than returned as a failed future, so callers must handle both kinds of
        // failure.
        switch (socialNetwork) {
            case Facebook:
                return createFromFacebookByAccessToken(socialNetworkAccessToken, token);
            case Vkontakte:
                return createFromVkontakteByAccessToken(socialNetworkAccessToken, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }

    }

    /**
     *
     * @param socialNetworkAccessToken - to be read
     * @param socialNetwork - type of social network
     * @param permissions - to be checked
     * @param token - current context
     * @return - Future<Map<String, Boolean>>
     * @throws IllegalArgumentException - in case of illegal social network
     */
    public static Future<Map<String, Boolean>>
    checkPermissionsStatusFromSocialNetworkByAccessToken(final String socialNetworkAccessToken, final SocialNetworks socialNetwork, final List<String> permissions, final Token token) {
        isInitialized();

        // Same dispatch pattern as the builder: the provider's future is returned with only a
        // timing callback attached, so its map of permission name to granted flag reaches the
        // caller unchanged.
        switch (socialNetwork) {
            case Facebook:
                return checkPermissionsStatusFromFacebookByAccessToken(socialNetworkAccessToken, permissions, token);
            case Vkontakte:
                return checkPermissionsStatusFromVkontakteByAccessToken(socialNetworkAccessToken, permissions, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }

    }

    /**
     * Fetches UserState by its id.
     *
     * @param userStateId   - UserState's id
     * @param socialNetwork - indicates from what social network UserState's id has been obtained
     * @param token         - indicating current context
     * @return - UserState entity
     * @throws IllegalArgumentException - in case of illegal social network
     */
    public static Future<UserState> fetchUserState(final String userStateId, final SocialNetworks socialNetwork, final Token token) {
        isInitialized();

        // Reads a stored entity by id; the network decides which entity class Riak deserializes
        // into, so an id must be looked up with the network it was created under.
        switch (socialNetwork) {
            case Facebook:
                // The flatMap only widens Future<FbUserStateEntity> to Future<UserState>, because
                // Scala futures are not covariant in Java generics; a failed fetch stays failed
                // and skips the mapper.
                return RiakCommon.fetchEntityById(userStateId, FbUserStateEntity.class, token).flatMap(new Mapper<FbUserStateEntity, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(FbUserStateEntity fbUserStateEntity) {
                        return Futures.<UserState>successful(fbUserStateEntity);
                    }
                }, dispatcher);
            case Vkontakte:
                // Same widening for the Vkontakte entity class.
                return RiakCommon.fetchEntityById(userStateId, VkUserStateEntity.class, token).flatMap(new Mapper<VkUserStateEntity, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(VkUserStateEntity vkUserStateEntity) {
                        return Futures.<UserState>successful(vkUserStateEntity);
                    }
                }, dispatcher);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Fetches UserState by its id.
     *
     * @param userStateId   - UserState's id
     * @param socialNetwork - indicates from what social network UserState's id has been obtained
     * @param token         - indicating current context
     * @return - UserState entity
     * @throws IllegalArgumentException - in case of illegal social network
     */
    @Deprecated
    public static UserState fetchUserStateSync(String userStateId, SocialNetworks socialNetwork, Token token) {
        isInitialized();

        // Blocking counterpart of fetchUserState; only Facebook entities can be read this way,
        // Vkontakte is refused with IllegalStateException.
        switch (socialNetwork) {
            case Facebook:
                return RiakCommon.fetchEntityByIdSync(userStateId, FbUserStateEntity.class, token);
            case Vkontakte:
                throw new IllegalStateException("Sync not supported any more");
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    /**
     * Share on user's own wall.
     *
     * @param socialNetwork            - indicates which social network will be used
     * @param eventCode                - event to be shared
     * @param locale                   - locale
     * @param socialNetworkAccessToken - to be read
     * @param token                    - current context
     * @return Future<Void>
     * @throws IllegalArgumentException in case of illegal social network
     */
    public static Future<Void> shareOnOwnWall(SocialNetworks socialNetwork, String eventCode, String locale, String socialNetworkAccessToken, Token token) {
        isInitialized();

        // Delegates to a per-network share method; the returned future completes with no value
        // once the provider has finished posting.
        switch (socialNetwork) {
            case Facebook:
                return shareOnOwnWallInFacebook(eventCode, locale, socialNetworkAccessToken, token);
            case Vkontakte:
                return shareOnOwnWallInVkontakte(eventCode, locale, socialNetworkAccessToken, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }

    }

    /**
     * A new provider is created for each call. andThen runs the callback after the provider's
     * future completes and yields a future with the same outcome, so a failed share still reaches
     * the caller while the monitor is stopped in either case.
     */
    private static Future<Void> shareOnOwnWallInFacebook(String eventCode, String locale, String socialNetworkAccessToken, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.shareOnOwnWallInFacebook");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);
        return provider.shareOnOwnWall(eventCode, locale, socialNetworkAccessToken, token).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void parameter) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Same as the Facebook share, with a Vkontakte provider and its own monitor name.
     */
    private static Future<Void> shareOnOwnWallInVkontakte(String eventCode, String locale, String socialNetworkAccessToken, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.shareOnOwnWallInVkontakte");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, dispatcher);
        return provider.shareOnOwnWall(eventCode, locale, socialNetworkAccessToken, token).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void parameter) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * The map from the provider is passed through untouched; the callback only stops the monitor,
     * whatever the outcome.
     */
    private static Future<Map<String, Boolean>>
    checkPermissionsStatusFromFacebookByAccessToken(String socialNetworkAccessToken, List<String> permissions, Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.checkPermissionsStatusFromFacebookByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);
        return provider.checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token).andThen(new OnComplete<Map<String, Boolean>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Vkontakte counterpart of the permission check, with the same timing and pass-through
     * behaviour.
     */
    private static Future<Map<String, Boolean>>
    checkPermissionsStatusFromVkontakteByAccessToken(String socialNetworkAccessToken, List<String> permissions, Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.checkPermissionsStatusFromVkontakteByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, dispatcher);
        return provider.checkPermissionsStatusByAccessToken(socialNetworkAccessToken, permissions, token).andThen(new OnComplete<Map<String, Boolean>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Boolean> stringBooleanMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Builds a Vkontakte user state in stages: one combined fetch gives a map with "me",
     * "friends", "subscribers", "posts" and "postsWithComments"; the ids of posts with comments
     * are sorted high to low and their comments fetched and added under "commentsList"; comments
     * are merged into the posts and the entity built; finally it is stored in Riak. A failure at
     * any stage fails the returned future and skips the later stages.
     */
    private static Future<UserState> createFromVkontakteByAccessToken(final String vkontakteAccessToken, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.createFromVkontakteByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Vkontakte, dispatcher);
        // The cast gives access to the Vkontakte-specific fetch calls used below and throws
        // ClassCastException if the factory returns another provider type for Vkontakte.
        final VkNetworkProvider vkProvider = (VkNetworkProvider) provider;

        Future<Map<String, Object>> bigMapFuture = vkProvider.fetchUserProfileFriendsSubscribersAndPostsByAccessToken(vkontakteAccessToken, token);

        Future<Map<String, Object>> biggestMapFuture =
                bigMapFuture.flatMap(new Mapper<Map<String, Object>, Future<Map<String, Object>>>() {
                    @Override
                    public Future<Map<String, Object>> apply(Map<String, Object> map) {

                        // Unchecked cast of the map value; a missing "postsWithComments" entry is
                        // null and makes addAll throw, which fails this future.
                        Set<Integer> postsWithComments = (Set<Integer>) map.get("postsWithComments");
                        List<Integer> postIdList = new ArrayList<Integer>();
                        postIdList.addAll(postsWithComments);
                        // Sorting ascending and then copying backwards yields descending order:
                        // ids {7, 3, 12} become [3, 7, 12] and then [12, 7, 3]. The comments are
                        // requested in this order, and the i-th set in the reply is later paired
                        // with the i-th id.
                        Collections.sort(postIdList);
                        List<Integer> resultPostIds = new ArrayList<Integer>();
                        for (int i = postIdList.size() - 1; i >= 0; i--) {
                            resultPostIds.add(postIdList.get(i));
                        }

                        return vkProvider.
                                fetchCommentsRelatedToPostsByIdsAndAccessToken(resultPostIds, vkontakteAccessToken, token).flatMap(new Mapper<List<Set<Comment>>, Future<Map<String, Object>>>() {

                            @Override
                            public Future<Map<String, Object>> apply(final List<Set<Comment>> listOfComments) {
                                return Futures.future(new Callable<Map<String, Object>>() {
                                    @Override
                                    public Map<String, Object> call() throws Exception {
                                        // Copies the combined map instead of changing the
                                        // provider's map, then adds the comment sets under
                                        // "commentsList" so the next stage receives everything in
                                        // one map.
                                        Map<String, Object> resultMap = new HashMap<String, Object>(map);
                                        resultMap.put("commentsList", listOfComments);
                                        return resultMap;
                                    }
                                }, dispatcher);
                            }
                        }, dispatcher);
                    }
                }, dispatcher);

        Future<UserState> createUserStateEntityFuture =
                biggestMapFuture.flatMap(new Mapper<Map<String, Object>, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(Map<String, Object> map) {

                        // The unchecked casts rely on the keys and value types set by the combined
                        // fetch; a missing key gives null here.
                        final UserProfile me = (UserProfile) map.get("me");
                        final Set<UserProfile> friends = (Set<UserProfile>) map.get("friends");
                        final Set<UserProfile> subscribers = (Set<UserProfile>) map.get("subscribers");
                        final Set<Post> posts = (Set<Post>) map.get("posts");
                        final Set<Integer> postsWithComments = (Set<Integer>) map.get("postsWithComments");

                        // comment list
                        final List<Set<Comment>> listOfCommentSet = (List<Set<Comment>>) map.get("commentsList");

                        // Rebuilds the same descending id list used for the comment request, so
                        // position i here names the post whose comments are at position i of
                        // listOfCommentSet. Both orderings must stay identical or comments attach
                        // to the wrong posts.
                        List<Integer> postIdList = new ArrayList<Integer>();
                        postIdList.addAll(postsWithComments);
                        Collections.sort(postIdList);
                        List<Integer> resultPostIds = new ArrayList<Integer>();
                        for (int i = postIdList.size() - 1; i >= 0; i--) {
                            resultPostIds.add(postIdList.get(i));
                        }

                        // Merges comments into posts on the dispatcher; the merged set, not the
                        // raw posts, feeds both the scores and the stored post objects.
                        Future<Set<Post>> resultPostFuture = combinePostsAndComments(posts, listOfCommentSet, resultPostIds);

                        return resultPostFuture.flatMap(new Mapper<Set<Post>, Future<UserState>>() {
                            @Override
                            public Future<UserState> apply(final Set<Post> resulPosts) {
                                return Futures.future(new Callable<UserState>() {
                                    @Override
                                    public UserState call() throws Exception {
                                        // The entity id is produced by AccountIdGenerator from the
                                        // profile id and the network; the entity's owner field
                                        // takes the profile id itself.
                                        String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Vkontakte);

                                        // count statistics
                                        Set<ContextVO> contexts =
                                                NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, resulPosts, SocialNetworks.Vkontakte, token);

                                        // me
                                        UserProfileVO meVO = new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(), me.getPictureUrl(), me.getFriendCount(), SocialNetworks.Vkontakte.name());

                                        // friends
                                        Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
                                        // A null or empty friends set yields an empty set of value
                                        // objects rather than null, so the entity never holds a
                                        // null friends set.
                                        if (friends != null && !friends.isEmpty()) {
                                            for (UserProfile eachFriend : friends) {
                                                friendsVO.add(new UserProfileVO(eachFriend.getId(),
                                                        eachFriend.getName(), eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(), eachFriend.getFriendCount(), SocialNetworks.Vkontakte.name()));
                                            }
                                        }

                                        // subscribers
                                        Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
                                        // Same null-to-empty handling for subscribers.
                                        if (subscribers != null && !subscribers.isEmpty()) {
                                            for (UserProfile eachSubscriber : subscribers) {
                                                subscribersVO.add(new UserProfileVO(eachSubscriber.getId(),
                                                        eachSubscriber.getName(), eachSubscriber.getGender(), eachSubscriber.getLocale(), eachSubscriber.getEmail(), eachSubscriber.getPictureUrl(), eachSubscriber.getFriendCount(), SocialNetworks.Vkontakte.name()));
                                            }
                                        }

                                        // posts
                                        Set<PostVO> postsVO = new HashSet<PostVO>();
                                        // Each post becomes a PostVO holding id, message, likes
                                        // and comments; after the merge the comments are the
                                        // attached ones.
                                        if (resulPosts != null && !resulPosts.isEmpty()) {
                                            for (Post eachPost : resulPosts) {
                                                postsVO.add(new PostVO(eachPost.getPostId(),
                                                        eachPost.getMessage(),
                                                        eachPost.getLikes(),
                                                        eachPost.getComments()));
                                            }
                                        }

                                        // Vkontakte entities get an empty set of liked object ids,
                                        // since this flow fetches no likes; the Facebook builder
                                        // fills that slot.
                                        VkUserStateEntity userState =
                                                new VkUserStateEntity(userStateId,
                                                        meVO.getId(),
                                                        SocialNetworks.Vkontakte.name(),
                                                        meVO,
                                                        friendsVO,
                                                        subscribersVO,
                                                        postsVO,
                                                        new HashSet<String>(),
                                                        contexts);

                                        return userState;
                                    }
                                }, dispatcher);
                            }
                        }, dispatcher);

                    }
                }, dispatcher).andThen(new OnComplete<UserState>() {
                    // Stops the monitor once the entity is built or the build fails; the Riak
                    // store that follows is not included in this timing.
                    @Override
                    public void onComplete(Throwable throwable, UserState param) throws Throwable {
                        monitor.stop();
                    }
                }, dispatcher);

        // Storing runs on Riak's execution context rather than the helper's dispatcher. On success
        // the same entity that was built is returned; if the store fails the returned future fails
        // even though the entity was built.
        return createUserStateEntityFuture.flatMap(new Mapper<UserState, Future<UserState>>() {
            @Override
            public Future<UserState> apply(final UserState createdEntity) {
                return RiakCommon.storeEntity(createdEntity, token).
                        flatMap(new Mapper<Void, Future<UserState>>() {
                            @Override
                            public Future<UserState> apply(Void parameter) {
                                return Futures.successful(createdEntity);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Pairs comment sets with post ids by position, keys them by the id's string form, and
     * replaces each matching post with the result of attachComments; other posts are kept as they
     * are. For ids [12, 7] and sets [A, B] the map is {"12": A, "7": B}, so the post with id "12"
     * gets A. More comment sets than ids makes get(i) throw and fails the future.
     */
    private static Future<Set<Post>> combinePostsAndComments(final Set<Post> sourcePosts, final List<Set<Comment>> listOfCommentSet, final List<Integer> postsWithCommenIds) {
        return Futures.future(new Callable<Set<Post>>() {
            @Override
            public Set<Post> call() throws Exception {
                // With no posts that have comments the input set itself is returned, not a copy.
                if (postsWithCommenIds.isEmpty()) {
                    return sourcePosts;
                }

                // combine
                Map<String, Set<Comment>> map = new HashMap<String, Set<Comment>>();
                // The loop runs over the comment sets, so trailing ids that got no comment set are
                // ignored.
                for (int i = 0; i < listOfCommentSet.size(); i++) {
                    Integer postId = postsWithCommenIds.get(i);
                    Set<Comment> commentSet = listOfCommentSet.get(i);
                    // Keys use toString so they can be looked up by the post's id; the ids come
                    // from a set, so no key is written twice.
                    map.put(postId.toString(), commentSet);
                }

                // An empty comment list leaves the map empty, and the input set is returned
                // unchanged.
                if (map.isEmpty()) {
                    return sourcePosts;
                }

                // iteration
                Set<Post> resultSet = new HashSet<Post>();
                for (Post eachPost : sourcePosts) {
                    // Posts without an entry are added unchanged; for the rest, whatever
                    // attachComments returns is what goes into the new result set.
                    if (map.get(eachPost.getPostId()) != null) {
                        Set<Comment> commentSet = map.get(eachPost.getPostId());
                        resultSet.add(eachPost.attachComments(commentSet));
                    } else {
                        resultSet.add(eachPost);
                    }
                }

                return resultSet;
            }
        }, dispatcher);
    }
    /**
     * Builds a Facebook user state by starting five fetches at once (profile, friends,
     * subscribers, own-wall posts, liked object ids), each wrapped in a one-key map so all share
     * one result type. Futures.sequence waits for all five, and a failure in any of them fails the
     * whole build. The maps are then unwrapped by key, the entity is built and scored, and it is
     * stored in Riak before being returned.
     */
    private static Future<UserState> createFromFacebookByAccessToken(final String facebookAccessToken, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.createFromFacebookByAccessToken");
        NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);

        List<Future<Map<String, Object>>> futures = new ArrayList<Future<Map<String, Object>>>();

        Future<Map<String, Object>> fetchMeFuture = meFuture(facebookAccessToken, provider, token);
        futures.add(fetchMeFuture);

        Future<Map<String, Object>> fetchFriendsFuture = friendsFuture(facebookAccessToken, provider, token);
        futures.add(fetchFriendsFuture);

        Future<Map<String, Object>> fetchSubscribersFuture = subscribersFuture(facebookAccessToken, provider, token);
        futures.add(fetchSubscribersFuture);

        Future<Map<String, Object>> fetchPostsFuture = postsFuture(facebookAccessToken, provider, token);
        futures.add(fetchPostsFuture);

        Future<Map<String, Object>> fetchAllLikedObjectIdFuture = likesFuture(facebookAccessToken, provider, token);
        futures.add(fetchAllLikedObjectIdFuture);

        // Sequence keeps the list order, but the unwrapping below goes by key, so the order the
        // futures were added in does not matter.
        Future<Iterable<Map<String, Object>>> finalFuture = Futures.sequence(futures, dispatcher);

        Future<UserState> createUserStateEntityFuture =
                finalFuture.flatMap(new Mapper<Iterable<Map<String, Object>>, Future<UserState>>() {
                    @Override
                    public Future<UserState> apply(final Iterable<Map<String, Object>> resultMap) {
                        return Futures.future(new Callable<UserState>() {
                            @Override
                            public UserState call() throws Exception {
                                // unwrap result
                                UserProfile me = null;
                                Set<UserProfile> friends = null;
                                Set<UserProfile> subscribers = null;
                                Set<Post> posts = null;
                                Set<String> allLikedObjectId = null;
                                // Each map holds one key. A map whose value is null matches no
                                // branch, leaving that variable null; for example, a null friends
                                // set leaves friends null and it reaches the score calculator as
                                // null.
                                for (Map<String, Object> eachMap : resultMap) {
                                    if (eachMap.get("me") != null) {
                                        me = (UserProfile) eachMap.get("me");
                                    } else if (eachMap.get("friends") != null) {
                                        friends = (Set<UserProfile>) eachMap.get("friends");
                                    } else if (eachMap.get("subscribers") != null) {
                                        subscribers = (Set<UserProfile>) eachMap.get("subscribers");
                                    } else if (eachMap.get("posts") != null) {
                                        posts = (Set<Post>) eachMap.get("posts");
                                    } else if (eachMap.get("likes") != null) {
                                        allLikedObjectId = (Set<String>) eachMap.get("likes");
                                    }
                                }

                                // The profile is required: if the "me" value was null, me stays
                                // null and this call throws, which fails the future.
                                String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Facebook);

                                // count statistics
                                Set<ContextVO> contexts =
                                        NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, posts, SocialNetworks.Facebook, token);

                                // me
                                UserProfileVO meVO = new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(), me.getPictureUrl(), me.getFriendCount(), SocialNetworks.Facebook.name());

                                // friends
                                Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
                                // Null or empty friends give an empty set of value objects, as in
                                // the Vkontakte builder.
                                if (friends != null && !friends.isEmpty()) {
                                    for (UserProfile eachFriend : friends) {
                                        friendsVO.add(new UserProfileVO(eachFriend.getId(),
                                                eachFriend.getName(), eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(), eachFriend.getFriendCount(), SocialNetworks.Facebook.name()));
                                    }
                                }

                                // subscribers
                                Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
                                // Same null-to-empty handling for subscribers.
                                if (subscribers != null && !subscribers.isEmpty()) {
                                    for (UserProfile eachSubscriber : subscribers) {
                                        subscribersVO.add(new UserProfileVO(eachSubscriber.getId(),
                                                eachSubscriber.getName(), eachSubscriber.getGender(), eachSubscriber.getLocale(), eachSubscriber.getEmail(), eachSubscriber.getPictureUrl(), eachSubscriber.getFriendCount(), SocialNetworks.Facebook.name()));
                                    }
                                }

                                // posts
                                Set<PostVO> postsVO = new HashSet<PostVO>();
                                // Posts are copied as fetched; this flow attaches no separately
                                // fetched comments.
                                if (posts != null && !posts.isEmpty()) {
                                    for (Post eachPost : posts) {
                                        postsVO.add(new PostVO(eachPost.getPostId(),
                                                eachPost.getMessage(),
                                                eachPost.getLikes(),
                                                eachPost.getComments()));
                                    }
                                }

                                // Unlike the Vkontakte entity, this one carries the liked object
                                // ids, which stay null if the likes map held null.
                                FbUserStateEntity userState =
                                        new FbUserStateEntity(userStateId,
                                                meVO.getId(),
                                                SocialNetworks.Facebook.name(),
                                                meVO,
                                                friendsVO,
                                                subscribersVO,
                                                postsVO,
                                                allLikedObjectId,
                                                contexts);
                                return userState;
                            }
                        }, dispatcher);
                    }
                }, dispatcher).andThen(new OnComplete<UserState>() {
                    // Stops the monitor when the build completes or fails, before the store
                    // begins.
                    @Override
                    public void onComplete(Throwable throwable, UserState userState) throws Throwable {
                        monitor.stop();
                    }
                }, dispatcher);

        // Same storing step as the Vkontakte builder: runs on Riak's execution context and returns
        // the built entity once the store succeeds.
        return createUserStateEntityFuture.flatMap(new Mapper<UserState, Future<UserState>>() {
            @Override
            public Future<UserState> apply(final UserState createdEntity) {
                return RiakCommon.storeEntity(createdEntity, token).
                        flatMap(new Mapper<Void, Future<UserState>>() {
                            @Override
                            public Future<UserState> apply(Void parameter) {
                                return Futures.successful(createdEntity);
                            }
                        }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext());
    }
    /**
     * Blocking Facebook build that runs the five fetches one after another on the caller's thread.
     * Any exception in the fetch-and-build block, including a null profile, is wrapped in a
     * ServiceException carrying the token's account id, and the monitor is stopped in finally.
     */
    @Deprecated
    private static UserState createFromFacebookByAccessTokenSync(String fbAccessToken, Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.createFromFacebookByAccessTokenSync");

        // Declared outside the try so that the entity built inside it can be stored after the
        // monitor has stopped.
        FbUserStateEntity userState = null;
        try {
            NetworkProvider provider = NetworkProviderFactory.createProvider(SocialNetworks.Facebook, dispatcher);

            // Order matters only for speed here: each fetch blocks until the previous one has
            // finished.
            UserProfile me = provider.fetchUserProfileByAccessTokenSync(fbAccessToken, token);
            Set<UserProfile> friends = provider.fetchUserFriendsByAccessTokenSync(fbAccessToken, token);
            Set<UserProfile> subscribers = provider.fetchUserSubscribersByAccessTokenSync(fbAccessToken, token);
            Set<Post> posts = provider.fetchUserPostsFromOwnWallByAccessTokenSync(fbAccessToken, token);

            Set<String> allLikedObjectId = provider.fetchUserAllUserLikesByAccessTokenSync(fbAccessToken, token);

            // Id from the profile id and network, as in the asynchronous builder.
            String userStateId = AccountIdGenerator.createIdBasedOnSocialNetworkWithDate(me.getId(), SocialNetworks.Facebook);

            // count statistics
            Set<ContextVO> contexts = NetworksScoreCalculator.calculateScores(me.getId(), friends, subscribers, posts, SocialNetworks.Facebook, token);

            // me
            UserProfileVO meVO = new UserProfileVO(me.getId(), me.getName(), me.getGender(), me.getLocale(), me.getEmail(), me.getPictureUrl(), me.getFriendCount(), SocialNetworks.Facebook.name());

            // friends
            Set<UserProfileVO> friendsVO = new HashSet<UserProfileVO>();
            // Null or empty friends become an empty set of value objects.
            if (friends != null && !friends.isEmpty()) {
                for (UserProfile eachFriend : friends) {
                    friendsVO.add(new UserProfileVO(eachFriend.getId(),
                            eachFriend.getName(), eachFriend.getGender(), eachFriend.getLocale(), eachFriend.getEmail(), eachFriend.getPictureUrl(), eachFriend.getFriendCount(), SocialNetworks.Facebook.name()));
                }
            }

            // subscribers
            Set<UserProfileVO> subscribersVO = new HashSet<UserProfileVO>();
            // Null or empty subscribers become an empty set of value objects.
            if (subscribers != null && !subscribers.isEmpty()) {
                for (UserProfile eachSubscriber : subscribers) {
                    subscribersVO.add(new UserProfileVO(eachSubscriber.getId(),
                            eachSubscriber.getName(), eachSubscriber.getGender(), eachSubscriber.getLocale(), eachSubscriber.getEmail(), eachSubscriber.getPictureUrl(), eachSubscriber.getFriendCount(), SocialNetworks.Facebook.name()));
                }
            }

            // posts
            Set<PostVO> postsVO = new HashSet<PostVO>();
            // Each fetched post is copied into a PostVO with id, message, likes and comments.
            if (posts != null && !posts.isEmpty()) {
                for (Post eachPost : posts) {
                    postsVO.add(new PostVO(eachPost.getPostId(),
                            eachPost.getMessage(),
                            eachPost.getLikes(),
                            eachPost.getComments()));
                }
            }

            userState = new FbUserStateEntity(userStateId, meVO.getId(), SocialNetworks.Facebook.name(), meVO, friendsVO, subscribersVO, postsVO, allLikedObjectId, contexts);

        } catch (Exception e) {
            // Every fetch or build error reaches the caller as this ServiceException, with the
            // original exception as its cause.
            throw new ServiceException("Error in Connecting to FB", e, token.getAccountId());
        } finally {
            monitor.stop();
        }

        // The store runs outside the try, so a storage failure is neither wrapped in
        // ServiceException nor included in the timing.
        RiakCommon.storeEntitySync(userState, token);

        return userState;
    }

    /**
     * Wraps the profile fetch so its result is a map under "me", which lets it be sequenced with
     * the other fetches; its monitor stops whether the fetch succeeds or fails.
     */
    private static Future<Map<String, Object>> meFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.meFuture");
        // If this fetch fails the mapper is skipped, and the sequenced Facebook build fails with
        // it.
        final Future<UserProfile> meFuture = provider.fetchUserProfileByAccessToken(facebookAccessToken, token);
        return meFuture.flatMap(new Mapper<UserProfile, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final UserProfile me) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {

                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        // The key "me" is what the unwrapping loop in the Facebook builder looks
                        // for.
                        resultMap.put("me", me);
                        return resultMap;
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, Object>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Wraps the friends set under "friends" for sequencing; a null set is stored as null and is
     * then skipped by the builder's null checks.
     */
    private static Future<Map<String, Object>> friendsFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.friendsFuture");
        return provider.fetchUserFriendsByAccessToken(facebookAccessToken, token).flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final Set<UserProfile> friends) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {

                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("friends", friends);
                        return resultMap;
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, Object>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Wraps the subscribers set under "subscribers"; same timing and null behaviour as the friends
     * wrapper.
     */
    private static Future<Map<String, Object>> subscribersFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.subscribersFuture");
        return provider.fetchUserSubscribersByAccessToken(facebookAccessToken, token).flatMap(new Mapper<Set<UserProfile>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final Set<UserProfile> subscribers) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("subscribers", subscribers);
                        return resultMap;
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, Object>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Wraps the own-wall posts under "posts"; these become the post value objects and also feed
     * the scores.
     */
    private static Future<Map<String, Object>> postsFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.postsFuture");
        return provider.fetchUserPostsFromOwnWallByAccessToken(facebookAccessToken, token).flatMap(new Mapper<Set<Post>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final Set<Post> posts) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("posts", posts);
                        return resultMap;
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, Object>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

    /**
     * Wraps the set of liked object ids under "likes"; the Facebook entity stores this set as it
     * is.
     */
    private static Future<Map<String, Object>> likesFuture(String facebookAccessToken, NetworkProvider provider, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("Network: UserStateHelper.likesFuture");
        return provider.fetchUserAllUserLikesByAccessToken(facebookAccessToken, token).flatMap(new Mapper<Set<String>, Future<Map<String, Object>>>() {
            @Override
            public Future<Map<String, Object>> apply(final Set<String> likes) {
                return Futures.future(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        Map<String, Object> resultMap = new HashMap<String, Object>();
                        resultMap.put("likes", likes);
                        return resultMap;
                    }
                }, dispatcher);
            }
        }, dispatcher).andThen(new OnComplete<Map<String, Object>>() {
            @Override
            public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
                monitor.stop();
            }
        }, dispatcher);
    }

}
