/*
 * Base for the leaderboard tabs: it downloads a ranked user list and shows it as a three-user
 * podium above a scrolling list of everyone else. A subclass supplies the URL and the onLoad and
 * onEmptyUserList hooks, and it calls getUsers. getUsers checks connectivity and server status
 * before downloadUsers fetches the list with Ion. The response callback fills the shared users
 * list, which both the podium views and LeaderAdapter read: indexes 0 to 2 go to the podium, and
 * the adapter shows index 3 onward. Swipe-to-refresh and the failure dialog's retry button both
 * call getUsers again.
 */
package com.EvmeVan.ui.leaderboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.Prep4SAT.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.LeaderBoardUser;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

abstract public class AbsLeaderBoardTabFragment extends Fragment {

    /**
     * Both credentials are read when the tab is created, so each leaderboard asks as the user
     * logged in when it opened.
     */
    private final String apiKey = LocalStorage.getInstance().get("user_api_key");
    private final String email = User.singleton.get().email.getValue();

    protected RecyclerView leaderRecyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected LeaderBoardUser topLeftUser, topCenterUser, topRightUser;
    protected TextView titleView;
    protected View progressLayout;
    protected View listLayout;
    protected View emptyStateLayout;

    protected LeaderAdapter leaderAdapter;
    /**
     * Ranked list from the last successful response, with index 0 in first place. It is null until
     * then, which the adapter treats as zero rows.
     */
    protected List<PointsUser> users;

    /**
     * Pending Ion request, kept so that a new load can cancel it before starting another.
     */
    private Future requestCallback;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressLayout = view.findViewById(R.id.progress_layout);
        listLayout = view.findViewById(com.EvmeVan.R.id.leaderboard_list_layout);
        topLeftUser = (LeaderBoardUser) view.findViewById(com.EvmeVan.R.id.leaderboard_top_left);
        topCenterUser = (LeaderBoardUser) view.findViewById(com.EvmeVan.R.id.leaderboard_top_center);
        topRightUser = (LeaderBoardUser) view.findViewById(com.EvmeVan.R.id.leaderboard_top_right);
        titleView = (TextView) view.findViewById(com.EvmeVan.R.id.leaderboard_title);
        leaderRecyclerView = (RecyclerView) view.findViewById(com.EvmeVan.R.id.leaderboard_list);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(com.EvmeVan.R.id.leaderboard_refresh);

