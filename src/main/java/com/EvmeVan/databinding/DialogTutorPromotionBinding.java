/*
 * Exposes the twelve tagged views of the inflated tutor promotion dialog, from the phone entry
 * fields to the share buttons, as public typed fields. Inflate and bind overloads all reach the
 * constructor, which maps the view tree into a thirteen-slot array, copies each view out of its
 * fixed slot, then schedules one rebind. Pending work is tracked by a single flag word guarded by
 * the instance lock.
 */
package com.EvmeVan.databinding;

import android.databinding.DataBindingUtil;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View holder for dialog_tutor_promotion: the phone entry section and the share buttons.
 */
public class DialogTutorPromotionBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 1 to 12, each matched by a cast in the constructor; slot 0 stays for the root.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(com.EvmeVan.R.id.tutor_phone_title, 1);
        sViewsWithIds.put(com.EvmeVan.R.id.tutor_promo_enter_phone_title, 2);
        sViewsWithIds.put(com.EvmeVan.R.id.phone_section, 3);
        sViewsWithIds.put(com.EvmeVan.R.id.country_code, 4);
        sViewsWithIds.put(com.EvmeVan.R.id.phone, 5);
        sViewsWithIds.put(com.EvmeVan.R.id.choose_contact, 6);
        sViewsWithIds.put(com.EvmeVan.R.id.submit, 7);
        sViewsWithIds.put(com.EvmeVan.R.id.tutor_promo_instructions_title, 8);
        sViewsWithIds.put(com.EvmeVan.R.id.share_layout, 9);
        sViewsWithIds.put(com.EvmeVan.R.id.sms_button, 10);
        sViewsWithIds.put(com.EvmeVan.R.id.whatsapp_button, 11);
        sViewsWithIds.put(com.EvmeVan.R.id.general_share_button, 12);
    }
    // views
    @NonNull
    public final android.widget.ImageView chooseContact;
    @NonNull
    public final android.widget.EditText countryCode;
    @NonNull
    public final android.widget.Button generalShareButton;
    /**
     * The root, kept privately; its tag is cleared once bound.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    public final android.widget.EditText phone;
    @NonNull
    public final android.widget.LinearLayout phoneSection;
    @NonNull
    public final android.widget.LinearLayout shareLayout;
    @NonNull
    public final android.widget.Button smsButton;
    @NonNull
    public final android.widget.Button submit;
    @NonNull
    public final android.widget.TextView tutorPhoneTitle;
    @NonNull
    public final android.widget.TextView tutorPromoEnterPhoneTitle;
    @NonNull
    public final android.widget.TextView tutorPromoInstructionsTitle;
    @NonNull
    public final android.widget.Button whatsappButton;

    /**
     * -1 means every bit set: pending from the start.
     */
    private long mDirtyFlags = -1L;

    public DialogTutorPromotionBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Thirteen slots, the root and twelve ids; e.g. phone_section sits at 3 and becomes a
        // LinearLayout, phone at 5 an EditText.
        final Object[] bindings = mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds);
        this.chooseContact = (android.widget.ImageView) bindings[6];
        this.countryCode = (android.widget.EditText) bindings[4];
        this.generalShareButton = (android.widget.Button) bindings[12];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // With its layout tag gone, the root fails bind's check if bound again.
        this.mboundView0.setTag(null);
        this.phone = (android.widget.EditText) bindings[5];
        // The two containers, phoneSection and shareLayout, are cast to LinearLayout, so the
        // layout must keep that type for these ids.
        this.phoneSection = (android.widget.LinearLayout) bindings[3];
        this.shareLayout = (android.widget.LinearLayout) bindings[9];
        this.smsButton = (android.widget.Button) bindings[10];
        this.submit = (android.widget.Button) bindings[7];
        this.tutorPhoneTitle = (android.widget.TextView) bindings[1];
        this.tutorPromoEnterPhoneTitle = (android.widget.TextView) bindings[2];
        this.tutorPromoInstructionsTitle = (android.widget.TextView) bindings[8];
        this.whatsappButton = (android.widget.Button) bindings[11];
        // Ties this binding to the root before invalidateAll requests the first pass.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Marks dirty under the lock that executeBindings and hasPendingBindings also take.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero only between an invalidateAll and the next executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Reports success for every id; nothing is kept.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // False for every field, so nothing observed triggers a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Resets the flags under the lock; no view is changed in this pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    @NonNull
    public static DialogTutorPromotionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogTutorPromotionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout against the parent and attaches only when asked.
        return android.databinding.DataBindingUtil.<DialogTutorPromotionBinding>inflate(inflater, com.EvmeVan.R.layout.dialog_tutor_promotion, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static DialogTutorPromotionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogTutorPromotionBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Null parent, not attached; bind then checks the root's tag.
        return bind(inflater.inflate(com.EvmeVan.R.layout.dialog_tutor_promotion, null, false), bindingComponent);
    }
    @NonNull
    public static DialogTutorPromotionBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static DialogTutorPromotionBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The tag must equal this layout's root tag; a foreign view or an already bound one (tag
        // null) ends in a RuntimeException naming the tag found.
        if (!"layout/dialog_tutor_promotion_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new DialogTutorPromotionBinding(bindingComponent, view);
    }
}
