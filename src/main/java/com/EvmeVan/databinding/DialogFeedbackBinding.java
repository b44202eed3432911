/*
 * Holds direct references to the views of the inflated feedback dialog so callers reach them
 * without lookups. Every inflate and bind entry point ends in the constructor, which fills an
 * eight-slot array from the view tree and assigns fields from fixed slots. The dirty-flag field,
 * guarded by the instance lock, is the only mutable state and decides whether hasPendingBindings
 * reports work.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View holder for dialog_feedback: the close button, texts, rating bar, feedback box and submit button.
 */
public class DialogFeedbackBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Each id gets the slot the constructor later casts from; slot 0 is kept for the root.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.EvmeVan.R.id.x_close, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.title, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.subtitle, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.question, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.rating, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.feedback, 6);
        sViewsWithIds.put(com.EvmeVan.R.id.submit, 7);
    }
    // views
    @NonNull
    public final android.widget.EditText feedback;
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    public final android.widget.TextView question;
    @NonNull
    public final android.widget.RatingBar rating;
    @NonNull
    public final android.widget.Button submit;
    @NonNull
    public final android.widget.TextView subtitle;
    @NonNull
    public final android.widget.TextView title;
    @NonNull
    public final android.widget.ImageView xClose;

    /**
     * Starts as -1, every bit set, so a pending rebind is reported until executeBindings first
     * clears it.
     */
    private long mDirtyFlags = -1L;

    public DialogFeedbackBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Eight slots: the root plus the seven ids above, e.g. rating lands at 5 and is cast to
        // RatingBar.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.feedback = (android.widget.EditText) bindings[6];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Dropping the root's layout tag means a later bind on this view fails its tag check.
        this.mboundView0.setTag(null);
        this.question = (android.widget.TextView) bindings[4];
        this.rating = (android.widget.RatingBar) bindings[5];
        this.submit = (android.widget.Button) bindings[7];
        this.subtitle = (android.widget.TextView) bindings[3];
        this.title = (android.widget.TextView) bindings[2];
        this.xClose = (android.widget.ImageView) bindings[1];
        // Registers this binding on the root, then invalidateAll schedules the first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Written under the lock because executeBindings reads and resets the flags under the same
        // lock.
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
        // Any variable id is accepted and reported as set; nothing is stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields the switch has no cases, and false means no rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags ends the pending state; no view is updated from them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Lets DataBindingUtil inflate into the given parent, attaching when attachToRoot is true.
        return android.databinding.DataBindingUtil.<DialogFeedbackBinding>inflate(inflater, com.EvmeVan.R.layout.dialog_feedback, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogFeedbackBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflated with a null parent and no attach, so the root's layout params are not resolved
        // against a container.
        return bind(inflater.inflate(com.EvmeVan.R.layout.dialog_feedback, null, false), bindingComponent);
    }
    @NonNull
    public static DialogFeedbackBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogFeedbackBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Expects the tag the layout root carries; it is null after an earlier bind of the same
        // view, so that case throws.
        if (!"layout/dialog_feedback_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogFeedbackBinding(bindingComponent, view);
    }
}
