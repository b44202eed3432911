/*
 * Shows the user's official test and test simulations, and lets the user set a target date, a
 * target score and a final score for each one. addTestViews loads the GMAC and FinalTest actions
 * and inflates one card per test through addTestView. Each card's date picker, calendar button and
 * score dialogs write to the shared UserTest record. After every date change and on every dialog
 * dismiss, setIfComplete checks the test against notCompletedActionsMap and marks its action
 * completed once it has both a date and a final score. Dismissing a score dialog clears both
 * containers and rebuilds all cards, so edited values show up.
 */
package com.EvmeVan.ui.flatpages;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserActionActivity;
import com.EvmeVan.db.user.UserCategoryInfo;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.CalendarUtil;
import com.EvmeVan.util.Util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the dismiss listener of every CategoryScoresDialog it opens, so closing one
 * rebuilds the cards.
 */
public class TestManagementActivity extends LtgActivity implements DialogInterface.OnDismissListener
{
    /**
     * Arbitrary code that ties the calendar permission request to its result in
     * onRequestPermissionsResult.
     */
    private static final int CALENDAR_PERMISSION_REQUEST_CODE = 123;

    private FrameLayout officialTestContainer;
    private LinearLayout testSimulationsContainer;
    private RelativeLayout testSimulationsHeader;
    private Handler handler = new Handler();
    /**
     * Remembered so that once the permissions are granted, onRequestPermissionsResult can replay
     * the click that asked for them.
     */
    private ImageButton lastClickedCalendarButton;

    /**
     * Keyed first by test type ordinal, then by action number, and holds only actions not yet seen
     * as complete. It is filled once during the first build, and entries are removed when
     * completed, so each action is marked at most once.
     */
    private SparseArray<SparseArray<Action>> notCompletedActionsMap = new SparseArray<>();

    /**
     * Takes the clicked View so it fits the standard view-click handler signature, and ignores it.
     */
    public void openOfficialTestInfoDialog(View view)
    {
        showInfoDialog(R.string.official_test_info);
    }

    public void openTestSimulationsInfoDialog(View view)
    {
        showInfoDialog(R.string.test_simulations_info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_management);

        officialTestContainer = (FrameLayout) findViewById(R.id.official_test_container);
        testSimulationsHeader = (RelativeLayout) findViewById(R.id.test_simulations_header);
        testSimulationsContainer = (LinearLayout) findViewById(R.id.test_simulations_container);

        // Passing true seeds notCompletedActionsMap. On this first pass, already-complete tests
        // are only dropped from the map, not written again.
        addTestViews(true);
    }

    /**
     * Builds a plain padded TextView as the whole dialog content instead of using setMessage, so
     * the text size and line spacing can be set here.
     */
    private void showInfoDialog(@StringRes int textId)
    {
        TextView dialogTextView = new TextView(this);
        dialogTextView.setLineSpacing(0, 1.3f);
        dialogTextView.setTextSize(18);
        dialogTextView.setTextColor(ContextCompat.getColor(this, R.color.dark));

        // The 20 is converted with Util.convertToPixels before being used as padding on all four
        // sides.
        int padding = Util.convertToPixels(20);
        dialogTextView.setPaddingRelative(padding, padding, padding, padding);

        dialogTextView.setText(getString(textId));

        // A null listener on the positive button means a tap only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setView(dialogTextView)
                .setPositiveButton(R.string.got_it, null)
                .show();
    }

