/*
 * A full-screen dialog that lists schools grouped by name and lets the user pick at most one
 * program per school, up to a limit, then adds the picks as top schools with a consent text.
 * newInstance packs the schools, the limit and the source into arguments, and onViewCreated reads
 * them back, builds SchoolsAdapter and fills the header text. SchoolsAdapter keeps all selection
 * state in its DataItems, and RealTimeSchoolsViewHolder rows change that state through
 * itemChanged. Submit and close both end in dismiss, and onDismiss then shows a feedback dialog
 * and sends a summary event built from whatever is still selected.
 */
package com.EvmeVan.ui.schools;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.view.FeedbackDialog;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeDialog extends DialogFragment {

    /**
     * Bundle keys used by both newInstance and onViewCreated, so both sides read and write the
     * same entries.
     */
    private static final String SCHOOL_ARGUMENT = "school_arg";
    private static final String SOURCE_ARGUMENT = "source_arg";
    private static final String MAX_SELECTION_ARGUMENT = "max_selection_arg";
    protected TextView title;
    protected TextView text;
    protected RecyclerView schoolsList;
    private SchoolsAdapter adapter;

    protected Button submit;
    protected View rootView;
    protected String source;
    private ArrayList<School> schools;
    private View closeButton;
    /**
     * The upper bound on schools selected at once; itemChanged rejects any pick that goes past it.
     */
    private int maxSelection;

    /**
     * The values go into a Bundle rather than fields, so a dialog that the fragment manager
     * re-creates gets the same schools, limit and source.
     */
    public static RealTimeDialog newInstance(ArrayList<School> schools, int maxSelection, String source) {

        RealTimeDialog dialog = new RealTimeDialog();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(SCHOOL_ARGUMENT, schools);
        bundle.putString(SOURCE_ARGUMENT, source);
        bundle.putInt(MAX_SELECTION_ARGUMENT, maxSelection);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * The tweaks are read when the fragment is constructed. closeTweak defaults to true and
     * decides both whether the dialog can be cancelled and whether the close button appears.
     */
    private Tweak<String> concentText = MixpanelAPI.stringTweak("atm_consent", LtgApp.getInstance().getString(R.string.sm_q26_consent_button));
    /**
     * Set as a side effect of getConsentString, and read right after that call by
     * ConsentViewHolder.updateConsent to decide whether the consent row shows.
     */
    private String schoolsString;
    private Tweak<Boolean> closeTweak = MixpanelAPI.booleanTweak("atm_close", true);


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touch can cancel only when the tweak allows closing;
        // onCreateDialog sets the same flag on the dialog itself.
        setCancelable(closeTweak.get());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_fragment_real_time, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments must be read before the adapter is built, because the SchoolsAdapter
        // constructor iterates schools and availableSelection reads maxSelection.
        schools = getArguments().getParcelableArrayList(SCHOOL_ARGUMENT);
        source = getArguments().getString(SOURCE_ARGUMENT);
        maxSelection = getArguments().getInt(MAX_SELECTION_ARGUMENT);

        new AnalyticsEvent("AutoLead View").set("Source", source).send();

        // Records that the offer was shown, and when in epoch milliseconds, before the user has
        // picked anything.
        LocalStorage.getInstance().set("real_time_added", true);
        LocalStorage.getInstance().set("real_time_added_date", System.currentTimeMillis());
        SchoolsManager.getInstance().updateRealTimeUpdated();

        schoolsList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new SchoolsAdapter();
        schoolsList.setAdapter(adapter);

        // The header text has three cases. A single pre-selected program names its school. A
        // single school with several programs gets a fixed text. Any other list states how many
        // schools may be picked.
        if (adapter.isPreSelected()) {
            text.setText(getString(R.string.real_time_dialog_title_pre_selected, adapter.items.get(0).name));
        } else {
            if (adapter.items.size() == 1) {
                text.setText(R.string.real_time_dialog_title_one_school);
            } else {
                text.setText(getString(R.string.real_time_dialog_text, adapter.availableSelection()));
            }
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AnalyticsEvent("AutoLead").set("Source", source).send();

                // The consent string is built from the selection here, so it names the same
                // schools that are being added, even when the consent row was not rebound.
                for (School school: ((SchoolsAdapter) schoolsList.getAdapter()).getSelectedSchools()){
                    // getConsentString runs again for each school, but the selection does not
                    // change inside the loop, so every school gets the same text.
                    SchoolsManager.getInstance().addTopSchool(school, adapter.getConsentString());

                    new AnalyticsEvent("Add School to Top")
                            .set("Source", "RTmatch", false)
                            .set("School name", school.name.getValue())
                            .setProfileAttribute("AutoLead " + school.id.getValue(), school.name.getValue())
                            .send();
                }
                // dismiss leads to onDismiss, which reads the selection that is still in place.
                dismiss();
            }
        });

        if (closeTweak.get()) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first makes onDismiss report zero selected and show the feedback
                    // dialog without a title or subtitle.
                    adapter.clearAll();
                    dismiss();
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // With no title bar, full screen, no dimming and a transparent background, only the
        // inflated layout draws the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(closeTweak.get());
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(0));

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs for submit, close and cancel alike, so the feedback dialog and the summary
        // event follow every exit. It needs adapter and schools, which onViewCreated sets. A
        // dismiss from the view's teardown (the screen turning or closing) arrives once the
        // fragment is detached; the user left nothing, so nothing follows it.
        super.onDismiss(dialog);
        if (!isAdded())
            return;
        showFeedbackDialog();
        // Selected counts schools that have a chosen program, while MR counts the entries passed
        // in. Two programs of one school therefore count as two in MR and at most one in Selected.
        new AnalyticsEvent("AutoLead")
                .set("Selected", adapter.getSelectedSchoolsIds().size())
                .set("PL", maxSelection)
                .set("MR", schools.size())
                .set("Source", source)
                .send();

        new AnalyticsEvent("").setProfileAttribute("Eddy PL", maxSelection);
    }

    /**
     * Made in a static method, so the listener holds no dialog: FeedbackDialog keeps it in its
     * arguments as a Serializable, and they are saved with the screen's state.
     */
    private static FeedbackDialog.OnSubmitListener ratingListener() {
        return new FeedbackDialog.OnSubmitListener() {
            @Override
            public void onSubmit(String comment, float rating) {

                // The comment is stored as a profile attribute and the rating is sent as a
                // separate event.
                new AnalyticsEvent("").setProfileAttribute("AutoLead_Comment", comment);

                new AnalyticsEvent("AutoLead").set("Stars", rating).send();
            }

            @Override
            public void onExit() {
            }
        };
    }

    private void showFeedbackDialog() {

        FeedbackDialog.FeedbackDataItem item = new FeedbackDialog.FeedbackDataItem(ratingListener());

        // The title and subtitle are set only while at least one school is selected; with nothing
        // selected, as after the close button, they stay null.
        if (adapter.getSelectedSchoolsIds().size() > 0) {
            item.title = getString(R.string.realtime_feedback_title);
            item.subtitle = getString(R.string.real_time_feedback_text);
        } else {
            item.title = null;
            item.subtitle = null;
        }

        // The question is pluralized by the number of grouped schools, not by the number of
        // programs.
        item.question = getResources().getQuantityString(R.plurals.real_time_question, adapter.items.size());

        // This uses the fragment's own manager, which needs the fragment to be added; onDismiss
        // checks for that first.
        FeedbackDialog.newInstance(item).show(getFragmentManager(), "feedback");
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            // A dialog window wraps its content by default. Setting MATCH_PARENT here, once the
            // window exists, lets the layout fill the screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void initView(View rootView) {
        title = (TextView) rootView.findViewById(com.daimajia.easing.R.id.title);
        schoolsList = (RecyclerView) rootView.findViewById(R.id.schools_list);
        submit = (Button) rootView.findViewById(R.id.submit);
        text = (TextView) rootView.findViewById(com.meldelin.R.id.text);
        closeButton = rootView.findViewById(com.EvmeVan.Prep4SAT.R.id.x_close);
    }

    /**
     * Keeps every selection in its DataItems and rebinds rows from them, so rows keep no state of
     * their own. It is also the listener that every school row reports taps to.
     */
    class SchoolsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RealTimeSchoolsViewHolder.OnItemChangedListener {

        private List<RealTimeSchoolsViewHolder.DataItem> items;
        private List<School> selectedSchools;

        public SchoolsAdapter() {
            // Entries are grouped by the text before the first "(". For example, "X (A)" and "X
            // (B)" become one item keyed "X " (with a trailing space) holding programs A and B. A
            // name with no "(" is used as both the school name and the program name.
            Map<String, RealTimeSchoolsViewHolder.DataItem> schoolToPrograms = new HashMap<>();

            for (School school : schools) {
                String[] splitSchoolNames = school.name.getValue().split("\\(");
                if (splitSchoolNames.length < 2)
                    splitSchoolNames = new String[]{school.name.getValue(), school.name.getValue()};
                String schoolName = splitSchoolNames[0];
                RealTimeSchoolsViewHolder.ProgramDataItem programDataItem = new RealTimeSchoolsViewHolder.ProgramDataItem();
                programDataItem.id = school.getId().getValue();
                programDataItem.name = splitSchoolNames[1].replace(")", "");

                if (!schoolToPrograms.containsKey(schoolName)) {
                    RealTimeSchoolsViewHolder.DataItem dataItem = new RealTimeSchoolsViewHolder.DataItem();
                    dataItem.name = schoolName;
                    // The first entry of each group supplies the address and logo; later entries
                    // only add programs.
                    dataItem.address = String.format("%s, %s", school.city.getValue(), school.country.getValue());
                    dataItem.logoUrl = school.logo.getValue();
                    dataItem.programs.add(programDataItem);
                    schoolToPrograms.put(schoolName, dataItem);
                } else {
                    schoolToPrograms.get(schoolName).programs.add(programDataItem);
                }
            }

            // The order comes from HashMap iteration, so the rows need not follow the order of the
            // schools argument.
            items = new ArrayList<>(schoolToPrograms.values());

            // A single school with a single program is selected up front, and onBindViewHolder
            // hides its clear button.
            if (isPreSelected()) {
                items.get(0).programs.get(0).selected = true;
            }
        }

        boolean isPreSelected() {
            return items.size() == 1 && items.get(0).programs.size() == 1;
        }

        int availableSelection() {
            // The smaller of the limit and the school count; for example, a limit of 3 with 2
            // schools gives 2.
            return maxSelection > adapter.items.size() ? adapter.items.size() : maxSelection;
        }

        List<School> getSelectedSchools() {
            // Loads the School rows for the selected program ids, and each id is one entry of the
            // argument list.
            return School.table.getByIds(getSelectedSchoolsIds());
        }

        List<String> getSelectedSchoolsIds() {
            List<String> schoolsIds = new ArrayList<>();

            for (RealTimeSchoolsViewHolder.DataItem dataItem : items) {
                if (dataItem.selectedProgram() != null)
                    schoolsIds.add(dataItem.selectedProgram().id);
            }

            return schoolsIds;
        }

        void clearAll() {
            for (RealTimeSchoolsViewHolder.DataItem dataItem : items) {
                dataItem.clearSelection();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Type 0 is a school row. Type 1 is the single consent row that follows the schools,
            // as getItemViewType decides from the position.
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.real_time_item, parent, false);
                holder = new RealTimeSchoolsViewHolder(view, this);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.real_time_consent, parent, false);
                holder = new ConsentViewHolder(view);
            }
            return holder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((RealTimeSchoolsViewHolder) holder).bind(items.get(position));

                // This runs after bind and overrides the clear-button visibility that bind set; in
                // the pre-selected case the button is hidden.
                if (isPreSelected())
                    ((RealTimeSchoolsViewHolder) holder).clearButton.setVisibility(View.GONE);
                else
                    ((RealTimeSchoolsViewHolder) holder).clearButton.setVisibility(View.VISIBLE);

            } else {
                ((ConsentViewHolder) holder).updateConsent();
            }
        }

        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        class ConsentViewHolder extends RecyclerView.ViewHolder {

            TextView consent;

            ConsentViewHolder(View itemView) {
                super(itemView);
                consent = (TextView) itemView.findViewById(R.id.consent);
            }

            void updateConsent(){
                // getConsentString must run first because it refreshes schoolsString. With nothing
                // selected the joined names are empty, so the row is hidden.
                consent.setText(getConsentString());
                if (schoolsString.length() > 1) {
                    consent.setVisibility(View.VISIBLE);
                } else {
                    consent.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below items.size() are schools; position items.size() is the consent row.
            return position < items.size() ? 0 : 1;
        }

        public String getConsentString() {
            List<String> schoolsNames = new ArrayList<>();
            for (School school: getSelectedSchools()){
                schoolsNames.add(school.list_display_name.getValue());
            }
            schoolsString = TextUtils.join(", ", schoolsNames);
            // $Schools$ and $Phone$ in the resource text are replaced on every call, so the row
            // and submit get the same text for the same selection.
            return getString(R.string.sm_q26_consent_button).replace("$Schools$", schoolsString).replace("$Phone$", User.singleton.get().phone_number.getValue());
        }

        @Override
        public void itemChanged(final int itemPosition, String selectedValue) {
            // A null value means the row has already cleared its item, so only the refresh below
            // runs. Otherwise the chosen id becomes the only selected program of that school.
            RealTimeSchoolsViewHolder.DataItem item = items.get(itemPosition);

            if (selectedValue != null) {
                for (RealTimeSchoolsViewHolder.ProgramDataItem programDataItem : item.programs) {
                    programDataItem.selected = selectedValue.equals(programDataItem.id);
                }
            }

            // The pick stays in place until the alert is dismissed. Then that school is cleared
            // and its row and the consent row at items.size() are redrawn. For example, with a
            // limit of 2, selecting a third school triggers this.
            if (getSelectedSchoolsIds().size() > maxSelection) {
                new AlertDialog.Builder(getContext()).setMessage(getString(R.string.real_time_max_selection_message, availableSelection()))
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            items.get(itemPosition).clearSelection();
                            notifyItemChanged(itemPosition);
                            notifyItemChanged(items.size());
                        }
                    }).setPositiveButton(R.string.got_it, null)
                    .show();
            }

            // Redraws the tapped row, plus the rows from the last school through the consent row,
            // so the consent text follows the new selection.
            notifyItemChanged(itemPosition);
            notifyItemRangeChanged(getItemCount() - 2, getItemCount());

            // Submit is enabled only while at least one school is selected.
            submit.setEnabled(getSelectedSchoolsIds().size() > 0);
        }


    }


}
