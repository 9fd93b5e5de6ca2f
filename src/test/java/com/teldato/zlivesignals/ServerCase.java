package com.teldato.zlivesignals;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StartApp;

/**
 * Runs a server on this machine that the app's requests reach (the volley.server setting): each
 * path, or path#oper, answers with the text put in `answers` (404 when none or empty), and every request
 * is kept in `sent`.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {

    /**
     * One parsed request: its path without the query, its first Cookie header or null, and its
     * parameters from a JSON body, a form body and the query.
     */
    protected static final class Sent {
        final String path;
        final String cookie;
        final Map<String, String> params = new HashMap<>();

        Sent(HttpExchange exchange) throws IOException, JSONException {
            path = exchange.getRequestURI().getPath();
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // For a JSON object body, each top-level value is stored through toString, so nested
            // objects become their JSON text; the body is then cleared so that only the query is
            // parsed as pairs.
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.get(key).toString());
                }
                body = "";
            }
            // Form pairs are split on "&" and on the first "="; pairs without "=" are dropped,
            // including the "null" added when there is no query. Later keys overwrite earlier
            // ones, and only values are URL-decoded: "number=4242+4242" gives "4242 4242".
            for (String pair : (body + "&" + exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Keys are a path or "path#oper"; ConcurrentHashMap rejects null values, so remove an entry
     * instead of storing null.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    protected final List<Sent> sent = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // testPurchase is a static, so it is cleared to keep a purchase set by one test from
        // reaching the next.
        BillingClient.testPurchase = null;
        // Port 0 asks the system for any free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves requests off the main looper, so the app's network calls do not
        // block on a test that is idling.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                Sent request = new Sent(exchange);
                sent.add(request);
                // The "path#oper" entry wins over the plain path: oper "cancel" on
                // /ajax/zlive_google_actions.php looks up "/ajax/zlive_google_actions.php#cancel"
                // first. With no oper, the key ends in "#null".
                String answer = answers.getOrDefault(request.path + "#" + request.params.get("oper"), answers.get(request.path));
                byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=s1; path=/");
                // A missing or empty answer gives 404 with no body (length -1); otherwise 200 with
                // the exact byte length. Every reply sets a PHPSESSID cookie.
                exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } catch (JSONException e) {
                // A body that starts with "{" but is not valid JSON gets 400 and is not recorded,
                // since Sent threw before it was added.
                exchange.sendResponseHeaders(400, -1);
            }
            exchange.close();
        });
        server.start();
        // The real port is read back because 0 was requested.
        System.setProperty("volley.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The last request sent to `path`, or null. */
    protected Sent lastSent(String path) {
        Sent last = null;
        // The whole list is scanned so that the latest match wins.
        for (Sent request : sent) if (request.path.equals(path)) last = request;
        return last;
    }

    /** Runs the main looper until `done` holds, letting answers from the server arrive. */
    protected static void idleUntil(BooleanSupplier done) {
        // Up to 500 rounds with 20 ms sleeps, roughly ten seconds plus idle time, before the test
        // fails. The looper runs before each check so that posted callbacks run first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting");
    }

    protected static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the same file the tests read and write.
        return RuntimeEnvironment.getApplication().getSharedPreferences("ZConfig", 0);
    }

    protected static String texts(View view) {
        return StartApp.texts(view);
    }

    /** The app's local broadcasts from now on. */
    protected static List<Intent> events() {
        List<Intent> events = new CopyOnWriteArrayList<>();
        // LocalBroadcastManager delivers on the main looper, so intents appear only after it has
        // been idled. Only the CUSTOM_EVENT action is collected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("com.teldato.zlivesignals.CUSTOM_EVENT"));
        return events;
    }
}
