/*
 * Stores a refreshed push token first, then, only if a UI bridge is given, builds an
 * onPushTokenChanged bridge call and evaluates it on the UI thread.
 */
package com.ic.c8557.com_97a.fcm

import com.ic.c8557.com_97a.utils.PushJsUtils

object PushTokenDispatcher {

    interface UiBridge {
        fun runOnUi(action: () -> Unit)
        fun evaluate(script: String)
    }

    fun dispatch(
        token: String,
        persist: (String) -> Unit,
        uiBridge: UiBridge?
    ) {
        persist(token)
        if (uiBridge == null) return

        val jsCall = PushJsUtils.buildBridgeCall("onPushTokenChanged", token)
        uiBridge.runOnUi {
            uiBridge.evaluate(jsCall)
        }
    }
}
