/*
 * Lists past standard tests, one row per session. initList loads all StandardTest attempts and
 * groups them by session uuid into TestInfo records. For each record it keeps the category title,
 * or "all categories" when a session spans several, plus the first attempt's date and the attempt
 * count. The records are sorted by date and shown through TestHistoryAdapter. Tapping a row opens
 * TestRecapActivity for that session with points hidden.
 */
package com.EvmeVan.ui.test;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.util.Util;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestHistoryActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_history);
        setTitle(getResources().getString(R.string.test_history_title));

        initList();
    }

    private void initList() {
        int type = Attempt.SourceType.StandardTest.ordinal();
        List<Attempt> attempts = Attempt.table.getBy(Attempt.properties.source_type, type);

        Map<String, TestInfo> sessionToTestInfo = new HashMap<>();
        for (Attempt attempt : attempts) {
            String sessionUuid = attempt.source_session_uuid.getValue();
            if (!sessionToTestInfo.containsKey(sessionUuid)) {
                sessionToTestInfo.put(sessionUuid, new TestInfo());
            }
            TestInfo testInfo = sessionToTestInfo.get(sessionUuid);
            testInfo.attempts.add(attempt);

            //find category title
            String categoryTitle = attempt.section.get().category.get().title.getValue();
            // The first attempt seen sets the title. The first differing category switches the
            // title to the all_categories string, and from then on isAllCategories stops any more
            // comparisons.
            if (testInfo.categoryTitle == null) {
                testInfo.categoryTitle = categoryTitle;
            } else if (!testInfo.isAllCategories && !testInfo.categoryTitle.equals(categoryTitle)) {
                testInfo.isAllCategories = true;
                testInfo.categoryTitle = getString(R.string.all_categories);
            }

            //find session date
            if (testInfo.date == null) {
                // The session date comes from the first attempt met while iterating, not
                // necessarily the earliest attempt.
                testInfo.date = Util.parseDate(attempt.client_creation_date.getValue(), true);
                testInfo.sessionUuid = sessionUuid;
            }
        }


        List<TestInfo> testInfoList = new ArrayList<>(sessionToTestInfo.values());
        // Sorting by date ascending puts the oldest session first.
        Collections.sort(testInfoList, new Comparator<TestInfo>() {
            @Override
            public int compare(TestInfo testInfo1, TestInfo testInfo2) {
                return testInfo1.date.compareTo(testInfo2.date);
            }
        });

        ListView questionsList = (ListView) findViewById(R.id.test_history_list);

        questionsList.setAdapter(new TestHistoryAdapter(testInfoList));

        questionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                TestInfo testInfo = (TestInfo) parent.getItemAtPosition(position);

                Intent intent = new Intent(TestHistoryActivity.this, TestRecapActivity.class);
                intent.putExtra("extra_session_uuid", testInfo.sessionUuid);
                // Tells the recap screen not to show points.
                intent.putExtra("extra_no_points", true);
                startActivity(intent);
            }
        });

        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        // The header count is the number of sessions, not the number of attempts.
        headerTitle.setText(getString(R.string.test_history_header, testInfoList.size()));
    }


    private class TestHistoryAdapter extends BaseAdapter {
        private List<TestInfo> testInfoList;

        public TestHistoryAdapter(List<TestInfo> testInfoList) {
            this.testInfoList = testInfoList;
        }

        @Override
        public int getCount() {
            return testInfoList.size();
        }

        @Override
        public TestInfo getItem(int position) {
            return testInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.component_test_history_item, parent, false);
            }

            TestInfo testInfo = getItem(position);

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
                // Sessions from today show the today string; all others are formatted like "Mar
                // 5". A failure is only logged, and the date text is left as it was.
                String s = DateUtils.isToday(testInfo.date.getTime()) ? getString(R.string.today) : sdf.format(testInfo.date);
                ((TextView) convertView.findViewById(R.id.test_date)).setText(s);
            } catch (Exception e) {
                Log.e("ExamApp", "can't parse date: " + e.getMessage());
            }

            try {
                // The icon is found by reflection from the title: "Math & Science" becomes
                // "Math_Science", then "math_science", which looks up
                // R.drawable.category_math_science. For a static field the argument to getInt is
                // ignored.
                Field field = R.drawable.class.getField("category_" + testInfo.categoryTitle.replaceAll("[- &]+", "_").toLowerCase(Locale.US));
                ((ImageView) convertView.findViewById(R.id.test_icon)).setImageResource(field.getInt(field));
            } catch (Exception e) {
                // The icon is cleared when the lookup fails so that a recycled row does not keep
                // the icon of the session it showed before.
                Log.e("ExamApp", "dont find icon file:" + e.getMessage());
                ((ImageView) convertView.findViewById(R.id.test_icon)).setImageDrawable(null);
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(testInfo.categoryTitle);
            // The question count is the number of attempts grouped under the session.
            String numQuestions = getString(R.string.test_num_questions, testInfo.attempts.size());
            ((TextView) convertView.findViewById(R.id.test_num_questions)).setText(numQuestions);

            return convertView;
        }
    }

    /**
     * Per-session aggregate that initList fills in and the adapter reads. The date and sessionUuid
     * fields are set together from the session's first attempt.
     */
    private class TestInfo {
        public String categoryTitle;
        public boolean isAllCategories = false;
        public Date date;
        public String sessionUuid;
        public List<Attempt> attempts = new ArrayList<>();
    }
}
