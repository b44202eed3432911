package com.EvmeVan.ui.newsfeed;

import android.app.Activity;

import com.EvmeVan.app.LtgApp;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * Sends the user's like and bookmark of a post to the server ("userpostactivity/", with the feed's
 * ApiKey authorization) and hands the activity the server stored back to the caller.
 */
public class NewsFeedUserAction {

    private static NewsFeedUserAction instance;

    public interface PostActivityResponseListener {
        void onResponse(UserPostActivity activity);
    }

    public static NewsFeedUserAction getInstance() {
        if (instance == null) {
            instance = new NewsFeedUserAction();
        }
        return instance;
    }

    /**
     * Both flags are sent together, so the server always holds the whole state. The listener may
     * be null; it hears only a successful answer.
     */
    public void sendUserPostActivity(Activity activity, Post post, boolean isLiked, boolean isBookmarked,
                                     final PostActivityResponseListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("post", post.resource_uri);
        body.addProperty("is_liked", isLiked);
        body.addProperty("is_bookmarked", isBookmarked);

        Ion.with(activity)
                .load("POST", LtgApp.getInstance().getServerUrl() + "userpostactivity/")
                .setHeader("Authorization", "ApiKey " + NewsfeedActivity.email + ":" + NewsfeedActivity.apiKey)
                .setJsonObjectBody(body)
                .as(UserPostActivity.class)
                .setCallback(new FutureCallback<UserPostActivity>() {
                    @Override
                    public void onCompleted(Exception e, UserPostActivity result) {
                        if (e == null && result != null && listener != null) {
                            listener.onResponse(result);
                        }
                    }
                });
    }
}
