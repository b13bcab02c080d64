/*
 * Stand-in for Sentry Android's io.sentry.android.core.SentryAndroid (sentry-android-core is not
 * served by the Maven registry): starts the served io.sentry:sentry SDK as the Android SDK does,
 * in global-hub mode, with the given logger, an envelope cache under the app's cache directory,
 * then the app's configuration.
 */
package io.sentry.android.core;

import android.content.Context;
import io.sentry.ILogger;
import io.sentry.OptionsContainer;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import java.io.File;

public final class SentryAndroid {
    private SentryAndroid() {
    }

    public static void init(Context context, ILogger logger,
            Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
        try {
            Sentry.init(OptionsContainer.create(SentryAndroidOptions.class), options -> {
                options.setLogger(logger);
                options.setCacheDirPath(new File(context.getCacheDir(), "sentry").getAbsolutePath());
                configuration.configure(options);
            }, true);
        } catch (ReflectiveOperationException e) {
            logger.log(SentryLevel.FATAL, "Fatal error during SentryAndroid.init(...)", e);
            throw new IllegalStateException("Failed to initialize Sentry's SDK", e);
        }
    }
}
