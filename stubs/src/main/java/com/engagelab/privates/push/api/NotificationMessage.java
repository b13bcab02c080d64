/*
 * Stand-in for EngageLab's com.engagelab.privates.push.api.NotificationMessage (the EngageLab SDK
 * is not served by the Maven registry): a notification, its id and the extras sent with it.
 */
package com.engagelab.privates.push.api;

import android.os.Bundle;

public final class NotificationMessage {
    private final String messageId;
    private final Bundle extras;

    public NotificationMessage(String messageId, Bundle extras) {
        this.messageId = messageId;
        this.extras = extras;
    }

    public String getMessageId() {
        return messageId;
    }

    public Bundle getExtras() {
        return extras;
    }
}
