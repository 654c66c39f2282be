/*
 * Carries all one HTTP call needs; only url, method, body and user agent lack defaults, and both
 * timeouts default to thirty seconds.
 */
package app.core.http

import java.net.Proxy
import java.net.URL

class HttpRequest(
    val url: URL,
    val method: String,
    val body: String?,
    val userAgent: String,
    val headers: Map<String, String> = mapOf(),
    val proxy: Proxy? = null,
    val gzipEnabled: Boolean = false,
    val connectTimeout: Int = 30000, // Milliseconds
    val readTimeout: Int = 30000, // Milliseconds
)
