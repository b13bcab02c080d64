/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineAccessToken (the LINE SDK is not served by
 * the Maven registry): the access token a login gave.
 */
package com.linecorp.linesdk;

public final class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
