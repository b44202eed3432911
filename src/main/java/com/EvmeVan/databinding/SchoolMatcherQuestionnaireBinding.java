/*
 * Binds the views of the school matcher questionnaire layout to typed public fields so callers can
 * reach each page and question without looking views up by ID. The static table maps each view ID
 * to a slot in an object array; the constructor has that array filled from the view tree, then
 * casts each slot into its field. The binding has no variables and watches no observable fields,
 * so a rebind only clears the single dirty flag. The static inflate and bind methods all end in
 * the constructor, after a check that the root view carries the expected layout tag.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.ui.schools.recommendationtool.GpaQuestionView;
import com.EvmeVan.ui.schools.recommendationtool.PhoneNumberQuestionView;
import com.EvmeVan.ui.schools.recommendationtool.WorkExperienceQuestionView;
import com.pelvonia.questionnaireview.pages.PageLayout;
import com.pelvonia.questionnaireview.pages.Questionnaire;
import com.pelvonia.questionnaireview.questions.AutoCompleteQuestionView;
import com.pelvonia.questionnaireview.questions.ButtonsQuestionView;
import com.pelvonia.questionnaireview.questions.CheckBoxDialogQuestion;
import com.pelvonia.questionnaireview.questions.CheckBoxesQuestionView;
import com.pelvonia.questionnaireview.questions.DatePickerQuestionView;
import com.pelvonia.questionnaireview.questions.ListQuestionView;
import com.pelvonia.questionnaireview.questions.PickerQuestionView;
import com.pelvonia.questionnaireview.questions.SeekBarQuestionView;

/**
 * Holds one final reference per page and question view. Every field is assigned exactly once, in
 * the constructor, and is not changed afterwards.
 */
public class SchoolMatcherQuestionnaireBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Indices run from 1 to 56 with none repeated. Slot 0 is not listed: the constructor reads
        // the questionnaire from bindings[0]. Together that makes the 57 slots passed to
        // mapBindings, so a new view needs both a new index here and a larger count there.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.genderAndAge, 1);
        sViewsWithIds.put(R.id.ageQuestion, 2);
        sViewsWithIds.put(R.id.genderQuestion, 3);
        sViewsWithIds.put(R.id.citizenshipPage, 4);
        sViewsWithIds.put(R.id.countryQuestion, 5);
        sViewsWithIds.put(R.id.citizenshipQuestion, 6);
        sViewsWithIds.put(R.id.ethnicityPage, 7);
        sViewsWithIds.put(R.id.ethnicityQuestion, 8);
        sViewsWithIds.put(R.id.gpaPage, 9);
        sViewsWithIds.put(R.id.gpaQuestion, 10);
        sViewsWithIds.put(R.id.undergraduatePage, 11);
        sViewsWithIds.put(R.id.undergraduateQuestion, 12);
        sViewsWithIds.put(R.id.tofelPage, 13);
        sViewsWithIds.put(R.id.tofelTakenQuestion, 14);
        sViewsWithIds.put(R.id.tofelQuestion, 15);
        sViewsWithIds.put(R.id.educatioanlPage, 16);
        sViewsWithIds.put(R.id.educationalQuestionButtons, 17);
        sViewsWithIds.put(R.id.educationalQuestionPicker, 18);
        sViewsWithIds.put(R.id.yearOfEducationPage, 19);
        sViewsWithIds.put(R.id.yearOfEducationQuestion, 20);
        sViewsWithIds.put(R.id.workPage, 21);
        sViewsWithIds.put(R.id.workQuestion, 22);
        sViewsWithIds.put(R.id.militaryPage, 23);
        sViewsWithIds.put(R.id.militaryQuestion, 24);
        sViewsWithIds.put(R.id.enrollmentPage, 25);
        sViewsWithIds.put(R.id.enrollmentQuestion, 26);
        sViewsWithIds.put(R.id.enrollmentButtonsQuestion, 27);
        sViewsWithIds.put(R.id.programTypePage, 28);
        sViewsWithIds.put(R.id.programTypeQuestion, 29);
        sViewsWithIds.put(R.id.financialAidPage, 30);
        sViewsWithIds.put(R.id.financialAidQuestion, 31);
        sViewsWithIds.put(R.id.financialAidTakenQuestion, 32);
        sViewsWithIds.put(R.id.concetrationPage, 33);
        sViewsWithIds.put(R.id.concentrationCategoryQuestion, 34);
        sViewsWithIds.put(R.id.concentrationQuestion, 35);
        sViewsWithIds.put(R.id.nursePage, 36);
        sViewsWithIds.put(R.id.nurseQuestion, 37);
        sViewsWithIds.put(R.id.regionPage, 38);
        sViewsWithIds.put(R.id.regionQuestion, 39);
        sViewsWithIds.put(R.id.statesQuestion, 40);
        sViewsWithIds.put(R.id.phonePage, 41);
        sViewsWithIds.put(R.id.phoneQuestion, 42);
        sViewsWithIds.put(R.id.intendedPage, 43);
        sViewsWithIds.put(R.id.intendedQuestion, 44);
        sViewsWithIds.put(R.id.classPreferencePage, 45);
        sViewsWithIds.put(R.id.schoolSizeQuestion, 46);
        sViewsWithIds.put(R.id.schoolSettingQuestion, 47);
        sViewsWithIds.put(R.id.schoolTypePage, 48);
        sViewsWithIds.put(R.id.schoolTypeQuestion, 49);
        sViewsWithIds.put(R.id.schoolPublicQuestion, 50);
        sViewsWithIds.put(R.id.extraSchoolPage, 51);
        sViewsWithIds.put(R.id.extraSchoolQuestion, 52);
        sViewsWithIds.put(R.id.tuitionPage, 53);
        sViewsWithIds.put(R.id.tuitionQuestion, 54);
        sViewsWithIds.put(R.id.selectivityPage, 55);
        sViewsWithIds.put(R.id.selectivityQuestion, 56);
    }

    @NonNull
    public final SeekBarQuestionView ageQuestion;
    @NonNull
    public final PageLayout citizenshipPage;
    @NonNull
    public final AutoCompleteQuestionView citizenshipQuestion;
    @NonNull
    public final PageLayout classPreferencePage;
    @NonNull
    public final PickerQuestionView concentrationCategoryQuestion;
    @NonNull
    public final PickerQuestionView concentrationQuestion;
    @NonNull
    public final PageLayout concetrationPage;
    @NonNull
    public final ButtonsQuestionView countryQuestion;
    @NonNull
    public final PageLayout educatioanlPage;
    @NonNull
    public final ListQuestionView educationalQuestionButtons;
    @NonNull
    public final PickerQuestionView educationalQuestionPicker;
    @NonNull
    public final ButtonsQuestionView enrollmentButtonsQuestion;
    @NonNull
    public final PageLayout enrollmentPage;
    @NonNull
    public final DatePickerQuestionView enrollmentQuestion;
    @NonNull
    public final PageLayout ethnicityPage;
    @NonNull
    public final ButtonsQuestionView ethnicityQuestion;
    @NonNull
    public final PageLayout extraSchoolPage;
    @NonNull
    public final CheckBoxesQuestionView extraSchoolQuestion;
    @NonNull
    public final PageLayout financialAidPage;
    @NonNull
    public final CheckBoxesQuestionView financialAidQuestion;
    @NonNull
    public final ButtonsQuestionView financialAidTakenQuestion;
    @NonNull
    public final PageLayout genderAndAge;
    @NonNull
    public final ButtonsQuestionView genderQuestion;
    @NonNull
    public final PageLayout gpaPage;
    @NonNull
    public final GpaQuestionView gpaQuestion;
    @NonNull
    public final PageLayout intendedPage;
    @NonNull
    public final CheckBoxesQuestionView intendedQuestion;
    @NonNull
    public final PageLayout militaryPage;
    @NonNull
    public final PickerQuestionView militaryQuestion;
    @NonNull
    public final PageLayout nursePage;
    @NonNull
    public final ButtonsQuestionView nurseQuestion;
    @NonNull
    public final PageLayout phonePage;
    @NonNull
    public final PhoneNumberQuestionView phoneQuestion;
    @NonNull
    public final PageLayout programTypePage;
    @NonNull
    public final CheckBoxesQuestionView programTypeQuestion;
    /**
     * Filled from slot 0, the one slot that has no entry in the ID table.
     */
    @NonNull
    public final Questionnaire questionnaire;
    @NonNull
    public final PageLayout regionPage;
    @NonNull
    public final PickerQuestionView regionQuestion;
    @NonNull
    public final ButtonsQuestionView schoolPublicQuestion;
    @NonNull
    public final ButtonsQuestionView schoolSettingQuestion;
    @NonNull
    public final CheckBoxesQuestionView schoolSizeQuestion;
    @NonNull
    public final PageLayout schoolTypePage;
    @NonNull
    public final CheckBoxesQuestionView schoolTypeQuestion;
    @NonNull
    public final PageLayout selectivityPage;
    @NonNull
    public final CheckBoxesQuestionView selectivityQuestion;
    @NonNull
    public final CheckBoxDialogQuestion statesQuestion;
    @NonNull
    public final PageLayout tofelPage;
    @NonNull
    public final SeekBarQuestionView tofelQuestion;
    @NonNull
    public final ListQuestionView tofelTakenQuestion;
    @NonNull
    public final PageLayout tuitionPage;
    @NonNull
    public final SeekBarQuestionView tuitionQuestion;
    @NonNull
    public final PageLayout undergraduatePage;
    @NonNull
    public final ListQuestionView undergraduateQuestion;
    @NonNull
    public final PageLayout workPage;
    @NonNull
    public final WorkExperienceQuestionView workQuestion;
    @NonNull
    public final PageLayout yearOfEducationPage;
    @NonNull
    public final PickerQuestionView yearOfEducationQuestion;
    /**
     * Starts as -1, with every bit set, so bindings count as pending from the moment the object
     * exists. All reads and writes happen inside synchronized(this).
     */
    private long mDirtyFlags = -1;

    /**
     * Expects a root inflated from the school_matcher_questionnaire layout. Any view whose class
     * does not match its field's type makes a cast below throw ClassCastException.
     */
    public SchoolMatcherQuestionnaireBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 0 is the number of observable local fields, which agrees with onFieldChange handling
        // no field IDs.
        super(bindingComponent, root, 0);
        // Walks the view tree once and places each view whose ID is in sViewsWithIds at its index.
        // This avoids 56 separate findViewById calls.
        final Object[] bindings = mapBindings(bindingComponent, root, 57, sIncludes, sViewsWithIds);
        this.ageQuestion = (SeekBarQuestionView) bindings[2];
        this.citizenshipPage = (PageLayout) bindings[4];
        this.citizenshipQuestion = (AutoCompleteQuestionView) bindings[6];
        this.classPreferencePage = (PageLayout) bindings[45];
        this.concentrationCategoryQuestion = (PickerQuestionView) bindings[34];
        this.concentrationQuestion = (PickerQuestionView) bindings[35];
        this.concetrationPage = (PageLayout) bindings[33];
        this.countryQuestion = (ButtonsQuestionView) bindings[5];
        this.educatioanlPage = (PageLayout) bindings[16];
        this.educationalQuestionButtons = (ListQuestionView) bindings[17];
        this.educationalQuestionPicker = (PickerQuestionView) bindings[18];
        this.enrollmentButtonsQuestion = (ButtonsQuestionView) bindings[27];
        this.enrollmentPage = (PageLayout) bindings[25];
        this.enrollmentQuestion = (DatePickerQuestionView) bindings[26];
        this.ethnicityPage = (PageLayout) bindings[7];
        this.ethnicityQuestion = (ButtonsQuestionView) bindings[8];
        this.extraSchoolPage = (PageLayout) bindings[51];
        this.extraSchoolQuestion = (CheckBoxesQuestionView) bindings[52];
        this.financialAidPage = (PageLayout) bindings[30];
        this.financialAidQuestion = (CheckBoxesQuestionView) bindings[31];
        this.financialAidTakenQuestion = (ButtonsQuestionView) bindings[32];
        this.genderAndAge = (PageLayout) bindings[1];
        this.genderQuestion = (ButtonsQuestionView) bindings[3];
        this.gpaPage = (PageLayout) bindings[9];
        this.gpaQuestion = (GpaQuestionView) bindings[10];
        this.intendedPage = (PageLayout) bindings[43];
        this.intendedQuestion = (CheckBoxesQuestionView) bindings[44];
        this.militaryPage = (PageLayout) bindings[23];
        this.militaryQuestion = (PickerQuestionView) bindings[24];
        this.nursePage = (PageLayout) bindings[36];
        this.nurseQuestion = (ButtonsQuestionView) bindings[37];
        this.phonePage = (PageLayout) bindings[41];
        this.phoneQuestion = (PhoneNumberQuestionView) bindings[42];
        this.programTypePage = (PageLayout) bindings[28];
        this.programTypeQuestion = (CheckBoxesQuestionView) bindings[29];
        this.questionnaire = (Questionnaire) bindings[0];
        // Clears the tag on the slot-0 view once the views have been mapped.
        this.questionnaire.setTag(null);
        this.regionPage = (PageLayout) bindings[38];
        this.regionQuestion = (PickerQuestionView) bindings[39];
        this.schoolPublicQuestion = (ButtonsQuestionView) bindings[50];
        this.schoolSettingQuestion = (ButtonsQuestionView) bindings[47];
        this.schoolSizeQuestion = (CheckBoxesQuestionView) bindings[46];
        this.schoolTypePage = (PageLayout) bindings[48];
        this.schoolTypeQuestion = (CheckBoxesQuestionView) bindings[49];
        this.selectivityPage = (PageLayout) bindings[55];
        this.selectivityQuestion = (CheckBoxesQuestionView) bindings[56];
        this.statesQuestion = (CheckBoxDialogQuestion) bindings[40];
        this.tofelPage = (PageLayout) bindings[13];
        this.tofelQuestion = (SeekBarQuestionView) bindings[15];
        this.tofelTakenQuestion = (ListQuestionView) bindings[14];
        this.tuitionPage = (PageLayout) bindings[53];
        this.tuitionQuestion = (SeekBarQuestionView) bindings[54];
        this.undergraduatePage = (PageLayout) bindings[11];
        this.undergraduateQuestion = (ListQuestionView) bindings[12];
        this.workPage = (PageLayout) bindings[21];
        this.workQuestion = (WorkExperienceQuestionView) bindings[22];
        this.yearOfEducationPage = (PageLayout) bindings[19];
        this.yearOfEducationQuestion = (PickerQuestionView) bindings[20];
        // Records this binding against the root view, so later lookups through the data binding
        // utilities can get the same instance back from the view.
        setRootTag(root);
        // Marks the binding dirty and asks for a first pass of executeBindings.
        invalidateAll();
    }

    /**
     * Only bit 0x1 is used, because no variables or observables exist that would need bits of
     * their own.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the flag while holding the lock. A concurrent executeBindings either sees
                // the flag or has already cleared it, and in both cases the bit ends up set for
                // the following pass.
                mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings instead of running it here, so several invalidations in a row
        // lead to a single pass.
        requestRebind();
    }

    /**
     * Reads the flags under the same lock that the writers use. For example, right after the
     * constructor the flags are 1 and this returns true; once executeBindings has run they are 0
     * and it returns false.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * No binding variables exist, so the switch has no cases. The value passed is ignored whatever
     * the ID, and the method still reports true.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        switch (variableId) {
        }
        return true;
    }

    /**
     * With no observed fields there is nothing to react to. Returning false means no change
     * notification ever triggers a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    /**
     * There are no expressions to apply, so a pass only takes and clears the pending flags.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and reset in one locked step. An invalidateAll that comes in after
        // the reset sets the bit again instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // batch finished
    }

    /**
     * Uses the default binding component. Passes the parent and attach choice on to the
     * four-argument overload.
     */
    @NonNull
    public static SchoolMatcherQuestionnaireBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static SchoolMatcherQuestionnaireBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and builds this binding for it. The parent, when
        // given, supplies layout parameters, and attachToRoot decides whether the new view is
        // added to it.
        return android.databinding.DataBindingUtil.<SchoolMatcherQuestionnaireBinding>inflate(inflater, com.EvmeVan.R.layout.school_matcher_questionnaire, root, attachToRoot, bindingComponent);
    }
    /**
     * For callers with no parent view. Uses the default component.
     */
    @NonNull
    public static SchoolMatcherQuestionnaireBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static SchoolMatcherQuestionnaireBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, then passes the new root to bind, which
        // checks its tag before building the binding.
        return bind(inflater.inflate(com.EvmeVan.R.layout.school_matcher_questionnaire, null, false), bindingComponent);
    }
    /**
     * Wraps a view that is already inflated, using the default component.
     */
    @NonNull
    public static SchoolMatcherQuestionnaireBinding bind(@NonNull android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static SchoolMatcherQuestionnaireBinding bind(@NonNull android.view.View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The root must carry the tag string that marks this layout's root. A view from another
        // layout, or one with no tag at all, fails this check; for a missing tag the message shows
        // "null".
        if (!"layout/school_matcher_questionnaire_0".equals(view.getTag())) {
            // Unchecked, so callers are not forced to catch it. The bad tag is put in the message
            // to help find which view was passed.
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        // The constructor does the view mapping, the casts and the first invalidation.
        return new SchoolMatcherQuestionnaireBinding(bindingComponent, view);
    }

}
