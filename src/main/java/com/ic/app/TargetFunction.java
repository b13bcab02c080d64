package com.ic.app;

import c8.e1_2;
import c8.l1_2;
import c8.o_2;
import c8.y_2;

import com.tencent.smtt.sdk.WebView;

import g8.r_2;

import h8.p;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * target's type depends on kind: MainActivity for 0, X5GameWebViewActivity for 1, and an r_2 for
 * anything else.
 */
public final class TargetFunction implements Function2 {
    public final Object target;
    public final int kind;

    public TargetFunction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: return MainActivity.onHostChangeRequested((MainActivity) this.target, (String) first, (String) second);
            case 1: return X5GameWebViewActivity.onPageFinished((X5GameWebViewActivity) this.target, (WebView) first, (String) second);
            default: {
                // Checks that an emission comes from the collector's own coroutine.
                int i = (Integer) first;
                CoroutineContext.Element element = (CoroutineContext.Element) second;
                CoroutineContext.Key key = element.getKey();
                CoroutineContext.Element collectorElement = ((r_2) this.target).b.e(key);
                if (key == y_2.b) {
                    e1_2 collectorJob = (e1_2) collectorElement;
                    e1_2 emissionJob = (e1_2) element;
                    // Walks up from the emitting job through p scope coroutines by their parent
                    // handle. It stops at the collector's job, at a job that is not a p, or at
                    // null.
                    while (true) {
                        if (emissionJob != null) {
                            if (emissionJob == collectorJob) break;
                            else if (emissionJob instanceof p) {
                                p scopeCoroutine = (p) emissionJob;
                                o_2 parentHandle = (o_2) l1_2.b.get(scopeCoroutine);
                                emissionJob = parentHandle != null ? parentHandle.getParent() : null;
                            } else break;
                        } else {
                            emissionJob = null;
                            break;
                        }
                    }
                    // A matching job adds one only when collectorJob is non-null. If both are
                    // null, the check passes but nothing is added.
                    if (emissionJob != collectorJob) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + emissionJob + ", expected child of " + collectorJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    } else if (collectorJob != null) {
                        i += 1;
                    }
                } else if (element != collectorElement) {
                    i = Integer.MIN_VALUE;
                } else {
                    i += 1;
                }
                return i;
            }
        }
    }
}
