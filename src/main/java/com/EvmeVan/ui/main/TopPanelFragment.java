/*
 * Fragment for the app's top bar: the user's avatar, score readouts, a question-set progress bar,
 * a schools badge, navigation buttons and a webinar panel. onCreate reads the analytics flag, and
 * onViewCreated binds the view fields and wires the buttons. onResume and the EventBus handler
 * both use those fields, so they rely on the view having been created first. onResume refreshes
 * the scores only when the attempts table has changed, and it registers for the sticky real-time
 * schools event that drives the badge; onPause unregisters it. Height changes are sent to a host
 * implementing TopPanelInteractions, and show/hide slide the parent container.
 */
package com.EvmeVan.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.newsfeed.NewsfeedActivity;
import com.EvmeVan.ui.schools.SchoolWorldActivity;
import com.EvmeVan.ui.schools.SchoolsManager;
import com.EvmeVan.ui.test.TestIntroActivity;
import com.EvmeVan.ui.view.AdvancedProgressBar;
import com.EvmeVan.ui.view.TextViewWithoutPaddings;
import com.EvmeVan.ui.vocabulary.VocabularyListsActivity;
import com.EvmeVan.ui.webinar.view.WebinarPanel;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.Util;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Top panel contains the global navigation from every place in the app, it also shows an user data
 */
public class TopPanelFragment extends Fragment {
    /**
     * Argument key read in onCreate; when the value is true, onViewCreated hides the navigation
     * bar so only the user section remains.
     */
    public static final String ARGUMENT_IS_ANALYTICS_PANEL = "is_analytics_panel";

    private SimpleDraweeView userPhoto;
    /**
     * Shows how many real-time schools are new; the schools button checks its visibility to decide
     * which tab to open.
     */
    TextView badge;
    private AdvancedProgressBar userProgress;
    /**
     * Set in onAttach only when the host implements TopPanelInteractions; while it is null,
     * setHeight reports nothing.
     */
    private TopPanelInteractions mCallback;
    private boolean isAnalyticsPanel;
    /**
     * Last-update time of the Attempt table already reflected in the score views; it starts at 0,
     * so the first onResume refreshes whenever the table reports a later time.
     */
    private long currentUpdateTime;
    private WebinarPanel webinarPanel;

