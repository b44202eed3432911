/*
 * Lists the available questions of the day, in the reverse of the order getAvailableQuestions
 * returns them. Each row shows a date label, a section icon and title, and a status icon. Tapping
 * a solved row opens QuestionOfTheDayReviewActivity for the session of its first attempt; tapping
 * an unsolved row opens QuestionOfTheDayActivity with the QuestionOfTheDay parcel. The list is
 * loaded once in onCreate and onResume only redraws the rows, so solved states refresh on return
 * but the set of questions stays the same until the activity is recreated. A settings menu item
 * opens notification settings.
 */
package com.EvmeVan.ui.questionoftheday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.QuestionOfTheDay;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.notifications.NotificationsSettingsActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class QuestionOfTheDayListActivity extends LtgActivity {
    /**
     * Filled once by initQuestionOfTheDayList. The adapter indexes it directly by row position, so
     * its order is the display order.
     */
    List<QuestionOfTheDay> questionOfTheDayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initQuestionOfTheDayList, which looks up the ListView in
        // it.
        setContentView(R.layout.activity_question_of_the_day);
        setTitle(getResources().getString(R.string.question_of_the_day));
        initQuestionOfTheDayList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.question_of_the_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response;

        // Only the settings item is handled here; the rest go to the superclass.
        if (item.getItemId() == R.id.settings) {
            Intent notificationsSettingsActivity = new Intent(this, NotificationsSettingsActivity.class);
            startActivity(notificationsSettingsActivity);
            response = true;
        } else {
            response = super.onOptionsItemSelected(item);
        }

        return response;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter was set in onCreate. Redrawing re-runs getView, which re-reads attempts and
        // solved status, so a question answered in the practice screen shows as answered on
        // return.
        ListView questionsList = (ListView) findViewById(R.id.question_of_the_day_list);
        ((QuestionOfTheDayAdapter) questionsList.getAdapter()).notifyDataSetChanged();
    }

    private void initQuestionOfTheDayList() {
        questionOfTheDayList = QuestionOfTheDay.table.getAvailableQuestions();
        // Collections.reverse works in place on the list object the table returned.
        Collections.reverse(questionOfTheDayList); // reverse the order of the questions
        ListView questionsList = (ListView) findViewById(R.id.question_of_the_day_list);
        questionsList.setAdapter(new QuestionOfTheDayAdapter());
    }

    /**
     * Reads the outer questionOfTheDayList directly rather than holding its own copy.
     */
    private class QuestionOfTheDayAdapter extends BaseAdapter {
        /**
         * Maps section id to loaded Section, so rows that share a section load it only once for
         * the adapter's lifetime. Entries are never refreshed.
         */
        private HashMap<String, Section> uriToSection = new HashMap<>();

        @Override
        public int getCount() {
            return questionOfTheDayList.size();
        }

        @Override
        public QuestionOfTheDay getItem(int i) {
            return questionOfTheDayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When ListView passes a recycled row, it is reused. For that reason every text, icon
            // and click listener below is set on each call, and the icon is cleared on failure so
            // the row does not keep the previous section's icon.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.component_question_of_the_day, parent, false);

            final QuestionOfTheDay questionOfTheDay = getItem(position);

            try{
                String questionDate;
                // Stored dates are in yyyy-MM-dd form. Today's date shows the today string; any
                // other date shows an abbreviated month and day in the default locale. A parse
                // failure is logged and leaves the date text as it was.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse(questionOfTheDay.date.getValue());
                if (DateUtils.isToday(date.getTime())) {
                    questionDate = getString(R.string.today);
                } else {
                    sdf = new SimpleDateFormat("MMM d");
                    questionDate = sdf.format(date);
                }
                ((TextView)convertView.findViewById(R.id.question_date)).setText(questionDate);
            } catch (Exception err) {
                Log.e("Ready4", "can't parse date: " +  err.getMessage());
            }

            // Only the id is read here; the Section itself is loaded on a cache miss.
            String sectionUri = questionOfTheDay.question.get().section.getId();

            if (!uriToSection.containsKey(sectionUri)) {
                uriToSection.put(sectionUri, questionOfTheDay.question.get().section.get());
            }

            Section section = uriToSection.get(sectionUri);

            // section icon
            try {
                // The drawable name comes from the section title, lowercased with each run of '-',
                // ' ' or '&' turned into one underscore. For example, "Reading & Writing" becomes
                // reading_writing. Locale.US keeps lowercasing independent of the device locale.
                // If no drawable has that name, an exception is logged and the icon is
                // cleared.
                Field field = R.drawable.class.getField(section.title.getValue().replaceAll("[- &]+", "_").toLowerCase(Locale.US));
                ((ImageView) convertView.findViewById(R.id.section_icon)).setImageResource(field.getInt(field));
            } catch (Exception e) {
                Log.e("Ready4", "dont find icon file:" +e.getMessage());
                ((ImageView) convertView.findViewById(R.id.section_icon)).setImageDrawable(null);
            }

            // section title
            ((TextView) convertView.findViewById(R.id.title)).setText(section.title.getValue());

            // question status
            boolean isQuestionSolved = getUserProgress().isSolved(questionOfTheDay.question.getId(), Attempt.SourceType.QuestionOfTheDay);
            // These are the attempts that QuestionOfTheDayActivity.createAttempts tagged with this
            // QOD's uuid.
            final List<Attempt> attempts = Attempt.table.getBy(Attempt.properties.source_uuid, questionOfTheDay.uuid.getValue());
            // A row counts as solved only if the question is solved for the QOD source type and at
            // least one attempt carries this QOD's uuid. The second check also guarantees that
            // attempts.get(0) in the click handler has an element.
            boolean isQodSolved = isQuestionSolved && attempts.size() > 0;

            if (isQodSolved) {
                ((ImageView) convertView.findViewById(R.id.question_indicator)).setImageResource(R.drawable.answered);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity practiceActivity = QuestionOfTheDayListActivity.this;
                        Intent intent = new Intent(practiceActivity, QuestionOfTheDayReviewActivity.class);
                        // This is the same session uuid key that
                        // QuestionOfTheDayActivity.goToNextPage passes to the review screen.
                        String sessionUuid = attempts.get(0).source_session_uuid.getValue();
                        intent.putExtra("extra_session_uuid", sessionUuid);
                        startActivity(intent);
                    }
                });
            } else {
                ((ImageView) convertView.findViewById(R.id.question_indicator)).setImageResource(R.drawable.small_arrow);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Activity practiceActivity = QuestionOfTheDayListActivity.this;
                        // No notification flag is added, so the practice screen reads false and
                        // finishPractice schedules the next QOD notification.
                        Intent intent = new Intent(practiceActivity, QuestionOfTheDayActivity.class);
                        intent.putExtra(QuestionOfTheDayActivity.EXTRA_QUESTION_OF_THE_DAY, questionOfTheDay);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }
    }
}