    /**
     * With isFirstCreated true, it also registers every test action in notCompletedActionsMap.
     * With false, as from onDismiss, it only re-checks completion and redraws the cards.
     */
    private void addTestViews(boolean isFirstCreated)
    {
        // Matches actions whose type equals the ordinal of either test kind, so reordering
        // ActionType changes which stored rows are picked up.
        List<Action> testActions = Action.table.getBy(Action.properties.type,
                Arrays.asList(Action.ActionType.GMAC.ordinal(), Action.ActionType.FinalTest.ordinal()));

        for (Action testAction : testActions)
        {
            // Actions with no type are skipped entirely and get no card.
            if (testAction.type.getValue() != null)
            {
                UserTest userTest = UserTest.table.getBy(testAction);

                if (isFirstCreated)
                {
                    // Lazily creates the inner map for each test type the first time that type
                    // appears.
                    SparseArray<Action> actions = notCompletedActionsMap.get(userTest.type.getValue());
                    if (actions == null)
                    {
                        actions = new SparseArray<>();
                        notCompletedActionsMap.put(userTest.type.getValue(), actions);
                    }
                    // An action with no number is never tracked, so setIfComplete will never mark
                    // it.
                    if (testAction.number.getValue() != null)
                    {
                        actions.put(testAction.number.getValue(), testAction);
                    }
                }

                // needToUpdate is the inverse of isFirstCreated. On first load, complete tests are
                // just removed from the map. On a rebuild they are also saved as completed.
                setIfComplete(userTest, !isFirstCreated);

                // Real tests go into the official container. Any other type reveals the simulation
                // header and list, which stay hidden when no simulation exists.
                if (userTest.type.getValue() == UserTest.TestType.Real.ordinal())
                {
                    addTestView(officialTestContainer, testAction, userTest);
                }
                else
                {
                    testSimulationsHeader.setVisibility(View.VISIBLE);
                    testSimulationsContainer.setVisibility(View.VISIBLE);

                    addTestView(testSimulationsContainer, testAction, userTest);
                }
            }
        }
    }

    /**
     * Looks up the pending action by the test's type and number. If it is still pending and the
     * test has both a target date and a final score, the action is dropped from the map, and it is
     * persisted as completed only when needToUpdate is true.
     */
    private void setIfComplete(UserTest userTest, boolean needToUpdate)
    {
        Action action = notCompletedActionsMap.get(userTest.type.getValue()).get(userTest.number.getValue());

        if (action != null)
        {
            // An empty date string counts the same as a missing one.
            boolean isTargetDateEmpty = userTest.testDate.getValue() == null || userTest.testDate.getValue().isEmpty();
            boolean isFinalScoreEmpty = userTest.testScore.getValue() == null;

            // When total scores are hidden, a final score counts as missing if any category lacks
            // a score. With an empty category list the flag stays false, so the score counts as
            // present.
            if(!getResources().getBoolean(R.bool.ltg_property_show_total_score))
            {
                isFinalScoreEmpty = false;
                for(UserCategoryInfo userCategoryInfo : userTest.userCategoryInfoList.getAll())
                {
                    if(userCategoryInfo.score.getValue() == null)
                    {
                        isFinalScoreEmpty = true;
                    }
                }
            }

            // For example, a date set but one of two category scores still null leaves the action
            // pending. Filling the second score and dismissing the dialog completes it.
            if (!isTargetDateEmpty && !isFinalScoreEmpty)
            {
                if (needToUpdate)
                {
                    UserActionActivity.table.setCompleted(action);
                }
                notCompletedActionsMap.get(userTest.type.getValue()).remove(userTest.number.getValue());
            }
        }
    }

