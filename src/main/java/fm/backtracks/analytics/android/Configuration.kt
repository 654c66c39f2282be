package fm.backtracks.analytics.android

import android.content.Context
import android.util.JsonReader
import androidx.annotation.Keep
import fm.backtracks.analytics.android.log.LogWriter
import java.io.IOException

/**
 * Configuration instances are capable of configuring an [Analytics] singleton
 *
 * Note: You may also initialize from a JSON configuration file in your `assets` directory with [createFromFile]
 *
 * @property opaIdentifier Unique On Premise installation name
 * @property appIdentifier Identifier of the host application
 * @property writeKey The secure token representing your organization in the metrics services
 * @property baseUrl The HTTP URL of the metrics services
 * @property debugEnabled (optional) Enable internal logging
 * @property logLevel (Default: [LogWriter.LogLevel.Error]) when logging is enabled, what level of output?
 *          Use [LogWriter.LogLevel.Verbose] while working and debugging through issues and
 *          [LogWriter.LogLevel.Error] when preparing for live production.
 * @property disableAdIdCollection (Default: false) Disable collection of device's Anonymous Advertiser ID (GAID)
 * @property disableLocationCollection (Default: true) Disable collection of device's last known location
 * @property eventBatchThreshold (optional) How many events to accumulate before sending to the collector
 * @property maxEventStorage (optional) How many events to allow to be stored while still trying to send
 *          Overflow will drop oldest events
 * @property maxEventSubmissionRetries (optional) Max attempts to send a batch of events before being dropped. See also [eventSubmissionDelay] and [eventAgeMax]
 * @property eventSubmissionDelay (optional) Number of seconds to allow batch storage to fill or cause collection if time has elapsed since last send
 * @property eventAgeMax (optional) Number of seconds events are allowed to live in storage until they would get dropped
 * @property sessionDurationMax (optional) Number of seconds after which a session is like to be considered a new session
 */
@Suppress("Unused", "Used by API consumers")
class Configuration
/**
 * Public constructor for [Configuration]
 *
 * @throws Configuration.ConfigurationError if [eventBatchThreshold] is over 100 or
 *         [sessionDurationMax] is over 86400 (1 day)
 */
