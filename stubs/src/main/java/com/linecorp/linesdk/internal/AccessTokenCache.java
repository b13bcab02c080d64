/*
 * Stand-in for the LINE SDK's access-token store (com.linecorp.linesdk.internal; the LINE SDK is
 * not served by the Maven registry): the access token of the last login for each channel, kept
 * in this process for LineApiClient.
 */
package com.linecorp.linesdk.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccessTokenCache {
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private AccessTokenCache() {
    }

    public static void save(String channelId, String accessToken) {
        TOKENS.put(channelId, accessToken);
    }

    /** The channel's access token, or null when no login gave one. */
    public static String get(String channelId) {
        return channelId == null ? null : TOKENS.get(channelId);
    }
}
