/*
 * Binds the loan matcher layout to typed fields for its questionnaire container, two pages, three
 * question views, a result page and a next button. mapBindings fills nine slots: the root at index
 * 0 and the eight ids from the static table at 1 to 8. The constructor casts each slot into its
 * field and then marks the binding dirty. There are no variables or observed fields, so a rebind
 * only clears the dirty flag. The inflate overloads reach the constructor through DataBindingUtil
 * or through bind, and bind checks the root's tag first.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActivityLoanMatcherBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.EvmeVan.R.id.loanQuestions, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.citizenshipPage, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.citizenshipQuestion, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.loanDetailsPage, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.loanAmount, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.loanTypeQuestion, 6);
        sViewsWithIds.put(com.EvmeVan.R.id.loan_result_page, 7);
        sViewsWithIds.put(com.EvmeVan.R.id.next_button, 8);
    }
    // views
    @NonNull
    public final com.pelvonia.questionnaireview.pages.PageLayout citizenshipPage;
    @NonNull
    public final com.pelvonia.questionnaireview.questions.ButtonsQuestionView citizenshipQuestion;
    @NonNull
    public final com.pelvonia.questionnaireview.questions.SeekBarQuestionView loanAmount;
    @NonNull
    public final com.pelvonia.questionnaireview.pages.PageLayout loanDetailsPage;
    @NonNull
    public final com.pelvonia.questionnaireview.pages.Questionnaire loanQuestions;
    @NonNull
    public final com.EvmeVan.ui.loan.LoanResultPage loanResultPage;
    @NonNull
    public final com.pelvonia.questionnaireview.questions.CheckBoxesQuestionView loanTypeQuestion;
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    public final android.widget.Button nextButton;

    /**
     * Non-zero while a rebind is pending. After construction only the 0x1 bit is used.
     */
    private long mDirtyFlags = -1L;

    public ActivityLoanMatcherBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // 9 is the array size: slot 0 for the root plus the eight mapped ids.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.citizenshipPage = (com.pelvonia.questionnaireview.pages.PageLayout) bindings[2];
        this.citizenshipQuestion = (com.pelvonia.questionnaireview.questions.ButtonsQuestionView) bindings[3];
        this.loanAmount = (com.pelvonia.questionnaireview.questions.SeekBarQuestionView) bindings[5];
        this.loanDetailsPage = (com.pelvonia.questionnaireview.pages.PageLayout) bindings[4];
        this.loanQuestions = (com.pelvonia.questionnaireview.pages.Questionnaire) bindings[1];
        this.loanResultPage = (com.EvmeVan.ui.loan.LoanResultPage) bindings[7];
        this.loanTypeQuestion = (com.pelvonia.questionnaireview.questions.CheckBoxesQuestionView) bindings[6];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Drops the layout marker tag after mapping, so binding this same view again through bind
        // throws.
        this.mboundView0.setTag(null);
        this.nextButton = (android.widget.Button) bindings[8];
        setRootTag(root);
        // Schedules the first rebind. Until executeBindings runs, hasPendingBindings returns true.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the whole flag value with the full-rebind bit, under the lock that
                // executeBindings also takes.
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
        // No variables are declared for this layout. Any id gets true back and the value is
        // dropped.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed (the super constructor received 0 fields), so no case exists and the
        // result is always false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under one lock keeps this step atomic against a concurrent
            // invalidateAll.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ActivityLoanMatcherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityLoanMatcherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // With attachToRoot true, the root is added to the given parent. The binding returned is
        // the same either way.
        return android.databinding.DataBindingUtil.<ActivityLoanMatcherBinding>inflate(inflater, com.EvmeVan.R.layout.activity_loan_matcher, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityLoanMatcherBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityLoanMatcherBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The root is built without a parent, so it gets no layout params from a container.
        return bind(inflater.inflate(com.EvmeVan.R.layout.activity_loan_matcher, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityLoanMatcherBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityLoanMatcherBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Rejects a view from another layout, whose slots would not match the casts in the
        // constructor.
        if (!"layout/activity_loan_matcher_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityLoanMatcherBinding(bindingComponent, view);
    }
}
