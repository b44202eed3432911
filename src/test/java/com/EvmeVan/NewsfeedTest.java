/*
 * Exercises the news feed screen under Robolectric against the test backend. It opens the feed
 * from a view intent routed through PreNotificationActivity or from the side menu, then pages,
 * likes and bookmarks posts, opens a post and hands its result back, and works the bookmarks feed
 * with swipe and undo. Rows are reached by scrolling the RecyclerView until their holders exist.
 * Server state is read from the backend's "userpostactivity" rows and polled until the expected
 * flag appears. await runs the main looper's due tasks without moving its clock, so timed UI such
 * as the undo bar is not dismissed while requests finish.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.notifications.PreNotificationActivity;
import com.EvmeVan.ui.newsfeed.NewsfeedActivity;
import com.EvmeVan.ui.newsfeed.NewsfeedPostActivity;
import com.EvmeVan.ui.newsfeed.Post;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The news feed (from the side menu or its link), paged from the server, with likes and bookmarks, a post, and the bookmarks feed. */
public class NewsfeedTest extends AppTestBase {

    /** Opens the feed as its deep link does. */
    private NewsfeedActivity openFeed(String link) {
        // The intent is set explicitly on PreNotificationActivity, so the link is handled by that
        // activity, and the feed is taken as the next activity it starts.
        Robolectric.buildActivity(PreNotificationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, PreNotificationActivity.class)).setup();
        return next(NewsfeedActivity.class);
    }

    private static RecyclerView list(Activity feed) {
        return feed.findViewById(R.id.newsfeed_main_list);
    }

    private static View row(Activity feed, int position) {
        RecyclerView list = list(feed);
        // findViewHolderForAdapterPosition gives null for a position with no attached holder, so
        // the list is scrolled there and given 100 ms to lay out first; a position that still is
        // not bound throws a NullPointerException.
        list.scrollToPosition(position);
        idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The post's like button: a LikeView shows its heart and count in its one text. */
    private static String likes(View row) {
        // The like button's first child is the TextView that holds both the heart and the count.
        return ((TextView) ((ViewGroup) row.findViewById(R.id.news_feed_like)).getChildAt(0)).getText().toString();
    }

    /** Lets the app's requests and their answers run while the screen's clock stands (the undo bar stays up). */
    private static void await(BooleanSupplier done) {
        // Polls every 20 ms of wall time for up to 20 s. parkNanos gives background threads time
        // to answer. idle() runs only the tasks already due and leaves the looper clock alone,
        // unlike idleFor.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); LockSupport.parkNanos(20_000_000)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** This user's activity on a post, as the server holds it. */
    private JsonObject stored(String post) {
        // Returns the first activity row whose "post" URI matches. If there is none it returns an
        // empty object, so the has() check in the overload below yields false instead of failing.
        for (JsonObject activity : backend.rows("userpostactivity"))
            if (post.equals(activity.get("post").getAsString())) return activity;
        return new JsonObject();
    }

    private boolean stored(String post, String flag, boolean value) {
        JsonObject activity = stored(post);
        // True only when the flag is present and equals value. A post with no stored flag
        // therefore fails for both true and false.
        return activity.has(flag) && activity.get(flag).getAsBoolean() == value;
    }

    @Test
    public void feedPagesLikesAndBookmarksPostsOpensOneAndItsLinkOpensAPost() throws Exception {
        dashboard("reader@mail.example");
        // Adds eight posts with ids 5 to 12 to the backend's config. The counts below show the
        // feed then holds twelve posts, ten on the first page.
        for (int i = 5; i <= 12; i++) {
            JsonObject post = new JsonObject();
            post.addProperty("resource_uri", "/api/v1/blogpost/" + i + "/");
            post.addProperty("title", "Study tip " + i);
            post.addProperty("intro_image", "");
            post.addProperty("likes", 0);
            // %02d pads the day, so i = 5 gives "05".
            post.addProperty("publication_date", String.format("2026-11-%02dT09:00:00.000", i));
            post.addProperty("url", "https://blog.example/" + i);
            post.addProperty("category", "1");
            backend.config.getAsJsonArray("blogpost").add(post);
        }
        NewsfeedActivity feed = openFeed("prep4sat://app/newsfeed");
        RecyclerView list = list(feed);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("New practice sets are out", text(row(feed, 0), R.id.news_feed_title));
        // Scrolling down fetches the next page.
        list.scrollBy(0, list.getHeight() * 3);
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Study tip 5", text(row(feed, 11), R.id.news_feed_title));

        // The user likes a post and scrolls on before the server answers.
        synchronized (backend) {
            click(row(feed, 0).findViewById(R.id.news_feed_like));
            row(feed, 11);
        }
        // Row 0 is post 4, as the URI checked here and the link opened below show. The 500 ms
        // afterwards lets the answer reach the rebound row.
        idleUntil(() -> stored("/api/v1/blogpost/4/", "is_liked", true));
        idleFor(500);
        click(row(feed, 1).findViewById(R.id.news_feed_bookmark));
        idleUntil(() -> stored("/api/v1/blogpost/3/", "is_bookmarked", true));
        // The count went from 0 to 1, and the text ends with a space and the count.
        assertTrue(likes(row(feed, 0)).endsWith(" 1"));

        // The post opens; unliking it there shows in the feed when the user comes back.
        click(row(feed, 0));
        // Pops the intent the row's click started. The post activity is then built from it by
        // hand.
        Intent opened = shadowOf(app).getNextStartedActivity();
        NewsfeedPostActivity post = Robolectric.buildActivity(NewsfeedPostActivity.class, opened).setup().get();
        assertEquals("https://blog.example/4", shadowOf((android.webkit.WebView) post.findViewById(R.id.newsfeed_post_content)).getLastLoadedUrl());
        click(post.findViewById(R.id.newsfeed_post_like));
        idleUntil(() -> stored("/api/v1/blogpost/4/", "is_liked", false));
        post.finish();
        // Hands the post's result code and intent to the feed, as a finished started-for-result
        // activity would. The unlike made in the post then has to clear the count of 1 from row 0.
        shadowOf(feed).receiveResult(opened, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
        idleFor(100);
        assertFalse(likes(row(feed, 0)).contains("1"));

        // A post's own link opens it over the feed.
        openFeed("prep4sat://app/newsfeed/2");
        Intent linked = null;
        for (long end = System.currentTimeMillis() + 20_000; linked == null && System.currentTimeMillis() < end; idleFor(100))
            linked = shadowOf(app).getNextStartedActivity();
        assertEquals("https://blog.example/2", ((Post) linked.getParcelableExtra("post")).url);
    }

    /** Drags the row to the right across the list, as a finger swipes it away. */
    private static void swipeAway(RecyclerView list, View row) {
        // Traced for a 1000 px row: down at x 100, ten moves 20 ms apart stepping 80 px up to x
        // 900, and up at x 900 after 220 ms. Then 600 ms of looper time lets the swipe's animation
        // end.
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() * 0.1f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + i * row.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + row.getWidth() * 0.8f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Depth-first search for the first TextView whose text matches, ignoring case. Returns null
     * when no view matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void bookmarksFeedListsTheBookmarkedPostsAndASwipeDeletesOneUntilUndone() throws Exception {
        // Without posts added here, the backend's own feed holds four posts.
        click(sideMenuItem(dashboard("keeper@mail.example"), R.string.news_feed_title));
        NewsfeedActivity feed = next(NewsfeedActivity.class);
        RecyclerView posts = list(feed);
        idleUntil(() -> posts.getAdapter().getItemCount() == 4);
        // Row 2 is post 2, the one whose bookmark is checked next.
        click(row(feed, 2).findViewById(R.id.news_feed_bookmark));
        idleUntil(() -> stored("/api/v1/blogpost/2/", "is_bookmarked", true));

        shadowOf(feed).clickMenuItem(R.id.newsfeed_bookmarks);
        // The bookmarks menu puts a new RecyclerView in place of the feed's. The wait checks for a
        // different instance as well as for the one bookmarked post.
        idleUntil(() -> list(feed) != posts && list(feed).getAdapter().getItemCount() == 1);
        RecyclerView bookmarks = list(feed);
        assertEquals("What a good SAT score means for admissions", text(row(feed, 0), R.id.news_feed_title));

        swipeAway(bookmarks, row(feed, 0));
        // await rather than idleUntil keeps the looper clock still, so the undo bar shown by the
        // swipe is still there for the tap below.
        await(() -> bookmarks.getAdapter().getItemCount() == 0 && stored("/api/v1/blogpost/2/", "is_bookmarked", false));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.newsfeed_no_bookmarks).getVisibility());

        // The undo action is found by its text anywhere in the window's view tree.
        click(withText(feed.getWindow().getDecorView(), app.getString(R.string.undo)));
        idleUntil(() -> bookmarks.getAdapter().getItemCount() == 1 && stored("/api/v1/blogpost/2/", "is_bookmarked", true));
        assertEquals(View.GONE, feed.findViewById(R.id.newsfeed_no_bookmarks).getVisibility());
    }
}
