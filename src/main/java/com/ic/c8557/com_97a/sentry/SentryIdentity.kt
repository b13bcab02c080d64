/*
 * Holds a web user ID and a device ID behind the instance lock and exposes them as a user
 * snapshot, a tag map, or both together through plan. Empty strings mean "unset" throughout.
 */
package com.ic.c8557.com_97a.sentry

import java.util.Locale

class SentryIdentity {

    companion object {
        const val TAG_WEB_USER_ID = "web_user_id"
        const val TAG_DEVICE_ID = "device_id"

        private val BLANK_LITERALS = setOf("null", "undefined")

        /**
         * Trims and maps the literals "null" and "undefined", in any case, to empty: " Undefined "
         * and null both give "", while " 42 " gives "42".
         */
        fun normalizeUserId(value: String?): String {
            val trimmed = value?.trim().orEmpty()
            val lower = trimmed.lowercase(Locale.ROOT)
            if (lower in BLANK_LITERALS) return ""
            return trimmed
        }
    }

    @Volatile
    private var webUserId: String = ""

    @Volatile
    private var deviceId: String = ""

    data class Snapshot(
        val userId: String?,
        val username: String?
    )

    data class Plan(
        val snapshot: Snapshot?,
        val tags: Map<String, String>
    )

    @Synchronized
    fun updateWebUserId(userId: String?) {
        webUserId = normalizeUserId(userId)
    }

    @Synchronized
    fun updateDeviceId(id: String) {
        // A blank ID is ignored and the previous value kept, whereas updateWebUserId lets a blank
        // value clear the stored ID.
        val value = id.trim()
        if (value.isEmpty()) return
        this.deviceId = value
    }

    @Synchronized
    fun snapshot(): Snapshot? {
        val userId = webUserId.takeIf { it.isNotEmpty() }
        val deviceId = deviceId.takeIf { it.isNotEmpty() }
        if (userId == null && deviceId == null) return null
        // The device ID is carried in the username field; the snapshot exists when at least one of
        // the two IDs is set.
        return Snapshot(userId = userId, username = deviceId)
    }

    @Synchronized
    fun tags(): Map<String, String> {
        return buildMap<String, String> {
            if (webUserId.isNotEmpty()) put(TAG_WEB_USER_ID, webUserId)
            if (deviceId.isNotEmpty()) put(TAG_DEVICE_ID, deviceId)
        }
    }

    /**
     * The lock is held across both calls, and it is reentrant, so the snapshot and tags always
     * reflect the same pair of values.
     */
    @Synchronized
    fun plan(): Plan = Plan(snapshot = snapshot(), tags = tags())
}
