/*
 * Returns a copy of a map with a trimmed string stored under one fixed decrypted key, keeping any
 * value already present under that key.
 */
package app.translation.channel;

import java.util.LinkedHashMap;
import java.util.Map;

import app.crypto2.StringFogHolder;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public abstract class ExtraDataMerger {
    public static final Map<String, Object> putIfAbsentTrimmed(String traceId, Map<String, ?> map) {
        CharSequence trim;
        if (traceId != null && (trim = StringsKt.trim(traceId).toString()) != null) {
            // Blank input such as "  " trims to empty and falls through, so the original map,
            // possibly null, is returned unchanged.
            if (!(trim.length() > 0)) {
                trim = null;
            }
            if (trim != null) {
                Map mutableMap;
                // A non-null map is copied first, so the caller's map is not changed. A null map
                // starts a new, empty LinkedHashMap.
                if (map == null || (mutableMap = MapsKt.toMutableMap(map)) == null) {
                    mutableMap = new LinkedHashMap();
                }
                mutableMap.putIfAbsent(StringFogHolder.impl.decrypt(new byte[]{-81, -63, -48, 51, 114, -19, -112, 118}, new byte[]{-37, -77, -79, 80, 23, -78, -7, 18}), trim);
                return mutableMap;
            }
        }
        return (Map) map;
    }
}
