/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineIdToken (the LINE SDK is not served by the
 * Maven registry): the OpenID Connect ID token of a login, as issued.
 */
package com.linecorp.linesdk;

public final class LineIdToken {
    private final String rawString;

    public LineIdToken(String rawString) {
        this.rawString = rawString;
    }

    public String getRawString() {
        return rawString;
    }
}
