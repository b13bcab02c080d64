/*
 * Stand-in for EngageLab's com.engagelab.privates.common.component.MTCommonService (the EngageLab
 * SDK is not served by the Maven registry): the service an app declares for the SDK to run its
 * connection in. There is no connection here, so it offers no binding and does no work.
 */
package com.engagelab.privates.common.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MTCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
