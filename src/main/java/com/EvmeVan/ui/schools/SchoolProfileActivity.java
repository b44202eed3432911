/*
 * Shows one school from the intent: its profile view, its programs one at a time, its events, and
 * a consent text with an add button. onCreate does all setup in one pass, reading the School and
 * the starting indexes from extras, and showProgram keeps programIndex, the arrows and the program
 * view in step. The add button writes the school through SchoolsManager and ends the activity with
 * a result, or first opens the schools screen when no caller is waiting for that result.
 */
package com.EvmeVan.ui.schools;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.databinding.FragmentSchoolProfileBinding;
import com.EvmeVan.db.content.Event;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.SchoolConsent;
import com.EvmeVan.ui.schools.results.SchoolProfileView;

import java.util.List;

/**
 * A school's profile: the school, one of its programs at a time (arrows switch), its events and
 * the button that adds it to the user's schools.
 * Extras: "school_argument" (the School), "school_matcher_argument" and "calling_activity" (for
 * analytics), "program_argument" and "event_argument" (indexes to open at).
 * Result: RESULT_OK with extra "school" when the school was added, without it when the user asked
 * for the list of their schools.
 */
public class SchoolProfileActivity extends LtgActivity {

    private FragmentSchoolProfileBinding binding;
    /**
     * Loaded once in onCreate; showProgram is only wired up when this is non-empty, so its
     * programs.get always has an element to read.
     */
    private List<Program> programs;
    /**
     * Position of the shown program, kept inside programs by showProgram's clamp.
     */
    private int programIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.fragment_school_profile);
        // The School extra is required: its name is read right away for the title and the
        // analytics event.
        final School school = getIntent().getParcelableExtra("school_argument");
        setTitle(school.name.getValue());

        new AnalyticsEvent("School Profile")
                .set("Name", school.name.getValue())
                .set("Source", getIntent().getStringExtra("calling_activity"))
                .set("From School Matcher", getIntent().getBooleanExtra("school_matcher_argument", false))
                .send();

        binding.schoolProfileView.setSchool(school);
        binding.schoolProfileView.setVideoClickListener(new SchoolProfileView.OnVideoClickListener() {
            @Override
            public void videoClicked(String videoUrl) {
                startActivity(new Intent(SchoolProfileActivity.this, SchoolVideoActivity.class).putExtra(SchoolVideoActivity.VIDEO_URL, videoUrl));
            }
        });

        programs = Program.table.getBy(school);
        // With no programs, the name switcher, both arrows and the program view are hidden, and no
        // arrow listeners are set.
        if (programs.isEmpty()) {
            binding.programName.setVisibility(View.GONE);
            binding.leftArrow.setVisibility(View.GONE);
            binding.rightArrow.setVisibility(View.GONE);
            binding.program.setVisibility(View.GONE);
        } else {
            // The factory builds the TextViews that setText switches between, so it is set before
            // showProgram first calls setText.
            binding.programName.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView textView = new TextView(SchoolProfileActivity.this);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(18);
                    return textView;
                }
            });
            binding.leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgram(programIndex - 1);
                }
            });
            binding.rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgram(programIndex + 1);
                }
            });
            // Starts at the requested program, 0 if the extra is absent; an out-of-range index is
            // clamped rather than rejected.
            showProgram(getIntent().getIntExtra("program_argument", 0));
        }

        final List<Event> events = Event.table.getBy(school);
        binding.eventsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the events list captured above; nothing here reloads it while the
        // screen is open.
        binding.eventsList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                SchoolEventView eventView = new SchoolEventView(parent.getContext());
                eventView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(eventView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((SchoolEventView) holder.itemView).setEvent(events.get(position));
            }

            @Override
            public int getItemCount() {
                return events.size();
            }
        });
        // Scrolls to the event the caller asked for, the first one by default.
        binding.eventsList.scrollToPosition(getIntent().getIntExtra("event_argument", 0));

        // Adding the school accepts its consent, so the consent shows only before it is added.
        final boolean isTopSchool = SchoolsManager.getInstance().isTopSchool(school);
        // isTopSchool is read once and captured by the click listener below, so the button's text
        // and action both reflect the state at creation.
        SchoolConsent consent = school.consent.get();
        if (!isTopSchool && consent != null && !TextUtils.isEmpty(consent.body.getValue())) {
            // The consent body carries a "[SCHOOL NAME]" placeholder that is swapped for this
            // school's name.
            binding.consent.setText(consent.body.getValue().replace("[SCHOOL NAME]", school.name.getValue()));
        } else {
            binding.consent.setVisibility(View.GONE);
        }
        binding.addSchoolTextview.setText(isTopSchool ? R.string.school_profile_my_schools : R.string.school_profile_add);
        binding.addSchoolTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Only a school not yet in the list is added and returned; for one already there
                // the button shows the user's schools and the result carries no school.
                if (!isTopSchool) {
                    SchoolsManager.getInstance().addTopSchool(school);
                    data.putExtra("school", school);
                }
                // Opened from a link or a push rather than from the schools screen: open the list.
                if (getCallingActivity() == null) {
                    // Opens the schools screen on its top-schools tab, chosen by the tab enum's
                    // ordinal.
                    startActivity(new Intent(SchoolProfileActivity.this, SchoolWorldActivity.class)
                            .putExtra(SchoolWorldActivity.SELECTED_TAB_ARGUMENT, SchoolWorldActivity.SchoolsTabs.TOP_SCHOOLS.ordinal()));
                }
                // RESULT_OK is set in both cases; a caller tells adding from viewing by whether
                // the "school" extra is present.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // The progress overlay is hidden only after every view above is filled.
        binding.progressLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the program at index, kept within the school's programs; an arrow shows only where
     * there is a program to go to.
     */
    private void showProgram(int index) {
        // Clamps into 0..size-1: with three programs, -1 becomes 0 and 5 becomes 2.
        programIndex = Math.max(0, Math.min(index, programs.size() - 1));
        Program program = programs.get(programIndex);
        binding.programName.setText(program.name.getValue());
        // INVISIBLE rather than GONE keeps each arrow's space, so the name stays in place as
        // arrows appear and disappear.
        binding.leftArrow.setVisibility(programIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        binding.rightArrow.setVisibility(programIndex < programs.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        binding.program.setProgram(program);
    }
}
