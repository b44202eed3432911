/*
 * Runs the school matcher as a paged questionnaire. The page order comes from one of three
 * resource arrays, chosen by the TweakManager setting. After inflation, pages and questions are
 * added or removed based on the user's country code, resource flags and earlier answers. Answers
 * reported through onAnswerEvent record events and points, then either auto-advance after a delay
 * or reveal the next button, which confirms the page and moves forward or submits.
 * navigationEnabled is shared by the back and next handlers and blocks them while the pager
 * scrolls. submit flushes user data and finishes with result 53 after a 3000 ms loader.
 */
package com.EvmeVan.ui.schools.recommendationtool;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.TypedArray;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.analytics.TweakManager;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.databinding.ActivitySchoolMatcherNewBinding;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.AgeQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.AppGeneralDataQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.CitizenshipQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.ConcentrationCategoryQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.ConcentrationQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.EnrollmentDateQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.GenderQustionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.PhoneNumberQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.SMAppGeneralDataQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.SchoolMatcherAnswerPoster;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.StatesQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.TofelQuestionHandler;
import com.EvmeVan.ui.schools.recommendationtool.questionhandler.TutionQuestionHandler;
import com.EvmeVan.ui.view.LoaderDialog;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.SelectorDialog;
import com.EvmeVan.util.Util;
import com.appsflyer.AppsFlyerLib;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.PageState;
import com.pelvonia.questionnaireview.pages.QuestionHandler;
import com.pelvonia.questionnaireview.pages.QuestionState;
import com.pelvonia.questionnaireview.pages.Questionnaire;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the questionnaire's page-change listener and implements
 * Questionnaire.StateChanges, so it supplies the handler for each question id and reacts to page
 * state changes.
 */
public class SchoolMatcherActivity extends PointsActivity implements ViewPager.OnPageChangeListener,Questionnaire.StateChanges {

    /**
     * Intent extra key that submit sets to true in the result intent returned with result code 53;
     * quitting finishes without setting any result.
     */
    public static final String SCHOOL_MATCHER_FINISHED = "school_matcher_finished";

