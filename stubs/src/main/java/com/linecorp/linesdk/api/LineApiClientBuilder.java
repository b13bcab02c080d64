/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClientBuilder (the LINE SDK is not
 * served by the Maven registry): makes the API client of a LINE channel.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

public final class LineApiClientBuilder {
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return new LineApiClient(channelId);
    }
}