        // The progress overlay consumes taps so they do not fall through to the list beneath it
        // while loading.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dont allow click
            }
        });
        leaderRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        leaderAdapter = new LeaderAdapter();
        leaderRecyclerView.setAdapter(leaderAdapter);
        leaderRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(), com.EvmeVan.R.drawable.background_leaderboard_divider), true, true));
        // Pulling down repeats the whole load, including the connectivity and server checks.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUsers();
            }
        });
    }

    /**
     * Hides the slot with INVISIBLE rather than GONE when user is null, so it keeps its layout
     * space and the other podium slots do not shift.
     */
    protected void setUserData(LeaderBoardUser view, PointsUser user) {
        if (user != null) {
            view.setUser(user);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    protected abstract String getUrl();

    /**
     * True only when an active network exists and is connected; getActiveNetworkInfo returns null
     * when there is none.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Does nothing once the fragment is detached or has no view. When offline, it shows the
     * no-connection view and stops both the progress overlay and the refresh spinner instead of
     * requesting.
     */
    protected void getUsers() {
        if (isAdded() && getView() != null) {
            if (!isNetworkAvailable()) {
                getView().findViewById(com.EvmeVan.R.id.leaderbaord_no_connection).setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            } else {
                getView().findViewById(com.EvmeVan.R.id.leaderbaord_no_connection).setVisibility(View.GONE);
                // Cancelling the earlier request makes its callback receive a
                // CancellationException, which downloadUsers ignores, so only the newest response
                // fills the list.
                if (requestCallback != null) {
                    requestCallback.cancel();
                }
                // The server status check is asynchronous, so the attachment test is repeated
                // before downloading.
                LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
                    @Override
                    public void onServerConnected() {
                        if (isAdded() && getView() != null)
                            downloadUsers();
                    }

                    @Override
                    public void onServerMaintenance() {
                        // Maintenance ends the load without a request, and the overlay and spinner
                        // are cleared so the screen does not stay busy.
                        super.onServerMaintenance();
                        progressLayout.setVisibility(View.GONE);
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }
    }

    private void downloadUsers() {
        // Authenticates with the credentials captured at creation, in the form ApiKey email:key,
        // and parses the body into LeaderBoardResponse.
        requestCallback = Ion.with(getActivity())
                .load("GET", getUrl())
                .setHeader("Authorization", "ApiKey " + email + ":" + apiKey)
                .as(new TypeToken<LeaderBoardResponse>() {
                }).setCallback(new FutureCallback<LeaderBoardResponse>() {
                    @Override
                    public void onCompleted(Exception e, LeaderBoardResponse result) {
                        // Results that arrive after the fragment is detached are dropped.
                        if (isAdded() && getView() != null) {
                            if (e != null) {
                                Log.e("Ready4", "Loading leaderbaord failed", e);
                                if (e instanceof CancellationException) {
                                    // do not show warning if request was cancelled
                                    return;
                                }
                                // Any other failure offers a retry that restarts from getUsers;
                                // the overlay and spinner are still cleared after the dialog
                                // opens.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getString(com.EvmeVan.R.string.loading_failed))
                                        .setMessage(getString(com.EvmeVan.R.string.social_network_failed_text))
                                        .setPositiveButton(getString(com.EvmeVan.R.string.try_again), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getUsers();
                                            }
                                        }).setNegativeButton(getString(com.EvmeVan.R.string.cancel), null)
                                        .show();
                            } else if (result != null && result.users != null && result.users.size() > 0) {
                                // Podium slots with no ranked user get a placeholder carrying only
                                // its rank. For example, one user gives placeholders for rank 2 on
                                // the left and rank 3 on the right, then the center is filled
                                // below.
                                if (result.users.size() > 1) {
                                    if (result.users.size() > 2) {
                                        //we have all the users
                                    } else {
                                        // we have first and second
                                        PointsUser third = new PointsUser();
                                        third.setPosition(3);
                                        setUserData(topRightUser, third);
                                    }
                                } else {
                                    // we have first
                                    PointsUser second = new PointsUser();
                                    second.setPosition(2);
                                    setUserData(topLeftUser, second);
                                    PointsUser third = new PointsUser();
                                    third.setPosition(3);
                                    setUserData(topRightUser, third);
                                }
                                // The list is replaced before notifying the adapter, so the rows
                                // are rebuilt from the new response.
                                users = new ArrayList<>();
                                users = result.users;
                                leaderAdapter.notifyDataSetChanged();
                                leaderRecyclerView.setVisibility(View.VISIBLE);
                                // Podium order is index 0 in the center, 1 on the left and 2 on
                                // the right, overwriting any placeholder set above.
                                if (users.size() > 0) {
                                    setUserData(topCenterUser, users.get(0));
                                }
                                if (users.size() > 1) {
                                    setUserData(topLeftUser, users.get(1));
                                }
                                if (users.size() > 2) {
                                    setUserData(topRightUser, users.get(2));
                                }

                                // Index of the current user in users, or -1 when that user is
                                // absent.
                                int userPosition = getUserPosition();

                                // Adapter row r shows users index r + 3, so index 10 scrolls to
                                // row 7, placed 200 pixels below the list top. Index 3 is already
                                // the first row and 0 to 2 sit on the podium, so those need no
                                // scroll.
                                if (userPosition > 3) {
                                    LinearLayoutManager layoutManager = (LinearLayoutManager)
                                            leaderRecyclerView.getLayoutManager();
                                    // scroll to position - 3 offset because we scrolled
                                    // 3 top users
                                    layoutManager.scrollToPositionWithOffset(userPosition - 3, 200);
                                }
                                // The subclass hook runs only after a non-empty list has been
                                // shown.
                                onLoad();
                            } else {
                                // Received empty leaderboard for this course
                                User currentUser = User.singleton.get();
                                // With no ranked users, the current user is shown alone in first
                                // place from local data: the total from PointsSystem and the id
                                // parsed as a long from the resource URI, with placeholder ranks 2
                                // and 3 beside it.
                                PointsUser currentPUser = new PointsUser();
                                currentPUser.setAvatar(currentUser.avatar.getValue());
                                currentPUser.setNickname(currentUser.nickname.getValue());
                                currentPUser.setPoints(String.valueOf(PointsSystem.getInstance().getTotalPoints()));
                                currentPUser.setId(Long.parseLong(Util.getIdFromUri(currentUser.resource_uri.getValue())));
                                currentPUser.setPosition(1);
                                setUserData(topCenterUser, currentPUser);
                                PointsUser second = new PointsUser();
                                second.setPosition(2);
                                setUserData(topLeftUser, second);
                                PointsUser third = new PointsUser();
                                third.setPosition(3);
                                setUserData(topRightUser, third);
                                // users is left unchanged here; the subclass decides how an empty
                                // board looks.
                                onEmptyUserList();
                                progressLayout.setVisibility(View.GONE);
                                refreshLayout.setRefreshing(false);
                                // Returns early because the overlay and spinner are already
                                // cleared.
                                return;
                            }
                            progressLayout.setVisibility(View.GONE);
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    protected abstract void onEmptyUserList();

    protected abstract void onLoad();

    /**
     * emptyStateLayout is optional and is skipped when null, while listLayout must already be
     * bound by onViewCreated.
     */
    protected void toggleEmptyState(boolean show) {
        if (isAdded() && getView() != null) {
            if (show) {
                listLayout.setVisibility(View.GONE);
                if (emptyStateLayout != null)
                    emptyStateLayout.setVisibility(View.VISIBLE);
            } else {
                listLayout.setVisibility(View.VISIBLE);
                if (emptyStateLayout != null)
                    emptyStateLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear search comparing each PointsUser id with the current user's id, which is parsed from
     * the resource URI; the result is a 0-based index into users.
     */
    private int getUserPosition() {
        if (users != null && users.size() > 0) {
            //find our user id
            User currentUser = User.singleton.get();
            long userId = Long.parseLong(Util.getIdFromUri(currentUser.resource_uri.getValue()));
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getId() == userId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Lists rank 4 onward, with every row offset by three into users.
     */
    class LeaderAdapter extends RecyclerView.Adapter<LeaderAdapter.LeaderViewHolder> {

        @Override
        public LeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LeaderViewHolder(LayoutInflater.from(getActivity()).inflate(com.EvmeVan.R.layout.leaderboard_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(LeaderViewHolder holder, int position) {
            PointsUser user = getItem(position);
            holder.number.setText(String.valueOf(user.getPosition()));
            // The current user's row is highlighted and labelled with the you string, and it shows
            // the local total points and profile avatar instead of the server's values.
            if (getUserPosition() == position + 3) {
                holder.name.setTextColor(getResources().getColor(com.EvmeVan.R.color.highlight));
                holder.number.setTextColor(getResources().getColor(com.EvmeVan.R.color.highlight));
                holder.points.setTextColor(getResources().getColor(com.EvmeVan.R.color.highlight));
                holder.name.setText(com.EvmeVan.R.string.you);
                holder.points.setText(String.valueOf(PointsSystem.getInstance().getTotalPoints()));
                if (!TextUtils.isEmpty(User.singleton.get().avatar.getValue())) {
                    holder.imageView.setImageURI(Uri.parse(User.singleton.get().avatar.getValue()));
                } else {
                    // Holders are recycled, so an empty avatar clears the image instead of leaving
                    // the previous row's. Colors are reset in both branches for the same reason.
                    holder.imageView.setImageURI(null);
                }
            } else {
                holder.points.setText(user.getPoints());
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    holder.imageView.setImageURI(Uri.parse(user.getAvatar()));
                } else {
                    holder.imageView.setImageURI(null);
                }
                holder.number.setTextColor(getResources().getColor(com.EvmeVan.R.color.white_opacity_33));
                holder.name.setTextColor(getResources().getColor(android.R.color.white));
                holder.points.setTextColor(getResources().getColor(android.R.color.white));
                // The nickname is preferred, and an empty one falls back to the first name.
                if (TextUtils.isEmpty(user.getNickname())) {
                    holder.name.setText(user.getFirstName());
                } else {
                    holder.name.setText(user.getNickname());
                }
            }
        }

        @Override
        public int getItemCount() {
            // we need to always skip first 3 elements which
            // are positioned on top of leaderboard
            // so substract 3 from total count
            return users == null ? 0 : Math.max(0, users.size() - 3);
        }

        public PointsUser getItem(int position) {
            // we need to skip first 3 elements which
            // are positioned on top of leaderboard
            return users.get(position + 3);
        }

        @Override
        public long getItemId(int position) {
            return users.get(position).getId();
        }

        class LeaderViewHolder extends RecyclerView.ViewHolder {

            TextView number;
            TextView name;
            TextView points;
            SimpleDraweeView imageView;

            public LeaderViewHolder(View itemView) {
                super(itemView);
                number = (TextView) itemView.findViewById(com.EvmeVan.R.id.leaderboard_item_number);
                name = (TextView) itemView.findViewById(com.EvmeVan.R.id.leaderboard_item_name);
                points = (TextView) itemView.findViewById(com.EvmeVan.R.id.leaderboard_item_points);
                imageView = (SimpleDraweeView) itemView.findViewById(com.EvmeVan.R.id.leaderboard_item_image);
            }
        }
    }

    /**
     * Gson shape of the response: the JSON objects array becomes users.
     */
    class LeaderBoardResponse {

        @Expose
        @SerializedName("objects")
        public List<PointsUser> users = new ArrayList<>();

    }
}
