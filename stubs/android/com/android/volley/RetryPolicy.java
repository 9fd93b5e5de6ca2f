// Stand-in for Volley RetryPolicy: timeout and retry bookkeeping for a request.
package com.android.volley;

public interface RetryPolicy {
    int getCurrentTimeout();

    void retry(VolleyError error) throws VolleyError;
}
