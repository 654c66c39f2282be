package fm.backtracks.analytics.android

import android.os.Build

/**
 * Default useragent provider.
 *
 * @param analytics The current analytics object
 */
internal class UserAgentProvider(private val analytics: BacktracksAnalytics) : () -> String {

    override fun invoke(): String {
        // Example: "App/1.2 (Linux; Android 13; Pixel 7 Build/release-keys)".
        return "${analytics.applicationData.name}/${analytics.applicationData.version} (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL} Build/${Build.TAGS})"
    }

}
