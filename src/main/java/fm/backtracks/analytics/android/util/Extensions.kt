package fm.backtracks.analytics.android.util

import androidx.annotation.Keep
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats this date as a String in UTC, ISO 8601 format
 * Example: `2018-08-28T09:17:40.992Z`
 */
@Keep
fun Date.toIso8601String(): String {
    // Locale.US keeps the digits ASCII; the literal 'Z' is correct only because the zone is forced
    // to GMT below.
    val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
            .also { it.timeZone = TimeZone.getTimeZone("GMT") }
    return simpleDateFormat.format(this)
}

/**
 * A true value removes the key, false keeps it, and a nested map recurses only when the stored
 * value is also a map. Keys absent here are ignored; e.g. {a:1,b:{c:2,d:3}} exclude
 * {a:true,b:{c:true}} gives {b:{d:3}}.
 */
@Keep
fun Map<String, Any?>.exclude(excludedKeyMap: Map<String, Any?>): Map<String, Any?> {

    val theMap = this.toMutableMap()
    for ((key, value) in excludedKeyMap) {
        if (theMap.keys.contains(key)) {
            if (value is Boolean) {
                if (value) {
                    theMap.remove(key)
                }
            } else if (value is Map<*, *>) {
                val mapValue = value as Map<String, Any?>
                val valueAtKey = theMap[key]
                if (valueAtKey is Map<*, *>) {
                    // Do a recursive exclude
                    val valueAsMap = valueAtKey as Map<String, Any?>
                    theMap[key] = valueAsMap.exclude(mapValue)
                }
            }
        }
    }
    return theMap.toMap()
}

/**
 * The result holds only keys named with true or with a nested map, in the order of includedKeyMap;
 * a nested rule over a non-map value drops the key.
 */
@Keep
fun Map<String, Any?>.includeOnly(includedKeyMap: Map<String, Any?>): Map<String, Any?> {

    val theMap = LinkedHashMap<String, Any?>()
    for ((key, value) in includedKeyMap) {
        if (this.keys.contains(key)) {
            if (value is Boolean) {
                if (value) {
                    theMap[key] = this[key]
                }
            } else if (value is Map<*, *>) {
                val mapValue = value as Map<String, Any?>
                val valueAtKey = this[key]
                if (valueAtKey is Map<*, *>) {
                    // Do a recursive include
                    val valueAsMap = valueAtKey as Map<String, Any?>
                    theMap[key] = valueAsMap.includeOnly(mapValue)
                }
            }
        }
    }
    return theMap.toMap()
}

/**
 * Drops null values and empty collections or arrays at any depth, but keeps empty maps; e.g.
 * {a:null,b:[null],c:{}} gives {c:{}}.
 */
@Keep
fun Map<String, Any?>.removeNulls(): Map<String, Any?> {
    return this.mapNotNull { (key, value) ->
        when {
            // obj is null, exlcude from map
            value == null -> null
            // if obj is a map then recursively remove nulls on it.
            value is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                key to (value as Map<String, Any?>).removeNulls()
            }
            // if obj is a list then recursively remove nulls on it.
            value is Collection<*> -> {
                @Suppress("UNCHECKED_CAST")
                val collection = (value as Collection<Any?>).removeNulls()
                // Remove empty collections.
                if (collection.isNotEmpty())
                    key to collection
                else null
            }

            value is Array<*> -> {
                @Suppress("UNCHECKED_CAST")
                val collection = value.toList().removeNulls()
                // Remove empty collections.
                if (collection.isNotEmpty())
                    key to collection.toTypedArray()
                else null
            }
            // Not any type we care to remove nulls for, return map entry unmodified
            else -> key to value
        }
        // filter out key/vals that were null and set outer result to filtered map
    }.toMap()
}

@Keep
fun Collection<Any?>.removeNulls(): Collection<Any?> {
    // Returns a List; nested collections that end up empty become null and are dropped.
    return this.mapNotNull { obj ->
        when {
            obj == null -> null
            obj is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                (obj as Map<String, Any?>).removeNulls()
            }
            obj is Collection<*> -> {
                @Suppress("UNCHECKED_CAST")
                obj.removeNulls().ifEmpty { null }
            }

            obj is Array<*> -> {
                @Suppress("UNCHECKED_CAST")
                obj.toList().removeNulls().ifEmpty { null }?.toTypedArray()

            }
            else -> obj
        }
    }
}
