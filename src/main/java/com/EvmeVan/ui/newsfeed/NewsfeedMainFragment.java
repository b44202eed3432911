/*
 * Shows a scrolling list of posts from the server, either the main feed or the user's bookmarks,
 * depending on a feed type passed in the arguments. reload swaps in a fresh posts list and calls
 * getMorePosts, which checks the network and the server status, then runs an authorized Ion GET
 * whose Gson-parsed response is appended to the list the adapter reads. The scroll listener asks
 * for the next page by offset once half the loaded rows have been passed, stopping at the total
 * the server reported. The isLoading and loadingMore flags gate these calls and add a trailing
 * loading row. Bookmark rows can be swiped away with an undo snackbar, main feed rows send like
 * and bookmark changes through NewsFeedUserAction, and tapping a post opens NewsfeedPostActivity
 * for a result that updates the list.
 */
package com.EvmeVan.ui.newsfeed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.util.ShareUtils;
import com.EvmeVan.util.Util;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;

/**
 * Implementing OnRefreshListener lets the pull-to-refresh gesture call onRefresh, which reloads
 * from offset zero.
 */
public class NewsfeedMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String POSTS_ARGUMENT = "posts";
    /**
     * Key for the feed type, read from the arguments on first creation and from the saved state
     * after recreation.
     */
    private static final String FEED_TYPE_ARGUMENT = "feed_type";
    /**
     * Key for the wall-clock time written in onSaveInstanceState.
     */
    private static final String LAST_DATE_ARGUMENT = "date";

    /**
     * Page size sent as the limit for the main feed; the scroll listener passes the number of rows
     * already loaded as the next offset.
     */
    private static final int POST_LIMIT = 10;

    public static final int MAIN_FEED = 0;
    public static final int BOOKMARKS_FEED = 1;

    /**
     * Request code for NewsfeedPostActivity, matched in onActivityResult.
     */
    public static final int POST_REQUEST = 132;

    private SwipeRefreshLayout refreshLayout;
    private View progressLayout;
    private RecyclerView recyclerView;
    private NewsFeedAdapter adapter;
    /**
     * Backing list that the adapter reads at call time. reload swaps in a new instance, and
     * pending requests compare their list against this field by identity.
     */
    private ArrayList<Post> posts = new ArrayList<Post>();
    private int feedType;

    private LinearLayoutManager layoutManager;
    /**
     * When true, the adapter reports one extra row at the end with view type 1, which shows the
     * loading item.
     */
    private boolean loadingMore;

    /**
     * Total post count from the last response's meta. It starts at 0, so scroll paging cannot
     * begin until a response has arrived.
     */
    int total_post;
    /**
     * True while a request is in flight; it blocks scroll paging and back-stack reloads.
     */
    private boolean isLoading;

    public NewsfeedMainFragment() {
    }

    /**
     * The feed type goes into the arguments so that onViewCreated can read it again after the
     * fragment is recreated.
     */
    public static NewsfeedMainFragment newInstance(int feedType) {
        NewsfeedMainFragment fragment = new NewsfeedMainFragment();
        Bundle args = new Bundle();
        args.putInt(FEED_TYPE_ARGUMENT, feedType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_newsfeed_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // On first creation the feed type comes from the arguments; after recreation it comes from
        // the state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            feedType = getArguments().getInt(FEED_TYPE_ARGUMENT);
        } else {
            feedType = savedInstanceState.getInt(FEED_TYPE_ARGUMENT);

            long lastSaveDate = savedInstanceState.getLong(LAST_DATE_ARGUMENT);
            if (System.currentTimeMillis() - lastSaveDate < 60 * 60 * 1000) {
            }
        }

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            if (feedType == MAIN_FEED)
                actionBar.setTitle(R.string.news_feed_title);
            else actionBar.setTitle(R.string.newsfeed_bookmarks);
        }


        // Only the main feed inflates a menu in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.newsfeed_refresh);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.newsfeed_main_list);
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        // The adapter holds no data of its own; it reads posts, feedType and loadingMore from the
        // fragment.
        adapter = new NewsFeedAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(onScrollListener);

        // With no item animator, the frequent notifyDataSetChanged calls and swipe removals apply
        // without the default change animations.
        recyclerView.setItemAnimator(null);

        int drawableid = R.drawable.background_newsfeed_divider;
        if (feedType == BOOKMARKS_FEED)
            drawableid = R.drawable.background_newsfeed_bookmarks_divider;

        recyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(getActivity(),
                drawableid), false, false));

        itemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Touches are intercepted and then ignored while the full-screen progress shows or
                // a refresh runs, so rows can't be tapped or swiped against a list that is being
                // replaced. progressLayout is assigned below, before any touch can arrive.
                return progressLayout.getVisibility() == View.VISIBLE || refreshLayout.isRefreshing();
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        progressLayout = view.findViewById(com.EvmeVan.Prep4SAT.R.id.progress_layout);
        // Giving the overlay a click listener makes it clickable, so taps on it are consumed
        // instead of reaching the views beneath.
        progressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        // posts is a field, so a fragment instance whose view is recreated keeps its rows and only
        // loads when the list is empty.
        if (posts == null || posts.size() < 1)
            reload();


        // Any back-stack change reloads the list. The listener is paired with the removal in
        // onDestroyView.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener here stops back-stack changes from calling reload, which touches
        // this view's widgets, after the view is gone.
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // Skipped while a request is already running, so back-stack changes don't start
            // overlapping loads.
            if (!isLoading)
                reload();
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FEED_TYPE_ARGUMENT, feedType);
        // Saves the time of saving next to the feed type.
        outState.putLong(LAST_DATE_ARGUMENT, System.currentTimeMillis());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (feedType == MAIN_FEED)
            inflater.inflate(R.menu.newsfeed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Swipe handling for bookmark rows: a swipe removes the post locally, sends the bookmark as
     * cleared, and offers an undo that puts the post back and sets the bookmark again.
     */
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only bookmark rows may swipe, in either direction, with no drag. Returning 0
            // disables both for main feed rows and the loading row, which is also why the casts to
            // BookmarkViewHolder below hold.
            if (viewHolder instanceof NewsFeedAdapter.BookmarkViewHolder) {
                int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                return makeMovementFlags(0, swipeFlags);
            }
            return 0;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            // The position is captured once so the undo closure can reinsert the post at the same
            // place.
            final int position = viewHolder.getAdapterPosition();
            final Post post = posts.get(position);

            posts.remove(viewHolder.getAdapterPosition());
            adapter.notifyItemRemoved(position);

            // The current like state is resent alongside bookmarked false, so the request changes
            // the bookmark flag and carries the like flag as it was.
            UserPostActivity postActivity = post.getUserPostActivity();
            boolean liked = postActivity != null && postActivity.is_liked;
            NewsFeedUserAction.getInstance().sendUserPostActivity(getActivity(), post, liked, false, null);

            // Removing the last row shows the empty-bookmarks view.
            if (adapter.getItemCount() == 0) {
                toggleBookmarksEmptyState(true);
            }

            // Capturing the activity now lets the undo click send its request with this activity
            // even if the fragment has since been detached and getActivity would return null.
            final Activity activity = getActivity();

            new SnackBar.Builder(activity)
                    .withMessage(getString(R.string.newsfeed_bookmark_delete, post.getIntro()))
                    .withActionMessage(getString(R.string.undo))
                    .withTextColorId(R.color.highlight)
                    .withOnClickListener(new SnackBar.OnMessageClickListener() {
                        @Override
                        public void onMessageClick(Parcelable token) {
                            // The index is clamped because the list may have shrunk since the
                            // swipe. With 6 rows, swiping index 5 and then index 4 leaves 4 rows,
                            // so undoing the first gives min(5, 4) = 4 and the post goes back at
                            // the end.
                            int index = Math.min(position, posts.size());
                            posts.add(index, post);
                            adapter.notifyItemInserted(index);

                            UserPostActivity postActivity = post.getUserPostActivity();
                            boolean liked = postActivity != null && postActivity.is_liked;
                            // Undo resends the unchanged like state with bookmarked true and hides
                            // the empty state.
                            NewsFeedUserAction.getInstance().sendUserPostActivity(activity, post, liked, true, null);
                            toggleBookmarksEmptyState(false);
                        }
                    }).show();
        }

        /**
         * Only the swipable foreground of a bookmark item follows the swipe.
         */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // viewHolder is null when the interaction ends. Otherwise only the row's foreground is
            // handed to the default UI util, so only that layer is lifted for the swipe.
            if (viewHolder != null) {
                final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder) viewHolder).swipableView;
                getDefaultUIUtil().onSelected(foregroundView);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Only the foreground is translated by dX, so the layer behind it is revealed as the
            // row moves.
            final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder) viewHolder).swipableView;
            getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
        /**
         * Resets the swipable foreground once the interaction is over.
         */
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder) viewHolder).swipableView;
            getDefaultUIUtil().clearView(foregroundView);
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // Same foreground-only handling for the draw-over pass.
            final View foregroundView = ((NewsFeedAdapter.BookmarkViewHolder) viewHolder).swipableView;
            getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
        }
    });

    /**
     * Restarts the feed from offset zero. It is used for the first load, pull-to-refresh,
     * back-stack changes and results from the bookmarks detail screen.
     */
    private void reload() {
        if (posts == null || posts.size() < 1)
            progressLayout.setVisibility(View.VISIBLE);

        // This replaces the list rather than clearing it. The adapter reads the posts field at
        // call time, and a response still pending for the old list is dropped in getMorePosts.
        // The empty check above has to run before this line, so the full-screen progress is only
        // shown when nothing was on screen yet.
        posts = new ArrayList<Post>();
        // Notifying right after the swap clears the visible rows, so nothing binds against
        // positions of the old list while the request runs.
        adapter.notifyDataSetChanged();
        getMorePosts(0);
    }

    /**
     * Fetches one page starting at start and appends it to the current posts list. The steps are a
     * network check, a server status check, then the Ion request. Each asynchronous step re-checks
     * that the fragment still has a view, because callbacks can arrive after it is gone.
     */
    private void getMorePosts(final int start) {
        if (!isAdded() || getView() == null)
            return;

        isLoading = true;
        // Keeps the list this request belongs to, so the callback can tell by reference whether
        // reload has replaced posts in the meantime.
        final ArrayList<Post> requestPosts = posts;
        if (Util.isNetworkAvailable(getActivity())) {
            getView().findViewById(R.id.newsfeed_no_connection).setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            LtgApp.getInstance().checkServerStatus(new LtgApp.OnServerMaintenanceListener() {
                @Override
                public void onServerConnected() {

                    if (!isAdded() || getView() == null)
                        return;

                    // The Authorization header is built from the static email and key held on
                    // NewsfeedActivity. For the main feed, String.format fills the offset
                    // placeholder with start, so start 10 gives offset=10. The bookmarks URL has
                    // no placeholder, so start leaves it unchanged.
                    Ion.with(NewsfeedMainFragment.this)
                            .load("GET", String.format(getUrl(), start))
                            .setHeader("Authorization", "ApiKey " + NewsfeedActivity.email + ":" + NewsfeedActivity.apiKey)
                            .as(new TypeToken<NewsFeedResponse>() {
                            })
                            .withResponse()
                            .setCallback(new FutureCallback<Response<NewsFeedResponse>>() {
                                @Override
                                public void onCompleted(Exception e, Response<NewsFeedResponse> result) {

                                    if (!isAdded() || getView() == null)
                                        return;

                                    // A response for a list that has since been replaced is dropped.
                                    if (requestPosts != posts)
                                        return;

                                    // The flags are cleared before branching, so the next notify
                                    // drops the trailing loading row and paging can resume.
                                    isLoading = false;
                                    loadingMore = false;
                                    if (e == null && result.getResult() != null) {
                                        if (result.getResult() != null && result.getResult().posts != null && result.getResult().posts.size() > 0) {
                                            List<Post> _posts = result.getResult().posts;
                                            loadingMore = false;
                                            posts.addAll(_posts);
                                            // The server's total_count caps scroll paging in
                                            // onScrolled.
                                            total_post = result.getResult().meta.total_count;
                                            adapter.notifyDataSetChanged();

                                            toggleBookmarksEmptyState(false);
                                        } else {

                                            // An empty response shows the empty-state view only in
                                            // the bookmarks feed.
                                            if (feedType == BOOKMARKS_FEED)
                                                toggleBookmarksEmptyState(true);

                                            adapter.notifyDataSetChanged();
                                        }


                                    } else {
                                        Log.e("Ready4", "Loading leaderbaord failed", e);
                                        adapter.notifyDataSetChanged();

                                        // A cancelled request returns here, before the dialog and
                                        // also before the progress and refresh indicators are
                                        // hidden below.
                                        if (e instanceof CancellationException)
                                            return;

                                        // The retry button shows the full-screen progress and
                                        // requests the same offset again.
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(getString(R.string.loading_failed))
                                                .setMessage(getString(R.string.social_network_failed_text))
                                                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        progressLayout.setVisibility(View.VISIBLE);
                                                        getMorePosts(start);
                                                    }
                                                })
                                                .setNegativeButton(getString(R.string.cancel), null)
                                                .show();
                                    }

                                    // Reached by every non-cancelled response, whether success,
                                    // empty or failure, to hide both loading indicators.
                                    progressLayout.setVisibility(View.GONE);
                                    refreshLayout.setRefreshing(false);
                                }
                            });
                }

                @Override
                public void onServerMaintenance() {
                    super.onServerMaintenance();

                    // The flags are reset before the view check, so paging and back-stack reloads
                    // are not left blocked even when the view is gone.
                    isLoading = false;
                    loadingMore = false;
                    if (!isAdded() || getView() == null)
                        return;

                    adapter.notifyDataSetChanged();
                    progressLayout.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Offline: show the no-connection view in place of the list and reset everything a
            // request would have reset.
            getView().findViewById(R.id.newsfeed_no_connection).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            isLoading = false;
            loadingMore = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The main feed pages with a limit and an offset placeholder. The bookmarks feed is a single
     * request filtered with is_bookmarked=1.
     */
    private String getUrl() {
        return LtgApp.getInstance().getServerUrl()
                + (feedType == MAIN_FEED ? "blogpost?limit=" + POST_LIMIT + "&offset=%s"
                : "userpostactivity?is_bookmarked=1");
    }

    @Override
    public void onRefresh() {
        reload();
    }

    private void toggleBookmarksEmptyState(boolean show) {

        int value = show ? View.VISIBLE : View.GONE;

        // The visibility is computed first, but nothing changes once the view is gone.
        if (!isAdded() || getView() == null)
            return;

        getView().findViewById(R.id.newsfeed_no_bookmarks).setVisibility(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (!isAdded())
            return;

        if (requestCode == POST_REQUEST) {

            // The bookmarks feed reloads the whole list. The main feed swaps in the returned post
            // at the index found by indexOf, which matches through Post.equals.
            if (feedType == BOOKMARKS_FEED)
                reload();
            else {
                Post post = data.getParcelableExtra("post");
                if (post != null) {
                    int index = posts.indexOf(post);
                    posts.set(index, post);
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * The custom Adapter for populating the {@link RecyclerView}
     */
    class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.AbsPostViewHolder> {

        @Override
        public AbsPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 comes from getItemViewType for the trailing loading row. Other rows use
            // the post or bookmark layout, depending on the feed type.
            if (viewType == 1)
                return new LoadingViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.news_feed_loading_item, parent, false));
            return feedType == MAIN_FEED ? new PostViewHolder(
                    LayoutInflater.from(getActivity()).inflate(R.layout.news_feed_list_item, parent, false))
                    : new BookmarkViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.news_feed_bookmark_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AbsPostViewHolder holder, int position) {

            // The loading row never calls assignViews, so its view fields are null and there is
            // nothing to bind.
            if (holder instanceof LoadingViewHolder)
                return;

            Post post = posts.get(position);

            holder.title.setText(post.title);

            // A post with no user_post_activity is shown as neither liked nor bookmarked.
            boolean isLiked = post.user_post_activity != null && post.user_post_activity.is_liked;
            holder.likeView.updateLike(isLiked, post.likes, false);

            boolean isBookmarked = post.user_post_activity != null && post.user_post_activity.is_bookmarked;
            holder.bookmark.setActivated(isBookmarked);

            // Ion loads the intro image with a light gray placeholder while it downloads.
            Ion.with(holder.image)
                    .centerCrop().fadeIn(false)
                    .placeholder(new ColorDrawable(getResources().getColor(R.color.lighter_gray)))
                    .load(post.intro_image)
                    .withBitmapInfo();
            holder.category.setText(post.getCategory().title);
            holder.categoryImage.setImageResource(post.getCategory().resId);
            Date date = Util.parseDate(post.publication_date, true);
            // The pattern is the full month name, a two-digit day and a four-digit year.
            // SimpleDateFormat built without a locale uses the default locale for month names.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            holder.date.setText(dateFormat.format(date));

        }

        @Override
        public int getItemCount() {
            // The count includes the loading row; for example, 10 posts with loadingMore true
            // gives 11 rows, the last at position 10.
            int count = posts.size();
            if (loadingMore)
                count++;
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last post, posts.size(), is the loading row, and
            // only while loadingMore is set.
            return loadingMore && position == posts.size() ? 1 : 0;
        }


        /**
         * Base holder whose view fields are filled by assignViews. Subclasses choose which root
         * view those ids are looked up in.
         */
        abstract class AbsPostViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView date;
            TextView category;
            ImageView categoryImage;
            ImageView image;
            ImageView share;
            ImageView bookmark;
            LikeView likeView;

            public AbsPostViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Looks up every id inside parent. Bookmark rows pass their swipable foreground, and
             * main feed rows pass the whole item view.
             */
            void assignViews(View parent) {
                title = (TextView) parent.findViewById(R.id.news_feed_title);
                date = (TextView) parent.findViewById(R.id.news_feed_date);
                category = (TextView) parent.findViewById(R.id.news_feed_category_name);
                categoryImage = (ImageView) parent.findViewById(R.id.news_feed_category_icon);
                image = (ImageView) parent.findViewById(R.id.vocabulary_image);
                share = (ImageView) parent.findViewById(R.id.news_feed_share);
                likeView = (LikeView) parent.findViewById(R.id.news_feed_like);
                bookmark = (ImageView) parent.findViewById(R.id.news_feed_bookmark);
            }
        }

        class LoadingViewHolder extends AbsPostViewHolder {

            public LoadingViewHolder(View itemView) {
                super(itemView);

            }
        }

        class BookmarkViewHolder extends AbsPostViewHolder {

            /**
             * Foreground layer that the swipe callbacks move while the rest of the row stays in
             * place.
             */
            View swipableView;

            public BookmarkViewHolder(View itemView) {
                super(itemView);

                swipableView = itemView.findViewById(R.id.swipable_layout);
                assignViews(swipableView);

                // Bookmark rows show only the title, category and date; the image, share, like and
                // bookmark controls are hidden.
                image.setVisibility(View.GONE);
                share.setVisibility(View.GONE);
                likeView.setVisibility(View.GONE);
                bookmark.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while a load is showing or when there are no posts to
                        // open.
                        if (progressLayout.getVisibility() == View.VISIBLE
                                || refreshLayout.isRefreshing() || !isAdded()
                                || posts == null || posts.size() < 1)
                            return;

                        Intent intent = new Intent(getActivity(), NewsfeedPostActivity.class);
                        // The post is looked up by adapter position at click time, so it follows
                        // any insertions or removals since binding.
                        intent.putExtra("post", posts.get(getAdapterPosition()));
                        startActivityForResult(intent, POST_REQUEST);

                        new AnalyticsEvent("").increment("News Feed Bookmarks Views");
                    }
                });
            }
        }

        class PostViewHolder extends AbsPostViewHolder {

            /**
             * One listener is shared by the like, share and bookmark views and the row itself, and
             * it branches on which view was clicked.
             */
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progressLayout.getVisibility() == View.VISIBLE
                            || refreshLayout.isRefreshing())
                        return;

                    final Post post = posts.get(getAdapterPosition());
                    if (v instanceof LikeView) {
                        final LikeView likeView = (LikeView) v;
                        // The like is toggled on screen before the request. The response then
                        // stores the returned activity and takes the like count from the view.
                        likeView.toggle();
                        // The bookmark state is resent unchanged alongside the new like state.
                        boolean isBookmarked = post.user_post_activity != null && post.user_post_activity.isBookmarked() ? true : false;

                        NewsFeedUserAction.getInstance().sendUserPostActivity(getActivity(), post, likeView.isLiked(), isBookmarked,
                                new NewsFeedUserAction.PostActivityResponseListener() {
                                    @Override
                                    public void onResponse(UserPostActivity activity) {

                                        if (!isAdded() || posts == null || posts.size() < 1)
                                            return;

                                        post.user_post_activity = activity;
                                        post.likes = likeView.getLikeCount();
                                    }
                                });

                        new AnalyticsEvent("News Feed").set("Button Type", "Like", false).send();

                    } else if (v.equals(share)) {
                        new ShareUtils.Builder(getActivity())
                                .addMessage(getString(R.string.newsfeed_share_title))
                                .setUseDefaultLink(true)
                                .setDefaultLink(posts.get(getAdapterPosition()).url)
                                .build().share();
                        new AnalyticsEvent("News Feed").set("Button Type", "Share", false).send();
                    } else if (v.equals(bookmark)) {
                        // The bookmark icon flips first, and its new activated state is sent as
                        // the bookmarked value with the like state unchanged.
                        v.setActivated(!v.isActivated());
                        boolean isLiked = post.user_post_activity != null && post.user_post_activity.is_liked;
                        NewsFeedUserAction.getInstance().sendUserPostActivity(getActivity(), post, isLiked, v.isActivated(),
                                new NewsFeedUserAction.PostActivityResponseListener() {
                                    @Override
                                    public void onResponse(UserPostActivity activity) {
                                        // The bounds check protects the second getAdapterPosition
                                        // lookup in the callback, since the list may have shrunk
                                        // or been replaced while the request was out.
                                        if (!isAdded() || posts == null || posts.size() < 1 || posts.size() <= getAdapterPosition())
                                            return;
                                        posts.get(getAdapterPosition()).user_post_activity = activity;
                                    }
                                });

                        new AnalyticsEvent("News Feed").set("Button Type", "Bookmark", false).send();
                    } else {
                        // Any other click, on the row itself, opens the detail screen for a result
                        // handled in onActivityResult.
                        Intent intent = new Intent(getActivity(), NewsfeedPostActivity.class);
                        intent.putExtra("post", posts.get(getAdapterPosition()));
                        startActivityForResult(intent, POST_REQUEST);

                        new AnalyticsEvent("News Feed").set("Button Type", "Click to view", false).send();

                        new AnalyticsEvent("News Feed").set("Feed Title", post.title, false).send();
                        // The category name is translated into English for the analytics event,
                        // whatever the display language.
                        new AnalyticsEvent("News Feed").set("Feed Category", Util.translate(getActivity(), Locale.ENGLISH, post.category.titleId), false).send();
                        new AnalyticsEvent("").increment("News Feed Views");
                    }
                }
            };

            public PostViewHolder(View itemView) {
                super(itemView);

                // Main feed rows look up their views across the whole item view and show the
                // image, share and like controls.
                assignViews(itemView);

                image.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                likeView.setVisibility(View.VISIBLE);

                likeView.setOnClickListener(onClickListener);
                share.setOnClickListener(onClickListener);
                bookmark.setOnClickListener(onClickListener);
                itemView.setOnClickListener(onClickListener);

            }
        }
    }

    /**
     * Paging trigger: downward scrolls past the halfway point of the loaded rows fetch the next
     * page.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        int visibleItemCount;
        int totalItemCount;
        int pastVisibleItems;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls can trigger paging.
            if (dy > 0)
            {
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Start loading the next page once half of the loaded items have been scrolled past
                if (!isLoading
                        && adapter.getItemCount() < total_post && (visibleItemCount + pastVisibleItems >= totalItemCount/2)) {

                    // Example: with 10 loaded rows, 4 visible and the first visible at position 2,
                    // 4 + 2 = 6 is at least 10 / 2 = 5, so paging starts. The offset passed is 10,
                    // counted before the loading row is added.
                    loadingMore = true;
                    adapter.notifyDataSetChanged();
                    getMorePosts(totalItemCount);
                }
            }
        }
    };

    /**
     * Gson maps the JSON "objects" array to posts, and meta.total_count to the paging total.
     */
    class NewsFeedResponse {

        @Expose
        @SerializedName("objects")
        List<Post> posts = new ArrayList<Post>();

        Meta meta;

        class Meta {
            int total_count;
        }
    }
}