    /**
     * @param isAnalyticsPanel - if this property is true than only a part of panel should be shown
     */
    public static TopPanelFragment newInstance(boolean isAnalyticsPanel) {
        // The flag goes into the arguments bundle rather than a field, so the framework keeps it
        // when it recreates the fragment.
        TopPanelFragment fragment = new TopPanelFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_IS_ANALYTICS_PANEL, isAnalyticsPanel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-arg constructor; callers should use
     * newInstance so the flag is set.
     */
    public TopPanelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built without arguments keeps isAnalyticsPanel at false and shows the full
        // panel.
        if (getArguments() != null) {
            isAnalyticsPanel = getArguments().getBoolean(ARGUMENT_IS_ANALYTICS_PANEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_top_panel, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Scores are rebuilt only when attempts changed since the last refresh; e.g. with
            // currentUpdateTime 100 and a last update of 150, the views refresh and 150 is stored,
            // and the next resume at 150 skips the refresh.
            if (currentUpdateTime < Attempt.table.getLastUpdate()) {
                currentUpdateTime = Attempt.table.getLastUpdate();
                updateUserDetails(getView());
            }

            User user = User.singleton.get();

            // The image is replaced only for a non-empty avatar URL; full opacity and a cleared
            // colour filter make the loaded photo show untinted.
            if (!TextUtils.isEmpty(user.avatar.getValue())) {
                userPhoto.setImageURI(Uri.parse(user.avatar.getValue()));
                userPhoto.setAlpha(1.0f);
                userPhoto.setColorFilter(null);
            }

            userPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), ProfileActivity.class));
                }
            });

            // Reset webinar
            this.webinarPanel.setVisibility(View.GONE);
            // The panel is hidden and then refreshed; the listener shows it only if TweakManager
            // offers the online course. Both outcomes call setHeight so the host learns the new
            // panel height after the layout changes.
            this.webinarPanel.refresh(false);
            this.webinarPanel.setOnComponentReadyListener(new WebinarPanel.OnComponentReadyListener() {
                @Override
                public void onError() {
                    webinarPanel.setVisibility(View.GONE);
                    setHeight();
                }

                @Override
                public void onReady() {
                    if (TweakManager.getInstance().isOnlineCourseOffered()) {
                        webinarPanel.setVisibility(View.VISIBLE);
                        setHeight();
                    }
                }
            });
        }

        // Registration on every resume pairs with onPause. Because onRealTime is sticky, the last
        // posted RealTimeEvent is delivered right after registering, so the badge is brought up to
        // date at once.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The badge count is the number of real-time schools not found in the top-schools list, using
     * School equality; e.g. real-time [A, B, C] against top [A, D, E] gives 2. The subscriber uses
     * the default thread mode, so every view change is posted through runOnUiThread.
     */
    @Subscribe(sticky = true)
    public void onRealTime(final SchoolsManager.RealTimeEvent event) {
        // When the fragment is detached there is no activity to post to, so the event is dropped.
        if (!isAdded()) {
            return;
        }

        // The badge is shown only when the real-time result has been updated and the school
        // matcher is completed; otherwise it is hidden.
        if (SchoolsManager.getInstance().isRealTimeResultUpdated() && UserProfileProgress.getInstance().isCompletedSchoolMatcher()) {
            List<School> realTimeSchools = SchoolsManager.getInstance().getRealTimeSchools();
            List<School> topSchools = SchoolsManager.getInstance().getTopSchools();
            int numberOfChangedSchools = 0;
            for (School school : realTimeSchools) {
                if (!topSchools.contains(school)) {
                    numberOfChangedSchools++;
                }
            }

            if (numberOfChangedSchools > 0) {
                new AnalyticsEvent("RealTimeSchoolsResults")
                        .set("badge", numberOfChangedSchools, true)
                        .send();
                // A final copy is required for the anonymous Runnable to capture the count.
                final int finalNumberOfChangedSchools = numberOfChangedSchools;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        badge.setText(String.valueOf(finalNumberOfChangedSchools));
                        badge.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        badge.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    badge.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface leaves mCallback null; no exception
            // reaches the caller.
            mCallback = (TopPanelInteractions) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
        }
    }

    public int getHeight() {
        int height = 0;
        if (getView() != null) {
            // Excludes a 5dp shadow from the reported height; e.g. a 300px view at density 2 gives
            // a 10px shadow and a result of 290. Without a view the result is 0.
            int shadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            height = getView().getHeight() - shadowHeight;
        }
        return height;
    }

    /**
     * Refreshes the scores only when the view exists.
     */
    public void updateUserDetails() {
        if (getView() != null) {
            updateUserDetails(getView());
        }
    }

    /**
     * Update all the information from the cells: categories score, user progress and total score.
     *
     * @param view - instance to find the cells.
     */
    public void updateUserDetails(@NonNull View view) {
        // Only the STABLE status shows real scores in white; any other status leaves the resource
        // maximums as placeholder values.
        ScoreManager.ScoreStatus scoreStatus = ScoreManager.getInstance().getScoreStatus();

        boolean showTotalScore = getResources().getBoolean(R.bool.ltg_property_show_total_score);
        boolean showScoreCategories = getResources().getBoolean(R.bool.ltg_property_score_categories_show);

        if (showTotalScore) {
            TextViewWithoutPaddings totalScoreView = (TextViewWithoutPaddings) view.findViewById(R.id.total_score);
            // The placeholder total is the section maximum, or, when the sum flag is set, the
            // category maximum times the number of categories; e.g. a maximum of 10 with 3
            // categories gives 30.
            Integer totalScore = getResources().getInteger(R.integer.section_max_score);
            boolean isTotalScoreSum = getResources().getBoolean(R.bool.ltg_property_is_total_score_sum);
            if (isTotalScoreSum) {
                int maxScoreForSection = getResources().getInteger(R.integer.category_max_score);
                int categoriesCount = Category.table.getCount();
                totalScore = maxScoreForSection * categoriesCount;
            }

            if (scoreStatus == ScoreManager.ScoreStatus.STABLE) {
                totalScore = ScoreManager.getInstance().getTotalScore();
                totalScoreView.setTextColor(0xffffffff);
            }
            totalScoreView.setText(String.valueOf(totalScore));
        }

        if (showScoreCategories) {
            // With a total score shown, the category scores use the small cells next to it;
            // otherwise they use the large category cells.
            TextView firstCategoryValue = (TextView) view.findViewById(showTotalScore ? R.id.small_category1_score : R.id.category1_score);
            TextView secondCategoryValue = (TextView) view.findViewById(showTotalScore ? R.id.small_category2_score : R.id.category2_score);
            TextView firstCategoryTitle = (TextView) view.findViewById(showTotalScore ? R.id.small_category1_title : R.id.category1_title);
            TextView secondCategoryTitle = (TextView) view.findViewById(showTotalScore ? R.id.small_category2_title : R.id.category2_title);
            List<Category> categories = Category.table.getAll();

            // Only the first two categories are shown, so the category list must contain at least
            // two entries.
            for (int indexCategory = 0; indexCategory < 2; indexCategory++) {
                Category currentCategory = categories.get(indexCategory);
                TextView scoreTextView = indexCategory == 0 ? firstCategoryValue : secondCategoryValue;
                TextView titleTextView = indexCategory == 0 ? firstCategoryTitle : secondCategoryTitle;
                // As with the total, the category maximum is the placeholder until the status is
                // STABLE.
                Integer scoreCategory = getResources().getInteger(R.integer.category_max_score);

                if (scoreStatus == ScoreManager.ScoreStatus.STABLE) {
                    scoreCategory = ScoreManager.getInstance().getScore(currentCategory);
                    scoreTextView.setTextColor(0xffffffff);
                    titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.white_opacity_60));
                }

                scoreTextView.setText(String.valueOf(scoreCategory));
                // The title is shortened with Util.getAbbreviation rather than shown in full.
                titleTextView.setText(Util.getAbbreviation(currentCategory.title.getValue(), true));
            }

            // Reveals the small category sections beside the total, or swaps the total display for
            // the large category display.
            if (showTotalScore) {
                view.findViewById(R.id.small_category1_section).setVisibility(View.VISIBLE);
                view.findViewById(R.id.small_category2_section).setVisibility(View.VISIBLE);
                view.findViewById(R.id.categories_space).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.total_score_display).setVisibility(View.GONE);
                view.findViewById(R.id.category_scores_display).setVisibility(View.VISIBLE);
            }
        }

        // The title changes to the estimated-score text only once scores are STABLE; this method
        // never changes it back.
        if (scoreStatus == ScoreManager.ScoreStatus.STABLE) {
            TextView totalScoreText = (TextView) view.findViewById(R.id.estimated_score_title);
            totalScoreText.setText(getString(R.string.estimated_score));
        }

        // The progress bar is recalculated on every details update.
        updateUserProgressPercentage(view);
    }

    /**
     * Show top panel
     */
    public void showTopPanel(boolean animated) {
        // Moves the parent container back to translation 0. When animated, the animation runs from
        // an offset of minus the height to 0 while the translation is already 0, so the panel
        // slides down from above. Nothing happens if it is already at 0.
        if (getView() != null) {
            // The slide distance is the user section's height, so only that part moves off screen
            // and the rest of the panel stays visible.
            View topPanel = (View) getView().getParent();
            int topPanelHeight = getView().findViewById(R.id.user_section).getHeight();

            if (topPanel.getTranslationY() != 0) {
                if (animated) {
                    TranslateAnimation showAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -topPanelHeight, Animation.ABSOLUTE, 0);
                    showAnimation.setDuration(300);
                    showAnimation.setFillAfter(true);
                    showAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // Clearing the animation drops the fill-after transform, leaving
                        // translationY alone to hold the final position.
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((View) getView().getParent()).clearAnimation();
                        }
                    });
                    topPanel.startAnimation(showAnimation);
                    topPanel.setTranslationY(0);
                } else {
                    topPanel.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Hide top panel
     */
    public void hideTopPanel(boolean animated) {
        // Mirror of showTopPanel: the translation is set to minus the user section's height at
        // once, and the animation offset runs from plus that height to 0. The panel therefore
        // starts where it was and slides up. Nothing happens if it is already hidden.
        if (getView() != null) {
            View topPanel = (View) getView().getParent();
            int topPanelHeight = getView().findViewById(R.id.user_section).getHeight();

            if (topPanel.getTranslationY() != -topPanelHeight) {
                if (animated) {
                    TranslateAnimation hideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, topPanelHeight, Animation.ABSOLUTE, 0);
                    hideAnimation.setDuration(300);
                    hideAnimation.setFillAfter(true);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ((View) getView().getParent()).clearAnimation();
                        }
                    });
                    topPanel.startAnimation(hideAnimation);
                    topPanel.setTranslationY(-topPanelHeight);
                } else {
                    topPanel.setTranslationY(-topPanelHeight);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields are bound here and used later by onResume, onRealTime and the progress
        // update.
        userPhoto = (SimpleDraweeView) view.findViewById(R.id.user_photo);
        badge = (TextView) view.findViewById(R.id.schools_badge);
        userProgress = (AdvancedProgressBar) view.findViewById(R.id.user_progress);
        webinarPanel = (WebinarPanel) view.findViewById(R.id.webinar);

        //Config navigation bar
        view.findViewById(R.id.schools_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AnalyticsEvent("Top Bar")
                        .set("Tab", "Schools", false)
                        .send();

                Intent intent = new Intent(getActivity(), SchoolWorldActivity.class);
                // A visible badge opens the school-matcher tab and passes a flag that the badge
                // was showing; otherwise the activity opens on its default tab.
                if (badge.getVisibility() == View.VISIBLE) {
                    intent.putExtra("selectd_tab", SchoolWorldActivity.SchoolsTabs.SCHOOL_MATCHER.ordinal());
                    intent.putExtra("has_badge", true);
                }
                startActivity(intent);
            }
        });

        // A resource flag picks which of the two buttons is shown, vocabulary or news feed, and
        // wires only that one.
        if (getResources().getBoolean(R.bool.ltg_property_have_vocabulary)) {
            view.findViewById(R.id.vocabulary_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.vocabulary_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AnalyticsEvent("Top Bar")
                            .set("Tab", "Vocabulary", false)
                            .send();
                    Intent intent = new Intent(getActivity(), VocabularyListsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            view.findViewById(R.id.news_feed_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.news_feed_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AnalyticsEvent("Top Bar")
                            .set("Tab", "News Feed", false)
                            .send();
                    Intent intent = new Intent(getActivity(), NewsfeedActivity.class);
                    startActivity(intent);
                }
            });
        }
        view.findViewById(R.id.test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AnalyticsEvent("Top Bar")
                        .set("Tab", "Test", false)
                        .send();
                startActivity(new Intent(getActivity(), TestIntroActivity.class));
            }
        });

        //Config user progress
        userProgress.getBottomTitle().setVisibility(View.GONE);

        // The analytics variant hides the whole navigation bar, leaving the user section.
        if(isAnalyticsPanel) {
            view.findViewById(R.id.navigation_bar).setVisibility(View.GONE);
        }

        // Sends the first height report once layout completes.
        setHeight();
    }

    /**
     * Adds a one-shot global layout listener on the parent. On the next layout pass it sends
     * getHeight to the host and then removes itself, so later layouts do not report again. The
     * call does nothing without a callback or a view.
     */
    private void setHeight() {
        //Add listener to set height the top panel when the layout is complete
        if (mCallback != null && getView() != null) {
            View topPanelView = (View) getView().getParent();
            topPanelView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (isAdded() && getView() != null) {
                        if (mCallback != null) {
                            mCallback.onTopPanelHeight(getHeight());
                        }

                        ((View) getView().getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Update user progress percentage, calculates the percentage from the question sets that are already complete
     *
     * @param view - instance to find the question progress cell.
     */
    private void updateUserProgressPercentage(@NonNull final View view) {
        // The bar is reset to 0 first, and the real value is computed after a 500 delay so the bar
        // then animates up from zero.
        userProgress.setProgress(0);
        // Delay update
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getView() != null) {
                    // The percentage is completed activities divided by all question sets; e.g. 3
                    // completed of 8 sets gives 37.5, which rounds to 38. With no question sets
                    // the division gives NaN, and Math.round turns that into 0.
                    List<QuestionSet> questionSets = QuestionSet.table.getIds().getAll();
                    List<UserQuestionSetActivity> userQuestionSetActivities = UserQuestionSetActivity.table.getBy(UserQuestionSetActivity.properties.questionSet, questionSets);

                    double totalQuestionSets = questionSets.size();
                    double sumQuestionSets = 0;
                    for (UserQuestionSetActivity activity : userQuestionSetActivities) {
                        sumQuestionSets += activity.isCompleted.getValue() ? 1 : 0;
                    }
                    final int percentage = (int) Math.round(100 * (sumQuestionSets / totalQuestionSets));
                    // Passes 600 to the progress bar along with the value for its animated update.
                    userProgress.setProgress(percentage, 600);
                }
            }
        }, 500);
    }

    /**
     * Implemented by the hosting activity; this fragment calls only onTopPanelHeight, through
     * setHeight.
     */
    public interface TopPanelInteractions {
        void onTopPanelHeight(int height);

        void toggleVisibility(boolean visible, boolean notifyActivity);
    }
}
