package com.ic.c8557.com_97a.utils

import com.google.firebase.crashlytics.ktx.KeyValueBuilder
import com.ic.c8557.com_97a.auth.GoogleAccountManager
import com.ic.c8557.com_97a.crashlytics.CrashlyticsUtils

// Runs one of several single-argument callbacks, selected by caseIndex.
class FunctionDispatcher(val payload: Any?, val caseIndex: Int) : Function1<Any?, Any?> {
    /**
     * Any caseIndex other than 0, 3, 5 and 6 falls through to the Crashlytics key branch.
     */
    override fun invoke(argument: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val notify = payload as (String) -> Unit
                DnsHijackDetector.reportUnusableAndNotify(argument as String, notify)
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                (payload as ArrayList<String>).add(argument as String)
                // Adding returns Unit rather than the add result.
                Unit
            }
            5 -> GoogleAccountManager.matchesAccount(payload as String, argument as GoogleAccountManager.AccountInfo)
            6 -> GoogleAccountManager.isSameAccount(payload as GoogleAccountManager.AccountInfo, argument as GoogleAccountManager.AccountInfo)
            else -> CrashlyticsUtils.applyCustomKeys(payload as Map<*, *>, argument as KeyValueBuilder)
        }
    }
}
