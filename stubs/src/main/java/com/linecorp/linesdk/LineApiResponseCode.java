/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponseCode (the LINE SDK is not
 * served by the Maven registry): how a LINE call ended.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    /** The user left the login screen without logging in. */
    CANCEL,
    INTERNAL_ERROR
}
