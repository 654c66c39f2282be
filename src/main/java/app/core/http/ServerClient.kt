/*
 * Turns a non-empty list of events that share an identifier, upload URL and gzip setting into one
 * JSON POST. The POST is sent through an HttpConnector built with the given retry limit.
 * Client-wide headers are merged with the first event's request headers. The body is assembled by
 * hand from each event's ready-made JSON, and a result that is not a success becomes a
 * BatchUploadException.
 */
package app.core.http

import android.text.TextUtils
import fm.backtracks.analytics.android.data.Event
import fm.backtracks.analytics.android.log.Logger
import java.net.URL

class ServerClient(
    var userAgent: String,
    var headers: Map<String, String>?,
    maxRetries: Int
) {

    val connector = HttpConnector(maxRetries)

    fun sendBatch(events: List<Event>): HttpResult {
        require(events.isNotEmpty()) { "Cannot send an empty list of Events." }

        // A distinct count other than 1 means at least two values differ; ids A, A, B give 2
        // distinct values, so the batch is rejected.
        val anyKeyIsDifferent = events.map { e -> e.opaId }.distinct().size != 1
        require(!anyKeyIsDifferent) { "Events with different 'opaIdentifier's cannot be sent in a batch together." }

        val anyUploadUrlIsDifferent = events.map { e -> e.uploadUrl }.distinct().size != 1
        require(!anyUploadUrlIsDifferent) { "Events with different 'uploadUrl's cannot be sent in a batch together." }

        val anyGZipSettingIsDifferent = events.map { e -> e.gZipEnabled }.distinct().size != 1
        require(!anyGZipSettingIsDifferent) { "Events with different 'gZipEnabled's cannot be sent in a batch together." }

        val url = URL(events.first().uploadUrl)
        val opaIdentifier = events.first().opaId
        val writeKey = events.first().writeKey
        // A null write key goes out as a JSON null, not as the quoted text "null".
        val writeKeyString = if (writeKey == null) "null" else "\"$writeKey\""
        // Each event's json is spliced in unescaped, so it must already be valid JSON text.
        val data = TextUtils.join(",", events.map { e -> e.json })
        val json = "{" +
                "\"key\": \"$opaIdentifier\", " +
                "\"writeKey\": $writeKeyString, " +
                "\"data\": [$data]" +
                "}"

        // With map plus, a header name set both on the client and on the first event takes the
        // event's value.
        val headers = (this.headers ?: mapOf()) + (events.first().requestHeaders ?: mapOf())

        Logger.instance.debug("[ServerClient]: Sending JSON to server: $json")

        val response = connector.execute(
            HttpRequest(
                url = url,
                method = "POST",
                body = json,
                userAgent = this.userAgent,
                headers = headers,
                proxy = null,
                gzipEnabled = events.first().gZipEnabled
            ),
            0,
            null
        )

        Logger.instance.debug("[ServerClient]: response from server: ${response.statusCode} -> ${response.message}")

        if (response.isSuccess) {
            return response
        } else {
            throw BatchUploadException(response)
        }
    }
}
