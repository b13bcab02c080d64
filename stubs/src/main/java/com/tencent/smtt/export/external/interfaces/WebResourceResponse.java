/*
 * Stand-in for Tencent X5 (TBS) com.tencent.smtt.export.external.interfaces.WebResourceResponse, which the Maven
 * registry does not serve: the HTTP answer to a request.
 */
package com.tencent.smtt.export.external.interfaces;

public abstract class WebResourceResponse {
    public abstract int getStatusCode();
}
