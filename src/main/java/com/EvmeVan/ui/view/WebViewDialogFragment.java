package com.EvmeVan.ui.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.EvmeVan.R;

/**
 * A full-screen dialog showing a web page, with an optional title. Links open inside it.
 */
public class WebViewDialogFragment extends DialogFragment {

    public interface PageLoadListener {
        /**
         * Each page that finishes loading in the dialog, the first one included.
         */
        void onPageLoaded(String url);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private static final String TITLE = "title";
    private static final String URL = "url";

    // Plain fields: a dialog recreated by the system has no listeners.
    private PageLoadListener pageLoadListener;
    private OnDismissListener onDismissListener;

    public static WebViewDialogFragment newInstance(String title, String url) {
        return newInstance(title, url, null, null);
    }

    /**
     * A null title shows no title bar.
     */
    public static WebViewDialogFragment newInstance(String title, String url, PageLoadListener pageLoadListener, OnDismissListener onDismissListener) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, title);
        arguments.putString(URL, url);
        fragment.setArguments(arguments);
        fragment.pageLoadListener = pageLoadListener;
        fragment.onDismissListener = onDismissListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.dialog_web_view, container, false);
        String title = getArguments().getString(TITLE);
        TextView titleView = view.findViewById(R.id.web_dialog_title);
        titleView.setText(title);
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);

        final View progress = view.findViewById(R.id.web_dialog_progress);
        WebView webView = view.findViewById(R.id.web_dialog_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                if (pageLoadListener != null) {
                    pageLoadListener.onPageLoaded(url);
                }
            }
        });
        webView.loadUrl(getArguments().getString(URL));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }
}
