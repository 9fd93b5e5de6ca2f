// Stand-in for Volley RequestQueue: runs each request over HttpURLConnection on a daemon pool, delivers on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "volley-network");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean stopped;

    public <T> Request<T> add(Request<T> request) {
        // Runs at once on the pool without a cache lookup; the library's queue serves cached
        // replies and uses a fixed set of dispatcher threads.
        if (!stopped) POOL.execute(() -> run(request));
        return request;
    }

    /** Takes no more requests; those already sent still deliver. */
    public void stop() {
        stopped = true;
    }

    private static <T> void run(Request<T> req) {
        Response<T> res;
        try {
            res = req.parseNetworkResponse(perform(req));
            if (res == null) res = Response.error(new VolleyError("null response"));
        } catch (VolleyError e) {
            res = Response.error(e);
        } catch (Exception e) {
            res = Response.error(new VolleyError(e));
        }
        Response<T> out = res;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (out.isSuccess()) req.deliverResponse(out.result);
            else req.deliverError(out.error);
        });
    }

    private static NetworkResponse perform(Request<?> req) throws VolleyError {
        while (true) {
            try {
                return attempt(req);
            } catch (SocketTimeoutException e) {
                // An exhausted timeout ends as a plain VolleyError, where the library gives
                // TimeoutError.
                req.getRetryPolicy().retry(new VolleyError(e));
            } catch (IOException e) {
                throw new VolleyError(e);
            }
        }
    }

    private static NetworkResponse attempt(Request<?> req) throws IOException, VolleyError {
        HttpURLConnection c = (HttpURLConnection) new URL(target(req.getUrl())).openConnection();
        try {
            int timeout = req.getRetryPolicy().getCurrentTimeout();
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setUseCaches(false);
            c.setDoInput(true);
            boolean post = req.getMethod() == Request.Method.POST;
            c.setRequestMethod(post ? "POST" : "GET");
            Map<String, String> headers = req.getHeaders();
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            byte[] body = post ? req.getBody() : null;
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", req.getBodyContentType());
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int status = c.getResponseCode();
            if (status == -1) throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            byte[] data;
            try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
                data = in == null ? new byte[0] : in.readAllBytes();
            }
            List<Header> all = new ArrayList<>();
            for (int i = 0; ; i++) {
                String key = c.getHeaderFieldKey(i), value = c.getHeaderField(i);
                if (key == null && value == null) break;
                // Names are re-cased, so content-type becomes Content-Type; the library keeps them
                // as sent.
                if (key != null) all.add(new Header(canonical(key), value));
            }
            NetworkResponse response = new NetworkResponse(status, data, all);
            // Every status of 400 or more fails as a plain VolleyError with no retry; the library
            // raises subclasses such as ServerError.
            if (status >= 400) throw new VolleyError(response);
            return response;
        } finally {
            c.disconnect();
        }
    }

    /** Rewrites the URL onto the scheme/host/port of system property volley.server, if set. */
    private static String target(String url) throws IOException {
        String server = System.getProperty("volley.server");
        if (server == null || server.isEmpty()) return url;
        URL s = new URL(server);
        String file = new URL(url).getFile();
        if (!file.startsWith("/")) file = "/" + file;
        return new URL(s.getProtocol(), s.getHost(), s.getPort(), file).toString();
    }

    private static String canonical(String name) {
        String[] words = name.split("-", -1);
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            if (!w.isEmpty()) words[i] = w.substring(0, 1).toUpperCase(Locale.ROOT) + w.substring(1).toLowerCase(Locale.ROOT);
        }
        return String.join("-", words);
    }
}
