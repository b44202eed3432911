package com.EvmeVan.ui.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;

/**
 * Shows one news-feed post (the Parcelable extra "post") as its web page, with its like and
 * bookmark. A change is sent to the server at once, and the post goes back to the feed as the
 * result under the same extra, so the feed shows the new state.
 */
public class NewsfeedPostActivity extends LtgActivity {

    private Post post;
    private LikeView likeView;
    private ImageView bookmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed_post);

        post = getIntent().getParcelableExtra("post");
        if (post.user_post_activity == null) {
            post.user_post_activity = new UserPostActivity();
        }
        if (getActionBar() != null) {
            getActionBar().setTitle(post.getCategory().title);
        }

        WebView content = (WebView) findViewById(R.id.newsfeed_post_content);
        // Links open inside the page view rather than in a browser.
        content.setWebViewClient(new WebViewClient());
        content.loadUrl(post.url);

        likeView = (LikeView) findViewById(R.id.newsfeed_post_like);
        likeView.updateLike(post.user_post_activity.is_liked, post.likes, false);
        bookmark = (ImageView) findViewById(R.id.newsfeed_post_bookmark);
        showBookmark(post.user_post_activity.is_bookmarked);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == likeView) {
                    likeView.toggle();
                    post.likes = likeView.getLikeCount();
                    post.user_post_activity.is_liked = likeView.isLiked();
                } else {
                    post.user_post_activity.is_bookmarked = !post.user_post_activity.is_bookmarked;
                    showBookmark(post.user_post_activity.is_bookmarked);
                }
                NewsFeedUserAction.getInstance().sendUserPostActivity(NewsfeedPostActivity.this, post,
                        post.user_post_activity.is_liked, post.user_post_activity.is_bookmarked, null);
                new AnalyticsEvent("News Feed Post").set("Button Type", v == likeView ? "Like" : "Bookmark", false).send();
            }
        };
        likeView.setOnClickListener(onClickListener);
        bookmark.setOnClickListener(onClickListener);

        // The result holds this same post object, so the changes made on this screen go back with it.
        setResult(RESULT_OK, new Intent().putExtra("post", post));
    }

    private void showBookmark(boolean isBookmarked) {
        bookmark.setImageResource(isBookmarked ? R.drawable.ic_bookmark_chosen : R.drawable.ic_bookmark);
    }
}
