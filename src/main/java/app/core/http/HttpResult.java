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
        boolean flag;
        boolean flag1;
        this.statusCode = statusCode;
        this.message = message;
        // Any code from 200 to 299 counts as success, so 204 gives true and 300 gives false.
        if(200 <= statusCode && statusCode <= 299)
            flag = true;
        else
            flag = false;
        isSuccess = flag;
        // Only 413 sets this, and a 413 is never also a success.
        if(statusCode == 413)
            flag1 = true;
        else
            flag1 = false;
        isTooLarge = flag1;
    }
}
