package fm.backtracks.analytics.android.data.metadata.media

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * What is known of the media being played, from the file, the player's item or its ID3/ICY
 * metadata. duration is in seconds.
 */
data class MediaData(
    val artist: String?,
    val title: String?,
    val publisher: String?,
    val publisherUrl: String?,
    val description: String?,
    val series: MediaSeries?,
    val season: MediaSeason?,
    val episode: MediaEpisode?,
    val station: MediaStation?,
    val ids: List<MediaId>,
    val duration: Long?,
    val url: String?,
    val mediaId: String?,
    val genre: String?
) : MapConvertible, MetaData {

    /**
     * Takes other's values, keeping this one's where other's are null.
     */
    fun safeCopy(other: MediaData): MediaData = MediaData(
        other.artist ?: artist,
        other.title ?: title,
        other.publisher ?: publisher,
        other.publisherUrl ?: publisherUrl,
        other.description ?: description,
        other.series ?: series,
        other.season ?: season,
        other.episode ?: episode,
        other.station ?: station,
        other.ids,
        other.duration ?: duration,
        other.url ?: url,
        other.mediaId ?: mediaId,
        other.genre ?: genre
    )
}
