/*
 * Turns an object into a nested map of names to plain values by reading its member properties
 * through Kotlin reflection. toMap picks a conversion for each property from its declared type.
 * convertMap and convertCollection then recurse into the runtime values, and call back into toMap
 * for nested MapConvertible objects. At every level the same cases apply: MapConvertible, enum,
 * collection and map, and anything else passes through unchanged.
 */
package fm.backtracks.analytics.android.data

import androidx.annotation.Keep
import kotlin.reflect.KTypeProjection
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties

interface MapConvertible {
    @Keep
    fun toMap(): Map<String, Any?> {
        // Each member property becomes one entry keyed by its name, and its value is converted by
        // declared type. MetaData's jsonKeys describes the map and is not part of it.
        return this::class.memberProperties.filter { it.name != "jsonKeys" }.associateBy(
            keySelector = { it.name },
            valueTransform = {
                when {
                    // The types are built nullable so that nullable properties also match, and a
                    // null value becomes a null entry through the safe cast. Branches are tried in
                    // order, so a type that is both MapConvertible and a collection gets toMap.
                    it.returnType.isSubtypeOf(MapConvertible::class.createType(nullable = true)) -> {
                        (it.getter.call(this) as? MapConvertible)?.toMap()
                    }

                    // This matches declared map types with String keys, whatever their values.
                    it.returnType.isSubtypeOf(
                        Map::class.createType(
                            listOf(
                                KTypeProjection.invariant(String::class.createType()),
                                KTypeProjection.STAR
                            ), nullable = true
                        )
                    ) -> {
                        (it.getter.call(this) as? Map<*, *>)?.let { // Convert values of map into json friendly types
                            convertMap(it as Map<String, *>)
                        }
                    }

                    // An enum property becomes its constant name, so a value RUNNING turns into
                    // the string "RUNNING".
                    it.returnType.isSubtypeOf(
                        Enum::class.createType(
                            listOf(KTypeProjection.STAR), nullable = true
                        )
                    ) -> {
                        (it.getter.call(this) as? Enum<*>)?.name
                    }

                    it.returnType.isSubtypeOf(
                        Collection::class.createType(
                            listOf(KTypeProjection.STAR), nullable = true
                        )
                    ) -> {
                        (it.getter.call(this) as? Collection<*>)?.let { // Convert items of list into json friendly types
                            convertCollection(it)
                        }
                    }

                    else -> it.getter.call(this)
                }
            })
    }

    /**
     * Keys stay as they are and null values are kept, unlike in convertCollection.
     */
    private fun convertMap(map: Map<String, *>): Map<String, Any?> {
        return map.mapValues { entry ->
            when (entry.value) {
                is MapConvertible -> (entry.value as MapConvertible).toMap()
                is Enum<*> -> (entry.value as Enum<*>).name
                is Collection<*> -> convertCollection(entry.value as Collection<*>)
                is Map<*, *> -> convertMap(entry.value as Map<String, *>)
                else -> entry.value
            }
        }
    }

    private fun convertCollection(
        collection: Collection<*>
    ): Collection<Any> {
        // mapNotNull drops null items, so a list of null and an enum X becomes a list holding just
        // "X". Every result is a List, whatever kind of collection came in.
        return collection.mapNotNull { item ->
            when (item) {
                is MapConvertible -> item.toMap()
                is Enum<*> -> item.name
                is Collection<*> -> convertCollection(item)
                is Map<*, *> -> convertMap(item as Map<String, *>)
                else -> item
            }
        }
    }
}
