package com.EvmeVan.ui.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * The news feed screen. It hosts the main feed; the feed menu's bookmarks item puts the bookmarks
 * feed on top, and back returns to the main feed. email and apiKey are the credentials every feed
 * request sends, read afresh each time the screen opens. A deep link may name one post by its id
 * in the String extra "post"; that post is then fetched and opened.
 */
public class NewsfeedActivity extends LtgActivity {

    public static String email;
    public static String apiKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed);

        email = User.singleton.get().email.getValue();
        apiKey = LocalStorage.getInstance().get(LocalStorage.USER_API_KEY);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.newsfeed_container, NewsfeedMainFragment.newInstance(NewsfeedMainFragment.MAIN_FEED))
                    .commit();

            String postId = getIntent().getStringExtra("post");
            if (postId != null) {
                openPost(postId);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.newsfeed_bookmarks) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.newsfeed_container, NewsfeedMainFragment.newInstance(NewsfeedMainFragment.BOOKMARKS_FEED))
                    .addToBackStack(null)
                    .commit();
            new AnalyticsEvent("News Feed").set("Button Type", "Bookmarks", false).send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openPost(String postId) {
        Ion.with(this)
                .load("GET", LtgApp.getInstance().getServerUrl() + "blogpost/" + postId + "/")
                .setHeader("Authorization", "ApiKey " + email + ":" + apiKey)
                .as(Post.class)
                .setCallback(new FutureCallback<Post>() {
                    @Override
                    public void onCompleted(Exception e, Post post) {
                        // An error answer parses to a post without a url; only a real post opens.
                        if (post != null && post.url != null) {
                            Intent intent = new Intent(NewsfeedActivity.this, NewsfeedPostActivity.class);
                            intent.putExtra("post", post);
                            startActivity(intent);
                        }
                    }
                });
    }
}
