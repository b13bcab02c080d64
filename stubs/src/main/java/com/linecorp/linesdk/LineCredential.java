/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineCredential (the LINE SDK is not served by
 * the Maven registry): what verifyToken confirms, the access token.
 */
package com.linecorp.linesdk;

public final class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
