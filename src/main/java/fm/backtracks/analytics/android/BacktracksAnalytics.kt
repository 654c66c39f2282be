/*
 * Ties the library together in one instance, which setup creates and instance holds until cleanup.
 * The instance applies the configuration to the logger, the event cache and a default tracker,
 * starts the network, lifecycle and playback-route monitors, and gathers application, device,
 * user, location and motion metadata. A tracked event goes through buildPayload and then
 * trackEventInternal, which serialises it once with toJson and caches one Event for each
 * registered tracker. When the in-memory count reaches the batch threshold, scheduleUploadWork
 * queues the unique upload work. Setting the configuration reruns applyConfiguration, and cleanup
 * undoes the init steps and flushes the cache before it clears instance.
 */
package fm.backtracks.analytics.android

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.media.MediaPlayer
import android.util.JsonWriter
import androidx.annotation.Keep
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.core.CacheFlushJob
import app.core.http.JsonOptions
import app.core.http.ServerClient
import app.core.location.LocationTracker
import app.core.receiver.NetworkMonitor
import app.device.monitor.DeviceRouteMonitor
import app.monitor.LifecycleMonitor
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.gms.location.ActivityRecognition
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.data.EventPayload
import fm.backtracks.analytics.android.data.metadata.ActivityMetadata
import fm.backtracks.analytics.android.data.metadata.ApplicationMetadata
import fm.backtracks.analytics.android.data.metadata.DeviceMetadata
import fm.backtracks.analytics.android.data.metadata.UserMetadata
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.PlayerData
import fm.backtracks.analytics.android.data.persistence.EventCache
import fm.backtracks.analytics.android.log.DebugLogWriter
import fm.backtracks.analytics.android.log.Logger
import fm.backtracks.analytics.android.networking.EventUploader
import fm.backtracks.analytics.android.tracker.Tracker
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBinding
import fm.backtracks.analytics.android.tracker.binding.MediaPlayerBindingInternal
import fm.backtracks.analytics.android.util.activity.ActivityRecognitionReceiver
import fm.backtracks.analytics.android.util.activity.RecognizedActivity
import fm.backtracks.analytics.android.util.exclude
import fm.backtracks.analytics.android.util.removeNulls
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.StringWriter
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The library's [Analytics]. The app creates it once with [setup] and reaches it through
 * [instance]; events are cached and uploaded in batches to each tracker.
 */