    private ActivitySchoolMatcherNewBinding  binding;
    public Questionnaire questionnaire;
    /**
     * Main-thread handler used for the delayed auto-advance. Any message it receives clicks the
     * next button, so auto-advance takes the same confirm-and-forward path as a manual tap; only
     * message 0 is ever sent or removed.
     */
    private Handler nextPageHandler;
    /**
     * True only while the pager's scroll state is idle. Back presses and next taps are ignored
     * mid-scroll, so getCurrentItem is never read while a page is still moving.
     */
    private boolean navigationEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_school_matcher_new);

        questionnaire = binding.questionnaireLayout.questionnaire;
        questionnaire.addOnPageChangeListener(this);

        // Setting 2 selects the v2 order and setting 3 the v3 order; any other value keeps the
        // default array. The first array is recycled before it is replaced, so only one TypedArray
        // is held at a time.
        TypedArray questionsOrder = getResources().obtainTypedArray(R.array.school_matcher_order);
        if(TweakManager.getInstance().getSchoolMatcherOrder() == 2){
            //B questions order
            questionsOrder.recycle();
            questionsOrder = getResources().obtainTypedArray(R.array.school_matcher_order_v2);
        }else if (TweakManager.getInstance().getSchoolMatcherOrder() == 3){
            // C question order
            questionsOrder.recycle();
            questionsOrder = getResources().obtainTypedArray(R.array.school_matcher_order_v3);
        }

        questionnaire.inflate(this,questionsOrder);

        // Recycled once inflate has consumed it; questionsOrder must not be read after this point.
        questionsOrder.recycle();

        questionnaire.setScrollDuration(600);

        // These steps run after inflate and before the start page is chosen, because they add and
        // remove pages, which shifts the indices that getLastAnsweredQuestion scans.
        handleLocationBasedQuestions();
        handleEducationalBackground();
        handleEnrollment();
        handlePhonePage();
        handleNursingPage();
        handleCitizenshipPage();

        binding.container.setBackgroundResource(R.drawable.school_matcher_background_transition);

        binding.nextButton.setOnClickListener(onClickListener);

        getActionBar().setDisplayShowCustomEnabled(false);

        // Resumes at the first unfinished page. When every page is finished, the returned index is
        // the last page, which is finished, so the questionnaire restarts at 0; for example, 5
        // finished pages give 4, then 0.
        int currentItem = getLastAnsweredQuestion();
        if (questionnaire.getPages().get(currentItem).getPageState().isFinished()){
            currentItem = 0;
        }

        // Page 0 is set up by calling onPageSelected directly, so progress bars, title and next
        // button are initialised for the first page without changing the current item.
        if (currentItem == 0){
            onPageSelected(0);
        }
        else {
            questionnaire.setCurrentItem(currentItem);
        }

        nextPageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                binding.nextButton.performClick();
            }
        };

        // Sets the stage titles and the "SM ver" profile attribute to B or C to match the order
        // variant chosen above; setting 1 keeps the default titles and records A.
        if(TweakManager.getInstance().getSchoolMatcherOrder() == 2){
            binding.schoolMatcherProgressLayout.stage1Title.setText(R.string.stage1_title_v2);
            binding.schoolMatcherProgressLayout.stage2Title.setText(R.string.stage2_title_v2);
            binding.schoolMatcherProgressLayout.stage3Title.setText(R.string.stage3_title_v2);
            new AnalyticsEvent("").setProfileAttribute("SM ver","B");
        }else if(TweakManager.getInstance().getSchoolMatcherOrder() == 3){
            binding.schoolMatcherProgressLayout.stage1Title.setText(R.string.stage1_title_v3);
            binding.schoolMatcherProgressLayout.stage2Title.setText(R.string.stage2_title_v3);
            binding.schoolMatcherProgressLayout.stage3Title.setText(R.string.stage3_title_v3);
            new AnalyticsEvent("").setProfileAttribute("SM ver", "C");
        }else if(TweakManager.getInstance().getSchoolMatcherOrder() == 1){
            // default behaviour
            new AnalyticsEvent("").setProfileAttribute("SM ver","A");
        }
        // hide the progress of stages that have no pages
        List<PageLayout> pages = questionnaire.getPagesByStage(0);
        // When stage 0 has no pages, the whole progress container is hidden; for stages 1 and 2,
        // only that stage's own progress view is hidden.
        if(pages == null || pages.size()<=0){
            binding.schoolMatcherProgressLayout.schoolMatcherProgress.setVisibility(View.GONE);
        }
        pages = questionnaire.getPagesByStage(1);
        if(pages == null || pages.size()<=0){
            binding.schoolMatcherProgressLayout.stage2Progress.setVisibility(View.GONE);
        }
        pages = questionnaire.getPagesByStage(2);
        if(pages == null || pages.size()<=0){
            binding.schoolMatcherProgressLayout.stage3Progress.setVisibility(View.GONE);
        }
    }

    /**
     * No bounds check; the next button only calls this when the current page is not the last one.
     */
    private void forward(int index){
        questionnaire.setCurrentItem(index + 1, true);
    }

    /**
     * No bounds check; onBackPressed only calls this when the current page is above 0.
     */
    private void back(int index){
        questionnaire.setCurrentItem(index - 1, true);
    }

    // index of the first unfinished page, or of the last page when all are finished
    private int getLastAnsweredQuestion(){
        // currentItem is set before the finished check, so a break leaves the first unfinished
        // index; for example, finished, finished, unfinished gives 2. With no pages the result
        // stays 0.
        int currentItem = 0;
        for (int i = 0; i < questionnaire.getPages().size(); i++){
            currentItem = i;
            PageLayout page = questionnaire.getPages().get(i);
            if (!page.getPageState().isFinished()){
                break;
            }
        }
        return currentItem;
    }

    private void submit(){
        // Sends the completion event with a "SMD" date profile attribute, plus the matching
        // AppsFlyer event.
        new AnalyticsEvent("School Matcher").set("Done","Done").setProfileAttribute("SMD", new Date(),true).send();
        AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "School Matcher","Done");

        // User data and extra info are flushed before the result is returned, followed by the
        // local "school_matcher_done" flag and a profile progress refresh.
        User.singleton.flush();
        UserExtraInfo.table.flush();

        LocalStorage.getInstance().set("school_matcher_done", true);

        UserProfileProgress.getInstance().update();

        Util.hideView(binding.container);

        // At this point every page has normally been confirmed, so this usually records the last
        // page index.
        int lastAnsweredQuestionIndex = getLastAnsweredQuestion();
        new AnalyticsEvent("").setProfileAttribute("SM Answered",lastAnsweredQuestionIndex);

        // The questionnaire is hidden and a loader is shown for the 3000 ms delay below, before
        // the activity finishes.
        LoaderDialog.newInstance(getString(R.string.sorting_results), getString(R.string.school_matcher_finish)).show(getSupportFragmentManager(), "sorting loader");

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                Intent data = new Intent();
                data.putExtra(SCHOOL_MATCHER_FINISHED, true);

                // Result code 53 with SCHOOL_MATCHER_FINISHED set to true tells the calling
                // activity that the matcher was completed.
                setResult(53, data);
                finish();
            }
        },3000);
    }

    private void quit(){

        // The runnable given to the quit dialog records quit analytics and the index of the first
        // unfinished page, then finishes without calling setResult.
        final SchoolMatcherQuitDialog dialog = new SchoolMatcherQuitDialog(null, new Runnable() {
            @Override
            public void run() {
                new AnalyticsEvent("").setProfileAttribute("School Matcher_Quit", "Quit");
                int lastAnsweredQuestionIndex = getLastAnsweredQuestion();
                new AnalyticsEvent("").setProfileAttribute("SM Answered",lastAnsweredQuestionIndex);
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), "quit");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the pager is scrolling. The action bar home button also routes
        // here, so it follows the same rule.
        if (!navigationEnabled){
            return;
        }

        int currentPage = questionnaire.getCurrentItem();
        // Above page 0, back moves one page back; on page 0 it opens the quit dialog, which
        // matches the "quit" title that onPageSelected shows there.
        if (currentPage > 0){
            back(currentPage);
        }
        else {
           quit();
        }
    }


    /**
     * Shared by the next button and by nextPageHandler's performClick. It responds only to the
     * next button and only when navigation is enabled.
     */
    View.OnClickListener onClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view){
            if (!view.equals(binding.nextButton) || !navigationEnabled){
                return;
            }
            int currentPage = questionnaire.getCurrentItem();
            PageState pageState = questionnaire.getPages().get(currentPage).getPageState();
            // The current page is confirmed before moving on or submitting, so the last page is
            // confirmed before submit runs.
            pageState.confirm();

            // On any page but the last the button moves forward; on the last page it submits.
            if (currentPage < (questionnaire.getPages().size() - 1)){
                forward(currentPage);
            }
            else {
                submit();
            }
        }
    };

    /**
     * Handles an answer on the current page. Question visibility is re-evaluated first, then a
     * finished page triggers dependent page changes, events and points, and the advance decision.
     * An unfinished page hides the next button.
     */
    public void onAnswerEvent(int questionId) {
        int currentPageIndex = questionnaire.getCurrentItem();
        PageState pageState = questionnaire.getPages().get(currentPageIndex).getPageState();

        OnPageStateChange(pageState);
        if (pageState.isFinished()){
            // Answering the citizenship page re-evaluates the country-dependent pages from the
            // user's country_code; answering the concentration page re-evaluates the nursing page.
            if (pageState.getPageId() == R.id.citizenshipPage){
                handleLocationBasedQuestions();
            }
            if (pageState.getPageId() == R.id.concetrationPage){
                handleNursingPage();
            }

            boolean moveToNext = true;
            for (QuestionState questionState : pageState.getQuestions()) {
                // Every question handler on the page must return a SchoolMatcherAnswerPoster, or
                // this cast throws. Events and points are added for every question on the page.
                // Any single poster whose autoMoveNext is false blocks auto-advance for the whole
                // page.
                SchoolMatcherAnswerPoster answerPoster = (SchoolMatcherAnswerPoster)questionState.getQuestionHandler().getAnswerPoster();
                if(!answerPoster.autoMoveNext()){
                    moveToNext = false;
                }
                answerPoster.addEvent();
                answerPoster.addPoints();
            }

            // The first finished page promotes a Basic user to Premium and saves the user once;
            // later answers skip this because the level is no longer Basic.
            if (User.singleton.get().info_level.getValue() == User.InfoLevel.Basic.ordinal()){
                User.singleton.get().info_level.set(User.InfoLevel.Premium.ordinal());
                User.singleton.save();
            }

            // The last page never auto-advances, because advancing there would submit; the button
            // is shown instead.
            if (currentPageIndex == (questionnaire.getPages().size() - 1)){
                binding.nextButton.setVisibility(View.VISIBLE);
            }
            else if (binding.nextButton.getVisibility() != View.VISIBLE){
                nextPageHandler.removeMessages(0);
                if (moveToNext) {
                    nextPageHandler.sendEmptyMessageDelayed(0, 1000);
                }
                else {
                    binding.nextButton.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // INVISIBLE rather than GONE keeps the button's layout space while the page is
            // unfinished.
            binding.nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the nurse page only when the first given answer on the concentration question maps to
     * the answer whose code is "NURSING". The first entry of givenAnswers is used as the key into
     * answersList. The handler must be an AppGeneralDataQuestionHandler for the cast to succeed.
     * If the concentration page is absent, the nurse page is removed.
     */
    private void handleNursingPage(){

        PageState conetrationPageState = questionnaire.findPage(R.id.concetrationPage);
        if (conetrationPageState != null) {
            AppGeneralDataQuestionHandler concetrationQuestionHandler = (AppGeneralDataQuestionHandler) conetrationPageState.findQuestion(R.id.concentrationQuestion).getQuestionHandler();
            if ((concetrationQuestionHandler.givenAnswers.size() > 0) && concetrationQuestionHandler.answersList.get(concetrationQuestionHandler.givenAnswers.get(0)).code.getValue().equals("NURSING")){

                questionnaire.addPage(R.id.nursePage);
            }
            else {
                questionnaire.removePage(R.id.nursePage);
            }
        }
        else {
            questionnaire.removePage(R.id.nursePage);
        }
    }

    private void handleLocationBasedQuestions(){

        // A null country_code leaves the pages as inflated. The comparison is case-insensitive:
        // for example, "ca" removes the ethnicity, military and tofelPage pages, while "US" adds
        // ethnicity and military and removes tofelPage.
        String country_code = User.singleton.get().country_code.getValue();
        if (country_code == null){
            return;
        }
        if (country_code.toUpperCase().equals("US")){
            questionnaire.addPage(R.id.ethnicityPage);
            questionnaire.addPage(R.id.militaryPage);
        }
        else {
            questionnaire.removePage(R.id.ethnicityPage);
            questionnaire.removePage(R.id.militaryPage);
        }

        // Country codes US, UK, CA, IE and AU drop the tofelPage page; every other non-null code
        // adds it.
        if (country_code.toUpperCase().equals("US") ||
                country_code.toUpperCase().equals("UK") ||
                country_code.toUpperCase().equals("CA") ||
                country_code.toUpperCase().equals("IE") ||
                country_code.toUpperCase().equals("AU")) {
            questionnaire.removePage(R.id.tofelPage);
        }
        else {
            questionnaire.addPage(R.id.tofelPage);
        }
    }

    /**
     * Only one of the two educational questions is kept, based on the number of possible answers
     * from the page's first question. With more than 5 answers, for example 6, the picker stays;
     * with 5 or fewer, the buttons stay and the first question's icon is cleared with -1.
     */
    private void handleEducationalBackground(){
        PageState page = questionnaire.findPage(R.id.educatioanlPage);
        if (page != null){
            AppGeneralDataQuestionHandler questionHandler = (AppGeneralDataQuestionHandler) page.getQuestions().get(0).getQuestionHandler();
            if (questionHandler.getPossibleAnswers().size() > 5){
                questionnaire.findPage(R.id.educatioanlPage).removeQuestion(R.id.educationalQuestionButtons);

            }
            else {
                page.getQuestions().get(0).setIconResId(-1);
                questionnaire.findPage(R.id.educatioanlPage).removeQuestion(R.id.educationalQuestionPicker);
            }
        }
    }

    /**
     * A non-empty enrollment-dates array keeps the buttons question and drops enrollmentQuestion;
     * an empty array keeps enrollmentQuestion instead.
     */
    private void handleEnrollment(){
        PageState page = questionnaire.findPage(R.id.enrollmentPage);
        if (page != null){
            String[] months = LtgApp.getInstance().getResources().getStringArray(R.array.property_school_matcher_enrollment_dates);
            if (months.length > 0){
                page.removeQuestion(R.id.enrollmentQuestion);
            }
            else {
                page.removeQuestion(R.id.enrollmentButtonsQuestion);
            }
        }
    }

    /**
     * Runs only in onCreate. A phone page already finished from an earlier session is removed, so
     * the number is not asked for again.
     */
    private void handlePhonePage(){
        PageState page = questionnaire.findPage(R.id.phonePage);
        if (page != null){
            if (page.isFinished()){
                questionnaire.removePage(R.id.phonePage);
            }
        }
    }
    
    /**
     * A true citizenship flag keeps citizenshipQuestion and removes countryQuestion; false does
     * the reverse.
     */
    private void handleCitizenshipPage(){
        PageState citizenshipPage = questionnaire.findPage(R.id.citizenshipPage);
        if (citizenshipPage != null){
            boolean property = getResources().getBoolean(R.bool.property_school_matcher_citizenship);
            if (property) {
                citizenshipPage.removeQuestion(R.id.countryQuestion);
            }
            else {
                citizenshipPage.removeQuestion(R.id.citizenshipQuestion);
            }
        }
    }

    @Override
    public void onPageSelected(int position){
        PageState pageState = questionnaire.getPages().get(position).getPageState();
        int currentStage = pageState.getPageStage();
        // Percentage through the current stage, using integer division: the third of four pages
        // gives (2+1)*100/4 = 75, and a stage's last page always gives 100.
        int stageProgress = (questionnaire.getPageIndexInStage(pageState)+1) * 100 / (questionnaire.getPagesByStage(currentStage).size());

        // Earlier stages are filled to 100 and later ones reset to 0, so moving back across a
        // stage boundary also rewinds the bars. A stage outside 0 to 2 leaves all bars unchanged.
        if(currentStage == 0) {
            binding.schoolMatcherProgressLayout.stage1Progressbar.setProgress(stageProgress,300);
            binding.schoolMatcherProgressLayout.stage2Progressbar.setProgress(0);
            binding.schoolMatcherProgressLayout.stage3Progressbar.setProgress(0);
        }else if(currentStage == 1){
            binding.schoolMatcherProgressLayout.stage1Progressbar.setProgress(100);
            binding.schoolMatcherProgressLayout.stage2Progressbar.setProgress(stageProgress ,300);
            binding.schoolMatcherProgressLayout.stage3Progressbar.setProgress(0);
        }else if(currentStage == 2){
            binding.schoolMatcherProgressLayout.stage1Progressbar.setProgress(100);
            binding.schoolMatcherProgressLayout.stage2Progressbar.setProgress(100);
            binding.schoolMatcherProgressLayout.stage3Progressbar.setProgress(stageProgress ,300);
        }

        if (position == 0){
           getActionBar().setTitle(getResources().getString(R.string.quit));
        }
        else{
            getActionBar().setTitle(getResources().getString(R.string.back_button));
        }

        // The phone page shows fixed reassurance text and replaces the previous page's popup
        // listener with one that does nothing. Other pages restore the default text and rebuild
        // the info popup.
        if(pageState.getPageId() == R.id.phonePage){

            binding.whyThisQuestionButton.setVisibility(View.VISIBLE);
            binding.whyThisQuestionButton.setText(R.string.never_share_score);
            binding.whyThisQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        else{
            binding.whyThisQuestionButton.setText(R.string.why_this_question);
            initQuestionInfoPopup(pageState.getPageInfoText());
        }

        if (position == (questionnaire.getPages().size() - 1)){
            binding.nextButton.setText(R.string.submit);
        }
        else {
            binding.nextButton.setText(R.string.next);
        }
        // Visibility follows the page's finished state, so revisiting an answered page shows the
        // button right away.
        binding.nextButton.setVisibility(pageState.isFinished() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPageScrollStateChanged(int state){
        // Navigation is enabled only in the idle state; dragging and settling both block back and
        // next.
        navigationEnabled = state == ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2){

    }

    /**
     * A null text hides the button and returns, leaving its old click listener in place. Otherwise
     * a new full-width popup containing a fixed-height, centred text view is built on each call
     * and opened by the button.
     */
    protected void initQuestionInfoPopup(String text){
        if (text != null){
            binding.whyThisQuestionButton.setVisibility(View.VISIBLE);
        }
        else{
            binding.whyThisQuestionButton.setVisibility(View.INVISIBLE);
            return;
        }
        final SelectorDialog dialog = new SelectorDialog(this){
            @Override
            protected int getWidthParams(){
                return ViewGroup.LayoutParams.MATCH_PARENT;
            }
        };

        final TextView textView = new TextView(this);
        int height = Util.convertToPixels(150);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        ViewGroup contentView = (ViewGroup) dialog.getPopupWindow().getContentView();
        contentView.addView(textView);

        int padding = Util.convertToPixels(20);
        contentView.setPadding(padding, 0, padding, 0);

        binding.whyThisQuestionButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.show(binding.whyThisQuestionButton, Gravity.NO_GRAVITY);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Returns true so the menu is displayed, and hides the custom action bar view as onCreate
        // does.
        super.onCreateOptionsMenu(menu);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;
        // Routes the home button through onBackPressed so it shares the scroll lock and the
        // back-or-quit rule.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every activity result is forwarded to the first question handler on the phone page,
        // which must be a PhoneNumberQuestionHandler.
        PageState pageState = questionnaire.findPage(R.id.phonePage);

        PhoneNumberQuestionHandler questionHandler = (PhoneNumberQuestionHandler) pageState.getQuestions().get(0).getQuestionHandler();

        questionHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnPageStateChange(@NotNull PageState page) {
        QuestionVisibilityHandler.handleVisibility(page);
    }

    @NotNull
    @Override
    public QuestionHandler OnQuestionHandlerNeeded(int questionId) {
        QuestionHandler questionHandler = null;
        switch (questionId) {
            case R.id.genderQuestion:
                questionHandler = new GenderQustionHandler(this,PointsEvent.PointsEvents.SCHOOL_MATCHER_GENDER, R.string.sm_q1_event1);
                break;
            case R.id.ageQuestion:
                questionHandler = new AgeQuestionHandler(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_AGE, R.string.sm_q1_event2);
                break;
            case R.id.regionQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_REGION,R.string.sm_q16_event1, AppGeneralData.GeneralDataType.WORLD_REGION).build();
                break;
            case R.id.countryQuestion:
                questionHandler = new CitizenshipQuestionHandler(this);
                break;
            case R.id.citizenshipQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_COUNTRY,R.string.sm_q2_event1, AppGeneralData.GeneralDataType.COUNTRY).build();
                break;
            case R.id.statesQuestion:
                questionHandler = new StatesQuestionHandler(this);
                break;
            case R.id.ethnicityQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_ETHNICITY,R.string.sm_q4_event1, AppGeneralData.GeneralDataType.ETHNICITY).build();
                break;
            case R.id.militaryQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_MILITARY,R.string.sm_q10_event1, AppGeneralData.GeneralDataType.MILITARY_SERVICE).build();
                break;
            // Both educational variants get the same handler setup, because
            // handleEducationalBackground leaves only one of them on the page.
            case R.id.educationalQuestionButtons:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND,R.string.sm_q8_event1, AppGeneralData.GeneralDataType.EDUCATIONAL_BACKGROUND).build();
                break;
            case R.id.educationalQuestionPicker:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND,R.string.sm_q8_event1, AppGeneralData.GeneralDataType.EDUCATIONAL_BACKGROUND).build();
                break;
            case R.id.yearOfEducationQuestion:
                // The focus value passed to the builder is the current calendar year as a string.
                Calendar calendar = Calendar.getInstance();
                int currentYear = calendar.get(Calendar.YEAR);
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, null,R.string.sm_q28_event, AppGeneralData.GeneralDataType.YEAR_OF_HIGHEST_EDUCATION_COMPLETED).withFocusValue(String.valueOf(currentYear)).build();
                break;
            case R.id.undergraduateQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_UNDERGRADUATE_MAJOR,R.string.sm_q6_event1, AppGeneralData.GeneralDataType.UNDERGRADUATE_MAJOR).build();
                break;
            case R.id.gpaQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_GPA,R.string.sm_q5_event1, AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA).build();
                break;
            case R.id.workQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_WORK_EXPERIENCE,R.string.sm_q9_event1, AppGeneralData.GeneralDataType.WORK_EXPERIENCE).build();
                break;
            case R.id.nurseQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, null,R.string.sm_q27_event, AppGeneralData.GeneralDataType.RN_LICENSE).build();
                break;
            case R.id.concentrationCategoryQuestion:
                questionHandler = new ConcentrationCategoryQuestionHandler(this);
                break;
            case R.id.concentrationQuestion:
                questionHandler = new ConcentrationQuestionHandler(this);
                break;
            case R.id.programTypeQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_TEACHING_FORMAT,R.string.sm_q12_event1, AppGeneralData.GeneralDataType.TEACHING_FORMAT).withSwitchValue("UNDECIDED").build();
                break;
            case R.id.extraSchoolQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_EXTRA_SCHOOL_PREF,R.string.sm_q20_event1, AppGeneralData.GeneralDataType.EXTRA_SCHOOL_PREF).withSwitchValue("NONE_OF_THESE").build();
                break;
            case R.id.schoolSizeQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_SIZE,R.string.sm_q18_event1, AppGeneralData.GeneralDataType.SCHOOL_SIZE).build();
                break;
            case R.id.schoolSettingQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_SETTINGS,R.string.sm_q18_event2, AppGeneralData.GeneralDataType.SCHOOL_SETTING).build();
                break;
            case R.id.schoolTypeQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_TYPE,R.string.sm_q19_event1, AppGeneralData.GeneralDataType.SCHOOL_TYPE).build();
                break;
            case R.id.schoolPublicQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_SCHOOL_PUBLIC_PRIVATE,R.string.sm_q19_event2, AppGeneralData.GeneralDataType.SCHOOL_PUBLIC_PRIVATE).build();
                break;
            case R.id.financialAidQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_FINANCIAL_AID,R.string.sm_q13_event1, AppGeneralData.GeneralDataType.FINANCIAL_AID).build();
                break;
            case R.id.tuitionQuestion:
                questionHandler =  new TutionQuestionHandler(this);
                break;
            case R.id.intendedQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_INTENDED_MAJOR,R.string.sm_q17_event1, AppGeneralData.GeneralDataType.INTENDED_MAJOR).withSwitchValue("UNDECIDED").build();
                break;
            case R.id.selectivityQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, PointsEvent.PointsEvents.SCHOOL_MATCHER_SELECTIVITY,R.string.sm_q22_event1, AppGeneralData.GeneralDataType.SELECTIVITY).build();
                break;
            case R.id.financialAidTakenQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, null,R.string.sm_q13_event2, AppGeneralData.GeneralDataType.HAS_TAKEN_LOAN).build();
                break;
            case R.id.tofelTakenQuestion:
                questionHandler = new SMAppGeneralDataQuestionHandler.Builder(this, null,R.string.sm_q29_event, AppGeneralData.GeneralDataType.HAS_TAKEN_TOFEL).build();
                break;
            case R.id.tofelQuestion:
                questionHandler = new TofelQuestionHandler(this);
                break;
            case R.id.phoneQuestion:
                questionHandler = new PhoneNumberQuestionHandler(this);
                break;
            // Both enrollment variants share one handler type, because handleEnrollment leaves
            // only one of them on the page.
            case R.id.enrollmentButtonsQuestion:
            case R.id.enrollmentQuestion:
                questionHandler = new EnrollmentDateQuestionHandler(this);
                break;

        }
        return questionHandler;

    }
}
