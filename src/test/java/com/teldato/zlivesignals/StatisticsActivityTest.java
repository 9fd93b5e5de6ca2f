/*
 * Tests StatisticsActivity, a screen that loads a page into a WebView by POST, with a shadow that
 * keeps the posted address and body. Tests call the page's JavaScript bridges through reflection,
 * confirm the dialogs those calls open, then check requests to the ServerCase server, local
 * broadcasts collected in events, and started activities. events is recreated before each test, so
 * indexes such as events.get(0) count only that test's broadcasts.
 */
package com.teldato.zlivesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * This shadow takes the place of WebView's for every test in the class, which is what lets web()
 * cast to PostingWebView.
 */
@Config(shadows = StatisticsActivityTest.PostingWebView.class)
public class StatisticsActivityTest extends ServerCase {
    static final String SETTINGS = "https://signals.example/vipclub/zlive_app/settings.php";

    /** Keeps what the page was posted, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String url;
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            // The bytes are decoded with the platform charset, and each call replaces the last url
            // and body.
            this.posted = new String(postData);
        }
    }

    private List<Intent> events;

    @Before
    public void listen() {
        events = events();
    }

    private static StatisticsActivity start(Intent intent) {
        StatisticsActivity page = Robolectric.buildActivity(StatisticsActivity.class, intent).setup().get();
        // Setup has already posted by now, so a token set before start is still in the body;
        // clearing it afterwards means later steps see no token unless they set one.
        IAPHelper.Companion.getInstance(page).setPurchaseToken("");
        return page;
    }

    private static PostingWebView web(StatisticsActivity page) {
        return Shadow.extract(page.findViewById(R.id.webview));
    }

    /** Calls what the page's script calls: `name.method(args)`. */
    private static void script(StatisticsActivity page, String name, String method, Object... args) throws Exception {
        // getJavascriptInterface gives null for a name the page did not add, which would make the
        // loop throw.
        Object bridge = web(page).getJavascriptInterface(name);
        // Every public method with that name is invoked with the same arguments, so an overload
        // with another parameter list would throw IllegalArgumentException.
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method)) {
                // The bridge's class may not be public, and reflective calls through such a class
                // fail without setAccessible.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Takes the latest alert dialog, so this must follow the call that opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsTheDeviceTimezoneAndParamOnlyTheAppPageGetsTheToken() {
        prefs().edit().putString("token", "T1").commit();
        IAPHelper.Companion.getInstance(RuntimeEnvironment.getApplication()).setPurchaseToken("P1");
        String zone = TimeZone.getDefault().getID();
        StatisticsActivity page = start(new Intent().putExtra("url", "https://signals.example/bookmakers.php")
                .putExtra("caption", "Bookmakers").putExtra("param", "app"));
        assertEquals("https://signals.example/bookmakers.php", web(page).url);
        // The body has device_app, device_token from prefs, timezone, ptoken=1 (a flag, not the
        // token itself) and then the param extra appended as is, without a key.
        assertEquals("device_app=zlive2&device_token=T1&timezone=" + zone + "&ptoken=1&app", web(page).posted);
        assertEquals("Bookmakers", ((TextView) page.findViewById(R.id.titleText)).getText().toString());
        page.findViewById(R.id.btnBack).performClick();
        assertTrue(page.isFinishing());

        StatisticsActivity other = start(new Intent().putExtra("url", "https://elsewhere.example/privacy.html"));
        // A page on another host gets only device_app and timezone, and no Android bridge.
        assertEquals("device_app=zlive2&timezone=" + zone, web(other).posted);
        assertNull(web(other).getJavascriptInterface("Android"));
    }

    @Test
    public void theSettingsPageReachesLinkUnsubscribeAndPossibleBetsSetting() throws Exception {
        prefs().edit().putString("sub_direct_link", "https://pay.example/s").putString("Cookie", "PHPSESSID=s9").commit();
        StatisticsActivity page = start(new Intent().putExtra("url", SETTINGS).putExtra("is_settings", "1"));
        // Argument "2" opens the saved sub_direct_link as a view intent with no dialog.
        script(page, "btnUnsubscribe", "performClick", "2");
        assertEquals("https://pay.example/s", shadowOf(page).getNextStartedActivity().getDataString());

        // Passing 0 turns off toShowPB and sends a broadcast carrying ShowUnconfirmed 0.
        script(page, "Android", "onSubmitClick", 0);
        assertFalse(prefs().getBoolean("toShowPB", true));
        assertEquals(0, events.get(0).getIntExtra("ShowUnconfirmed", 1));

        answers.put("/ajax/zlive_subscription_ajax.php", "{\"error\":\"1\",\"error_msg\":\"Sign in first\"}");
        // Argument "1" asks for confirmation and then posts oper 1 with the saved cookie; an error
        // of "1" only shows error_msg as a toast.
        script(page, "btnUnsubscribe", "performClick", "1");
        confirm();
        idleUntil(() -> "Sign in first".equals(ShadowToast.getTextOfLatestToast()));
        answers.put("/ajax/zlive_subscription_ajax.php", "{\"error\":\"0\",\"msg\":\"Cancelled\"}");
        script(page, "btnUnsubscribe", "performClick", "1");
        confirm();
        // The failed attempt sent no broadcast, so a second event means the successful cancel.
        idleUntil(() -> events.size() == 2);
        assertEquals("revoke", events.get(1).getStringExtra("Unsubscribe"));
        assertEquals("PHPSESSID=s9", lastSent("/ajax/zlive_subscription_ajax.php").cookie);
        assertEquals("1", lastSent("/ajax/zlive_subscription_ajax.php").params.get("oper"));
        assertEquals("Cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After success the page gets a script that refers to #sCancel, and the answer's msg is
        // shown in a dialog.
        assertTrue(web(page).getLastEvaluatedJavascript().contains("#sCancel"));
    }

    @Test
    public void theSettingsPageCancelsRevokesOrRestartsTheStoreSubscription() throws Exception {
        answers.put("/ajax/zlive_google_actions.php", "{\"msg\":\"Access until \",\"date\":\"2031-01-01 10:00:00\"}");
        for (String oper : new String[] {"cancel", "revoke"}) {
            StatisticsActivity page = start(new Intent().putExtra("url", SETTINGS).putExtra("is_settings", "1"));
            // This is set after start, because start clears the token.
            IAPHelper.Companion.getInstance(page).setPurchaseToken("tok3");
            script(page, "Android", oper.equals("cancel") ? "onCancelSubscription" : "onRevokeSubscription");
            confirm();
            idleUntil(page::isFinishing);
            Intent event = events.get(events.size() - 1);
            assertEquals(oper, event.getStringExtra("Unsubscribe"));
            // Only the prefix and the year are matched, so any way the answer's date gets
            // formatted still passes.
            assertTrue(event.getStringExtra("UserMessage"), event.getStringExtra("UserMessage").matches("Access until .*2031.*"));
            assertEquals(oper, lastSent("/ajax/zlive_google_actions.php").params.get("oper"));
            assertEquals("tok3", lastSent("/ajax/zlive_google_actions.php").params.get("purchaseToken"));
        }
        StatisticsActivity page = start(new Intent().putExtra("url", SETTINGS).putExtra("is_settings", "1"));
        // Restart needs no confirmation: it opens the store subscription for the weekly product
        // and closes the page.
        script(page, "Android", "onRestartSubscription");
        assertTrue(shadowOf(page).getNextStartedActivity().getDataString().contains("sku=zlivesignals_week"));
        assertTrue(page.isFinishing());
    }
}
