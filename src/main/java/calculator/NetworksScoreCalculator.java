package calculator;

import constants.SocialNetworks;

import entities.common.ContextVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;
import entities.interfaces.UserProfile;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts the statistics of a user state.
 */
public class NetworksScoreCalculator {

    public static final String FRIENDS = "friends";
    public static final String SUBSCRIBERS = "subscribers";
    public static final String POSTS = "posts";
    public static final String LIKES = "likes";
    public static final String COMMENTS = "comments";

    /**
     * One context per statistic: friends, subscribers, posts, likes on the posts, and comments on
     * the posts written by others than the user meId. A null set counts as empty.
     */
    public static Set<ContextVO> calculateScores(String meId, Set<UserProfile> friends, Set<UserProfile> subscribers, Set<Post> posts,
                                                 SocialNetworks socialNetwork, Token token) {
        int likes = 0;
        int comments = 0;
        if (posts != null) {
            for (Post eachPost : posts) {
                // The sum is an int, so a total past Integer.MAX_VALUE wraps to a negative count.
                // For example, posts with 3 and 5 likes give 8.
                likes += eachPost.getLikes();
                for (Comment eachComment : eachPost.getComments()) {
                    // Comments written by meId itself are not counted. meId must be non-null once
                    // any post has a comment, or this throws NullPointerException.
                    if (!meId.equals(eachComment.getFromid())) {
                        comments++;
                    }
                }
            }
        }

        // The five names differ, so no two contexts collapse in the set even when their counts are
        // equal.
        Set<ContextVO> contexts = new HashSet<ContextVO>();
        contexts.add(new ContextVO(FRIENDS, friends == null ? 0 : friends.size()));
        contexts.add(new ContextVO(SUBSCRIBERS, subscribers == null ? 0 : subscribers.size()));
        contexts.add(new ContextVO(POSTS, posts == null ? 0 : posts.size()));
        contexts.add(new ContextVO(LIKES, likes));
        contexts.add(new ContextVO(COMMENTS, comments));
        return contexts;
    }
}
