/*
 * Drives RegisterActivity under Robolectric against the local server from ServerCase by filling
 * the five form fields, tapping sign-up and then reading the toast, dialog, recorded request or
 * started intent that results. The "directPay" preference set before each screen is built picks
 * the branch: false sends to the GOOGLE path and needs a store purchase, and true sends to the
 * DIRECT path after a card is typed into a dialog. Every helper idles the main looper so that
 * clicks, dialogs and server answers have landed before assertions read them.
 */
package com.teldato.zlivesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Backend;

public class RegisterActivityTest extends ServerCase {
    static final String DIRECT = "/ajax/zlive_stripe_reg_ajax.php";
    static final String GOOGLE = "/ajax/zlive_google_reg_ajax.php";
    /**
     * A successful answer with no error flags, the msg "Created" that later reaches the login
     * intent, and a sub_direct_link that the direct test expects to be saved.
     */
    static final String CREATED = "{\"error\":0,\"user_exists\":0,\"user_banned\":0,\"msg\":\"Created\",\"sub_direct_link\":\"https://pay.example/1\"}";
    /**
     * The order must match the values passed to signUp: first name, last name, email, password,
     * confirm password.
     */
    static final int[] FIELDS = {R.id.input_first_name, R.id.input_last_name, R.id.input_email, R.id.input_password, R.id.input_confirm_password};

