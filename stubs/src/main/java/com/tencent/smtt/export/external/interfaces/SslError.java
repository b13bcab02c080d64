/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.export.external.interfaces.SslError, which the Maven
 * registry does not serve: the certificate error of a load.
 */
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
    /** One of android.net.http.SslError's SSL_* codes. */
    int getPrimaryError();

    String getUrl();
}
