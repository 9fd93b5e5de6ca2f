/*
 * Shows a server page in a WebView and sends the device token, time zone and optional extra
 * parameters as the POST body of the first load. When the URL is on the app's own https host and
 * the intent marks it as a settings page, two JavaScript bridges named "btnUnsubscribe" and
 * "Android" let the page start subscription actions. Those actions either open an external link or
 * pass a confirmation callback to Utils.doDialogAction that leads to changeSubscription or
 * doUnsubscribe. Both post to the server with Volley and report the outcome through a local
 * broadcast on the CUSTOM_EVENT action. The "ZConfig" preferences supply the cookie, the token and
 * the direct subscription link.
 */
package com.teldato.zlivesignals

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.TimeZone

import org.json.JSONObject

class StatisticsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; doUnsubscribe runs a script in it, so that method needs onCreate to
     * have run first.
     */
    private lateinit var webView: WebView
    /**
     * Supplies purchaseToken, read when building the page request and by changeSubscription, and
     * SUBSCRIPTION_WEEK.
     */
    private lateinit var iapHelper : IAPHelper
    /**
     * The lint warning is suppressed because the page's JavaScript must run for the bridges below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        iapHelper = IAPHelper.getInstance(this@StatisticsActivity)

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        // Together with the wide viewport, this zooms the page out so its full width fits the
        // screen.
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        val cookie_mgr = CookieManager.getInstance()
        cookie_mgr.setAcceptCookie(true)

        // getString returns "" when a key is missing, so each empty check below also covers an
        // absent value.
        var mPrefs = getSharedPreferences("ZConfig", MODE_PRIVATE)
        var cookie_field = mPrefs.getString("Cookie", "")
        if (cookie_field != "")
            // The stored cookie is set on the app host before loading, so the first POST already
            // carries it.
            cookie_mgr.setCookie("https://signals.example", cookie_field)

        var url_field = intent.getStringExtra("url")
        if (url_field == null)
        {
            url_field = "https://signals.example/livebettingbot/stat.php"
        }

        val title_field = findViewById<TextView>(R.id.titleText)
        title_field.setText(intent.getStringExtra("caption"))

        // Only pages on the app's own host get the bridges and the device token, so other sites
        // never receive them.
        val isAppPage = isAppOrigin(url_field.toString())

        // The bridges are added only when is_settings is exactly "1"; any other value, or none,
        // leaves the page without them.
        if (isAppPage && intent.hasExtra("is_settings") && intent.getStringExtra("is_settings") == "1")
        {
            webView.addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun performClick(oper : String) {
                    var subLink = mPrefs.getString("sub_direct_link", "");

                    // Oper "2" opens the stored link in a browser only if one is saved; any other
                    // oper, or an empty link, shows a confirmation whose callback is
                    // doUnsubscribe, with "cancel" passed along.
                    if (oper == "2" && subLink != "")
                    {
                        val browserIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse(subLink))
                        startActivity(browserIntent)
                    }
                    else
                        Utils.doDialogAction(this@StatisticsActivity,
                            "", "Are you sure you want to cancel your subscription? You will lose access to all the winning live bets, push notifications and might miss the winners.", "Close", R.color.switch_stroke,
                            "Cancel Subscription", R.color.error, "cancel", ::doUnsubscribe)
                }
            }, "btnUnsubscribe")

            webView.addJavascriptInterface(object : Any() {
                @JavascriptInterface
                fun onSubmitClick(value: Int) {

                    // Any value other than 1 stores false, while the broadcast carries the raw int
                    // so receivers see exactly what the page sent.
                    mPrefs.edit().putBoolean("toShowPB", value == 1).apply();

                    // broadcast the new setting
                    val intent = Intent("com.teldato.zlivesignals.CUSTOM_EVENT")
                    intent.putExtra("ShowUnconfirmed", value)
                    // A local broadcast reaches only receivers registered inside this app.
                    LocalBroadcastManager.getInstance(this@StatisticsActivity.baseContext).sendBroadcast(intent)
                }

                @JavascriptInterface
                fun onRestartSubscription() {
                    Log.d("IAP: ", "Restart Subscription")

                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(
                        "https://play.google.com/store/account/subscriptions?sku=zlivesignals_week&package=com.teldato.zlivesignals")
                    startActivity(browserIntent)
                    // The screen closes right after the Play subscriptions page is opened.
                    finish()
                }

                @JavascriptInterface
                fun onCancelSubscription() {
                    Log.d("IAP: ", "Cancel Subscription")
                    // On confirmation the dialog hands "cancel" to changeSubscription, which sends
                    // it to the server as oper.
                    Utils.doDialogAction(this@StatisticsActivity,
                        "", "Are you sure you want to cancel your subscription? You will lose access to all the winning live bets, push notifications and might miss the winners.", "Close", R.color.switch_stroke,
                        "Cancel Subscription", R.color.error, "cancel", ::changeSubscription)
                }
                @JavascriptInterface
                fun onRevokeSubscription() {
                    Log.d("IAP: ", "Revoke Subscription")
                    // Same path as cancel, but the server receives oper "revoke".
                    Utils.doDialogAction(this@StatisticsActivity,
                        "", "Your subscription will be refunded and immediately revoked. Access to the subscription will be terminated immediately and it will stop recurring. Are you sure?", "Close", R.color.switch_stroke,
                        "Revoke Subscription", R.color.error, "revoke", ::changeSubscription)
                }

            }, "Android")
        }


        // The progress overlay is shown and brought above the WebView when each load starts and
        // removed when it finishes.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {

                findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.progressBar).bringToFront()
                super.onPageStarted(view, url, favicon)
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<LinearLayout>(R.id.progressBar).visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }



        // Example: token "abc" on an app page gives
        // "device_app=zlive2&device_token=abc&timezone=Europe/Berlin"; without a token, or on
        // another host, the token part is left out.
        var postParams = mPrefs.getString("token", "")
        var data_to_send : ByteArray

        if (postParams != "" && isAppPage)
            postParams = "device_app=zlive2&device_token=$postParams"
        else
            postParams = "device_app=zlive2"

        val timezone: TimeZone = TimeZone.getDefault()
        postParams += "&timezone=${timezone.id}"

        // The flag only says a purchase token exists; the token itself is not sent in this body.
        if (isAppPage && iapHelper.purchaseToken != "" && postParams != "")
            postParams += "&ptoken=1"

        if (intent.hasExtra("param"))
            // The extra is appended as-is after "&", so the caller must pass it already in
            // key=value form.
            postParams += "&" + intent.getStringExtra("param")

        data_to_send = postParams.toByteArray(Charsets.UTF_8)

        webView.postUrl(url_field.toString(), data_to_send)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@StatisticsActivity.finish()
            }
        })

    }

    private fun isAppOrigin(url: String): Boolean {
        val uri = Uri.parse(url)
        return "https".equals(uri.scheme, ignoreCase = true) &&
            "signals.example".equals(uri.host, ignoreCase = true)
    }

    /**
     * Posts the purchase data with oper ("cancel" or "revoke") as JSON; success broadcasts the
     * server message and closes the screen, failure shows a toast and hides the progress overlay.
     */
    fun changeSubscription(oper : String)
    {
        // This is reached from a JavaScript bridge callback, which does not run on the main
        // thread, so the view change is posted there.
        this@StatisticsActivity.runOnUiThread(Runnable {
            findViewById<LinearLayout>(R.id.progressBar).visibility = View.VISIBLE
        })

        val json = JSONObject()
        json.put("packageName", "com.teldato.zlivesignals")
        json.put("subscriptionId", iapHelper.SUBSCRIPTION_WEEK)
        json.put("purchaseToken", iapHelper.purchaseToken)
        json.put("oper", oper)

        val callbackUrl = "https://signals.example/ajax/zlive_google_actions.php"

        val jsonReq: JsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, callbackUrl, json,
            Response.Listener { response ->

                Log.d("IAP change responce: ", response.toString())

                var date = ""
                if (response.has("date"))
                    // The server date is read in the EST zone with this pattern and converted for
                    // display; it is appended straight after msg with no separator.
                    date = Utils.toLocalDate( response.getString("date"), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("EST"))

                // broadcast the subscription change
                val intent = Intent("com.teldato.zlivesignals.CUSTOM_EVENT")
                intent.putExtra("Unsubscribe", oper)
                // getString throws if msg is absent, so the success path expects the server to
                // always send it.
                intent.putExtra("UserMessage", response.getString("msg") + date)
                LocalBroadcastManager.getInstance(this@StatisticsActivity).sendBroadcast(intent)

                this@StatisticsActivity.finish()

            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(this@StatisticsActivity.baseContext, error.message.toString(), Toast.LENGTH_LONG).show()
                Log.d("IAP changes $oper ", error.message.toString());
                this@StatisticsActivity.runOnUiThread(Runnable {
                    findViewById<LinearLayout>(R.id.progressBar).visibility = View.INVISIBLE
                })
            })

        // The first argument is the initial timeout in milliseconds, here 0, combined with
        // Volley's default retry count and backoff multiplier.
        jsonReq.setRetryPolicy(
            DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // A new request queue is created for each call rather than shared.
        Volley.newRequestQueue(this).add(jsonReq)

    }

    /**
     * The param is ignored; the request always sends oper=1.
     */
    fun doUnsubscribe(param: String) {

        var queue = Volley.newRequestQueue(this)
        var url = "https://signals.example/ajax/zlive_subscription_ajax.php"

        val postRequest: StringRequest = object : StringRequest(Method.POST, url,
            Response.Listener<String?> { response ->
                val responseObj = JSONObject( response.toString() )
                // response
                if (responseObj.get("error").toString() == "0") {

                    // Hides the page's cancel element with jQuery's $, so this only has an effect
                    // if the loaded page defines it.
                    this.webView.evaluateJavascript("(function() { \$('#sCancel').hide(); })();", null)

                    var message = ""
                    if (responseObj.has("msg"))
                        message = responseObj.getString("msg")
                    else
                        message = getString(R.string.unsubscribe1)

                    // Shows the server's message, or a built-in string, with only a Close button
                    // and an empty callback.
                    Utils.doDialogAction(this@StatisticsActivity,"Zlive App",
                        message,"", 0, "Close",
                        R.color.MiddleGray, "", {})

                    // broadcast the revoked subscription
                    val intent = Intent("com.teldato.zlivesignals.CUSTOM_EVENT")
                    // Listeners treat this call as "revoke", whatever oper the server was sent.
                    intent.putExtra("Unsubscribe", "revoke")
                    LocalBroadcastManager.getInstance(this@StatisticsActivity).sendBroadcast(intent)

                } else {
                    Toast.makeText(this@StatisticsActivity, responseObj.getString("error_msg"), Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->
                // error
                Toast.makeText(this@StatisticsActivity, "ERROR: " + error.message, Toast.LENGTH_LONG).show()
            }
        ) {
            // Volley form-encodes these pairs as the POST body.
            override fun getParams(): MutableMap<String, String> {

                val params: MutableMap<String, String> = HashMap()

                params["oper"] = "1"

                return params
            }

            // The stored cookie is added as a header so this request carries the same session
            // cookie as the WebView.
            override fun getHeaders(): MutableMap<String, String> {

                var params: MutableMap<String, String> = HashMap()
                val mPrefs = getSharedPreferences("ZConfig", MODE_PRIVATE)

                if (mPrefs.contains("Cookie")) {
                    val cook = mPrefs.getString("Cookie", "")
                    // Both checks are needed: getString can still return null if null was stored
                    // under the key.
                    if (cook != "" && cook != null) {
                        params = mutableMapOf( "Cookie" to cook)
                    }
                }

                return params
            }
        }

        postRequest.setRetryPolicy(
            DefaultRetryPolicy( 0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT) )
        queue.add(postRequest)

    }

}