    /**
     * Inflates one test card, fills the date, target score and final score sections, wires their
     * click handlers, then appends the card to the given container.
     */
    private void addTestView(ViewGroup container, final Action action, final UserTest userTest)
    {
        View testView = getLayoutInflater().inflate(R.layout.user_test_layout, container, false);

        boolean isSimulation = userTest.type.getValue() == UserTest.TestType.Simulation.ordinal();

        final String testName;
        // Simulations show their own action name, while the real test uses a fixed resource
        // string.
        if(isSimulation)
        {
            testName = action.display_name.getValue();
        }
        else
        {
            testName = getString(R.string.test_name);
        }

        final TextView testNameTextView = (TextView) testView.findViewById(R.id.test_name);
        testNameTextView.setText(testName);

        final RelativeLayout targetDateContainer = (RelativeLayout) testView.findViewById(R.id.target_date_section);
        final ImageButton calendarButton = (ImageButton) testView.findViewById(R.id.calendar_button);
        final ImageView targetDateIcon = (ImageView) targetDateContainer.findViewById(R.id.icon);
        final TextView targetDateValue = (TextView) targetDateContainer.findViewById(R.id.value);
        final TextView target_date_hint = (TextView) targetDateContainer.findViewById(R.id.hint);

        targetDateIcon.setImageResource(R.drawable.ic_target_date);
        target_date_hint.setText(R.string.target_date_hint);
        targetDateValue.setHint(R.string.target_date_hint);

        // This stays null when there is no stored date, which makes setValue clear the value and
        // hide the hint.
        String targetDateFormatted = null;
        if (userTest.testDate.getValue() != null)
        {
            Date testDate = Util.parseDate(userTest.testDate.getValue());

            // Locale.US keeps the day and month names in English regardless of the device
            // language.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
            targetDateFormatted = dateFormatter.format(testDate);
        }

        setValue(targetDateValue, target_date_hint, targetDateFormatted);
        attachPickerDialog(userTest, targetDateContainer, calendarButton, targetDateValue, target_date_hint);

        RelativeLayout targetScoreContainer = (RelativeLayout) testView.findViewById(R.id.target_score_section);

        // Only the real test has a target score section. Simulations hide it completely with GONE.
        if (!isSimulation)
        {
            targetScoreContainer.setVisibility(View.VISIBLE);
            ImageView targetScoreIcon = (ImageView) targetScoreContainer.findViewById(R.id.icon);
            TextView targetScoreValue = (TextView) targetScoreContainer.findViewById(R.id.value);
            TextView targetScoreHint = (TextView) targetScoreContainer.findViewById(R.id.hint);

            targetScoreIcon.setImageResource(R.drawable.ic_target_score);
            targetScoreHint.setText(R.string.target_score_hint);
            targetScoreValue.setHint(R.string.target_score_hint);

            setValue(targetScoreValue, targetScoreHint, getScoreDisplay(userTest, true));

            targetScoreContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The final flag true opens the dialog in target-score mode. Its dismissal
                    // triggers onDismiss, which rebuilds every card.
                    CategoryScoresDialog dialog = new CategoryScoresDialog(
                            TestManagementActivity.this, userTest, testName, true);
                    dialog.setOnDismissListener(TestManagementActivity.this);
                    dialog.show();
                }
            });
        }
        else
        {
            targetScoreContainer.setVisibility(View.GONE);
        }

        RelativeLayout finalScoreContainer = (RelativeLayout) testView.findViewById(R.id.final_score_section);
        ImageView finalScoreIcon = (ImageView) finalScoreContainer.findViewById(R.id.icon);
        TextView finalScoreValue = (TextView) finalScoreContainer.findViewById(R.id.value);
        TextView finalScoreHint = (TextView) finalScoreContainer.findViewById(R.id.hint);

        finalScoreIcon.setImageResource(R.drawable.ic_final_score);
        finalScoreHint.setText(R.string.final_score_hint);
        finalScoreValue.setHint(R.string.final_score_hint);

        // Unlike the target score, the final score section is shown for both test kinds.
        setValue(finalScoreValue, finalScoreHint, getScoreDisplay(userTest, false));

        finalScoreContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same dialog as for the target score, opened with false so it edits final scores.
                CategoryScoresDialog dialog = new CategoryScoresDialog(
                        TestManagementActivity.this, userTest, testName, false);
                dialog.setOnDismissListener(TestManagementActivity.this);
                dialog.show();
            }
        });

        container.addView(testView);
    }

    /**
     * Binds the date section to a DatePickerDialog that saves the chosen day into userTest. It
     * then sets the calendar button's initial state.
     */
    private void attachPickerDialog(final UserTest userTest, RelativeLayout targetDateContainer,
                                    final ImageButton calendarButton,
                                    final TextView targetDateValue, final TextView target_date_hint)
    {
        // Created once per card and reused across picker openings. It holds the stored date so the
        // picker opens on it, and it keeps the time of day while only the date fields change.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(Util.parseDate(userTest.testDate.getValue()));

        targetDateContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        TestManagementActivity.this, R.style.DatePickerDialog,
                        new DatePickerDialog.OnDateSetListener()
                        {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                            {
                                // DatePicker months are zero-based, like Calendar's, so they pass
                                // straight through.
                                calendar.set(year, month, dayOfMonth);

                                Date selectedDate = calendar.getTime();
                                String utcDate = Util.getUtcDate(selectedDate);

                                // When an earlier date exists and differs from the new one, the
                                // reminder for the old date is removed (if write permission is
                                // held) and the button reverts to the add icon.
                                if (userTest.testDate.getValue() != null &&
                                        !userTest.testDate.getValue().equals(utcDate))
                                {
                                    calendarButton.setImageResource(R.drawable.add_to_calendar);

                                    if (ActivityCompat.checkSelfPermission(TestManagementActivity.this,
                                            Manifest.permission.WRITE_CALENDAR)
                                            == PackageManager.PERMISSION_GRANTED)
                                    {
                                        CalendarUtil.removeFromCalendar(TestManagementActivity.this, getEventId(userTest));
                                    }
                                }

                                // Stamps the creation time and device id alongside the date before
                                // saving the record through UserTest.table.add.
                                userTest.testDate.set(utcDate);
                                userTest.clientCreationDate.set(Util.getUtcDate());
                                userTest.deviceUuid.set(LtgApp.ANDROID_UID);
                                UserTest.table.add(userTest);

                                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
                                String dateString = dateFormat.format(selectedDate);
                                setValue(targetDateValue, target_date_hint, dateString);
                                // Refreshed after saving, because the button handler reads the new
                                // date and the button turns active when a date is first set.
                                updateCalendarButton(calendarButton, userTest);
                                // Passes true because the user has just edited the test, so a
                                // newly complete test must be persisted.
                                setIfComplete(userTest, true);
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                datePickerDialog.show();

                // Looks up the platform's internal header view by name. On devices where it is
                // absent, the id lookup fails and the null check skips the resize.
                int headerDateId = Resources.getSystem().
                        getIdentifier("date_picker_header_date", "id", "android");
                TextView headerDateView = (TextView) datePickerDialog.getDatePicker().findViewById(headerDateId);
                if (headerDateView != null)
                {
                    headerDateView.setTextSize(30);
                }
            }
        });

        updateCalendarButton(calendarButton, userTest);
    }

    /**
     * Builds a numeric event id by joining the user id, the test type and the test number as text.
     * For example, user id 42, type 1 and number 3 give "4213", which parses to 4213.
     */
    private long getEventId(UserTest userTest)
    {
        String id = Util.getIdFromUri(User.singleton.get().resource_uri.getValue())
                + String.valueOf(userTest.type.getValue())
                + String.valueOf(userTest.number.getValue());

        return Long.parseLong(id);
    }

    /**
     * Without a date, the button is disabled (no listener) and tinted gray. Otherwise it shows
     * whether the reminder already exists and, when tapped, adds it or asks for calendar
     * permissions.
     */
    private void updateCalendarButton(final ImageButton calendarButton, final UserTest userTest)
    {
        if (userTest == null || userTest.testDate.getValue() == null)
        {
            calendarButton.setOnClickListener(null);
            calendarButton.setImageResource(R.drawable.add_to_calendar);
            Util.setTint(calendarButton.getDrawable(), ContextCompat.getColor(this, R.color.light_gray));
            return;
        }

        final long eventId = getEventId(userTest);

        // The "added" icon is shown only when read permission is held and the event is found.
        // Otherwise the layout's current icon is kept.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED
                && CalendarUtil.isEventExists(this, eventId) == CalendarUtil.Result.EVENT_EXISTS)
        {
            calendarButton.setImageResource(R.drawable.added_to_calendar);
        }

        Util.setTint(calendarButton.getDrawable(), ContextCompat.getColor(this, R.color.light));

        calendarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stored before the permission check so a later grant can re-run exactly this
                // click.
                lastClickedCalendarButton = calendarButton;
                Activity _this = TestManagementActivity.this;

                if (ActivityCompat.checkSelfPermission(_this, Manifest.permission.WRITE_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED && ActivityCompat.
                        checkSelfPermission(_this, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED)
                {
                    CalendarUtil.Result result = CalendarUtil.isEventExists(_this, eventId);

                    // Only a confirmed missing event leads to an add. Any other lookup result
                    // falls through to the messages below unchanged.
                    if (result == CalendarUtil.Result.EVENT_NOT_EXISTS)
                    {
                        String title = getString(R.string.test_reminder_title);
                        String description = getString(R.string.test_reminder_body);

                        if (userTest.type.getValue() == UserTest.TestType.Simulation.ordinal())
                        {
                            title = getString(R.string.simulation_reminder_title, userTest.number.getValue());
                            description = getString(R.string.simulation_reminder_body);
                        }

                        long startMills = Util.parseDate(userTest.testDate.getValue()).getTime();
                        // The reminder event lasts one hour
                        long endMills = startMills + 3600000L;
                        // Removes any leftover event with the same id before adding, so the add
                        // does not create a second entry.
                        CalendarUtil.removeFromCalendar(_this, eventId);
                        result = CalendarUtil.addToCalendar(_this, eventId, startMills, endMills,
                                title, description, true);
                    }

                    // The result is either the lookup result or, after an add, the add result.
                    // Each known outcome gets its own toast, and anything else gets the generic
                    // error.
                    if (result == CalendarUtil.Result.NO_CALENDAR)
                    {
                        Toast.makeText(_this, R.string.no_calendar_error, Toast.LENGTH_SHORT).show();
                    }
                    else if (result == CalendarUtil.Result.EVENT_EXISTS)
                    {
                        Toast.makeText(_this, R.string.event_already_added, Toast.LENGTH_SHORT).show();
                    }
                    else if (result == CalendarUtil.Result.SUCCESS)
                    {
                        calendarButton.setImageResource(R.drawable.added_to_calendar);
                        Util.setTint(calendarButton.getDrawable(), ContextCompat.getColor(_this, R.color.light));
                        Toast.makeText(_this, R.string.event_added, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(_this, R.string.default_error, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Both permissions are requested together because the click path needs read to
                    // check the event and write to add it.
                    ActivityCompat.requestPermissions(_this,
                            new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                            CALENDAR_PERMISSION_REQUEST_CODE);
                }

            }
        });
    }

    /**
     * For the calendar request, any negative grant result stops handling: plain denial silently,
     * any other negative code with an error toast. When all are granted, the last tapped calendar
     * button is clicked again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case CALENDAR_PERMISSION_REQUEST_CODE:
                for (int result : grantResults)
                {
                    if (result < 0)
                    {
                        if (result != PackageManager.PERMISSION_DENIED)
                        {
                            Toast.makeText(TestManagementActivity.this, R.string.default_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
                // Null only if no calendar button was tapped since the activity was created.
                if (lastClickedCalendarButton != null)
                {
                    lastClickedCalendarButton.callOnClick();
                }
                break;
        }
    }

    /**
     * Returns either the raw total (target or final, possibly null) or a text line of per-category
     * scores, depending on the show_total_score flag.
     */
    private Object getScoreDisplay(UserTest userTest, boolean isTargetScore)
    {
        if(getResources().getBoolean(R.bool.ltg_property_show_total_score))
        {
            return isTargetScore ? userTest.targetScore.getValue() : userTest.testScore.getValue();
        }
        else
        {
            String scoreDisplay = "";
            for (UserCategoryInfo userCategoryInfo : userTest.userCategoryInfoList.getAll())
            {
                Integer target_score = userCategoryInfo.target_score.getValue();
                Integer score = userCategoryInfo.score.getValue();

                // Each category is shown by the first character of its title, so two titles with
                // the same first letter show the same shortcut.
                char shortcut = userCategoryInfo.category.get().title.getValue().charAt(0);
                // Categories without a value for the requested kind are left out of the line.
                if (isTargetScore && target_score != null)
                {
                    scoreDisplay += "   " + shortcut + ": " + target_score;
                }
                else if (!isTargetScore && score != null)
                {
                    scoreDisplay += "   " + shortcut + ": " + score;
                }
            }
            // Every entry starts with a three-space separator, so the first three characters are
            // cut. For example, "   M: 40   V: 35" becomes "M: 40   V: 35".
            if (!scoreDisplay.isEmpty())
            {
                scoreDisplay = scoreDisplay.substring(3, scoreDisplay.length());
            }

            return scoreDisplay;
        }
    }

    /**
     * A null value or one whose text is empty clears the field and hides the hint label. Otherwise
     * the value's toString is shown and the hint stays visible above it.
     */
    private void setValue(TextView scoreValue, TextView scoreHint, Object objectToSet)
    {
        if (objectToSet == null || objectToSet.toString().isEmpty())
        {
            scoreValue.setText(null);
            scoreHint.setVisibility(View.GONE);
        }
        else
        {
            scoreValue.setText(objectToSet.toString());
            scoreHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Make sure pending test changes are saved
        UserTest.table.flush();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        // Rebuild the test views so changes made in the dialog are shown
        officialTestContainer.removeAllViews();
        testSimulationsContainer.removeAllViews();

        // Passing false skips reseeding the map and lets setIfComplete persist completions made
        // through the dialog.
        addTestViews(false);
    }
}
