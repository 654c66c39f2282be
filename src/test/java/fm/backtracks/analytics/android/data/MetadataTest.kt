/*
 * Tests the metadata builders and media value classes that events carry. Device, application and
 * user metadata are created from the Robolectric application, with a screen-width qualifier
 * deciding phone or tablet. Activity metadata is built from recognized activities. Media classes
 * are overridden from maps and turned into maps, and the key order of those maps is checked
 * against jsonKeys.
 */
package fm.backtracks.analytics.android.data

import fm.backtracks.analytics.android.data.metadata.ActivityMetadata
import fm.backtracks.analytics.android.data.metadata.ApplicationMetadata
import fm.backtracks.analytics.android.data.metadata.DeviceMetadata
import fm.backtracks.analytics.android.data.metadata.UserMetadata
import fm.backtracks.analytics.android.data.metadata.media.MediaData
import fm.backtracks.analytics.android.data.metadata.media.MediaEpisode
import fm.backtracks.analytics.android.data.metadata.media.MediaId
import fm.backtracks.analytics.android.data.metadata.media.MediaSeason
import fm.backtracks.analytics.android.data.metadata.media.MediaSeries
import fm.backtracks.analytics.android.util.activity.RecognizedActivity
import fm.backtracks.analytics.android.util.activity.RecognizedActivityType.Unknown
import fm.backtracks.analytics.android.util.activity.RecognizedActivityType.Walking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MetadataTest {

    /**
     * A getter, so each use fetches the application for the current test's configuration.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun deviceCategoryFollowsTheTabletResource() {
        assertEquals("Android Phone", DeviceMetadata.create(context).category)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun deviceCategoryOnATablet() {
        // The sw600dp qualifier switches the category to tablet.
        assertEquals("Android Tablet", DeviceMetadata.create(context).category)
    }

    @Test
    fun applicationAndUserMetadata() {
        // The boolean becomes networkState 1 or 0.
        assertEquals(1, ApplicationMetadata.create(context, true).networkState)
        assertEquals(0, ApplicationMetadata.create(context, false).networkState)

        val user = UserMetadata.create(context)
        // The generated device id is kept for later calls
        assertEquals(user.deviceId, UserMetadata.create(context).deviceId)
        val sessionId = user.sessionId
        // The session id stays the same until the session is finished, and then a new one is
        // produced.
        assertEquals(sessionId, user.sessionId)
        user.session.finish()
        assertNotEquals(sessionId, user.sessionId)
        // The order of the keys in toMap is fixed.
        assertEquals(listOf("session_id", "user_id", "advertising_id", "device_id"), user.toMap().keys.toList())
    }

    @Test
    fun activityMetadataDropsUnknownUnlessItLeads() {
        // An empty list gives no metadata at all.
        assertNull(ActivityMetadata.create(listOf()))
        val leadingUnknown = listOf(RecognizedActivity(Unknown, 80), RecognizedActivity(Walking, 20))
        assertEquals(mapOf("unknown" to mapOf("confidence" to 80), "walking" to mapOf("confidence" to 20)),
            ActivityMetadata.create(leadingUnknown)!!.toMap())
        val leadingWalking = listOf(RecognizedActivity(Walking, 60), RecognizedActivity(Unknown, 40))
        // When Unknown does not lead it is dropped, leaving only walking.
        assertEquals(listOf("walking"), ActivityMetadata.create(leadingWalking)!!.jsonKeys)
    }

    @Test
    fun mediaClassesOverrideFromMaps() {
        val episode = MediaEpisode("One", 1, MediaEpisode.EpisodeType.Episodic)
        assertEquals(MediaEpisode("Two", 1, MediaEpisode.EpisodeType.Serial),
            MediaEpisode.overrideProperties(episode, mapOf("label" to "Two", "type" to "Serial", "number" to 2L)))
        // Overriding nothing yields null.
        assertNull(MediaEpisode.overrideProperties(null, mapOf("label" to "Two")))
        assertEquals(MediaSeason("S", 2), MediaSeason.overrideProperties(MediaSeason("S", 1), mapOf("number" to 2)))
        assertEquals(MediaSeries("B"), MediaSeries.overrideProperties(MediaSeries("A"), mapOf("label" to "B")))
        // Identical ids collapse into one, and the map with no identifier is dropped, leaving one
        // MediaId.
        assertEquals(setOf(MediaId("1", "guid")),
            MediaId.createList(listOf(mapOf("identifier" to "1", "type" to "guid"), mapOf("identifier" to "1", "type" to "guid"), mapOf("type" to "x"))))
    }

    @Test
    fun toMapConvertsNestedValues() {
        val media = MediaData("artist", null, null, null, null, MediaSeries("series"), null,
            MediaEpisode("e", 3, MediaEpisode.EpisodeType.Serial), null, listOf(MediaId("1", "guid")), 60, null, null, null)
        val map = media.toMap()
        assertEquals(mapOf("label" to "series"), map["series"])
        // The key order of toMap matches jsonKeys exactly.
        assertEquals(map.keys.toList(), media.jsonKeys)
        // The enum is written as its name, and nested objects and lists become maps.
        assertEquals("Serial", (map["episode"] as Map<*, *>)["type"])
        assertEquals("guid", ((map["ids"] as List<*>).single() as Map<*, *>)["type"])
        // The duration comes out as a Long.
        assertEquals(60L, map["duration"])
        assertNull(map["title"])
        // safeCopy keeps this one's values where the other's are null
        val merged = media.safeCopy(media.copy(artist = null, title = "title", duration = null))
        // Trace: the other's artist is null, so "artist" stays. Its title "title" is taken, and
        // its null duration keeps 60.
        assertEquals(listOf("artist", "title", 60L), listOf(merged.artist, merged.title, merged.duration))
    }
}
