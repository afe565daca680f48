/*
 * Exercises each NetworkProvider call on both networks, with providers built by
 * NetworkProviderFactory, mixing blocking, Future and plain forms. It starts and stops the actor
 * system through UserStateHelperTest, reusing its token, dispatcher, await and messages helpers,
 * and checks names, messages and ids against the sample graph.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.interfaces.NetworkProvider;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import helpers.UserStateHelperTest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static helpers.UserStateHelperTest.TOKEN;
import static helpers.UserStateHelperTest.await;
import static helpers.UserStateHelperTest.dispatcher;
import static helpers.UserStateHelperTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every call of NetworkProvider, through the factory, for both networks, against the stand-in's
 * sample graph (see UserStateHelperTest). Bob (101) is Ann's friend; Ann subscribes to Dan (103).
 */
public class NetworkProviderTest {

    @BeforeClass
    public static void start() {
        // The same start also initializes UserStateHelper, which these tests do not use but which
        // costs nothing.
        UserStateHelperTest.start();
    }

    @AfterClass
    public static void stop() {
        UserStateHelperTest.stop();
    }

    static Set<String> names(Set<UserProfile> profiles) {
        // A set of names, so tests compare without regard to order.
        Set<String> result = new HashSet<String>();
        for (UserProfile eachProfile : profiles) {
            result.add(eachProfile.getName());
        }
        return result;
    }

    @Test
    public void profilesAreReadOwnAndById() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            NetworkProvider provider = NetworkProviderFactory.createProvider(eachNetwork, dispatcher);
            // The blocking read by token gives Ann; the read by id through a Future gives Bob with
            // his gender.
            assertEquals("Ann Lee", provider.fetchUserProfileByAccessTokenSync("ann-token", TOKEN).getName());
            UserProfile bob = await(provider.fetchUserProfileByUserId("101", "ann-token", TOKEN));
            assertEquals("Bob Stone", bob.getName());
            assertEquals("male", bob.getGender());
        }
    }

    @Test
    public void friendsAndSubscribersAreReadById() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            NetworkProvider provider = NetworkProviderFactory.createProvider(eachNetwork, dispatcher);
            // Bob's only friend is Ann; this call returns a plain set, not a Future.
            assertEquals(Collections.singleton("Ann Lee"), names(provider.fetchUserFriendsByUserId("101", "ann-token", TOKEN)));
            // Dan's only subscriber is Ann, read through a Future.
            assertEquals(Collections.singleton("Ann Lee"), names(await(provider.fetchUserSubscribersByUserId("103", "ann-token", TOKEN))));
            // Ann's subscribers, read by token, contain only Dan.
            assertEquals(Collections.singleton("Dan Frost"), names(provider.fetchUserSubscribersByAccessTokenSync("ann-token", TOKEN)));
        }
    }

    @Test
    public void wallPostsAndLikesAreReadById() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            NetworkProvider provider = NetworkProviderFactory.createProvider(eachNetwork, dispatcher);
            Set<Post> wall = await(provider.fetchUserPostsFromFriendWallByUserId("102", "ann-token", TOKEN));
            // Cleo's wall holds exactly one post.
            assertEquals(Collections.singleton("Cleo here"), messages(wall));
            // Bob has liked exactly one object, "100_1", which is one of Ann's.
            assertEquals(Collections.singleton("100_1"), provider.fetchUserAllUserLikesByUserId("101", "ann-token", TOKEN));
        }
    }

    @Test
    public void shareOnAnotherUsersWall() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            NetworkProvider provider = NetworkProviderFactory.createProvider(eachNetwork, dispatcher);
            // The event code includes the network, so the check below finds the post made in this
            // pass.
            String eventCode = "event.gift." + eachNetwork;
            await(provider.shareOnUserWall("103", eventCode, "en_US", "ann-token", TOKEN));
            // The post is read back from Dan's wall with the blocking form.
            assertTrue(messages(provider.fetchUserPostsFromFriendWallByUserIdSync("103", "ann-token", TOKEN)).contains(eventCode));
        }
    }

    @Test
    public void extendedTokenReadsTheProfile() throws Exception {
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            NetworkProvider provider = NetworkProviderFactory.createProvider(eachNetwork, dispatcher);
            // The answer maps "old-access-token" to the token passed in and "new-access-token" to
            // a different one.
            Map<String, String> tokens = await(provider.extendSocialNetworkAccessToken("ann-token", TOKEN));
            assertEquals("ann-token", tokens.get("old-access-token"));
            assertNotEquals("ann-token", tokens.get("new-access-token"));
            // The new token must work for a later call and still lead to Ann.
            assertEquals("Ann Lee", await(provider.fetchUserProfileByAccessToken(tokens.get("new-access-token"), TOKEN)).getName());
        }
    }
}
