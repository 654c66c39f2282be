/*
 * Supplies a JSON options object configured for lenient, non-strict parsing each time it is
 * invoked.
 */
package fm.backtracks.analytics.android

import app.core.http.JsonOptions

/**
 * The default JSON options.
 */
internal object JsonOptionsProvider : () -> JsonOptions {

    override fun invoke(): JsonOptions {
        return JsonOptions(lenient = true, strict = false)
    }

}
