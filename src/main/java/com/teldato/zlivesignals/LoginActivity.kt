/*
 * Drives the sign-in screen: it checks the email and password, posts them as form fields through a
 * Volley queue, stores the session cookie and subscription flags from the reply in the "ZConfig"
 * preferences, and then either returns to the caller or opens HomeActivity. The same queue carries
 * the forgot-password request and two follow-ups that a dialog offers when the login reply reports
 * error 2 or 3: a resubscription through IAPHelper's billing flow and an unsubscribe request.
 * errorTextView is the shared status line, and a tag of 1 marks a message that the next login
 * reply leaves in place. onCreate assigns the keyboard layout listener that onResume attaches and
 * onPause detaches, so it has to run before either of them.
 */
package com.teldato.zlivesignals

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.Purchase
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONException
import org.json.JSONObject

/**
 * Every network call in this activity goes through the one queue created in onCreate, and the
 * button text animation shows that a login or resubscription request is in flight.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var queue : RequestQueue
    lateinit var errorTextView : TextView
    private lateinit var emailTextView : EditText
    private lateinit var passwordTextView : EditText
    /**
     * Pulses the login button text between white and teal. It is started when a login or
     * resubscription request is sent, and stop is called with it on each reply or error of those
     * requests.
     */
    private lateinit var colorAnim : ObjectAnimator

    /**
     * Holds the "caller" extra, or "" when it is absent. Only the value "Main" changes navigation:
     * it sends the user back instead of opening HomeActivity, and it is forwarded to
     * RegisterActivity.
     */
    private lateinit var caller : String

    private lateinit var prefs : SharedPreferences
    /**
     * Built in onCreate from the scroll view, the form layout and the status line, and registered
     * on the root view only between onResume and onPause.
     */
    lateinit var listener : ViewTreeObserver.OnGlobalLayoutListener
    private lateinit var iapHelper: IAPHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)


        iapHelper = IAPHelper.getInstance(this@LoginActivity)

        queue = Volley.newRequestQueue(this)

        emailTextView = findViewById(R.id.input_login_email)
        passwordTextView = findViewById(R.id.input_login_password)
        errorTextView = findViewById(R.id.errorTextView)

        errorTextView.setTextColor(Color.RED)

        caller = intent.getStringExtra("caller") ?: ""

        // "textColor" is animated as an int, so ArgbEvaluator is set below to blend colours
        // channel by channel instead of interpolating the raw ints.
        colorAnim = ObjectAnimator.ofInt(findViewById<Button>(R.id.btnLogin), "textColor", Color.WHITE, Color.rgb(16,201,168))

        colorAnim.apply{
            duration = 1000
            setEvaluator(ArgbEvaluator())
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
        }


        // An incoming "ErrorMsg" is shown with both <br> and <br/> turned into line breaks. Tag 1
        // keeps it on screen when a later login reply arrives.
        if (intent.hasExtra("ErrorMsg")) {
            val txt = intent.getStringExtra("ErrorMsg")!!.replace("<br>","\n")
            errorTextView.text = txt.replace("<br/>","\n")
            errorTextView.tag = 1

            // "L" fills the email field. The password field is cleared and focused before "P" is
            // appended, which leaves the cursor after that text.
            if (intent.hasExtra("L")) {
                emailTextView.setText(intent.getStringExtra("L"))
                passwordTextView.setText("")
                passwordTextView.requestFocus()
                passwordTextView.append(intent.getStringExtra("P"))
            }

            // A "Color" extra replaces the red default, and red is also the fallback when the
            // extra is not an int. It also hides the not-a-member link.
            if(intent.hasExtra("Color")){
                errorTextView.setTextColor(intent.getIntExtra("Color", Color.RED))
                val idNotAMember = findViewById<TextView>(R.id.idNotAMember)
                idNotAMember.visibility = View.INVISIBLE
            }
        } else {
            errorTextView.text = ""
            errorTextView.tag = 0
        }

        // This settings store is read and written by the login, cookie and resubscription code.
        // The keys used here are logged, userName, email, Cookie, token, sub_google, sub_direct
        // and sub_direct_link.
        prefs = getSharedPreferences("ZConfig", MODE_PRIVATE)

        val calledView = findViewById<LinearLayout>(R.id.logInLayout)
        val scrollView = findViewById<ScrollView>(R.id.scrollView)

        listener = Utils.getKeyboardListener(this, scrollView, calledView, errorTextView)

        // The checks run in order: email empty, email format, password empty. The first that fails
        // marks its field, copies the message to the red status line, resets the tag to 0 and
        // returns before any request is made.
        findViewById<Button>(R.id.btnLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val email = emailTextView.text.toString()
                if (email == "") {
                    errorTextView.setTextColor(Color.RED)
                    val emailTextView = findViewById<EditText>(R.id.input_login_email)
                    emailTextView.error = getString(R.string.err_email_empty)
                    errorTextView.text = getString(R.string.err_email_empty)
                    errorTextView.tag = 0
                    return
                }
                if (!Utils.checkEmail(email)) {
                    errorTextView.setTextColor(Color.RED)
                    val emailTextView = findViewById<EditText>(R.id.input_login_email)
                    emailTextView.error = getString(R.string.err_email_invalid)
                    errorTextView.text = getString(R.string.err_email_invalid)
                    errorTextView.tag = 0
                    return
                }

                val password = passwordTextView.text.toString()
                if (password == "") {
                    errorTextView.setTextColor(Color.RED)
                    val passwordTextView = findViewById<EditText>(R.id.input_login_password)
                    passwordTextView.error = getString(R.string.err_pswd_empty)
                    errorTextView.text = getString(R.string.err_pswd_empty)
                    errorTextView.tag = 0
                    return
                }

                // Started before queuing so the button pulses for the whole round trip.
                colorAnim.start()

                val stringRequest : StringRequest = object : StringRequest(
                    Request.Method.POST,
                    "https://service.example/vipclub/do_login.php",
                    login@{ response ->
                        if (errorTextView.tag != 1)
                            // Volley delivers this on the main thread with the raw body. A status
                            // line tagged 1 (a carried-in or resubscription message) is kept, and
                            // anything else is cleared.
                            errorTextView.text = ""
                        Log.d("IAP: do_login.php response ", response)
                        // A body that is not JSON ends the handler after showing the parser's
                        // message, and no preference is changed.
                        val json = try { JSONObject(response) } catch (e: JSONException) {
                            stop(colorAnim)
                            errorTextView.setTextColor(Color.RED)
                            errorTextView.text = e.message
                            return@login
                        }
                        stop(colorAnim)
                        // One editor is reused and apply() is called after each group, so each
                        // call commits what the editor holds up to that point. The subscription
                        // flags are saved whether or not the login succeeded. Example:
                        // {"sub_direct":1,"sub_direct_link":""} stores sub_direct true and an
                        // empty link, and the missing sub_google stores false.
                        val editor = prefs.edit()
                        editor.apply {
                            if(json.has("sub_google") && json.getInt("sub_google") == 1){
                                putBoolean("sub_google", true).apply()
                            } else { putBoolean("sub_google", false).apply() }

                            if(json.has("sub_direct") && json.getInt("sub_direct") == 1){
                                putBoolean("sub_direct", true).apply()
                                if(json.has("sub_direct_link") && json.getString("sub_direct_link") != ""){
                                    putString("sub_direct_link", json.getString("sub_direct_link")).apply()
                                } else putString("sub_direct_link", "").apply()
                            } else {
                                putBoolean("sub_direct", false).apply()
                                putString("sub_direct_link", "").apply()
                            }

                            // Because of toString(), both a numeric 1 and the string "1" count as
                            // success. Example: {"success":"1","userName":"ann"} saves logged
                            // true, userName "ann" and the typed email before navigation.
                            if (json.has("success") && json.get("success").toString() == "1") {
                                putBoolean("logged", true)
                                putString("userName", if(json.has("userName")) json.get("userName").toString() else "")
                                putString("email", email)
                                apply()

                                // Receivers registered with LocalBroadcastManager for this action
                                // get Logging = 1. The broadcast is sent before this activity
                                // navigates away.
                                val intent = Intent("com.teldato.zlivesignals.CUSTOM_EVENT")
                                intent.putExtra("Logging", 1)
                                LocalBroadcastManager.getInstance(this@LoginActivity).sendBroadcast(intent)

                                // Same rule as goToHome: a screen opened from "Main" goes back to
                                // it, and otherwise HomeActivity replaces this one.
                                if (caller == "Main") {
                                    onBackPressed()
                                } else {
                                    val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }

                            } else {
                                // A failed login clears the logged flag at once, and the server's
                                // msg gets the same <br> conversion as the ErrorMsg extra.
                                putBoolean("logged", false).apply()
                                val error_msg = json.get("msg").toString().replace("<br>","\n").replace("<br/>","\n")

                                // Error codes 2 and 3 open a dialog when a subscription flag is
                                // set. With sub_google 1 the dialog gets a Subscribe label and
                                // subscribeAgain; otherwise, with sub_stripe 1, it gets an
                                // Unsubscribe label and unSubscribeDirect. sub_google is tested
                                // first, so a reply with both flags gets the Subscribe dialog.
                                // Example:
                                // {"success":0,"error":3,"sub_google":1,"msg":"Expired<br>Renew"}
                                // shows "Expired" and "Renew" on two lines with Subscribe.
                                if(json.has("error") && (json.getInt("error") == 2 || json.getInt("error")== 3)  && json.has("sub_google") && json.getInt("sub_google") == 1) {
                                    Utils.doDialogAction(this@LoginActivity, "", error_msg, "Cancel", R.color.MiddleGray, "Subscribe", R.color.switch_stroke, "2", this@LoginActivity::subscribeAgain)
                                } else
                                    if(json.has("error") && (json.getInt("error") == 2 || json.getInt("error")== 3) && json.has("sub_stripe") && json.getInt("sub_stripe") == 1) {
                                        Utils.doDialogAction(this@LoginActivity, "", error_msg, "Cancel", R.color.switch_stroke, "Unsubscribe", R.color.MiddleGray, "2", this@LoginActivity::unSubscribeDirect)
                                    }
                                else {
                                    // Any other failure, including error 2 or 3 with neither flag
                                    // set, shows msg on the red status line.
                                    errorTextView.setTextColor(Color.RED)
                                    errorTextView.text = error_msg
                                }
                            }
                        }
                    },
                    { error -> 
                        stop(colorAnim)
                        // Network or HTTP failures end the pulse and show the VolleyError message.
                        errorTextView.setTextColor(Color.RED)
                        errorTextView.text = error.message
                    }
                ) {
                    // Keeps the PHP session cookie from the login response
                    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                        // Runs on a Volley worker thread before the response listener. The value
                        // is cut out of Volley's Header toString form:
                        // "Header[name=Set-Cookie,value=PHPSESSID=abc; path=/]" becomes
                        // "PHPSESSID=abc; path=/". The last matching header wins, and when none
                        // matches, "" is stored over any earlier cookie.
                        var cookie = ""
                        for (header in response.allHeaders) {
                            if (header.toString().contains("PHPSESSID"))
                                cookie = header.toString().replace("Set-Cookie", "set-cookie").replace("Header", "header").replace("header[name=set-cookie,value=", "").replace("]", "")
                        }
                        prefs.edit().putString("Cookie", cookie).apply()
                        return super.parseNetworkResponse(response)
                    }
                    // Sent as form-encoded POST fields. device_app and json_result are fixed
                    // values, and the credentials are the ones checked above.
                    override fun getParams(): Map<String, String>? {
                        val params: MutableMap<String, String> = HashMap()
                        params["emailaddress"] = email
                        params["password"] = password
                        params["device_app"] = "zlive2"
                        params["json_result"] = "1"
                        return params
                    }
                }
                // DefaultRetryPolicy takes the initial timeout in milliseconds, the retry count
                // and the backoff multiplier. Here the timeout is 0 and the other two are Volley's
                // defaults.
                stringRequest.retryPolicy = DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                queue.add(stringRequest)
            }
        })

        // Uses the same email checks as login but leaves the tag unchanged. Red is set up front,
        // so only the success branch changes the colour.
        findViewById<TextView>(R.id.linkForgotPswd).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                errorTextView.setTextColor(Color.RED)
                val email = emailTextView.text.toString()
                if (email == "") {
                    val emailTextView = findViewById<EditText>(R.id.input_login_email)
                    emailTextView.error = getString(R.string.err_email_empty)
                    errorTextView.text = getString(R.string.err_email_empty)
                    return
                }
                if (!Utils.checkEmail(email)) {
                    val emailTextView = findViewById<EditText>(R.id.input_login_email)
                    emailTextView.error = getString(R.string.err_email_invalid)
                    errorTextView.text = getString(R.string.err_email_invalid)
                    return
                }
                val stringRequest : StringRequest = object : StringRequest(
                    Request.Method.POST,
                    "https://service.example/vipclub/ajax/forgot_password_app.php",
                    { response ->
                        val json = try { JSONObject(response) } catch (e: JSONException) { JSONObject() }
                        if (json.has("error")) {
                            // An "error" value of "0", string or number, means success and shows
                            // msg in green. Any other value shows msg in the red set at the start.
                            if (json.get("error").toString() == "0") {

                                errorTextView.setTextColor(Color.GREEN)
                                errorTextView.text = json.get("msg").toString()
                            } else {
                                errorTextView.text = json.get("msg").toString()
                            }
                        } else {
                            // A response without an "error" key, or one that is not JSON, is treated
                            // as a generic failure.
                            errorTextView.text = getString(R.string.err_fail2)
                        }
                    },
                    { error -> 
                        errorTextView.text = error.message
                    }
                ) {
                    // The reset request posts only the email.
                    override fun getParams(): Map<String, String>? {
                        val params: MutableMap<String, String> = HashMap()
                        params["email"] = email
                        return params
                    }
                }
                stringRequest.retryPolicy = DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
                queue.add(stringRequest)
            }
        })

        // Both links leave this screen; goToHome and goToRegister show how caller decides the
        // target.
        findViewById<TextView>(R.id.idGoToLiveBets).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToHome()
            }
        })

        findViewById<TextView>(R.id.idNotAMember).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                goToRegister()
            }
        })
    }


    /**
     * Posts the typed credentials under the keys email and pswd, which differ from the login's
     * names. The server's msg is shown in a long Toast, with err_fail2 as the fallback when the
     * reply lacks msg or is not JSON. Failures go to the status line instead.
     */
    fun unSubscribeDirect(stage: String) {

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            "https://service.example/ajax/app_unsubscribe.php",
            {   response ->
                val json = try { JSONObject(response.toString()) } catch (e: JSONException) { JSONObject() }
                if (json.has("msg"))
                    Toast.makeText(this@LoginActivity, json.get("msg").toString(), Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(this@LoginActivity, getString(R.string.err_fail2), Toast.LENGTH_LONG).show()

                stop(colorAnim)
            },
            { error ->
                stop(colorAnim)
                errorTextView.text = error.message
            }
        ) {
            override fun getParams(): Map<String, String>? {
                val params: MutableMap<String, String> = HashMap()
                params["email"] = emailTextView.text.toString()
                params["pswd"] = passwordTextView.text.toString()
                params["device_app"] = "zlive2"
                return params
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }


    /**
     * Does nothing unless skuDetailsHashMap already has entries. The lambda given to
     * launchBillingFlow receives the Purchase and registers it with the server together with the
     * typed credentials and the stored device token.
     */
    fun subscribeAgain(stage:String){
        if( iapHelper.skuDetailsHashMap.isNotEmpty()) {
            iapHelper.launchBillingFlow { purchase: Purchase ->

                colorAnim.start()

                val pref = getSharedPreferences("ZConfig", MODE_PRIVATE)
                // A missing token becomes "".
                val deviceToken = pref.getString("token", "").toString()

                // Copies packageName unchanged, productId as subscriptionId, and purchaseToken
                // from the purchase's original JSON. stage is the argument this method received.
                var purchase_result = JSONObject(purchase.originalJson)

                val params = JSONObject()
                params.put("email", emailTextView.text.toString())
                params.put("p1", passwordTextView.text.toString())
                params.put("device_token", deviceToken)
                params.put("packageName", purchase_result.get("packageName"))
                params.put("subscriptionId", purchase_result.get("productId"))
                params.put("purchaseToken", purchase_result.get("purchaseToken"))
                params.put("stage", stage)
                

                // JsonObjectRequest sends params as a JSON body, unlike the form fields of the
                // other requests here.
                val jsonRequest = JsonObjectRequest(Request.Method.POST, "https://service.example/ajax/zlive_google_reg_ajax.php",

                    params,
                    { response ->
                        Log.d("IAP change responce: ", response.toString())

                        // Any successful reply sets sub_google true. The UI then hides the
                        // not-a-member link and shows msg in green with tag 1, so the next login
                        // reply leaves it on screen.
                        pref.edit().putBoolean("sub_google", true).apply()
                        runOnUiThread(Runnable {
                            val idNotAMember = findViewById<TextView>(R.id.idNotAMember)
                            idNotAMember.visibility = View.INVISIBLE
                            errorTextView.text = response.getString("msg")
                            errorTextView.tag = 1
                            errorTextView.setTextColor(Color.GREEN)
                            stop(colorAnim)
                        })

                    },
                    { error ->
                        stop(colorAnim)

                        errorTextView.text = error.message
                        // Scrolls back to the status line so the error stays visible even if the
                        // form was scrolled away from it.
                        val scrollView = findViewById<ScrollView>(R.id.scrollView)
                        scrollView.scrollTo(0, errorTextView.top)
                    })

                jsonRequest.retryPolicy =
                    DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
                queue.add(jsonRequest)

            }
        }
    }

    /**
     * Detaching here and attaching in onResume keeps one registration per foreground period, so
     * listeners do not pile up across resumes.
     */
    override fun onPause() {
        super.onPause()

        val activityRootView = getRootView(this)
        activityRootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    override fun onResume() {
        super.onResume()

        val activityRootView = getRootView(this)
        activityRootView.viewTreeObserver.addOnGlobalLayoutListener(listener)

    }


    /**
     * Only a "Main" caller is forwarded, so RegisterActivity can apply the same return rule. This
     * screen is finished either way.
     */
    private fun goToRegister() {
        val intent = Intent(this, RegisterActivity::class.java)
        if (caller == "Main")
            intent.putExtra("caller", caller)
        startActivity(intent)
        finish()
    }

    /**
     * From "Main" the back action returns to the opening screen. Otherwise HomeActivity is started
     * and this one is finished, so Back does not lead to the login form.
     */
    private fun goToHome() {
        if (caller == "Main")
            onBackPressed()
       else {
            val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
}
