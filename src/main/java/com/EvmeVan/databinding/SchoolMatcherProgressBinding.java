/*
 * Holds typed references to the school_matcher_progress layout: a root LinearLayout and three
 * stages, each with a SplitProgressBar and a title, where stages 2 and 3 also expose their
 * RelativeLayout containers. Instances come from inflate or bind; bind accepts a view only when
 * its tag marks it as this layout, and the inflater-only inflate variants route through it. The
 * constructor looks the views up once, attaches the binding to the root and marks it dirty;
 * executeBindings only clears that dirty state. All reads and writes of the flags take the
 * instance lock.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.ui.view.SplitProgressBar;

public class SchoolMatcherProgressBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final LinearLayout schoolMatcherProgress;
    @NonNull
    public final SplitProgressBar stage1Progressbar;
    @NonNull
    public final TextView stage1Title;
    @NonNull
    public final RelativeLayout stage2Progress;
    @NonNull
    public final SplitProgressBar stage2Progressbar;
    @NonNull
    public final TextView stage2Title;
    @NonNull
    public final RelativeLayout stage3Progress;
    @NonNull
    public final SplitProgressBar stage3Progressbar;
    @NonNull
    public final TextView stage3Title;
    /**
     * Nonzero while a rebind is pending; shared by invalidateAll, hasPendingBindings and
     * executeBindings under the instance lock.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.stage1_progressbar, 1);
        sViewsWithIds.put(R.id.stage1_title, 2);
        sViewsWithIds.put(R.id.stage2_progress, 3);
        sViewsWithIds.put(R.id.stage2_progressbar, 4);
        sViewsWithIds.put(R.id.stage2_title, 5);
        sViewsWithIds.put(R.id.stage3_progress, 6);
        sViewsWithIds.put(R.id.stage3_progressbar, 7);
        sViewsWithIds.put(R.id.stage3_title, 8);
    }

    public SchoolMatcherProgressBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // All bits set means dirty from the start, before invalidateAll replaces the value with 1.
        this.mDirtyFlags = -1L;
        // Nine slots: the root at 0 plus the eight mapped ids, so stage2_progressbar, mapped to 4,
        // lands in bindings[4] and becomes stage2Progressbar.
        Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        // Unlike the other views, the root is reached through slot 0 rather than the id map, and
        // it is exposed publicly as schoolMatcherProgress.
        this.schoolMatcherProgress = (LinearLayout) bindings[0];
        // Removes the layout marker string from the root once its views are mapped.
        this.schoolMatcherProgress.setTag(null);
        this.stage1Progressbar = (SplitProgressBar) bindings[1];
        this.stage1Title = (TextView) bindings[2];
        this.stage2Progress = (RelativeLayout) bindings[3];
        this.stage2Progressbar = (SplitProgressBar) bindings[4];
        this.stage2Title = (TextView) bindings[5];
        this.stage3Progress = (RelativeLayout) bindings[6];
        this.stage3Progressbar = (SplitProgressBar) bindings[7];
        this.stage3Title = (TextView) bindings[8];
        // Links the binding to the root view before invalidateAll requests the first rebind.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Writes the flag under the lock, then requestRebind schedules executeBindings to clear it.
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
     * Accepts any variable id and stores nothing, so no view depends on a variable.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }

    /**
     * Always false, so a field change on an observed object never triggers a rebind here.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Clears the flags under the lock; after this, hasPendingBindings returns false until
     * invalidateAll runs again.
     */
    protected void executeBindings() {
        synchronized (this) {
            long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    @NonNull
    public static SchoolMatcherProgressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static SchoolMatcherProgressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return (SchoolMatcherProgressBinding) DataBindingUtil.inflate(inflater, R.layout.school_matcher_progress, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static SchoolMatcherProgressBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static SchoolMatcherProgressBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates detached with no parent, then bind verifies the root's tag before the binding
        // is built.
        return bind(inflater.inflate(R.layout.school_matcher_progress, null, false), bindingComponent);
    }

    @NonNull
    public static SchoolMatcherProgressBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static SchoolMatcherProgressBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // equals on the literal handles a null tag, so an untagged view reaches the exception
        // below rather than a NullPointerException.
        if ("layout/school_matcher_progress_0".equals(view.getTag())) {
            return new SchoolMatcherProgressBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
}
