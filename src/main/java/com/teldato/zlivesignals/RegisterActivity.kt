/*
 * Runs a sign-up screen that checks the form locally, then registers the user with a server in two
 * Volley stages and, when payment is chosen, completes either a card payment or a Google Play
 * subscription. A tap on the register button validates the fields and calls checkCredentials for
 * stage 1. When the server accepts a new user, the flow goes on to verifyDirectPurchase with the
 * same parameters or, through IAPHelper's billing flow, to verifyPurchase. Both stage-2 handlers
 * report through onVerifyResultReceived, which either opens LoginActivity via goToLogin or shows
 * the error inline. The shared locked flag stops the button from starting a second registration
 * while one is running, and card data arrives from DirectInputFragment through onFinishEditDialog.
 */
package com.teldato.zlivesignals

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.Purchase
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import kotlinx.android.synthetic.main.activity_registration.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives card data from DirectInputFragment through onFinishEditDialog and verification outcomes
 * through onVerifyResultReceived.
 */
class RegisterActivity : AppCompatActivity(), DirectInputFragment.DirectInputListener, ResponceCallback {

    /**
     * The card path posts both stage 1 and stage 2 to this endpoint.
     */
    private val directVerifyUrl: String = "https://backend.example/ajax/zlive_stripe_reg_ajax.php"
    /**
     * The Google Play path posts stage 1 and the stage-2 purchase check to this endpoint.
     */
    private val googleVerifyUrl: String = "https://backend.example/ajax/zlive_google_reg_ajax.php"
    private lateinit var prefs: SharedPreferences
    /**
     * These five values are refilled from the inputs on each register tap. goToLogin and the
     * request builders read them, so they must not run before the first tap, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var firstName: String
    private lateinit var lastName: String
    private lateinit var email: String
    private lateinit var password: String
    private lateinit var confirmPassword: String
    /**
     * Set in onCreate from the "caller" extra, or "" when the extra is absent. Only the value
     * "Main" changes how the screen is left.
     */
    private lateinit var caller: String
    private lateinit var colorAnim: ObjectAnimator
    private lateinit var iapHelper: IAPHelper

    private lateinit var queue: RequestQueue
    /**
     * Built in onCreate, attached in onResume and removed in onPause, so it is registered only
     * while the screen is in the foreground.
     */
    lateinit var listener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Copy of the "directPay" preference; when false, the card option is hidden and the card
     * checks on register are skipped.
     */
    private var directPay: Boolean = false
    /**
     * The card fields keep their last dialog values between openings, because showCustomDialog
     * passes them back to the dialog as arguments.
     */
    private var _number: String = ""
    private var _expire: String = ""
    private var _code: String = ""

    /**
     * Set true just before the stage-1 request. It is cleared on every failure path and when a
     * stage-2 response arrives, so a successful stage 1 keeps the button blocked until stage 2
     * ends.
     */
    private var locked: Boolean = false

    /**
     * The button label tracks whether the card data looks complete. For example, a 19-character
     * number, a 4-character expiry and a 3-character code give complete_signup, while a
     * 4-character code drops the label back to signup.
     */
    override fun onFinishEditDialog(number: String, expire: String, code: String) {
        _number = number
        _expire = expire
        _code = code
        if (number.length == 19 && _expire.length >= 4 && _code.length == 3) {
            btnRegister.setText(getString(R.string.complete_signup))
        } else
            btnRegister.setText(getString(R.string.signup))
    }

    /**
     * Passes the entered email and password as "L" and "P" so the login screen can be prefilled,
     * then finishes this screen. The caller is forwarded only when it is "Main".
     */
    fun goToLogin(msg:String, color: Int = Color.RED) {
        val intent = Intent(this, LoginActivity::class.java)
        if (caller == "Main"){
            intent.putExtra("caller", caller)
        }
        intent.putExtra("Color", color)
        intent.putExtra("ErrorMsg", msg)
        intent.putExtra("L", email)
        intent.putExtra("P", password)
        startActivity(intent)
        finish()
    }

