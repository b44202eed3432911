/*
 * General leaderboard tab: it hides the title, starts loading as soon as its view exists, and
 * requests the server's leaderboard endpoint; its empty and loaded hooks do nothing.
 */
package com.EvmeVan.ui.leaderboard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;

public class LeaderboardGeneralTab extends AbsLeaderBoardTabFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leaderboard_general_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView.setVisibility(View.INVISIBLE);
        // super binds the base class's views first, so getUsers can use them.
        getUsers();
    }

    @Override
    protected void onEmptyUserList() {
    }

    @Override
    protected String getUrl() {
        return LtgApp.getInstance().getServerUrl()+"leaderboard";
    }

    @Override
    protected void onLoad() {

    }
}
