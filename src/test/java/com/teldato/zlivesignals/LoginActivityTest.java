/*
 * Drives LoginActivity under Robolectric against canned replies for the login, forgot-password,
 * store-subscription and unsubscribe endpoints. Each test starts the screen with an intent whose
 * extras set the caller or a message, then fills the email and password and taps login. It checks
 * the one error text view (its text and colour), the saved preferences, the local events sent, the
 * dialogs and toasts shown, and the next activity started.
 */
package com.teldato.zlivesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerCase {
    static final String LOGIN = "/vipclub/do_login.php";
    static final String FORGOT = "/vipclub/ajax/forgot_password_app.php";

    /**
     * Extras such as "caller", "ErrorMsg", "L", "P" and "Color" are read while setup() runs the
     * activity's start-up.
     */
    static LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * The same view shows failures in red and successes in green, so tests check its colour as
     * well as its text.
     */
    static TextView error(LoginActivity login) {
        return login.findViewById(R.id.errorTextView);
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.input_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_login_password)).setText(password);
        // Field checks run during the click; the request itself completes later, which is why
        // tests wait afterwards.
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** Clicks the positive button of the dialog the screen shows and gives its message. */
    private static String confirm() {
        // The dialog may be posted to the main thread, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again runs the work the positive button started.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void fieldsAreCheckedBeforeTheRequest() {
        LoginActivity login = start(new Intent());
        // The checks run in order: empty email, invalid email, then empty password, and each shows
        // its own message.
        logIn(login, "", "");
        assertEquals(login.getString(R.string.err_email_empty), error(login).getText().toString());
        logIn(login, "nobody", "");
        assertEquals(login.getString(R.string.err_email_invalid), error(login).getText().toString());
        logIn(login, "ann@example.com", "");
        assertEquals(login.getString(R.string.err_pswd_empty), error(login).getText().toString());
        // No request reaches the server while a field check fails.
        assertNull(lastSent(LOGIN));
    }

    @Test
    public void loginKeepsTheCookieAndSubscriptionAnnouncesItAndReturns() {
        // Collects the local events the screen sends, for the check below.
        List<Intent> events = events();
        answers.put(LOGIN, "{\"success\":1,\"userName\":\"Ann Lee\",\"sub_google\":0,\"sub_direct\":1,\"sub_direct_link\":\"https://pay.example/s\"}");
        LoginActivity login = start(new Intent().putExtra("caller", "Main"));
        logIn(login, "ann@example.com", "secret123");
        idleUntil(login::isFinishing);

        assertEquals("secret123", lastSent(LOGIN).params.get("password"));
        assertEquals("ann@example.com", lastSent(LOGIN).params.get("emailaddress"));
        assertTrue(prefs().getBoolean("logged", false));
        assertEquals("Ann Lee", prefs().getString("userName", ""));
        assertEquals("PHPSESSID=s1; path=/", prefs().getString("Cookie", ""));
        // The subscription flags and the direct link from the reply are saved to preferences.
        assertTrue(prefs().getBoolean("sub_direct", false));
        assertEquals("https://pay.example/s", prefs().getString("sub_direct_link", ""));
        // The first event carries "Logging" 1, the event the feed screen reloads on.
        assertEquals(1, events.get(0).getIntExtra("Logging", 0));
        // When the caller is "Main", login only finishes. Without a caller it also starts
        // HomeActivity.
        assertNull(shadowOf(login).getNextStartedActivity());

        LoginActivity fromElsewhere = start(new Intent());
        logIn(fromElsewhere, "ann@example.com", "secret123");
        idleUntil(fromElsewhere::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(fromElsewhere).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedLoginShowsTheServerText() {
        prefs().edit().putBoolean("sub_google", true).commit();
        // The server text's <br> is shown as a line break. The reply has no sub_google, so the
        // stored true becomes false.
        answers.put(LOGIN, "{\"success\":0,\"msg\":\"Wrong<br>password\"}");
        LoginActivity login = start(new Intent());
        logIn(login, "ann@example.com", "bad");
        idleUntil(() -> error(login).length() > 0);
        assertEquals("Wrong\npassword", error(login).getText().toString());
        assertFalse(prefs().getBoolean("sub_google", true));
        assertFalse(login.isFinishing());

        // A non-JSON reply is still shown in the error view, and the screen stays open.
        answers.put(LOGIN, "<html>Busy</html>");
        logIn(login, "ann@example.com", "bad");
        idleUntil(() -> error(login).getText().toString().contains("Busy"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEndedStoreSubscriptionOffersSubscribeThroughTheStoreThenTheServer() {
        // Error 2 together with sub_google 1 leads to a dialog showing the reply's msg.
        answers.put(LOGIN, "{\"success\":0,\"error\":2,\"msg\":\"Ended\",\"sub_google\":1}");
        answers.put(RegisterActivityTest.GOOGLE, "{\"error\":0,\"msg\":\"Renewed\"}");
        LoginActivity login = start(new Intent());
        logIn(login, "ann@example.com", "secret123");
        idleUntil(() -> lastSent(LOGIN) != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Ended", confirm());
        // Confirming without a store purchase sends nothing to the store-subscription endpoint.
        assertNull(lastSent(RegisterActivityTest.GOOGLE));

        // A purchase of the weekly product with token "tok1", assigned as BillingClient's test
        // purchase, so confirming completes a store purchase.
        BillingClient.testPurchase = new Purchase(
                "{\"packageName\":\"com.teldato.zlivesignals\",\"productId\":\"zlivesignals_week\",\"purchaseToken\":\"tok1\"}", "");
        // Clears the previous dialog so the wait below finds only the new one.
        ShadowAlertDialog.reset();
        logIn(login, "ann@example.com", "secret123");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        idleUntil(() -> "Renewed".contentEquals(error(login).getText()));
        // The token is sent as purchaseToken with stage "2". The reply's msg turns green, and
        // sub_google is stored as true.
        assertEquals("tok1", lastSent(RegisterActivityTest.GOOGLE).params.get("purchaseToken"));
        assertEquals("2", lastSent(RegisterActivityTest.GOOGLE).params.get("stage"));
        assertEquals(Color.GREEN, error(login).getCurrentTextColor());
        assertTrue(prefs().getBoolean("sub_google", false));
    }

    @Test
    public void anEndedCardSubscriptionOffersUnsubscribe() {
        // Error 3 together with sub_stripe leads to a dialog offering to unsubscribe.
        answers.put(LOGIN, "{\"success\":0,\"error\":3,\"msg\":\"Ended\",\"sub_stripe\":1}");
        answers.put("/ajax/app_unsubscribe.php", "{\"msg\":\"Unsubscribed\"}");
        LoginActivity login = start(new Intent());
        logIn(login, "ann@example.com", "secret123");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        idleUntil(() -> "Unsubscribed".equals(ShadowToast.getTextOfLatestToast()));
        // The unsubscribe request sends the typed password as "pswd", and the reply's msg appears
        // as a toast.
        assertEquals("secret123", lastSent("/ajax/app_unsubscribe.php").params.get("pswd"));

        // A non-JSON unsubscribe reply makes the toast show err_fail2 instead.
        answers.put("/ajax/app_unsubscribe.php", "<html>Busy</html>");
        ShadowAlertDialog.reset();
        logIn(login, "ann@example.com", "secret123");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        idleUntil(() -> login.getString(R.string.err_fail2).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordTurnsGreenOnlyWhenTheServerSaysZero() {
        LoginActivity login = start(new Intent());
        TextView link = login.findViewById(R.id.linkForgotPswd);
        // With the email empty, the link only shows the empty-email error.
        link.performClick();
        assertEquals(login.getString(R.string.err_email_empty), error(login).getText().toString());

        ((EditText) login.findViewById(R.id.input_login_email)).setText("ann@example.com");
        // An error of "0" shows the msg in green; "1" shows it in red; a non-JSON reply shows
        // err_fail2.
        answers.put(FORGOT, "{\"error\":\"0\",\"msg\":\"Sent\"}");
        link.performClick();
        idleUntil(() -> "Sent".contentEquals(error(login).getText()));
        assertEquals(Color.GREEN, error(login).getCurrentTextColor());
        assertEquals("ann@example.com", lastSent(FORGOT).params.get("email"));
        answers.put(FORGOT, "{\"error\":\"1\",\"msg\":\"Unknown\"}");
        link.performClick();
        idleUntil(() -> "Unknown".contentEquals(error(login).getText()));
        assertEquals(Color.RED, error(login).getCurrentTextColor());
        answers.put(FORGOT, "<html>Busy</html>");
        link.performClick();
        idleUntil(() -> login.getString(R.string.err_fail2).contentEquals(error(login).getText()));
    }

    @Test
    public void aPassedMessageFillsTheFormAndTheLinksLeave() {
        // The message's <br> becomes a line break and the Color extra sets its colour. "L" and "P"
        // fill the email and password fields.
        LoginActivity login = start(new Intent().putExtra("ErrorMsg", "Created<br>Please sign in")
                .putExtra("L", "ann@example.com").putExtra("P", "secret123").putExtra("Color", Color.GREEN));
        assertEquals("Created\nPlease sign in", error(login).getText().toString());
        assertEquals(Color.GREEN, error(login).getCurrentTextColor());
        assertEquals("secret123", ((EditText) login.findViewById(R.id.input_login_password)).getText().toString());
        // With these extras the not-a-member link is invisible, and the live-bets link opens the
        // feed.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.idNotAMember).getVisibility());
        login.findViewById(R.id.idGoToLiveBets).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity fromFeed = start(new Intent().putExtra("caller", "Main"));
        // Opened from the feed, the not-a-member link starts registration, passes caller "Main"
        // on, and finishes the login screen.
        fromFeed.findViewById(R.id.idNotAMember).performClick();
        Intent register = shadowOf(fromFeed).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("Main", register.getStringExtra("caller"));
        assertTrue(fromFeed.isFinishing());
    }
}
