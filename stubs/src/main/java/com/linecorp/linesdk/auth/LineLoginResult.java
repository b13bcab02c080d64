/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginResult (the LINE SDK is not
 * served by the Maven registry): how a login ended and, when it succeeded, what it gave.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;

public final class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineIdToken lineIdToken;
    private final String nonce;
    private final LineProfile lineProfile;

    LineLoginResult(LineApiResponseCode responseCode, LineIdToken lineIdToken, String nonce, LineProfile lineProfile) {
        this.responseCode = responseCode;
        this.lineIdToken = lineIdToken;
        this.nonce = nonce;
        this.lineProfile = lineProfile;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    public LineIdToken getLineIdToken() {
        return lineIdToken;
    }

    public String getNonce() {
        return nonce;
    }

    public LineProfile getLineProfile() {
        return lineProfile;
    }
}