@Keep
class BacktracksAnalytics private constructor(
    private val application: Application,
    configuration: Configuration
) : Analytics {

    /**
     * Setting a new configuration applies its values from then on.
     */
    override var configuration: Configuration = configuration
        set(value) {
            // The field is assigned before applyConfiguration runs, because applyConfiguration
            // reads the configuration property.
            field = value
            applyConfiguration()
        }

    /**
     * With a SupervisorJob, one failed launch does not cancel the others. cleanup cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Payloads are built and cached one at a time, in the order their events were tracked.
    @OptIn(ExperimentalCoroutinesApi::class)
    internal val eventDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * This is built during construction, before the init block's applyConfiguration sets its
     * storage and age limits.
     */
    internal val eventCache: EventCache = EventCacheProvider(this, application)()

    /**
     * This is a getter, so the provider is called on every read rather than once.
     */
    internal val serverClient: ServerClient
        get() = ServerClientProvider(this)()

    internal val isUploadRunning = AtomicBoolean(false)

    private val networkMonitor = NetworkMonitor(application, object : NetworkMonitor.ConnectivityListener {
        override fun onConnectivityChange(connected: Boolean) {
            // The state is stored as 1 or 0 on the shared ApplicationMetadata, so payloads built
            // after the change carry the new state.
            applicationData.networkState = if (connected) 1 else 0
        }
    })

    /**
     * Seeded with the monitor's connectivity at construction; the listener above updates it after
     * that.
     */
    internal val applicationData: ApplicationMetadata = ApplicationMetadata.create(application, networkMonitor.connected)

    private val deviceData = DeviceMetadata.create(application)

    // Reading the advertising id blocks, so setup makes the first read off the main thread.
    private val userData by lazy { UserMetadata.create(application) }

    /**
     * This listener only logs. buildPayload reads the fix later from locationTracker.metaData.
     */
    internal val locationTracker = LocationTracker(application, object : LocationTracker.LocationListener {
        override fun onLocationUpdate(location: Location) {
            Logger.instance.debug("[LOC]: location update: $location")
        }

        override fun onLocationError(message: String, e: Throwable?) {
            Logger.instance.error("[LOC]: $message", e)
        }
    })

    /**
     * Remembered so that onLocationPermissionReceived starts updates only when the app asked for
     * automatic tracking.
     */
    internal var autoLocationTrackingEnabled = false

    private val deviceRouteMonitor = DeviceRouteMonitor(application)

    private val lifecycleMonitor = LifecycleMonitor(AnalyticsLifecycleCallback(this))

    /**
     * Added to the Logger only when debugging is configured; cleanup removes it.
     */
    private val debugLogWriter = DebugLogWriter(application, LOG_TAG, enabled = true)

    /**
     * Copy-on-write, so trackEventInternal iterates over a snapshot while trackers are added or
     * removed.
     */
    private val trackers = CopyOnWriteArrayList<Tracker>()

    /**
     * The tracker built from the configuration's baseUrl; applyConfiguration replaces it each time
     * it runs.
     */
    private var defaultTracker: Tracker? = null

    private val activityRecognitionClient by lazy { ActivityRecognition.getClient(application) }

    // Mutable, so that the recognition result can be added to the intent.
    private val activityIntent by lazy {
        // Broadcasts to ActivityRecognitionReceiver, which stores the results in
        // currentActivities. The lazy value means start and stop use the same PendingIntent.
        PendingIntent.getBroadcast(
            application, 0, Intent(application, ActivityRecognitionReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Set before the request completes and cleared if it fails, so stopActivityTracking removes
     * only updates that were actually requested.
     */
    private var trackingActivity = false

    @Volatile
    internal var currentActivities: List<RecognizedActivity> = listOf()

    init {
        // Runs first, so the logger, the cache limits and the default tracker are in place before
        // any monitor delivers events.
        applyConfiguration()
        // Touching the lazy value inside a background coroutine makes the blocking first read
        // happen there.
        scope.launch { userData }
        networkMonitor.startMonitoring(application)
        // From this point, activity starts and stops reach AnalyticsLifecycleCallback.
        application.registerActivityLifecycleCallbacks(lifecycleMonitor)
        deviceRouteMonitor.startMonitoring(PlaybackDeviceChangedHandler(this))
    }

    private fun applyConfiguration() {
        // A local copy makes every step below use one configuration, even if the property is set
        // again meanwhile.
        val configuration = configuration
        Logger.instance.loggingEnabled = configuration.debugEnabled
        Logger.instance.logLevel = configuration.logLevel
        if (configuration.debugEnabled) {
            Logger.instance.addLogWriter(debugLogWriter)
        }
        eventCache.maxEventStorage = configuration.maxEventStorage
        eventCache.eventMaxAge = configuration.eventAgeMax
        // The old default tracker is removed before the new one is added, because addTracker
        // refuses a second tracker with the id "default".
        defaultTracker?.let { removeTracker(it) }
        // Without a baseUrl, events go only to the trackers that the app adds.
        defaultTracker = configuration.baseUrl?.let { baseUrl ->
            Tracker(
                DEFAULT_TRACKER_ID,
                configuration.opaIdentifier,
                configuration.writeKey,
                baseUrl + UPLOAD_PATH,
                configuration.requestHeaders
            ).also { addTracker(it) }
        }
        // Turning collection off stops updates at once. Turning it back on does not restart them
        // here.
        if (configuration.disableLocationCollection) {
            locationTracker.stopUpdates()
        }
    }

    internal fun getDefaultUserAgent(): String = UserAgentProvider(this)()

    internal fun buildPayload(
        name: String,
        media: MediaData?,
        player: PlayerData?,
        additional: Map<String, Any>?,
        properties: Map<String, Any?>?
    ): EventPayload {
        // Null-valued properties are dropped. On a key clash, properties win, because the
        // right-hand map of + wins. For example, additional {a=1} with properties {a=2, b=null}
        // gives {a=2}.
        val customData = additional.orEmpty() + properties.orEmpty().mapNotNull { (key, value) -> value?.let { key to it } }
        return EventPayload(
            name = name,
            media = media,
            player = player,
            application = applicationData,
            device = deviceData,
            // The session's maximum duration follows the configuration current at each event
            user = userData.also { it.session.sessionDurationMillis = TimeUnit.SECONDS.toMillis(configuration.sessionDurationMax) },
            location = if (configuration.disableLocationCollection) null else locationTracker.metaData,
            motion = ActivityMetadata.create(currentActivities),
            playbackDevice = deviceRouteMonitor.routeType,
            customAnalyticsData = customData.ifEmpty { null }
        )
    }

    /**
     * Caches one event per tracker, and schedules the upload once a batch is full.
     */
    internal fun trackEventInternal(payload: EventPayload, properties: Map<String, Any?>? = null) {
        // The payload is serialised once and shared by every tracker's event; only the id and the
        // tracker fields differ between events.
        val json = toJson(payload)
        // Each event gets a random UUID. With no trackers the list is empty, and nothing is
        // stored.
        val events = trackers.map { tracker ->
            Event(
                id = UUID.randomUUID().toString(),
                opaId = tracker.opaId,
                json = json,
                trackerId = tracker.id,
                writeKey = tracker.writeKey,
                uploadUrl = tracker.uploadUrl,
                requestHeaders = tracker.requestHeaders,
                gZipEnabled = tracker.gZipEnabled,
                stored = false
            )
        }
        eventCache.cacheEvents(events)
        // The count is of cached Events, not of tracked events. With two trackers and a threshold
        // of 10, the fifth tracked event reaches the threshold, and every event after it schedules
        // again.
        if (eventCache.eventsCountInMemory >= configuration.eventBatchThreshold) {
            scheduleUploadWork()
        }
    }

    private fun toJson(payload: EventPayload): String {
        val options = JsonOptionsProvider()
        var map = payload.toMap()
        // The exclusion map marks user.advertising_id to be left out, and leaves the rest of the
        // user map in place.
        if (configuration.disableAdIdCollection) {
            map = map.exclude(mapOf("user" to mapOf("advertising_id" to true)))
        }
        // Unless the options are strict, null entries are removed before writing.
        if (!options.strict) {
            map = map.removeNulls()
        }
        val output = StringWriter()
        // use closes the writer, which flushes it into the StringWriter before toString is read.
        JsonWriter(output).use { writer ->
            writer.isLenient = options.lenient
            JsonOptions.writeMap(map, writer)
        }
        return output.toString()
    }

    internal fun flushCache() {
        // Blocks the calling thread until the flush job finishes, which lets cleanup flush before
        // it cancels the scope.
        runBlocking { CacheFlushJob(this@BacktracksAnalytics).run() }
    }

    internal fun endSession() {
        userData.session.finish()
    }

    /**
     * Runs [EventUploader] once a network is connected, after the submission delay; a pending
     * upload is kept rather than replaced.
     */
    internal fun scheduleUploadWork() {
        // CONNECTED holds the work until a network is available. The initial delay counts from
        // when the work is enqueued.
        val request = OneTimeWorkRequestBuilder<EventUploader>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(configuration.eventSubmissionDelay, TimeUnit.SECONDS)
            .build()
        // KEEP drops this request while unfinished work with this name exists, so repeated
        // threshold hits lead to a single upload.
        WorkManager.getInstance(application).enqueueUniqueWork(UPLOAD_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }

    override fun setUserId(id: String?) {
        userData.userId = id
    }

    override fun setAutoLocationTrackingEnabled(enabled: Boolean) {
        autoLocationTrackingEnabled = enabled
        // Disabled collection takes precedence: enabling tracking while collection is off stops
        // updates instead of starting them.
        if (enabled && !configuration.disableLocationCollection) {
            locationTracker.startUpdates()
        } else {
            locationTracker.stopUpdates()
        }
    }

    override fun onLocationChanged(location: Location) {
        if (!configuration.disableLocationCollection) {
            locationTracker.updateLocation(location)
        }
    }

    /**
     * Synchronized, so the id check and the add happen as one step. A tracker whose id is already
     * present is refused, and the call returns false.
     */
    @Synchronized
    override fun addTracker(tracker: Tracker): Boolean =
        if (trackers.any { it.id == tracker.id }) false else trackers.add(tracker)

    /**
     * Removal uses data-class equality, so every field must match, not only the id.
     */
    override fun removeTracker(tracker: Tracker): Boolean = trackers.remove(tracker)

    override fun findTracker(id: String): Tracker? = trackers.firstOrNull { it.id == id }

    override fun createBinding(
        exoPlayer: ExoPlayer,
        updateMetaData: Boolean,
        filePath: String?,
        vararg audioProcessors: AudioProcessor
    ): MediaPlayerBinding = MediaPlayerBindingInternal(this, exoPlayer, updateMetaData, filePath, *audioProcessors)

    override fun createBinding(mediaPlayer: MediaPlayer, updateMetaData: Boolean, filePath: String?): MediaPlayerBinding =
        MediaPlayerBindingInternal(this, mediaPlayer, updateMetaData, filePath)

    override fun createBinding(
        mediaPlayer: androidx.media2.player.MediaPlayer,
        updateMetaData: Boolean,
        filePath: String?
    ): MediaPlayerBinding = MediaPlayerBindingInternal(this, mediaPlayer, updateMetaData, filePath)

    override fun trackEvent(name: String, binding: MediaPlayerBinding, customProperties: Map<String, Any?>?) {
        // On the main thread the player is read at once, so the event has the state of its moment.
        scope.launch(Dispatchers.Main.immediate) { trackMediaEvent(binding, name, customProperties) }
    }

    override fun onLocationPermissionReceived() {
        if (autoLocationTrackingEnabled && !configuration.disableLocationCollection) {
            locationTracker.startUpdates()
        }
    }

    override fun startActivityTracking() {
        trackingActivity = true
        // The failure listener runs later; until it does, isTrackingActivity reports true.
        activityRecognitionClient.requestActivityUpdates(ACTIVITY_UPDATE_INTERVAL_MS, activityIntent)
            .addOnFailureListener { e ->
                trackingActivity = false
                Logger.instance.error("[Activity]: activity updates could not be requested", e)
            }
    }

    override fun stopActivityTracking() {
        // Skips the removal when no request is outstanding or when the request failed.
        if (trackingActivity) {
            activityRecognitionClient.removeActivityUpdates(activityIntent)
            trackingActivity = false
        }
    }

    override fun getCurrentActivities(): List<RecognizedActivity> = currentActivities

    override fun isTrackingActivity(): Boolean = trackingActivity

    /**
     * The inputs are stopped first. Cached events are then flushed while the scope still lives,
     * and finally the scope is cancelled and instance cleared.
     */
    override fun cleanup() {
        application.unregisterActivityLifecycleCallbacks(lifecycleMonitor)
        networkMonitor.stopMonitoring()
        deviceRouteMonitor.unregisterReceivers()
        locationTracker.stopUpdates()
        stopActivityTracking()
        flushCache()
        scope.cancel()
        Logger.instance.removeLogWriter(debugLogWriter)
        // Clearing instance lets a later setup call build a fresh object.
        instance = null
    }

    companion object {
        private const val LOG_TAG = "BacktracksAnalytics"
        private const val UPLOAD_WORK_NAME = "fm.backtracks.analytics.upload"
        private const val ACTIVITY_UPDATE_INTERVAL_MS = 30_000L

        /**
         * The id of the tracker that setup adds from the configuration.
         */
        const val DEFAULT_TRACKER_ID = "default"

        /**
         * The path under [Configuration.baseUrl] that the default tracker uploads to.
         */
        const val UPLOAD_PATH = "/events"

        /**
         * The instance that [setup] created, until [cleanup].
         */
        @Volatile
        var instance: Analytics? = null
            /**
             * Only setup and cleanup write this.
             */
            private set

        /**
         * Sets the library up for the application; a second call while an instance lives
         * returns that instance.
         */
        @JvmStatic
        @Synchronized
        fun setup(application: Application, configuration: Configuration): Analytics =
            instance ?: BacktracksAnalytics(application, configuration).also { instance = it }
    }
}
