/*
 * Binds the new school matcher layout, whose root holds two included layouts, a progress section
 * and a questionnaire section, plus a next button and a text view. Each include gets its own child
 * binding. The constructor receives these child bindings in slots 1 and 2, registers them as
 * contained bindings, and observes them as local fields 0 and 1. The dirty bits follow that order:
 * 0x1 for a progress change, 0x2 for a questionnaire change and 0x4 for a full invalidate.
 * invalidateAll, hasPendingBindings and executeBindings each pass through to both children, so the
 * parent and its includes rebind together.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActivitySchoolMatcherNewBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(5);
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // For the root view, the include tags "school_matcher_progress" and
        // "school_matcher_questionnaire" go to slots 1 and 2, each bound as the matching layout
        // resource. The three arrays must stay aligned by position.
        sIncludes.setIncludes(0, 
            new String[] {"school_matcher_progress", "school_matcher_questionnaire"},
            new int[] {1, 2},
            new int[] {com.EvmeVan.R.layout.school_matcher_progress,
                com.EvmeVan.R.layout.school_matcher_questionnaire});
        // Only the two plain views need ids here, and they take slots 3 and 4, after the include
        // slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.EvmeVan.R.id.why_this_question_button, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.next_button, 4);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout container;
    @NonNull
    public final android.widget.Button nextButton;
    /**
     * Holds the child binding of the included questionnaire layout, not a view.
     */
    @Nullable
    public final com.EvmeVan.databinding.SchoolMatcherQuestionnaireBinding questionnaireLayout;
    @Nullable
    public final com.EvmeVan.databinding.SchoolMatcherProgressBinding schoolMatcherProgressLayout;
    @NonNull
    public final android.widget.TextView whyThisQuestionButton;

    private long mDirtyFlags = -1L;

    public ActivitySchoolMatcherNewBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 is the number of observed local fields, one per included binding. Their ids, 0 and 1,
        // are the cases handled in onFieldChange.
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.container = (android.widget.RelativeLayout) bindings[0];
        this.container.setTag(null);
        this.nextButton = (android.widget.Button) bindings[4];
        this.questionnaireLayout = (com.EvmeVan.databinding.SchoolMatcherQuestionnaireBinding) bindings[2];
        // Registers the child with this parent, so its rebinds and pending state are driven
        // through this binding.
        setContainedBinding(this.questionnaireLayout);
        this.schoolMatcherProgressLayout = (com.EvmeVan.databinding.SchoolMatcherProgressBinding) bindings[1];
        setContainedBinding(this.schoolMatcherProgressLayout);
        this.whyThisQuestionButton = (android.widget.TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 sits above the two child bits, so a full invalidate is kept apart from a
                // change reported by a single include.
                mDirtyFlags = 0x4L;
        }
        // The children are invalidated too, because this binding's flag does not cover the views
        // inside the includes.
        schoolMatcherProgressLayout.invalidateAll();
        questionnaireLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The parent counts as pending if either include is. Its own flag is checked first, and
        // the first true result returns.
        if (schoolMatcherProgressLayout.hasPendingBindings()) {
            return true;
        }
        if (questionnaireLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // The case values are the local field ids of the includes: 0 for progress and 1 for
            // questionnaire.
            case 0 :
                return onChangeSchoolMatcherProgressLayout((com.EvmeVan.databinding.SchoolMatcherProgressBinding) object, fieldId);
            case 1 :
                return onChangeQuestionnaireLayout((com.EvmeVan.databinding.SchoolMatcherQuestionnaireBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSchoolMatcherProgressLayout(com.EvmeVan.databinding.SchoolMatcherProgressBinding SchoolMatcherProgressLayout, int fieldId) {
        // Only a whole-object change (BR._all) marks the include dirty, by setting bit 0x1. Any
        // other field id returns false, so no rebind is requested.
        if (fieldId == com.EvmeVan.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeQuestionnaireLayout(com.EvmeVan.databinding.SchoolMatcherQuestionnaireBinding QuestionnaireLayout, int fieldId) {
        // Same rule as for the progress include, but it sets bit 0x2.
        if (fieldId == com.EvmeVan.BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // After clearing its own flags, the parent runs any pending bindings of the progress
        // include and then the questionnaire include.
        executeBindingsOn(schoolMatcherProgressLayout);
        executeBindingsOn(questionnaireLayout);
    }
    @NonNull
    public static ActivitySchoolMatcherNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivitySchoolMatcherNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<ActivitySchoolMatcherNewBinding>inflate(inflater, com.EvmeVan.R.layout.activity_school_matcher_new, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivitySchoolMatcherNewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivitySchoolMatcherNewBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(com.EvmeVan.R.layout.activity_school_matcher_new, null, false), bindingComponent);
    }
    @NonNull
    public static ActivitySchoolMatcherNewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivitySchoolMatcherNewBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The tag check runs before the constructor, so a mismatched view never reaches the casts
        // or the include handling.
        if (!"layout/activity_school_matcher_new_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySchoolMatcherNewBinding(bindingComponent, view);
    }
}
