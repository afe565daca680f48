/*
 * Holds a user's state built from a social network: the user's own profile, friends, subscribers,
 * posts, liked object ids and counted contexts, stored under userStateId. The constructor copies
 * every set into a new HashSet, and every set getter hands out another fresh copy, so callers can
 * change what they receive without touching the entity. Plain equality goes by the key alone,
 * while deepEquals compares the content.
 */
package entities.fb;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.common.ContextVO;
import entities.common.PostVO;
import entities.common.UserProfileVO;
import entities.interfaces.UserState;

import java.util.HashSet;
import java.util.Set;

import riak.RiakEntity;

/**
 * Riak persistence entity to keep user state
 */
@RiakEntity(bucketName = "fb.user.state", lastWriteWins = true)
public class FbUserStateEntity implements UserState {

    /**
     * This is the Riak key for the "fb.user.state" bucket. It is also the only field used by
     * equals and hashCode.
     */
    @JsonProperty
    @RiakKey
    private final String userStateId;

    @JsonProperty
    private final String socialNetworkUserId;

    @JsonProperty
    private final String socialNetworkName;

    @JsonProperty
    private final UserProfileVO me;

    @JsonProperty
    private final Set<UserProfileVO> friends;

    @JsonProperty
    private final Set<UserProfileVO> subscribers;

    @JsonProperty
    private final Set<PostVO> posts;

    @JsonProperty
    private final Set<String> allLikedObjectId;

    @JsonProperty
    private final Set<ContextVO> contexts;

    @Deprecated
    /**
     * Do not use this constructor unless you know,
     * which fields to fill
     */
    @JsonCreator
    public FbUserStateEntity(@JsonProperty("userStateId") String userStateId, @JsonProperty("socialNetworkUserId") String socialNetworkUserId,
                             @JsonProperty("socialNetworkName") String socialNetworkName, @JsonProperty("me") UserProfileVO me,
                             @JsonProperty("friends") Set<UserProfileVO> friends, @JsonProperty("subscribers") Set<UserProfileVO> subscribers,
                             @JsonProperty("posts") Set<PostVO> posts, @JsonProperty("allLikedObjectId") Set<String> allLikedObjectId,
                             @JsonProperty("contexts") Set<ContextVO> contexts) {
        // The string fields and me are kept as given; only the sets are copied.
        this.userStateId = userStateId;
        this.socialNetworkUserId = socialNetworkUserId;
        this.socialNetworkName = socialNetworkName;
        this.me = me;

        // Each set is rebuilt here, so these fields are never null: a null argument and an empty
        // one both give an empty set.
        this.friends = new HashSet<UserProfileVO>();
        if (friends != null && !friends.isEmpty()) {
            this.friends.addAll(friends);
        }

        this.subscribers = new HashSet<UserProfileVO>();
        if (subscribers != null && !subscribers.isEmpty()) {
            this.subscribers.addAll(subscribers);
        }

        this.posts = new HashSet<PostVO>();
        if (posts != null && !posts.isEmpty()) {
            this.posts.addAll(posts);
        }

        this.allLikedObjectId = new HashSet<String>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            this.allLikedObjectId.addAll(allLikedObjectId);
        }

        this.contexts = new HashSet<ContextVO>();
        if (contexts != null && !contexts.isEmpty()) {
            this.contexts.addAll(contexts);
        }
    }

    @Override
    public String getUserStateId() {
        return userStateId;
    }

    @Override
    public String getSocialNetworkUserId() {
        return socialNetworkUserId;
    }

    @Override
    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    /**
     * Returns a copy; adding to it leaves the entity's own set unchanged.
     */
    @Override
    public Set<String> getAllLikedObjectId() {
        Set<String> result = new HashSet<String>();
        if (allLikedObjectId != null && !allLikedObjectId.isEmpty()) {
            result.addAll(allLikedObjectId);
        }
        return result;
    }

    @Override
    public UserProfileVO getMe() {
        // Returned as held, not copied; UserProfileVO has only final fields and no setters.
        return me;
    }

    @Override
    public Set<UserProfileVO> getFriends() {
        Set<UserProfileVO> result = new HashSet<UserProfileVO>();
        if (friends != null && !friends.isEmpty()) {
            result.addAll(friends);
        }
        return result;
    }

    @Override
    public Set<UserProfileVO> getSubscribers() {
        Set<UserProfileVO> result = new HashSet<UserProfileVO>();
        if (subscribers != null && !subscribers.isEmpty()) {
            result.addAll(subscribers);
        }
        return result;
    }

    @Override
    public Set<PostVO> getPosts() {
        Set<PostVO> result = new HashSet<PostVO>();
        if (posts != null && !posts.isEmpty()) {
            result.addAll(posts);
        }
        return result;
    }

    /**
     * Returns a copy of the contexts given at construction. The entity computes none itself, and
     * the set returned by NetworksScoreCalculator.calculateScores fits here as it is.
     */
    @Override
    public Set<ContextVO> getContexts() {
        Set<ContextVO> result = new HashSet<ContextVO>();
        if (contexts != null && !contexts.isEmpty()) {
            result.addAll(contexts);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FbUserStateEntity that = (FbUserStateEntity) o;

        // Compares only the key, so a null userStateId throws NullPointerException here and in
        // hashCode.
        if (!userStateId.equals(that.userStateId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return userStateId.hashCode();
    }

    /**
     * Compares every field except contexts, so two states that differ only in their counted
     * statistics are still equal. me, socialNetworkUserId, socialNetworkName and userStateId must
     * not be null, since their equals is called directly.
     */
    public boolean deepEquals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FbUserStateEntity that = (FbUserStateEntity) o;

        // Each set comparison goes through the element classes' equals, which for PostVO leaves
        // out commentsCount.
        if (!allLikedObjectId.equals(that.allLikedObjectId)) return false;
        if (!friends.equals(that.friends)) return false;
        if (!me.equals(that.me)) return false;
        if (!posts.equals(that.posts)) return false;
        if (!socialNetworkUserId.equals(that.socialNetworkUserId)) return false;
        if (!socialNetworkName.equals(that.socialNetworkName)) return false;
        if (!subscribers.equals(that.subscribers)) return false;
        if (!userStateId.equals(that.userStateId)) return false;

        return true;
    }
}
