/*
 * Binds the billing screen layout to typed fields, one per view, so callers reach each view
 * without looking it up by id. The static table gives each view id a slot in the array that
 * mapBindings fills from the inflated tree, and the constructor casts each slot into its field
 * before marking the binding dirty. The layout has no bound variables and no observed fields, so
 * the invalidateAll, hasPendingBindings and executeBindings cycle only sets and clears a flag and
 * writes nothing to the views. Every static inflate and bind overload ends in the constructor.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActivityBillingBinding extends android.databinding.ViewDataBinding  {

    /**
     * No included layouts, so mapBindings has no nested bindings to build for this screen.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.EvmeVan.R.id.corderIcon, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.icon, 2);
        sViewsWithIds.put(com.daimajia.easing.R.id.title, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.promotion_list, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.promotionText1, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.promotionText2, 6);
        sViewsWithIds.put(com.EvmeVan.R.id.promotionText3, 7);
        sViewsWithIds.put(com.EvmeVan.R.id.promotionText4, 8);
        sViewsWithIds.put(com.EvmeVan.R.id.promotionText5, 9);
        sViewsWithIds.put(com.EvmeVan.Prep4SAT.R.id.price, 10);
        sViewsWithIds.put(com.EvmeVan.R.id.purchase_button, 11);
        sViewsWithIds.put(com.EvmeVan.R.id.purchase_web_view, 12);
        sViewsWithIds.put(com.EvmeVan.R.id.packagesLayout, 13);
        sViewsWithIds.put(com.EvmeVan.R.id.packagesTitle, 14);
        sViewsWithIds.put(com.EvmeVan.R.id.packages, 15);
        sViewsWithIds.put(com.EvmeVan.Prep4SAT.R.id.progress_layout, 16);
    }
    // views
    @NonNull
    public final android.widget.ImageView corderIcon;
    @NonNull
    public final android.widget.ImageView icon;
    /**
     * The root RelativeLayout is kept private here, unlike the child views, which are public final
     * fields.
     */
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    public final com.EvmeVan.ui.billing.PackagesView packages;
    @NonNull
    public final android.widget.RelativeLayout packagesLayout;
    @NonNull
    public final android.widget.TextView packagesTitle;
    @NonNull
    public final android.widget.TextView price;
    @NonNull
    public final android.widget.FrameLayout progressLayout;
    @NonNull
    public final android.widget.LinearLayout promotionList;
    @NonNull
    public final android.widget.TextView promotionText1;
    @NonNull
    public final android.widget.TextView promotionText2;
    @NonNull
    public final android.widget.TextView promotionText3;
    @NonNull
    public final android.widget.TextView promotionText4;
    @NonNull
    public final android.widget.TextView promotionText5;
    @NonNull
    public final android.widget.Button purchaseButton;
    @NonNull
    public final com.EvmeVan.ui.view.LtgWebView purchaseWebView;
    @NonNull
    public final android.widget.TextView title;

    /**
     * A non-zero value means a rebind is pending. After construction only the 0x1 bit is ever set,
     * and executeBindings sets the value back to zero.
     */
    private long mDirtyFlags = -1L;

    public ActivityBillingBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Walks the view tree once and returns an array indexed by the slots from sViewsWithIds,
        // with the root at index 0. The casts below rely on each slot holding the view type
        // declared for its field.
        final Object[] bindings = mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds);
        this.corderIcon = (android.widget.ImageView) bindings[1];
        this.icon = (android.widget.ImageView) bindings[2];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the layout marker tag from the root once mapping is done. Because of this, a
        // later bind call on the same view fails the tag check and throws.
        this.mboundView0.setTag(null);
        this.packages = (com.EvmeVan.ui.billing.PackagesView) bindings[15];
        this.packagesLayout = (android.widget.RelativeLayout) bindings[13];
        this.packagesTitle = (android.widget.TextView) bindings[14];
        this.price = (android.widget.TextView) bindings[10];
        this.progressLayout = (android.widget.FrameLayout) bindings[16];
        this.promotionList = (android.widget.LinearLayout) bindings[4];
        this.promotionText1 = (android.widget.TextView) bindings[5];
        this.promotionText2 = (android.widget.TextView) bindings[6];
        this.promotionText3 = (android.widget.TextView) bindings[7];
        this.promotionText4 = (android.widget.TextView) bindings[8];
        this.promotionText5 = (android.widget.TextView) bindings[9];
        this.purchaseButton = (android.widget.Button) bindings[11];
        this.purchaseWebView = (com.EvmeVan.ui.view.LtgWebView) bindings[12];
        this.title = (android.widget.TextView) bindings[3];
        // Attaches this binding to the root view so that later lookups from that view find this
        // instance.
        setRootTag(root);
        // Leaves one rebind pending, so hasPendingBindings reports true until the first
        // executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs the bit, so any earlier flag state collapses into
                // the single full-rebind bit. The lock is shared with executeBindings, which
                // clears the flag.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock as the writers, so it sees either the set flag or the cleared
        // one, never a partial update.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // The layout declares no variables, so every id is answered with true and the value is not
        // stored.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty because the super constructor was given 0 observed fields, so every
        // change report returns false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Reads the flags and zeroes them in one locked step, so a flag raised during this pass
        // survives until the next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout under the given parent, so the root gets that
        // parent's layout params. It is added to the parent only when attachToRoot is true.
        return android.databinding.DataBindingUtil.<ActivityBillingBinding>inflate(inflater, com.EvmeVan.R.layout.activity_billing, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityBillingBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent, then goes through bind, which checks the root's tag before
        // building the binding.
        return bind(inflater.inflate(com.EvmeVan.R.layout.activity_billing, null, false), bindingComponent);
    }
    @NonNull
    public static ActivityBillingBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ActivityBillingBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // A freshly inflated root carries the tag "layout/activity_billing_0". A view from another
        // layout fails this check, and so does a root whose tag was already cleared by an earlier
        // binding.
        if (!"layout/activity_billing_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityBillingBinding(bindingComponent, view);
    }
}
