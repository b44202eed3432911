/*
 * Runs a timed practice session over a list of questions. It loads the questions and their
 * choices, builds one Attempt per question, and shows each question as a page of a view pager; a
 * page is a container holding a QuestionView's web view plus an optional answer bank, numeric
 * entry, passage or select-in-passage body. The lists and the Boolean flag arrays are all keyed by
 * the same question index, so onCreate must build them in its order, and the flag arrays must be
 * sized before loadQuestionViews reads them. Moving to a page finishes the previous attempt,
 * shifts questionIndex, restarts a one-second duration clock, and loads only the questions within
 * OFFSET_LOADED_QUESTIONS of the current one. Answers come from the page JavaScript through
 * QuestionJsInterface, from answer-bank buttons and from number fields, and are written into the
 * current Attempt. finishPractice scores the open attempts on a background thread, stores attempts
 * and eliminations, then opens the recap screen.
 */
package com.EvmeVan.ui.practice;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.adaptive.AdaptiveManager;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Passage;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionMeta;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.db.user.UserQuestionSetActivity;
import com.EvmeVan.ui.view.LoaderDialog;
import com.EvmeVan.ui.view.LtgScrollView;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.ui.view.TextDrawable;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.SelectorDialog;
import com.EvmeVan.util.Util;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Subclasses can override the protected hooks, such as loadQuestions, createAttempts,
 * finishAttempt, isHaveXray and isCanEliminate. The base versions read questions from the question
 * set extra and return true for both x-ray and elimination.
 */