constructor(
    val opaIdentifier: String,
    val appIdentifier: String,
    val writeKey: String?,
    baseUrl: String?,
    val debugEnabled: Boolean = false,
    val logLevel: LogWriter.LogLevel = LogWriter.LogLevel.Error,
    val disableAdIdCollection: Boolean = false,
    val disableLocationCollection: Boolean = true,
    eventBatchThreshold: Int = DEFAULT_BATCH_THRESHOLD,
    val maxEventStorage: Int = DEFAULT_MAX_EVENT_STORAGE,
    val maxEventSubmissionRetries: Int = DEFAULT_MAX_RETRIES,
    val eventSubmissionDelay: Long = DEFAULT_SUBMISSION_DELAY,
    val eventAgeMax: Long = DEFAULT_EVENT_AGE_MAX,
    sessionDurationMax: Long = DEFAULT_SESSION_DURATION,
    userAgent: String? = null,
    val requestHeaders: MutableMap<String, String> = mutableMapOf()
) {
    var baseUrl: String? = null
        set(value) {
            field = value?.removeSuffix("/")
        }

    // Only an upper bound is enforced: zero and negative values are accepted. For example, 100 is
    // kept and 101 throws ConfigurationError. The message text repeats MAX_BATCH_THRESHOLD, so
    // keep the two in step.
    var eventBatchThreshold: Int = DEFAULT_BATCH_THRESHOLD
        set(value) {
            if (value <= MAX_BATCH_THRESHOLD) field = value
            else throw ConfigurationError("Cannot set value to $value, maximum valid value is 100")
        }


    // The default is also the ceiling: 86400 seconds (one day) is accepted and 86401 throws. Zero
    // and negative values pass unchecked.
    var sessionDurationMax: Long = DEFAULT_SESSION_DURATION
        set(value) {
            // max duration is some number of days, need to ensure the value is sane
            if (value <= DEFAULT_SESSION_DURATION) field = value
            else throw ConfigurationError("Cannot set value to $value, maximum valid value is $DEFAULT_SESSION_DURATION")
        }

    // Route the constructor values through the validating setters
    init {
        // These three properties are declared above this block, so their initializers run first
        // and the setters here then apply validation. If this block moved above those
        // declarations, the later initializers would overwrite the validated values.
        this.baseUrl = baseUrl
        this.eventBatchThreshold = eventBatchThreshold
        this.sessionDurationMax = sessionDurationMax
    }

    // Declared after init and assigned straight from the constructor argument, so no setter logic
    // runs. Outside this module it is read-only.
    var userAgent: String? = userAgent
        internal set

    /**
     * Creates a new [Configuration] from this one, replacing the given values.
     * The request headers are copied into a new map unless supplied.
     */
    fun copy(
        opaIdentifier: String = this.opaIdentifier,
        appIdentifier: String = this.appIdentifier,
        writeKey: String? = this.writeKey,
        baseUrl: String? = this.baseUrl,
        debugEnabled: Boolean = this.debugEnabled,
        logLevel: LogWriter.LogLevel = this.logLevel,
        disableAdIdCollection: Boolean = this.disableAdIdCollection,
        disableLocationCollection: Boolean = this.disableLocationCollection,
        eventBatchThreshold: Int = this.eventBatchThreshold,
        maxEventStorage: Int = this.maxEventStorage,
        maxEventSubmissionRetries: Int = this.maxEventSubmissionRetries,
        eventSubmissionDelay: Long = this.eventSubmissionDelay,
        eventAgeMax: Long = this.eventAgeMax,
        sessionDurationMax: Long = this.sessionDurationMax,
        userAgent: String? = this.userAgent,
        requestHeaders: MutableMap<String, String> = this.requestHeaders.toMutableMap()
    ): Configuration = Configuration(
        opaIdentifier,
        appIdentifier,
        writeKey,
        baseUrl,
        debugEnabled,
        logLevel,
        disableAdIdCollection,
        disableLocationCollection,
        eventBatchThreshold,
        maxEventStorage,
        maxEventSubmissionRetries,
        eventSubmissionDelay,
        eventAgeMax,
        sessionDurationMax,
        userAgent,
        requestHeaders
    )

    // Subclasses IllegalArgumentException, so callers catching that type also catch validation
    // failures. @Keep keeps the class from being removed or renamed by code shrinking.
    @Keep
    class ConfigurationError(message: String) : IllegalArgumentException(message)

    // The constructor defaults, the createFromFile fallbacks and the table in the createFromFile
    // doc all draw on these values, so a change here changes all three.
    companion object {
        /**
         * Default threshold of how many events are retained in the event buffer before being sent to the collector
         */
        const val DEFAULT_BATCH_THRESHOLD = 30

        /**
         * Largest accepted buffer size for the event buffer while retaining a reasonable amount of memory resources
         */
        const val MAX_BATCH_THRESHOLD = 100

        /**
         * Amount of time in seconds to wait before submitting an event buffer including any events that will be sent.
         */
        const val DEFAULT_SUBMISSION_DELAY = 5L

        /**
         * Amount of time allowed to elapse before evicting an event from storage
         */
        const val DEFAULT_EVENT_AGE_MAX = 60L * 60L * 24L * 7L // 7 days

        /**
         * Max amount of time allowed between either foreground or background activity before considering
         * a new session to be created.
         */
        const val DEFAULT_SESSION_DURATION: Long = 60 * 60 * 24

        /**
         * Maximum stored events to accept while server cannot be reached for some length of time
         */
        const val DEFAULT_MAX_EVENT_STORAGE = 2000

        /**
         * The default coded value to represent which OPA should handle events not explicitly specifying
         * the source value
         */
        const val DEFAULT_OPA_ID = "Demo"

        /**
         * Name of the shared preferences file
         */
        const val SHARED_PREF_FILENAME = "bttracker_prefs"

        /**
         * When writing event payloads, preferred character set to use when splitting byte streams
         */
        const val DEFAULT_CHARSET = "UTF-8"

        /**
         * Max attempts to send a batch of events before being dropped. See also [eventSubmissionDelay] and [eventAgeMax]
         */
        const val DEFAULT_MAX_RETRIES = 3

        /**
         * Create a configuration instance using values found in a file under your app's `assets` directory.
         *
         * | Supported Properties         | Default Value |
         * |------------------------------|---------------|
         * | `"writeKey"` *               | *             |
         * | `"opaIdentifier"` *          | *             |
         * | `"baseUrl"` *                | *             |
         * | `"User-Agent"`               | *             |
         * | `"logLevel"`                 | Error         |
         * | `"debug"`                    | false         |
         * | `"advertisingIDCollectionDisabled"` | false  |
         * | `"disableGeoLocation"`       | true          |
         * | `"eventThreshold"`           | 30            |
         * | `"eventStorageMax"`          | 2000          |
         * | `"eventSubmissionRetriesMax` | 3             |
         * | `"eventInterval"`            | 5 seconds     |
         * | `"eventAgeMax"`              | 1 week        |
         * | `"sessionIntervalMax"`       | 1 day         |
         *
         * - Properties marked with an asterisk are provided by your OPA
         *
         * @param context Containing [Context] of your activity
         * @param configFileName Name for the JSON configuration file included in the asset manifest
         *
         * Example contents
         *
         *     {
         *         "writeKey": "YOUR_WRITE_KEY",
         *         "opaIdentifier": "ExampleOpa",
         *         "baseUrl": "https://metrics.example",
         *         "userAgent": "",
         *         "advertisingIDCollectionDisabled":false,
         *         "eventThreshold": 50,
         *         "eventInterval": 10,
         *         "eventAgeMax": 86400,
         *         "sessionIntervalMax": 86400,
         *         "debug": true,
         *         "disableGeoLocation": true
         *     }
         *
         * @throws Configuration.ConfigurationError if `eventThreshold` is over 100 or
         *         `sessionIntervalMax` is over 86400 (1 day)
         */
        @Keep
        @Throws(IOException::class, NumberFormatException::class)
        fun createFromFile(context: Context, configFileName: String): Configuration {
            // Locals start at the same defaults as the constructor parameters, so omitted keys
            // behave as if the argument were left out. The exception is opaIdentifier, which falls
            // back to DEFAULT_OPA_ID.
            val packageName = context.packageName
            var writeKey: String? = null
            var opaIdentifier: String? = null
            var baseUrl: String? = null
            var userAgent: String? = null
            var debug: Boolean = false
            var logLevel : LogWriter.LogLevel = LogWriter.LogLevel.Error
            var disableAdIdCollection: Boolean = false
            var disableLocationCollection: Boolean = true
            var eventThreshold: Int = DEFAULT_BATCH_THRESHOLD
            var eventStorageMax: Int = DEFAULT_MAX_EVENT_STORAGE
            var eventSubmissionRetriesMax: Int = DEFAULT_MAX_RETRIES
            var eventInterval: Long = DEFAULT_SUBMISSION_DELAY
            var eventAgeMax: Long = DEFAULT_EVENT_AGE_MAX
            var sessionIntervalMax: Long = DEFAULT_SESSION_DURATION
            // use closes the reader and the asset stream even when parsing throws. A missing asset
            // raises IOException. A value of the wrong JSON type makes the reader throw instead of
            // falling back to the default.
            JsonReader(context.assets.open(configFileName).bufferedReader()).use { reader ->
                reader.beginObject()
                // Each key overwrites the local, so with a duplicate key the last one wins. Keys
                // not listed in the table are skipped, including nested objects and arrays.
                while (reader.hasNext()) {
                    // Names match case-sensitively. "userAgent" and "User-Agent" are both accepted
                    // for the same setting.
                    when (reader.nextName()) {
                        "writeKey" -> writeKey = reader.nextString()
                        "opaIdentifier" -> opaIdentifier = reader.nextString()
                        "baseUrl" -> baseUrl = reader.nextString()
                        "userAgent", "User-Agent" -> userAgent = reader.nextString()
                        "logLevel" -> {
                            // The level is given as an enum ordinal, not a name. Only the first
                            // four constants can be chosen. Any other number, e.g. -1 or 7, falls
                            // back to Error rather than throwing.
                            val levelOrdinal = reader.nextInt()
                            logLevel = LogWriter.LogLevel.values()
                                .take(4)
                                .find { it.ordinal == levelOrdinal }
                                ?: LogWriter.LogLevel.Error
                        }
                        "debug" -> debug = reader.nextBoolean()
                        "advertisingIDCollectionDisabled" -> disableAdIdCollection = reader.nextBoolean()
                        "disableGeoLocation" -> disableLocationCollection = reader.nextBoolean()
                        "eventThreshold" -> eventThreshold = reader.nextInt()
                        "eventStorageMax" -> eventStorageMax = reader.nextInt()
                        "eventSubmissionRetriesMax" -> eventSubmissionRetriesMax = reader.nextInt()
                        "eventInterval" -> eventInterval = reader.nextLong()
                        "eventAgeMax" -> eventAgeMax = reader.nextLong()
                        "sessionIntervalMax" -> sessionIntervalMax = reader.nextLong()
                        else -> reader.skipValue()
                    }
                }
                // Any top-level value other than an object fails at beginObject before a
                // Configuration is built.
                reader.endObject()
            }

            // Range checks happen here, not while reading. An eventThreshold over 100 or a
            // sessionIntervalMax over 86400 throws ConfigurationError at this point.
            // requestHeaders always starts empty, and appIdentifier is always the package name,
            // never read from the file.
            return Configuration(
                opaIdentifier = opaIdentifier ?: DEFAULT_OPA_ID,
                writeKey = writeKey,
                appIdentifier = packageName,
                baseUrl = baseUrl,
                debugEnabled = debug,
                logLevel = logLevel,
                disableAdIdCollection = disableAdIdCollection,
                disableLocationCollection = disableLocationCollection,
                eventBatchThreshold = eventThreshold,
                maxEventStorage = eventStorageMax,
                maxEventSubmissionRetries = eventSubmissionRetriesMax,
                eventSubmissionDelay = eventInterval,
                sessionDurationMax = sessionIntervalMax,
                eventAgeMax = eventAgeMax,
                userAgent = userAgent
            )
        }
    }
}
