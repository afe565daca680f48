/*
 * Runs UserStateHelper's jobs end to end on both networks against a fixed sample graph, checking
 * built states, their stored copies, failures, permissions and wall sharing. One actor system,
 * started before the class, supplies the dispatcher that UserStateHelper is initialized with.
 * NetworkProviderTest calls start and stop here and imports TOKEN, dispatcher, await and messages,
 * so changes to these members reach it too.
 */
package helpers;

import akka.actor.ActorSystem;
import akka.dispatch.MessageDispatcher;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.fb.FbUserStateEntity;
import entities.interfaces.Post;
import entities.interfaces.UserState;
import entities.vk.VkUserStateEntity;

import exceptions.ForbiddenException;
import exceptions.ServiceException;

import helpers.inside.NetworkProviderFactory;

import identity.Token;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of UserStateHelper, against the stand-ins of stubs/ on the sample graph: Ann (100) has
 * friends Bob (101) and Cleo (102), subscriber Dan (103), and three posts: one with comments by Bob
 * and by herself, one without comments, one with a comment by Cleo.
 */
public class UserStateHelperTest {

    /**
     * Its account id is the one carried by any exception that the code under test raises.
     */
    public static final Token TOKEN = new Token("account-1");

    private static ActorSystem system;

    /**
     * Set in start; read by NetworkProviderTest and used to restore UserStateHelper after the test
     * that clears it.
     */
    public static MessageDispatcher dispatcher;

    @BeforeClass
    public static void start() {
        system = ActorSystem.create("test");
        // The same dispatcher object must reach every provider, because the Vkontakte provider
        // rebuilds its shared instance when it is handed a different one.
        dispatcher = system.dispatchers().lookup("akka.actor.default-dispatcher");
        UserStateHelper.initialize(dispatcher);
    }

    @AfterClass
    public static void stop() {
        // Shuts down the actor system and its dispatcher threads; NetworkProviderTest's stop ends
        // here too.
        system.terminate();
    }

    public static <T> T await(Future<T> future) throws Exception {
        // A failed Future rethrows its own exception here, which is how tests catch
        // ForbiddenException from async calls; after 20 seconds a TimeoutException is thrown
        // instead.
        return Await.result(future, Duration.create(20, "s"));
    }

    public static Set<String> messages(Set<? extends Post> posts) {
        // A set, so equal messages collapse and comparisons ignore order.
        Set<String> result = new HashSet<String>();
        for (Post eachPost : posts) {
            result.add(eachPost.getMessage());
        }
        return result;
    }

