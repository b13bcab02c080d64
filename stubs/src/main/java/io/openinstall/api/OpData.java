/*
 * Stand-in for OpenInstall's io.openinstall.api.OpData (the OpenInstall SDK is not served by the
 * Maven registry): install parameters, the channel code and the bound data.
 */
package io.openinstall.api;

public final class OpData {
    private final String channelCode;
    private final String data;

    public OpData(String channelCode, String data) {
        this.channelCode = channelCode;
        this.data = data;
    }

    public String getChannelCode() {
        return channelCode;
    }

    @Override
    public String toString() {
        return "OpData{channelCode=" + channelCode + ", data=" + data + "}";
    }
}
