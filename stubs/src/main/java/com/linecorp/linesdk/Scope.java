/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.Scope (the LINE SDK is not served by the Maven
 * registry): a permission the login asks for, by its LINE code.
 */
package com.linecorp.linesdk;

public final class Scope {
    public static final Scope PROFILE = new Scope("profile");
    public static final Scope OPENID_CONNECT = new Scope("openid");

    private final String code;

    private Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
