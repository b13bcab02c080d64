/*
 * Stand-in for Sentry Android's io.sentry.android.core.SentryAndroidOptions (sentry-android-core
 * is not served by the Maven registry): the options SentryAndroid.init configures, here the
 * served io.sentry:sentry SentryOptions as they are.
 */
package io.sentry.android.core;

import io.sentry.SentryOptions;

public class SentryAndroidOptions extends SentryOptions {
}
