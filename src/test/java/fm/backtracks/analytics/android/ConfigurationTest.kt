/*
 * Tests Configuration's defaults, its validation at construction, its copy, and loading from a
 * JSON file in the test assets. Limits are checked by constructing out-of-range values and
 * expecting ConfigurationError; no further call is needed. createFromFile is exercised with a
 * present file and an absent one, to show each field it reads and how a missing file is reported.
 */
package fm.backtracks.analytics.android

import fm.backtracks.analytics.android.log.LogWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {

    @Test
    fun defaultsValidationAndCopy() {
        val configuration = Configuration("Opa", "app", "key", "https://metrics.example/")
        // The trailing slash of the given URL is removed when it is stored.
        assertEquals("https://metrics.example", configuration.baseUrl)
        assertEquals(LogWriter.LogLevel.Error, configuration.logLevel)
        // Location collection is off unless it is enabled.
        assertTrue(configuration.disableLocationCollection)
        assertEquals(Configuration.DEFAULT_BATCH_THRESHOLD, configuration.eventBatchThreshold)
        assertEquals(Configuration.DEFAULT_SESSION_DURATION, configuration.sessionDurationMax)

        assertThrows(Configuration.ConfigurationError::class.java) {
            // A null baseUrl is accepted, so the error comes only from the threshold of 101; 100
            // is accepted, as the copy below shows.
            Configuration("Opa", "app", "key", null, eventBatchThreshold = 101)
        }
        assertThrows(Configuration.ConfigurationError::class.java) {
            // The session maximum is checked in the constructor as well, so an out-of-range value
            // never yields an object.
            Configuration("Opa", "app", "key", null, sessionDurationMax = 86401)
        }

        val copy = configuration.copy(eventBatchThreshold = 100)
        assertEquals(100, copy.eventBatchThreshold)
        assertEquals("Opa", copy.opaIdentifier)
        // The copy gets its own headers object rather than sharing the original's.
        assertNotSame(configuration.requestHeaders, copy.requestHeaders)
    }

    @Test
    fun createFromFileReadsTheAssetsJson() {
        // The file is read from the application's assets.
        val configuration = Configuration.createFromFile(RuntimeEnvironment.getApplication(), "backtracks.json")
        assertEquals("TestOpa", configuration.opaIdentifier)
        assertEquals("test-write-key", configuration.writeKey)
        assertEquals("https://metrics.example", configuration.baseUrl)
        assertEquals("TestAgent/1.0", configuration.userAgent)
        assertEquals(LogWriter.LogLevel.Warning, configuration.logLevel)
        assertTrue(configuration.debugEnabled)
        assertTrue(configuration.disableAdIdCollection)
        assertFalse(configuration.disableLocationCollection)
        assertEquals(50, configuration.eventBatchThreshold)
        assertEquals(10L, configuration.eventSubmissionDelay)
        assertEquals(3600L, configuration.sessionDurationMax)
        // The file sets no storage limit, so the default applies.
        assertEquals(Configuration.DEFAULT_MAX_EVENT_STORAGE, configuration.maxEventStorage)
        assertEquals("fm.backtracks.analytics.android", configuration.appIdentifier)

        // A missing asset throws IOException, not ConfigurationError.
        assertThrows(IOException::class.java) {
            Configuration.createFromFile(RuntimeEnvironment.getApplication(), "missing.json")
        }
    }
}
