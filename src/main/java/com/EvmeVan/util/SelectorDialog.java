/*
 * Shows a popup of stacked buttons anchored below or above a given view, and dims the host
 * activity while it is open. The constructor builds the PopupWindow from an inflated layout and
 * puts a foreground drawable at alpha 0 on the activity's content frame. It also wires the show
 * and dismiss callbacks so that darkForground and lightForground animate that alpha between 0 and
 * 125. Callers add buttons through createDailogButton, then either call show or use attach to
 * register a click handler; both paths end in show(View,int).
 */
package com.EvmeVan.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class SelectorDialog {
    /**
     * Any direction value other than ATTACH_TO_BOTTOM places the popup above the anchor, because
     * show tests only for ATTACH_TO_BOTTOM.
     */
    public static final int ATTACH_TO_TOP=0;
    protected static final int ATTACH_TO_BOTTOM=1;


    protected PopupWindow dialog;
    protected Context context;
    public interface OnShowListener{void onShow();}

    private OnShowListener onShowListener;

    private FrameLayout rootView;

    /**
     * The context must be an LtgActivity, because the constructor and createDailogButton cast it
     * to reach the content frame and the layout inflater.
     */
    public SelectorDialog(Context context) {
        this.context = context;
        View inflatedView = createRootView();
        // Subclasses can change the content and size by overriding createRootView, getWidthParams
        // and getHeightParams; these run here, inside the superclass constructor, before any
        // subclass field initializers.
        dialog = new PopupWindow(inflatedView, getWidthParams(), getHeightParams());
        dialog.setFocusable(true);
        dialog.setTouchable(true);
        dialog.setOutsideTouchable(false);
        //Provide background to support focus
        dialog.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(),R.drawable.empty,null));

        // Fades the dim back out on every dismissal; calling setOnDismissListener later replaces
        // this listener and its fade.
        dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lightForground();
            }
        });

        // PopupWindow has no show callback, so show calls this listener itself after displaying;
        // setOnShowListener replaces this dimming one.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow() {
                darkForground();
            }
        });

        // Shadow foreground over the activity content, hidden until the dialog is shown
        rootView = (FrameLayout) ((LtgActivity)context).findViewById(android.R.id.content);

        rootView.setForeground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.foreground_dialog, null));
        rootView.getForeground().setAlpha(0);
    }

    public PopupWindow getPopupWindow(){return dialog;}

    protected int getWidthParams(){return ViewGroup.LayoutParams.WRAP_CONTENT;}
    protected int getHeightParams(){return ViewGroup.LayoutParams.WRAP_CONTENT;}

    protected View createRootView() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.dialog_selector, null);
    }

    public void attach(final View buttonView) {
        attach(buttonView,ATTACH_TO_BOTTOM);
    }

    public void attach(final View buttonView, final int attachDirection) {
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(buttonView,attachDirection);
            }
        });
    }

    public boolean isShowing(){
        return dialog.isShowing();
    }

    public void show(View buttonView) {
        show(buttonView,ATTACH_TO_BOTTOM);
    }

    public void show(View buttonView, int attachDirection) {
        dialog.update();
        if (attachDirection==ATTACH_TO_BOTTOM)
        {
            dialog.showAsDropDown(buttonView);
        }
        else
        {
            // Measuring with UNSPECIFIED gives the popup's natural height before it is shown.
            // Offsetting by that height plus the anchor's height moves the popup from below the
            // anchor's bottom edge to just above its top: a 200 px list on a 48 px button gives a
            // y offset of -248.
            dialog.getContentView().measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
            int marginBottom=dialog.getContentView().getMeasuredHeight()+buttonView.getHeight();
            dialog.showAsDropDown(buttonView, 0, -marginBottom);
        }

        onShowListener.onShow();
    }

    public Button createDailogButton() {
        // Inflating against the content view gives the button margin layout params from its XML;
        // attachToRoot is false, so the button is added explicitly on the next line.
        Button view = (Button) ((LtgActivity) context).getLayoutInflater().inflate(R.layout.button_dialog, (ViewGroup) dialog.getContentView(), false);
        ((ViewGroup) dialog.getContentView()).addView(view);

        // Only the first button loses its top margin, so margins separate the buttons without
        // adding space above the first one.
        if (((ViewGroup) dialog.getContentView()).getChildCount() ==1) {
                ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin=0;
        }

        return view;
    }

    /**
     * Every child of the content view is cast to Button, so a child of any other type added to the
     * layout would make this throw ClassCastException.
     */
    public ArrayList<Button> getButtons(){
        ArrayList<Button> buttons=new ArrayList<>();
        ViewGroup dialogContentView=(ViewGroup) dialog.getContentView();
        for (int i=0;i<dialogContentView.getChildCount();i++)
        {
            buttons.add((Button)dialogContentView.getChildAt(i));
        }

        return buttons;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setOnShowListener(OnShowListener onShowListener){
        this.onShowListener=onShowListener;
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(onDismissListener);
    }

    public void lightForground(){
        // Animates from 125 down to 0 over 300 ms, always starting at 125, the value darkForground
        // ends on.
        ObjectAnimator animation = ObjectAnimator.ofInt(rootView.getForeground(), "alpha", 125, 0);
        animation.setDuration(300);
        animation.start();
    }

    public void darkForground(){
        ObjectAnimator animation = ObjectAnimator.ofInt(rootView.getForeground(), "alpha", 0, 125);
        animation.setDuration(300);
        animation.start();
    }

}
