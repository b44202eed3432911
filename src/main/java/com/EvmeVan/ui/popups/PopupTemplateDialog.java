/*
 * Renders a Popup as a full-screen dialog: an icon, headline texts, a background style, an
 * optional remote image with a video play button, and up to two sticky action buttons. It reports
 * what the user does through PopupDialogListener. The close button, the back key and cancel go to
 * onClosed, skip and complete go to onSkipped, and action buttons go to onActionClicked with the
 * action's type. The Popup is kept in the arguments and in saved state, but the listener is only
 * set by newInstance. Every callback is therefore null-checked and dropped when no listener is
 * set. Each time the view is created, a "Visited EotS Popup" analytics event is sent with the
 * popup and template types and the popup name.
 */
package com.EvmeVan.ui.popups;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.Action;
import com.EvmeVan.db.content.ActionBox;
import com.EvmeVan.db.content.Popup;
import com.EvmeVan.db.content.PopupTemplate;
import com.EvmeVan.ui.schools.SchoolVideoActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class PopupTemplateDialog extends DialogFragment {

    /**
     * The same key is used for the arguments bundle and for the saved instance state.
     */
    private static final String EXTRA_POPUP = "popup";

    private Popup popup;
    /**
     * Assigned only in newInstance and never written to the bundle, so it is null when the
     * framework rebuilds the fragment itself.
     */
    private PopupDialogListener listener;

    protected View rootView;
    protected ImageView icon;
    protected TextView title;
    protected TextView subtitle;
    protected View xClose;
    protected ImageView xCloseImage;
    protected TextView body;
    protected TextView skipButton;
    protected Button completeButton;
    protected ImageView buildingImage;
    protected SimpleDraweeView image;
    protected ImageView play;
    protected FrameLayout imageFrame;
    protected ImageView backgroundView;
    protected RecyclerView buttons;
    protected View error_layout;

    /**
     * The sticky actions shown, at most two; it stays null when there is no action box, which
     * makes the adapter report no items.
     */
    private List<Action> actions;

    public interface PopupDialogListener {
        public void onActionClicked(Action.ActionType actionType);
        public void onSkipped();
        public void onClosed();
    }

    public static PopupTemplateDialog newInstance(Popup popup, PopupDialogListener listener) {
        PopupTemplateDialog popupDialog = new PopupTemplateDialog();

        Bundle extras = new Bundle();
        // The popup goes into the arguments so that onViewCreated can read it back after the
        // fragment is created.
        extras.putParcelable(EXTRA_POPUP, popup);
        popupDialog.setArguments(extras);
        popupDialog.listener = listener;
        return popupDialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.popup, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state, written in onSaveInstanceState, takes priority over the original arguments.
        if (savedInstanceState != null) {
            popup = savedInstanceState.getParcelable(EXTRA_POPUP);
        } else {
            popup = getArguments().getParcelable(EXTRA_POPUP);
        }

        // Must run before any view field below is used, since initView is what assigns them.
        initView(view);

        // A popup with no type, or of the TemplateOnly type, shows no action list at all.
        if (popup.type.getValue() == null ||
                popup.type.getValue() == Popup.PopupType.TemplateOnly.ordinal()) {
            this.buttons.setVisibility(View.GONE);
        } else {
            ActionBox box = popup.action_box.get();

            if (box != null && box.sticky_actions != null) {
                actions = box.sticky_actions.getAll();

                WrapContentLinearLayoutManager manager;
                // For example, a box with three sticky actions shows only the first two; the
                // subList view is copied into its own list.
                if (actions.size() > 2) {
                    actions = new ArrayList<>(actions.subList(0, 2));
                }

                manager = new WrapContentLinearLayoutManager(view.getContext(),
                        RecyclerView.VERTICAL, false);
                this.buttons.setLayoutManager(manager);
                // Dividers are drawn between the action buttons using the action_divider drawable.
                this.buttons.addItemDecoration(
                        new DividerItemDecoration(getResources().getDrawable(R.drawable.action_divider)));

                this.buttons.setAdapter(new ActionsAdapter());
            }
        }

        if (popup.template != null && popup.template.get() != null) {
            final PopupTemplate template = popup.template.get();

            // Icon type 0 gives a tinted coffee icon and 1 the quiz gate; null or any other value
            // keeps the layout's default icon.
            if (template.icon_type.getValue() == null) {
                // no icon type keeps the layout's default icon
            } else if (template.icon_type.getValue() == 0) {
                icon.setImageDrawable(Util.setTint(getResources().getDrawable(R.drawable.ic_popup_coffee),
                        Color.parseColor("#bddee9")));
            } else if (template.icon_type.getValue() == 1) {
                icon.setImageResource(R.drawable.quiz_gate);
            }

            title.setText(template.headline.getValue());
            String sub = template.sub_headline.getValue();
            // An empty or null sub headline hides the subtitle view rather than leaving a blank
            // line.
            if (TextUtils.isEmpty(sub)) {
                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setText(sub);
            }

            String b = template.body.getValue();
            if (TextUtils.isEmpty(b)) {
                body.setVisibility(View.GONE);
            } else {
                body.setText(b);
            }

            // load image
            if (!TextUtils.isEmpty(template.image_url.getValue())) {
                // Fresco calls this after an asynchronous load, so the fragment may already be
                // detached by the time the final image arrives.
                ControllerListener<ImageInfo> listener = new ControllerListener<ImageInfo>() {
                    @Override
                    public void onSubmit(String id, Object callerContext) {
                    }

                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        // image was fully downloaded
                        if (!isAdded() || getView() == null) {
                            return;
                        }

                        // The spinner is hidden once the image is shown, and the play button
                        // appears only when the template also has a video URL.
                        getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(template.video_url.getValue())) {
                            play.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        // do nothing
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        // If the image fails to load, its frame is replaced by the error layout.
                        imageFrame.setVisibility(View.GONE);
                        error_layout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onRelease(String id) {

                    }

                    @Override
                    public void onIntermediateImageFailed(String id, Throwable throwable) {

                    }
                };

                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setUri(Uri.parse(template.image_url.getValue()))
                        .setAutoPlayAnimations(true)
                        .build();
                image.setController(controller);
                GenericDraweeHierarchy hierarchy = image.getHierarchy();

                image.setHierarchy(hierarchy);
            } else {
                // A template without an image URL hides the whole image frame, including the
                // progress bar and play button.
                imageFrame.setVisibility(View.GONE);
            }

            Integer backgroundType = template.background_type.getValue();
            // Any non-null background type first gets a white background. Type 0 adds clouds and 1
            // shows the building image. Every other value switches to the onboarding background,
            // with white text, a white-tinted close icon and a primary complete button.
            if (backgroundType != null) {
                backgroundView.setBackgroundResource(android.R.color.white);
                if (backgroundType == 0) {
                    backgroundView.setImageResource(R.drawable.popup_clouds);
                } else if (backgroundType == 1) {
                    buildingImage.setVisibility(View.VISIBLE);
                } else {
                    backgroundView.setBackgroundResource(R.drawable.background_onboarding);
                    title.setTextColor(Color.WHITE);
                    subtitle.setTextColor(Color.WHITE);
                    body.setTextColor(Color.WHITE);
                    skipButton.setTextColor(Color.WHITE);
                    xCloseImage.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
                    completeButton.setBackgroundResource(R.drawable.btn_primary);
                }
            }

            String cta = template.complete_button_title.getValue();
            // The complete button is shown only when the template gives it a title.
            if (TextUtils.isEmpty(cta)) {
                completeButton.setVisibility(View.GONE);
            } else {
                completeButton.setVisibility(View.VISIBLE);
                completeButton.setText(cta);
            }
        }

        String skip = popup.skip_title.getValue();
        // The skip title comes from the popup, not the template, so it is applied even when there
        // is no template.
        if (TextUtils.isEmpty(skip)) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setText(skip);
        }

        (new AnalyticsEvent("Visited EotS Popup"))
                .set("Popup Type", popup.type.getValue() != null ? Util.getEnumValue(Popup.PopupType.class, popup.type.getValue()).toString() : null)
                .set("Template Type", popup.template != null && popup.template.get() != null
                        ? Util.getEnumValue(PopupTemplate.TemplateType.class, popup.template.get().type.getValue())
                        : null)
                .set("Popup Name", popup.name.getValue())
                .increment()
                .send();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // enables fullscreen
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // centers the dialog and allows for animations
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // Clearing the dim flag keeps the screen behind the popup from being darkened, and the
        // style gives the window its show and hide animations.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.windowAnimations = R.style.popupAnimation;

        window.setAttributes(wlp);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // A cancel made through the dialog is reported as a close.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClosed();
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // OnKeyListener intercepts the back button
        if (isAdded() && getDialog() != null) {
            // The back key is handled here: it reports a close, dismisses the dialog, and returns
            // true so the dialog's own back handling, which would cancel and report a second
            // close, does not run.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onClosed();
                        dismissAllowingStateLoss();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the popup so that onViewCreated can restore it after recreation.
        outState.putParcelable(EXTRA_POPUP, popup);
    }

    private void initView(View rootView) {
        icon = (ImageView) rootView.findViewById(R.id.icon);
        title = (TextView) rootView.findViewById(R.id.title);
        buttons = (RecyclerView) rootView.findViewById(R.id.buttons);
        subtitle = (TextView) rootView.findViewById(R.id.subtitle);
        xClose = rootView.findViewById(R.id.x_close);
        body = (TextView) rootView.findViewById(R.id.body);
        skipButton = (TextView) rootView.findViewById(R.id.skip_button);
        buildingImage = (ImageView) rootView.findViewById(R.id.building_image);
        image = (SimpleDraweeView) rootView.findViewById(R.id.image);
        play = (ImageView) rootView.findViewById(R.id.play);
        imageFrame = (FrameLayout) rootView.findViewById(R.id.image_frame);
        backgroundView = (ImageView) rootView.findViewById(R.id.background_image);
        completeButton = (Button) rootView.findViewById(R.id.completeButton);
        xCloseImage = (ImageView) rootView.findViewById(R.id.x_close_image);
        error_layout = rootView.findViewById((R.id.video_error_layout));

        // Only these four views get the shared click listener; the action buttons get their own
        // listeners in the adapter.
        setOnClickListener(xClose, skipButton, play, completeButton);
    }

    private void setOnClickListener(View... views) {
        for (View view : views) {
            view.setOnClickListener(onClickListener);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(xClose)) {
                // Close reports and then dismisses the dialog itself. Skip and complete only
                // report, leaving the dismissal to the listener, which in PopupManager keeps the
                // dialog open before a quiz.
                onClosed();
                dismissAllowingStateLoss();
            } else if (v.equals(skipButton)) {
                onSkipped();
            } else if (v.equals(completeButton)){
                // The complete button is disabled first so that repeated taps cannot report the
                // outcome more than once.
                v.setEnabled(false);
                onSkipped();
            } else if (v.equals(play)) {
                PopupTemplate template = popup.template.get();
                // Play does nothing when the template has no video URL; otherwise the URL is
                // handed to SchoolVideoActivity under the "video_url" extra.
                if (template == null || template.video_url == null || template.video_url.getValue() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), SchoolVideoActivity.class);
                intent.putExtra("video_url", template.video_url.getValue());
                PopupTemplateDialog.this.startActivity(intent);
            }
        }
    };

    /**
     * Both wrappers drop the callback when no listener is set.
     */
    private void onClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    private void onSkipped() {
        if (listener != null) {
            listener.onSkipped();
        }
    }

    /**
     * Holds the single button inflated from the actions_view_holder layout.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button action;

        public ButtonViewHolder(View itemView) {
            super(itemView);
            action = (Button) itemView.findViewById(R.id.action);
        }
    }

    private class ActionsAdapter extends RecyclerView.Adapter<ButtonViewHolder> {

        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ButtonViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.actions_view_holder, parent, false));
        }

        @Override
        public void onBindViewHolder(ButtonViewHolder viewHolder, int position) {
            final Action action = actions.get(position);
            viewHolder.action.setText(action.display_name.getValue());
            viewHolder.action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The action's stored int type is turned into an ActionType before it is
                        // reported. The button is then disabled so the same action cannot be
                        // reported twice.
                        listener.onActionClicked(Util.getEnumValue(Action.ActionType.class, action.type.getValue()));
                    }
                    v.setEnabled(false);
                }
            });

            if (popup.template != null && popup.template.get() != null) {
                final PopupTemplate template = popup.template.get();
                // Only background type 2 gives action buttons the primary style; any other or a
                // null type gets the darker style. Without a template, the layout's default button
                // look is kept.
                if (template.background_type.getValue() != null && template.background_type.getValue() == 2) {
                    viewHolder.action.setBackgroundResource(R.drawable.btn_primary);
                } else {
                    viewHolder.action.setBackgroundResource(R.drawable.btn_darken);
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list means no sticky actions were set up, so no rows are shown.
            return actions == null ? 0 : actions.size();
        }
    }
}
