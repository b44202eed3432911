/*
 * Holds typed references to the nine identified views of the fragment_school_profile layout, plus
 * its root RelativeLayout, all looked up once by id when the binding is built. Callers get an
 * instance through inflate or bind; the inflate variants that take only an inflater pass the new
 * view through bind, which checks the root's layout tag before constructing. The constructor maps
 * the views, attaches the binding to the root and marks it dirty; executeBindings later just
 * clears that state without writing any view values. The dirty flags are the only mutable state
 * and are read and written under the instance lock.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.schools.SchoolProgramView;
import com.EvmeVan.ui.schools.results.SchoolProfileView;

public class FragmentSchoolProfileBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final TextView addSchoolTextview;
    @NonNull
    public final TextView consent;
    @NonNull
    public final RecyclerView eventsList;
    @NonNull
    public final ImageView leftArrow;
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    public final SchoolProgramView program;
    @NonNull
    public final TextSwitcher programName;
    @NonNull
    public final FrameLayout progressLayout;
    @NonNull
    public final ImageView rightArrow;
    @NonNull
    public final SchoolProfileView schoolProfileView;
    /**
     * Pending-rebind bits, guarded by this object's lock; any nonzero value makes
     * hasPendingBindings return true.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.school_profile_view, 1);
        sViewsWithIds.put(R.id.events_list, 2);
        sViewsWithIds.put(R.id.program_name, 3);
        sViewsWithIds.put(R.id.leftArrow, 4);
        sViewsWithIds.put(R.id.rightArrow, 5);
        sViewsWithIds.put(R.id.program, 6);
        sViewsWithIds.put(R.id.consent, 7);
        sViewsWithIds.put(R.id.add_school_textview, 8);
        sViewsWithIds.put(com.EvmeVan.Prep4SAT.R.id.progress_layout, 9);
    }

    public FragmentSchoolProfileBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Starts with every bit set so the binding already counts as dirty before invalidateAll
        // narrows the value to 1.
        this.mDirtyFlags = -1L;
        // Size 10 covers the root slot plus the nine ids above; for example, events_list is mapped
        // to 2, so bindings[2] is cast to RecyclerView below.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.addSchoolTextview = (TextView) bindings[8];
        this.consent = (TextView) bindings[7];
        this.eventsList = (RecyclerView) bindings[2];
        this.leftArrow = (ImageView) bindings[4];
        this.mboundView0 = (RelativeLayout) bindings[0];
        // Clears the layout marker tag from the root so that string does not stay on the view once
        // it is bound.
        this.mboundView0.setTag(null);
        this.program = (SchoolProgramView) bindings[6];
        this.programName = (TextSwitcher) bindings[3];
        this.progressLayout = (FrameLayout) bindings[9];
        this.rightArrow = (ImageView) bindings[5];
        this.schoolProfileView = (SchoolProfileView) bindings[1];
        // Attaches this binding to the root view before the first rebind is requested.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets the flags under the lock and then schedules executeBindings through requestRebind, so
     * hasPendingBindings reports true until that pass runs.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        boolean z;
        synchronized (this) {
            z = this.mDirtyFlags != 0;
        }
        return z;
    }

    /**
     * Reports every variable id as handled and keeps nothing, so setting a variable never changes
     * a view.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    /**
     * No observable fields are tracked, so a field change never schedules a rebind.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Only resets the flags to 0, which makes hasPendingBindings false; no view property is
     * written in this pass.
     */
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (FragmentSchoolProfileBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_school_profile, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentSchoolProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates without a parent and without attaching, then goes through bind so the same tag
        // check applies as for an existing view.
        return bind(inflater.inflate(R.layout.fragment_school_profile, null, false), bindingComponent);
    }

    @NonNull
    public static FragmentSchoolProfileBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static FragmentSchoolProfileBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A null or different tag fails equals, so a view from another layout throws here instead
        // of having its children cast to the wrong types.
        if ("layout/fragment_school_profile_0".equals(view.getTag())) {
            return new FragmentSchoolProfileBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
