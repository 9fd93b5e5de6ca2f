// Stand-in for Volley NetworkResponse: status, body bytes and headers of an HTTP response.
package com.android.volley;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lacks Volley's notModified and networkTimeMs fields.
 */
public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final List<Header> allHeaders;

    public NetworkResponse(int statusCode, byte[] data, List<Header> allHeaders) {
        this.statusCode = statusCode;
        this.data = data;
        this.allHeaders = allHeaders == null ? Collections.emptyList() : Collections.unmodifiableList(allHeaders);
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Header h : this.allHeaders) map.put(h.getName(), h.getValue());
        this.headers = Collections.unmodifiableMap(map);
    }
}
