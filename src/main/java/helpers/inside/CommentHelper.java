/*
 * Turns one JSON comment string from a social network response into a CommentVO, choosing the
 * parser by network. When the JSON has an "error" key, a ForbiddenException carrying the token's
 * account id is thrown instead of returning a comment.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.CommentVO;
import entities.interfaces.Comment;

import exceptions.ForbiddenException;

import identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to work with comments.
 */
public class CommentHelper {

    /**
     * Only Facebook and Vkontakte are handled; any other SocialNetworks value throws
     * IllegalArgumentException.
     */
    public static Comment constructComment(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookCommentFromJSON(sourceObject, token);
            case Vkontakte:
                return createVkontakteCommentFromJSON(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network");
        }
    }

    private static CommentVO createFacebookCommentFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }
        // Facebook names its fields id, fromid, time and likes, with likes as a plain number. A
        // missing key makes org.json throw JSONException.
        String id = object.getString("id");

        String fromid = object.getString("fromid");

        long time = object.getLong("time");

        int likes = object.getInt("likes");

        String text = object.getString("text");

        return new CommentVO(id, fromid, time, text, likes);
    }

    private static CommentVO createVkontakteCommentFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if (object.has("error")) {
            throw new ForbiddenException("Vkontakte communication failed." + object.getString("error"), token.getAccountId());
        }

        // Vkontakte names the same data cid, uid and date, and nests the like count, so
        // {"likes":{"count":3}} gives 3 likes.
        String id = object.getString("cid");

        String fromid = object.getString("uid");

        Long unixTime = object.getLong("date");

        JSONObject likesJsonObject = object.getJSONObject("likes");
        int likes = likesJsonObject.getInt("count");

        String text = object.getString("text");

        return new CommentVO(id, fromid, unixTime, text, likes);
    }
}
