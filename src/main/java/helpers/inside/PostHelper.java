/*
 * Parses one JSON post from Facebook or Vkontakte into a PostVO. Facebook posts carry their
 * comments, each parsed by CommentHelper, while Vkontakte posts keep only a comment count. Either
 * parser throws ForbiddenException with the token's account id when the JSON has an "error" key.
 */
package helpers.inside;

import constants.SocialNetworks;

import entities.common.PostVO;
import entities.interfaces.Comment;
import entities.interfaces.Post;

import exceptions.ForbiddenException;

import identity.Token;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper to work with posts.
 */
public class PostHelper {

    public static Post constructPost(String sourceObject, SocialNetworks socialNetwork, Token token) throws JSONException {
        switch (socialNetwork) {
            case Facebook:
                return createFacebookPostFromJSON(sourceObject, token);
            case Vkontakte:
                return createVkontaktePostWithoutComments(sourceObject, token);
            default:
                throw new IllegalArgumentException("Illegal social network in current method");
        }
    }

    private static PostVO createFacebookPostFromJSON(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);

        if (object.has("error")) {
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), token.getAccountId());
        }

        String post_id = object.getString("post_id");

        String message = object.getString("message");

        // likes may arrive as an object or as another value, and only an object, whose text starts
        // with "{", is read. So {"count":5} gives 5, while anything else, such as a bare number,
        // leaves 0.
        String likesAsString = object.get("likes").toString();

        int likes = 0;

        if (likesAsString.startsWith("{")) {
            JSONObject likesJsonObject = object.getJSONObject("likes");
            likes = likesJsonObject.getInt("count");
        }

        // Each entry of comments.comment_list is turned back into a string and handed to
        // CommentHelper as a Facebook comment. An empty array gives an empty set, and a missing
        // comments object throws JSONException.
        JSONObject commentsJsonObject = object.getJSONObject("comments");
        JSONArray commentListJsonArray = commentsJsonObject.getJSONArray("comment_list");
        Set<Comment> comments = new HashSet<Comment>();
        for (int i = 0; i < commentListJsonArray.length(); i++) {
            JSONObject eachJsonObject = commentListJsonArray.getJSONObject(i);
            comments.add(CommentHelper.constructComment(eachJsonObject.toString(), SocialNetworks.Facebook, token));
        }


        return new PostVO(post_id, message, likes, comments);
    }

    /**
     * Public, so callers can parse a Vkontakte post directly. Only id, text, likes.count and
     * comments.count are read; the comment bodies are never fetched or parsed here.
     */
    public static PostVO createVkontaktePostWithoutComments(String jsonString, Token token) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);

        if (object.has("error")) {
            throw new ForbiddenException("Vkontakte communication failed." + object.getString("error"), token.getAccountId());
        }


        String post_id = object.getString("id");


        String message = object.getString("text");


        JSONObject likesJsonObject = object.getJSONObject("likes");
        int likes = likesJsonObject.getInt("count");

        JSONObject commentsJsonObject = object.getJSONObject("comments");
        int commentsCount = commentsJsonObject.getInt("count");

        return new PostVO(post_id, message, likes, commentsCount);
    }
}