    /**
     * Success leaves for login with a green message. Failure shows the text above the form and
     * scrolls up to it.
     */
    override fun onVerifyResultReceived(result: Boolean, msg: String) {
        if (result) {
            goToLogin(msg, Color.GREEN)
        } else {
            errorTextView.text = msg
            scrollView.scrollTo(0, errorTextView.top)
        }
    }

    /**
     * Receives the stage-1 parameters, card fields included, and resends them. The put replaces
     * the string "1" stored under "stage" with the integer 2.
     */
    fun verifyDirectPurchase(params: JSONObject) {
        colorAnim.start()
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        params.put("stage", 2)
        val request = JsonObjectRequest(
            Request.Method.POST,
            directVerifyUrl, params,
            Response.Listener { response: JSONObject ->
                Log.d("IAP: Register stage=2 response: ", response.toString())
                locked = false
                stop(colorAnim)
                progressBar.visibility = View.INVISIBLE
                // A response counts as success only when "error" is present and equals 0. Any
                // other value falls through to the "error_msg" list.
                if (response.has("error") && response.getInt("error") == 0) {
                    if (response.has("msg") && response.getString("msg") != "")
                        onVerifyResultReceived(true, response.getString("msg"))
                    else
                        onVerifyResultReceived(true, "Subscription is successfully created. Please sign in")
                    // Card success marks the direct subscription and stores the returned link, or
                    // an empty link when the response has none.
                    prefs.edit().putBoolean("sub_direct", true).apply()
                    if (response.has("sub_direct_link"))
                        prefs.edit().putString("sub_direct_link", response.getString("sub_direct_link")).apply()
                    else
                        prefs.edit().putString("sub_direct_link", "").apply()
                } else {
                    // The messages are joined with commas; for example, ["a", "b"] becomes "a, b",
                    // and an empty array gives "".
                    val errors:JSONArray = response.getJSONArray("error_msg")
                    var strErrors:String=""
                    for (i in 0 until errors.length()) {
                        if (strErrors!="")
                            strErrors += ", "
                        strErrors += errors.get(i)
                    }
                    onVerifyResultReceived(false, strErrors)
                }
            },
            Response.ErrorListener { error: VolleyError ->
                stop(colorAnim)
                locked = false
                progressBar.visibility = View.INVISIBLE
                // When the VolleyError has no message, toString on the null value yields the text
                // "null".
                onVerifyResultReceived(false, error.message.toString())
            }
        )
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Called with the Purchase returned by the billing flow launched in checkCredentials. It sends
     * the purchase's package, product and token fields, taken from the purchase's original JSON,
     * together with the form data.
     */
    fun verifyPurchase(purchase: Purchase) {
        colorAnim.start()
        val deviceToken = prefs.getString("token", "").toString()
        val payload = JSONObject(purchase.originalJson)
        // Keeps the purchase token on the shared IAPHelper instance as well as sending it in the
        // request.
        iapHelper.purchaseToken = payload.get("purchaseToken").toString()
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        val params = JSONObject()
        params.put("stage", 2)
        params.put("email", email)
        params.put("firstname", firstName)
        params.put("lastname", lastName)
        params.put("p1", password)
        params.put("device_token", deviceToken)
        params.put("packageName", payload.get("packageName"))
        params.put("subscriptionId", payload.get("productId"))
        params.put("purchaseToken", payload.get("purchaseToken"))
        params.put("device_app", "zlive2")
        val request = JsonObjectRequest(
            Request.Method.POST,
            googleVerifyUrl, params,
            Response.Listener { response: JSONObject ->
                Log.d("IAP: Register stage=2 response: ", response.toString())
                stop(colorAnim)
                locked = false
                progressBar.visibility = View.INVISIBLE
                if (response.has("error") && response.getInt("error") == 0) {
                    if (response.has("msg") && response.getString("msg") != "")
                        onVerifyResultReceived(true, response.getString("msg"))
                    else
                        onVerifyResultReceived(true, "Subscription is successfully created. Please sign in")
                    // Google success marks the Play subscription and clears both direct-payment
                    // keys, so only one subscription type stays recorded.
                    prefs.edit().putBoolean("sub_google", true).apply()
                    prefs.edit().putBoolean("sub_direct", false).apply()
                    prefs.edit().putString("sub_direct_link", "").apply()
                } else {
                    val errors:JSONArray = response.getJSONArray("error_msg")
                    var strErrors:String=""
                    for (i in 0 until errors.length()) {
                        if (strErrors!="")
                            strErrors += ", "
                        strErrors += errors.get(i)
                    }
                    onVerifyResultReceived(false, strErrors)

                }
            },
            Response.ErrorListener { error: VolleyError ->
                stop(colorAnim)
                locked = false
                progressBar.visibility = View.INVISIBLE
                onVerifyResultReceived(false, error.message.toString())
                // This overwrites the text that onVerifyResultReceived just set, replacing it with
                // the raw error message.
                errorTextView.text = error.message
                scrollView.scrollTo(0, errorTextView.top)
            }
        )
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Stage 1: sends the form data to the endpoint matching the selected radio button, and on
     * success decides between login, card payment or Play billing.
     */
    private fun checkCredentials() {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        val deviceToken = prefs.getString("token", "").toString()
        val params = JSONObject()
        val verifyUrl: String
        params.put("stage", "1")
        params.put("email", email)
        params.put("firstname", firstName)
        params.put("lastname", lastName)
        params.put("p1", password)
        params.put("p2", confirmPassword)
        params.put("device_token", deviceToken)
        params.put("app", "zlive2")
        params.put("device_app", "zlive2")
        // Card fields are sent only on the card path; the Google path sends only account data.
        if (!radioGoogle.isChecked){
            params.put("number", _number)
            params.put("expire", _expire)
            params.put("code", _code)
            verifyUrl = directVerifyUrl
        }
        else{
            verifyUrl = googleVerifyUrl
        }
        locked = true
        val request = JsonObjectRequest(
            Request.Method.POST,
            verifyUrl, params,
            Response.Listener { response: JSONObject ->
                when (response.getInt("error")){
                    0 -> {
                        // The flow goes to login only when user_exists is not 0 and user_banned is
                        // not 1. For example, user_exists=1 with user_banned=0 goes to login,
                        // while user_exists=1 with user_banned=1 continues to payment, as does
                        // user_exists=0.
                        if (!(response.getInt("user_exists") == 0 || response.getInt("user_banned") == 1))
                            goToLogin("User already exists. Please, sign in", Color.GREEN)
                        else {
                            if (!radioGoogle.isChecked) {
                                // Reuses this same params object, so stage 2 carries everything
                                // stage 1 sent.
                                verifyDirectPurchase(params)
                            } else {
                                // Billing starts only when IAPHelper holds product details;
                                // otherwise an error is shown and locked stays set.
                                if (iapHelper.skuDetailsHashMap.isNotEmpty()){
                                    iapHelper.launchBillingFlow{ verifyPurchase(it) }
                                }
                                else {
                                    val msg = getString(R.string.err_google_sub)
                                    Utils.showError(msg, this)
                                }
                            }
                        }
                    }
                    // Codes 4 and 5 send the joined server messages to the login screen in green
                    // instead of showing them here.
                    4, 5 -> {
                        val errors:JSONArray = response.getJSONArray("error_msg")
                        var strErrors:String=""
                        for (i in 0 until errors.length()) {
                            if (strErrors!="")
                                strErrors += ", "
                            strErrors += errors.get(i)
                        }
                        goToLogin(strErrors, Color.GREEN)
                    }
                    else -> {
                        val errors:JSONArray = response.getJSONArray("error_msg")
                        var strErrors:String=""
                        for (i in 0 until errors.length()) {
                            if (strErrors!="")
                                strErrors += ", "
                            strErrors += errors.get(i)
                        }
                        // Only this branch releases locked, because the user stays on the form and
                        // must be able to retry.
                        locked = false
                        errorTextView.text = strErrors
                        scrollView.scrollTo(0, errorTextView.top)
                        Utils.showError(strErrors, baseContext)
                    }
                }
                // Runs after every branch of the when above, including the ones that have already
                // started another request or screen.
                stop(colorAnim)
                progressBar.visibility = View.INVISIBLE
            },
            Response.ErrorListener { error: VolleyError ->
                stop(colorAnim)
                // Network failures also unlock the button and show the error text, without
                // scrolling.
                locked = false
                errorTextView.text = error.message
                progressBar.visibility = View.INVISIBLE
            }
        )
        request.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
// Add the request to the RequestQueue.
        queue.add(request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        // One request queue serves all stages of registration on this screen.
        queue = Volley.newRequestQueue(this)
        val error = intent.getStringExtra("ErrorMsg")
        if (error != null && error != "") {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
        }
        val eMail = intent.getStringExtra("emailText")
        if (eMail != null && eMail != "") {
            findViewById<EditText>(R.id.input_email).setText(eMail)
        }
        // The keyboard listener is given the scroll view and the first input; it is attached only
        // while the screen is resumed.
        listener = Utils.getKeyboardListener(this, scrollView, input_first_name)
        iapHelper = IAPHelper.getInstance(this)
        prefs = getSharedPreferences("ZConfig", Context.MODE_PRIVATE)
        directPay = prefs.getBoolean("directPay", false)
        btnRegister.setText(getString(R.string.signup))
        // When card payment is allowed, the card option is shown and preselected. Otherwise it is
        // hidden and Google Play is selected, so radioGoogle.isChecked decides the endpoint in
        // checkCredentials.
        if (directPay) {
            findViewById<RadioButton>(R.id.radioDirect).visibility = View.VISIBLE
            findViewById<RadioButton>(R.id.radioDirect).isChecked = true
            findViewById<RadioButton>(R.id.radioGoogle).isChecked = false
        } else {
            findViewById<RadioButton>(R.id.radioDirect).isChecked = false
            findViewById<RadioButton>(R.id.radioGoogle).isChecked = true
            findViewById<RadioButton>(R.id.radioDirect).visibility = View.GONE
        }
        val caller = intent.getStringExtra("caller")
        if (caller != null){
            this.caller = caller
        }
        else {
            this.caller = ""
        }

        // Pulses the button text colour during stage 2; verifyDirectPurchase and verifyPurchase
        // start it, and every response path passes it to stop.
        colorAnim = ObjectAnimator.ofInt(
                btnRegister, "textColor",
                Color.WHITE,  // white
                Color.rgb(0x10, 0xC9, 0xA8),  // (-)turquoise
        )
        colorAnim.duration = 1000 // milliseconds
        colorAnim.setEvaluator(ArgbEvaluator())
        // With a duration of 1000 ms and reverse mode, one white-to-turquoise-and-back cycle takes
        // 2 s and repeats until stopped.
        colorAnim.repeatCount = ValueAnimator.INFINITE
        colorAnim.repeatMode = ValueAnimator.REVERSE
        textUrlPrivacy.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@RegisterActivity, StatisticsActivity::class.java)
                intent.putExtra("caption", "Privacy Policy")
                intent.putExtra("url", "https://backend.example/vipclub/data/privacy-zapp.html")
                startActivity(intent)
            }
        })

