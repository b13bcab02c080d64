package com.ic.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ic.c8557.com_97a.fcm.FCMUtils;

import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.n0_2;
import io.sentry.n2_2;
import io.sentry.s2_2;

/**
 * Tag goes unchanged to every target, and kind only matters in onComplete.
 */
public final class CallbackAdapter implements s2_2, n2_2, OnCompleteListener {

    public final int kind;
    public final String tag;

    public CallbackAdapter(String tag, int kind) {
        this.kind = kind;
        this.tag = tag;
    }

    @Override
    public void c(SentryOptions options) {
        // Throws ClassCastException unless options is a SentryAndroidOptions.
        App.configureSentry(this.tag, (SentryAndroidOptions) options);
    }

    @Override
    public void f(n0_2 scope) {
        scope.s(this.tag);
    }

    @Override
    public void onComplete(Task task) {
        // Kind 2 means subscribe, and any other kind falls through to unsubscribe.
        switch (this.kind) {
            case 2: FCMUtils.subscribeTopicCompleted(this.tag, task);
                return;
            default: FCMUtils.unsubscribeTopicCompleted(this.tag, task);
                return;
        }
    }
}
