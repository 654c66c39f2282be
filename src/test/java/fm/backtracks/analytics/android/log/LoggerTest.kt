/*
 * Registers a debug log writer on the shared Logger and checks, through Robolectric's ShadowLog,
 * which messages reach logcat. Only messages at or above the set level get through, and only while
 * logging is enabled. They go under the writer's tag unless a call passes its own tag.
 */
package fm.backtracks.analytics.android.log

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun writesToLogcatFromTheLevelUpWhileEnabled() {
        val logger = Logger.instance
        val writer = DebugLogWriter(RuntimeEnvironment.getApplication(), "Tag", enabled = true)
        logger.addLogWriter(writer)
        logger.loggingEnabled = true
        logger.logLevel = LogWriter.LogLevel.Warning

        logger.debug("debug")
        logger.warning("warning", null)
        logger.error("Other", "error", null)
        logger.loggingEnabled = false
        logger.error("silenced", null)
        // Logger.instance is shared and outlives this test, so the writer is taken off again.
        logger.removeLogWriter(writer)

        assertEquals(listOf("warning"), ShadowLog.getLogsForTag("Tag").map { it.msg })
        assertEquals(listOf("error"), ShadowLog.getLogsForTag("Other").map { it.msg })
    }
}
