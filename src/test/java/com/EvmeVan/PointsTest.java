/*
 * Tests points and the leaderboard against the test backend. Rival users are created straight over
 * HTTP and earn points by posting signed audit tokens. The app user earns points through the
 * flashcard recap, and the recap's counter, the server's total and the leaderboard's tabs are
 * compared with what the rivals earned. Tab contents are read into one string: the three podium
 * names, then each list row's rank, name and points. The other tests cover the offline state with
 * a later refresh, and which user's key the leaderboard requests carry after switching accounts.
 */
package com.EvmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.db.content.PointsEvent.PointsEvents;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.EvmeVan.ui.flashcard.FlashcardSetRecapActivity;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.leaderboard.LeaderBoardActivity;
import com.EvmeVan.ui.leaderboard.LeaderboardGeneralTab;
import com.EvmeVan.ui.leaderboard.LeaderboardLocationTab;
import com.EvmeVan.ui.leaderboard.LeaderboardTopSchoolsTab;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.valuepages.ValuesPagesActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

/** Points for what the user does, the counter on the recaps and the leaderboard's tabs. */
public class PointsTest extends AppTestBase {

    /**
     * Calls the backend directly with OkHttp, outside the app, and returns the body as text. Every
     * call carries a JSON body, and the Authorization header is added only when auth is given.
     */
    private String send(String method, String resource, String auth, String body) throws Exception {
        Request.Builder request = new Request.Builder().url(backend.url() + resource)
                .method(method, RequestBody.create(MediaType.parse("application/json"), body));
        if (auth != null) request.header("Authorization", auth);
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /** Another user of the app, who earned points (10 for each event) on their own phone. */
    private void rival(String nickname, int events) throws Exception {
        // Creates the user, sets their nickname, then posts one audit per event. Each audit points
        // at points event 2 and carries an HS256 token over a fresh transaction UUID.
        String email = nickname + "@mail.example";
        JsonObject user = new JsonParser().parse(send("POST", "user", null,
                "{\"email\": \"" + email + "\", \"password\": \"secret12\", \"first_name\": \"" + nickname + "\"}")).getAsJsonObject();
        String auth = "ApiKey " + email + ":" + user.get("api_key").getAsString();
        // send adds the resource to backend.url(), so the "/api/v1/" prefix of the returned URI is
        // removed.
        send("PATCH", user.get("resource_uri").getAsString().replace("/api/v1/", ""), auth, "{\"nickname\": \"" + nickname + "\"}");
        // The signing key is the UTF-8 bytes of a string resource in Base64.
        String key = Base64.getEncoder().encodeToString(app.getString(R.string.ltg_property_regex).getBytes(StandardCharsets.UTF_8));
        List<String> audits = new ArrayList<>();
        for (int i = 0; i < events; i++)
            audits.add("{\"event\": \"/api/v1/pointsevent/2/\", \"token\": \"" + Jwts.builder()
                    .setPayload("{\"transaction_uuid\": \"" + UUID.randomUUID() + "\"}").signWith(SignatureAlgorithm.HS256, key).compact() + "\"}");
        // The list's toString joins the JSON strings inside brackets, which forms a JSON array;
        // zero events gives "[]".
        send("PATCH", "pointsaudit", auth, "{\"objects\": " + audits + "}");
    }

    /**
     * Returns the view of the first fragment of that type. If none exists, an AssertionError is
     * thrown.
     */
    private static <T extends Fragment> View tab(LeaderBoardActivity board, Class<T> type) {
        for (Fragment fragment : board.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment.getView();
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** A tab's board as it reads: the podium's names, then each listed row's rank, name and points. */
    private static String board(View tab) {
        StringBuilder text = new StringBuilder();
        // The podium is read in the order center, left, right, each name followed by a space.
        for (int id : new int[]{R.id.leaderboard_top_center, R.id.leaderboard_top_left, R.id.leaderboard_top_right})
            text.append(((TextView) tab.findViewById(id).findViewById(R.id.leaderboard_name)).getText()).append(' ');
        RecyclerView list = tab.findViewById(R.id.leaderboard_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A fresh holder is bound for each position, so rows off screen are read as well.
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            for (int id : new int[]{R.id.leaderboard_item_number, R.id.leaderboard_item_name, R.id.leaderboard_item_points})
                text.append('|').append(((TextView) row.itemView.findViewById(id)).getText());
        }
        return text.toString();
    }

    private long sentAudits(PointsEvents event) {
        // The event's URI id is its ordinal plus one; ordinal 1 gives "/api/v1/pointsevent/2/".
        String uri = "/api/v1/pointsevent/" + (event.ordinal() + 1) + "/";
        return backend.rows("pointsaudit").stream().filter(audit -> audit.get("event").getAsString().equals(uri)).count();
    }

    @Test
    public void recapCounterShowsTheEarnedPointsAndOpensTheLeaderboardRankedByTheServer() throws Exception {
        // At 10 points an event, ann has 70, ben 60, cid 50 and dan 0.
        rival("ann", 7);
        rival("ben", 6);
        rival("cid", 5);
        rival("dan", 0);
        clickPage(selector(signedUp("points@mail.example")).get(), 0);
        FlashcardsSetActivity cards = next(FlashcardsSetActivity.class);
        ((ViewPager) cards.findViewById(R.id.flashcard_pager)).setCurrentItem(1);
        cards.onBackPressed();
        FlashcardSetRecapActivity recap = next(FlashcardSetRecapActivity.class);

        // 10 for signing up, then 10 for each of the recap's events; all sent, and the server's total follows.
        TextView counter = recap.getActionBar().getCustomView().findViewById(R.id.user_points);
        idleUntil(() -> counter.getText().toString().equals("40"));
        idleUntil(() -> backend.rows("user").stream().anyMatch(user -> user.has("points") && user.get("points").getAsInt() == 40));
        assertEquals(1, sentAudits(PointsEvents.NEW_USER_EVENT));

        click(recap.getActionBar().getCustomView());
        LeaderBoardActivity board = next(LeaderBoardActivity.class);
        // The leaderboard opens on the middle tab, index 1.
        assertEquals(1, ((ViewPager) board.findViewById(R.id.leaderboard_tabs)).getCurrentItem());
        View everyone = tab(board, LeaderboardGeneralTab.class);
        idleUntil(() -> !everyone.findViewById(R.id.progress_layout).isShown());
        // Ranked by points: ann 70, ben 60 and cid 50 fill the podium. The user's 40 is rank 4 and
        // dan's 0 is rank 5.
        assertEquals("ann ben cid |4|You|40|5|dan|0", board(everyone));
        View nearMe = tab(board, LeaderboardLocationTab.class);
        idleUntil(() -> !nearMe.findViewById(R.id.progress_layout).isShown());
        assertEquals("Boston", ((TextView) nearMe.findViewById(R.id.leaderboard_title)).getText().toString());
        assertEquals("ann ben cid |4|You|40|5|dan|0", board(nearMe));
        // Without top schools, that tab asks for them.
        ((ViewPager) board.findViewById(R.id.leaderboard_tabs)).setCurrentItem(0);
        assertTrue(tab(board, LeaderboardTopSchoolsTab.class).findViewById(R.id.leaderboard_empty_school_choose).isShown());
    }

    @Test
    public void offlineTheLeaderboardSaysSoAndLoadsWhenRefreshedOnline() throws Exception {
        signedUp("offline@mail.example");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the app sees itself offline when the leaderboard opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class, new Intent(app, LeaderBoardActivity.class)).setup().get();
        View everyone = tab(board, LeaderboardGeneralTab.class);
        assertTrue(everyone.findViewById(R.id.leaderbaord_no_connection).isShown());
        assertEquals(0, ((RecyclerView) everyone.findViewById(R.id.leaderboard_list)).getAdapter().getItemCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        SwipeRefreshLayout refresh = everyone.findViewById(R.id.leaderboard_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TextView first = everyone.findViewById(R.id.leaderboard_top_center).findViewById(R.id.leaderboard_name);
        idleUntil(() -> first.length() > 0);
        assertFalse(everyone.findViewById(R.id.leaderbaord_no_connection).isShown());
        // Only the user is ranked. The podium reads "You" and two empty names, each followed by a
        // space, and no list rows follow.
        assertEquals("You   ", board(everyone));
    }

    @Test
    public void theLeaderboardAsksAsTheUserNowLoggedInNotTheOneBefore() throws Exception {
        signedUp("first@mail.example");
        View before = tab(Robolectric.buildActivity(LeaderBoardActivity.class, new Intent(app, LeaderBoardActivity.class)).setup().get(), LeaderboardGeneralTab.class);
        idleUntil(() -> !before.findViewById(R.id.progress_layout).isShown());
        // After logging out, a second account is registered and brought to onboarding, so the
        // stored key belongs to the new user.
        app.logout();
        clickCalling(next(ValuesPagesActivity.class), "register");
        signUp(next(UserAccountActivity.class), "second@mail.example", form -> { });
        next(OnBoardingMainActivity.class);

        List<String> sent = new CopyOnWriteArrayList<>();
        // Records the Authorization header of every leaderboard request. The list allows copying
        // on write because Ion's thread adds to it while the test reads.
        Ion.getDefault(app).getHttpClient().insertMiddleware(new SimpleMiddleware() {
            @Override
            public void onRequest(OnRequestData data) {
                if (data.request.getUri().getPath().contains("leaderboard")) sent.add(data.request.getHeaders().get("Authorization"));
            }
        });
        View everyone = tab(Robolectric.buildActivity(LeaderBoardActivity.class, new Intent(app, LeaderBoardActivity.class)).setup().get(), LeaderboardGeneralTab.class);
        idleUntil(() -> !everyone.findViewById(R.id.progress_layout).isShown());
        // The first leaderboard request after the switch has to carry the second user's email and
        // stored API key.
        assertEquals("ApiKey second@mail.example:" + LocalStorage.getInstance().get(LocalStorage.USER_API_KEY), sent.get(0));
    }
}
