/*
 * Converts JSON between android.util streams and plain Kotlin values through a companion of
 * paired, mutually recursive helpers. Reading turns objects into insertion-ordered maps, arrays
 * into lists and every number into a Double. Writing walks maps, lists and Java arrays back out
 * and turns any other value into its string form. The reader or writer must sit where a value
 * starts.
 */
package app.core.http

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.lang.reflect.Array

class JsonOptions(val lenient: Boolean, val strict: Boolean) {

    companion object JsonConverter {
        fun readObject(reader: JsonReader): Map<String, Any?> {
            // LinkedHashMap keeps keys in document order; a repeated name keeps its first position
            // but takes its last value.
            val map = LinkedHashMap<String, Any?>()

            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val value = readValue(reader)
                map[name] = value
            }
            reader.endObject()

            return map
        }

        fun readValue(reader: JsonReader): Any? {
            // Peeks without consuming, then each branch consumes exactly one whole value, so the
            // loops in readObject and the array branch stay aligned on the next name or element.
            return when (val token = reader.peek()) {
                JsonToken.BEGIN_OBJECT -> {
                    readObject(reader)
                }

                JsonToken.BEGIN_ARRAY -> {
                    val array = arrayListOf<Any?>()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        array.add(readValue(reader))
                    }
                    reader.endArray()
                    array
                }

                JsonToken.BOOLEAN -> reader.nextBoolean()

                JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }

                // Every number becomes a Double, so 3 reads back as 3.0 and integers above 2^53
                // lose precision.
                JsonToken.NUMBER -> reader.nextDouble()

                JsonToken.STRING -> reader.nextString()

                else -> throw IllegalStateException("Invalid token $token")
            }
        }

        /**
         * Keys go out in the map's own iteration order, so a map produced by readObject is written
         * back in its original order.
         */
        fun writeMap(map: Map<String, Any?>, writer: JsonWriter) {
            writer.beginObject()

            val entries = map.entries

            for ((key, value) in entries) {
                writer.name(key)
                writeValue(value, writer)
            }

            writer.endObject()
        }

        fun writeValue(o: Any?, writer: JsonWriter) {
            when {
                o == null -> writer.nullValue() // Represent null as a JSON null value

                o is Number -> writer.value(o)

                o is Boolean -> writer.value(o)

                o is List<*> -> {
                    writer.beginArray()
                    o.forEach { item -> writeValue(item, writer) }
                    writer.endArray()
                }

                // Nested maps are written as JSON objects; the cast assumes their keys are
                // strings.
                o is Map<*, *> -> {
                    @Suppress("UNCHECKED_CAST")
                    writeMap( map = o as Map<String, Any?>, writer = writer)
                }

                // Covers Java arrays, including primitive ones such as IntArray, which are not
                // Lists; reflection returns each element boxed, so an IntArray of 1 and 2 is
                // written as [1,2].
                o.javaClass.isArray -> {
                    writer.beginArray()
                    val len = Array.getLength(o)
                    (0 until len).forEach { i -> writeValue(Array.get(o, i), writer) }
                    writer.endArray()
                }

                else -> writer.value(o.toString()) // Convert all other types to string
            }
        }
    }
}
