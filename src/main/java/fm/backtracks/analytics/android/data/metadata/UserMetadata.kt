/*
 * Gathers identifiers for the user and app install and exposes them, with a session id, as a map
 * for analytics payloads. create resolves an advertising id and then a device id, each through an
 * ordered chain of fallbacks. Any failure in a step is logged and control moves to the next step.
 * The Play services and Firebase classes are reached only through reflection, so the code still
 * runs when they are absent. userId starts out null for callers to set later.
 */
package fm.backtracks.analytics.android.data.metadata

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData
import fm.backtracks.analytics.android.data.Session
import fm.backtracks.analytics.android.log.Logger
import java.util.Locale
import java.util.UUID

data class UserMetadata(var userId: String?, val advertisingId: String?, val deviceId: String?): MapConvertible, MetaData {

    @Keep
    companion object {
        fun create(context: Context): UserMetadata {
            val advertisingId = try {
                val advertisingIdClientClass =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                val getAdvertisingIdInfo = advertisingIdClientClass.getMethod(
                    "getAdvertisingIdInfo",
                    Context::class.java
                )
                val advertisingIdInfo = getAdvertisingIdInfo.invoke(null, context)
                // With limited ad tracking on, this step yields null. The elvis below then still
                // tries the Settings fallback, which applies its own limit check.
                if (!(advertisingIdInfo.javaClass.getMethod("isLimitAdTrackingEnabled")
                        .invoke(advertisingIdInfo) as Boolean)
                ) {
                    advertisingIdInfo.javaClass.getMethod("getId").invoke(advertisingIdInfo) as String
                } else {
                    null
                }
            } catch (t: Throwable) {
                Logger.instance.error("Failed to get advertising Id, AdvertisingIdClient not in classpath", t)
                null
            } ?: try {
                context.contentResolver.run {
                    // getInt without a default throws when the key is absent, which lands in the
                    // catch below and yields null.
                    if (Settings.Secure.getInt(this, "limit_ad_tracking") != 0) {
                        null
                    } else {
                        Settings.Secure.getString(this, "advertising_id")
                    }
                }
            } catch (t: Throwable) {
                Logger.instance.error("Failed to get ad id for amazon fire OS", t)
                null
            }

            val deviceId: String? = try {
                val firebaseInstanceIdClass =
                    Class.forName("com.google.firebase.iid.FirebaseInstanceId")
                val getInstance = firebaseInstanceIdClass.getMethod("getInstance")
                val firebaseInstanceId = getInstance.invoke(null)
                // A result that is not a String becomes null through the safe cast, which sends
                // control on to the telephony and stored-id steps.
                firebaseInstanceId.javaClass.getMethod("getId").invoke(firebaseInstanceId) as? String
            } catch (t: Throwable) {
                Logger.instance.debug("FirebaseInstanceId is not in classpath", t)
                null
            } ?: run {
                // Hardware ids are read only when READ_PHONE_STATE is granted and the device has
                // telephony. Below API 26 this uses the deprecated deviceId; otherwise it tries
                // IMEI, then MEID.
                var deviceId: String? =
                    (if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_PHONE_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                            && context.packageManager.hasSystemFeature("android.hardware.telephony")
                    ) (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).run {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            @Suppress("DEPRECATION")
                            this.deviceId
                        } else {
                            imei ?: meid
                        }
                    } else null)

                // A null or empty hardware id falls back to a random UUID stored under btt_guid.
                // Every later call on this install then returns that same value. apply writes it
                // asynchronously.
                if (deviceId.isNullOrEmpty()) {
                    val sharedPreferences = context.getSharedPreferences("bttracker_prefs", Context.MODE_PRIVATE)
                    deviceId = sharedPreferences.getString("btt_guid", null)
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString().toLowerCase(Locale.getDefault())
                        sharedPreferences.edit().putString("btt_guid", deviceId).apply()
                    }
                }
                deviceId
            }

            return UserMetadata(null, advertisingId, deviceId)
        }
    }

    /**
     * Each instance, including one made by copy, gets its own Session, and the session is not part
     * of equals or hashCode.
     */
    internal val session = Session()
    val sessionId: String?
        get() = session.id

    /**
     * The keys match jsonKeys in name and order.
     */
    override fun toMap(): Map<String, Any?> = mapOf(
        "session_id" to sessionId,
        "user_id" to userId,
        "advertising_id" to advertisingId,
        "device_id" to deviceId
    )

    override val jsonKeys: List<String> get() = listOf("session_id", "user_id", "advertising_id", "device_id")
}
