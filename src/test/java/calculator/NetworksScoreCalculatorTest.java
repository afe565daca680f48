/*
 * Checks that calculateScores turns friends, subscribers and posts into one count per statistic
 * for user "1" on Facebook, leaving out comments written by that user.
 */
package calculator;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NetworksScoreCalculatorTest {

    @Test
    public void countsEachStatisticLeavingOutOwnComments() {
        Set<UserProfile> friends = new HashSet<UserProfile>(Arrays.asList(
                new UserProfileVO("2", "Bob", null, null, null, null, 1, "Facebook"),
                new UserProfileVO("3", "Cleo", null, null, null, null, 1, "Facebook")));
        Set<Comment> comments = new HashSet<Comment>(Arrays.asList(
                new CommentVO("c1", "2", 1L, "by a friend", 0), new CommentVO("c2", "1", 2L, "by me", 0),
                new CommentVO("c3", "3", 3L, "by another friend", 5)));
        // p1 carries all three comments and p2 none, so the comment count depends only on who
        // wrote p1's comments.
        Set<Post> posts = new HashSet<Post>(Arrays.asList(new PostVO("p1", "one", 4, comments), new PostVO("p2", "two", 3, 0)));

        // The counts are friends 2 for Bob and Cleo, subscribers 0, and posts 2. Likes are 7, the
        // posts' 4 plus 3; the 5 given to c3 does not add to it. Comments are 2 because c2,
        // written by "1", is dropped from the three.
        Set<ContextVO> expected = new HashSet<ContextVO>(Arrays.asList(new ContextVO("friends", 2), new ContextVO("subscribers", 0),
                new ContextVO("posts", 2), new ContextVO("likes", 7), new ContextVO("comments", 2)));
        // Subscribers are passed as null and still count 0.
        assertEquals(expected, NetworksScoreCalculator.calculateScores("1", friends, null, posts, SocialNetworks.Facebook, new Token("a")));
    }
}
