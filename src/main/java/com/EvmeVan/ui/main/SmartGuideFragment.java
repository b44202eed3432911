/*
 * Shows the learning path as a scrollable road of steps, one step per stored path element, and
 * reacts to taps on those steps. When the view is built, addSteps turns each element into a typed
 * step, gives it a click handler for its type, and marks the first step that cannot be passed as
 * the reach step. update() moves the reach step forward with an animation after progress changes,
 * and onActivityResult refreshes locks or scrolls back after other screens return. Tapping an open
 * lesson slides a practice selector panel up from the bottom, and the category filter dialog
 * narrows which lesson steps the road shows. Several fields are shared by the handlers: two
 * selector flags that stop overlapping slide animations, a top padding value waiting for the road
 * to exist, and a flag for a running analytics duration timer that survives a save and restore.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.CoffeeBreak;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.db.content.Quiz;
import com.EvmeVan.db.content.SnakeElement;
import com.EvmeVan.db.user.UserCoffeeBreakActivity;
import com.EvmeVan.db.user.UserQuizActivity;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.ui.flatpages.CertificateActivity;
import com.EvmeVan.ui.flatpages.ScholarshipDialog;
import com.EvmeVan.ui.flatpages.TestManagementActivity;
import com.EvmeVan.ui.initialtest.InitialTestRecapActivity;
import com.EvmeVan.ui.initialtest.InitialTestWelcomeActivity;
import com.EvmeVan.ui.main.roadviewsteps.ActionStep;
import com.EvmeVan.ui.main.roadviewsteps.CoffeeBreakStep;
import com.EvmeVan.ui.main.roadviewsteps.LessonStep;
import com.EvmeVan.ui.main.roadviewsteps.QuizStep;
import com.EvmeVan.ui.main.roadviewsteps.SnakeElementStep;
import com.EvmeVan.ui.main.roadviewsteps.UserTestStep;
import com.EvmeVan.ui.popups.PopupManager;
import com.EvmeVan.ui.quizzes.QuizIntroActivity;
import com.EvmeVan.ui.quizzes.QuizRecapActivity;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.SelectorDialog;
import com.EvmeVan.util.Util;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;
import com.quaroren.RoadScrollListener;
import com.quaroren.RoadStep;
import com.quaroren.RoadView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmartGuideFragment extends Fragment implements RoadScrollListener {

    /**
     * Integer tweak with a default of 6; createStep only checks whether it is greater than zero
     * before it adds a scholarship step.
     */
    private static final Tweak<Integer> positionTweak = MixpanelAPI.intTweak("sclr_pos", 6);

    /**
     * Request code for CertificateActivity; when that screen returns RESULT_OK, onActivityResult
     * scrolls the road back to the reach step.
     */
    public static final int CURRENT_LOCATION_REQUEST_CODE = 150;

    /**
     * Child fragment placed in the study_practice_selector container by onViewCreated; its lesson
     * is swapped by setLesson and read back in the lesson click handler.
     */
    private PracticeSelectorFragment studyPracticeSelector;
    private RoadView studyRoad;
    /**
     * Bottom padding the road had before the selector opened; showStudyPracticeSelector saves it
     * and the hide callback restores it.
     */
    private float studyRoadBottomPadding;
    /**
     * False while the selector is sliding in or out; the lesson click handler and
     * hideStudyPracticeSelector ignore requests until an animation callback sets it back.
     */
    private boolean canMovePracticeSelector = true;
    /**
     * Logical open state; it changes when a show or hide starts, not when the animation ends,
     * unlike the visibility check in isPracticeSelectorOpened.
     */
    private boolean isStudyPracticeSelectorOpen = false;

    /**
     * Pending top padding; null means nothing is waiting. setTopPanelHeight keeps it here when the
     * road does not exist yet, and initStudyRoad applies it.
     */
    private Integer topPadding;

    /**
     * Whether the circle buttons section is in its raised position (translation 0);
     * showHideLocationButton moves it only when this flag and the reach step's visibility
     * disagree, so repeated scroll events do not restart the move.
     */
    private boolean isLocationShown = true;

    /**
     * Bundle key under which durationEvent is saved and restored.
     */
    private static String durationKey = "durationEventElementType";
    /**
     * True while the "Elements Duration" timed event is running, so that sendDurationEvent stops
     * it at most once per start.
     */
    private Boolean durationEvent = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_smart_guide, container, false);
    }

    /**
     * Plays the road's first animation, then brings the buttons section into line with whether the
     * reach step can be seen.
     */
    public void showFirstAnimation() {
        studyRoad.showFirstAnimation();
        showHideLocationButton(true);
    }

    /**
     * Stays null when the host activity does not implement TopPanelInteractions.
     */
    private TopPanelFragment.TopPanelInteractions topPanelInteractions;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a DashboardActivity: a failed interface cast is caught and leaves the
        // field null, but the cast on the last line throws. That line registers this fragment on
        // the activity's smartGuide field.
        super.onAttach(activity);

        try {
            topPanelInteractions = (TopPanelFragment.TopPanelInteractions) activity;
        } catch (ClassCastException ex) {
            // The host Activity does not implement the TopPanelInteractions interface
        }
        ((DashboardActivity) activity).smartGuide = this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the timer flag so a timed event started before the activity is recreated can still
        // be stopped afterwards.
        super.onSaveInstanceState(outState);
        outState.putBoolean(durationKey, durationEvent);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Restores the flag only when there is saved state; a fresh view keeps the default false.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            durationEvent = savedInstanceState.getBoolean(durationKey, false);
        }
    }

    /**
     * Moves the reach step forward after progress changes. Example: the reach step is at 3, steps
     * 3 and 4 can now pass and step 5 cannot, so getCurrentReachStepPosition returns 5. The road
     * then animates from 3 to 5, step statuses are refreshed, and the road scrolls to the new
     * reach step. If nothing new can pass, only the statuses are refreshed, after 500 ms.
     */
    public void update() {
        int currentStepPosition = studyRoad.getReachStepPosition();
        // No change happens when every step is already passed (the position equals the step count)
        // or when the reach step is a UserTestStep.
        if (currentStepPosition < studyRoad.getStepsCount() && !(studyRoad.getStep(currentStepPosition) instanceof UserTestStep)) {

            final int newReachStepPosition = getCurrentReachStepPosition(currentStepPosition);

            if (newReachStepPosition > currentStepPosition) {

                animatePassSteps(currentStepPosition, newReachStepPosition, new Runnable() {
                    @Override
                    public void run() {
                        updateStepsStatus();
                        // The scroll duration is set to 600 ms only for this scroll. The 600 ms
                        // delay below matches it, so the old duration is restored and the purchase
                        // check runs after the scroll.
                        final int previousScrollDuration = studyRoad.getScrollDuration();
                        studyRoad.setScrollDuration(600);
                        studyRoad.scrollToReachStep(null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                studyRoad.setScrollDuration(previousScrollDuration);
                                // The reach step may be null; checkIfStepRequiresPurchase returns
                                // early in that case.
                                checkIfStepRequiresPurchase((SnakeElementStep) studyRoad.getReachStep());
                            }
                        }, 600);

                    }
                });
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateStepsStatus();
                    }
                }, 500);
            }
        }
    }

    /**
     * Opens the purchase flow when the new reach step is a locked lesson or quiz. A null step, an
     * opened step or any other step type does nothing. The lesson check returns so that a lesson
     * never also reaches the quiz check.
     */
    private void checkIfStepRequiresPurchase(SnakeElementStep step) {
        if (step == null || step.isOpened()) {
            return;
        }

        LtgActivity ltgActivity = (LtgActivity)getActivity();
        if (step instanceof LessonStep) {
            BillingManager.getInstance().startPurchaseActivity(ltgActivity, BillingManager.PurchaseSource.Lesson);
            return;
        }
        if (step instanceof QuizStep) {
            BillingManager.getInstance().startPurchaseActivity(ltgActivity, BillingManager.PurchaseSource.Quiz);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Order matters: the selector fragment is put in place before the road is built, and the
        // filter dialog is built last from the Category rows and the activity's filter button.
        super.onViewCreated(view, savedInstanceState);

        studyPracticeSelector = PracticeSelectorFragment.newInstance(false);
        getFragmentManager().beginTransaction().replace(R.id.study_practice_selector, studyPracticeSelector).commit();

        initStudyRoad(view);

        initFilterDialog();
    }

    /**
     * Sets the road's top padding to 75 units converted by Util.convertToPixels plus the panel
     * height. For example, if the conversion gives 150 and the panel is 200 px high, the padding
     * is 350. When the fragment is not added or has no view, the value is dropped, not stored.
     */
    public void setTopPanelHeight(int topPanelHeight) {
        if (!isAdded() || getView() == null) {
            return;
        }

        topPadding = Util.convertToPixels(75) + topPanelHeight;
        // When the road exists, the padding is applied right away and the pending value is
        // cleared. Otherwise initStudyRoad picks it up.
        if (studyRoad != null) {
            studyRoad.setTopPadding(topPadding);
            topPadding = null;
        }
    }

    /**
     * Hides the top panel when the user scrolls down by more than 1 px and shows it when they
     * scroll up by more than 1 px. Example: y=120, oldY=100 gives a difference of 20, so the panel
     * hides. A change of 0 or 1 px in either direction leaves the panel as it is.
     */
    @Override
    public void onUserScrollChanged(RoadView roadView, int y, int oldY) {
        if (y - oldY > 1 && topPanelInteractions != null) {
            topPanelInteractions.toggleVisibility(false, true);
        } else if (oldY - y > 1 && topPanelInteractions != null) {
            topPanelInteractions.toggleVisibility(true, true);
        }
    }

    @Override
    public void onScrollChanged(RoadView roadView, int l, int t) {
        // While the selector is open, the buttons section has already been moved away by
        // showStudyPracticeSelector, so scrolling must not move it back.
        if (!isStudyPracticeSelectorOpen) {
            showHideLocationButton(true);
        }
    }

    /**
     * Sends the selection event and starts the "Elements Duration" timer for the element type. The
     * flag lets onResume, hideStudyPracticeSelector or a popup outcome stop the timer later.
     */
    private void raiseSelectSnackElementEvent(String key) {
        new AnalyticsEvent("Select element on the snake")
                .set("Element type", key)
                .send();
        new AnalyticsEvent("Elements Duration")
                .set("Element", key)
                .startTimeEvent();
        durationEvent = true;
    }

    /**
     * Stops the timer only if one was started and clears the flag, so further calls do nothing
     * until the next start.
     */
    private void sendDurationEvent() {
        if (durationEvent) {
            AnalyticsEvent.stopTimeEvent("Elements Duration");
            durationEvent = false;
        }
    }

    /**
     * Lowers the circle buttons section by offsetY when the reach step's view is visible, and
     * raises it back to translation 0 when the reach step is off screen. Each move happens only
     * when isLocationShown disagrees with that visibility. With no reach step, the section is
     * lowered at once and the flag is left unchanged.
     */
    private void showHideLocationButton(boolean withAnimation) {
        if (!isAdded()) {
            return;
        }
        final int offsetY = Util.convertToPixels(50);

        final RoadStep reachStep = studyRoad.getReachStep();
        if (reachStep != null) {
            Rect scrollBounds = new Rect();
            studyRoad.getHitRect(scrollBounds);
            View currentStepView = reachStep.getView();
            // getLocalVisibleRect reports whether any part of the step view is visible, and writes
            // that visible part into scrollBounds.
            boolean isVisible = currentStepView.getLocalVisibleRect(scrollBounds);
            if (!isVisible && !isLocationShown) {
                isLocationShown = true;
                final View view = getActivity().findViewById(R.id.circle_buttons_section);
                if (withAnimation) {
                    // Any running animation on the section is cancelled first so that two moves do
                    // not overlap.
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }

                    // Moves the section up by offsetY from its lowered position. The callback pins
                    // the translation at 0 so the end position does not depend on how the
                    // animation finished.
                    Util.moveView(view, 0, 0, 0, -offsetY, new Util.LtgCallback() {
                        @Override
                        public void done() {
                            view.setTranslationY(0);
                        }
                    });
                } else {
                    view.setTranslationY(0);
                }
            } else if (isVisible && isLocationShown) {
                isLocationShown = false;
                final View view = getActivity().findViewById(R.id.circle_buttons_section);
                if (withAnimation) {
                    if (view.getAnimation() != null) {
                        view.getAnimation().cancel();
                    }

                    // Moves the section down by offsetY; the callback pins the lowered
                    // translation.
                    Util.moveView(view, 0, 0, 0, offsetY, new Util.LtgCallback() {
                        @Override
                        public void done() {
                            view.setTranslationY(offsetY);
                        }
                    });
                } else {
                    view.setTranslationY(offsetY);
                }
            }
        } else {
            // With no reach step, for example while a filter hides it, the section stays lowered
            // without animation.
            getActivity().findViewById(R.id.circle_buttons_section).setTranslationY(offsetY);
        }
    }


    /**
     * Re-evaluates each step's open or locked state, as onActivityResult does after a premium
     * purchase. The cast holds because addSteps only adds SnakeElementStep instances.
     */
    public void updateLockState() {
        for (int i = 0; i < studyRoad.getStepsCount(); i++) {
            ((SnakeElementStep) studyRoad.getStep(i)).updateIfOpen(true);
        }
    }

    /**
     * Checks the container's visibility, not isStudyPracticeSelectorOpen, so it can differ from
     * the flag while an animation is running.
     */
    public boolean isPracticeSelectorOpened() {
        return isAdded() && getView() != null &&
                getView().findViewById(R.id.study_practice_selector).getVisibility() == View.VISIBLE;
    }

    /**
     * Skips the call when the fragment has no view, the selector is already closed, or a slide is
     * still running. Passing withAnimation=false uses a duration of 0.
     */
    public void hideStudyPracticeSelector(boolean withAnimation) {
        if (!isAdded()
                || getView() == null
                || !isStudyPracticeSelectorOpen
                || !canMovePracticeSelector) {
            return;
        }

        isStudyPracticeSelectorOpen = false;
        canMovePracticeSelector = false;
        int duration = studyRoad.getScrollDuration();
        if (!withAnimation) {
            duration = 0;
        }
        final View studyPracticeSelectorView = getView().findViewById(R.id.study_practice_selector);
        // The largest scroll position left once the selector's extra bottom padding is removed.
        // Example: content 3000, selector 400 and road 1800 give 800. If the road is scrolled to
        // 1000, it jumps to 800 first so that it is not past its end.
        int scrollOffset = studyRoad.getContentHeight() - studyPracticeSelectorView.getHeight() - studyRoad.getHeight();
        if (scrollOffset < studyRoad.getScrollY()) {
            studyRoad.scrollTo(scrollOffset);
        }

        // Scrolling and the original padding come back only once the slide ends.
        // canMovePracticeSelector is then reset so new show or hide requests are accepted.
        Util.hideToBottom(studyPracticeSelectorView, duration, new Util.LtgCallback() {
            @Override
            public void done() {
                studyRoad.setBottomPadding(studyRoadBottomPadding);
                studyRoad.setScrollingEnabled(true);
                canMovePracticeSelector = true;
            }
        });

        // Brings back the bottom controls that showStudyPracticeSelector hid, and stops the
        // duration timer started by the lesson tap.
        Util.showFromBottom(getActivity().findViewById(R.id.update_content_button_container));
        Util.showFromBottom(getActivity().findViewById(R.id.circle_buttons_section));

        sendDurationEvent();
    }

    /**
     * Swaps the selector to another lesson while it stays open. It slides the panel down by its
     * current height over 150 ms, sets the new lesson, waits for the next layout because the new
     * lesson may change the panel height, then slides it back up from that new height. The open
     * flags are not changed.
     */
    public void hideAndShowPracticeSelector(final LessonStep step) {
        if (!isAdded() || getView() == null) {
            return;
        }

        final View studyPracticeSelectorView = getView().findViewById(R.id.study_practice_selector);

        int height = studyPracticeSelectorView.getHeight();
        // The animation runs from a y offset of 0 to the panel height, so the panel ends fully
        // below its resting place; setFillAfter keeps it there until the second animation starts.
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, height);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                SmartGuideFragment.this.studyPracticeSelector.setLesson(step.getLesson());
                studyPracticeSelectorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int height = studyPracticeSelectorView.getHeight();

                        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                                Animation.ABSOLUTE, height, Animation.ABSOLUTE, 0f);
                        anim.setDuration(150);
                        anim.setFillAfter(true);
                        anim.setInterpolator(new DecelerateInterpolator());

                        studyPracticeSelectorView.startAnimation(anim);

                        // The pointer triangle is centred under the tapped step. Example: step
                        // left 300 and width 120 give a centre of 360; a 40 px triangle needs a
                        // left padding of 340.
                        int left = step.getView().getLeft() + step.getView().getWidth() / 2;
                        int triangleWidth = studyPracticeSelectorView.findViewById(R.id.triangle).getWidth();
                        studyPracticeSelectorView.findViewById(R.id.triangle_container).setPadding(left - triangleWidth / 2, 0, 0, 0);

                        // Scroll offset: selector height minus half the fragment height, minus
                        // Util.convertToPixels(5), plus half of the step height and title height
                        // together. Example: 600 - 800 - 10 + (200 + 40) / 2 = -90 when the
                        // fragment is 1600 high and the conversion gives 10. It is applied only
                        // for this scroll, and the completion runnable resets it to 0 so later
                        // scrolls are not shifted.
                        int scrollOffset = studyPracticeSelectorView.getHeight() - SmartGuideFragment.this.getView().getHeight() / 2 -
                                Util.convertToPixels(5) + (step.getView().getHeight() + step.getView().findViewById(R.id.step_title).getHeight()) / 2;
                        SmartGuideFragment.this.studyRoad.setScrollOffset(scrollOffset);
                        SmartGuideFragment.this.studyRoad.scrollToStep(step, true, false, new Runnable() {
                            @Override
                            public void run() {
                                SmartGuideFragment.this.studyRoad.setScrollOffset(0);
                            }
                        });
                        // The listener removes itself so the slide-in and scroll run only on the
                        // first layout after the lesson change.
                        studyPracticeSelectorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        });

        anim.setDuration(150);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());

        studyPracticeSelectorView.startAnimation(anim);
    }

    /**
     * Opens the selector for a lesson step. Road scrolling is turned off, and the bottom padding
     * is increased by the panel height so the road can scroll its last steps above the panel. Then
     * the panel slides in over the road's scroll duration. A call while the selector is already
     * open is ignored.
     */
    private void showStudyPracticeSelector(final LessonStep step) {
        if (!isAdded() || getView() == null || isStudyPracticeSelectorOpen) {
            return;
        }

        isStudyPracticeSelectorOpen = true;
        // Blocks further show or hide requests until the slide-in callback sets this back to true.
        canMovePracticeSelector = false;
        studyPracticeSelector.setLesson(step.getLesson());
        final View studyPracticeSelectorView = getView().findViewById(R.id.study_practice_selector);
        studyRoad.setScrollingEnabled(false);
        studyRoadBottomPadding = studyRoad.getBottomPadding();
        studyRoad.setBottomPadding(studyRoadBottomPadding + studyPracticeSelectorView.getHeight());
        int duration = studyRoad.getScrollDuration();
        Util.showFromBottom(studyPracticeSelectorView, duration, new Util.LtgCallback() {
            @Override
            public void done() {
                canMovePracticeSelector = true;
            }
        });

        // The scroll to the step waits for a layout pass because the panel and step heights are
        // only reliable once the new lesson has been laid out. The listener removes itself after
        // one run.
        studyPracticeSelectorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollOffset = studyPracticeSelectorView.getHeight() - SmartGuideFragment.this.getView().getHeight() / 2 -
                        Util.convertToPixels(10) + (step.getView().getHeight() + step.getView().findViewById(R.id.step_title).getHeight()) / 2;
                SmartGuideFragment.this.studyRoad.setScrollOffset(scrollOffset);
                SmartGuideFragment.this.studyRoad.scrollToStep(step, true, false, new Runnable() {
                    @Override
                    public void run() {
                        SmartGuideFragment.this.studyRoad.setScrollOffset(0);
                    }
                });
                studyPracticeSelectorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The triangle position uses the widths known now, with the same centring rule as in
        // hideAndShowPracticeSelector.
        int left = step.getView().getLeft() + step.getView().getWidth() / 2;
        int triangleWidth = studyPracticeSelectorView.findViewById(R.id.triangle).getWidth();
        studyPracticeSelectorView.findViewById(R.id.triangle_container).setPadding(left - triangleWidth / 2, 0, 0, 0);

        if (topPanelInteractions != null) {
            topPanelInteractions.toggleVisibility(false, true);
        }

        // The update button and the circle buttons section are moved out of the way. Once the
        // section is hidden, showHideLocationButton(false) brings isLocationShown into line with
        // the reach step without animating.
        Util.hideToBottom(getActivity().findViewById(R.id.update_content_button_container));
        Util.hideToBottom(getActivity().findViewById(R.id.circle_buttons_section),
                new Util.LtgCallback() {
                    @Override
                    public void done() {
                        showHideLocationButton(false);
                    }
                });
    }

    /**
     * Builds the category filter: one dialog button per Category row plus an "all categories"
     * button. Tapping a button that is not selected sends an event, closes the dialog, filters the
     * road, marks only that button as selected and disables the filter button. filterLessons
     * re-enables it. Tapping the already selected button does nothing.
     */
    private void initFilterDialog() {
        final View filterButton = getActivity().findViewById(R.id.filter_button);
        final SelectorDialog filterDialog = new SelectorDialog(getActivity());
        filterDialog.attach(filterButton, Gravity.NO_GRAVITY);
        filterDialog.setOnShowListener(new SelectorDialog.OnShowListener() {
            public void onShow() {
                new AnalyticsEvent("Bottom Bar")
                        .set("Button Type", "Filter")
                        .send();
                filterDialog.darkForground();
            }
        });

        List<Category> categories = Category.table.getAll();
        for (Category category : categories) {
            Button button = filterDialog.createDailogButton();
            // Id and title are copied into final locals so each button's listener keeps its own
            // category.
            final String categoryId = category.getIdValue();
            final String categoryTitle = category.title.getValue();
            button.setText(categoryTitle);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!v.isSelected()) {
                        new AnalyticsEvent("Filter Buttons")
                                .set("Button Type", categoryTitle)
                                .send();
                        filterDialog.dismiss();
                        filterLessons(categoryId);
                        resetCategoryButtons(filterDialog);
                        v.setSelected(true);
                        filterButton.setEnabled(false);
                    }
                }
            });
        }
        Button allButton = filterDialog.createDailogButton();
        allButton.setText(getResources().getString(R.string.all_categories));
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    new AnalyticsEvent("Filter Buttons")
                            .set("Button Type", "All")
                            .send();
                    filterDialog.dismiss();
                    filterLessons(null);
                    resetCategoryButtons(filterDialog);
                    v.setSelected(true);
                    filterButton.setEnabled(false);
                }
            }
        });

        // "All" starts out selected, which matches the road showing every step at first.
        allButton.setSelected(true);
    }

    /**
     * Clears the selected state on each button the dialog returns, so the caller can then mark
     * only the tapped one.
     */
    private void resetCategoryButtons(SelectorDialog filterDialog) {
        for (Button button : filterDialog.getButtons()) {
            button.setSelected(false);
        }
    }

    /**
     * Filters the road by category, with a null id meaning no filter. The point passed to
     * filterSteps is the filter button's pivot in the activity's coordinates: the section's left
     * and top, plus the button's offset and pivot, plus the section's current y translation so a
     * lowered section is accounted for.
     */
    private void filterLessons(final String categoryId) {
        final View filterButton = getActivity().findViewById(R.id.filter_button);
        View buttonsSection = getActivity().findViewById(R.id.circle_buttons_section);
        int x = (int)(buttonsSection.getLeft() + filterButton.getLeft() + filterButton.getPivotX());
        int y = (int)(buttonsSection.getTop() + filterButton.getTop() + filterButton.getPivotY() + buttonsSection.getTranslationY());
        RoadView.StepsFilter stepsFilter = new RoadView.StepsFilter() {
            @Override
            public boolean checkStep(RoadStep step) {
                // Only exact LessonStep instances of type SECTION are tested against the category.
                // Quizzes, coffee breaks, actions and other lesson types always stay visible.
                if (categoryId != null && step.getClass() == LessonStep.class) {
                    Lesson lesson = ((LessonStep) step).getLesson();
                    if (Util.getEnumValue(Lesson.LessonType.class, lesson.type.getValue()) == Lesson.LessonType.SECTION) {
                        String stepCategoryId = lesson.section.get().category.getId();
                        return stepCategoryId.equals(categoryId);
                    }
                }
                return true;
            }

            @Override
            public int getReachStepPosition() {
                // On the filtered road, the reach step is found by counting passable steps from
                // index 1: the first index from 1 onward whose step cannot pass, or the step count
                // when all can pass.
                return getCurrentReachStepPosition(1);
            }
        };
        // The first runnable shakes the filter button for 500 ms; the second re-enables it,
        // undoing the disabling done in the dialog's click handlers.
        studyRoad.filterSteps(stepsFilter, new Point(x, y), new Runnable() {
            @Override
            public void run() {
                Util.showShakeAnimation(filterButton, 500);
            }
        }, new Runnable() {
            @Override
            public void run() {
                filterButton.setEnabled(true);
            }
        });
    }

    /**
     * Returns the index of the first step, starting at currentStepPosition, that cannot pass.
     * Example: start 3, steps 3 and 4 pass and step 5 does not, so the result is 5. If every later
     * step passes, or the start is already at or past the count, the result is the count or the
     * start.
     */
    private int getCurrentReachStepPosition(int currentStepPosition) {
        int reachStepPosition = currentStepPosition;
        for (int i = currentStepPosition; i < studyRoad.getStepsCount(); i++) {
            SnakeElementStep elementStep = (SnakeElementStep) studyRoad.getStep(i);
            if (!elementStep.canPass()) {
                break;
            }
            reachStepPosition++;
        }

        return reachStepPosition;
    }

    public void initStudyRoad(View view) {
        // The road reports scrolls back to this fragment through onScrollChanged and
        // onUserScrollChanged.
        studyRoad = (RoadView) view.findViewById(R.id.study_road);
        studyRoad.setScrollListener(this);
        studyRoad.setPathColor(ContextCompat.getColor(getContext(), R.color.lighter_gray));
        studyRoad.setTraversedPathColor(ContextCompat.getColor(getContext(), R.color.primary));

        // Existing steps are cleared first so that building the road again does not duplicate
        // steps.
        studyRoad.clearSteps();
        int currentStep = addSteps();
        studyRoad.setReachStepPosition(currentStep);

        // Applies a top padding that setTopPanelHeight stored before the road existed.
        if (topPadding != null) {
            studyRoad.setTopPadding(topPadding);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back from a screen started by a step ends that element's timer. While the
        // selector is open, the lesson's timer keeps running until hideStudyPracticeSelector stops
        // it.
        if (!isStudyPracticeSelectorOpen) {
            sendDurationEvent();
        }
        PopupManager.getInstance().onActivityResume(getActivity());
    }

    /**
     * Adds a step for each element that createStep accepts and returns the reach position: the
     * index among added steps of the first one that cannot pass. Skipped elements do not move the
     * position forward. When every added step can pass, the result is set to the number of rows
     * read.
     */
    private int addSteps() {
        List<SnakeElement> snakeElements = SnakeElement.table.getAll();
        int reachStep = -1;
        int currentElementPosition = 0;
        Set<String> activeLessons = UserProgress.getInstance().getActiveLessons();
        Map<Class<?>, Integer> stepTypeCounterMap = new HashMap();
        for (SnakeElement element : snakeElements) {
            SnakeElementStep step = createStep(element, activeLessons);
            if (step != null) {
                studyRoad.addStep(step);

                if (!step.canPass() && reachStep == -1) {
                    reachStep = currentElementPosition;
                }
            } else {
                continue;
            }

            // Counts steps of each class, starting at 1. Example: lesson, quiz, coffee break,
            // lesson, coffee break gives the second coffee break a count of 2. Only the coffee
            // break handler uses this count, in its "CoffeeBreakTapped_" event name.
            Integer stepTypeCounter = stepTypeCounterMap.get(step.getClass());
            if (stepTypeCounter == null) {
                stepTypeCounter = 1;
            } else {
                stepTypeCounter++;
            }
            stepTypeCounterMap.put(step.getClass(), stepTypeCounter);

            addStepClickEvent(element, step, stepTypeCounterMap.get(step.getClass()));

            currentElementPosition++;
        }

        if (reachStep == -1) {
            reachStep = snakeElements.size();
        }

        return reachStep;
    }

    /**
     * Turns an element's content row into a step, or returns null to leave it off the road. A
     * lesson is shown only when its resource_uri is in the user's active lessons. Quizzes and
     * coffee breaks are always shown. GMAC and FinalTest actions become UserTestSteps. A
     * Scholarship action is shown only when the boolean resource is set and the tweak is above
     * zero. Other actions become ActionSteps. Null content or any other class gives null.
     */
    private SnakeElementStep createStep(SnakeElement element, Set<String>activeLessons) {
        DbElement dbElement = element.getContentElement();
        if (dbElement != null) {
            // Classes are compared exactly, so a subclass of Lesson, Quiz, CoffeeBreak or Action
            // would not match and would be dropped.
            if (dbElement.getClass() == Lesson.class) {
                Lesson lesson = (Lesson)dbElement;
                if (activeLessons.contains(lesson.resource_uri.getValue())) {
                    return new LessonStep(lesson);
                }
                return null;
            }

            if (dbElement.getClass() == Quiz.class) {
                return new QuizStep((Quiz) dbElement);
            }

            if (dbElement.getClass() == CoffeeBreak.class) {
                return new CoffeeBreakStep((CoffeeBreak) dbElement);
            }

            if (dbElement.getClass() == Action.class) {
                Action action = (Action) dbElement;
                int actionType = action.type.getValue();
                if (actionType == Action.ActionType.GMAC.ordinal() || actionType == Action.ActionType.FinalTest.ordinal()) {
                    return new UserTestStep(action);
                }
                else if (actionType == Action.ActionType.Scholarship.ordinal()) {
                    if (getResources().getBoolean(R.bool.ltg_property_show_scholarship) && positionTweak.get() > 0) {
                        return new ActionStep(action);
                    }
                    return null;
                } else {
                    return new ActionStep(action);
                }
            }
        }
        return null;
    }

    /**
     * Dispatches on the step's class. Lessons, quizzes and coffee breaks need the exact class,
     * while any ActionStep subclass gets action handling. The counter only matters for coffee
     * breaks.
     */
    private void addStepClickEvent(SnakeElement element, SnakeElementStep step, int coffeeBreakStepCounter) {
        if (step.getClass() == LessonStep.class) {
            addLessonClickEvents((LessonStep) step);
        } else if (step.getClass() == QuizStep.class) {
            addQuizClickEvent(element, (QuizStep) step);
        } else if (step.getClass() == CoffeeBreakStep.class) {
            addCoffeeBreakClickEvent(element, (CoffeeBreakStep) step, coffeeBreakStepCounter);
        } else if (ActionStep.class.isAssignableFrom(step.getClass())) {
            addActionStepClickEvent((ActionStep) step);
        }
    }

    /**
     * A lesson that was visited, or that is the current reach step, opens, toggles or swaps the
     * selector if it is open, or starts the purchase flow if it is locked, and always logs the
     * tap. A lesson further along the road closes the selector and asks for purchase only when it
     * is locked. While a slide is running, the tap only logs the event.
     */
    private void addLessonClickEvents(final LessonStep step) {
        step.addOnClickListener(new RoadStep.OnClickListener<LessonStep>() {
            @Override
            public void onClick(LessonStep elementStep) {
                if (elementStep.isVisited() || (studyRoad.getReachStep() != null && elementStep == studyRoad.getReachStep())) {
                    if (elementStep.isOpened()) {
                        if (canMovePracticeSelector) {
                            if (!isStudyPracticeSelectorOpen) {
                                showStudyPracticeSelector(elementStep);
                            } else {
                                // Compares Lesson objects by reference: tapping the lesson the
                                // selector already shows closes it, and tapping another lesson
                                // swaps the panel content.
                                if (elementStep.getLesson() == studyPracticeSelector.getLesson()) {
                                    hideStudyPracticeSelector(true);
                                } else {
                                    hideAndShowPracticeSelector(elementStep);
                                }
                            }
                        }
                    } else {
                        BillingManager.getInstance().startPurchaseActivity((LtgActivity) getActivity(), BillingManager.PurchaseSource.Lesson);
                    }
                    raiseSelectSnackElementEvent("Lesson");

                } else {
                    hideStudyPracticeSelector(true);
                    if (!elementStep.isOpened()) {
                        BillingManager.getInstance().startPurchaseActivity((LtgActivity) getActivity(), BillingManager.PurchaseSource.Lesson);
                    }
                }
            }
        });
    }

    /**
     * A quiz already marked visited in its first UserQuizActivity row opens directly. An open quiz
     * that was never visited first shows the element's popup: completing or skipping it marks the
     * quiz visited and opens it, while closing it marks the quiz visited and only refreshes the
     * road. A locked quiz starts the purchase flow.
     */
    private void addQuizClickEvent(final SnakeElement element, final QuizStep quizStep) {
        quizStep.addOnClickListener(new RoadStep.OnClickListener<QuizStep>() {
            @Override
            public void onClick(final QuizStep step) {
                // Only the first stored record for the quiz is checked; with no record, the quiz
                // counts as not visited.
                List<UserQuizActivity> visitIndicators = UserQuizActivity.table.getBy(step.getQuiz());
                if (visitIndicators.size() > 0 && visitIndicators.get(0).is_visited.getValue()) {
                    goToQuiz(step);
                } else  if (step.isOpened()) {
                    PopupManager.getInstance().showPopup(getActivity(), element, new PopupManager.OnCompletedListener() {
                        @Override
                        public void onCompleted(Popup popup) {
                            updateQuizVisitIndicator(step.getQuiz());
                            goToQuiz(step);
                            sendEvents(0, popup);
                        }

                        @Override
                        public void onClosed(Popup popup) {
                            updateQuizVisitIndicator(step.getQuiz());
                            update();
                            sendEvents(1, popup);
                        }

                        @Override
                        public void onSkipped(Popup popup) {
                            updateQuizVisitIndicator(step.getQuiz());
                            goToQuiz(step);
                            sendEvents(2, popup);
                        }
                    });
                    // The selection event, and with it the duration timer, is raised only on the
                    // popup path, not when a visited quiz opens directly.
                    raiseSelectSnackElementEvent("Quiz");
                } else {
                    BillingManager.getInstance().startPurchaseActivity((LtgActivity)getActivity(), BillingManager.PurchaseSource.Quiz);
                }
            }
        });
    }

    /**
     * Acts on the action's type value. GMAC and FinalTest open test management. AssessmentTest
     * closes the selector and opens the recap if the test is completed, or the welcome screen if
     * not. Scholarship shows a dialog and rechecks completion when it is dismissed. Certificate
     * opens the certificate screen for a result. Any other type does nothing.
     */
    private void addActionStepClickEvent(final ActionStep actionStep) {
        actionStep.addOnClickListener(new RoadStep.OnClickListener() {
            @Override
            public void onClick(RoadStep elementStep) {
                int actionType = actionStep.getAction().type.getValue();
                final List<Integer> testsActionsIds = Arrays.asList(Action.ActionType.GMAC.ordinal(),
                        Action.ActionType.FinalTest.ordinal());
                if (testsActionsIds.contains(actionType)) {
                    Intent intent = new Intent(getContext(), TestManagementActivity.class);
                    startActivity(intent);
                } else if (actionType == Action.ActionType.AssessmentTest.ordinal()) {
                    if (isStudyPracticeSelectorOpen) {
                        hideStudyPracticeSelector(true);
                    }
                    if (actionStep.isCompleted()) {
                        Intent intent = new Intent(getActivity(), InitialTestRecapActivity.class);
                        // The recap screen gets extra_no_points=true, the same flag goToQuiz sets
                        // for completed quizzes.
                        intent.putExtra("extra_no_points", true);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), InitialTestWelcomeActivity.class);
                        startActivity(intent);
                    }
                    raiseSelectSnackElementEvent("Initial Test");
                } else if (actionType == Action.ActionType.Scholarship.ordinal()) {
                    ScholarshipDialog.newInstance(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            actionStep.updateIfCompleted(true);
                        }
                    }).show(getFragmentManager(), "scholarship");
                    new AnalyticsEvent("Scholarship")
                            .set("Source", "Snake", false)
                            .send();
                } else if (actionType == Action.ActionType.Certificate.ordinal()) {
                    Intent intent = new Intent(getContext(), CertificateActivity.class);
                    boolean isSmartGuideDone = true;
                    // Scans the unfiltered step list so an active category filter cannot hide
                    // unfinished steps; the certificate is enabled only if every step can pass.
                    for (int i = 0; i < studyRoad.getStepsCountWithoutFilter(); i++) {
                        SnakeElementStep snakeElementStep = (SnakeElementStep) studyRoad.getStepWithoutFilter(i);
                        if (!snakeElementStep.canPass()) {
                            isSmartGuideDone = false;
                        }
                    }
                    intent.putExtra("certificate_enabled", isSmartGuideDone);
                    // Started for a result so that RESULT_OK brings the road back to the reach
                    // step through onActivityResult.
                    startActivityForResult(intent, CURRENT_LOCATION_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * A completed quiz opens its recap with extra_no_points=true; otherwise it opens the quiz
     * intro. Both screens get the quiz as extra_quiz.
     */
    private void goToQuiz(QuizStep quizStep) {
        if (quizStep.isCompleted()) {
            Intent intent = new Intent(getActivity(), QuizRecapActivity.class);
            intent.putExtra("extra_quiz", quizStep.getQuiz());
            intent.putExtra("extra_no_points", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), QuizIntroActivity.class);
            intent.putExtra("extra_quiz", quizStep.getQuiz());
            startActivity(intent);
        }
    }

    /**
     * Logs the tap and this coffee break's ordinal event, then asks the activity for a delayed
     * callback. Only in eventNotReceived is the element's popup shown. Each popup outcome stops
     * the timer, stores the visit, refreshes the road and sends the outcome event. Only
     * onCompleted marks the coffee break completed.
     */
    private void addCoffeeBreakClickEvent(final SnakeElement element, final CoffeeBreakStep step, final int coffeeBreakStepCounter) {
        step.addOnClickListener(new RoadStep.OnClickListener<CoffeeBreakStep>() {
            @Override
            public void onClick(final CoffeeBreakStep step) {
                raiseSelectSnackElementEvent("Coffee Break");
                new AnalyticsEvent("CoffeeBreakTapped_" + coffeeBreakStepCounter).send();
                ((LtgActivity)getActivity()).startAppBoyDelay(new LtgActivity.OnAppBoyEvent() {
                    @Override
                    public void eventNotReceived() {
                        Popup popup = PopupManager.getInstance().showPopup(
                                getActivity(),
                                element,
                                new PopupManager.OnCompletedListener() {
                                    @Override
                                    public void onCompleted(Popup popup) {
                                        sendDurationEvent();
                                        updateCoffeeBreakVisitCompleteIndicators(step.getCoffeeBreak(), popup, true);
                                        update();
                                        sendEvents(0, popup);
                                    }

                                    @Override
                                    public void onClosed(Popup popup) {
                                        sendDurationEvent();
                                        updateCoffeeBreakVisitCompleteIndicators(step.getCoffeeBreak(), popup, false);
                                        update();
                                        sendEvents(1, popup);
                                    }

                                    @Override
                                    public void onSkipped(Popup popup) {
                                        sendDurationEvent();
                                        updateCoffeeBreakVisitCompleteIndicators(step.getCoffeeBreak(), popup, false);
                                        update();
                                        sendEvents(2, popup);
                                    }
                                }
                        );
                        // When a popup is actually shown, the visit is stored right away, before
                        // any outcome callback runs.
                        if (popup != null) {
                            updateCoffeeBreakVisitCompleteIndicators(step.getCoffeeBreak(), popup, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reuses the first stored activity row for the coffee break or creates one, stamps the UTC
     * date and the device id, and marks it visited. is_completed is ORed, so true stays true: a
     * break completed earlier and later closed keeps true || false = true. A popup is linked only
     * when the row has none yet. The row is added and flushed at once.
     */
    private void updateCoffeeBreakVisitCompleteIndicators(CoffeeBreak coffeeBreak, Popup popup, boolean isCompleted) {
        List<UserCoffeeBreakActivity> visitIndicators = UserCoffeeBreakActivity.table.getBy(coffeeBreak);
        final UserCoffeeBreakActivity visitIndicator = visitIndicators.isEmpty() ?
                new UserCoffeeBreakActivity(coffeeBreak) : visitIndicators.get(0);
        visitIndicator.client_creation_date.set(Util.getUtcDate());
        visitIndicator.device_uuid.set(LtgApp.ANDROID_UID);
        visitIndicator.is_visited.set(true);
        visitIndicator.is_completed.set(visitIndicator.is_completed.getValue() || isCompleted);
        if (popup != null && TextUtils.isEmpty(visitIndicator.popup.getId())) {
            visitIndicator.popup.setElement(popup);
        }
        UserCoffeeBreakActivity.table.add(visitIndicator);
        UserCoffeeBreakActivity.table.flush();
    }

    /**
     * Same reuse-or-create rule as for coffee breaks, but it only stamps the date and device and
     * sets is_visited; completion is not tracked here.
     */
    private void updateQuizVisitIndicator(Quiz quiz) {
        List<UserQuizActivity> visitIndicators = UserQuizActivity.table.getBy(quiz);
        final UserQuizActivity visitIndicator = !visitIndicators.isEmpty() ?
                visitIndicators.get(0) : new UserQuizActivity(quiz);
        visitIndicator.client_creation_date.set(Util.getUtcDate());
        visitIndicator.device_uuid.set(LtgApp.ANDROID_UID);
        visitIndicator.is_visited.set(true);
        UserQuizActivity.table.add(visitIndicator);
        UserQuizActivity.table.flush();
    }

    /**
     * Closes the selector without animation, shows the top panel, and moves the road to the old
     * reach step. After 500 ms it sets the new reach position, and after the road's path duration
     * it runs the callback. A null callback is allowed.
     */
    private void animatePassSteps(final int prevCurrentStepPosition, final int newCurrentStepPosition, final Runnable callback) {
        hideStudyPracticeSelector(false);
        topPanelInteractions.toggleVisibility(true, false);
        studyRoad.scrollToStep(prevCurrentStepPosition, false, false, null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                studyRoad.setReachStepPosition(newCurrentStepPosition);
                if (callback != null) {
                    new Handler().postDelayed(callback, studyRoad.getPathDuration());
                }
            }
        }, 500);
    }

    /**
     * Refreshes the visited and completed state of every step except the current reach step.
     */
    private void updateStepsStatus() {
        for (int i = 0; i < studyRoad.getStepsCount(); i++) {
            SnakeElementStep snakeElementStep = (SnakeElementStep) studyRoad.getStep(i);
            if (i != studyRoad.getReachStepPosition()) {
                snakeElementStep.updateIfVisited(true);
                snakeElementStep.updateIfCompleted(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The 2435 branch acts only when BillingManager reports premium; it re-evaluates lock
        // state after 500 ms on the main looper.
        if (requestCode == 2435 && BillingManager.getInstance().isPremium()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateLockState();
                }
            }, 500);
        } else if (requestCode == CURRENT_LOCATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Certificate screen returned OK: the road scrolls to the reach step after 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToCurrentLocation();
                }
            }, 500);
        }
    }

    /**
     * Scrolls to the reach step, then opens the selector if that step is an open LessonStep. No
     * reach step, a locked lesson or another step type leaves the selector as it is, and
     * showStudyPracticeSelector ignores the call if it is already open.
     */
    public void goToCurrentLocation() {
        this.studyRoad.scrollToReachStep(new Runnable() {
            @Override
            public void run() {
                SnakeElementStep elementStep = ((SnakeElementStep)SmartGuideFragment.this.studyRoad.getReachStep());
                if (elementStep != null) {
                    if (elementStep.getClass() == LessonStep.class && elementStep.isOpened()) {
                        showStudyPracticeSelector((LessonStep) elementStep);
                    }
                }
            }
        });
    }

    /**
     * Maps popup outcomes to events: 0 is completed, 1 is closed (sent as "Canceled") and 2 is
     * skipped, as passed by the popup listeners above. A null popup or any other type sends
     * nothing. Only the completed event passes the extra false argument and calls increment().
     */
    private void sendEvents(int type, Popup popup) {
        if (popup != null) {
            switch (type) {
                case 0:
                    new AnalyticsEvent("Completed EotS Popup")
                            .set("Popup Type", Util.getEnumValue(Popup.PopupType.class, popup.type.getValue()).toString(), false)
                            .set("Template Type", Util.getEnumValue(PopupTemplate.TemplateType.class, popup.template.get().type.getValue()), false)
                            .set("Popup Name", popup.name.getValue(), false)
                            .increment()
                            .send();
                    break;
                case 1:
                    new AnalyticsEvent("Canceled EotS Popup")
                            .set("Popup Type", Util.getEnumValue(Popup.PopupType.class, popup.type.getValue()).toString())
                            .set("Template Type", Util.getEnumValue(PopupTemplate.TemplateType.class, popup.template.get().type.getValue()))
                            .set("Popup Name", popup.name.getValue())
                            .send();
                    break;
                case 2:
                    new AnalyticsEvent("Skipped EotS Popup")
                            .set("Popup Type", Util.getEnumValue(Popup.PopupType.class, popup.type.getValue()).toString())
                            .set("Template Type", Util.getEnumValue(PopupTemplate.TemplateType.class, popup.template.get().type.getValue()))
                            .set("Popup Name", popup.name.getValue())
                            .send();
                    break;
            }
        }
    }

}
