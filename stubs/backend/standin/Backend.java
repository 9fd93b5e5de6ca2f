/*
 * Stand-in for the app's backend (a sign-in and feed service), NOT the real server.
 * It fakes just enough of the API for the app: accounts and sessions live in memory only, and the
 * feed and the polled possible bets come from two JSON files read at start.
 * JSON goes through org.json (Android's, from android-all on the test class path).
 * Run: mvn -q test -Dtest=StartApp starts it with the app; see the README.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backend {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern SESSION = Pattern.compile("PHPSESSID=([A-Za-z0-9]+)");
    // The app reads the cancel end date as EST, a fixed UTC-5.
    private static final DateTimeFormatter EST =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.ofHours(-5));
    private static final String EXISTS = "User already exists. Please, sign in";

    /** kind is "card" (stripe) or "google"; the subscription is active while now < endsAt. */
    private static final class Account {
        final int id;
        final String userName, password;
        volatile String kind, purchaseToken = "";
        volatile long endsAt = Long.MAX_VALUE;

        Account(int id, String userName, String password, String kind) {
            this.id = id; this.userName = userName; this.password = password; this.kind = kind;
        }
        boolean active() { return System.currentTimeMillis() < endsAt; }
        boolean google() { return kind.equals("google"); }
        String link() { return google() ? "" : "https://service.example/vipclub/subscription.php?u=" + id; }
        void end() { endsAt = Math.min(endsAt, System.currentTimeMillis()); }
    }

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final JSONArray sports, items, possibleBets;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by lowercased email
    private final Map<String, Account> sessions = new ConcurrentHashMap<>(); // by PHPSESSID
    private final AtomicInteger nextId = new AtomicInteger(1001);
    private final SecureRandom random = new SecureRandom();

    private Backend(int port, Path feedFile, Path possibleBetsFile) throws IOException {
        try {
            JSONObject feed = new JSONObject(Files.readString(feedFile));
            sports = feed.getJSONArray("sports");
            items = feed.getJSONArray("items");
            possibleBets = new JSONArray(Files.readString(possibleBetsFile));
        } catch (JSONException e) {
            throw new IllegalArgumentException(feedFile + " or " + possibleBetsFile + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static Backend start(int port, Path feedFile, Path possibleBetsFile) {
        try {
            return new Backend(port, feedFile, possibleBetsFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Path.of(args.length > 1 ? args[1] : "stubs/data/feed.json"),
                Path.of(args.length > 2 ? args[2] : "stubs/data/possible_bets.json"));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + b.port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, Object> p;
            try {
                p = params(ex);
            } catch (JSONException e) {
                send(ex, 400, JSON, obj("error", 1, "msg", "Bad request: " + e.getMessage()).toString());
                return;
            }
            Object reply = switch (path) {
                case "/vipclub/do_login.php" -> login(ex, p);
                case "/vipclub/zlive_android_app.php" -> feed(ex, p);
                case "/vipclub/ajax/forgot_password_app.php" -> forgot(p);
                case "/ajax/zlive_stripe_reg_ajax.php" -> register(p, false);
                case "/ajax/zlive_google_reg_ajax.php" -> register(p, true);
                case "/ajax/app_unsubscribe.php" -> unsubscribe(p);
                case "/ajax/zlive_google_actions.php" -> googleAction(p);
                case "/ajax/zlive_subscription_ajax.php" -> cancelBySession(ex, p);
                case "/" -> p.containsKey("identifier") ? possibleBets : null; // realtime poll
                default -> null;
            };
            if (reply != null) send(ex, 200, JSON, reply.toString());
            else if (path.endsWith(".php") || path.endsWith(".html")) send(ex, 200, "text/html; charset=UTF-8", page(path));
            else send(ex, 404, JSON, obj("error", 1, "msg", "Not found: " + path).toString());
        }
    }

    private Object login(HttpExchange ex, Map<String, Object> p) {
        Account a = accounts.get(key(s(p, "emailaddress")));
        if (a == null || !a.password.equals(s(p, "password")))
            return obj("success", 0, "msg", "Wrong email or password", "sub_google", 0, "sub_direct", 0);
        int g = a.google() ? 1 : 0;
        if (!a.active())
            return obj("success", 0, "error", g == 1 ? 2 : 3, "msg",
                    "Your subscription has ended. Please renew it to keep following the live bets.",
                    "sub_google", g, "sub_stripe", 1 - g);
        byte[] raw = new byte[16];
        random.nextBytes(raw);
        String sid = HexFormat.of().formatHex(raw);
        sessions.put(sid, a);
        ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        return obj("success", 1, "userName", a.userName, "sub_google", g, "sub_direct", 1 - g, "sub_direct_link", a.link());
    }

    private Object feed(HttpExchange ex, Map<String, Object> p) {
        String oper = s(p, "oper"), sport = s(p, "sport");
        if (oper.equals("4")) return obj("sports", sports);
        if (!oper.equals("1")) return obj("error", 1, "msg", "Unknown oper");
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.length(); i++)
            if (sport.isEmpty() || sport.equals(items.optJSONObject(i).optString("sport"))) data.put(items.opt(i));
        Account a = sessionAccount(ex);
        return obj("is_logged_in", a != null && a.active() ? 1 : 0, "data", data);
    }

    private Object forgot(Map<String, Object> p) {
        String email = s(p, "email").trim();
        return accounts.containsKey(key(email)) ? obj("error", "0", "msg", "A new password was sent to " + email)
                : obj("error", "1", "msg", "No account with this email");
    }

    private Object register(Map<String, Object> p, boolean google) {
        String stage = s(p, "stage"), email = s(p, "email").trim(), token = s(p, "purchaseToken");
        Account old = accounts.get(key(email));
        if (stage.equals("1")) {
            List<String> errors = check(p, !google, true);
            int code = !errors.isEmpty() ? 1 : old == null ? 0 : old.active() ? 4 : 5;
            if (code == 4) errors = List.of(EXISTS);
            if (code == 5) errors = List.of("Your subscription has ended. Please sign in to renew it");
            return obj("error", code, "user_exists", code >= 4 ? 1 : 0, "user_banned", 0, "error_msg", errors);
        }
        if (!stage.equals("2")) return fail(List.of("Unknown stage"));
        if (google && old != null) { // renewal from LoginActivity.subscribeAgain
            List<String> errors = purchaseErrors(p);
            if (!old.password.equals(s(p, "p1"))) errors = List.of("Wrong email or password");
            else if (old.endsAt == Long.MAX_VALUE) errors = List.of(EXISTS);
            if (!errors.isEmpty()) return fail(errors);
            old.kind = "google";
            old.purchaseToken = token;
            old.endsAt = Long.MAX_VALUE;
            return obj("error", 0, "msg", "Your subscription is renewed. Please sign in");
        }
        List<String> errors = check(p, !google, !google); // the google stage 2 carries no p2
        if (google) errors.addAll(purchaseErrors(p));
        if (old != null) errors.add(EXISTS);
        if (!errors.isEmpty()) return fail(errors);
        Account a = new Account(nextId.getAndIncrement(), s(p, "firstname").trim() + " " + s(p, "lastname").trim(),
                s(p, "p1"), google ? "google" : "card");
        a.purchaseToken = google ? token : "";
        if (accounts.putIfAbsent(key(email), a) != null) return fail(List.of(EXISTS));
        String done = "Subscription is successfully created. Please sign in";
        return google ? obj("error", 0, "msg", done) : obj("error", 0, "msg", done, "sub_direct_link", a.link());
    }

    private Object unsubscribe(Map<String, Object> p) {
        Account a = accounts.get(key(s(p, "email")));
        if (a == null || !a.password.equals(s(p, "pswd"))) return obj("msg", "Wrong email or password");
        a.end();
        return obj("msg", "Your subscription was cancelled");
    }

    private Object googleAction(Map<String, Object> p) {
        String token = s(p, "purchaseToken"), oper = s(p, "oper");
        Account a = token.isEmpty() ? null
                : accounts.values().stream().filter(x -> token.equals(x.purchaseToken)).findFirst().orElse(null);
        if (a == null) return obj("msg", "No subscription found for this purchase.");
        if (oper.equals("revoke")) {
            a.end();
            return obj("msg", "Your subscription is revoked.");
        }
        if (!oper.equals("cancel")) return obj("msg", "Unknown operation.");
        a.endsAt = Math.min(a.endsAt, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7));
        return obj("msg", "Your subscription is cancelled. You have access until ",
                "date", EST.format(Instant.ofEpochMilli(a.endsAt)));
    }

    private Object cancelBySession(HttpExchange ex, Map<String, Object> p) {
        Account a = sessionAccount(ex);
        if (a == null) return obj("error", "1", "error_msg", "Please sign in first");
        if (!s(p, "oper").equals("1")) return obj("error", "1", "error_msg", "Unknown operation");
        a.end();
        return obj("error", "0", "msg", "Your subscription was cancelled");
    }

    private static String page(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.(php|html)$", "");
        String title = switch (name) {
            case "stat" -> "Statistics";
            case "privacy-zapp" -> "Privacy Policy";
            case "" -> "Page";
            default -> Character.toUpperCase(name.charAt(0)) + name.substring(1).replaceAll("[^A-Za-z0-9]", " ");
        };
        String body = "<p>Stand-in page.</p>";
        if (name.equals("settings")) // $ stands in for the jQuery call the app makes after a cancel
            body = "<script>function $(s){return{hide:()=>document.querySelector(s).style.display='none'}}</script>\n"
                    + button("Android.onSubmitClick(1)", "Show unconfirmed bets") + button("Android.onSubmitClick(0)", "Hide unconfirmed bets")
                    + button("btnUnsubscribe.performClick('1')", "Cancel card subscription").replace("<p>", "<p id=\"sCancel\">")
                    + button("Android.onRestartSubscription()", "Restart Google subscription")
                    + button("Android.onCancelSubscription()", "Cancel Google subscription")
                    + button("Android.onRevokeSubscription()", "Revoke Google subscription");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n" + body + "</body></html>\n";
    }

    private static String button(String onclick, String label) {
        return "<p><button onclick=\"" + onclick + "\">" + label + "</button></p>\n";
    }

    // ---- helpers ----

    /** The app sends back whatever it kept of Set-Cookie, so the session id is searched for anywhere. */
    private Account sessionAccount(HttpExchange ex) {
        Matcher m = SESSION.matcher(String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())));
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private static List<String> check(Map<String, Object> p, boolean card, boolean confirm) {
        List<String> e = new ArrayList<>();
        if (s(p, "firstname").trim().length() < 3) e.add("First name must be at least 3 characters");
        if (s(p, "lastname").trim().isEmpty()) e.add("Last name is required");
        if (!EMAIL.matcher(s(p, "email").trim()).matches()) e.add("Please enter a valid email");
        if (s(p, "p1").length() < 8) e.add("Password must be at least 8 characters");
        if (confirm && !s(p, "p1").equals(s(p, "p2"))) e.add("Passwords do not match");
        if (card && s(p, "number").length() != 19) e.add("Card number is invalid");
        if (card && s(p, "expire").length() < 4) e.add("Card expiry date is invalid");
        if (card && s(p, "code").length() != 3) e.add("Card security code is invalid");
        return e;
    }

    private static List<String> purchaseErrors(Map<String, Object> p) {
        List<String> e = new ArrayList<>();
        for (String f : List.of("packageName", "subscriptionId", "purchaseToken"))
            if (s(p, f).isEmpty()) e.add("Missing purchase data: " + f);
        return e;
    }

    private static JSONObject fail(List<String> errors) {
        return obj("error", 1, "msg", errors.get(0), "error_msg", errors);
    }

    private static String key(String email) { return email.trim().toLowerCase(Locale.ROOT); }

    private static String s(Map<String, Object> p, String k) { return Objects.toString(p.get(k), ""); }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2)
                o.put((String) kv[i], kv[i + 1] instanceof Collection<?> c ? new JSONArray(c) : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Query parameters plus the body, read as a JSON object or as an urlencoded form. */
    private static Map<String, Object> params(HttpExchange ex) throws IOException, JSONException {
        Map<String, Object> p = new HashMap<>(form(ex.getRequestURI().getRawQuery()));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (!type.contains("json") && !body.startsWith("{")) p.putAll(form(body));
        else if (!body.isEmpty()) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String k = keys.next();
                p.put(k, json.get(k));
            }
        }
        return p;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty())
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
