package app.core.http

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.util.zip.GZIPOutputStream

class HttpConnector(
    var maxRetries: Int,
) {

    /**
     * Retries recursively while the status is a server error (500 to 599), until attempt reaches
     * maxRetries, then returns the last result. With maxRetries 3, at most three requests are
     * made. A client error such as 400 or 413 is returned at once, as resending it gives the same.
     */
    fun execute(
        request: HttpRequest,
        attempt: Int,
        previous: HttpResult?
    ): HttpResult {
        // Throwing is reached only on the first call when maxRetries is 0 or less.
        if (attempt >= maxRetries) {
            if(previous != null){
                return previous
            }else{
                throw IllegalArgumentException("Max retrial needs to be at least 1")
            }
        }
        val url = request.url

        val connection = if (request.proxy != null) {
            url.openConnection(request.proxy) as HttpURLConnection
        } else {
            url.openConnection() as HttpURLConnection
        }

        connection.apply {
            connectTimeout = request.connectTimeout
            readTimeout = request.readTimeout
            requestMethod = request.method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", request.userAgent)
            // Custom headers are set after the defaults, so they can override Accept and
            // User-Agent.
            for (h in request.headers) {
                setRequestProperty(h.key, h.value)
            }
        }

        // HttpURLConnection turns a GET with output into a POST, so a body is refused for these
        // methods.
        if (request.body != null) {
            if (request.method == "GET" || request.method == "DELETE") {
                throw IllegalStateException("Trying to send a GET request with a request body, which would result in sending a POST.")
            }

            connection.apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")

                val stream: OutputStream = if (request.gzipEnabled) {
                    setRequestProperty("Content-Encoding", "gzip")
                    GZIPOutputStream(outputStream)
                } else {
                    outputStream
                }
                // Closing the writer also closes the gzip stream, which writes its trailer before
                // the response is read.
                BufferedWriter(OutputStreamWriter(stream, "UTF-8")).use { writer ->
                    writer.write(request.body)
                }
            }
        } else {
            connection.connect()
        }

        // Reading the code first fetches the response, which errorStream needs on the JVM.
        val responseCode = connection.responseCode

        // errorStream is non-null only for an error response, so the body is read from whichever
        // stream applies.
        val inputStream = connection.errorStream ?: connection.inputStream
        val message = inputStream?.use {
            BufferedReader(InputStreamReader(it)).readText()
        }

        val result = HttpResult(responseCode, message)

        return if (responseCode in 500..599) {
            execute(request, attempt + 1, result)
        } else {
            result
        }
    }
}