        // Every tap on the card option reopens the card dialog, prefilled with the current values.
        radioDirect.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                showCustomDialog()
            }
        })
        // Choosing Google Play resets the label, since card completeness no longer applies.
        radioGoogle.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                btnRegister.setText(getString(R.string.signup))
            }
        })
        btnRegister.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Ignores taps while a registration is in flight, so only one request chain runs
                // at a time.
                if (locked) return
                firstName = input_first_name.text.toString()
                lastName = input_last_name.text.toString()
                email = input_email.text.toString()
                password = input_password.text.toString()
                confirmPassword = input_confirm_password.text.toString()
                // The checks run in order and stop at the first failure, which focuses that field
                // and shows its message. The limits are at least 3 characters for the first name
                // and at least 8 for the password.
                if (firstName.length < 3) {
                    val msg = getString(R.string.err_fname_short)
                    input_first_name.requestFocus()
                    Utils.showError(msg, this@RegisterActivity)
                    input_first_name.error = msg
                    return
                }
                if (lastName.isEmpty()) {
                    val msg = getString(R.string.err_lname_empty)
                    input_last_name.requestFocus()
                    Utils.showError(msg, this@RegisterActivity)
                    input_last_name.error = msg
                    return
                }
                if (!Utils.checkEmail(email)) {
                    val msg = getString(R.string.err_email_invalid)
                    input_email.requestFocus()
                    Utils.showError(msg, this@RegisterActivity)
                    input_email.error = msg
                    return
                }
                if (password.length < 8) {
                    val msg = getString(R.string.err_pswd_short)
                    input_password.requestFocus()
                    Utils.showError(msg, this@RegisterActivity)
                    input_password.error = msg
                    return
                }
                if (password != confirmPassword) {
                    val msg = getString(R.string.err_pswds_not_equal)
                    input_confirm_password.requestFocus()
                    Utils.showError(msg, this@RegisterActivity)
                    input_confirm_password.error = msg
                    return
                }
                // The privacy checkbox gets focus and a message but no field error, since it is
                // not an EditText.
                if (!checkPrivacy.isChecked) {
                    val msg =getString(R.string.err_read_privacy)
                    checkPrivacy.requestFocus()
                    Utils.showError(msg, this@RegisterActivity)
                    return
                }
                // Card data is checked only when card payment is both enabled and selected.
                if (directPay && radioDirect.isChecked){
                    if (_number == "") {
                        // An empty card number opens the dialog instead of showing an error.
                        radioDirect.callOnClick() //input credit card data
                        return
                    }
                    else {
                        // A partly filled card shows an error and reopens the dialog. For example,
                        // a 16-character number fails here because it is under 19.
                        if (_number.length < 19 || _expire.length < 4 || _code.length < 3) {
                            val msg = getString(R.string.err_card_invalid)
                            Utils.showError(msg, this@RegisterActivity)
                            radioDirect.callOnClick()
                            return
                        }
                    }
                }
                // Stage 1 starts only after every local check has passed.
                hideKeyboard(this@RegisterActivity)
                checkCredentials()
            }
        })
        idGoToLogin.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@RegisterActivity, LoginActivity::class.java)
                // This mirrors goToLogin: the caller is forwarded only when it is "Main", and this
                // screen finishes either way.
                if (caller == "Main") {
                    intent.putExtra("caller", caller)
                }
                startActivity(intent)
                finish()
            }
        })
        idGoToHome.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // When opened with caller "Main", back navigation returns to the previous screen.
                // Otherwise HomeActivity is started and this screen finishes.
                if (caller == "Main") {
                    onBackPressed()
                }
                else {
                    val intent = Intent(this@RegisterActivity, HomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        })
    }

    /**
     * Passes the current card values as arguments so the dialog can show them. The edited values
     * come back through onFinishEditDialog.
     */
    private  fun  showCustomDialog() {
        val bundle = Bundle()
        bundle.putString("number", _number)
        bundle.putString("expire", _expire)
        bundle.putString("code", _code)
        val dialog = DirectInputFragment()
        dialog.arguments = bundle
        dialog.show(supportFragmentManager, "DirectInput")
    }

    override fun onPause() {
        super.onPause()
        // Detaches the keyboard listener that onResume attached, keeping the two calls paired
        // across pause and resume.
        getRootView(this).viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    override fun onResume() {
        super.onResume()
        getRootView(this).viewTreeObserver.addOnGlobalLayoutListener(listener)
    }
}
