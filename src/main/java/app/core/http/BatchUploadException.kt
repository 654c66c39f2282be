/*
 * Builds an error whose message depends on whether the failed response was too large.
 */
package app.core.http

class BatchUploadException(response: HttpResult) : Throwable(
    if (response.isPayloadTooLarge()) {
        "Payload is too large, batch size has exceeded server's limit for batch size."
    } else {
        "A HTTP error occurred."
    }
)
