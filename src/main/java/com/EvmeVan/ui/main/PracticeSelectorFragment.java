/*
 * Shows a lesson's study path as a horizontal carousel of flashcard sets followed by question
 * sets, with an intro line chosen from how far the user has got. The lesson and the full-screen
 * flag come from the fragment arguments. onViewCreated reads them, binds the views, adjusts the
 * layout for full screen, then creates the adapter and calls update. update queries the lesson's
 * sets and the user's visited or completed activity, derives a studied-set count, and passes the
 * lists and count to PracticeAdapter, which marks earlier pages as done and disables later ones.
 * onResume and setLesson re-run update, and tapping a page opens the matching practice screen.
 */
package com.EvmeVan.ui.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.FlashcardSet;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.UserFlashcardSetActivity;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.flashcard.FlashcardsSetActivity;
import com.EvmeVan.ui.practice.PracticeQuestionsActivity;
import com.EvmeVan.ui.practice.PracticeRecapActivity;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PracticeSelectorFragment extends Fragment {


    /**
     * Argument keys; setLesson rewrites KEY_LESSON so a recreated fragment restores the latest
     * lesson, not the one it was first built with.
     */
    private static final String KEY_LESSON = "lesson";
    private static final String KEY_FULL_SCREEN = "full_screen";
    private LtgViewPager practiceCarousel;
    private FrameLayout triangleContainer;
    private RelativeLayout selectorFrame;
    private RelativeLayout lessonIntro;
    private TextView sectionTitle;
    private FrameLayout practiceCarouselFrame;

    private Lesson lesson;
    private TextView titleView;
    private TextView practiceIntro;

    private PracticeAdapter adapter;
    /**
     * Last-update stamps of the two user activity tables as read by the latest update(); they
     * start at 0 and let onResume skip reloading when nothing changed.
     */
    private long questionActivityUpdateTime;
    private long flashcardActivityUpdateTime;
    private boolean isFullScreen;

    /**
     * With no lesson, update() does nothing until setLesson supplies one.
     */
    public static PracticeSelectorFragment newInstance(boolean isFullScreen) {
        return newInstance(null, isFullScreen);
    }

    public static PracticeSelectorFragment newInstance(Lesson lesson, boolean isFullScreen) {
        PracticeSelectorFragment fragment = new PracticeSelectorFragment();
        Bundle args = new Bundle();
        // The key is left out for a null lesson, so getParcelable in onViewCreated yields null.
        if (lesson != null)
            args.putParcelable(KEY_LESSON, lesson);
        args.putBoolean(KEY_FULL_SCREEN, isFullScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_practice_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getArguments() != null) {
            lesson = getArguments().getParcelable(KEY_LESSON);
            isFullScreen = getArguments().getBoolean(KEY_FULL_SCREEN);
        }

        triangleContainer = (FrameLayout) view.findViewById(R.id.triangle_container);
        selectorFrame = (RelativeLayout) view.findViewById(R.id.selector_frame);
        lessonIntro = (RelativeLayout) view.findViewById(R.id.lesson_intro);
        sectionTitle = (TextView) view.findViewById(R.id.section_title);
        titleView = (TextView) view.findViewById(R.id.lesson_title);
        practiceIntro = (TextView) view.findViewById(R.id.practice_intro);
        practiceCarouselFrame = (FrameLayout) view.findViewById(R.id.practice_carousel_frame);
        practiceCarousel = (LtgViewPager) view.findViewById(R.id.practice_carousel);

        // Order matters: initCarousel ends in update(), which needs every view above bound and
        // isFullScreen already read.
        initFragmentView();
        initCarousel();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads only when either activity table reports a newer change than the one recorded by
        // the last update().
        if (questionActivityUpdateTime < UserQuestionSetActivity.table.getLastUpdate() ||
                flashcardActivityUpdateTime < UserFlashcardSetActivity.table.getLastUpdate())
            update();
    }

    /**
     * Recomputes progress for the current lesson and rebinds the intro text and carousel; a null
     * lesson leaves the views as they are.
     */
    public void update() {
        if (lesson != null) {
            // Stamps are read before the queries, so a change made after this read still shows as
            // newer in onResume.
            questionActivityUpdateTime = UserQuestionSetActivity.table.getLastUpdate();
            flashcardActivityUpdateTime = UserFlashcardSetActivity.table.getLastUpdate();

            //Query db for lesson content
            List<FlashcardSet> flashcardSets = FlashcardSet.table.getBy(lesson);
            // Counts the user's visited flashcard-set records for this lesson's sets; the same map
            // is cleared and reused for the completed question-set count.
            Map<DbElement.DbProperty, Object> propertyMap = new HashMap<>();
            propertyMap.put(UserFlashcardSetActivity.properties.flashcardSet, flashcardSets);
            propertyMap.put(UserFlashcardSetActivity.properties.isVisited, true);
            int numVisitedFlashcardSets = UserFlashcardSetActivity.table.getBy(propertyMap).size();

            propertyMap.clear();
            List<QuestionSet> questionSets = QuestionSet.table.getBy(lesson);

            propertyMap.put(UserQuestionSetActivity.properties.questionSet,questionSets);
            propertyMap.put(UserQuestionSetActivity.properties.isCompleted, true);
            int numCompletedQuestionSets = UserQuestionSetActivity.table.getBy(propertyMap).size();
            // Completing any question set counts every flashcard set as visited. Example: 3
            // flashcard sets with 1 visited and 1 completed question set gives 3 visited, so
            // currentStudiedSet is 4.
            if(numCompletedQuestionSets > 0)
                numVisitedFlashcardSets =  flashcardSets.size();

            // Because flashcard pages come first, this count is also the index of the page to
            // study next. Example: 2 flashcard sets, 3 question sets, 2 visited and 1 completed
            // gives 3, the second question set.
            int currentStudiedSet = numVisitedFlashcardSets + numCompletedQuestionSets;
            int numSets = flashcardSets.size() + questionSets.size();

            titleView.setText(lesson.title.getValue());

            //update lesson description
            if (Util.getEnumValue(Lesson.LessonType.class,lesson.type.getValue())
                    == Lesson.LessonType.SECTION) {

                //Theory not finished
                if (currentStudiedSet < flashcardSets.size()) {
                    // Still in the flashcard phase; zero means nothing studied yet.
                    if (currentStudiedSet == 0)
                        practiceIntro.setText(getString(R.string.start_theory));
                    else practiceIntro.setText(getString(R.string.continue_learning_lesson));

                }

                // Training not finished
                else if (currentStudiedSet < numSets) {
                    // Start text only at the exact phase boundary with more than one question set.
                    // With 2 flashcard sets and 1 question set, a count of 2 fails the first test
                    // and equals numSets - 1, so the last-set text is shown.
                    if (currentStudiedSet == flashcardSets.size() && questionSets.size() > 1)
                        practiceIntro.setText(getString(R.string.start_practice_questions));
                    else if (currentStudiedSet < numSets - 1)
                        practiceIntro.setText(getString(R.string.continue_practice_questions));
                    else
                        practiceIntro.setText(getString(R.string.practice_last_question_set));
                }

                //Both complete, user might need a review
                else
                    practiceIntro.setText(getString(R.string.review_lesson));
            }

            // They have to learn a single lesson, not a whole section
            else {
                if (currentStudiedSet == 0)
                    practiceIntro.setText(getString(R.string.start_learning_lesson));
                else practiceIntro.setText(getString(R.string.continue_learning_lesson));
            }

            // The section title is shown only in full-screen mode, where initFragmentView hides
            // the triangle header.
            if (isFullScreen) {
                sectionTitle.setVisibility(View.VISIBLE);
                sectionTitle.setText(lesson.section.get().title.getValue());
            }
            // With getItemPosition returning POSITION_NONE, this notify makes the pager rebuild
            // every page, so checkmarks and enabled states follow the new count.
            adapter.setData(flashcardSets, questionSets, currentStudiedSet);
            adapter.notifyDataSetChanged();
            // An offscreen limit equal to the page count keeps every page instantiated while
            // swiping; the pager then moves to the next set to study.
            practiceCarousel.setOffscreenPageLimit(numSets);
            practiceCarousel.setCurrentItem(currentStudiedSet);
        }
    }

    /**
     * Full-screen layout: hides the triangle, stretches the selector frame to the parent height
     * with the primary colour, and pads the intro by 40 units converted through
     * Util.convertToPixels.
     */
    private void initFragmentView() {
        if (isFullScreen) {

            triangleContainer.setVisibility(View.GONE);
            selectorFrame.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            selectorFrame.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary));

            int padding = Util.convertToPixels(40);
            lessonIntro.setPadding(padding, padding, padding, padding);

            // Widths are only known after layout, so a one-shot listener sets the frame's height
            // to its width minus the pager's start and end padding, then removes itself so later
            // layout passes do not reapply it.
            practiceCarouselFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewGroup.LayoutParams params = practiceCarouselFrame.getLayoutParams();
                            params.height = practiceCarouselFrame.getWidth() -
                                    practiceCarousel.getPaddingStart() - practiceCarousel.getPaddingEnd();
                            practiceCarouselFrame.setLayoutParams(params);
                            practiceCarouselFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }
    }

    /**
     * The adapter must be attached before update() calls setData and notifyDataSetChanged on it.
     */
    private void initCarousel() {
        practiceCarousel.setPageMargin(Util.convertToPixels(5));
        adapter = new PracticeAdapter();
        practiceCarousel.setAdapter(adapter);
        update();
    }

    @Nullable
    public Lesson getLesson() {
        return lesson;
    }

    /**
     * Compares by reference, so a different Lesson object for the same lesson still reloads. The
     * lesson is written back into the arguments before refreshing.
     */
    public void setLesson(@NonNull Lesson lesson) {
        if (this.lesson == null || this.lesson != lesson) {
            this.lesson = lesson;
            getArguments().putParcelable(KEY_LESSON, lesson);
            update();
        }
    }


    //----------------------------------  Adapter -------------------------------------------------

    private class PracticeAdapter extends PagerAdapter {

        /**
         * Pages are all flashcard sets followed by all question sets; currentStudiedSet splits
         * them into done (below), current (equal) and locked (above).
         */
        private List<FlashcardSet> flashcardSets;
        private List<QuestionSet> questionSets;
        private int currentStudiedSet;

        public PracticeAdapter() {
            this.flashcardSets = new ArrayList<>();
            this.questionSets = new ArrayList<>();
        }

        /**
         * Keeps the given list references; the caller has to call notifyDataSetChanged afterwards
         * for the pager to show them.
         */
        public void setData(@NonNull List<FlashcardSet> flashcardSets, @NonNull List<QuestionSet> questionSets,
                            int currentStudiedSet) {
            this.flashcardSets = flashcardSets;
            this.questionSets = questionSets;
            this.currentStudiedSet = currentStudiedSet;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final Context context = getContext();
            final View buttonLayout = LayoutInflater.from(context)
                    .inflate(R.layout.button_practice_carousel, container, false);
            TextView title = (TextView) buttonLayout.findViewById(R.id.title);
            ImageView image = (ImageView) buttonLayout.findViewById(R.id.image);
            ImageView checkmark = (ImageView) buttonLayout.findViewById(R.id.checkmark);

            // Positions past the flashcard sets map to question sets. Example: with 2 flashcard
            // sets, position 3 is question set index 1, titled with number 2.
            if (position < flashcardSets.size()) {
                final FlashcardSet flashcardSet = flashcardSets.get(position);
                // An empty flashcard title leaves the layout's default text in place.
                if (!TextUtils.isEmpty(flashcardSet.title.getValue()))
                    title.setText(flashcardSet.title.getValue());
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        practiceFlashcardSet(flashcardSet);
                    }
                });
            } else {
                final int questionSetIndex = position - flashcardSets.size();
                final QuestionSet questionSet = questionSets.get(questionSetIndex);
                title.setText(getString(R.string.practice_title, questionSetIndex + 1));
                // Question sets before the current page get the open book icon, the rest the
                // closed one.
                image.setImageResource(position < currentStudiedSet ?
                        R.drawable.book : R.drawable.book_closed);
                buttonLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        practiceQuestionSet(questionSet);
                    }
                });
            }

            //Change checkmark/bg colors
            if (position < currentStudiedSet) {
                checkmark.setVisibility(View.VISIBLE);
                buttonLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.carousel_button_solved));
                title.setTextColor(Color.WHITE);
                image.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            } else if (position > currentStudiedSet) {
                buttonLayout.setEnabled(false);
            }
            container.addView(buttonLayout);
            return buttonLayout;
        }

        @Override
        public int getCount() {
            return flashcardSets.size() + questionSets.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        /**
         * POSITION_NONE makes the pager drop and re-instantiate every page on each
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        private void practiceFlashcardSet(FlashcardSet flashcardSet) {
            Intent intent = new Intent(getActivity(), FlashcardsSetActivity.class);
            intent.putExtra("extra_flashcard_set", flashcardSet);
            startActivity(intent);
        }

        /**
         * Opens question practice for the set unless the user already has attempts sourced from
         * it; then it opens the recap of the session of the last attempt in client_creation_date
         * order.
         */
        private void practiceQuestionSet(QuestionSet questionSet) {
            Intent intent = new Intent(getActivity(), PracticeQuestionsActivity.class);
            intent.putExtra("question_set", questionSet);

            List<Attempt> attemptsDone = Attempt.table.addOrder(Attempt.properties.client_creation_date)
                    .getBy(questionSet, Attempt.properties.source_type, Attempt.SourceType.QuestionSet.ordinal());
            if (!attemptsDone.isEmpty()) {
                intent = new Intent(getActivity(), PracticeRecapActivity.class);
                String sessionUuid = attemptsDone.get(attemptsDone.size() - 1).source_session_uuid.getValue();
                intent.putExtra("extra_session_uuid", sessionUuid);
                intent.putExtra("extra_no_points", true);
            }
            startActivity(intent);
        }
    }
}
