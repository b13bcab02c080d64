package com.ic.c8557.com_97a.utils

import com.google.firebase.crashlytics.ktx.KeyValueBuilder
import com.ic.c8557.com_97a.auth.GoogleAccountManager
import com.ic.c8557.com_97a.crashlytics.CrashlyticsUtils
import errors.ErrorFlagHolder

// Runs one of several single-argument callbacks, selected by caseIndex.
class FunctionDispatcher(val payload: Any?, val caseIndex: Int) : Function1<Any?, Any?> {
    /**
     * Any caseIndex outside 0 to 6 falls through to the Crashlytics key branch.
     */
    override fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val notify = payload as (String) -> Unit
                DnsHijackDetector.reportUnusableAndNotify(p1 as String, notify)
            }
            1 -> {
                val currentPayload = payload as AbstractCollection<*>
                // A collection that contains itself prints a marker instead of recursing into its
                // own toString.
                if (p1 === currentPayload) "(this Collection)" else p1.toString()
            }
            2 -> {
                val entry = p1 as Map.Entry<*, *>
                val map = payload as AbstractMap<*, *>
                val key = entry.key
                val value = entry.value
                StringBuilder()
                    .append(if (key === map) "(this Map)" else key.toString())
                    .append('=')
                    .append(if (value !== map) value.toString() else "(this Map)")
                    .toString()
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                (payload as ArrayList<String>).add(p1 as String)
                // Adding and flagging return Unit rather than the add result.
                Unit
            }
            4 -> {
                (payload as ErrorFlagHolder).hasError = true
                Unit
            }
            5 -> GoogleAccountManager.matchesAccount(payload as String, p1 as GoogleAccountManager.AccountInfo)
            6 -> GoogleAccountManager.isSameAccount(payload as GoogleAccountManager.AccountInfo, p1 as GoogleAccountManager.AccountInfo)
            else -> CrashlyticsUtils.applyCustomKeys(payload as Map<*, *>, p1 as KeyValueBuilder)
        }
    }
}
