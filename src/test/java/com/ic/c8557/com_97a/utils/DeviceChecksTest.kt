/*
 * Tests device ID selection, the emulator verdict and the notification-permission decision.
 * DeviceIdUtils and EmulatorDetector hold cached results, so forget sets the named private field
 * to null through reflection before each check that needs a fresh answer. ShadowBuild and the
 * shadow TelephonyManager supply the device fields that the detectors read, and each test sets
 * them before clearing the cache.
 */
package com.ic.c8557.com_97a.utils

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager
import com.ic.c8557.com_97a.utils.NotificationPermissionHelper.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceChecksTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Both objects keep their answer for the process; a test starts them afresh. */
    private fun forget(owner: Any, field: String) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, null)

    @Test
    fun deviceIdIsAndroidIdElseAStoredFingerprint() {
        // Cleared so the ANDROID_ID set next is read, not a value from an earlier test.
        forget(DeviceIdUtils, "cached")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", DeviceIdUtils.getDeviceId())

        forget(DeviceIdUtils, "cached")
        // An empty ANDROID_ID forces the fallback path.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        val fallback = DeviceIdUtils.getDeviceId()
        // The fallback is expected to be 32 lowercase hex characters.
        assertTrue(fallback.matches(Regex("[0-9a-f]{32}")))
        // The fallback is persisted in MMKV under this key, which is why it survives the cache
        // reset below.
        assertEquals(fallback, MMKVUtils.getString("fallback_device_id"))
        // Once stored it no longer follows the device fields.
        forget(DeviceIdUtils, "cached")
        // Only the in-memory cache was cleared, so a changed model must still give the stored
        // value.
        ShadowBuild.setModel("Other")
        assertEquals(fallback, DeviceIdUtils.getDeviceId())
    }

    @Test
    fun emulatorVerdictNeedsAStrongSignalOrTwoWeakKinds() {
        // A consistent phone profile with no emulator signal at all, as the baseline for the false
        // verdict.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/UQ1A/1:user/release-keys")
        // Applies each ShadowBuild setter by reference, giving model, product, hardware and device
        // the same value.
        listOf(ShadowBuild::setModel, ShadowBuild::setProduct, ShadowBuild::setHardware, ShadowBuild::setDevice).forEach { it("oriole") }
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setBrand("google")
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // Cleared before every verdict, since the detector keeps its signals once gathered.
        forget(EmulatorDetector, "cachedSignals")
        assertFalse(EmulatorDetector.isEmulator(app))

        // Two weak kinds: the operator is "android" and the fingerprint is unknown.
        val tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(tm).setNetworkOperatorName("Android")
        ShadowBuild.setFingerprint("unknown/oriole")
        forget(EmulatorDetector, "cachedSignals")
        assertTrue(EmulatorDetector.isEmulator(app))

        // One strong signal is enough.
        shadowOf(tm).setNetworkOperatorName("Carrier")
        // Operator and fingerprint are put back to ordinary values, so only the hardware value is
        // left as a signal.
        ShadowBuild.setFingerprint("google/oriole")
        ShadowBuild.setHardware("ranchu")
        forget(EmulatorDetector, "cachedSignals")
        assertTrue(EmulatorDetector.isEmulator(app))
    }

    @Test
    fun notificationPermissionDecision() {
        // With the second argument true the answer is ALREADY_ENABLED. With it false, API 32 and
        // API 33 (third argument true) give OPEN_SETTINGS, and API 35 (third argument false) gives
        // REQUEST_PERMISSION.
        assertEquals(Action.ALREADY_ENABLED, NotificationPermissionHelper.decide(26, true, true))
        assertEquals(Action.OPEN_SETTINGS, NotificationPermissionHelper.decide(32, false, false))
        assertEquals(Action.OPEN_SETTINGS, NotificationPermissionHelper.decide(33, false, true))
        assertEquals(Action.REQUEST_PERMISSION, NotificationPermissionHelper.decide(35, false, false))
    }
}
