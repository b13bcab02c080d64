/*
 * One object serves as a Sentry options configurator, a Sentry scope callback and a Play services
 * task completion listener, all keyed by the same tag; only onComplete reads kind.
 */
package com.ic.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ic.c8557.com_97a.fcm.FCMUtils;

import io.sentry.IScope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroidOptions;

public final class CallbackAdapter implements Sentry.OptionsConfiguration<SentryAndroidOptions>, ScopeCallback, OnCompleteListener<Void> {

    public final int kind;
    public final String tag;

    public CallbackAdapter(String tag, int kind) {
        this.kind = kind;
        this.tag = tag;
    }

    @Override
    public void configure(SentryAndroidOptions options) {
        // Hands tag and options to App.configureSentry; kind is ignored.
        App.configureSentry(this.tag, options);
    }

    @Override
    public void run(IScope scope) {
        scope.setScreen(this.tag);
    }

    @Override
    public void onComplete(Task<Void> task) {
        switch (this.kind) {
            // Only kind 2 selects the subscribe handler; every other value, 0 and 1 included, goes
            // to the unsubscribe handler.
            case 2: FCMUtils.subscribeTopicCompleted(this.tag, task);
                return;
            default: FCMUtils.unsubscribeTopicCompleted(this.tag, task);
                return;
        }
    }
}
