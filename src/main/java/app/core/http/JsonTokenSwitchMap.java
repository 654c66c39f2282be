/*
 * Builds, once at class load, a table that turns each JsonToken's ordinal into a case number from
 * 1 to 6 for switching over token types.
 */
package app.core.http;

import android.util.JsonToken;

public final class JsonTokenSwitchMap
{

    // Case index for each JsonToken, used when switching over token types.
    public static final int[] $SwitchMap$android$util$JsonToken;

    static
    {
        // The size comes from values().length, so any token's ordinal is a valid index. Tokens not
        // listed below keep the default 0.
        int[] map = new int[JsonToken.values().length];
        $SwitchMap$android$util$JsonToken = map;
        map[JsonToken.BEGIN_OBJECT.ordinal()] = 1;
        map[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        map[JsonToken.BOOLEAN.ordinal()] = 3;
        map[JsonToken.NULL.ordinal()] = 4;
        map[JsonToken.NUMBER.ordinal()] = 5;
        map[JsonToken.STRING.ordinal()] = 6;
    }

    public JsonTokenSwitchMap()
    {
    }
}
