package fm.backtracks.analytics.android.data.metadata

import fm.backtracks.analytics.android.data.MapConvertible
import fm.backtracks.analytics.android.data.MetaData

/**
 * The coordinates of the last fix, with the address parts once the geocoder has resolved them.
 */
data class LocationMetaData(
    val latitude: Double,
    val longitude: Double,
    val locality: String? = null,
    val countryCode: String? = null,
    val countryName: String? = null,
    val adminArea: String? = null
) : MapConvertible, MetaData
