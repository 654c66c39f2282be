package fm.backtracks.analytics.example

import android.app.Application
import fm.backtracks.analytics.android.BacktracksAnalytics
import fm.backtracks.analytics.android.Configuration

/**
 * The host app's start: it reads the configuration from assets/analytics.json and sets the library
 * up once. WorkManager, which uploads the events, is initialized on demand from this application.
 */
class ExampleApplication : Application(), androidx.work.Configuration.Provider {

    override fun onCreate() {
        super.onCreate()
        val configuration = Configuration.createFromFile(this, "analytics.json")
        BacktracksAnalytics.setup(this, configuration)
    }

    // WorkManager runs work only in the default process; naming it here also covers hosts that
    // report no process name (as Robolectric does).
    override fun getWorkManagerConfiguration(): androidx.work.Configuration =
        androidx.work.Configuration.Builder().setDefaultProcessName(packageName).build()
}
