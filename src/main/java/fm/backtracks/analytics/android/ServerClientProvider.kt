/*
 * Builds a server client from the analytics configuration on each call. It falls back to the
 * default user agent when none is configured, and passes the request headers and retry limit
 * through.
 */
package fm.backtracks.analytics.android

import app.core.http.ServerClient

/**
 * Default ServerClient provider.
 *
 * @param analytics The analytics object to use
 */
internal class ServerClientProvider(private val analytics: BacktracksAnalytics) : () -> ServerClient {

    override fun invoke(): ServerClient {
        val useragent = analytics.configuration.userAgent ?: analytics.getDefaultUserAgent()
        return ServerClient(
            userAgent = useragent,
            headers = analytics.configuration.requestHeaders,
            maxRetries = analytics.configuration.maxEventSubmissionRetries
        )
    }

}