    private static RegisterActivity start(boolean directPay) {
        // commit writes synchronously, so the flag is already stored when the activity is built
        // and set up.
        prefs().edit().putBoolean("directPay", directPay).commit();
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /** Fills the form, taps sign up and gives the toast it shows, if any. */
    private static String signUp(RegisterActivity screen, boolean privacy, String... values) {
        // Without the reset, a toast left by an earlier call would be returned; with it, null
        // means this click showed no toast.
        ShadowToast.reset();
        // values needs at least FIELDS.length (five) entries, or indexing throws.
        for (int i = 0; i < FIELDS.length; i++) ((EditText) screen.findViewById(FIELDS[i])).setText(values[i]);
        ((CheckBox) screen.findViewById(R.id.checkPrivacy)).setChecked(privacy);
        screen.findViewById(R.id.btnRegister).performClick();
        // This only runs work already posted by the click; answers that arrive later from the
        // server are awaited by callers through idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String signUp(RegisterActivity screen) {
        // A form that passes every local check: both names, a valid email, matching passwords and
        // privacy ticked.
        return signUp(screen, true, "Alice", "Lee", "alice@example.com", "password1", "password1");
    }

    /** Types the card into the dialog the screen shows and confirms it; gives what the dialog showed first. */
    private static String enterCard(String number, String expire, String code) {
        // Idling first lets the dialog opened by the last click be shown, so getLatestDialog finds
        // it rather than an older one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.card_number);
        // The text is read before it is overwritten, so a test can see what the dialog was
        // prefilled with, such as the number rejected on the previous try.
        String shown = field.getText().toString();
        field.setText(number);
        ((EditText) dialog.findViewById(R.id.card_expire)).setText(expire);
        ((EditText) dialog.findViewById(R.id.card_code)).setText(code);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    private static Intent next(RegisterActivity screen) {
        // This waits until the screen finishes and fails after idleUntil's limit; the result is
        // null if nothing was started.
        idleUntil(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void signUpChecksRunInOrderBeforeStageOne() {
        RegisterActivity screen = start(false);
        // Each call fills just enough valid fields to pass the earlier checks, so the toast shows
        // which check runs next: first name, last name, email, password length, password match,
        // privacy.
        assertEquals(screen.getString(R.string.err_fname_short), signUp(screen, true, "Al", "", "", "", ""));
        assertEquals(screen.getString(R.string.err_lname_empty), signUp(screen, true, "Alice", "", "", "", ""));
        assertEquals(screen.getString(R.string.err_email_invalid), signUp(screen, true, "Alice", "Lee", "alice", "", ""));
        assertEquals(screen.getString(R.string.err_pswd_short), signUp(screen, true, "Alice", "Lee", "a@b.co", "short", ""));
        assertEquals(screen.getString(R.string.err_pswds_not_equal), signUp(screen, true, "Alice", "Lee", "a@b.co", "password1", "password2"));
        assertEquals(screen.getString(R.string.err_read_privacy), signUp(screen, false, "Alice", "Lee", "a@b.co", "password1", "password1"));
        // With directPay false, the direct-payment choice stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.radioDirect).getVisibility());
        // None of the failed checks reached the server, so no stage-one request was recorded.
        assertNull(lastSent(GOOGLE));
    }

    @Test
    public void stageOneErrorsStayHereOrSendExistingUsersToLogin() {
        answers.put(GOOGLE, "{\"error\":1,\"user_exists\":0,\"user_banned\":0,\"error_msg\":[\"Bad name\",\"Bad mail\"]}");
        RegisterActivity screen = start(false);
        signUp(screen);
        TextView error = screen.findViewById(R.id.errorTextView);
        // The answer comes back on a server thread, so the test waits until the error_msg array is
        // shown joined with ", ".
        idleUntil(() -> "Bad name, Bad mail".contentEquals(error.getText()));
        assertEquals("Bad name, Bad mail", ShadowToast.getTextOfLatestToast());
        assertEquals("1", lastSent(GOOGLE).params.get("stage"));
        assertEquals("password1", lastSent(GOOGLE).params.get("p2"));

        // error 4 with user_exists 1 makes the screen finish and open login, carrying the message,
        // a green colour and the typed email under "L".
        answers.put(GOOGLE, "{\"error\":4,\"user_exists\":1,\"user_banned\":0,\"error_msg\":[\"Exists\"]}");
        signUp(screen);
        Intent login = next(screen);
        assertEquals("Exists", login.getStringExtra("ErrorMsg"));
        assertEquals(Color.GREEN, login.getIntExtra("Color", 0));
        assertEquals("alice@example.com", login.getStringExtra("L"));
    }

    @Test
    public void storePaymentRunsThePurchaseFlowThenStageTwo() {
        answers.put(GOOGLE, CREATED);
        RegisterActivity unpaid = start(false);
        signUp(unpaid);
        // No purchase is set here (ServerCase clears testPurchase before each test), so after
        // stage one the screen just stops its progress bar.
        idleUntil(() -> lastSent(GOOGLE) != null && unpaid.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one GOOGLE request shows that without a purchase the flow never reached stage
        // two.
        assertEquals(1, sent.stream().filter(request -> request.path.equals(GOOGLE)).count());

        // With a purchase on the BillingClient static, the same sign-up continues to stage two and
        // sends the purchase's token.
        BillingClient.testPurchase = new Purchase(
                "{\"packageName\":\"com.teldato.zlivesignals\",\"productId\":\"zlivesignals_week\",\"purchaseToken\":\"tok2\"}", "");
        RegisterActivity screen = start(false);
        signUp(screen);
        Intent login = next(screen);
        assertEquals("Created", login.getStringExtra("ErrorMsg"));
        assertEquals("tok2", lastSent(GOOGLE).params.get("purchaseToken"));
        assertEquals("Lee", lastSent(GOOGLE).params.get("lastname"));
        // Besides being sent, the token is kept by IAPHelper and the sub_google preference is set.
        assertEquals("tok2", IAPHelper.Companion.getInstance(screen).getPurchaseToken());
        assertTrue(prefs().getBoolean("sub_google", false));
    }

    @Test
    public void directPaymentTakesTheCardFromItsDialogAndSendsStageTwo() {
        answers.put(DIRECT, CREATED);
        RegisterActivity screen = start(true);
        Button button = screen.findViewById(R.id.btnRegister);
        signUp(screen);
        // The first tap opens an empty card dialog; "4242" is too short, so the button keeps its
        // sign-up text.
        assertEquals("", enterCard("4242", "12/30", "123"));
        assertEquals(screen.getString(R.string.signup), button.getText().toString());
        // Tapping again with the rejected card shows err_card_invalid, and the dialog comes back
        // prefilled with "4242".
        assertEquals(screen.getString(R.string.err_card_invalid), signUp(screen));
        assertEquals("4242", enterCard("4242 4242 4242 4242", "12/30", "123"));
        assertEquals(screen.getString(R.string.complete_signup), button.getText().toString());
        // A valid card changes the button to complete_signup, but no request is sent until the
        // next tap.
        assertNull(lastSent(DIRECT));

        // That tap sends stage two with the card fields and saves sub_direct_link from the answer.
        signUp(screen);
        Intent login = next(screen);
        assertEquals("Created", login.getStringExtra("ErrorMsg"));
        assertEquals("4242 4242 4242 4242", lastSent(DIRECT).params.get("number"));
        assertEquals("2", lastSent(DIRECT).params.get("stage"));
        assertEquals("123", lastSent(DIRECT).params.get("code"));
        assertEquals("https://pay.example/1", prefs().getString("sub_direct_link", ""));
    }

    @Test
    public void anAccountRegisteredThroughTheAppSignsInOnTheBackendStandIn() {
        Backend backend = Backend.start(0, Path.of("stubs/data/feed.json"), Path.of("stubs/data/possible_bets.json"));
        System.setProperty("volley.server", "http://127.0.0.1:" + backend.port());
        try {
            RegisterActivity screen = start(true);
            signUp(screen);
            enterCard("4242 4242 4242 4242", "12/30", "123");
            signUp(screen);
            // The login intent made after registration is handed to LoginActivityTest, so signing
            // in uses whatever that intent carries.
            LoginActivity login = LoginActivityTest.start(next(screen));
            login.findViewById(R.id.btnLogin).performClick();
            idleUntil(login::isFinishing);
            assertTrue(prefs().getBoolean("logged", false));
            // A session cookie saved from the backend's reply and the logged flag show the new
            // account could sign in.
            assertTrue(prefs().getString("Cookie", "").startsWith("PHPSESSID="));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void linksOpenThePrivacyPageLoginAndHome() {
        RegisterActivity screen = start(false);
        screen.findViewById(R.id.textUrlPrivacy).performClick();
        // The privacy link opens an activity with the page address in the "url" extra.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("url").endsWith("privacy-zapp.html"));
        screen.findViewById(R.id.idGoToLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.idGoToHome).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
