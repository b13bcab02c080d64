/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClient (the LINE SDK is not served
 * by the Maven registry). No LINE server is reachable here: verifyToken answers from the access
 * token that the channel's last login gave (AccessTokenCache).
 */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.internal.AccessTokenCache;

public final class LineApiClient {
    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    public LineApiResponse<LineCredential> verifyToken() {
        String token = AccessTokenCache.get(channelId);
        if (token == null || token.isEmpty()) return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR);
        return LineApiResponse.createAsSuccess(new LineCredential(new LineAccessToken(token)));
    }
}
