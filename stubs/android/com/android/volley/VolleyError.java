// Stand-in for Volley VolleyError: a request failure, optionally carrying the HTTP response.
package com.android.volley;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(String message) { super(message); networkResponse = null; }

    public VolleyError(Throwable cause) { super(cause); networkResponse = null; }

    public VolleyError(NetworkResponse response) { networkResponse = response; }
}
