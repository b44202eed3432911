/*
 * Binds the questionnaire screen layout to typed fields for its heading, form icon and title, the
 * questionnaire view, a progress frame and a next button. Here the root RelativeLayout is exposed
 * as the public field activityQuestionnaire, where the other screen bindings keep it private.
 * mapBindings fills seven slots and the constructor casts each into its field. With no variables,
 * the dirty flag set at construction is cleared by the next executeBindings without touching any
 * view.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActivityQuestionnaireBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.EvmeVan.R.id.heading, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.formIcon, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.formTitle, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.questionnaire, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.progressBar, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.next_button, 6);
    }
    // views
    @NonNull
    public final android.widget.RelativeLayout activityQuestionnaire;
    @NonNull
    public final android.widget.ImageView formIcon;
    @NonNull
    public final android.widget.TextView formTitle;
    @NonNull
    public final android.widget.RelativeLayout heading;
    @NonNull
    public final android.widget.Button nextButton;
    @NonNull
    public final android.widget.FrameLayout progressBar;
    @NonNull
    public final com.pelvonia.questionnaireview.pages.Questionnaire questionnaire;

    private long mDirtyFlags = -1L;

    public ActivityQuestionnaireBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Returns the views in slot order, and each cast below must match the view type at that
        // slot.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.activityQuestionnaire = (android.widget.RelativeLayout) bindings[0];
        // Clears the layout marker tag, so a second bind on this root fails the tag check.
        this.activityQuestionnaire.setTag(null);
        this.formIcon = (android.widget.ImageView) bindings[2];
        this.formTitle = (android.widget.TextView) bindings[3];
        this.heading = (android.widget.RelativeLayout) bindings[1];
        this.nextButton = (android.widget.Button) bindings[6];
        this.progressBar = (android.widget.FrameLayout) bindings[5];
        this.questionnaire = (com.pelvonia.questionnaireview.pages.Questionnaire) bindings[4];
        setRootTag(root);
        // Sets the single 0x1 bit and requests a rebind, so the binding starts out pending.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any variable id without storing anything, since the layout has no variables.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Empty because no fields are observed, so no local field id can reach this method.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and zeroes the flags under the lock, which is all a rebind does for this
            // layout.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ActivityQuestionnaireBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityQuestionnaireBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The layout resource is fixed, and only the parent, the attach choice and the component
        // vary between overloads.
        return android.databinding.DataBindingUtil.<ActivityQuestionnaireBinding>inflate(inflater, com.EvmeVan.R.layout.activity_questionnaire, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityQuestionnaireBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityQuestionnaireBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates detached from any parent, then validates the root tag in bind.
        return bind(inflater.inflate(com.EvmeVan.R.layout.activity_questionnaire, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityQuestionnaireBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityQuestionnaireBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Only a root still tagged "layout/activity_questionnaire_0" passes. Any other view throws
        // a RuntimeException that includes the tag found.
        if (!"layout/activity_questionnaire_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityQuestionnaireBinding(bindingComponent, view);
    }
}
