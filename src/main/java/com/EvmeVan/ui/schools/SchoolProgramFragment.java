/*
 * Fills in a details screen for one program. The program arrives as a Parcelable, taken from the
 * saved state after recreation or else from the arguments, and its school is loaded from it. Each
 * section of the layout is then turned visible only when the matching program or school field
 * holds a value. Upcoming application rounds are read from the ProgramRound table, and the
 * program's median score is compared with the user's total from ScoreManager. The Android calls
 * run onCreateView to inflate the layout and then onViewCreated, which restores the program, binds
 * the view fields in assignViews and fills them in initFragmentView.
 */
package com.EvmeVan.ui.schools;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Program;
import com.EvmeVan.db.content.ProgramRound;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.SchoolConsent;
import com.EvmeVan.score.ScoreManager;
import com.EvmeVan.ui.view.LtgVideoView;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SchoolProgramFragment extends Fragment {

    /**
     * Bundle key for the Program, used both in the arguments and in the saved instance state, so
     * the two paths read the same entry.
     */
    private static final String PROGRAM = "program";
    /**
     * Bundle key for the single-program flag, written by newInstance.
     */
    private static final String IS_SINGLE_PROGRAM = "is_single_program";
    /**
     * Set in onViewCreated from the saved state if there is one, otherwise from the arguments;
     * onSaveInstanceState writes it back so recreation restores the same program.
     */
    private Program program;
    /**
     * The program's school, loaded once in onViewCreated and read for the average GPA, the consent
     * text and its name.
     */
    private School school;

    /**
     * View references bound by assignViews. initFragmentView only ever sets them VISIBLE, never
     * GONE, so whether a section with no data shows depends on the visibility the layout gives it.
     */
    private RelativeLayout mainProgramDetailsSection;
    private View titleSection;
    private TextView programName;
    private TextView programLocation;
    private TextView programPhone;
    private TextView programEmail;
    private FrameLayout programDegreeSection;
    private TextView programDegree;
    private RelativeLayout programOverviewSection;
    private TextView programOverview;
    private LtgVideoView programVideo;
    private FrameLayout programTypeSection;
    private TextView programType;
    private FrameLayout programDeliverySection;
    private TextView programDelivery;
    private FrameLayout programLengthSection;
    private TextView programLength;
    private RelativeLayout areasOfStudySection;
    private TextView areasOfStudy;
    private LinearLayout roundsSection;
    private FrameLayout pointsToGoSection;
    private TextView pointsToGo;
    private FrameLayout averageScoreSection;
    private TextView averageScore;
    private FrameLayout averageGpaSection;
    private TextView averageGpa;
    private FrameLayout acceptanceRateSection;
    private TextView acceptanceRate;
    private FrameLayout financialAidSection;
    private TextView financialAid;
    private FrameLayout jointDegreeSection;
    private TextView jointDegree;
    private FrameLayout tuitionSection;
    private TextView tuition;
    private FrameLayout inStateTuitionSection;
    private TextView inStateTuition;
    private FrameLayout scoreRangeSection;
    private TextView scoreRange;
    private RelativeLayout workExperienceSection;
    private TextView workExperience;
    private FrameLayout minimumWorkExperienceSection;
    private TextView minimumWorkExperience;
    private FrameLayout averageWorkExperienceSection;
    private TextView averageWorkExperience;
    private FrameLayout classSizeSection;
    private TextView classSize;
    private FrameLayout rollingAdmissionsSection;
    private TextView rollingAdmissions;
    private RelativeLayout schoolConsentSection;
    private TextView schoolConsent;

    /**
     * Caps the rows added to roundsSection; with seven upcoming rounds, only the first five
     * returned by the query are shown.
     */
    private static final int MAX_NUM_PROGRAM_ROUNDS = 5;

    /**
     * Creates the fragment through setArguments instead of constructor parameters, so the
     * framework can rebuild it from the same bundle after process death or a configuration change.
     */
    public static SchoolProgramFragment newInstance(Program program,
                                                    boolean isSingleProgram) {
        SchoolProgramFragment schoolProgramFragment = new SchoolProgramFragment();
        Bundle args = new Bundle();
        args.putParcelable(PROGRAM, program);
        args.putBoolean(IS_SINGLE_PROGRAM, isSingleProgram);
        schoolProgramFragment.setArguments(args);
        return schoolProgramFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_school_program, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current program so onViewCreated can restore it instead of rereading the
        // arguments.
        outState.putParcelable(PROGRAM, program);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state takes priority, so a recreated fragment shows the program it last held.
        if (savedInstanceState != null) {
            program = savedInstanceState.getParcelable(PROGRAM);
        } else {
            program = getArguments().getParcelable(PROGRAM);
        }
        if (program != null) {
            // Resolves the program's school reference through get(); the school's fields are read
            // later in initFragmentView.
            school = program.school.get();
        }
        // assignViews must run before initFragmentView, because the latter writes to the view
        // fields it binds.
        assignViews(view);
        initFragmentView();
    }

    /**
     * Binds every field to its view by id in the fragment_school_program layout; findViewById is
     * generic here, so no casts are needed.
     */
    protected void assignViews(View view) {
        mainProgramDetailsSection = view.findViewById(R.id.main_program_details_section);
        titleSection = view.findViewById(R.id.titleSection);
        programName = view.findViewById(R.id.program_name);
        programLocation = view.findViewById(R.id.program_location);
        programPhone = view.findViewById(R.id.program_phone);
        programEmail = view.findViewById(R.id.program_email);
        programDegreeSection = view.findViewById(R.id.program_degree_section);
        programDegree = view.findViewById(R.id.program_degree);
        programOverviewSection = view.findViewById(R.id.program_overview_section);
        programOverview = view.findViewById(R.id.program_overview);
        programVideo = view.findViewById(R.id.program_video);
        programTypeSection = view.findViewById(R.id.program_type_section);
        programType = view.findViewById(R.id.program_type);
        programDeliverySection = view.findViewById(R.id.program_delivery_section);
        programDelivery = view.findViewById(R.id.program_delivery);
        programLengthSection = view.findViewById(R.id.program_length_section);
        programLength = view.findViewById(R.id.program_length);
        areasOfStudySection = view.findViewById(R.id.areas_of_study_section);
        areasOfStudy = view.findViewById(R.id.areas_of_study);
        roundsSection = view.findViewById(R.id.rounds_section);
        pointsToGoSection = view.findViewById(R.id.points_to_go_section);
        pointsToGo = view.findViewById(R.id.points_to_go);
        averageScoreSection = view.findViewById(R.id.average_score_section);
        averageScore = view.findViewById(R.id.average_score);
        averageGpaSection = view.findViewById(R.id.average_gpa_section);
        averageGpa = view.findViewById(R.id.average_gpa);
        acceptanceRateSection = view.findViewById(R.id.acceptance_rate_section);
        acceptanceRate = view.findViewById(R.id.acceptance_rate);
        financialAidSection = view.findViewById(R.id.financial_aid_section);
        financialAid = view.findViewById(R.id.financial_aid);
        jointDegreeSection = view.findViewById(R.id.joint_degree_section);
        jointDegree = view.findViewById(R.id.joint_degree);
        tuitionSection = view.findViewById(R.id.tuition_section);
        tuition = view.findViewById(R.id.tuition);
        inStateTuitionSection = view.findViewById(R.id.in_state_tuition_section);
        inStateTuition = view.findViewById(R.id.in_state_tuition);
        scoreRangeSection = view.findViewById(R.id.score_range_section);
        scoreRange = view.findViewById(R.id.score_range);
        workExperienceSection = view.findViewById(R.id.work_experience_section);
        workExperience = view.findViewById(R.id.work_experience);
        minimumWorkExperienceSection = view.findViewById(R.id.minimum_work_experience_section);
        minimumWorkExperience = view.findViewById(R.id.minimum_work_experience);
        averageWorkExperienceSection = view.findViewById(R.id.average_work_experience_section);
        averageWorkExperience = view.findViewById(R.id.average_work_experience);
        classSizeSection = view.findViewById(R.id.class_size_section);
        classSize = view.findViewById(R.id.class_size);
        rollingAdmissionsSection = view.findViewById(R.id.rolling_admissions_section);
        rollingAdmissions = view.findViewById(R.id.rolling_admissions);
        schoolConsentSection = view.findViewById(R.id.school_consent_section);
        schoolConsent = view.findViewById(R.id.school_consent);
    }

    protected void initFragmentView() {

        // Only the emptiness test trims, while the untrimmed name is displayed; a name of only
        // spaces leaves the title hidden. Any one of name, location, phone or email is enough to
        // reveal mainProgramDetailsSection.
        if (!TextUtils.isEmpty(program.name.getValue().trim())) {
            titleSection.setVisibility(View.VISIBLE);
            programName.setText(program.name.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(program.location.getValue())) {
            programLocation.setVisibility(View.VISIBLE);
            programLocation.setText(program.location.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(program.phone_number.getValue())) {
            programPhone.setVisibility(View.VISIBLE);
            programPhone.setText(program.phone_number.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(program.admission_email.getValue())) {
            programEmail.setVisibility(View.VISIBLE);
            programEmail.setText(program.admission_email.getValue());
            mainProgramDetailsSection.setVisibility(View.VISIBLE);
        }
        // The stored value is mapped to a ProgramDegree constant by Util.getEnumValue, and the
        // constant's name() is shown as is, unlike program type, which goes through
        // Util.addSpaces.
        if (program.degree.getValue() != null) {
            programDegreeSection.setVisibility(View.VISIBLE);
            String degree = ((Program.ProgramDegree) Util.getEnumValue(Program.ProgramDegree.class,
                    program.degree.getValue())).name();
            programDegree.setText(degree);
        }
        // The overview section is shown if there is overview text, a video URL, or both; each of
        // the two checks reveals only its own child view.
        if (!TextUtils.isEmpty(program.overview.getValue())) {
            programOverviewSection.setVisibility(View.VISIBLE);
            programOverview.setVisibility(View.VISIBLE);
            programOverview.setText(program.overview.getValue());
        }
        if (!TextUtils.isEmpty(program.video_url.getValue())) {
            programOverviewSection.setVisibility(View.VISIBLE);
            programVideo.setVisibility(View.VISIBLE);
            String videoUrl = program.video_url.getValue();
            programVideo.setUrl(videoUrl);
        }

        // Program type shows the enum name with Util.addSpaces applied, delivery format shows the
        // raw name(), and length shows the constant's getTitle().
        if (program.type.getValue() != null) {
            programTypeSection.setVisibility(View.VISIBLE);
            String programTypeString = ((Program.ProgramType) Util.getEnumValue(Program.ProgramType.class,
                    program.type.getValue())).name();
            programType.setText(Util.addSpaces(programTypeString));
        }
        if (program.delivery_format.getValue() != null) {
            programDeliverySection.setVisibility(View.VISIBLE);
            String programDeliveryFormatString = ((Program.ProgramDeliveryFormat) Util.getEnumValue(Program.ProgramDeliveryFormat.class,
                    program.delivery_format.getValue())).name();
            programDelivery.setText(programDeliveryFormatString);
        }
        if (program.length.getValue() != null) {
            programLengthSection.setVisibility(View.VISIBLE);
            String programLengthString = ((Program.ProgramLength) Util.getEnumValue(Program.ProgramLength.class,
                    program.length.getValue())).getTitle();
            programLength.setText(programLengthString);
        }
        // Whitespace is stripped before the comparison, so a value such as " { } " counts as no
        // JSON list, the same as an empty string.
        boolean hasAreasOfStudyJson = !TextUtils.isEmpty(program.areas_of_study.getValue())
                && !program.areas_of_study.getValue().replaceAll("\\s","").equals("{}");
        // The block runs if either source has content; both feed one bullet string shown in a
        // single TextView.
        if (hasAreasOfStudyJson || !TextUtils.isEmpty(program.additional_areas_of_study.getValue())) {
            try {
                String areasOfStudyText = "";
                // the JSON list may be absent when only additional areas of study are given
                if (hasAreasOfStudyJson) {
                    JSONArray array = new JSONArray(program.areas_of_study.getValue());
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); ++i) {
                            // Each entry becomes an HTML bullet line. For example, ["A","B"] gives
                            // "&#8226; A<br>&#8226; B<br>".
                            areasOfStudyText += "&#8226; " + array.getString(i) + "<br>";
                        }
                    }
                }
                if (!TextUtils.isEmpty(program.additional_areas_of_study.getValue())) {
                    // The extra areas form a comma-separated string, trimmed one by one: "Finance,
                    // Marketing" adds "&#8226; Finance<br>&#8226; Marketing<br>".
                    String[] splitAreasOfStudy = program.additional_areas_of_study.getValue().split(",");
                    for (String areaOfStudy : splitAreasOfStudy) {
                        areasOfStudyText += "&#8226; " + areaOfStudy.trim() + "<br>";
                    }
                }
                // Stays empty when the JSON array has no entries and there are no additional
                // areas, so the section is not shown.
                if (!areasOfStudyText.isEmpty()) {
                    areasOfStudySection.setVisibility(View.VISIBLE);
                    // drop the trailing "<br>"
                    areasOfStudyText = areasOfStudyText.substring(0, areasOfStudyText.length() - 4);
                    // Html.fromHtml turns the &#8226; entities into bullets and the <br> tags into
                    // line breaks.
                    areasOfStudy.setText(Html.fromHtml(areasOfStudyText));
                }
            } catch (Exception e) {
                // Any failure, such as a value that is not a JSON array, lands here before setText
                // runs, so the section keeps its layout state and the text built so far is
                // dropped.
                Log.e("Ready4", "can't parse areas of study json array: " + e.getMessage());
            }
        }
        // Today's date as yyyy-MM-dd with Locale.US, so the digits are ASCII; string comparison of
        // this format matches chronological order, which the start_date >= filter depends on.
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        // Rounds are matched by the program's resource_uri. getByQuery appends the table's ORDER BY
        // start_date (@DbOrder), so the nearest rounds fall within the display cap.
        List<ProgramRound> rounds = ProgramRound.table.getByQuery("select * from programround where program = ? and start_date >= "
                + "'" + todayDate + "'", Collections.singletonList(program.resource_uri.getValue()));

        // No rows are added and roundsSection stays as the layout set it when there are no
        // upcoming rounds.
        if (rounds.size() > 0) {
            // mutate() gives this fragment its own drawable state, so the light color filter does
            // not tint other users of ic_calendar; the one icon is reused on every round's button.
            Drawable calendarIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_calendar, null).mutate();
            calendarIcon.setColorFilter(getResources().getColor(R.color.light), PorterDuff.Mode.SRC_ATOP);
            roundsSection.setVisibility(View.VISIBLE);
            // Stops at whichever comes first, the end of the list or the MAX_NUM_PROGRAM_ROUNDS
            // cap.
            for (int i = 0; i < rounds.size() && i < MAX_NUM_PROGRAM_ROUNDS; ++i) {
                final ProgramRound round = rounds.get(i);
                // The parent is passed for layout params only; the row is attached by addView at
                // the end of the loop.
                View roundSection = getActivity().getLayoutInflater().inflate(R.layout.list_item_program_round,
                        roundsSection, false);
                TextView roundName = roundSection.findViewById(R.id.round_name);
                Button calendarButton = roundSection.findViewById(R.id.calendar_button);
                // The round's stored name is mapped to a RoundName constant and spaced by
                // Util.addSpaces for display.
                String roundNameValue = Util.addSpaces(((ProgramRound.RoundName)
                        Util.getEnumValue(ProgramRound.RoundName.class, round.name.getValue())).name());
                roundName.setText(roundNameValue);
                // Uses the default locale, so month abbreviations follow the device language.
                SimpleDateFormat sf = new SimpleDateFormat("MMM dd, yyyy");
                Date startDate = Util.parseDate(round.start_date.getValue(), true);
                Date endDate = Util.parseDate(round.end_date.getValue(), true);
                String startDateText = sf.format(startDate);
                String endDateText = sf.format(endDate);
                // A round whose start and end format to the same day shows one date; otherwise the
                // button reads "start - end".
                calendarButton.setText(startDateText.equals(endDateText) ? startDateText :
                        startDateText + " - " + endDateText);
                calendarButton.setCompoundDrawablesWithIntrinsicBounds(calendarIcon, null,
                        null, null);
                calendarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                roundsSection.addView(roundSection);
            }
        }
        // The average score appears whenever a median score exists, while the points-to-go line
        // also needs the resource flag, a known total score, and a median above that total; a
        // median of 160 with a total of 150 shows "10".
        if (program.median_score.getValue() != null) {
            Integer totalScore = ScoreManager.getInstance().getTotalScore();
            if (getResources().getBoolean(R.bool.ltg_property_show_points_to_go) && totalScore != null && program.median_score.getValue() > totalScore) {
                pointsToGoSection.setVisibility(View.VISIBLE);
                Integer pointsToGoValue = program.median_score.getValue() - totalScore;
                pointsToGo.setText(String.valueOf(pointsToGoValue));
            }
            averageScoreSection.setVisibility(View.VISIBLE);
            averageScore.setText(program.median_score.getStringValue());
        }
        // GPA is the only value here read from the school instead of the program.
        if (!TextUtils.isEmpty(school.average_gpa.getValue())) {
            averageGpaSection.setVisibility(View.VISIBLE);
            averageGpa.setText(school.average_gpa.getValue());
        }
        if (program.acceptance_rate.getValue() != null) {
            acceptanceRateSection.setVisibility(View.VISIBLE);
            // Acceptance rate, tuition, in-state tuition and work experience all show their enum
            // constant's getTitle(); both tuition fields use the same Program.Tuition enum.
            String acceptanceRateText = ((Program.AcceptanceRate)
                    Util.getEnumValue(Program.AcceptanceRate.class,
                            program.acceptance_rate.getValue())).getTitle();
            acceptanceRate.setText(acceptanceRateText);
        }
        if (program.is_financial_aid.getValue() != null) {
            financialAidSection.setVisibility(View.VISIBLE);
            // The Boolean has three states: null leaves the section as the layout set it, and true
            // or false shows the localized yes or no string; joint degree and rolling admissions
            // follow the same rule.
            String financialAidValue = (program.is_financial_aid.getValue()) ?
                    LtgApp.getInstance().getString(R.string.choice_yes) :
                    LtgApp.getInstance().getString(R.string.choice_no);
            financialAid.setText(financialAidValue);
        }
        if (program.is_joint_degree.getValue() != null) {
            jointDegreeSection.setVisibility(View.VISIBLE);
            String jointDegreeValue = (program.is_joint_degree.getValue()) ?
                    LtgApp.getInstance().getString(R.string.choice_yes) :
                    LtgApp.getInstance().getString(R.string.choice_no);
            jointDegree.setText(jointDegreeValue);
        }
        if (program.tuition.getValue() != null) {
            tuitionSection.setVisibility(View.VISIBLE);
            String tuitionText = ((Program.Tuition)
                    Util.getEnumValue(Program.Tuition.class, program.tuition.getValue())).getTitle();
            tuition.setText(tuitionText);
        }
        if (program.in_state_tuition.getValue() != null) {
            inStateTuitionSection.setVisibility(View.VISIBLE);
            String inStateTuitionText = ((Program.Tuition)
                    Util.getEnumValue(Program.Tuition.class, program.in_state_tuition.getValue())).getTitle();
            inStateTuition.setText(inStateTuitionText);
        }
        // Score range is shown as its raw string, without any enum mapping.
        if (!TextUtils.isEmpty(program.score_range.getValue())) {
            scoreRangeSection.setVisibility(View.VISIBLE);
            scoreRange.setText(program.score_range.getValue());
        }
        if (program.work_experience.getValue() != null) {
            workExperienceSection.setVisibility(View.VISIBLE);
            String workExperienceText = ((Program.WorkExperience)
                    Util.getEnumValue(Program.WorkExperience.class,
                            program.work_experience.getValue())).getTitle();
            workExperience.setText(workExperienceText);
        }
        if (program.minimum_work_experience.getValue() != null) {
            minimumWorkExperienceSection.setVisibility(View.VISIBLE);
            // The year count is passed as the format argument of the experience_years string
            // resource; average work experience uses the same resource.
            minimumWorkExperience.setText(LtgApp.getInstance().getString(R.string.experience_years,
                    program.minimum_work_experience.getValue()));
        }
        if (program.average_work_experience.getValue() != null) {
            averageWorkExperienceSection.setVisibility(View.VISIBLE);
            averageWorkExperience.setText(LtgApp.getInstance().getString(R.string.experience_years,
                    program.average_work_experience.getValue()));
        }
        if (program.class_size.getValue() != null) {
            classSizeSection.setVisibility(View.VISIBLE);
            // Class size is a number, converted with String.valueOf before display.
            classSize.setText(String.valueOf(program.class_size.getValue()));
        }
        if (program.is_rolling.getValue() != null) {
            rollingAdmissionsSection.setVisibility(View.VISIBLE);
            String rollingAdmissionsValue = (program.is_rolling.getValue()) ?
                    LtgApp.getInstance().getString(R.string.choice_yes) :
                    LtgApp.getInstance().getString(R.string.choice_no);
            rollingAdmissions.setText(rollingAdmissionsValue);
        }

        // The consent reference value is checked before get() loads the SchoolConsent row, and the
        // section appears only if that row has a non-empty body.
        if (school.consent.getValue() != null) {
            SchoolConsent consent = school.consent.get();
            if (!TextUtils.isEmpty(consent.body.getValue())) {
                schoolConsentSection.setVisibility(View.VISIBLE);
                schoolConsent.setVisibility(View.VISIBLE);
                // Every literal "[SCHOOL NAME]" in the body is replaced with the school's name; a
                // body without that placeholder is shown unchanged.
                String consentText = consent.body.getValue().replace("[SCHOOL NAME]", school.name.getValue());
                schoolConsent.setText(consentText);
            }
        }
    }

}
