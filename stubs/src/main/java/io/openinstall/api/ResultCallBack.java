/*
 * Stand-in for OpenInstall's io.openinstall.api.ResultCallBack (the OpenInstall SDK is not served
 * by the Maven registry): the answer of a call, on the main thread.
 */
package io.openinstall.api;

public interface ResultCallBack<T> {
    void onResult(T result);

    void onError(OpError error);
}
