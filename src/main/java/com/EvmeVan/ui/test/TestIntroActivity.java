/*
 * Builds the test setup screen, where the user picks one category or all of them and a question
 * count, then starts a test. Selecting a category rewires the start button and the seek bar to
 * that category, saving the choice and the chosen count so they come back on the next visit.
 * Starting a test picks question resource URIs on a background thread and then opens the test
 * screen with them. Before building the screen, the activity asks for a purchase when the test
 * requires one and the user is not premium. The test history menu item is shown only when
 * standard-test attempts exist.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.billing.BillingManager;
import com.EvmeVan.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TestIntroActivity extends LtgActivity {
    public static final String AUTO_GENERATE_ARG = "auto_generate";

    private LinearLayout categoriesList;
    private SeekBar questionsSeekbar;
    /**
     * Null until the options menu is inflated, so code that touches menu items must check it
     * first.
     */
    protected Menu actionBarMenu;



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.test_intro, menu);
        actionBarMenu  = menu;
        // The menu can be created after the first onResume, so the history button is set up here
        // as well as on resume.
        initTestHistoryButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.test_history:
                Intent intent = new Intent(this, TestHistoryActivity.class);
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Refreshes history visibility on every return, for example after a finished test adds an
        // attempt.
        initTestHistoryButton();
    }

    @Override
    protected void checkPremium() {
        // A purchase is needed when the billing manager requires one or when the app resource
        // marks tests as premium; either one is enough.
        boolean paymentRequired = BillingManager.getInstance().isPurchaseRequired() ||
                getResources().getBoolean(R.bool.ltg_property_test_is_premium);
        if(paymentRequired && !BillingManager.getInstance().isPremium()){
            BillingManager.getInstance().startPurchaseActivity(this, BillingManager.PurchaseSource.Test);
        }
    }

    private void initTestHistoryButton(){
        if(actionBarMenu != null){
            // Counts only attempts whose source type is a standard test, so practice attempts do
            // not show the history button.
            int historyCount = Attempt.table.getIds().getBy(Attempt.properties.source_type, Attempt.SourceType.StandardTest.ordinal()).size();
            if(historyCount > 0){
                actionBarMenu.findItem(R.id.test_history).setVisible(true);
            } else {
                actionBarMenu.findItem(R.id.test_history).setVisible(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set, so the purchase screen can start before the test screen
        // is built.
        checkPremium();

        setContentView(R.layout.activity_test_intro);
        setTitle(getResources().getString(R.string.test));

        questionsSeekbar = ((SeekBar) findViewById(R.id.questions_number_seekbar));
        questionsSeekbar.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.light), PorterDuff.Mode.SRC_ATOP);

        List<Category> categories = Category.table.getAll();

        // added all categories in the beginning
        categoriesList = (LinearLayout) findViewById(R.id.test_categories);
        // The "all categories" row uses the same item layout as the category rows, but its margins
        // are cleared.
        final View allView = getLayoutInflater().inflate(R.layout.test_category_item, categoriesList, false);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) allView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        allView.setLayoutParams(params);
        ((TextView) allView.findViewById(com.meldelin.R.id.text)).setText(getString(R.string.all_categories));
        ((ImageView) allView.findViewById(R.id.icon)).setImageResource(R.drawable.all);
        allView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllCategory();
                setSelected(v);
            }
        });
        categoriesList.addView(allView);

        //if not empty category was selected last time - default value it
        String prevCategoryId = getLocalStorage().get("test_selected_category_id");

        // then added relevant categories
        int defaultNumQuestions = 0;
        for (final Category category : categories) {
            defaultNumQuestions += category.default_number_of_questions.getValue();
            View categoryView = getLayoutInflater().inflate(R.layout.test_category_item, categoriesList, false);
            ((TextView) categoryView.findViewById(com.meldelin.R.id.text)).setText(category.title.getValue());

            try {
                // Builds a drawable field name from the title, for example "Signs, Rules & Roads"
                // becomes "category_signs_rules_roads", and reads its static int resource id by
                // reflection.
                Field categoryIcon = R.drawable.class.getField("category_" + category.title.getValue().replaceAll(",", "").replaceAll("[- &]+", "_").toLowerCase(Locale.US));
                ((ImageView) categoryView.findViewById(R.id.icon)).setImageResource(categoryIcon.getInt(categoryIcon));
            } catch (Exception e) {
                ((ImageView) categoryView.findViewById(R.id.icon)).setImageDrawable(null);
            }

            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(category);
                    setSelected(v);
                }
            });

            // Restores the previous selection, which also sets the seek bar and the start button
            // for that category.
            if(prevCategoryId != null && category.getIdValue().equals(prevCategoryId)){
                selectCategory(category);
                setSelected(categoryView);
            }

            categoriesList.addView(categoryView);
        }

        // The stored "all" default is written only once, so later seek bar changes are not
        // overwritten on the next visit.
        if (getLocalStorage().getInteger("test_default_number_of_questions") == null) {
            getLocalStorage().set("test_default_number_of_questions", defaultNumQuestions);
        }
        // "All categories" is selected only when no category id was stored.
        if (prevCategoryId == null) {
            selectAllCategory();
            setSelected(allView);
        }

        // The auto-generate extra skips user input: it selects all categories and starts a test
        // right away with their stored default count.
        if (getIntent().hasExtra(AUTO_GENERATE_ARG)) {
            selectAllCategory();
            startTest(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If this request code returns and the user is still not premium, the screen closes so the
        // test cannot be used without purchase.
        if (requestCode == 2435 && !BillingManager.getInstance().isPremium()) {
            finish();
        }
    }

    private void setSelected(View view) {
        // Clears every row, including the "all" row, so exactly one row stays marked.
        for (int i = 0; i < categoriesList.getChildCount(); i++) {
            categoriesList.getChildAt(i).setSelected(false);
        }
        view.setSelected(true);
    }

    private void setQuestionsSeekBar(final Category category, int defaultNumQuestions, int maxNumQuestions) {
        SeekBar seekBar = (SeekBar) findViewById(R.id.questions_number_seekbar);
        // The seek bar runs from 0, so progress p means p + 1 questions; with a maximum of 40 the
        // bar is set to 39 and a default of 10 to progress 9.
        seekBar.setMax(maxNumQuestions - 1);
        seekBar.setProgress(defaultNumQuestions - 1);
        // A new listener replaces the old one on each selection, so the category captured here
        // decides where the count is saved.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (category == null) {
                    // For "all categories" the count goes to local storage; for one category it is
                    // saved on that category row.
                    getLocalStorage().set("test_default_number_of_questions", seekBar.getProgress() + 1);
                } else {
                    category.default_number_of_questions.set(seekBar.getProgress() + 1);
                    Category.table.save(category, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only updates the label while dragging; the value is saved when the touch ends.
                setNumQuestions(progress + 1);
            }
        });
    }

    private void setNumQuestions(int numQuestions) {
        // Uses the singular string for one question and a formatted plural string otherwise.
        String textToSet = numQuestions == 1 ? getResources().getString(R.string.one_question) :
                String.format(getResources().getString(R.string.num_questions), numQuestions);
        ((TextView) findViewById(R.id.num_questions)).setText(textToSet);
    }

    public void startTest(final Category category) {
        // Disabled so repeated taps cannot start several tests; goToNextPage enables it again.
        findViewById(R.id.start_test_button).setEnabled(false);
        new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... params) {
                // Runs off the main thread because picking questions makes several table queries
                // per section.
                return getTestQuestionUris(category);
            }

            @Override
            protected void onPostExecute(List<String> questionIds) {
                super.onPostExecute(questionIds);

                // analytics of test start
                String topic = (category == null) ? "All" : category.title.getValue();
                new AnalyticsEvent("Test Stats").set("Topic", topic).send();

                int questionsPicked = questionsSeekbar.getProgress() + 1;
                new AnalyticsEvent("Test Stats").set("Questions Picked", questionsPicked).send();

                goToNextPage(questionIds);
            }
        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
    }

    private List<String> getTestQuestionUris(Category category) {
        int numQuestions = questionsSeekbar.getProgress() + 1;
        // The maximum is the sum of the category maxima for "all", or the single category's
        // maximum, so each category's share below is its maximum over this total.
        int maxQuestions = questionsSeekbar.getMax() + 1;

        List<Category> categories = new ArrayList<>();
        if (category == null) {
            categories = Category.table.getAll();
        } else {
            categories.add(category);
        }

        List<String> questionUris = new ArrayList<>();
        // Counts the questions not yet given out; the last section of the last category takes
        // whatever is left.
        int dummyVar = numQuestions;

        for (int i = 0; i < categories.size(); i++) {
            Category currentCategory = categories.get(i);
            List<String> curCategoryQuestionUris = new ArrayList<>();
            float categoryPartsFromAll = ((float) currentCategory.max_number_of_questions.getValue()) / maxQuestions;
            List<Section> sections = Section.table.getBy(currentCategory);

            float sumPercentage = 0;
            for (Section section : sections) {
                sumPercentage += section.test_percentage.getValue();
            }

            for (int j = 0; j < sections.size(); j++) {
                Section section = sections.get(j);
                int curNumQuestions = dummyVar;
                // Every section except the very last gets ceil(section share of percentages ×
                // category share × requested count); for example, with 10 requested, category A
                // max 30 of 40 and two 50% sections, each gets ceil(0.5 × 0.75 × 10) = ceil(3.75)
                // = 4, leaving 2 for a single section of category B.
                if (i < (categories.size() - 1) || j < (sections.size() - 1)) {
                    curNumQuestions = (int) Math.ceil(section.test_percentage.getValue() / sumPercentage * categoryPartsFromAll * numQuestions);
                    dummyVar -= curNumQuestions;
                }

                // Every section gets at least one question, even when rounding or the leftover
                // count gives zero or less.
                if (curNumQuestions <= 0) {
                    curNumQuestions = 1;
                }

                ArrayList<String> curSectionQuestionUris = new ArrayList<>();
                List<Question> curSectionQuestions = Question.table.getIds().getBy(section, Question.properties.source_type, Question.SourceType.StandardTest.ordinal());
                Set<String> solvedQuestions = new HashSet<>();
                // Collects the ids of questions in this section that have a recorded attempt.
                for (Attempt attempt : Attempt.table.getBy(Attempt.properties.question, curSectionQuestions)) {
                    solvedQuestions.add(attempt.question.getId());
                }

                for (Question curSectionQuestion : curSectionQuestions) {
                    String questionUri = curSectionQuestion.resource_uri.getValue();
                    // The first pass keeps the stored order and skips questions whose resource URI
                    // is in that attempt set, up to the section quota.
                    if (curSectionQuestionUris.size() < curNumQuestions && !solvedQuestions.contains(questionUri)) {
                        curSectionQuestionUris.add(questionUri);
                    }
                }

                // When too few were found, the section is shuffled and filled from any question
                // not already taken, so repeats are allowed only after the first pass runs short.
                if (curSectionQuestionUris.size() < curNumQuestions) {
                    Collections.shuffle(curSectionQuestions);
                    for (Question curSectionQuestion : curSectionQuestions) {
                        if (curSectionQuestionUris.size() < curNumQuestions && !curSectionQuestionUris.contains(curSectionQuestion.resource_uri.getValue())) {
                            curSectionQuestionUris.add(curSectionQuestion.resource_uri.getValue());
                        }
                    }
                }

                curCategoryQuestionUris.addAll(curSectionQuestionUris);
            }
            Collections.shuffle(curCategoryQuestionUris);
            questionUris.addAll(curCategoryQuestionUris);
        }

        // Rounding up and the one-per-section minimum can give more than requested, so the list is
        // shuffled and cut to the requested count.
        if (questionUris.size() > numQuestions) {
            Collections.shuffle(questionUris);
            questionUris = new ArrayList<>(questionUris.subList(0, numQuestions));
        }

        return questionUris;
    }

    private void goToNextPage(List<String> questionIds) {
        Intent intent = new Intent(this, TestActivity.class);

        // The cast holds because getTestQuestionUris always returns an ArrayList.
        intent.putStringArrayListExtra("question_ids", (ArrayList<String>) questionIds);
        startActivity(intent);

        findViewById(R.id.start_test_button).setEnabled(true);
    }

    private void selectCategory(final Category category) {
        // Stores the choice so onCreate can restore it next time.
        getLocalStorage().set("test_selected_category_id", category.getIdValue());

        findViewById(R.id.start_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest(category);
            }
        });

        // The category's own maximum and saved default drive the seek bar range and label.
        int maxNumQuestions = category.max_number_of_questions.getValue();
        int defaultNumQuestions = category.default_number_of_questions.getValue();
        setQuestionsSeekBar(category, defaultNumQuestions, maxNumQuestions);
        setNumQuestions(defaultNumQuestions);
    }

    private void selectAllCategory() {
        // Removing the stored id is how "all categories" is remembered between visits.
        getLocalStorage().remove("test_selected_category_id");

        findViewById(R.id.start_test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest(null);
            }
        });

        int maxNumQuestions = 0;
        // The range for "all" is the sum of every category's maximum.
        for (Category curCategory : Category.table.getAll()) {
            maxNumQuestions += curCategory.max_number_of_questions.getValue();
        }
        // Reads the count seeded or saved under this key in onCreate or by the seek bar.
        int defaultNumQuestions = getLocalStorage().getInteger("test_default_number_of_questions");
        setQuestionsSeekBar(null, defaultNumQuestions, maxNumQuestions);
        setNumQuestions(defaultNumQuestions);
    }

    @Override
    public void onBillingResponse(BillingManager.BillingResponse event) {
        // Any billing error closes the screen.
        if (event.error != null) {
            finish();
        }
    }
}
