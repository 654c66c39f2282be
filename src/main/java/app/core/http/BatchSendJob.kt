/*
 * Sends its fixed list of events as one batch through the given client.
 */
package app.core.http

import fm.backtracks.analytics.android.data.Event

class BatchSendJob(
    private val client: ServerClient,
    private val events: List<Event>
) {

    fun run(): HttpResult {
        return client.sendBatch(events)
    }
}