    static Map<String, Integer> counts(UserState state) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (ContextVO eachContext : state.getContexts()) {
            // A later context with the same name overwrites an earlier one.
            result.put(eachContext.getName(), eachContext.getCount());
        }
        return result;
    }

    /**
     * What both networks hold of Ann; Facebook's answer also has her liked ids.
     */
    static void assertAnn(UserState state) {
        assertEquals("Ann Lee", state.getMe().getName());
        assertEquals(2, state.getFriends().size());
        assertEquals("Dan Frost", state.getSubscribers().iterator().next().getName());
        // Compared as sets, so the order of posts does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("Hello world", "Quiet day", "Busy day")), messages(state.getPosts()));
        Map<String, Integer> comments = new HashMap<String, Integer>();
        for (PostVO eachPost : state.getPosts()) {
            comments.put(eachPost.getMessage(), eachPost.getComments().size());
        }
        // Per-post comment counts show that comments were attached to the right post, not just
        // fetched.
        assertEquals(Integer.valueOf(2), comments.get("Hello world"));
        assertEquals(Integer.valueOf(0), comments.get("Quiet day"));
        assertEquals(Integer.valueOf(1), comments.get("Busy day"));
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("friends", 2);
        expected.put("subscribers", 1);
        expected.put("posts", 3);
        expected.put("likes", 4);
        // Ann's posts hold 2 + 0 + 1 = 3 comments, one of them her own, which leaves 2, as in
        // NetworksScoreCalculatorTest.
        expected.put("comments", 2);
        assertEquals(expected, counts(state));
    }

    @Test
    public void everyEntryPointFailsBeforeInitialize() {
        // Initializing with null puts the helper into its uninitialized state.
        UserStateHelper.initialize(null);
        try {
            // The failure comes at once, before any Future is built, so it is caught without
            // await.
            UserStateHelper.fetchUserState("any", SocialNetworks.Facebook, TOKEN);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage().contains("has not been initialized correctly"));
        } finally {
            // Restored in finally, so later tests in any order find the helper working even if the
            // assertion fails.
            UserStateHelper.initialize(dispatcher);
        }
    }

    @Test
    public void facebookStateIsBuiltStoredAndFetched() throws Exception {
        // The cast depends on the network: Facebook builds an FbUserStateEntity.
        FbUserStateEntity state = (FbUserStateEntity) await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken("ann-token", SocialNetworks.Facebook, TOKEN));
        assertAnn(state);
        // Only the Facebook state carries liked object ids.
        assertEquals(new HashSet<String>(Arrays.asList("101_1", "102_1")), state.getAllLikedObjectId());

        // The state is read back from storage by its own id; deepEquals compares content, and the
        // contexts are compared separately.
        FbUserStateEntity fetched = (FbUserStateEntity) await(UserStateHelper.fetchUserState(state.getUserStateId(), SocialNetworks.Facebook, TOKEN));
        assertTrue(state.deepEquals(fetched));
        assertEquals(state.getContexts(), fetched.getContexts());
    }

    @Test
    public void facebookStateIsBuiltBlocking() {
        // The blocking form returns the state directly.
        FbUserStateEntity state = (FbUserStateEntity) UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync("ann-token", SocialNetworks.Facebook, TOKEN);
        assertAnn(state);
        assertTrue(state.deepEquals(UserStateHelper.fetchUserStateSync(state.getUserStateId(), SocialNetworks.Facebook, TOKEN)));
    }

    @Test
    public void unknownTokenFailsTheState() throws Exception {
        try {
            // Through a Future the failure arrives as ForbiddenException itself.
            await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken("no-such-token", SocialNetworks.Facebook, TOKEN));
            fail();
        } catch (ForbiddenException e) {
            assertTrue(e.getMessage().contains("Invalid access token"));
        }
        try {
            // The blocking form wraps the same failure in a ServiceException, which has the
            // ForbiddenException as its cause.
            UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync("no-such-token", SocialNetworks.Facebook, TOKEN);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getCause() instanceof ForbiddenException);
        }
        try {
            // The Vkontakte Future fails with the same message as Facebook.
            await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken("no-such-token", SocialNetworks.Vkontakte, TOKEN));
            fail();
        } catch (ForbiddenException e) {
            assertTrue(e.getMessage().contains("Invalid access token"));
        }
    }

    @Test
    public void vkontakteStateAttachesCommentsToPosts() throws Exception {
        // The state is cast to VkUserStateEntity, and assertAnn's comment counts confirm that
        // comments fetched separately were attached to their posts.
        VkUserStateEntity state = (VkUserStateEntity) await(UserStateHelper.constructUserStateFromSocialNetworkWithAccessToken("ann-token", SocialNetworks.Vkontakte, TOKEN));
        assertAnn(state);

        VkUserStateEntity fetched = (VkUserStateEntity) await(UserStateHelper.fetchUserState(state.getUserStateId(), SocialNetworks.Vkontakte, TOKEN));
        assertTrue(state.deepEquals(fetched));
        assertEquals(state.getContexts(), fetched.getContexts());
    }

    @Test
    public void vkontakteHasNoBlockingForms() {
        try {
            // The blocking forms are refused for Vkontakte with IllegalStateException and a fixed
            // message.
            UserStateHelper.constructUserStateFromSocialNetworkWithAccessTokenSync("ann-token", SocialNetworks.Vkontakte, TOKEN);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sync not supported any more", e.getMessage());
        }
        try {
            UserStateHelper.fetchUserStateSync("any", SocialNetworks.Vkontakte, TOKEN);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Sync not supported any more", e.getMessage());
        }
    }

    @Test
    public void permissionsAreCheckedOnBothNetworks() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            // For "bob-token", each network reports "wall" as granted and "email" as not.
            Map<String, Boolean> status = await(UserStateHelper.checkPermissionsStatusFromSocialNetworkByAccessToken("bob-token", eachNetwork, Arrays.asList("wall", "email"), TOKEN));
            assertEquals(Boolean.TRUE, status.get("wall"));
            assertEquals(Boolean.FALSE, status.get("email"));
        }
    }

    @Test
    public void sharedEventShowsOnOwnWall() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            // The event code includes the network, so each pass finds its own post and not one
            // left by the previous pass.
            String eventCode = "event.level-up." + eachNetwork;
            await(UserStateHelper.shareOnOwnWall(eachNetwork, eventCode, "en_US", "bob-token", TOKEN));
            // Read back through a provider, bypassing UserStateHelper, with the same dispatcher.
            Set<Post> wall = NetworkProviderFactory.createProvider(eachNetwork, dispatcher).fetchUserPostsFromOwnWallByAccessTokenSync("bob-token", TOKEN);
            assertTrue(messages(wall).contains(eventCode));
        }
    }
}
