/*
 * Stand-in for AgentWeb's com.just.agentweb.WebCreator: makes the WebView and the parent layout
 * that holds it, the optional progress indicator, and the optional main-frame error view in a
 * container whose id is the app resource mainframe_error_container_id (as AgentWeb's own).
 */
package com.just.agentweb;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public final class WebCreator {
    private final WebView webView;
    private final FrameLayout parentLayout;
    private final ProgressBar indicator;
    private final FrameLayout errorContainer;

    WebCreator(Activity activity, ViewGroup parent, ViewGroup.LayoutParams layoutParams, boolean withIndicator,
            View errorView) {
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        parentLayout = new FrameLayout(activity);
        webView = new WebView(activity);
        parentLayout.addView(webView, new FrameLayout.LayoutParams(match, match));
        if (withIndicator) {
            indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            indicator.setMax(100);
            indicator.setVisibility(View.GONE);
            int height = Math.round(3 * activity.getResources().getDisplayMetrics().density);
            parentLayout.addView(indicator, new FrameLayout.LayoutParams(match, height, Gravity.TOP));
        } else {
            indicator = null;
        }
        if (errorView != null) {
            errorContainer = new FrameLayout(activity);
            // The id is looked up by name at run time, unlike AgentWeb, which uses its own
            // compiled resource id. getIdentifier gives 0 when the app defines no
            // mainframe_error_container_id, and the container then gets id 0.
            int id = activity.getResources().getIdentifier("mainframe_error_container_id", "id",
                    activity.getPackageName());
            errorContainer.setId(id);
            errorContainer.setClickable(true);
            errorContainer.setVisibility(View.GONE);
            errorContainer.addView(errorView, new FrameLayout.LayoutParams(match, match));
            parentLayout.addView(errorContainer, new FrameLayout.LayoutParams(match, match));
        } else {
            errorContainer = null;
        }
        parent.addView(parentLayout, layoutParams);
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebParentLayout() {
        return parentLayout;
    }

    void showMainFrameError(boolean show) {
        if (errorContainer != null) errorContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void setProgress(int progress) {
        if (indicator == null) return;
        indicator.setProgress(progress);
        indicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }
}
