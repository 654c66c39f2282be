/*
 * isEmulator is recomputed on every read from Build name patterns. isTv and isWatch are plain
 * mutable fields.
 */
package sdk.internal.platform.device.util

import android.os.Build

/**
 * Facts about the device; isTv and isWatch are cached by their first reader.
 */
object DeviceInfo {

    val isEmulator: Boolean
        get() = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT == "google_sdk"

    /**
     * Null means no value has been stored yet.
     */
    var isTv: Boolean? = null

    var isWatch: Boolean? = null
}
