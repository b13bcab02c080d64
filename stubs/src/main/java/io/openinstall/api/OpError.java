/*
 * Stand-in for OpenInstall's io.openinstall.api.OpError (the OpenInstall SDK is not served by the
 * Maven registry): why a call failed.
 */
package io.openinstall.api;

public final class OpError {
    /** A call made before OpenInstall.initialize. */
    public static final int NOT_INIT = -1;

    private final int errorCode;
    private final String errorMsg;

    public OpError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "OpError{errorCode=" + errorCode + ", errorMsg=" + errorMsg + "}";
    }
}