public class PracticeQuestionsActivity extends LtgActivity {
    public static final String EXTRA_QUESTION_SET = "question_set";
    public static final String EXTRA_QUESTION_IDS = "question_ids";
    /**
     * These bundle keys are used by onSaveInstanceState and onCreate to carry attempts and
     * eliminations across recreation of the activity, so answers and timings already given survive
     * it.
     */
    public static final String ATTEMPT_BUNDLE_NAME = "attempt";
    public static final String ELIMINATION_BUNDLE_NAME = "elimination";
    /**
     * Resolved once per instance from the app singleton. onOptionsItemSelected and
     * showIfBookmarked swap the bookmark menu icon between this drawable and bookmarkChosen.
     */
    final Drawable bookmark = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark, LtgApp.getInstance().getTheme());
    final Drawable bookmarkChosen = ResourcesCompat.getDrawable(LtgApp.getInstance().getResources(), R.drawable.ic_bookmark_chosen, LtgApp.getInstance().getTheme());
    /**
     * Questions up to two positions before and after the current one keep their web view loaded in
     * loadQuestionViews; any further away are cleared. The pager's offscreen limit is derived from
     * it as 2 * 2 + 1 = 5.
     */
    protected static final Integer OFFSET_LOADED_QUESTIONS = 2;
    /**
     * Maximum counted digits for each fraction part and for a discrete answer, read once when the
     * class loads. initNumberEditText receives them as maxNumberLength and rejects longer input.
     */
    private static final int FRACTION_NUMBER_MAX_LENGTH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_numeric_fraction_max_length);
    private static final int DISCRETE_NUMBER_MAX_LENGTH = LtgApp.getInstance().getResources().getInteger(R.integer.ltg_property_numeric_discrete_max_length);
    /**
     * One container per question, built in initQuestionViewPager. Index i here, in questionViews,
     * in choicesArrays and in attempts always refers to the same question.
     */
    protected List<View> questionContainerViews = new ArrayList<>();
    protected List<QuestionView> questionViews = new ArrayList<>();
    /**
     * One list per question, filled by loadChoices; it stays empty for question types that do not
     * read the choice table, so choicesArrays.get(i) never goes out of range for a valid index.
     */
    protected List<List<Choice>> choicesArrays = new ArrayList<>();
    /**
     * One Attempt per question, in question order. It is either restored from saved state or
     * created by createAttempts, and it holds the answers, open answer, duration and score.
     */
    protected List<Attempt> attempts = new ArrayList<>();
    /**
     * Append-only log of eliminate and reinstate actions, in the order the user made them.
     * updateSelections replays it onto a reloaded page, and updateUserProgress stores it.
     */
    protected List<Elimination> eliminations = new ArrayList<>();
    /**
     * Set in onPause unless the calculator was just launched, and cleared in onResume; while true,
     * the duration clock ticks without counting.
     */
    protected boolean isPaused = false;
    /**
     * 0 before the countdown. It becomes 1, 2 and 3 as ready, set and go are shown, and 4 once the
     * overlay is gone; isCountdownFinished checks for 4, so the clock only counts after the whole
     * countdown.
     */
    protected Integer countdownStep = 0;
    /**
     * Index of the page on screen. Only setNextQuestion changes it, by adding an offset, so it
     * must stay in step with the pager position.
     */
    protected int questionIndex = 0;
    /**
     * Bound to the thread that builds the activity. It carries the clock ticks, the countdown
     * steps, the retries of loadPassage and showInstructionsDialog, and the delayed submit
     * enabling.
     */
    protected Handler handler = new Handler();
    /**
     * The single pending clock tick. promoteAttemptDurationClock replaces it on each call, and
     * onDestroy removes it so no tick outlives the activity.
     */
    private Runnable attemptDurationClock;
    /**
     * Per question index, holds the layout listener currently registered on that web view. When a
     * question is reloaded, the old listener is swapped out instead of stacking a second one.
     */
    private final Map<Integer, ViewTreeObserver.OnGlobalLayoutListener> paddingListeners = new HashMap<>();
    private QuestionSet questionSet;
    /**
     * Stays null when isHaveXray returns false; in that case the hint button is hidden, so
     * xrayButtonClick is not reachable from it.
     */
    protected XrayFragment xrayFragment;
    /**
     * True for answer-bank questions at start. showHideAnswerBank toggles it, and the padding
     * listener in loadQuestionViews reads it.
     */
    protected Boolean[] isAnswersBankOpen;
    /**
     * Null until the question is first shown, and treated as open then. It is false when the
     * passage was slid away, and it is used to restore that state when the page is reloaded.
     */
    protected Boolean[] isPassageOpen;
    /**
     * Starts true for every question. mathjaxMessage sets it to false on "begin" and back to true
     * on "end", and isQuestionReady requires true.
     */
    protected Boolean[] isMathJaxReady;
    /**
     * Null means the passage of that question is not built for the current load; loadQuestionViews
     * resets it to null when the question leaves the loaded window. It becomes true once the
     * passage step is done, with or without a passage.
     */
    protected Boolean[] isPassageReady;
    /**
     * Line count seen on the previous layout pass of a numbered passage. Numbering starts only
     * when two passes agree, which is how loadPassage waits for the text layout to settle.
     */
    protected Integer[] passageLineCount;
    /**
     * Null until onCreateOptionsMenu runs after onCreate, which is why setNextQuestion checks it
     * before touching menu items.
     */
    protected Menu actionBarMenu;
    protected SelectorDialog endDialog;
    /**
     * Cached height of the indicator bar, measured on the first full-screen toggle, so later
     * toggles can animate back to it after the bar was shrunk to zero.
     */
    protected int indicatorBarHeight;
    /**
     * Right-button handler for every page except the last. It disables submit and moves the pager
     * one page on; the pager's page listener then finishes the attempt and updates the screen.
     */
    public View.OnClickListener submitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            allowSubmit(false);
            LtgViewPager LtgViewPager = (LtgViewPager) findViewById(R.id.practice_questions_pager);
            LtgViewPager.setCurrentItem(questionIndex + 1);
        }
    };
    /**
     * Seconds left for the session. It starts as the sum from calcTotalDuration, minus restored
     * durations, and loses one per counted tick; it can go below zero, which showTotalDuration
     * renders in red.
     */
    protected int totalDurationRemained = 0;
    /**
     * Set once in calcTotalDuration to the value of totalDurationRemained at that moment.
     */
    protected int totalDuration = 0;
    protected LoaderDialog calculatingLoader;
    /**
     * Set by finishPractice and quitPractice. It prevents a second run of finishPractice, and a
     * pending clock tick returns without rescheduling once it is true.
     */
    protected boolean isPracticeFinished = false;
    /**
     * Makes onPracticeStart run only once, for the first question that becomes fully ready.
     */
    private boolean isPracticeStart = false;
    /**
     * Set just before the calculator app is launched, so the onPause that follows leaves the clock
     * running; onPause clears it again.
     */
    private boolean isCalculatorOpened = false;

    /**
     * Builds the action bar menu and then applies the current question's timer and bookmark state,
     * since setNextQuestion skipped those steps while the menu was still null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.practice, menu);
        actionBarMenu = menu;
        boolean hidePracticeTimer = getLocalStorage().getBoolean("hide_practice_timer");
        // The clock item and the duration item are exclusive. With hide_practice_timer set, only
        // the clock icon shows and the remaining time is hidden.
        actionBarMenu.findItem(R.id.practice_clock).setVisible(hidePracticeTimer);
        actionBarMenu.findItem(R.id.practice_duration).setVisible(!hidePracticeTimer);
        // Fills in the current remaining time and bookmark icon right away, because the first
        // setNextQuestion ran before the menu existed.
        showTotalDuration(actionBarMenu);
        showIfBookmarked();
        return true;
    }

    /**
     * Handles the up button, the two timer items and the bookmark item; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button does not leave the screen directly; it opens the end dialog, anchored to
        // the parent of the home view, where the user picks resume, quit or submit.
        if (id == android.R.id.home) {
            endDialog.show((View) findViewById(android.R.id.home).getParent());
        } else if (id == R.id.practice_clock) {
            new AnalyticsEvent("Questions Buttons").set("Button Type", "Switch Clock").send();
            getLocalStorage().set("hide_practice_timer", false);
            actionBarMenu.findItem(R.id.practice_clock).setVisible(false);
            actionBarMenu.findItem(R.id.practice_duration).setVisible(true);
        } else if (id == R.id.practice_duration) {
            new AnalyticsEvent("Questions Buttons").set("Button Type", "Switch Clock").send();
            getLocalStorage().set("hide_practice_timer", true);
            actionBarMenu.findItem(R.id.practice_clock).setVisible(true);
            actionBarMenu.findItem(R.id.practice_duration).setVisible(false);
        } else if (id == R.id.bookmark) {
            // The checked state of the bookmark item mirrors whether the current question is
            // bookmarked. It is flipped after the stored bookmark and the icon have been updated.
            boolean isChecked = actionBarMenu.findItem(R.id.bookmark).isChecked();
            if (!isChecked) {
                bookmarkQuestion();
                actionBarMenu.findItem(R.id.bookmark).setIcon(bookmarkChosen);
            } else {
                unbookmarkQuestion();
                actionBarMenu.findItem(R.id.bookmark).setIcon(bookmark);
            }
            actionBarMenu.findItem(R.id.bookmark).setChecked(!isChecked);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Restores saved attempts and eliminations when present, then builds every part of the screen
     * in a fixed order, and shows the first question behind the countdown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the window background drawable, so the layout alone paints the screen.
        this.getWindow().setBackgroundDrawable(null);
        // The overlay action bar feature has to be requested before setContentView; the platform
        // does not accept window features after content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_practice);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // On recreation, the saved lists replace the empty ones. A missing list is replaced by an
        // empty one, so later code can rely on non-null lists.
        if(savedInstanceState != null){
            this.attempts = savedInstanceState.getParcelableArrayList(ATTEMPT_BUNDLE_NAME);
            this.eliminations = savedInstanceState.getParcelableArrayList(ELIMINATION_BUNDLE_NAME);
            // Restored durations are subtracted before calcTotalDuration adds the section totals.
            // For example, attempts that already took 30 and 45 seconds leave -75, and a
            // 600-second budget then gives 525 seconds remaining.
            if(this.attempts == null)
                this.attempts = new ArrayList<>();
            else
                for (Attempt attempt: attempts)
                        totalDurationRemained -= attempt.duration.getValue();
            if(this.eliminations == null)
                this.eliminations = new ArrayList<>();
        }
        // The order matters. Choices must exist before answer banks and scoring use them; the flag
        // arrays before pages load; question views before the pager wraps their web views in
        // containers; containers before the answer bank, numeric entry and passage views are
        // looked up in them; goToFirstQuestion comes last.
        List<Question> questions = loadQuestions();
        loadChoices(questions);
        calcTotalDuration(questions);
        initMathjax(questions);
        initPassage(questions);
        // Restored attempts are reused as they are. New ones, with a fresh session UUID, are
        // created only when nothing was restored.
        if(attempts.size() <= 0) createAttempts(questions);
        initQuestionViews(questions);
        initQuestionIndicator();
        initXrayFragment(questions);
        initPeriodicTable();
        initQuestionViewPager();
        initAnswersBanks();
        initNumericEntry();
        initSelectInPassage();
        initTopBar();
        initLoader();
        initBottomNavigation();
        goToFirstQuestion();

        // Start analytics are sent only on a first creation, not when the activity is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            sendStartEvents();
        }
    }

    /**
     * Builds choicesArrays in question order, with exactly one entry per question. Answer-bank,
     * select-one-or-more and paired questions get their choices from the choice table; any other
     * question gets an empty list.
     */
    protected void loadChoices(List<Question> questions) {
        this.choicesArrays = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            Question question = questions.get(i);
            // Only these types read choicesArrays later: the answer bank, selectAnswer for multi
            // and paired questions, updateSelections, and the set comparison in finishAttempt.
            if(isAnswersBank(question) ||
                    question.type.getValue() == Question.QuestionType.MultipleChoiceSelectOneOrMore.ordinal() ||
                    question.type.getValue() == Question.QuestionType.Paired.ordinal()){
                List<Choice> choices = Choice.table.getBy(question);
                this.choicesArrays.add(choices);
            }
            else
                this.choicesArrays.add(new ArrayList<Choice>());
        }
    }

    /**
     * Saves attempts and eliminations as parcelable lists, so a recreated activity can restore the
     * answers and timings made so far.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts rely on both fields holding ArrayList instances, which is what onCreate and
        // the restore path assign.
        outState.putParcelableArrayList(ATTEMPT_BUNDLE_NAME, (ArrayList<? extends Parcelable>) attempts);
        outState.putParcelableArrayList(ELIMINATION_BUNDLE_NAME, (ArrayList<? extends Parcelable>) eliminations);
    }

    /**
     * Sizes isAnswersBankOpen to the question count. Every answer-bank question starts with its
     * bank open and gets its bank buttons built; every other question gets false.
     */
    protected void initAnswersBanks() {
        this.isAnswersBankOpen = new Boolean[questionViews.size()];
        for (int i = 0; i < this.questionViews.size(); i++) {
            if(isAnswersBank(i)){
                this.isAnswersBankOpen[i] = true;
                initAnswersBank(i);
            }
            else{
                this.isAnswersBankOpen[i] = false;
            }
        }
    }

    protected void initNumericEntry() {
        for (int i = 0; i < this.questionViews.size(); i++) {
            if(isNumericEntry(i)){
                initNumericEntry(i);
            }
        }
    }

    /**
     * Inflates the numeric entry panel into the question container below the web view. A fraction
     * answer type gets numerator and denominator fields; any other answer type gets the discrete
     * field.
     */
    protected void initNumericEntry(final int index) {
        Question question = attempts.get(index).question.get();
        final Question.AnswerType answerType = Util.getEnumValue(Question.AnswerType.class, question.answer_type.getValue());
        LinearLayout viewContainer = (LinearLayout) this.questionContainerViews.get(index).findViewById(R.id.question_container);
        final View numericEntryView = getLayoutInflater().inflate(R.layout.component_numeric_entry, viewContainer, false);
        // The Attempt passed in is captured by the field listeners, so every edit writes straight
        // into that attempt's open_answer.
        if(answerType == Question.AnswerType.Fraction)
            initFraction(numericEntryView, attempts.get(index));
        else
            initDiscrete(numericEntryView, attempts.get(index));
        // The plus/minus button stays hidden unless the resource flag allows negative answers;
        // without it, the minus sign can only be toggled by typing "-", and only when the same
        // flag is set.
        if(getResources().getBoolean(R.bool.ltg_property_numeric_have_minus)){
            ImageButton plusMinusButton = (ImageButton) numericEntryView.findViewById(R.id.plus_minus_button);
            plusMinusButton.setVisibility(View.VISIBLE);
        }
        viewContainer.addView(numericEntryView);
    }

    /**
     * Shows the discrete field with the unit sign that fits the question, and keeps
     * attempt.open_answer equal to the sign plus the field text.
     */
    protected void initDiscrete(View numericEntryView, final Attempt attempt) {
        final View discreteSection = numericEntryView.findViewById(R.id.discrete_section);
        discreteSection.setVisibility(View.VISIBLE);
        // A null symbol is treated as None, so no unit sign is shown. Degree, dollar and
        // percentage each reveal their own sign view.
        Question.AnswerSymbol answerSymbol = attempt.question.get().symbol.getValue() == null ? Question.AnswerSymbol.None :
                Util.getEnumValue(Question.AnswerSymbol.class, attempt.question.get().symbol.getValue());
        if(answerSymbol == Question.AnswerSymbol.Degree){
            discreteSection.findViewById(R.id.degree_sign).setVisibility(View.VISIBLE);
        }
        else if(answerSymbol == Question.AnswerSymbol.Dollar){
            discreteSection.findViewById(R.id.dollar_sign).setVisibility(View.VISIBLE);
        }
        else if(answerSymbol == Question.AnswerSymbol.Percentage){
            discreteSection.findViewById(R.id.percentage_sign).setVisibility(View.VISIBLE);
        }
        final EditText discreteEditText = (EditText) discreteSection.findViewById(R.id.discrete);
        final View minusSign = numericEntryView.findViewById(R.id.minus_sign);
        // Rebuilds the stored answer from the minus sign and the field text. A trailing point gets
        // a zero, so typing "12." stores "12.0", which Double.parseDouble in finishAttempt
        // accepts.
        final Runnable onAnswerChanged = new Runnable() {
            @Override
            public void run() {
                String openAnswer = (minusSign.getVisibility() == View.VISIBLE ? "-": "") + discreteEditText.getText();
                // The length check avoids charAt on an empty answer when the field is cleared and
                // no minus sign is shown.
                if(openAnswer.length() > 0 && openAnswer.charAt(openAnswer.length() - 1) == '.'){
                    openAnswer += "0";
                }
                attempt.open_answer.set(openAnswer);
            }
        };
        // The discrete field allows a decimal point and a single zero; only the denominator of a
        // fraction rejects zero.
        initNumberEditText(discreteEditText, minusSign, DISCRETE_NUMBER_MAX_LENGTH, true, false, onAnswerChanged);
        ImageButton plusMinusButton = (ImageButton) numericEntryView.findViewById(R.id.plus_minus_button);
        plusMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = minusSign.getVisibility() == View.VISIBLE;
                minusSign.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                onAnswerChanged.run();
            }
        });
    }

    /**
     * Shows the fraction fields and stores sign, numerator, "/" and denominator together. For
     * example, with the minus shown, 3 and 4 store "-3/4"; with both fields empty, "/" is stored,
     * which finishAttempt treats as no answer.
     */
    protected void initFraction(View numericEntryView, final Attempt attempt) {
        final View fractionSection = numericEntryView.findViewById(R.id.fraction_section);
        fractionSection.setVisibility(View.VISIBLE);
        final EditText numerator = (EditText) fractionSection.findViewById(R.id.numerator);
        final EditText denominator = (EditText) fractionSection.findViewById(R.id.denominator);
        final View minusSign = numericEntryView.findViewById(R.id.minus_sign);
        final Runnable onAnswerChanged = new Runnable() {
            @Override
            public void run() {
                String sign = minusSign.getVisibility() == View.VISIBLE ? "-": "";
                // The string is rebuilt from all three inputs on every edit, so a change to either
                // field or to the sign replaces the whole stored answer.
                attempt.open_answer.set(sign + numerator.getText() + "/" + denominator.getText());
            }
        };
        EditText[] numerDenom = new EditText[]{numerator, denominator};

        // Both fraction fields get the same filter without a decimal point. Only the denominator
        // gets noZero, so "0" is refused there but allowed in the numerator.
        for (final EditText editNumberText : numerDenom) {
            boolean isDenominator = editNumberText == denominator;
            // isDenominator is decided by identity with the denominator field, so the order of the
            // array does not matter.
            initNumberEditText(editNumberText, minusSign, FRACTION_NUMBER_MAX_LENGTH, false, isDenominator, onAnswerChanged);
        }

        ImageButton plusMinusButton = (ImageButton) numericEntryView.findViewById(R.id.plus_minus_button);
        plusMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible = minusSign.getVisibility() == View.VISIBLE;
                minusSign.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                onAnswerChanged.run();
            }
        });
    }

    /**
     * Filters every edit of a number field. Characters that are not digits or an allowed point are
     * removed, a typed minus becomes the separate sign, over-long or malformed input is rolled
     * back, and onTextChanged runs after each user edit so the attempt stays current.
     */
    protected void initNumberEditText(final EditText editNumberText,
                                      final View minusSign,
                                      final int maxNumberLength,
                                      final boolean isDecimal,
                                      final boolean noZero,
                                      final Runnable onTextChanged) {

        // Wraps the field's own key listener. Every call is passed to it except clearMetaKeyState,
        // which does nothing here.
        final KeyListener keyListener = editNumberText.getKeyListener();
        editNumberText.setKeyListener(new KeyListener() {
            @Override
            public int getInputType() {
                return keyListener.getInputType();
            }

            @Override
            public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
                return keyListener.onKeyDown(view, text, keyCode, event);
            }

            @Override
            public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                return keyListener.onKeyUp(view, text, keyCode, event);
            }

            @Override
            public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                return keyListener.onKeyOther(view, text, event);
            }

            @Override
            public void clearMetaKeyState(View view, Editable content, int states) {

            }
        });
        // The watcher rewrites the field with setText inside onTextChanged. userChange stays false
        // during those rewrites, so the nested watcher calls they cause are ignored instead of
        // recursing.
        editNumberText.addTextChangedListener(new TextWatcher(){
            // True only while the watcher is not already handling a change; it is reset at the end
            // of the handled change.
            boolean userChange = true;
            String textBefore = "";
            public void beforeTextChanged(CharSequence s, int start,int count, int after){
                // Keeps the text as it was before a user edit, so a rejected edit can be undone by
                // putting it back.
                if(userChange)this.textBefore = s.toString();
            }
            public void onTextChanged(CharSequence s, int start,int before, int count){
                if(userChange){
                    userChange = false;

                    // A typed minus never stays in the field. If negatives are allowed, it flips
                    // the sign view, so typing "-" twice cancels out; in every case the "-" is
                    // removed and the cursor returns to the edit point.
                    if(s.toString().contains("-")){
                        if(getResources().getBoolean(R.bool.ltg_property_numeric_have_minus)){
                            boolean isVisible = minusSign.getVisibility() == View.VISIBLE;
                            minusSign.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                        }
                        // This setText triggers the watcher again while userChange is false, so
                        // the stripped text is taken as it is.
                        editNumberText.setText(s.toString().replace("-", ""));
                        editNumberText.setSelection(start, start);
                    }
                    else {
                        String str;
                        // Decimal fields keep digits and points; the fraction fields keep digits
                        // only. Pasted letters or spaces are therefore dropped before any check.
                        if(isDecimal)
                            str = s.toString().replaceAll("[^\\d.]", "");
                        else
                            str = s.toString().replaceAll("[^\\d]", "");
                        // These checks decide how many characters count toward maxNumberLength.
                        // Resource flags choose whether a point, or the zero in a leading "0.",
                        // counts, and a redundant leading zero never counts.
                        boolean moreThanOnePoint = Util.countMatches(str, ".") > 1;
                        boolean startWithTwoZero = str.indexOf("00") == 0;
                        boolean containPoint = str.contains(".");
                        boolean firstZeroPoint = str.indexOf("0.") == 0;
                        // A leading zero followed by more digits, such as "05", is redundant. A
                        // lone "0" or a leading "0." is not.
                        boolean firstZeroDigit = str.length() > 1 && str.indexOf("0") == 0 && !firstZeroPoint;
                        boolean lengthContainPoint = getResources().getBoolean(R.bool.ltg_property_numeric_contain_point);
                        boolean lengthContainZeroBeforePoint = getResources().getBoolean(R.bool.ltg_property_numeric_contain_zero_before_point);
                        // Worked example with maxNumberLength 5 and neither flag set: "0.123" has
                        // 5 characters, minus 1 for the point and 1 for the zero before it, which
                        // gives 3, so it is accepted. "05" counts as 1 and is then shown as "5".
                        int strLength = str.length();
                        if(containPoint && !lengthContainPoint) strLength -= 1;
                        if(firstZeroPoint && !lengthContainZeroBeforePoint) strLength -= 1;
                        if(firstZeroDigit) strLength -= 1;
                        // Rejected edits restore the previous text: a single zero where zero is
                        // not allowed, a leading "00", two points, or too many counted digits. For
                        // example, typing a sixth digit when 5 is the maximum leaves the old five
                        // digits in place.
                        if((noZero && str.equals("0")) || startWithTwoZero || moreThanOnePoint || strLength > maxNumberLength){
                            editNumberText.setText(this.textBefore);
                            editNumberText.setSelection(start, start);
                        }
                        else if(str.indexOf(".") == 0){
                            str = "0" + str;
                            editNumberText.setText(str);
                            editNumberText.setSelection(start + 2, start + 2);
                        }
                        else if(firstZeroDigit){
                            editNumberText.setText(str.substring(1));
                            editNumberText.setSelection(start, start);
                        }
                        else {
                            editNumberText.setText(str);
                            // When the cleaned text grew, the cursor moves past the new character;
                            // otherwise, for a deletion or stripped input, it stays at the edit
                            // point.
                            if(str.length() > this.textBefore.length()) editNumberText.setSelection(start + 1, start + 1);
                            else editNumberText.setSelection(start, start);
                        }
                    }
                    // Re-arms the watcher before onTextChanged runs, so only the next user edit is
                    // filtered. The attempt is then updated from the final field text.
                    userChange = true;
                    onTextChanged.run();
                }
            }
            public void afterTextChanged(Editable s){
            }
        });

        // Hides the soft keyboard when a number field loses focus, because the window keeps the
        // keyboard hidden otherwise and shows it only on request.
        editNumberText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
    }

    protected void initSelectInPassage() {
        for (int i = 0; i < this.questionViews.size(); i++) {
            if(isSelectInPassage(i)){
                initSelectInPassage(i);
            }
        }
    }

    /**
     * Shows the question body as HTML in the select-in-passage text view. After every layout, the
     * web view is padded by the height of that text, so the web content is not covered by it.
     */
    protected void initSelectInPassage(final int index) {
        Question question = attempts.get(index).question.get();
        final TextView bodyText = (TextView) questionContainerViews.get(index).findViewById(R.id.select_in_passage_body);
        bodyText.setVisibility(View.VISIBLE);
        bodyText.setText(Html.fromHtml(question.body.getValue()));
        bodyText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The pixel height is divided by Util.convertToPixels(1) before it is passed to
                // setPadding, the same conversion getAnswerBankPaddingRequest applies.
                questionViews.get(index).setPadding(bodyText.getHeight()/ Util.convertToPixels(1));
            }
        });
    }

    /**
     * Sends the start analytics only for question-set sessions; sessions built from a null
     * question set send nothing.
     */
    protected void sendStartEvents() {
        if(questionSet != null){
            new AnalyticsEvent("Studying Parts")
                    .set("Value","Question Set Start", false)
                    .increment("Start Questions Set")
                    .send();
        }
    }

    /**
     * When this resource flag is false, the pager cannot be swiped, progress points cannot be
     * tapped, the left button is disabled, and allowSubmit controls the right button.
     */
    protected boolean isPracticeCanSwipe(){
        return LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_practice_can_skip);
    }

    /**
     * Reads the question set from the intent and loads its questions. It also stores the set,
     * which createAttempts, sendStartEvents and updateUserProgress check.
     */
    protected List<Question> loadQuestions() {
        this.questionSet = getIntent().getParcelableExtra(EXTRA_QUESTION_SET);
        return Question.table.getBy(questionSet);
    }

    /**
     * Adds up the time budget, one section duration per question. Each section's duration comes
     * from the meta of its first question, so three questions in a 90-second section and one in a
     * 120-second section give 3 * 90 + 120 = 390 seconds.
     */
    protected void calcTotalDuration(List<Question> questions) {
        HashMap<String, Integer> sectionToDuration = new HashMap<>();
        for (Question question : questions) {
            String sectionId = question.section.getStringValue();
            if(!sectionToDuration.containsKey(sectionId)){
                // Only the first question seen in a section reads QuestionMeta; later questions of
                // that section reuse the cached value.
                sectionToDuration.put(sectionId, QuestionMeta.get(question).duration.getValue());
            }
            totalDurationRemained += sectionToDuration.get(sectionId);
        }
        // totalDuration takes whatever totalDurationRemained holds at this point, which on a
        // restore already has the restored durations subtracted.
        totalDuration = totalDurationRemained;
    }

    /**
     * Marks every question's MathJax as ready from the start; only a "begin" message from the page
     * lowers the flag until the matching "end".
     */
    protected void initMathjax(List<Question> questions) {
        this.isMathJaxReady = new Boolean[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            isMathJaxReady[i] = true;
        }
    }

    /**
     * Sizes the passage arrays to the question count and leaves them all null. Null readiness
     * makes loadPassage build each passage, and a null open state is treated as open.
     */
    protected void initPassage(List<Question> questions) {
        this.isPassageReady = new Boolean[questions.size()];
        this.passageLineCount = new Integer[questions.size()];
        this.isPassageOpen = new Boolean[questions.size()];
    }

    /**
     * Creates one attempt per question, all sharing one new session UUID. That UUID later
     * identifies the session for the recap screen and for replacing stored attempts.
     */
    protected void createAttempts(List<Question> questions) {
        // One random UUID per session, not per attempt; goToNextPage and updateUserProgress read
        // it back from attempts.get(0).
        String sessionUuid = UUID.randomUUID().toString();
        for (Question question : questions) {
            Attempt attempt = new Attempt(question);
            attempt.source_session_uuid.set(sessionUuid);
            attempt.duration.set(0);
            // Attempts of a question-set session point to the set and record it as their source.
            // Sessions without a set leave those fields unset.
            if(questionSet != null){
                attempt.question_set.setElement(questionSet);
                attempt.source_type.set(Attempt.SourceType.QuestionSet.ordinal());
                attempt.source_uuid.set(questionSet.uuid.getValue());
            }
            attempts.add(attempt);
        }
        // Marks the question set as visited and stores the first existing activity row for the
        // set, or a new row if there is none. The change is flushed at once, and the lesson
        // progress is updated.
        if(questionSet != null){
            List<UserQuestionSetActivity> activities = UserQuestionSetActivity.table.getBy(questionSet);
            UserQuestionSetActivity activity;
            if(activities.isEmpty()){
                activity = new UserQuestionSetActivity();
            }
            else{
                activity = activities.get(0);
            }
            activity.questionSet.setElement(questionSet);
            activity.isVisited.set(true);
            activity.deviceUuid.set(LtgApp.ANDROID_UID);
            activity.clientCreationDate.set(Util.getUtcDate());
            UserQuestionSetActivity.table.add(activity);
            UserQuestionSetActivity.table.flush();
            getUserProgress().updateLessonActivity(questionSet.lesson.get());
        }
    }

    /**
     * Creates one QuestionView per question. Each gets a JavaScript interface bound to its own
     * index, so page callbacks reach the right attempt without looking up the current page.
     */
    protected void initQuestionViews(List<Question> questions) {
        for (int i = 0; i < questions.size(); i++) {
            QuestionView questionView = new QuestionView(questions.get(i));
            // The interface keeps index i for good, which is why every per-question list must keep
            // the question order built here.
            questionView.setQuestionJsInterface(new QuestionJsInterface(i));
            questionView.setEliminable(isCanEliminate());
            questionViews.add(questionView);
        }
    }

    /**
     * Builds the answer-bank buttons for one blank question and splits the choices evenly across
     * its blanks. A tap marks one choice per blank and stores its id in the attempt; a layout
     * listener keeps all buttons the same height.
     */
    protected void initAnswersBank(final int index) {
        final List<View> answerViews = new ArrayList<>();
        final List<Choice> choices = choicesArrays.get(index);
        int numChoicesInBlank = choices.size();
        final View answersBank = questionContainerViews.get(index).findViewById(R.id.answers_bank);
        answersBank.setVisibility(View.VISIBLE);
        final Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, attempts.get(index).question.get().type.getValue());
        // Blank1 keeps all choices in the first list and hides the extra titles and lists.
        if (questionType == Question.QuestionType.Blank1){

        }
        else{
            // Integer division splits the choices. With Blank2 and 8 choices, each blank gets 4.
            // With Blank3 and 9 choices, each gets 3, so indices 0-2, 3-5 and 6-8 go to blanks 1,
            // 2 and 3.
            numChoicesInBlank = choices.size()/2;
            answersBank.findViewById(R.id.blank1_answers_title).setVisibility(View.VISIBLE);
            answersBank.findViewById(R.id.blank2_answers).setVisibility(View.VISIBLE);

            if (questionType == Question.QuestionType.Blank3){
                numChoicesInBlank = choices.size()/3;
                answersBank.findViewById(R.id.blank3_answers).setVisibility(View.VISIBLE);
            }
        }
        // Choices are placed in table order, so the even split holds only if the choices of each
        // blank come together in that order.
        for (int i = 0; i < choices.size(); i++) {
            int answerContainerId;
            if(i < numChoicesInBlank) answerContainerId = R.id.blank1_answers;
            else if(i < numChoicesInBlank * 2) answerContainerId = R.id.blank2_answers;
            else answerContainerId = R.id.blank3_answers;
            LinearLayout bankAnswersList = (LinearLayout) answersBank.findViewById(answerContainerId);
            final View answer = getLayoutInflater().inflate(R.layout.button_bank_answer, bankAnswersList, false);
            // The tag holds the choice id. The click handler and updateSelections use it to add,
            // remove and restore the stored answers.
            answer.setTag(choices.get(i).getIdValue());
            ((TextView) answer.findViewById(R.id.answer_letter)).setText(String.valueOf((char)(i+65)));
            ((TextView) answer.findViewById(R.id.answer_text)).setText(Html.fromHtml(choices.get(i).body.getValue()).toString().trim());
            bankAnswersList.addView(answer);
            answerViews.add(answer);
            answer.setOnClickListener(new View.OnClickListener() {
                // Selecting an answer replaces any earlier pick in the same blank list, both on
                // screen and in attempt.answers, so each blank holds at most one id.
                @Override
                public void onClick(View v) {
                    Attempt attempt = attempts.get(index);
                    LinearLayout parentLayout = (LinearLayout) answer.getParent();
                    // Only blank types reach here through initAnswersBanks, so the loop starts at
                    // child 1 and leaves child 0 of the list alone, as updateSelections also does.
                    int firstAnswerChildIndex = questionType == Question.QuestionType.MultipleChoiceSelectOne ? 0 : 1;
                    for (int i = firstAnswerChildIndex; i < parentLayout.getChildCount(); i++) {
                        parentLayout.getChildAt(i).setSelected(false);
                        attempt.answers.removeId((String) parentLayout.getChildAt(i).getTag());
                    }
                    answer.setSelected(true);
                    attempt.answers.addId((String) answer.getTag());
                    // Submit is enabled from here only when every blank has a selection.
                    if(isAnswerBankQuestionSolved(index)){
                        updateBottomNavigation();
                        allowSubmit(true);
                    }
                }
            });
        }
        // This listener is never removed. On every layout all answers take the tallest answer's
        // height, so heights can only grow; an answer already that tall is left alone, since
        // setting its layout params asks for another layout.
        answersBank.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int maxHeight = 0;
                for (View answerView : answerViews) {
                    if(answerView.getHeight() > maxHeight) maxHeight = answerView.getHeight();
                }
                for (View answerView : answerViews) {
                    ViewGroup.LayoutParams params = answerView.getLayoutParams();
                    if (params.height == maxHeight) continue;
                    params.height = maxHeight;
                    answerView.setLayoutParams(params);
                }
            }
        });
    }

    /**
     * Shows one progress point per question only when there are at least two questions; with a
     * single question, the bar is hidden.
     */
    protected void initQuestionIndicator(){
        PracticeProgressBar questionsProgressBar = (PracticeProgressBar) this.findViewById(R.id.questions_progress);
        if(attempts.size() > 1){
            questionsProgressBar.setNumberQuestions(attempts.size());
            questionsProgressBar.showPoints(true);
            // Listen to user clicks and move the view pager to wanted question
            if (isPracticeCanSwipe()){
                // Taps on a point jump the pager straight to that question. The pager listener
                // handles a jump of several pages the same way as a single step, because it moves
                // by the position difference.
                questionsProgressBar.setOnPointClickListener(new PracticeProgressBar.OnPointClickListener() {
                    @Override
                    public void onPointClick(int index) {
                        if (questionIndex != index)
                            ((LtgViewPager) PracticeQuestionsActivity.this.findViewById(R.id.practice_questions_pager)).setCurrentItem(index);
                    }
                });
            }
        }
        else{
            questionsProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Titles the action bar with the end label, since its up button opens the end dialog, and then
     * builds that dialog.
     */
    protected void initTopBar(){
        if(getActionBar() != null) {
            getActionBar().setTitle(getResources().getString(R.string.end));
        }
        initEndDialog();
    }

    /**
     * The action bar stays hidden while the countdown plays; its last step shows it again.
     */
    protected void initLoader(){
        if(getActionBar() != null)
            getActionBar().hide();
        showCountdown();
    }

    /**
     * setNextQuestion(0) applies the first page's buttons, clock and instructions without moving
     * the page. Submit then starts disabled, and the first window of questions begins loading.
     */
    protected void goToFirstQuestion() {
        setNextQuestion(0);
        allowSubmit(false);
        loadQuestionViews();
    }

    protected boolean isHaveXray() {
        return true;
    }

    /**
     * When x-ray is on, adds the fragment with all the questions. After the first layout of its
     * container, the fragment gets the views, the container is hidden below the screen with zero
     * duration, and the hint button is set for the current question. The layout listener removes
     * itself, so this runs once.
     */
    protected void initXrayFragment(final List<Question> questions) {
        if(isHaveXray()){
            final FrameLayout flashcardSectionContainer = (FrameLayout) this.findViewById(R.id.xray_flashcard_container);
            final FrameLayout darkSection = (FrameLayout) this.findViewById(R.id.question_pager_frame);

            // Create fragment and give it an argument specifying the questions
            this.xrayFragment = XrayFragment.newInstance((ArrayList<Question>) questions);

            FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            ft.replace(R.id.x_ray_container, this.xrayFragment);
            ft.commit();
            // The fragment needs the questionViews list and the two frames, which are only useful
            // once the container has been laid out; that is why this waits for a layout pass.
            this.findViewById(R.id.x_ray_container).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    PracticeQuestionsActivity.this.xrayFragment.setQuestionsArgument(questionViews, flashcardSectionContainer, darkSection);
                    Util.hideToBottom(PracticeQuestionsActivity.this.findViewById(R.id.x_ray_container), 0);
                    PracticeQuestionsActivity.this.findViewById(R.id.x_ray_container).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateXraySection();
                }
            });
        }
        else{
            // Without x-ray there is no fragment, so the hint button is hidden for the whole
            // session.
            this.setImageButtonVisible(R.id.hint_button, false);
        }
    }

    /**
     * The periodic table button is shown only when the resource flag asks for it.
     */
    protected void initPeriodicTable() {
        if(getResources().getBoolean(R.bool.ltg_property_show_periodic_table)){
            this.setImageButtonVisible(R.id.periodic_table_button, true);
        }
    }

    /**
     * Wraps each question's web view in an inflated page container and sets up the pager. The page
     * listener finishes the old attempt and moves questionIndex to the new page.
     */
    protected void initQuestionViewPager() {

        LtgViewPager mPager = (LtgViewPager) this.findViewById(R.id.practice_questions_pager);
        for (int i = 0; i < this.questionViews.size(); i++) {
            // Containers are added to questionContainerViews in question order, keeping them
            // aligned with questionViews and attempts.
            View view = getLayoutInflater().inflate(R.layout.component_question, mPager, false);
            ((LinearLayout) view.findViewById(R.id.question_container)).addView(this.questionViews.get(i).getWebView());
            this.questionContainerViews.add(view);
        }
        mPager.setScrollDuration(600);
        mPager.setInterpolator(new DecelerateInterpolator());
        if(!isPracticeCanSwipe()){
            mPager.setPagingEnabled(false);
        }
        // Keep arround 2 questions after and before the current question
        mPager.setOffscreenPageLimit(OFFSET_LOADED_QUESTIONS * 2 + 1);

        // Instantiate a QuestionViewPagerAdapter and set it as the pager adapter
        PagerAdapter mPagerAdapter = new QuestionViewPagerAdapter();
        // The adapter hands out the prebuilt containers. With the offscreen limit of 5, the pager
        // keeps pages up to five away attached, while loadQuestionViews still clears web views
        // more than two away.
        mPager.setAdapter(mPagerAdapter);
        mPager.clearOnPageChangeListeners();
        // Clearing first ensures this is the only page listener, so each page change runs the
        // steps below exactly once.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                // Order matters. The discrete text is normalised, the leaving attempt is scored
                // while questionIndex still points to it, its web view is paused, then the index
                // moves, the new web view resumes, and the loaded window shifts.
                updateBeforeGoNextQuestion(questionIndex);
                finishAttempt(attempts.get(questionIndex));
                questionViews.get(questionIndex).getWebView().onPause();
                // Moving by position minus questionIndex supports jumps. From question 2 to
                // position 7, the offset is 5, and setNextQuestion uses it to find the previous
                // index again.
                setNextQuestion(position - questionIndex);
                questionViews.get(questionIndex).getWebView().onResume();
                loadQuestionViews();

                // When there are more questions than the bar can show, the strip scrolls so the
                // new position sits near the middle.
                if(isProgrssbarIsScrollable()) {
                    int maxQuestionsForProgressBar;
                    final View horizontalScrollView = findViewById(R.id.horizontalScrollView);
                    final PracticeProgressBar progressBar = (PracticeProgressBar) findViewById(R.id.questions_progress);
                    // Each question gets an equal share of the bar width. For example, a
                    // 1000-pixel bar with 40 questions gives 25 pixels each.
                    final int space = progressBar.getWidth() / attempts.size();
                    maxQuestionsForProgressBar = Integer.valueOf(getResources().getString(R.string.maxQuestionsInProgressBar));
                    // With room for 10 points and position 12, the scroll goes to (12 - 10 / 2) *
                    // 25 = 175 pixels. A negative result for early positions is clamped by the
                    // scroll view.
                    int scrollPos = position - maxQuestionsForProgressBar / 2;
                    scrollPos = scrollPos * space;
                    ObjectAnimator.ofInt(horizontalScrollView, "scrollX", scrollPos).setDuration(250).start();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
        });
    }

    /**
     * The limit is stored as a string resource and parsed as an integer. The bar scrolls only when
     * the question count is above it.
     */
    private boolean isProgrssbarIsScrollable(){
        int maxQuestionsForProgressBar;
        maxQuestionsForProgressBar = Integer.valueOf(getResources().getString(R.string.maxQuestionsInProgressBar));
        return attempts.size() > maxQuestionsForProgressBar;
    }

    /**
     * Before a discrete answer is left, writes the stored answer without its minus back into the
     * field. The field then shows the normalised value; for example, a typed "12." is shown as the
     * stored "12.0".
     */
    protected void updateBeforeGoNextQuestion(int index) {
        Attempt attempt = attempts.get(index);
        Question question = attempt.question.get();
        // Runs only for numeric-entry questions with a discrete answer type and a non-empty stored
        // answer.
        if(isNumericEntry(question) && !TextUtils.isEmpty(attempt.open_answer.getValue()) && question.answer_type.getValue() == Question.AnswerType.Discrete.ordinal()){
            View discreteSection = questionContainerViews.get(index).findViewById(R.id.discrete_section);
            if(discreteSection != null){
                EditText discreteEditText = (EditText) discreteSection.findViewById(R.id.discrete);
                // This setText goes through the field's watcher, which rebuilds open_answer from
                // the minus view and the text, so the stored value stays the same.
                discreteEditText.setText(attempt.open_answer.getValue().replace("-", ""));
            }
        }
    }

    /**
     * Steps through ready, set and go, then fades the countdown overlay into the practice view.
     * Each step calls this method again from a delayed runnable.
     */
    private void showCountdown() {
        // An empty click listener makes the overlay take taps, so nothing under it can be touched
        // during the countdown.
        findViewById(R.id.countdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The first step shows ready and waits 1000 ms; the later steps wait 600 ms.
        int duration = 600;
        if(this.countdownStep == 0){
            Util.switchViews(findViewById(R.id.countdown_start), findViewById(R.id.countdown_ready));
            duration = 1000;
        }
        // The step is raised before the delay, so the runnable sees 1, 2 or 3 and knows which view
        // to swap next.
        this.countdownStep++;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Step 1 swaps ready for set, step 2 swaps set for go, and each one schedules the
                // next step by calling showCountdown again.
                if(countdownStep == 1){
                    Util.switchViews(findViewById(R.id.countdown_ready), findViewById(R.id.countdown_set));
                    showCountdown();
                }
                else if(countdownStep == 2){
                    Util.switchViews(findViewById(R.id.countdown_set), findViewById(R.id.countdown_go));
                    showCountdown();
                }
                else {
                    // After go, the overlay fades into the practice container and the action bar
                    // returns. The final increment makes countdownStep 4, which lets the clock
                    // count.
                    Util.switchViews(findViewById(R.id.countdown_go), findViewById(R.id.countdown_finish), new Util.LtgCallback() {
                        @Override
                        public void done() {
                            if(getActionBar() != null)
                                getActionBar().show();
                            Util.switchViews(findViewById(R.id.countdown), findViewById(R.id.practice_container), 600, new Util.LtgCallback() {
                                @Override
                                public void done() {
                                    // Once hidden, the overlay no longer takes taps and is removed
                                    // from layout.
                                    findViewById(R.id.countdown).setClickable(false);
                                    findViewById(R.id.countdown).setVisibility(View.GONE);
                                    countdownStep++;
                                }
                            });
                        }
                    });
                }
            }
        }, duration);
    }

    /**
     * The clock counts only when this returns true, so time spent on the countdown is not charged
     * to any question.
     */
    protected boolean isCountdownFinished() {
        return this.countdownStep == 4;
    }

    /**
     * Toggles the x-ray panel for the current question and tints the hint button to match. Only
     * opening it sends analytics.
     */
    public void xrayButtonClick(View view){
        if(this.xrayFragment.isOpen()){
            setImageButtonSelect(R.id.hint_button, false);
            this.xrayFragment.close();
        }
        else{
            setImageButtonSelect(R.id.hint_button, true);
            this.xrayFragment.start(questionIndex);
            new AnalyticsEvent("Questions Buttons").set("Button Type", "X-ray").send();
        }
    }

    public void periodicTableButtonClick(View view){
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Periodic Table").send();
        new ImageDialog(R.drawable.periodic_table).show(getSupportFragmentManager(), "periodic");
    }

    /**
     * Launches the first installed package whose name contains "calcul", ignoring case, that has a
     * launch intent. If none is found, nothing happens.
     */
    public void calculatorButtonClick(View view){
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        // The first installed package whose name contains "calcul" and has a launch intent is started.
        for (PackageInfo pi : packages) {
            // Package names are lower-cased before the check, so any casing matches.
            if(pi.packageName.toLowerCase().contains("calcul")){
                Intent intent = pm.getLaunchIntentForPackage(pi.packageName);
                if(intent != null){
                    isCalculatorOpened = true;
                    startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * Keeps web views loaded only for questions within two of the current one, and clears the
     * others. Each newly loaded page gets its padding listener, its saved selections and a loader
     * check; each page in the window then gets its passage step.
     */
    protected void loadQuestionViews() {
        // The window is clamped to the list. At index 0 of 10 questions, it covers 0 to 2; at
        // index 5, it covers 3 to 7; at index 9, it covers 7 to 9.
        int startIndex = questionIndex - OFFSET_LOADED_QUESTIONS;
        int endIndex = questionIndex + OFFSET_LOADED_QUESTIONS;
        if(startIndex < 0) startIndex = 0;
        if(endIndex >= questionViews.size()) endIndex = questionViews.size() - 1;
        for(int i = 0; i < questionViews.size(); i++){
            // A cleared question shows its loader again and loses its passage readiness, so it is
            // rebuilt when the question comes back into the window.
            if(i < startIndex || i > endIndex){
                questionViews.get(i).clear();
                startLoader(i);
                isPassageReady[i] = null;
            }
            else{
                final int index = i;
                final Attempt attempt = attempts.get(i);
                final QuestionView questionView = questionViews.get(i);
                // A question already loading or loaded is not loaded twice.
                if (!questionView.isLoading() && !questionView.isReady()) {
                    questionView.load(new Util.LtgCallback() {
                        @Override
                        public void done() {
                            // The padding listener reads isAnswersBankOpen on each layout, so a
                            // bank closed with showHideAnswerBank stops adding padding without the
                            // listener being removed.
                            ViewTreeObserver.OnGlobalLayoutListener paddingListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    if(isAnswersBankOpen[index])
                                        questionViews.get(index).setPadding(getAnswerBankPaddingRequest(index));
                                }
                            };
                            ViewTreeObserver observer = questionViews.get(index).getWebView().getViewTreeObserver();
                            // Map.put returns the listener stored for this index before, which is
                            // removed from the observer so listeners do not pile up across
                            // reloads.
                            ViewTreeObserver.OnGlobalLayoutListener previousListener = paddingListeners.put(index, paddingListener);
                            if(previousListener != null) observer.removeOnGlobalLayoutListener(previousListener);
                            observer.addOnGlobalLayoutListener(paddingListener);
                            // A reloaded page starts blank, so the attempt's choices, numbers and
                            // eliminations are applied to it again before the loader check.
                            updateSelections(attempt, questionView);
                            tryStopLoader(index);
                        }
                    });
                }
                // Runs for every question in the window, loaded or not; loadPassage decides
                // whether to build, recheck or retry.
                loadPassage(i);
            }
        }
    }

    /**
     * Restores a page from its attempt: the single answer, the answers list, which is shown as
     * bank buttons, number fields or marked choices, then every elimination recorded for that
     * question.
     */
    protected void updateSelections(Attempt attempt, QuestionView questionView) {
        // The single answer field is used when answers are not kept in the list; see the resource
        // check in selectAnswer.
        if(attempt.answer.getId() != null){
            String choiceId = attempt.answer.getId();
            questionView.markAnswer(choiceId, true);
        }
        if(attempt.answers.getIds().size() > 0){
            int questionIndex = attempts.indexOf(attempt);
            List<String> choiceIds = attempt.answers.getIds();

            // Bank buttons are matched by their choice id tag. Child 0 of each list is skipped, as
            // in the bank click handler.
            if(isAnswersBank(questionIndex)){
                int[] blanksIds = new int[]{R.id.blank1_answers, R.id.blank2_answers, R.id.blank3_answers};
                for (int blankId : blanksIds) {
                    LinearLayout blank1Answers = (LinearLayout) questionContainerViews.get(questionIndex).findViewById(blankId);
                    // All three blank lists are scanned even for Blank1, since the hidden lists
                    // have no answer buttons to match.
                    for (int i = 1; i < blank1Answers.getChildCount(); i++) {
                        if(choiceIds.contains(blank1Answers.getChildAt(i).getTag().toString())){
                            blank1Answers.getChildAt(i).setSelected(true);
                        }
                    }
                }
            }
            else if(isNumericEntry(questionIndex)){
                // The stored fraction is split on "/". For example, "-3/4" shows the minus sign,
                // numerator "3" and denominator "4".
                if(attempt.question.get().answer_type.getValue() == Question.AnswerType.Fraction.ordinal()){
                    View fractionSection = questionContainerViews.get(questionIndex).findViewById(R.id.fraction_section);
                    fractionSection.setVisibility(View.VISIBLE);
                    View minusSign = fractionSection.findViewById(R.id.minus_sign);
                    EditText numerator = (EditText) fractionSection.findViewById(R.id.numerator);
                    EditText denominator = (EditText) fractionSection.findViewById(R.id.denominator);
                    // Split works on the stored string, which initFraction always builds with one
                    // "/", so split[1] exists whenever the denominator is non-empty.
                    String[] split = attempt.open_answer.getValue().split("/");
                    minusSign.setVisibility(split[0].contains("-") ? View.VISIBLE : View.GONE);
                    numerator.setText(split[0].replace("-", ""));
                    denominator.setText(split[1]);
                }
                else{
                    View discreteSection = questionContainerViews.get(questionIndex).findViewById(R.id.discrete_section);
                    discreteSection.setVisibility(View.VISIBLE);
                    Question.AnswerSymbol answerSymbol = attempt.question.get().symbol.getValue() == null ? Question.AnswerSymbol.None :
                            Util.getEnumValue(Question.AnswerSymbol.class, attempt.question.get().symbol.getValue());
                    if(answerSymbol == Question.AnswerSymbol.Degree){
                        discreteSection.findViewById(R.id.degree_sign).setVisibility(View.VISIBLE);
                    }
                    else if(answerSymbol == Question.AnswerSymbol.Dollar){
                        discreteSection.findViewById(R.id.dollar_sign).setVisibility(View.VISIBLE);
                    }
                    else if(answerSymbol == Question.AnswerSymbol.Percentage){
                        discreteSection.findViewById(R.id.percentage_sign).setVisibility(View.VISIBLE);
                    }
                    EditText discreteEditText = (EditText) discreteSection.findViewById(R.id.discrete);
                    View minusSign = discreteSection.findViewById(R.id.minus_sign);
                    minusSign.setVisibility(attempt.open_answer.getValue().contains("-") ? View.VISIBLE : View.GONE);
                    discreteEditText.setText(attempt.open_answer.getValue().replace("-", ""));
                }
            }
            else{
                // For choice questions, every stored id is marked again. If the number of picks
                // equals the maximum allowed, the remaining choices are disabled, as selectAnswer
                // does.
                for (String choiceId: attempt.answers.getIds()) {
                    questionView.markAnswer(choiceId, true);
                }
                // For example, with a maximum of 2 and picks A and C, choices B and D are disabled
                // after reload.
                if(attempt.answers.getIds().size() == QuestionMeta.get(attempt.question.get()).max_selectable_answers.getValue()){
                    List<String> selectedChoices = attempt.answers.getIds();
                    for (Choice choice: choicesArrays.get(questionIndex)) {
                        if(!selectedChoices.contains(choice.getIdValue())){
                            questionView.setDisabled(choice.getIdValue(), true);
                        }
                    }
                }
            }
        }
        // Eliminations are applied in the order they were made, including reinstate records, so
        // the page ends up in the same state the user left it in.
        for (Elimination elimination: eliminations) {
            if(elimination.question.getId().equals(attempt.question.getId())){
                questionView.eliminateAnswer(elimination.choice.getId());
            }
        }
    }

    /**
     * Moves questionIndex by offset and refreshes everything tied to the current question: timer
     * text, bookmark icon, progress point, duration clock, x-ray, answer bank, passage,
     * navigation, calculator and instructions.
     */
    protected void setNextQuestion(int offset) {
        this.questionIndex += offset;
        if(this.actionBarMenu != null){
            showTotalDuration(this.actionBarMenu);
            showIfBookmarked();
        }

        // An offset of 0 means nothing was left, so -1 tells updateQuestionIndicator not to mark a
        // previous point.
        int prevQuestionIndex = offset == 0 ? -1 : questionIndex - offset;
        updateQuestionIndicator(questionIndex, prevQuestionIndex);
        promoteAttemptDurationClock(attempts.get(questionIndex));
        // At start the x-ray section is set by the fragment's layout listener instead, since the
        // fragment may not be ready here.
        if (offset != 0)
            updateXraySection();
        updateAnswerBankSection();
        updatePassageSection();
        updateBottomNavigation();
        updateCalculator();
        // Instructions are shown once the question is ready. The method retries every second while
        // the question is still loading.
        showInstructionsDialog(questionIndex);
    }

    /**
     * Builds the list of hints that fit the session and the page, and shows them one second later.
     * If the page is not ready yet, it checks again every second, and stops when the user has
     * moved to another question or the activity is finishing.
     */
    protected void showInstructionsDialog(final int index) {
        // Progress, swipe and scroll hints are offered only when swiping is allowed. Elimination
        // and image zoom hints depend on the session and on the page's image count.
        if(this.isQuestionReady(index)){
            final List<InstructionsPopup.Instruction> instructions = new ArrayList<>();
            if(this.isPracticeCanSwipe()){
                if (isProgrssbarIsScrollable())
                    instructions.add(InstructionsPopup.Instruction.PROGRESSBAR_SCROLLABLE);
                PracticeProgressBar questionsProgressBar = (PracticeProgressBar) this.findViewById(R.id.questions_progress);
                if(questionsProgressBar.getVisibility() == View.VISIBLE && questionsProgressBar.isShowPoints())
                    instructions.add(InstructionsPopup.Instruction.TAP_PROGRESS);
                if (attempts.size() > 1)
                    instructions.add(InstructionsPopup.Instruction.SWIPE);
            }
            if(isCanEliminate())
                instructions.add(InstructionsPopup.Instruction.ELIMINATE);
            if(this.questionViews.get(index).getImageCount() > 0)
                instructions.add(InstructionsPopup.Instruction.ZOOM);
            // The popup opens after a second, and not at all if the activity has started finishing
            // by then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing()){
                        new InstructionsPopup().show(getSupportFragmentManager(), instructions);
                    }
                }
            }, 1000);
        }
        else{
            // The retry checks the current index, so a question the user already left does not
            // show its hints later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isFinishing() && PracticeQuestionsActivity.this.questionIndex == index) {
                        showInstructionsDialog(index);
                    }
                }
            }, 1000);
        }

    }

    protected boolean isCanEliminate() {
        return true;
    }

    /**
     * Sets the calculator button from the current question's meta when calculators are enabled.
     * Hidden removes the button, Visible shows it enabled, and any other value shows it disabled.
     */
    protected void updateCalculator(){
        if(getResources().getBoolean(R.bool.ltg_property_show_calculator)){
            Attempt attempt = attempts.get(questionIndex);
            Question question = attempt.question.get();
            QuestionMeta questionMeta = QuestionMeta.get(question);
            QuestionMeta.CalculatorDisplayType calculatorDisplayType = Util.getEnumValue(QuestionMeta.CalculatorDisplayType.class,
                    questionMeta.calculator_display.getValue());
            if(calculatorDisplayType == QuestionMeta.CalculatorDisplayType.Hidden){
                this.setImageButtonVisible(R.id.calculator_button, false);
            }
            else{
                this.setImageButtonVisible(R.id.calculator_button, true);
                if(calculatorDisplayType == QuestionMeta.CalculatorDisplayType.Visible)
                    this.setImageButtonEnable(R.id.calculator_button, true);
                else
                    this.setImageButtonEnable(R.id.calculator_button, false);
            }
        }
    }

    protected void initBottomNavigation(){
        this.setImageButtonVisible(R.id.full_screen_button, true);
    }

    /**
     * On the last page the right button finishes the practice; on every other page it runs
     * submitClick. The left button is enabled only when swiping is allowed and the page is not the
     * first.
     */
    protected void updateBottomNavigation() {
        ImageButton rightButton = (ImageButton) this.findViewById(R.id.practice_right_button);
        ImageButton leftButton = (ImageButton) this.findViewById(R.id.practice_left_button);
        // The listener is replaced on every call, so leaving the last page by swiping back
        // restores the advance behaviour.
        if (questionIndex == questionViews.size() - 1) {
            rightButton.setImageResource(R.drawable.submit_finish);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishPractice();
                }
            });
        } else {
            rightButton.setImageResource(R.drawable.right_arrow);
            rightButton.setOnClickListener(submitClick);
        }

        // Without swiping, the left button stays disabled, so the user can only move forward.
        setImageButtonEnable(leftButton, isPracticeCanSwipe() && questionIndex > 0);
    }

    /**
     * Returns true when the attempt holds as many ids as the question has blanks: 1, 2 or 3. Since
     * a blank list keeps only one pick, this means every blank is filled; for example, Blank2 with
     * picks in both lists gives 2 and passes.
     */
    private boolean isAnswerBankQuestionSolved(int index){
        Attempt attempt = attempts.get(index);
        final Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, attempt.question.get().type.getValue());
        int numCorrectChoices;
        // Any type other than Blank1 or Blank2 expects three picks; the isAnswersBank check below
        // returns false for non-bank types anyway.
        if(questionType == Question.QuestionType.Blank1) numCorrectChoices = 1;
        else if(questionType == Question.QuestionType.Blank2) numCorrectChoices = 2;
        else numCorrectChoices = 3;
        if(!isAnswersBank(index) || attempt.answers.getIds().size() != numCorrectChoices) return false;
        return true;
    }

    protected void updatePassageSection() {
        boolean isHavePassage = isHavePassage(questionIndex);
        // A first visit, where the flag is null, counts as open; questions without a passage are
        // always stored as closed.
        isPassageOpen[questionIndex] = isHavePassage && (isPassageOpen[questionIndex] == null || isPassageOpen[questionIndex]);
        FloatingActionButton passageButton = (FloatingActionButton) this.findViewById(R.id.passage_button);
        if(isHavePassage){
            passageButton.setVisibility(View.VISIBLE);
            passageButton.show();
            passageButton.setImageResource(isPassageOpen[questionIndex] ? R.drawable.answer_choice : R.drawable.passage);
        }
        else{
            passageButton.hide();
        }
    }

    /**
     * Moves the progress bar to questionIndex and colours the point of the question just left by
     * its answered state.
     */
    protected void updateQuestionIndicator(int questionIndex, int prevQuestionIndex) {
        PracticeProgressBar questionsProgressBar = (PracticeProgressBar) this.findViewById(R.id.questions_progress);
        questionsProgressBar.setCurrentQuestion(questionIndex);
        // The leaving attempt was scored in onPageSelected before this runs, so is_answered is
        // already set.
        if(prevQuestionIndex >= 0){
            boolean isAnswered = attempts.get(prevQuestionIndex).is_answered.getValue();
            questionsProgressBar.setQuestionStatus(prevQuestionIndex, isAnswered);
        }
    }

    /**
     * Builds the passage view for one question, or confirms it is ready. It highlights this
     * question's spans, swaps markers for stars, splits paired passages and, when asked, numbers
     * the lines. The callback then marks the passage ready and tries to hide the loader.
     */
    protected void loadPassage(final int index) {

        // Shared end step. A passage the user closed is moved off screen by the display width, and
        // the loader is hidden if the whole question is ready.
        final Util.LtgCallback stopLoaderCallback = new Util.LtgCallback() {
            @Override
            public void done() {
                PracticeQuestionsActivity.this.isPassageReady[index] = true;
                // close passage if needed
                if(isHavePassage(index) && isPassageOpen[index] != null && !isPassageOpen[index]){
                    // The closed state is shown with a plain translation, the same end state
                    // showHidePassage leaves after its animation.
                    final View passageContainer = questionContainerViews.get(index).findViewById(R.id.passage_container);
                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    passageContainer.setTranslationX(size.x);
                }
                tryStopLoader(index);
            }
        };
        // A passage already built only needs the end step again, for example after reloading the
        // web view.
        if(isPassageReady[index] != null && questionContainerViews.size() > index){
            stopLoaderCallback.done();
            return;
        }
        // Building happens only once the page container exists; otherwise the method retries after
        // 50 ms at the end.
        if(isPassageReady[index] == null && questionContainerViews.size() > index){
            if(!isHavePassage(index)){
                stopLoaderCallback.done();
                return;
            }

            // The passage container is shown before its text is set.
            final View container = questionContainerViews.get(index).findViewById(R.id.passage_container);
            container.setVisibility(View.VISIBLE);
            Question question = attempts.get(index).question.get();
            Passage passage = question.passage.get();
            String passageText = passage.body.getValue();
            // Line breaks are removed first, so the highlight pattern, whose dot does not match
            // newlines, can span the whole tag.
            passageText = passageText.replace("\n", "");

            String questionUuid = question.uuid.getValue();
            // Matches the highlight tags named after this question's uuid. The greedy pattern
            // takes everything from the first opening tag to the last closing tag on the line.
            Pattern pattern = Pattern.compile("<highlight-" + questionUuid + "[^>]*>.*</highlight-" + questionUuid + ">");
            Matcher matcher = pattern.matcher(passageText);
            while (matcher.find()) {
                String highlightText = matcher.group(0);
                // A non-null highlight type other than Highlight underlines the span; otherwise
                // the span gets a coloured font.
                if(passage.highlight_type.getValue() != null && passage.highlight_type.getValue() != Passage.HighlightType.Highlight.ordinal()){
                    passageText = passageText.replace(highlightText, String.format("<u>%s</u>", highlightText));
                }
                else{
                    passageText = passageText.replace(highlightText, String.format("<font color='#f9c24d'>%s</font>", highlightText));
                }
            }

            // Each marker element for this question is replaced by a bold star in the primary
            // colour.
            matcher = Pattern.compile("<marker[^>]*uuid=\"" + questionUuid + "\"[^>]*></marker>").matcher(passageText);
            while (matcher.find()) {
                String markerText = matcher.group(0);
                // Only the low 24 bits of the colour are kept, as six hex digits. For example, an
                // opaque colour 0xFF3366CC gives "#3366CC".
                String primaryColor = String.format(Locale.US, "#%06X", 0xFFFFFF & ContextCompat.getColor(this, R.color.primary));
                // The format string has no placeholder, so the marker's own text is dropped and
                // only the star remains.
                passageText = passageText.replace(markerText, String.format("<font size=\"24\" color='" + primaryColor + "'><b>*</b></font> ", markerText));
            }

            // A non-empty intro is shown in italics, without trailing blank lines, followed by one
            // newline; otherwise the intro view is hidden.
            String passageIntro = passage.intro.getValue();
            if(passageIntro != null && !passageIntro.isEmpty()){
                container.findViewById(R.id.passage_intro).setVisibility(View.VISIBLE);
                //noinspection deprecation
                String text = noTrailingwhiteLines(Html.fromHtml("<i>" + passageIntro + "</i>")) + "\n";
                ((TextView) container.findViewById(R.id.passage_intro)).setText(text);
            }
            else{
                container.findViewById(R.id.passage_intro).setVisibility(View.GONE);
            }
            // A pair tag splits the passage into two parts. With exactly two parts, both titles
            // and the second text are shown; with any other count, only the first text is shown.
            String[] passages = passageText.split("<pair[^>]*></pair>");
            if(passages.length > 0){
                container.findViewById(R.id.passage1_container).setVisibility(View.VISIBLE);
                //noinspection deprecation
                ((TextView) container.findViewById(R.id.passage1_text)).setText(noTrailingwhiteLines(Html.fromHtml(passages[0].trim())));
            }
            // Only the first two parts are displayed.
            if(passages.length == 2){
                container.findViewById(R.id.passage1_title).setVisibility(View.VISIBLE);
                container.findViewById(R.id.passage2_title).setVisibility(View.VISIBLE);
                container.findViewById(R.id.passage2_container).setVisibility(View.VISIBLE);
                //noinspection deprecation
                ((TextView) container.findViewById(R.id.passage2_text)).setText(noTrailingwhiteLines(Html.fromHtml(passages[1].trim())));
            }
            else{
                container.findViewById(R.id.passage1_title).setVisibility(View.GONE);
                container.findViewById(R.id.passage2_title).setVisibility(View.GONE);
                container.findViewById(R.id.passage2_container).setVisibility(View.GONE);
            }

            // Passages without line numbers are ready at once. Numbered ones wait for the text
            // layout before counting lines.
            if(!isPassageLines(index)){
                stopLoaderCallback.done();
            }
            else{
                // Add lines to passage text
                container.findViewById(R.id.passage1_text).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The layout can change on each pass, so the numbers are redrawn every
                        // time and accepted only when two passes report the same line count.
                        addLinesNumbersToPassage((TextView) container.findViewById(R.id.passage1_lines), (TextView) container.findViewById(R.id.passage1_text), 1);
                        int numLines = ((TextView) container.findViewById(R.id.passage1_text)).getLineCount();
                        // Once the count is stable, the listener removes itself and the question
                        // gets its line references. The saved count is cleared, so the second part
                        // can use the same slot.
                        if(numLines > 0 && passageLineCount[index] != null && passageLineCount[index] == numLines){
                            container.findViewById(R.id.passage1_text).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if(passages.length > 0){
                                addLinesNumbersToQuestion(index, passages[0], (TextView) container.findViewById(R.id.passage1_text), 1, stopLoaderCallback);
                            }
                            passageLineCount[index] = null;
                            if(passages.length == 2){
                                // Numbering of the second part continues after the first part's
                                // line count. For example, a first part of 23 laid-out lines makes
                                // the second part start at 24.
                                final int startLine = numLines;
                                container.findViewById(R.id.passage2_text).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Same stable-count wait for the second part, whose line
                                        // references then end the passage step.
                                        addLinesNumbersToPassage((TextView) container.findViewById(R.id.passage2_lines), (TextView) container.findViewById(R.id.passage2_text), startLine + 1);
                                        int numLines = ((TextView) container.findViewById(R.id.passage2_text)).getLineCount();
                                        if(numLines > 0 && passageLineCount[index] != null && passageLineCount[index] == numLines){
                                            container.findViewById(R.id.passage2_text).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            addLinesNumbersToQuestion(index, passages[1], (TextView) container.findViewById(R.id.passage2_text), startLine + 1, stopLoaderCallback);
                                        }
                                        else{
                                            passageLineCount[index] = numLines;
                                        }
                                    }
                                });
                            }
                        }
                        else{
                            // The first pass only records the count; numbering is accepted on a
                            // later pass that sees the same count.
                            passageLineCount[index] = numLines;
                        }
                    }
                });
            }
            return;
        }

        // The page container is not built yet, so the whole step is tried again after 50 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPassage(index);
            }
        }, 50);
    }

    /**
     * Writes a line-number column next to a passage, one HTML line break per laid-out line. Blank
     * lines are skipped when counting, and every fifth counted line is labelled.
     */
    private void addLinesNumbersToPassage(TextView passageLines, TextView passageText, int startLine) {
        int lineCount = passageText.getLineCount();
        passageLines.setVisibility(View.VISIBLE);
        String passage2LinesText = "";
        int lineIndex = startLine;
        for(int i = 0; i < lineCount; i++) {
            int lineStartChar = passageText.getLayout().getLineStart(i);
            int lineEndChar = passageText.getLayout().getLineEnd(i);
            // Blank laid-out lines get a break with no number, so the column stays aligned with
            // the text without counting them.
            if(!TextUtils.isEmpty(passageText.getText().subSequence(lineStartChar, lineEndChar).toString().trim())){
                // For example, with startLine 1, the non-blank lines get 1, 2, 3 and so on, and
                // labels appear at 5, 10 and 15; starting at 24, the first label is on the second
                // non-blank line, 25.
                if(lineIndex % 5 == 0){
                    passage2LinesText += "Line " + lineIndex;
                }
                lineIndex += 1;
            }
            // Every laid-out line adds one break, numbered or not.
            passage2LinesText += "<br>";

        }
        //noinspection deprecation
        passageLines.setText(noTrailingwhiteLines(Html.fromHtml(passage2LinesText)));
    }

    /**
     * Removes trailing newline characters one by one, so the TextView does not end with empty
     * lines. Empty text is returned as it is.
     */
    private CharSequence noTrailingwhiteLines(CharSequence text) {

        while (text.length() > 0 && text.charAt(text.length()-1)=='\n') {
            text = text.subSequence(0, text.length()-1);
        }
        return text;
    }

    /**
     * Once the question page is ready, finds each associated-text element for this question and
     * works out which passage lines its text covers. It sends the result to the page through
     * setLinesText with the element's ref, then runs the callback.
     */
    protected void addLinesNumbersToQuestion(final int index, final String passageText, final TextView passageTextView, final int startLine, final Util.LtgCallback callback) {
        this.questionViews.get(index).isReady(new Util.LtgCallback() {
            @Override
            public void done() {
                String questionUuid = attempts.get(index).question_uuid.getValue();
                Document document = Jsoup.parse(passageText);
                // Selects elements whose uuid attribute ends with this question's uuid.
                Elements elements = document.select("associatedtext[uuid$=" + questionUuid + "]");
                for (Element element : elements) {
                    String elementText = Html.fromHtml(element.toString()).toString().trim();
                    // The element's plain text is found by its first occurrence in the plain text
                    // of the whole passage part. That offset is then compared with the TextView's
                    // line offsets.
                    int start = Html.fromHtml(document.toString()).toString().indexOf(elementText);
                    int end = start + elementText.length();
                    // Text not found, or empty text, gets no line reference.
                    if(start < 0 || end < 0 || start == end) continue;

                    String lineText = "";
                    int lineIndex = startLine;
                    for(int i = 0; i < passageTextView.getLineCount(); i++) {
                        int lineStartChar = passageTextView.getLayout().getLineStart(i);
                        int lineEndChar = passageTextView.getLayout().getLineEnd(i);
                        if(!TextUtils.isEmpty(passageTextView.getText().subSequence(lineStartChar, lineEndChar).toString().trim())){
                            if(start >= lineStartChar && end <= lineEndChar){
                                lineText = "line " + lineIndex;
                                break;
                            }
                            else if(start >= lineStartChar && start <= lineEndChar){
                                // The loop continues after the start line until the end line is
                                // found.
                                lineText = "lines " + lineIndex;
                            }
                            else if(end >= lineStartChar && (end <= lineEndChar || i == passageTextView.getLineCount()-1)){
                                // The last line also closes the range, so a span running past the
                                // end still gets an end number.
                                lineText += "-" + lineIndex;
                                break;
                            }
                            lineIndex += 1;
                        }
                    }

                    String ref = element.attr("ref");
                    // The ref and line text are inserted into the JavaScript call inside single
                    // quotes.
                    questionViews.get(index).runJsFunction(String.format("setLinesText('%s','%s')", ref, lineText));

                }
                callback.done();
            }
        });
    }

    /**
     * Slides the current passage off screen or back, over 600 ms, and switches the button icon.
     * Taps while an animation is running are ignored.
     */
    public void showHidePassage(View view){
        final View passageContainer = questionContainerViews.get(questionIndex).findViewById(R.id.passage_container);
        // A new slide starts only when no animation is attached or the last one has ended.
        if(passageContainer.getAnimation() == null || passageContainer.getAnimation().hasEnded()){

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            final boolean closing = isPassageOpen[questionIndex] != null && isPassageOpen[questionIndex];
            isPassageOpen[questionIndex] = !closing;
            ((FloatingActionButton) view).setImageResource(closing ? R.drawable.passage : R.drawable.answer_choice);
            // Closing moves right by the screen width; opening moves left by the same amount from
            // the off-screen position back to zero.
            int slideDistance = closing ? size.x : -size.x;

            TranslateAnimation animation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, slideDistance,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f);
            animation.setDuration(600);
            // The animation only moves pixels; fillAfter keeps the end frame until the listener
            // swaps it for a real translation.
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setAnimationListener(new Animation.AnimationListener() {
                // After the animation, it is cleared and the view's translation is set to the end
                // position, so touches land where the passage is drawn.
                public void onAnimationEnd(Animation animation) {
                    passageContainer.clearAnimation();
                    int i = closing ? size.x : 0;
                    passageContainer.setTranslationX(i);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationStart(Animation animation) {}
            });
            passageContainer.startAnimation(animation);
        }
    }

    /**
     * Toggles full screen by hiding or showing the action bar and animating the indicator bar's
     * height between zero and its cached height over 250 ms.
     */
    public void showHideFullScreen(View view){
        final ActionBar actionBar = getActionBar();
        if(actionBar != null){
            // Animate the container of the question size
            final FrameLayout indicatorBar = (FrameLayout) this.findViewById(R.id.indicator_bar);
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorBar.getLayoutParams();

            // The height is measured only once; after the first shrink the bar measures zero, so
            // later toggles rely on the cached value.
            this.indicatorBarHeight = this.indicatorBarHeight == 0 ? indicatorBar.getMeasuredHeight() : this.indicatorBarHeight;
            if(this.indicatorBarHeight > 0){
                final boolean toFullScreen = actionBar.isShowing();
                if(toFullScreen) actionBar.hide();
                else actionBar.show();
                boolean stretch = toFullScreen;
                // Going full screen animates from the cached height to 0, and returning animates
                // from 0 back to it.
                ValueAnimator anim = ValueAnimator.ofInt(stretch ? this.indicatorBarHeight : 0, stretch ? 0 : this.indicatorBarHeight);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        params.height = value;
                        indicatorBar.setLayoutParams(params);
                    }
                });
                anim.setDuration(250);
                anim.start();
                setImageButtonSelect((ImageButton) view, toFullScreen);
            }
            else{
                // If no height could be measured, the bar is reset to wrap its content and the
                // button is shown as unselected.
                params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                indicatorBar.setLayoutParams(params);
                setImageButtonSelect((ImageButton) view, false);
            }
        }
    }
    /**
     * Opens or closes the current question's answer bank with a slide. After it hides, the web
     * view padding is set to 0; after it shows, the padding is recomputed.
     */
    public void showHideAnswerBank(View view){
        final View answerBank = questionContainerViews.get(questionIndex).findViewById(R.id.answers_bank);
        boolean isOpen = isAnswersBankOpen[questionIndex];
        // The flag is flipped before the animation, so the padding listener already sees the new
        // state during it.
        isAnswersBankOpen[questionIndex] = !isOpen;
        if(isOpen){
            Util.hideToBottom(answerBank, new Util.LtgCallback() {
                @Override
                public void done() {
                    questionViews.get(questionIndex).setPadding(0);
                }
            });

        }
        else{
            Util.showFromBottom(answerBank, new Util.LtgCallback() {
                @Override
                public void done() {
                    questionViews.get(questionIndex).setPadding(getAnswerBankPaddingRequest(questionIndex));
                }
            });
        }
        setImageButtonSelect((ImageButton) view, !isOpen);
    }

    /**
     * Extra bottom padding, in the converted unit, that lets the question text scroll clear of the
     * open answer bank.
     */
    protected int getAnswerBankPaddingRequest(final int index) {
        int answerBankHeight = questionContainerViews.get(index).findViewById(R.id.answers_bank).getHeight();
        int questionTextHeight = questionViews.get(index).getWebView().getHeight();
        int questionViewHeight = questionContainerViews.get(questionIndex).getHeight();
        // For example, a 300-pixel bank, 900-pixel web view and 1000-pixel page give 300 + 900 -
        // 1000 = 200. The result is clamped between 0 and the bank height, then divided by
        // Util.convertToPixels(1).
        int paddingRequest = answerBankHeight + questionTextHeight - questionViewHeight;
        if(paddingRequest < 0) paddingRequest = 0;
        if(paddingRequest > answerBankHeight) paddingRequest = answerBankHeight;
        // The page height is read from the current question's container even when another index is
        // padded; pages share the same size in the pager.
        return paddingRequest/Util.convertToPixels(1);
    }

    /**
     * On each move, closes the x-ray panel, resets the hint button, and shows the button only if
     * the fragment has a keyword for the new question.
     */
    protected void updateXraySection(){
        boolean haveKeyword;
        if(isHaveXray() && this.xrayFragment != null){
            this.xrayFragment.close();
            this.setImageButtonSelect(R.id.hint_button, false);
            haveKeyword = this.xrayFragment.haveKeyword(questionIndex);
            this.setImageButtonVisible(R.id.hint_button, haveKeyword);
        }
    }

    /**
     * The bank button is shown only for answer-bank questions, and tinted as selected while that
     * question's bank is open.
     */
    protected void updateAnswerBankSection() {
        boolean isHaveAnswerBank = isAnswersBank(questionIndex);
        this.setImageButtonVisible(R.id.options_button, isHaveAnswerBank);
        if(isHaveAnswerBank){
            final boolean answersBankOpen = isAnswersBankOpen[questionIndex];
            this.setImageButtonSelect(R.id.options_button, answersBankOpen);
        }
    }

    /**
     * Pauses the clock, unless the calculator was just launched, and pauses every web view.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Opening the calculator keeps the clock running once
        if(!isCalculatorOpened){
            this.isPaused = true;
        }
        else{
            isCalculatorOpened = false;
        }

        // Null checks guard views that are not built yet when the activity pauses early.
        if(this.questionViews != null){
            for (QuestionView view: this.questionViews){
                if(view != null && view.getWebView()!=null)
                    view.getWebView().onPause();
            }
        }
    }

    /**
     * Resumes every web view and lets the clock count again.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.isPaused = false;

        if(this.questionViews != null){
            for (QuestionView view: this.questionViews){
                if(view != null && view.getWebView()!=null)
                    view.getWebView().onResume();
            }
        }
    }

    /**
     * Flushes bookmark changes made during the session and cancels the pending clock tick.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        BookmarkedQuestion.table.flush();
        handler.removeCallbacks(attemptDurationClock);
    }

    /**
     * Back opens the end dialog when it is not showing; back while it shows falls through to the
     * default handling.
     */
    @Override
    public void onBackPressed(){
        // The dialog is anchored to the parent of the home view, as in onOptionsItemSelected.
        if(this.endDialog != null && !this.endDialog.isShowing())
            this.endDialog.show((View) findViewById(android.R.id.home).getParent());
        else
            super.onBackPressed();
    }

    /**
     * Only when swiping is off does the right button depend on an answer. Disabling happens at
     * once; enabling is posted, so it runs after the work of the current message.
     */
    protected void allowSubmit(boolean isEnabled) {
        if(!isPracticeCanSwipe()){
            if(!isEnabled)
                this.setImageButtonEnable(R.id.practice_right_button, false);
            else {
                // The posted call runs after updateBottomNavigation and the other steps of the
                // same message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageButtonEnable(R.id.practice_right_button, true);
                    }
                });
            }
        }
    }

    /**
     * Moves one page back. On the first page, it only disables the left button.
     */
    public void goToLeftQuestion(View view) {
        if(questionIndex > 0){
            LtgViewPager LtgViewPager = (LtgViewPager) findViewById(R.id.practice_questions_pager);
            LtgViewPager.setCurrentItem(questionIndex - 1);
        }
        else{
            setImageButtonEnable((ImageButton) view, false);
        }
    }

    /**
     * Scores every open attempt and stores the session on a background thread behind a loading
     * dialog, then opens the recap screen. The flag makes a second call do nothing.
     */
    public void finishPractice(){
        if(!isPracticeFinished){
            this.isPracticeFinished = true;
            // The current discrete field is normalised before scoring, as when the page is left.
            updateBeforeGoNextQuestion(questionIndex);

            showCalculatingDialog();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (int i=0; i<attempts.size(); i++){
                        Attempt currentAttempt = attempts.get(i);
                        // Attempts never scored have a null is_answered. The current attempt is
                        // scored again because its page was never left.
                        if(currentAttempt.is_answered.getValue() == null || i == PracticeQuestionsActivity.this.questionIndex){
                            finishAttempt(currentAttempt);
                        }
                    }
                    updateUserProgress();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The recap opens after the loader's dismiss animation when a loader exists
                    // and the activity is still running; otherwise it opens at once.
                    if(calculatingLoader != null && !PracticeQuestionsActivity.this.isFinishing()){
                        calculatingLoader.dismiss(true, new LoaderDialog.LoaderDialogListener() {
                            @Override
                            public void onDismissed() {
                                goToNextPage();
                            }
                        });
                    }
                    else{
                        goToNextPage();
                    }
                }
            }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Shows the calculating loader. An IllegalStateException, which the support fragment manager
     * throws once state is saved, is caught and ignored, and the finish flow continues.
     */
    protected void showCalculatingDialog() {
        try{
            calculatingLoader = LoaderDialog.newInstance(getResources().getString(R.string.calculating));
            calculatingLoader.show(getSupportFragmentManager(), "calculate practice score");
        } catch (IllegalStateException ignored){}
    }

    /**
     * Scores one attempt and marks it answered or skipped. A single answer, a set of picks, a
     * fraction or a discrete number each count as answered; with none of them the attempt is
     * skipped. The client date is stamped every time.
     */
    protected void finishAttempt(Attempt attempt){
        boolean isSkipped = true;
        attempt.client_creation_date.set(Util.getUtcDate());
        // A single stored answer copies that choice's correctness.
        if(attempt.answer.getId() != null){
            attempt.is_correct.set(attempt.answer.get().is_correct.getValue());
            isSkipped = false;
        }
        Question question = attempt.question.get();
        if(attempt.answers.getIds().size() > 0){

            // For multi-pick types, the attempt is correct only if the picks equal the set of
            // correct choices. With correct {A, C}, picking {A, C} passes, while {A} or {A, B, C}
            // fails.
            if(isAnswersBank(question) ||
                    question.type.getValue() == Question.QuestionType.MultipleChoiceSelectOneOrMore.ordinal() ||
                    question.type.getValue() == Question.QuestionType.Paired.ordinal()){
                List<Choice> choices = choicesArrays.get(attempts.indexOf(attempt));
                List<String> selectedChoicesIds = attempt.answers.getIds();
                attempt.is_correct.set(true);
                for (Choice choice: choices) {
                    if((choice.is_correct.getValue() && !selectedChoicesIds.contains(choice.getIdValue())) ||
                            (!choice.is_correct.getValue() && selectedChoicesIds.contains(choice.getIdValue()))){
                        attempt.is_correct.set(false);
                        break;
                    }
                }
            }
            else{
                // Other types with a list use the first stored choice, which selectAnswer keeps as
                // the only one.
                attempt.is_correct.set(attempt.answers.getAll().get(0).is_correct.getValue());
            }
            isSkipped = false;
        }
        // Numeric answers are compared as numbers against each comma-separated accepted answer,
        // after every "{} " is removed from the answer text.
        if(isNumericEntry(question) && !TextUtils.isEmpty(attempt.open_answer.getValue())){
            Question.AnswerType answerType = Util.getEnumValue(Question.AnswerType.class, question.answer_type.getValue());
            // A fraction counts only with two non-empty parts and a numerator that has at least
            // one character besides the minus. For example, "3/" splits into one part and is
            // treated as skipped.
            if(answerType == Question.AnswerType.Fraction && attempt.open_answer.getValue().replaceAll("\\s+","").split("/").length == 2
                    && !attempt.open_answer.getValue().replaceAll("\\s+","").split("/")[0].replace("-", "").isEmpty()){
                attempt.is_correct.set(false);
                // Fractions are compared by value, so "2/4" matches an accepted "1/2", since both
                // give 0.5.
                String answers = question.answer.getValue().replaceAll("\\{\\} ", "");
                String[] split = answers.split(",");
                for (String answer: split) {
                    String[] questionAnswerArray = answer.trim().split("/");
                    String[] attemptAnswerArray = attempt.open_answer.getValue().split("/");
                    Double questionAnswer = Double.parseDouble(questionAnswerArray[0]) / Double.parseDouble(questionAnswerArray[1]);
                    Double attemptAnswer = Double.parseDouble(attemptAnswerArray[0]) / Double.parseDouble(attemptAnswerArray[1]);
                    if(questionAnswer.equals(attemptAnswer)){
                        attempt.is_correct.set(true);
                        break;
                    }
                }
                isSkipped = false;
            }
            else if(answerType == Question.AnswerType.Discrete && !attempt.open_answer.getValue().equals("-")){
                // A lone "-" is treated as no answer. Otherwise "12.0" matches an accepted "12",
                // because both parse to the same double.
                attempt.is_correct.set(false);
                String answers = question.answer.getValue().replaceAll("\\{\\} ", "");
                String[] split = answers.split(",");
                for (String answer: split) {
                    Double questionAnswer = Double.parseDouble(answer.trim());
                    // The attempt string is parsed once per accepted answer; the first match ends
                    // the loop.
                    Double attemptAnswer = Double.parseDouble(attempt.open_answer.getValue());
                    if(questionAnswer.equals(attemptAnswer)){
                        attempt.is_correct.set(true);
                        break;
                    }
                }
                isSkipped = false;
            }
        }
        // Skipped attempts are marked unanswered, and incorrect too when the resource says
        // skipping counts as wrong.
        if(isSkipped){
            attempt.is_answered.set(false);
            if(getResources().getBoolean(R.bool.ltg_property_skip_is_incorrect))
                attempt.is_correct.set(false);
        }
        else{
            attempt.is_answered.set(true);
            // An answered attempt with zero seconds is given 1 second, so any answer has a
            // non-zero time.
            if(attempt.duration.getValue() == 0) attempt.duration.set(1);
        }
    }

    /**
     * Schedules the next one-second tick for this attempt. A tick adds one second to the attempt
     * and takes one from the remaining total, but only while the countdown is done, the activity
     * is not paused and the question is ready. It then schedules itself again.
     */
    protected void promoteAttemptDurationClock(final Attempt attempt) {
        // Removing the old tick first keeps exactly one clock running, for the current attempt.
        handler.removeCallbacks(attemptDurationClock);
        attemptDurationClock = new Runnable() {
            @Override
            public void run() {
                // The chain ends once the practice is finished or another question is current, so
                // time is never charged to a page that was left.
                if(isPracticeFinished || questionIndex != attempts.indexOf(attempt)) return;
                // Ticks that fail the check still reschedule, so counting resumes by itself, for
                // example when loading ends.
                if(isCountdownFinished() && !isPaused && isQuestionReady(questionIndex)){
                    attempt.duration.set(attempt.duration.getValue() + 1);
                    totalDurationRemained = totalDurationRemained - 1;
                    showTotalDuration(actionBarMenu);
                }
                promoteAttemptDurationClock(attempt);
            }
        };
        // The tick runs one second after scheduling, so a page shown for under a second adds
        // nothing.
        handler.postDelayed(attemptDurationClock, 1000);
    }

    /**
     * True only when the web view is loaded, MathJax has ended, and the passage step is marked
     * ready; a null flag counts as not ready.
     */
    protected boolean isQuestionReady(int index) {
        return this.questionViews.get(index).isReady() && this.isMathJaxReady[index] != null && this.isMathJaxReady[index] && this.isPassageReady[index] != null && this.isPassageReady[index];
    }

    /**
     * Opens the recap for this session's UUID and finishes this activity, so back does not return
     * to the finished practice.
     */
    protected void goToNextPage() {
        Intent intent = new Intent(this, PracticeRecapActivity.class);
        // Every attempt shares the session UUID set in createAttempts, so the first attempt's
        // value stands for the session.
        intent.putExtra("extra_session_uuid", attempts.get(0).source_session_uuid.getValue());
        startActivity(intent);
        finish();
    }

    /**
     * Stores the finished session. With adaptive mode on, each attempt gets its pks value and
     * unlikely results are reported, then the session's stored rows are removed before the final
     * add. Eliminations, user progress and the question set's completed flag follow.
     */
    protected void updateUserProgress() {
        if(LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_adaptive)){
            // Adaptive mode first adds the attempts with the false argument, then reads the pks
            // map from the adaptive manager.
            Attempt.table.addAll(attempts, false);
            Map<String, Double> pksMap = AdaptiveManager.getInstance().getQuestionToPksMap();
            for (Attempt attempt : attempts) {
                Double pks = pksMap.get(attempt.question_uuid.getValue());
                if(pks != null){
                    attempt.pks.set(pks.toString());
                    if(attempt.is_answered.getValue()){
                        // An answered attempt is reported when pks is below 0.25 and the answer is
                        // correct, or above 0.9 and it is wrong.
                        if( (pks < 0.25 && attempt.is_correct.getValue()) || (pks > 0.9 && !attempt.is_correct.getValue())){
                            new AnalyticsEvent("Odd PKS")
                                    .set("Question uuid",attempt.question_uuid.getValue())
                                    .send();
                        }
                    }
                }
            }
            // Rows with this session UUID are removed before the add below.
            String sessionUuid = attempts.get(0).source_session_uuid.getValue();
            Attempt.table.removeBy(Attempt.properties.source_session_uuid, sessionUuid);
        }
        // This add runs in every mode and is flushed after the user progress update.
        Attempt.table.addAll(attempts);
        Elimination.table.addAll(eliminations, false);

        getUserProgress().update();
        Attempt.table.flush();
        // Marks the question set as completed, reusing the first stored activity row when there is
        // one, then flushes and updates the lesson progress.
        if(questionSet != null){
            List<UserQuestionSetActivity> activities = UserQuestionSetActivity.table.getBy(questionSet);
            UserQuestionSetActivity activity;
            if(activities.isEmpty()){
                activity = new UserQuestionSetActivity();
            }
            else{
                activity = activities.get(0);
            }
            activity.isCompleted.set(true);
            activity.deviceUuid.set(LtgApp.ANDROID_UID);
            activity.clientCreationDate.set(Util.getUtcDate());
            UserQuestionSetActivity.table.add(activity);
            UserQuestionSetActivity.table.flush();
            UserProgress.getInstance().updateLessonActivity(questionSet.lesson.get());
        }
    }

    /**
     * Builds the end dialog with three buttons: resume only closes it, quit leaves without
     * storing, and submit runs finishPractice.
     */
    protected void initEndDialog(){
        this.endDialog = new SelectorDialog(this);
        Button resumeButton = this.endDialog.createDailogButton();
        resumeButton.setText(getResources().getString(R.string.resume_practice));
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.dismiss();
            }
        });
        Button quitButton = this.endDialog.createDailogButton();
        quitButton.setText(getResources().getString(R.string.quit_practice));
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quit button is disabled at once, so a second tap cannot run the quit steps
                // again.
                v.setEnabled(false);
                endDialog.dismiss();
                sendEndQuiteEvent();
                quitPractice();
            }
        });
        Button submitButton = this.endDialog.createDailogButton();
        submitButton.setText(getResources().getString(R.string.submit));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDialog.dismiss();
                sendEndSubmitEvent();
                finishPractice();
            }
        });
    }

    protected void sendEndSubmitEvent() {
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Submit Set").send();
    }

    protected void sendEndQuiteEvent() {
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Quit Set").send();
    }

    /**
     * Sets the finish flag, so the pending clock tick stops rescheduling, and closes the activity
     * without storing the attempts.
     */
    protected void quitPractice() {
        this.isPracticeFinished = true;
        finish();
    }

    /**
     * Shows the absolute remaining time as minutes and seconds. For example, 525 seconds gives
     * "08:45", and -75 gives "01:15".
     */
    protected void showTotalDuration(Menu menu) {
        // The absolute value is used so overtime shows without a minus sign; the red icon below
        // marks it.
        int absTotalDurationRemained = Math.abs(totalDurationRemained);
        String durationString =
                String.format(Locale.US, "%02d" ,(absTotalDurationRemained /60)) + ":"+
                        String.format(Locale.US, "%02d" ,(absTotalDurationRemained %60));
        menu.findItem(R.id.practice_duration).setTitle(durationString);
        // Once the time is negative, the same text is also drawn as a red icon on the duration
        // item.
        if(totalDurationRemained < 0) {
            TextDrawable textDrawable = new TextDrawable();
            textDrawable.setMargins(Util.convertToPixels(-2), Util.convertToPixels(7));
            textDrawable.setText(durationString);
            textDrawable.setSize(Util.convertToPixels(18));
            textDrawable.setColor(ContextCompat.getColor(this, R.color.red));
            menu.findItem(R.id.practice_duration).setIcon(textDrawable);
        }
    }

    /**
     * Sets the bookmark icon and checked state from whether BookmarkedQuestion.table.getBy returns
     * any row for the current question.
     */
    protected void showIfBookmarked() {
        Question currentQuestion = attempts.get(questionIndex).question.get();
        // The check looks only at the row count.
        boolean isBookmarked = BookmarkedQuestion.table.getBy(currentQuestion).size() != 0;
        if (isBookmarked){
            actionBarMenu.findItem(R.id.bookmark).setIcon(bookmarkChosen);
        } else {
            actionBarMenu.findItem(R.id.bookmark).setIcon(bookmark);
        }
        actionBarMenu.findItem(R.id.bookmark).setChecked(isBookmarked);
    }

    /**
     * Bookmarks the current question by updating its first stored row, or adding a new one, with
     * the date and device. It then shows a toast and sends two analytics events; bookmark changes
     * are flushed in onDestroy.
     */
    public void bookmarkQuestion() {
        Question currentQuestion = attempts.get(questionIndex).question.get();
        List<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);
        // An existing row is saved with is_bookmarked set to true, so a question gets a new row
        // only the first time it is bookmarked.
        if(bookmarkedQuestions.size() > 0){
            BookmarkedQuestion bookmarkedQuestion = bookmarkedQuestions.get(0);
            bookmarkedQuestion.is_bookmarked.set(true);
            bookmarkedQuestion.client_creation_date.set(Util.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.save(bookmarkedQuestion);
        }
        else{
            BookmarkedQuestion bookmarkedQuestion = new BookmarkedQuestion(currentQuestion);
            bookmarkedQuestion.is_bookmarked.set(true);
            bookmarkedQuestion.client_creation_date.set(Util.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.add(bookmarkedQuestion);
        }

        Toast.makeText(this, getResources().getString(R.string.adding_to_bookmarks), Toast.LENGTH_SHORT).show();
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Bookmark").send();
        // Analytics
        String activityName = this instanceof PracticeReviewActivity ? "Review" : "Practice";
        // The Activity property depends on whether this instance is the checked subclass. The
        // Source property is the question's source type as an enum name.
        new AnalyticsEvent("BookmarkTap").
                set("Action", "Bookmark").
                set("Activity", activityName).
                set("Source", Util.getEnumValue(Question.SourceType.class, currentQuestion.source_type.getValue()).toString()).
                send();
    }

    /**
     * Clears the bookmark on the first stored row for the current question, if there is one, and
     * sends the same analytics as bookmarking.
     */
    public void unbookmarkQuestion() {
        Question currentQuestion = attempts.get(questionIndex).question.get();
        List<BookmarkedQuestion> bookmarkedQuestions = BookmarkedQuestion.table.getBy(currentQuestion);
        // A question without a row is left as it is; only the analytics are sent.
        if(bookmarkedQuestions.size() > 0){
            BookmarkedQuestion bookmarkedQuestion = bookmarkedQuestions.get(0);
            bookmarkedQuestion.is_bookmarked.set(false);
            bookmarkedQuestion.client_creation_date.set(Util.getUtcDate());
            bookmarkedQuestion.device_uuid.set(LtgApp.ANDROID_UID);
            BookmarkedQuestion.table.save(bookmarkedQuestion);
        }
        // Analytics are sent whether or not a row was changed.
        new AnalyticsEvent("Questions Buttons").set("Button Type", "Unbookmark").send();
        // Analytics
        String activityName = this instanceof PracticeReviewActivity ? "Review" : "Practice";
        new AnalyticsEvent("BookmarkTap").
                set("Action", "Unbookmark").
                set("Activity", activityName).
                set("Source", Util.getEnumValue(Question.SourceType.class, currentQuestion.source_type.getValue()).toString()).
                send();
    }

    /**
     * Hides a question's loader once it is fully ready. It is called after the web view loads,
     * after the passage step and after MathJax ends, so whichever finishes last hides it.
     */
    protected void tryStopLoader(int index) {
        if(isQuestionReady(index)){
            questionContainerViews.get(index).findViewById(R.id.question_loader).setVisibility(View.GONE);

            // onPracticeStart runs for the first question that becomes ready, and only that once.
            if(!isPracticeStart){
                isPracticeStart = true;
                onPracticeStart();
            }

        }
    }

    /**
     * Turns on scrollbar fading for the progress strip once the first question is ready.
     */
    protected void onPracticeStart(){
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        horizontalScrollView.setScrollbarFadingEnabled(true);
        horizontalScrollView.invalidate();
    }

    /**
     * Shows the loader of a question leaving the loaded window.
     */
    protected void startLoader(int index) {
        // The size check skips indexes whose containers do not exist yet.
        if(questionContainerViews.size() > index){
            questionContainerViews.get(index).findViewById(R.id.question_loader).setVisibility(View.VISIBLE);
        }
    }

    protected boolean isHavePassage(int index) {
        return isHavePassage(attempts.get(index).question.get());
    }

    /**
     * A question gets the slide-over passage only when the resource flag allows it, its section
     * uuid differs from the fixed string, its passage exists with a non-blank body, and it is not
     * a select-in-passage question.
     */
    protected boolean isHavePassage(Question question) {
        Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, question.type.getValue());
        // All conditions are joined with && in order, so the passage body is only read after the
        // null check on the passage.
        return LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_passage_hide_question) &&
                !question.section.get().uuid.getValue().equals("fb17a01e671640bb86c41a6a436f0a") &&
                question.passage.getValue() != null &&
                !TextUtils.isEmpty(question.passage.get().body.getValue().trim()) &&
                questionType != Question.QuestionType.SelectInPassage;
    }

    protected boolean isPassageLines(int index) {
        return isPassageLines(attempts.get(index).question.get());
    }

    /**
     * Line numbering needs a passage with is_line_numbers set.
     */
    protected boolean isPassageLines(Question question) {
        return question.passage.getValue() != null && question.passage.get().is_line_numbers.getValue();
    }

    protected boolean isAnswersBank(int index){
        return isAnswersBank(attempts.get(index).question.get());
    }

    /**
     * Only the three blank types use the answer bank.
     */
    protected boolean isAnswersBank(Question question){
        Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, question.type.getValue());
        return questionType == Question.QuestionType.Blank1 || questionType == Question.QuestionType.Blank2 || questionType == Question.QuestionType.Blank3;
    }

    protected boolean isNumericEntry(int index){
        return isNumericEntry(attempts.get(index).question.get());
    }

    /**
     * The stored type is an int compared with the enum ordinal, so the enum order must match the
     * stored values.
     */
    protected boolean isNumericEntry(Question question){
        return question.type.getValue() == Question.QuestionType.NumericEntry.ordinal();
    }

    protected boolean isSelectInPassage(int index){
        return isSelectInPassage(attempts.get(index).question.get());
    }

    protected boolean isSelectInPassage(Question question){
        return question.type.getValue() == Question.QuestionType.SelectInPassage.ordinal();
    }

    protected void setImageButtonVisible(int buttonId, boolean isVisible){
        setImageButtonVisible((ImageButton) findViewById(buttonId), isVisible);
    }

    protected void setImageButtonEnable(int buttonId, boolean isEnable){
        setImageButtonEnable((ImageButton) findViewById(buttonId), isEnable);
    }

    protected void setImageButtonSelect(int buttonId, boolean isSelect){
        setImageButtonSelect((ImageButton) findViewById(buttonId), isSelect);
    }

    /**
     * Fades a button in or out over 300 ms and sets its visibility. Nothing happens when it is
     * already in the asked state.
     */
    protected void setImageButtonVisible(ImageButton imageButton, boolean isVisible){
        // Without this check, every refresh would replay the fade on buttons that did not change.
        if( (isVisible && imageButton.getVisibility() != View.VISIBLE) ||
                (!isVisible && imageButton.getVisibility() != View.GONE) ){
            // Fades from 0 to 1 when showing, and from 1 to 0 when hiding.
            AlphaAnimation animation = new AlphaAnimation(isVisible ? 0f : 1f, !isVisible ? 0f : 1f);
            animation.setDuration(300);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            imageButton.startAnimation(animation);
            imageButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Enables or disables a button and tints it dark or light gray to match.
     */
    protected void setImageButtonEnable(ImageButton imageButton, boolean isEnable){
        imageButton.setEnabled(isEnable);
        int color = ContextCompat.getColor(this, isEnable ? R.color.darken : R.color.light_gray);
        imageButton.setColorFilter(color);
    }

    /**
     * Tints a button sky when selected and dark otherwise; the enabled state is not changed.
     */
    protected void setImageButtonSelect(ImageButton imageButton, boolean isSelect){
        int color = ContextCompat.getColor(this, isSelect ? R.color.sky : R.color.darken);
        imageButton.setColorFilter(color);
    }

    // A PagerAdapter that provides the questions's views
    public class QuestionViewPagerAdapter extends PagerAdapter {

        public QuestionViewPagerAdapter() {
            super();
        }

        @Override
        public int getCount() {
            // One page per question view.
            return PracticeQuestionsActivity.this.questionViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Returns the container prebuilt in initQuestionViewPager instead of inflating one, so
            // a page keeps its number fields and bank picks while the pager reattaches it.
            View questionView = PracticeQuestionsActivity.this.questionContainerViews.get(position);
            collection.addView(questionView, 0);
            return questionView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, final int position, Object object) {
            // The pager calls this for the current page on each update, so the web view call
            // repeats for that page.
            PracticeQuestionsActivity.this.questionViews.get(position).getWebView().applyAfterMoveFix();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the container; it stays in questionContainerViews for the next
            // instantiateItem.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returns no adapter state; pages are rebuilt from the activity's lists.
            return null;
        }
    }

    // QuestionsJsInterface should exposed all js interface methods to control the question
    public class QuestionJsInterface implements QuestionView.IQuestionsJsInterface {
        /**
         * Fixed index of the question this interface serves; it is used for attempts, views and
         * flags even when another page is current.
         */
        protected int index;

        public QuestionJsInterface(int index) {
            this.index = index;
        }

        @Override
        public void startSwipeAnswer() {
        }

        @Override
        public void endSwipeAnswer() {
        }

        @Override
        public void startLongPress() {
            // Scrolling is disabled during a long press on the page and enabled again when it
            // ends.
            LtgScrollView scroller = (LtgScrollView) questionContainerViews.get(index).findViewById(R.id.question_scroller);
            scroller.setScrollingEnabled(false);
        }

        @Override
        public void endLongPress(){
            LtgScrollView scroller = (LtgScrollView) questionContainerViews.get(index).findViewById(R.id.question_scroller);
            scroller.setScrollingEnabled(true);
        }

        @Override
        public void showMessage(String message){
            Log.e("Ready4", "JavaScript message (question - "+index+"): " + message);
        }

        /**
         * Stores a tapped choice by question type. Multi-pick toggles it within the maximum,
         * paired keeps one pick per half, and any other type keeps a single pick. The page marks
         * and submit state are updated to match.
         */
        @Override
        public void selectAnswer(String choiceId){
            Attempt currentAttempt = attempts.get(index);
            Question question = currentAttempt.question.get();
            final QuestionView currentQuestionView = questionViews.get(index);

            Question.QuestionType questionType = Util.getEnumValue(Question.QuestionType.class, question.type.getValue());
            // Tapping a picked choice removes it and enables all choices again. Tapping a new one
            // adds it, and reaching the maximum disables the rest; with a maximum of 2, picking A
            // and C disables B and D.
            if(questionType == Question.QuestionType.MultipleChoiceSelectOneOrMore){
                List<Choice> choices = choicesArrays.get(index);
                // The toggle is decided by whether the id is already stored.
                if(currentAttempt.answers.getIds().size() > 0 && currentAttempt.answers.getIds().contains(choiceId)){
                    currentQuestionView.markAnswer(choiceId, false);
                    currentAttempt.answers.removeId(choiceId);
                    for (Choice choice: choices) {
                        currentQuestionView.setDisabled(choice.getIdValue(), false);
                    }
                }
                else{
                    // The maximum comes from the question's meta. Disabled choices keep further
                    // picks from passing it.
                    int maxSelectable = QuestionMeta.get(question).max_selectable_answers.getValue();
                    currentAttempt.answers.addId(choiceId);
                    currentQuestionView.markAnswer(choiceId, true);
                    if(currentAttempt.answers.getIds().size() == maxSelectable){
                        List<String> selectedChoices = currentAttempt.answers.getIds();
                        for (Choice choice: choices) {
                            if(!selectedChoices.contains(choice.getIdValue())){
                                currentQuestionView.setDisabled(choice.getIdValue(), true);
                            }
                        }
                    }
                }

                // Submit is allowed while at least one choice is picked.
                allowSubmit(currentAttempt.answers.getIds().size() > 0);
            }
            else if(questionType == Question.QuestionType.Paired){
                // The first half of the choices belongs to part one and the second half to part
                // two; with 6 choices, indices 0-2 and 3-5. The loop finds which half the tap is
                // in and the current pick in each half.
                boolean isFirstQuestion = false;
                String prevChoiceId1 = null;
                String prevChoiceId2 = null;
                List<Choice> choices = choicesArrays.get(index);
                for (int i=0; i<choices.size(); i++) {
                    Choice choice = choices.get(i);
                    // The half size uses integer division, the same split the choices were laid
                    // out with.
                    if(i < choices.size()/2){
                        if(choice.getIdValue().equals(choiceId)) isFirstQuestion = true;
                        if(currentAttempt.answers.getIds().size() > 0 && currentAttempt.answers.getIds().contains(choice.getIdValue())){
                            prevChoiceId1 = choice.getIdValue();
                        }
                    }
                    else{
                        if(currentAttempt.answers.getIds().size() > 0 && currentAttempt.answers.getIds().contains(choice.getIdValue())){
                            prevChoiceId2 = choice.getIdValue();
                        }
                    }
                }
                // A new pick in part one replaces the old one there. If part two has no pick yet,
                // only this id is stored; otherwise both are stored and submit is allowed.
                if(isFirstQuestion){
                    // Tapping the pick already made does nothing.
                    if(prevChoiceId1 == null || !prevChoiceId1.equals(choiceId)){
                        currentQuestionView.markAnswer(prevChoiceId1, false);
                        currentQuestionView.markAnswer(choiceId, true);
                        // setId replaces the whole list, so the only stored id is the one just
                        // tapped until both halves have a pick.
                        if(prevChoiceId2 == null){
                            currentAttempt.answers.setId(choiceId);
                        }
                        else{
                            currentAttempt.answers.setAllIds(Arrays.asList(choiceId, prevChoiceId2));
                            allowSubmit(true);
                        }
                    }
                }
                else{
                    if(prevChoiceId2 == null || !prevChoiceId2.equals(choiceId)){
                        currentQuestionView.markAnswer(prevChoiceId2, false);
                        currentQuestionView.markAnswer(choiceId, true);
                        if(prevChoiceId1 == null){
                            currentAttempt.answers.setId(choiceId);
                        }
                        else{
                            currentAttempt.answers.setAllIds(Arrays.asList(choiceId, prevChoiceId1));
                            allowSubmit(true);
                        }
                    }
                }
            }
            else{
                // The resource decides whether a single pick is stored as the only id of the
                // answers list or in the answer field; finishAttempt scores both. Re-tapping the
                // same choice changes nothing.
                if (LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_practice_attempt_answers)){
                    String prevChoiceId = currentAttempt.answers.getIds().size() > 0 ? currentAttempt.answers.getIds().get(0) : null;
                    // A different choice replaces the previous one and moves the mark to it.
                    if(prevChoiceId == null || !prevChoiceId.equals(choiceId)){
                        currentAttempt.answers.setId(choiceId);
                        currentQuestionView.markAnswer(prevChoiceId, false);
                        currentQuestionView.markAnswer(choiceId, true);
                        allowSubmit(true);
                    }
                }
                else{
                    // Same rule, stored in the single answer field instead of the list.
                    String prevChoiceId = currentAttempt.answer.getId();
                    if(prevChoiceId == null || !prevChoiceId.equals(choiceId)){
                        currentAttempt.answer.setId(choiceId);
                        currentQuestionView.markAnswer(prevChoiceId, false);
                        currentQuestionView.markAnswer(choiceId, true);
                        allowSubmit(true);
                    }
                }
            }
        }

        /**
         * MathJax in the page reports "begin" and "end" in any letter case. Between them the
         * question is not ready, and 300 ms after "end" the loader is checked again.
         */
        @Override
        public void mathjaxMessage(String message) {
            // Other messages are ignored.
            if(message.toLowerCase(Locale.ENGLISH).equals("begin")){
                isMathJaxReady[index] = false;
            }
            else if(message.toLowerCase(Locale.ENGLISH).equals("end")){
                isMathJaxReady[index] = true;
                // The short delay gives the rendering a moment to finish before the ready check.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryStopLoader(index);
                    }
                }, 300);
            }
        }

        /**
         * Records an elimination with the session, the choice and the seconds spent so far, then
         * shows the reinstate hint one second later. Nothing is recorded when elimination is off.
         */
        @Override
        public void eliminateAnswer(String choiceId){
            if(isCanEliminate()){
                Attempt currentAttempt = attempts.get(index);
                String sessionUuid = currentAttempt.source_session_uuid.getValue();
                Question question = currentAttempt.question.get();
                // The time is the attempt's duration at the moment of the action, in whole
                // seconds.
                final int time = currentAttempt.duration.getValue();
                Elimination elimination = new Elimination(question);
                elimination.sessionUuid.set(sessionUuid);
                elimination.isReinstate.set(false);
                elimination.choice.setId(choiceId);
                elimination.time.set(time);
                eliminations.add(elimination);

                // The hint is posted on the main looper, since this callback comes from the page's
                // JavaScript.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new InstructionsPopup().show(getSupportFragmentManager(), InstructionsPopup.Instruction.REINSTATE);
                    }
                }, 1000);
            }
        }

        @Override
        public void reinstateAnswer(String answer) {
            if(isCanEliminate()){
                eliminateAnswer(answer);
                // eliminateAnswer has just appended its record, so the last element is the one to
                // flag.
                eliminations.get(eliminations.size() - 1).isReinstate.set(true);
            }
        }

        @Override
        public void goToFlashcards(){
        }

        /**
         * Removes a data-URL prefix up to ";base64,", decodes the image, and shows it in a dialog
         * one second later.
         */
        @Override
        public void openImageDialog(String imageBase64) {
            // replaceFirst strips only the first prefix match; a string without a prefix is
            // decoded as it is.
            final byte[] decodedString = Base64.decode(imageBase64.replaceFirst("data:.*;base64,",""), Base64.DEFAULT);
            final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            // This Handler is created on the thread that calls the JavaScript interface.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ImageDialog(decodedByte).show(getSupportFragmentManager(), "image");
                }
            }, 1000);
        }
    }

}
