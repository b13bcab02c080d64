/*
 * Part of the Tencent X5 (TBS) stand-in: the android.webkit.WebChromeClient that an X5 WebView
 * installs on its system web view, handing each callback on to the X5 WebChromeClient.
 */
package com.tencent.smtt.sdk;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;

final class SystemWebChromeClient extends android.webkit.WebChromeClient {
    private final WebView x5;
    private final WebChromeClient client;

    SystemWebChromeClient(WebView x5, WebChromeClient client) {
        this.x5 = x5;
        this.client = client;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        client.onProgressChanged(x5, newProgress);
    }

    @Override
    public boolean onConsoleMessage(android.webkit.ConsoleMessage message) {
        ConsoleMessage.MessageLevel level = ConsoleMessage.MessageLevel.valueOf(message.messageLevel().name());
        return client.onConsoleMessage(new ConsoleMessage() {
            @Override
            public MessageLevel messageLevel() {
                return level;
            }

            @Override
            public String message() {
                return message.message();
            }
        });
    }
}
