/*
 * Gives callers typed fields for the four child views of the inflated profile evaluation dialog.
 * All static entry points funnel into the constructor, which collects the tree into a five-slot
 * array and reads each field from a fixed slot before scheduling a rebind. The only changing state
 * is the dirty flag word, read and written under the instance lock.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View holder for dialog_profile_evaluation: the quit button, title, text and the logo button.
 */
public class DialogProfileEvaluationBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The slot each id gets here must match the index cast in the constructor, or the wrong view
     * or a ClassCastException results.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.EvmeVan.R.id.quit_button, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.title, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.text, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.logo, 4);
    }
    // views
    @NonNull
    public final android.widget.TextView logo;
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    public final android.widget.ImageView quitButton;
    @NonNull
    public final android.widget.TextView text;
    @NonNull
    public final android.widget.TextView title;

    /**
     * -1 sets all bits, marking bindings pending before the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public DialogProfileEvaluationBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Size 5 is the root plus four ids; logo is slot 4 and is held as a TextView.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.logo = (android.widget.TextView) bindings[4];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clearing the root tag stops a second binding of the same view, since bind would then see
        // null.
        this.mboundView0.setTag(null);
        this.quitButton = (android.widget.ImageView) bindings[1];
        this.text = (android.widget.TextView) bindings[3];
        this.title = (android.widget.TextView) bindings[2];
        // Tags the root with this binding before the first rebind is requested.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any set flag makes hasPendingBindings true until executeBindings clears it.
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
        // Returns true for every id and keeps nothing.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No case, so no field change asks for a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The read and reset happen under one lock so an invalidateAll on another thread cannot
        // slip in between them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static DialogProfileEvaluationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogProfileEvaluationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Parent-aware path through DataBindingUtil, attaching only if attachToRoot is true.
        return android.databinding.DataBindingUtil.<DialogProfileEvaluationBinding>inflate(inflater, com.EvmeVan.R.layout.dialog_profile_evaluation, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static DialogProfileEvaluationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogProfileEvaluationBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Parentless inflation, then the tag check in bind.
        return bind(inflater.inflate(com.EvmeVan.R.layout.dialog_profile_evaluation, null, false), bindingComponent);
    }
    @NonNull
    public static DialogProfileEvaluationBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogProfileEvaluationBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Throws for any view not tagged as this layout's root, including one already bound.
        if (!"layout/dialog_profile_evaluation_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogProfileEvaluationBinding(bindingComponent, view);
    }
}
