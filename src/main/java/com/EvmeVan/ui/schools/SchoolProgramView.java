/*
 * A RelativeLayout that shows one program as two lists: a vertical list of labelled property rows
 * and a horizontal list of the program's rounds that have not yet ended, which snaps to the start
 * edge. setProgram is the entry point: it stores the program and its school, rebuilds the property
 * rows through update, then loads the rounds from the local table and refreshes both adapters. The
 * two inner adapters read this view's programProperties and programRounds fields directly, so each
 * list must be refilled or replaced before its adapter's notifyDataSetChanged is called. Each row
 * label comes from a string resource through addValue.
 */
package com.EvmeVan.ui.schools;

import android.animation.LayoutTransition;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.School;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.view.GravitySnapHelper;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SchoolProgramView extends RelativeLayout {

    protected View rootView;

    private School school;
    private Program program;

    /**
     * Rows for the properties list, shown in the order they were added; update clears and refills
     * this same list on each setProgram.
     */
    private List<ProgramPropertyView.ProgramProperty> programProperties = new ArrayList<>();
    /**
     * Starts empty, so the rounds list shows nothing until a program is set; setProgram replaces
     * it with the query result rather than refilling it.
     */
    private List<ProgramRound> programRounds = new ArrayList<>();

    protected RecyclerView propertiesList;
    protected RecyclerView roundsList;

    public SchoolProgramView(Context context) {
        super(context);
        init();
    }

    public SchoolProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SchoolProgramView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors. The layout is inflated into this view first because
     * initView finds both RecyclerViews by id, and the layout managers and adapters below need
     * them non-null. GravitySnapHelper with Gravity.START aligns a round card to the start edge
     * when scrolling stops, and the LayoutTransition animates changes to this layout's children.
     */
    private void init() {
        inflate(getContext(), R.layout.view_school_program, this);
        initView(this);
        propertiesList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        propertiesList.setAdapter(new ProgramPropertyAdapter());
        roundsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        roundsList.setAdapter(new ProgramRoundAdapter());
        SnapHelper snapHelper = new GravitySnapHelper(Gravity.START, false);
        snapHelper.attachToRecyclerView(roundsList);
        setLayoutTransition(new LayoutTransition());
    }

    public Program getProgram() {
        return program;
    }

    /**
     * The program's school reference must resolve, because update reads the school's concentration
     * and GPA fields. Property rows are rebuilt and their adapter notified before the rounds query
     * runs.
     */
    public void setProgram(Program program) {
        this.program = program;
        this.school = program.school.get();
        update();
        this.propertiesList.getAdapter().notifyDataSetChanged();

        // The yyyy-MM-dd pattern sorts as text in date order, so the string comparison in the
        // query keeps rounds whose end_date is today or later; a round ending today is kept
        // because the test is >=. Locale.US keeps the formatted digits in a fixed form whatever
        // the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayDate = dateFormat.format(Calendar.getInstance().getTime());
        // The program's resource_uri is bound as the single query parameter, and the returned list
        // becomes the rounds adapter's data before the notify call below.
        this.programRounds = ProgramRound.table.getByQuery("select * from programround where program = ? and end_date >= '" + todayDate + "'", Collections.singletonList(program.resource_uri.getValue()));
        this.roundsList.getAdapter().notifyDataSetChanged();
    }


    /**
     * Binds one ProgramRound per position into a ProgramRoundView through its holder; the item
     * count follows whatever list programRounds currently holds.
     */
    class ProgramRoundAdapter extends RecyclerView.Adapter<ProgramRoundView.ProgramRoundViewHolder> {

        @Override
        public ProgramRoundView.ProgramRoundViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return ProgramRoundView.newViewHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(final ProgramRoundView.ProgramRoundViewHolder holder, int position) {
            holder.roundView.setProgramRound(programRounds.get(position));
        }

        @Override
        public int getItemCount() {
            return programRounds.size();
        }
    }

    /**
     * Binds one ProgramProperty row per position through its holder; the count follows
     * programProperties, which update refills.
     */
    class ProgramPropertyAdapter extends RecyclerView.Adapter<ProgramPropertyView.ProgramPropertyViewHolder> {

        @Override
        public ProgramPropertyView.ProgramPropertyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return ProgramPropertyView.newViewHolder(parent.getContext());
        }

        @Override
        public void onBindViewHolder(final ProgramPropertyView.ProgramPropertyViewHolder holder, int position) {

            holder.setProgramProperty(programProperties.get(position));
        }

        @Override
        public int getItemCount() {
            return programProperties.size();
        }
    }


    /**
     * Looks up the label through the application instance's resources and appends the row, so the
     * order of addValue calls in update is the order rows appear on screen.
     */
    private void addValue(@StringRes int title, String value) {
        programProperties.add(new ProgramPropertyView.ProgramProperty(LtgApp.getInstance().getResources().getString(title), value));
    }

    /**
     * Rebuilds every row from the current school and program. Each field adds a row only when it
     * has a value (non-null, or non-empty for text), so a program with no data gives an empty
     * list. Enum-coded fields are mapped with Util.getEnumValue and shown either by the constant's
     * name or by its getTitle.
     */
    private void update() {
        programProperties.clear();
        LtgApp.getInstance().getResources();
        if (school.concentration_category.get() != null) {
            addValue(R.string.concentration_category, school.concentration_category.get().title.getValue());
        }
        if (school.concentration.get() != null) {
            addValue(R.string.concentration, school.concentration.get().title.getValue());
        }
        if (program.degree.getValue() != null) {
            String value = Util.getEnumValue(Program.ProgramDegree.class, program.degree.getValue()).name();
            addValue(R.string.program_degree, value);
        }
        if (!TextUtils.isEmpty(program.overview.getValue())) {
            addValue(R.string.program_overview, program.overview.getValue());
        }

        if (!TextUtils.isEmpty(program.video_url.getValue())) {

        }

        if (program.type.getValue() != null) {
            // Unlike degree and delivery format, which show the raw constant name, the type name
            // passes through Util.addSpaces before display.
            addValue(R.string.program_type, Util.addSpaces(Util.getEnumValue(Program.ProgramType.class, program.type.getValue()).name()));
        }
        if (program.delivery_format.getValue() != null) {
            String value = Util.getEnumValue(Program.ProgramDeliveryFormat.class, program.delivery_format.getValue()).name();
            addValue(R.string.delivery_format, value);
        }
        if (program.length.getValue() != null) {
            String title = Util.getEnumValue(Program.ProgramLength.class, program.length.getValue()).getTitle();
            addValue(R.string.program_length, title);
        }
        // A row is considered when areas_of_study holds something other than an empty object, with
        // whitespace ignored so "{ }" also counts as empty, or when additional_areas_of_study is
        // non-empty.
        if ((!TextUtils.isEmpty(program.areas_of_study.getValue()) && !program.areas_of_study.getValue().replaceAll("\\s","").equals("{}")) || !TextUtils.isEmpty(program.additional_areas_of_study.getValue())) {
            try {
                String areasOfStudy = "";
                if (!TextUtils.isEmpty(program.areas_of_study.getValue()) && !program.areas_of_study.getValue().replaceAll("\\s","").equals("{}")) {
                    // Text that is not a JSON array throws here; the catch below only logs.
                    // Because the additional areas are handled after this point, the whole
                    // areas-of-study row is then skipped.
                    JSONArray areasOfStudyArray = new JSONArray(program.areas_of_study.getValue());
                    if (areasOfStudyArray.length() > 0) {
                        for (int i = 0; i < areasOfStudyArray.length(); i++) {
                            // Builds an HTML bullet list. For example, ["A","B"] gives "&#8226;
                            // A<br>&#8226; B<br>".
                            areasOfStudy += "&#8226; " + areasOfStudyArray.getString(i) + "<br>";
                        }
                    }
                }
                if (!TextUtils.isEmpty(program.additional_areas_of_study.getValue())) {
                    // Comma-separated entries are trimmed and bulleted after the JSON ones, so "x,
                    // y" adds two bullets, "x" and "y".
                    final String[] split = program.additional_areas_of_study.getValue().split(",");
                    for (String s : split) {
                        areasOfStudy += "&#8226; " + s.trim() + "<br>";
                    }
                }
                // If both sources gave no entries, for example a JSON value of "[]", no row is
                // added and the trailing "<br>" is not cut.
                if (!areasOfStudy.isEmpty()) {
                    //remove the last 4 char(<br> characters)
                    areasOfStudy = areasOfStudy.substring(0, areasOfStudy.length() - 4);
                    addValue(R.string.areas_of_study, areasOfStudy);
                }
            } catch (Exception e) {
                Log.e("Ready4", "can't parse areas of study json array: " + e.getMessage());
            }
        }
        // With the points-to-go flag on, a known total score and a median above it, a "points to
        // go" row comes before the average score. For example, median 650 and total 600 add a row
        // of 50; equal scores add none.
        if (program.median_score.getValue() != null) {
            Integer totalScore = ScoreManager.getInstance().getTotalScore();
            if (getResources().getBoolean(R.bool.ltg_property_show_points_to_go)) {
                if (totalScore != null) {
                    if (program.median_score.getValue() > totalScore) {
                        addValue(R.string.points_to_go, String.valueOf((program.median_score.getValue() - totalScore)));
                    }
                }
            }
            addValue(R.string.average_score, program.median_score.getStringValue());
        }
        if (!TextUtils.isEmpty(school.average_gpa.getValue())) {
            addValue(R.string.school_average_gpa, school.average_gpa.getValue());
        }
        if (program.acceptance_rate.getValue() != null) {
            String value = Util.getEnumValue(Program.AcceptanceRate.class, program.acceptance_rate.getValue()).getTitle();
            addValue(R.string.acceptance_rate, value);
        }
        if (program.is_financial_aid.getValue() != null) {
            // Boolean flags are shown as the localized yes or no string; a null value leaves the
            // row out.
            addValue(R.string.financial_aid, program.is_financial_aid.getValue() ? LtgApp.getInstance().getString(R.string.choice_yes) : LtgApp.getInstance().getString(R.string.choice_no));
        }
        if (program.is_joint_degree.getValue() != null) {
            addValue(R.string.joint_degree, program.is_joint_degree.getValue() ? LtgApp.getInstance().getString(R.string.choice_yes) : LtgApp.getInstance().getString(R.string.choice_no));
        }
        if (program.tuition.getValue() != null) {
            String value = Util.getEnumValue(Program.Tuition.class, program.tuition.getValue()).getTitle();
            addValue(R.string.tuition, value);
        }
        if (program.in_state_tuition.getValue() != null) {
            // In-state tuition is mapped through the same Tuition enum as the general tuition
            // above.
            String value = Util.getEnumValue(Program.Tuition.class, program.in_state_tuition.getValue()).getTitle();
            addValue(R.string.in_state_tuition, value);
        }
        if (!TextUtils.isEmpty(program.score_range.getValue())) {
            addValue(R.string.score_range, program.score_range.getValue());
        }
        if (program.work_experience.getValue() != null) {
            String value = Util.getEnumValue(Program.WorkExperience.class, program.work_experience.getValue()).getTitle();
            addValue(R.string.work_experience, value);
        }
        if (program.minimum_work_experience.getValue() != null) {
            // The experience_years format string gets the raw year value as its argument; the
            // average row below uses the same string.
            addValue(R.string.minimum_work_experience, LtgApp.getInstance().getString(R.string.experience_years, program.minimum_work_experience.getValue()));
        }
        if (program.average_work_experience.getValue() != null) {
            addValue(R.string.average_work_experience, LtgApp.getInstance().getString(R.string.experience_years, program.average_work_experience.getValue()));
        }
        if (program.class_size.getValue() != null) {
            addValue(R.string.class_size, String.valueOf(program.class_size.getValue()));
        }
        if (program.is_rolling.getValue() != null) {
            addValue(R.string.rolling_admissions, program.is_rolling.getValue() ? LtgApp.getInstance().getString(R.string.choice_yes) : LtgApp.getInstance().getString(R.string.choice_no));
        }
    }

    /**
     * Both ids must exist in view_school_program, which init inflates just before calling this.
     */
    private void initView(View rootView) {
        propertiesList = (RecyclerView) rootView.findViewById(R.id.propertiesList);
        roundsList = (RecyclerView) rootView.findViewById(R.id.roundsList);
    }

}
