/*
 * Stand-in for EngageLab's com.engagelab.privates.push.api.CustomMessage (the EngageLab SDK is not
 * served by the Maven registry): a message for the app itself, not shown as a notification.
 */
package com.engagelab.privates.push.api;

public final class CustomMessage {
    private final String content;

    public CustomMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
