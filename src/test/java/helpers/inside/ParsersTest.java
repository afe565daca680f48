/*
 * Tests that the helper parsers turn raw JSON answers from Facebook and Vkontakte into profile,
 * post and comment value objects, each result checked with equals against a fully built expected
 * object. The two networks use different field names and shapes, and each test pins how those
 * fields map. Any answer carrying an "error" object must raise ForbiddenException, and Vkontakte
 * subscriber parsing must be refused. One shared token goes into every call.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;

import exceptions.ForbiddenException;

import identity.Token;

import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * UserProfileHelper, PostHelper and CommentHelper on each network's JSON.
 */
public class ParsersTest {

    /**
     * Passed to every helper call; no assertion reads it back.
     */
    static final Token TOKEN = new Token("account-1");

    @Test
    public void facebookProfileAndSubscriber() throws Exception {
        // Numeric uid 7 is expected as the string "7", a null email stays null, and friend_count
        // 12 becomes the count.
        assertEquals(new UserProfileVO("7", "Ann Lee", "female", "en_US", null, "http://p/7.jpg", 12, "Facebook"),
                UserProfileHelper.constructUserProfile("{\"uid\":7,\"name\":\"Ann Lee\",\"sex\":\"female\",\"locale\":\"en_US\","
                        + "\"email\":null,\"pic\":\"http://p/7.jpg\",\"friend_count\":12}", SocialNetworks.Facebook, TOKEN));
        // The subscriber form reads id, gender and the nested picture.data.url; with no locale or
        // count in the input, the expectation pins locale null and count 1.
        assertEquals(new UserProfileVO("8", "Bob", "male", null, null, "http://p/8.jpg", 1, "Facebook"),
                UserProfileHelper.constructUserSubscriberProfile("{\"id\":\"8\",\"name\":\"Bob\",\"gender\":\"male\","
                        + "\"picture\":{\"data\":{\"url\":\"http://p/8.jpg\"}}}", SocialNetworks.Facebook, TOKEN));
    }

    @Test
    public void facebookPostWithComments() throws Exception {
        // A HashSet makes equality ignore the order of comment_list; numeric fromid 8 is expected
        // as the author string "8".
        PostVO expected = new PostVO("7_1", "Hello", 3, new HashSet<>(Arrays.asList(
                new CommentVO("7_1_1", "8", 1700000000L, "Hi", 1), new CommentVO("7_1_2", "7", 1700000100L, "Yo", 0))));
        assertEquals(expected, PostHelper.constructPost("{\"post_id\":\"7_1\",\"message\":\"Hello\",\"likes\":{\"count\":3},"
                + "\"comments\":{\"comment_list\":[{\"id\":\"7_1_1\",\"fromid\":8,\"time\":1700000000,\"likes\":1,\"text\":\"Hi\"},"
                + "{\"id\":\"7_1_2\",\"fromid\":7,\"time\":1700000100,\"likes\":0,\"text\":\"Yo\"}]}}", SocialNetworks.Facebook, TOKEN));
    }

    @Test
    public void vkontakteProfilePostAndComment() throws Exception {
        // first_name and last_name are joined with a space, sex 2 is expected as "male", and
        // counters.friends gives 4.
        assertEquals(new UserProfileVO("5", "Ivan Petrov", "male", "ru_RU", null, null, 4, "Vkontakte"),
                UserProfileHelper.constructUserProfile("{\"uid\":5,\"first_name\":\"Ivan\",\"last_name\":\"Petrov\",\"sex\":2,"
                        + "\"photo\":null,\"counters\":{\"friends\":4}}", SocialNetworks.Vkontakte, TOKEN));
        PostVO post = (PostVO) PostHelper.constructPost("{\"id\":3,\"text\":\"Privet\",\"likes\":{\"count\":2},\"comments\":{\"count\":1}}",
                SocialNetworks.Vkontakte, TOKEN);
        // The input has only a comment count, so the expected comment set is empty; the count of 1
        // is checked separately below.
        assertEquals(new PostVO("3", "Privet", 2, Collections.emptySet()), post);
        assertEquals(1, post.getCommentsCount());
        // cid is the id, uid the author, date the time, and likes.count gives 4.
        assertEquals(new CommentVO("9", "6", 1700000000L, "Da", 4), CommentHelper.constructComment(
                "{\"cid\":9,\"uid\":6,\"date\":1700000000,\"text\":\"Da\",\"likes\":{\"count\":4}}", SocialNetworks.Vkontakte, TOKEN));
    }

    @Test
    public void errorAnswersAreForbidden() throws Exception {
        String error = "{\"error\":{\"message\":\"Invalid access token\"}}";
        for (SocialNetworks eachNetwork : SocialNetworks.values()) {
            try {
                PostHelper.constructPost(error, eachNetwork, TOKEN);
                fail();
            } catch (ForbiddenException e) {
                // The message is the network name, then "communication failed.", then the inner
                // error object as JSON.
                assertEquals(eachNetwork + " communication failed.{\"message\":\"Invalid access token\"}", e.getMessage());
            }
            try {
                // Only the exception type is checked here, not its message.
                CommentHelper.constructComment(error, eachNetwork, TOKEN);
                fail();
            } catch (ForbiddenException expected) {
            }
        }
        try {
            // Profile errors are checked for Facebook only.
            UserProfileHelper.constructUserProfile(error, SocialNetworks.Facebook, TOKEN);
            fail();
        } catch (ForbiddenException expected) {
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void vkontakteSubscriberIsNotTaken() throws Exception {
        // Vkontakte subscriber input must fail with IllegalArgumentException.
        UserProfileHelper.constructUserSubscriberProfile("{\"uid\":5}", SocialNetworks.Vkontakte, TOKEN);
    }
}
