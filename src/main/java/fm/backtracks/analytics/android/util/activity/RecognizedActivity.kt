/*
 * Holds one recognized activity type paired with an integer confidence value.
 */
package fm.backtracks.analytics.android.util.activity

import androidx.annotation.Keep

@Keep
class RecognizedActivity(val type: RecognizedActivityType, val confidence: Int)
