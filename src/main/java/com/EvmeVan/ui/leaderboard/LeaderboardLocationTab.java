/*
 * Shows the leaderboard for the signed-in user's city. The city comes from the cached user record;
 * if it is empty, a forced user refresh runs and the city is read again in its callback. setCity
 * then either hands off to getUsers or shows the empty state and logs a No Location analytics
 * event. getUrl builds the city-filtered request address. onEmptyUserList and onLoad show and hide
 * the inner empty view.
 */
package com.EvmeVan.ui.leaderboard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LeaderboardLocationTab extends AbsLeaderBoardTabFragment {

    private String city;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard_location_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyStateLayout = view.findViewById(R.id.leaderboard_empty_location);
        // Only an empty cached city triggers the forced refresh; the callback re-reads the city
        // and lets setCity handle a value that is still empty.
        final String city = User.singleton.get().city.getValue();

        if (TextUtils.isEmpty(city)) {
            User.singleton.forceUpdate(new Runnable() {
                @Override
                public void run() {
                    setCity(User.singleton.get().city.getValue());
                }
            });
        } else {
            setCity(city);
        }
    }

    @Override
    protected void onEmptyUserList() {
        // Skipped while the fragment is detached or has no view, since findViewById would then
        // have nothing to search.
        if (isAdded() && getView() != null) {
            getView().findViewById(R.id.leaderboard_inner_empty).setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onLoad() {
        if (isAdded() && getView() != null) {
            getView().findViewById(R.id.leaderboard_inner_empty).setVisibility(View.GONE);
        }

    }

    /**
     * The field is assigned only for a non-empty city, so getUrl keeps using the last non-empty
     * value; an empty city shows the empty state and fetches nothing.
     */
    private void setCity(String city) {
        if (!TextUtils.isEmpty(city)) {
            this.city = city;
            titleView.setText(city);
            toggleEmptyState(false);
            getUsers();
        } else {
            toggleEmptyState(true);
            new AnalyticsEvent("Leaderboard").set("Status", "No Location").send();
        }

    }

    @Override
    protected String getUrl() {
        String encodedCity = null;
        try {
            // URLEncoder encodes spaces as plus signs, so "New York" becomes "New+York"; if
            // encoding fails, the raw city is used instead.
            encodedCity = URLEncoder.encode(city, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return LtgApp.getInstance().getServerUrl() + "leaderboard/?city=" + (encodedCity != null ? encodedCity : city);
    }

}
