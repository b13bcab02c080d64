/*
 * Stand-in for AgentWeb's com.just.agentweb.DefaultWebClient: here only its choice of how a link
 * that the WebView cannot load (another app's scheme) is opened; WebViewClient acts on it.
 */
package com.just.agentweb;

public final class DefaultWebClient {
    private DefaultWebClient() {
    }

    public enum OpenOtherPageWays {
        /** Ask the user before opening the app that handles the link. */
        ASK
    }
}
