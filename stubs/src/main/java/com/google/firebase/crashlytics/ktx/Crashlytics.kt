/*
 * Stand-in for Firebase Crashlytics KTX (com.google.firebase.crashlytics.ktx, not served by the
 * Maven registry): setCustomKeys { key(k, v) } sets each key on FirebaseCrashlytics.
 */
package com.google.firebase.crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics

class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {
    fun key(key: String, value: String) = crashlytics.setCustomKey(key, value)
}

fun FirebaseCrashlytics.setCustomKeys(init: KeyValueBuilder.() -> Unit) {
    KeyValueBuilder(this).init()
}
