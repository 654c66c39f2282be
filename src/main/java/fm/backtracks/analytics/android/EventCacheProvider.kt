package fm.backtracks.analytics.android

import android.app.Application
import fm.backtracks.analytics.android.data.persistence.EventCache

/**
 * Default EventCache provider.
 *
 * @property analytics The analytics object
 * @property application The application instance
 */
internal class EventCacheProvider(private val analytics: BacktracksAnalytics, private val application: Application) : () -> EventCache {

    override fun invoke(): EventCache {
        // Uses the application context, not an activity. Limits are read from the configuration
        // current at each call.
        return EventCache(application.applicationContext, analytics.configuration.maxEventStorage, analytics.configuration.eventAgeMax)
    }

}
