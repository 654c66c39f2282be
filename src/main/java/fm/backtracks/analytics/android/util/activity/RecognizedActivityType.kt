/*
 * Enumerates the activity categories a RecognizedActivity can carry, including Unknown.
 */
package fm.backtracks.analytics.android.util.activity

import androidx.annotation.Keep

@Keep
enum class RecognizedActivityType {
    Stationary,
    Walking,
    Running,
    Automotive,
    Cycling,
    Unknown
}
