// Stand-in for androidx LocalBroadcastManager: in-process broadcasts delivered on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
    private static final Map<Context, LocalBroadcastManager> INSTANCES = new HashMap<>();

    private static final class Rec {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;
        Rec(BroadcastReceiver r, IntentFilter f) { receiver = r; filter = f; }
    }

    private final Context app;
    private final List<Rec> recs = new ArrayList<>();

    private LocalBroadcastManager(Context app) { this.app = app; }

    /**
     * Kept per application context here; the library holds a single instance for the whole
     * process.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(app, LocalBroadcastManager::new);
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (recs) { recs.add(new Rec(receiver, filter)); }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (recs) {
            recs.removeIf(r -> {
                if (r.receiver != receiver) return false;
                r.dead = true;
                return true;
            });
        }
    }

    public boolean sendBroadcast(Intent intent) {
        String type = intent.resolveTypeIfNeeded(app.getContentResolver());
        List<Rec> hits = new ArrayList<>();
        synchronized (recs) {
            for (Rec r : recs) {
                // Delivers a receiver once per broadcast even if several of its filters match; the
                // library delivers each matching registration.
                boolean seen = hits.stream().anyMatch(h -> h.receiver == r.receiver);
                if (!seen && r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) hits.add(r);
            }
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Rec r : hits) main.post(() -> { if (!r.dead) r.receiver.onReceive(app, intent); });
        return !hits.isEmpty();
    }
}
