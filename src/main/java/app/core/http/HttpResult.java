/*
 * Wraps an HTTP status code and an optional message. The constructor fixes both flags once:
 * success for any 2xx code, too-large for status 413 only.
 */
package app.core.http;

import org.jetbrains.annotations.Nullable;

public final class HttpResult
{

    public final boolean isPayloadTooLarge()
    {
        return isTooLarge;
    }

    public final boolean isSuccess;
    public final boolean isTooLarge;
    @Nullable
    public final String message;
    public final int statusCode;

    public HttpResult(int statusCode, @Nullable String message)
    {
        this.statusCode = statusCode;
        this.message = message;
        // Bounds are inclusive, so 200 and 299 count as success but 199 and 300 do not.
        isSuccess = 200 <= statusCode && statusCode <= 299;
        isTooLarge = statusCode == 413;
    }
}
