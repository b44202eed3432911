/*
 * Shows school-matcher results as a vertical list: the first row is a featured-school carousel,
 * and each later row is a horizontal "stream" of schools from one filter result. Loading is driven
 * by events. While the fragment is resumed it is registered on the EventBus. A sticky
 * RealTimeEvent asks SchoolsManager to load features with source 1, and a FeaturedEvent with
 * source 1 starts loadResults when no results are held yet. loadResults turns the configured
 * stream codes into SchoolFilter objects, runs each query on an I/O thread and collects the
 * results on the main thread into the shared results list, which the adapter reads offset by one
 * row for the carousel. When the stream completes, a top-schools stream and a pooled leftover
 * stream are appended, the first school of the first stream is stored on the user, and the adapter
 * is refreshed.
 */
package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.databinding.ActivitySchoolMatcherResultBinding;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.ui.schools.recommendationtool.SchoolMatcherActivity;
import com.EvmeVan.ui.schools.results.SchoolCarouselView;
import com.EvmeVan.ui.schools.results.SchoolFilter;
import com.EvmeVan.ui.schools.results.SchoolResultHorizontalListView;
import com.EvmeVan.ui.schools.results.SchoolResultListView;
import com.EvmeVan.util.Util;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SchoolMatcherResultFragment extends Fragment {
    public static final int REQUEST_SCHOOL_DETAILS = 124;
    /**
     * Built once when the class is initialised, from the app singleton's test name string, so
     * LtgApp.getInstance() must already return an instance by then; the MATCH constant and get()
     * both compare against this value.
     */
    private static final String matchTest = "Match"+LtgApp.getInstance().getString(R.string.test_name);
    private ResultsAdapter adapter;

    /**
     * Maps each stream code from the configuration array to a SchoolFilter definition: a filter
     * condition, sort order, title, priority and the code itself, which analytics events later
     * report as the stream.
     */
    private enum SchoolFilterDef {
        BEST("SmOrig"), ONLINE("ConOnline"), LOCATION("ConLoc"), MATCH(matchTest), REQUIRE("ConWai"), GPA("MatchGPA"), WORK("NoWorkEx"), FINANCIAL("FinAid"), TOP("Top100");

        /**
         * Compares the code against each constant's code in declaration order. A code that matches
         * none of them falls through to TOP, so an unknown code still yields the top-ranking
         * stream. A null code throws NullPointerException from the first equals call.
         */
        static SchoolFilterDef get(String code) {
            return code.equals("SmOrig") ? BEST :
                    code.equals("ConOnline") ? ONLINE :
                            code.equals("ConLoc") ? LOCATION :
                                    code.equals(matchTest) ? MATCH :
                                            code.equals("ConWai") ? REQUIRE :
                                                    code.equals("MatchGPA") ? GPA :
                                                            code.equals("NoWorkEx") ? WORK :
                                                                    code.equals("FinAid") ? FINANCIAL :
                                                                            TOP;
        }

        String code;
        /**
         * Resolved for each constant when the enum is initialised, from the same app singleton;
         * used only for the test name in the MATCH and REQUIRE titles.
         */
        Resources resources = LtgApp.getInstance().getResources();

        SchoolFilterDef(String code) {
            this.code = code;
        }

        /**
         * Every case except TOP starts its sort with the caller's defaultSort, so the score-based
         * choice made in loadResults applies to all those streams.
         */
        SchoolFilter getSchoolFilter(SchoolFilter.SortParam defaultSort) {
            SchoolFilter filter = null;
            switch (this) {
                case BEST:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.REGION).withSortParams(defaultSort).withTitle("Best Matches").withPriority(0).withStreamCode(code).build();
                    break;
                case ONLINE:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.ONLINE).withSortParams(defaultSort).withTitle("Online Programs").withPriority(1).withStreamCode(code).build();
                    break;
                case LOCATION:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.REGION).withSortParams(defaultSort).withTitle("Programs in " + SchoolFilter.FilterCondition.REGION).withPriority(2).withStreamCode(code).build();
                    break;
                case MATCH:
                    // MATCH and GPA sort first by defaultSort and then by average score, so when
                    // defaultSort is already average score the second parameter repeats it.
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.AVERAGE_SCORE).withSortParams(defaultSort, new SchoolFilter.SortParam(SchoolFilter.SortCondition.AVERAGE_SCORE, 1)).withTitle("Schools That Fit Your Target "+ resources.getString(R.string.test_name)+" score").withPriority(3).withStreamCode(code).build();
                    break;
                case REQUIRE:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.TEST_REQUIRED).withSortParams(defaultSort).withTitle("Programs That Don't Require the "+resources.getString(R.string.test_name)).withPriority(4).withStreamCode(code).build();
                    break;
                case GPA:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.GPA).withSortParams(defaultSort, new SchoolFilter.SortParam(SchoolFilter.SortCondition.AVERAGE_SCORE, 1)).withTitle("Schools That Fit Your GPA score").withPriority(5).withStreamCode(code).build();
                    break;
                case WORK:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.WORK_EXPERIENCE).withSortParams(defaultSort).withTitle("Schools That Don't Require Work Experience").withPriority(7).withStreamCode(code).build();
                    break;
                case FINANCIAL:
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.FINANCIAL_AID).withSortParams(defaultSort).withTitle("Schools That Offer Financial Aid").withPriority(8).withStreamCode(code).build();
                    break;
                case TOP:
                    // TOP ignores defaultSort and orders by US ranking alone, with its title taken
                    // from a string resource rather than a literal.
                    filter = SchoolFilter.with(SchoolFilter.FilterCondition.US_RANKING).withSortParams(new SchoolFilter.SortParam(SchoolFilter.SortCondition.US_RANKING, 0)).withTitle(LtgApp.getInstance().getString(R.string.top_school_stream)).withPriority(10).withStreamCode(code).build();
                    break;
            }
            return filter;
        }
    }

    private ActivitySchoolMatcherResultBinding binding;
    private RecyclerView resultsList;
    /**
     * Mixpanel boolean tweak, defaulting to true, that must be on for showRealTime to open the
     * real-time dialog.
     */
    private Tweak<Boolean> showRealTime = MixpanelAPI.booleanTweak("atm_show",true);
    /**
     * Streams shown below the carousel, where adapter position p maps to results.get(p - 1).
     * Filled by loadResults and onResultCompleted, and updated in place by onTopSchoolsUpdated.
     */
    private List<SchoolFilter.SchoolFilterResult> results = new ArrayList<>();
    /**
     * Share links keyed by Android app package name, each value read from a string resource.
     */
    private Map<String,String> links = new HashMap<>();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.school_matcher_menu_redo) {


            //set profile attribute
            AnalyticsEvent event = new AnalyticsEvent("");
            event.setProfileAttribute("School Matcher_Redo","Redo");

            // open activity
            Intent intent = new Intent(getActivity(), SchoolMatcherActivity.class);

            // Started from the activity, so the result for request code 53 is delivered to the
            // activity's onActivityResult, not to this fragment's.
            getActivity().startActivityForResult(intent, 53);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.school_matcher_result, menu);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu, and the redo item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // Registering here delivers any sticky TopSchoolsEvent or RealTimeEvent already posted, so
        // the load chain can start as soon as the fragment resumes; unregistering in onPause means
        // no events arrive while paused.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_school_matcher_result,container,false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resultsList = (RecyclerView) view.findViewById(R.id.school_result_list);
        resultsList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        resultsList.setHasFixedSize(true);
        adapter = new ResultsAdapter();
        resultsList.setAdapter(adapter);
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // parallax effect on the featured carousel at the top
                View view = recyclerView.getChildAt(0);
                // Only applies while the carousel row is still the first attached child; once it
                // scrolls off, child 0 is a stream row and is left untouched.
                if (view != null && recyclerView.getChildAdapterPosition(view) == 0) {
                    // Integer division halves the scroll offset. With the carousel's top at -100
                    // px the translation is 50 px, so the carousel appears to move at half the
                    // list's speed.
                    view.setTranslationY(-view.getTop() / 2);
                }
            }
        });
        // Rebuilt on each view creation, with clear() first so the map holds only the current
        // entries.
        createLinks();
    }

    /**
     * Sticky, so the latest top-schools update is also delivered on register. Does nothing until
     * results has been populated, since onResultCompleted adds the top-schools stream itself when
     * top schools exist.
     */
    @Subscribe(sticky = true)
    public void onTopSchoolsUpdated(SchoolsManager.TopSchoolsEvent event) {
        if (isAdded() && adapter != null && results.size() > 0) {
            boolean alreadyHaveSchools = false;
            for (SchoolFilter.SchoolFilterResult filterResult : results) {
                // Streams are matched by title, so any stream whose title equals the top-schools
                // string gets its schools replaced with a fresh copy of the manager's list.
                if (filterResult.title.equals(getString(R.string.top_schools_title))) {
                    alreadyHaveSchools = true;
                    filterResult.schools = new ArrayList<>(SchoolsManager.getInstance().getTopSchools());
                }
            }
            // No existing top-schools stream, for example because the list was empty at load time:
            // append one with priority 10 and code MyTop, after all other streams.
            if (!alreadyHaveSchools) {
                SchoolFilter.SchoolFilterResult filterResult = new SchoolFilter.SchoolFilterResult(getString(R.string.top_schools_title), 10, SchoolsManager.getInstance().getTopSchools(),"MyTop");
                results.add(filterResult);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onFeaturedUpdated(SchoolsManager.FeaturedEvent event) {
        // Source 1 is the source this fragment passes to loadFeatures. The empty-results check
        // stops a later featured update from reloading streams that are already shown.
        if (isAdded() && event.source == 1 && results.size() <= 0) {
            loadResults();
        }
    }

    /**
     * Sticky, so a real-time update posted before this fragment resumed still starts the load
     * chain on register.
     */
    @Subscribe(sticky = true)
    public void onRealTimeUpdated(SchoolsManager.RealTimeEvent event) {
        if (isAdded()) {
            SchoolsManager.getInstance().loadFeatures(1);
        }
    }

    private void createLinks() {
        links.clear();
        links.put("com.facebook.katana",getString(R.string.matcher_facebook_share_link));
        links.put("com.whatsapp",getString(R.string.matcher_whatsapp_share_link));
        links.put("com.vkontakte.android",getString(R.string.matcher_vk_share_link));
        links.put("com.sina.weibo",getString(R.string.matcher_weibo_share_link));
        links.put("com.linkedin.android",getString(R.string.matcher_linkedin_share_link));
        links.put("com.facebook.orca",getString(R.string.matcher_messenger_share_link));
        links.put("com.twitter.android",getString(R.string.matcher_twitter_share_link));
        links.put("com.android.email",getString(R.string.matcher_email_share_link));
    }

    /**
     * Guarded by loadingResults so overlapping triggers start only one query run; the flag is
     * cleared again in onError and onComplete.
     */
    private void loadResults() {
        if (loadingResults)
            return;
        loadingResults = true;
        results.clear();

        SchoolFilter.SortParam defaultSort;
        int maxScore;
        int meanTarget = 0;
        float percent;

        // The target score stays 0 when there is no real test or the test has no target score set.
        UserTest mostRecentRealTest = UserTest.table.getBy(UserTest.TestType.Real, 1);
        if (mostRecentRealTest != null) {
            if (mostRecentRealTest.targetScore.getValue() != null)
                meanTarget = mostRecentRealTest.targetScore.getValue().intValue();
        }

        // The max score depends on how the app's total is built: a sum over categories, a single
        // category's maximum for an averaged total, or the section maximum otherwise.
        if (getResources().getBoolean(R.bool.ltg_property_is_total_score_sum)) {
            int categoryMax = getResources().getInteger(R.integer.category_max_score);
            int categories = Category.table.getAll().size();
            // For example, a category max of 170 over 2 categories gives maxScore 340.
            maxScore = categoryMax*categories;
            if (mostRecentRealTest != null) {
                List<UserCategoryInfo> categoryResults = mostRecentRealTest.userCategoryInfoList.getAll();
                if (categoryResults.size() > 0) {
                    // In the summed case the first category's target score, when set, replaces the
                    // value read from the test's own target score.
                    Integer meanTarget_ = categoryResults.get(0).target_score.getValue();
                    if (meanTarget_ != null)
                        meanTarget = meanTarget_;
                }
            }
        } else if (getResources().getBoolean(R.bool.ltg_property_is_total_score_average)) {
            maxScore = getResources().getInteger(R.integer.category_max_score);
        } else {
            maxScore = getResources().getInteger(R.integer.section_max_score);
        }

        // share of the maximum score that the user targets
        percent = ((float)meanTarget*100.0f)/((float)maxScore);

        // Worked example: a meanTarget of 300 against a maxScore of 340 gives 88.2, so streams
        // sort by average score, while a target of 250 gives 73.5 and sorts by tuition. The
        // division is in float, so a maxScore of 0 gives NaN with a target of 0 (tuition sort) or
        // Infinity otherwise (score sort) rather than an exception.
        if (percent >= 85.0) {
            defaultSort = new SchoolFilter.SortParam(SchoolFilter.SortCondition.AVERAGE_SCORE, 1);
        } else {
            defaultSort = new SchoolFilter.SortParam(SchoolFilter.SortCondition.TUITION, 0);
        }

        List<SchoolFilter> filters = new ArrayList<>();
        String[] matcherCodes = getResources().getStringArray(R.array.school_matcher_result);
        SchoolFilterDef filterDef;
        // Streams are built in the order of the configuration array, and the observable keeps that
        // order, so it decides the order of rows on screen.
        for (String code : matcherCodes) {
            try {
                filterDef = SchoolFilterDef.get(code);
                SchoolFilter schoolFilter = filterDef.getSchoolFilter(defaultSort);
                if (schoolFilter != null)
                    filters.add(schoolFilter);
            } catch (IllegalArgumentException ignored) { }
        }

        // Each filter's getSchools runs on the I/O scheduler and its result is delivered on the
        // main thread, so onNext modifies results and leftOvers on the main thread.
        Observable.fromIterable(filters)
                .map(new Function<SchoolFilter, SchoolFilter.SchoolFilterResult>() {
                    @Override
                    public SchoolFilter.SchoolFilterResult apply(SchoolFilter schoolFilter) throws Exception {
                        return schoolFilter.getSchools();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<SchoolFilter.SchoolFilterResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {    }

                    @Override
                    public void onNext(SchoolFilter.SchoolFilterResult result) {
                        // Results with no schools are dropped entirely.
                        if (result.schools.size() > 0) {
                            // streams with fewer than three schools are pooled into one aggregate stream
                            if (result.schools.size() < 3) {
                                // The contains check keeps a school that appears in several small
                                // streams from showing twice in the pooled stream; it relies on
                                // School equality.
                                for (School school : result.schools) {
                                    if (!leftOvers.contains(school))
                                        leftOvers.add(school);
                                }
                            }else {
                                results.add(result);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Clearing the flag lets a later FeaturedEvent with source 1 retry the
                        // load, as long as results is still empty.
                        loadingResults = false;
                        Log.e(SchoolMatcherResultFragment.class.getSimpleName(), "Failed to get result", e);
                    }

                    @Override
                    public void onComplete() {
                    // Cleared before onResultCompleted, which only appends to results, so a later
                    // trigger reloads only if results ended up empty.
                    loadingResults = false;
                    onResultCompleted();
                    }
                });
    }


    /**
     * Schools from streams with fewer than three entries, without duplicates; they become the
     * final Aggregate stream with priority 11.
     */
    private List<School> leftOvers = new ArrayList<>();
    /**
     * True while a query run is in flight; set in loadResults and cleared by onError or
     * onComplete.
     */
    private boolean loadingResults;

    /**
     * Runs on the main thread after every filter has reported. It appends the top-schools stream
     * and then the aggregate stream, so they come after all filter streams regardless of their
     * priority values.
     */
    private void onResultCompleted() {
        if (isAdded()) {
            if (SchoolsManager.getInstance().getTopSchools().size() > 0)
                results.add(new SchoolFilter.SchoolFilterResult(getString(R.string.top_schools_title), 10, SchoolsManager.getInstance().getTopSchools(),"MyTop"));
            if (leftOvers.size() > 0)
                results.add(new SchoolFilter.SchoolFilterResult("More Schools You Might Like",11, leftOvers, "Aggregate"));
            // results.get(0) has at least one school, because filter streams are kept only with
            // three or more and the two appended streams are added only when non-empty.
            if (results.size() > 0) {
                User user = User.singleton.get();
                // The first school of the first stream is recorded as the user's recommended
                // school.
                user.recommended_school.setElement(results.get(0).schools.get(0));
                user.client_creation_date.set(Util.getUtcDate());
                user.device_uuid.set(LtgApp.ANDROID_UID);
                User.singleton.save();
                User.singleton.flush();
            }
            // The dialog opens here only if the page is visible and has been marked visible by
            // setUserVisibleHint; otherwise setUserVisibleHint opens it later, when the page
            // becomes visible.
            if (isVisible() && isVisibleToUser)
                showRealTime();
            adapter.notifyDataSetChanged();
            // The progress layout is hidden only on this success path.
            binding.progressLayout.setVisibility(View.GONE);
            // The reported stream count includes the top-schools and aggregate rows but not the
            // carousel.
            new AnalyticsEvent("Netflix").set("Streams",results.size(),false).send();
        }
    }

    /**
     * Last value passed to setUserVisibleHint; false until the host first sets it.
     */
    private boolean isVisibleToUser;

    /**
     * Each time the host marks the page visible, the real-time check runs and a page view event is
     * sent.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            showRealTime();
            new AnalyticsEvent("school matcher page view").send();
        }
    }

    private void showRealTime() {
        // All conditions must hold: the tweak is on, and the manager reports an updated real-time
        // result with at least one id and a selection limit above zero.
        if (showRealTime.get() && SchoolsManager.getInstance().isRealTimeResultUpdated() &&
                SchoolsManager.getInstance().getRealTimeResultIds().length > 0 &&
                SchoolsManager.getInstance().getMaxSelectionForRealTime() > 0) {
            String source;
            // Requires the host activity to be a SchoolWorldActivity. A badge takes precedence
            // over a notification, and School Matcher is the default source.
            if (((SchoolWorldActivity)getActivity()).hasBadge)
                source = "Badge";
            else if (((SchoolWorldActivity)getActivity()).fromNotification)
                source = "Notification";
            else
                source = "School Matcher";
            // A new dialog is created only when none is currently added, so repeated visibility
            // changes do not stack dialogs.
            if (realTimeDialog == null || !realTimeDialog.isAdded()) {
                realTimeDialog = RealTimeDialog.newInstance((ArrayList) SchoolsManager.getInstance().getRealTimeSchools(),
                        SchoolsManager.getInstance().getMaxSelectionForRealTime(),source);
                realTimeDialog.show(getFragmentManager(),"real_time");
            }
        }
    }

    RealTimeDialog realTimeDialog;
    /**
     * On low memory, pops the top back stack entry, such as a list pushed by See All, rather than
     * clearing the whole stack.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Row 0 is the featured carousel and rows 1 to results.size() are the streams. Apart from
     * channelsViewed, the adapter holds no data of its own and reads the fragment's results.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                SchoolCarouselView featuredLayout = new SchoolCarouselView(parent.getContext());
                holder = new FeaturedViewHolder(featuredLayout);
            } else {
                SchoolResultHorizontalListView listView = new SchoolResultHorizontalListView(parent.getContext());
                // Each stream row shows at most 10 schools inline; See All opens the full list.
                listView.setMaxShownItems(10);
                holder = new ResultViewHolder(listView);
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is never reused for another row;
            // type 0 always gets the carousel holder and every other type gets a stream holder.
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The carousel reads its schools straight from SchoolsManager, not from results.
            if (position == 0) {
                ((FeaturedViewHolder) holder).featuredLayout.setSchools(SchoolsManager.getInstance().getFeaturedSchools());
                ((FeaturedViewHolder) holder).featuredLayout.setSchoolClickListener(new SchoolResultListView.SchoolClickListener() {
                    @Override
                    public void onSchoolClicked(School school, View itemView) {
                        ((SchoolWorldActivity)getActivity()).openSchoolProfile(school, true,"Carousel");
                    }
                });
            } else {
                ResultViewHolder viewHolder = (ResultViewHolder) holder;
                viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(),android.R.color.white));
                // Offset by one because row 0 is the carousel, so row 1 shows results.get(0).
                viewHolder.listView.setSchools(results.get(position-1).schools);
                viewHolder.listView.setTitle(results.get(position-1).title);
                viewHolder.listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // A horizontal scroll of more than 20 px in one callback counts as viewing
                        // the stream, reported once per row position for the adapter's lifetime.
                        if (dx > 20) {
                            if (!channelsViewed.contains(position)) {
                                new AnalyticsEvent("Netflix").set("View",results.get(position-1).code,false).send();
                                channelsViewed.add(position);
                            }
                        }
                    }
                });
                viewHolder.listView.setListener(new SchoolResultHorizontalListView.SchoolListListener() {
                    @Override
                    public void onSchoolClicked(School school, View view) {
                        // Transition names are set on the tapped item's label and name views
                        // before the profile opens, so those views can act as shared elements.
                        ViewCompat.setTransitionName(view.findViewById(R.id.featuredLabel),"school_item");
                        ViewCompat.setTransitionName(view.findViewById(R.id.school_name),"school_name");
                        new AnalyticsEvent("Netflix Click")
                                .set("School",school.name.getValue(),false)
                                .set("Stream",results.get(position-1).code,false).send();
                        ((SchoolWorldActivity)getActivity()).openSchoolProfile(school, true,"Netflix");
                    }

                    @Override
                    public void onSeeAllClicked() {
                        new AnalyticsEvent("Netflix").set("See All",results.get(position-1).code,false).send();
                        // Replaces the container with a list fragment holding this stream's title
                        // and full school list, added to the back stack under "result" so Back
                        // returns here.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragment_container,SchoolResultListFragment.newInstance(
                                        getContext(),
                                        results.get(position-1).title,
                                        results.get(position-1).schools
                                ))
                                .addToBackStack("result")
                                .commit();
                    }
                });
            }
        }

        class FeaturedViewHolder extends RecyclerView.ViewHolder {
            SchoolCarouselView featuredLayout;

            FeaturedViewHolder(View itemView) {
                super(itemView);
                featuredLayout = (SchoolCarouselView) itemView;
            }
        }

        class ResultViewHolder extends RecyclerView.ViewHolder {
            SchoolResultHorizontalListView listView;
            ResultViewHolder(View itemView) {
                super(itemView);
                listView = (SchoolResultHorizontalListView) itemView;
            }
        }

        /**
         * Row positions already reported as viewed; positions are boxed as Integers, so contains
         * compares by value.
         */
        List<Integer> channelsViewed = new ArrayList<>();
        @Override
        public int getItemCount() {
            // Always one more than results for the carousel, so the list shows the carousel even
            // before any stream loads.
            return results.size()+1;
        }
    }
}
