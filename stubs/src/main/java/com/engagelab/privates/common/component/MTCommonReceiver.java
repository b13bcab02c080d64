/*
 * Stand-in for EngageLab's com.engagelab.privates.common.component.MTCommonReceiver (the EngageLab
 * SDK is not served by the Maven registry): the receiver an app subclasses for the SDK's events.
 * onReceive takes an ACTION_USER_RECEIVER broadcast, whose EXTRA_EVENT names the event, and calls
 * the matching callback with the message built from the other extras.
 */
package com.engagelab.privates.common.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.engagelab.privates.push.api.CustomMessage;
import com.engagelab.privates.push.api.NotificationMessage;

public class MTCommonReceiver extends BroadcastReceiver {
    public static final String ACTION_USER_RECEIVER = "com.engagelab.privates.intent.USER_RECEIVER";
    public static final String EXTRA_EVENT = "event";
    public static final String EVENT_CUSTOM_MESSAGE = "custom_message";
    public static final String EVENT_NOTIFICATION_ARRIVED = "notification_arrived";
    public static final String EVENT_NOTIFICATION_CLICKED = "notification_clicked";
    public static final String EVENT_NOTIFICATION_STATUS = "notification_status";
    public static final String EVENT_CONNECT_STATUS = "connect_status";
    /** CustomMessage content. */
    public static final String EXTRA_CONTENT = "content";
    /** NotificationMessage id and extras (a Bundle). */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_EXTRAS = "extras";
    /** The boolean of a status event. */
    public static final String EXTRA_STATUS = "status";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_USER_RECEIVER.equals(intent.getAction())) return;
        String event = intent.getStringExtra(EXTRA_EVENT);
        if (event == null) return;
        switch (event) {
            case EVENT_CUSTOM_MESSAGE:
                onCustomMessage(context, new CustomMessage(intent.getStringExtra(EXTRA_CONTENT)));
                break;
            case EVENT_NOTIFICATION_ARRIVED:
                onNotificationArrived(context, notification(intent));
                break;
            case EVENT_NOTIFICATION_CLICKED:
                onNotificationClicked(context, notification(intent));
                break;
            case EVENT_NOTIFICATION_STATUS:
                onNotificationStatus(context, intent.getBooleanExtra(EXTRA_STATUS, false));
                break;
            case EVENT_CONNECT_STATUS:
                onConnectStatus(context, intent.getBooleanExtra(EXTRA_STATUS, false));
                break;
            default:
                break;
        }
    }

    public void onCustomMessage(Context context, CustomMessage message) {
    }

    public void onNotificationArrived(Context context, NotificationMessage message) {
    }

    public void onNotificationClicked(Context context, NotificationMessage message) {
    }

    /** Whether the app's notifications are enabled. */
    public void onNotificationStatus(Context context, boolean status) {
    }

    /** Whether the SDK is connected to its servers. */
    public void onConnectStatus(Context context, boolean status) {
    }

    private static NotificationMessage notification(Intent intent) {
        return new NotificationMessage(intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getBundleExtra(EXTRA_EXTRAS));
    }
}
