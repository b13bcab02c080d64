/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi (the LINE SDK is not served
 * by the Maven registry). No LINE sign-in service is rebuilt: getLoginIntent asks for a LINE
 * login screen (action ACTION_LOGIN, in this app, with the channel, scopes and a fresh nonce);
 * that screen answers with the EXTRA_* result fields, which getLoginResultFromIntent reads.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineIdToken;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.internal.AccessTokenCache;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    // Request: the channel, its scope codes joined by spaces, and the nonce the ID token must carry.
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_NONCE = "nonce";
    // Result: without an access token the user cancelled.
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_PICTURE_URL = "picture_url";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";

    // The login in progress, whose result comes back through getLoginResultFromIntent.
    private static String pendingChannelId;
    private static String pendingNonce;

    private LineLoginApi() {
    }

    public static synchronized Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        List<String> codes = new ArrayList<>();
        for (Scope scope : params.getScopes()) codes.add(scope.getCode());
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder nonce = new StringBuilder();
        for (byte b : random) nonce.append(String.format("%02x", b));
        pendingChannelId = channelId;
        pendingNonce = nonce.toString();
        return new Intent(ACTION_LOGIN)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_SCOPES, String.join(" ", codes))
                .putExtra(EXTRA_NONCE, pendingNonce);
    }

    /** INTERNAL_ERROR without a result or a login in progress, CANCEL without an access token. */
    public static synchronized LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || pendingChannelId == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, null);
        }
        String accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (accessToken == null || accessToken.isEmpty()) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, null);
        }
        AccessTokenCache.save(pendingChannelId, accessToken);
        String idToken = intent.getStringExtra(EXTRA_ID_TOKEN);
        String pictureUrl = intent.getStringExtra(EXTRA_PICTURE_URL);
        LineProfile profile = new LineProfile(intent.getStringExtra(EXTRA_USER_ID),
                intent.getStringExtra(EXTRA_DISPLAY_NAME), pictureUrl == null ? null : Uri.parse(pictureUrl),
                intent.getStringExtra(EXTRA_STATUS_MESSAGE));
        return new LineLoginResult(LineApiResponseCode.SUCCESS, idToken == null ? null : new LineIdToken(idToken),
                pendingNonce, profile);
    }
}
