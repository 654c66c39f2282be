/*
 * Maps Play services activity recognition broadcasts onto the library's own activity types. It
 * stores them on the live analytics instance, where buildPayload reads them for each event.
 */
package fm.backtracks.analytics.android.util.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import fm.backtracks.analytics.android.BacktracksAnalytics

/**
 * Receives the activity recognition updates and stores them as the current activities.
 */
internal class ActivityRecognitionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents that carry no recognition result are ignored.
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        // With no live BacktracksAnalytics, for example after cleanup, the update is dropped.
        val analytics = BacktracksAnalytics.instance as? BacktracksAnalytics ?: return
        // The whole list is replaced each time, keeping the order and confidence that Play
        // services reports.
        analytics.currentActivities = result.probableActivities.map {
            RecognizedActivity(typeOf(it.type), it.confidence)
        }
    }

    /**
     * Detected types with no counterpart, such as TILTING or ON_FOOT, become Unknown.
     */
    private fun typeOf(detectedType: Int): RecognizedActivityType = when (detectedType) {
        DetectedActivity.STILL -> RecognizedActivityType.Stationary
        DetectedActivity.WALKING -> RecognizedActivityType.Walking
        DetectedActivity.RUNNING -> RecognizedActivityType.Running
        DetectedActivity.IN_VEHICLE -> RecognizedActivityType.Automotive
        DetectedActivity.ON_BICYCLE -> RecognizedActivityType.Cycling
        else -> RecognizedActivityType.Unknown
    }
}
