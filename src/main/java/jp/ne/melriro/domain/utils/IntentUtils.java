package jp.ne.melriro.domain.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for intents and URIs.
 */
public class IntentUtils {

    private IntentUtils() {}

    /**
     * Query parameters of a URI, decoded, with the first value of each name.
     *
     * @param uri URI
     * @return name -> value; null for an opaque URI such as "mailto:a@b", which has no query
     */
    public static Map<String, String> parseUriParameters(Uri uri) {
        if (uri.isOpaque()) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }
}
