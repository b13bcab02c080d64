/*
 * Stand-in for AgentWeb's com.just.agentweb.PreAgentWeb: the AgentWeb made by createAgentWeb(),
 * made ready (AgentWeb's default settings: JavaScript and DOM storage on) before it is used.
 */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;

public final class PreAgentWeb {
    private final AgentWeb agentWeb;

    PreAgentWeb(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public PreAgentWeb ready() {
        WebSettings settings = agentWeb.getWebCreator().getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        return this;
    }

    public AgentWeb get() {
        return agentWeb;
    }

    /** Loads url (when not empty) and returns the AgentWeb. */
    public AgentWeb go(String url) {
        if (url != null && !url.isEmpty()) agentWeb.getWebCreator().getWebView().loadUrl(url);
        return agentWeb;
    }
}
