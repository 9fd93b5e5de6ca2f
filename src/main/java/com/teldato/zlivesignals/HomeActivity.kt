/*
 * Builds and maintains the home feed of bet signals and notices. getData posts to the backend,
 * each returned JSON item is keyed by getPostHash and turned into a typed post by getPostObj, and
 * the post goes to AdapterClass unless its hash is already in arrayID. Local broadcasts bring in
 * push messages, promos, login and unsubscribe events, and the next tick of the realplexorExecute
 * polling loop, which launchRealplexor re-arms after each request. onResume starts two main-thread
 * Handler loops, a blinking status dot and a periodic expiry check, while the sport toggle buttons
 * rebuild the adapter's index list of visible posts through updatePostFeed. prefs, queue and
 * rAdapter are set in onCreate, and every later path depends on them.
 */
package com.teldato.zlivesignals

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import models.Bet
import models.ImagePost
import models.LiveBet
import models.Locked
import models.LossBet
import models.PossibleBet
import models.Posts
import models.TextPost
import models.WinBet

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * The class edits two adapter structures directly: list, the full set of posts, and
     * currentObjectsList, the indices into list of the posts shown for the current sport.
     */
    private lateinit var rAdapter: AdapterClass
    /**
     * One Volley queue serves the feed, sport-list and poll requests; onDestroy stops it.
     */
    private lateinit var queue: RequestQueue
    /**
     * Set in onCreate; onDestroy ends the connection through getInstance.
     */
    private lateinit var iapHelper: IAPHelper
    private lateinit var broadcastReceiver: BroadcastReceiver
    private val backendUrl = "https://signals.example/vipclub/zlive_android_app.php"
    private val realplexorUrl = "https://rtm.signals.example/?identifier="
    private val realplexorChannel = "zcode_livebetbot"
    /**
     * Holds the getPostHash value of every post already inserted. addPost and getData skip an item
     * whose hash is here, so a repeated signal is added once. Shown code never removes entries.
     */
    private var arrayID: ArrayList<String> = ArrayList()
    /**
     * Holds the filter buttons in toolbar order: the all-sports button from the layout first, then
     * one per sport added by addMenuSports.
     */
    private var toggleButtons: ArrayList<ToggleButton> = ArrayList()
    /**
     * Holds either "ALL" or the tag of the selected sport button. It is used both for filtering
     * and as the sport argument of getData.
     */
    private var currentSport = "ALL"
    /**
     * mHandler drives the blinking dot and pHandler the expiry check. onResume creates each one,
     * and onPause and onDestroy set both to null.
     */
    private var mHandler: Handler? = null
    private var pHandler: Handler? = null
    /**
     * Login state from the last backend response. It is null until getData has parsed one, then
     * true or false. Checks use == true or != true, so null counts as not logged in.
     */
    private var is_logged: Boolean? = null
    /**
     * True when the stored enabled flag is false; that flag defaults to enabled. When true, betNow
     * opens the statistics page instead of a bet link.
     */
    private var disabled_1xbet: Boolean = false
    /**
     * Lets only one realplexorExecute request be in flight. Each response path and the error path
     * clear it before scheduling the next launch.
     */
    private var isRealplexorRunning = false
    /**
     * The Logging broadcast sets it. The next getData response then swaps locked bets and changed
     * texts for fresh versions and clears it. While set, onResume removes the unsubscribe notice.
     */
    private var afterSuccessLogin = false
    private var afterUnsubscribe = false
    /**
     * Counts the getData calls in the current attempt chain. A parsed response resets it to 0, and
     * the error listener compares it with maxAttemptCnt.
     */
    private var cntAttempts: Int = 0
    private var maxAttemptCnt: Int = 3
    /**
     * Age flags derived in onResume from the stored first-launch time. oneDayPassed stops the
     * welcome post, threeDaysPassed locks every guest bet, and fiveDayIs and tenDayIs make the
     * posts with two fixed ids visible.
     */
    private var oneDayPassed: Int = 0
    private var threeDaysPassed: Int = 0
    private var fiveDayIs: Int = 0
    private var tenDayIs: Int = 0
    private val expiryCheckDelta : Long = 120000 // 2 minutes

    /**
     * The "ZConfig" store supplies the token, the cookie, the login flag and the display switches
     * read across the class.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Sets up the screen in a fixed order. The request queue and IAP helper come first, because
     * fillSportsToolbar already queues a request. Then come the list and adapter, and then prefs,
     * which the click listeners and the receiver read later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        queue = Volley.newRequestQueue(this)
        iapHelper = IAPHelper.getInstance(this)

        setContentView(R.layout.activity_home)

        recyclerView = findViewById(R.id.recycler_view_main)

        layoutManager = LinearLayoutManager(this);
        recyclerView.layoutManager = layoutManager
        // Keeps up to 20 off-screen item views cached, so scrolling back to them does not rebind
        // them.
        recyclerView.setItemViewCacheSize(20)

        val postList: ArrayList<Posts> = ArrayList()

        // The adapter gets the application context and an empty list. All posts arrive later
        // through addPost and getData.
        rAdapter = AdapterClass(this.applicationContext, postList)

        recyclerView.adapter = rAdapter

        prefs = getSharedPreferences("ZConfig", Context.MODE_PRIVATE)
        // The time is saved only when absent, so it stays the time of the first launch, and
        // onResume measures the app's age from it.
        if (!prefs.contains("appFirstLaunch")) prefs.edit().putLong("appFirstLaunch", Date().time).apply()
        // Read only here, so a later change of the preference takes effect on the next onCreate.
        disabled_1xbet = !prefs.getBoolean("1xbet_enabled", true)

        fillSportsToolbar()

        var btnStats = findViewById<ImageView>(R.id.btnStats)
        btnStats.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, StatisticsActivity::class.java)
            intent.putExtra("caption", resources.getString(R.string.app_stat))
            intent.putExtra("url", "https://signals.example/livebettingbot/stat.php")
            startActivity(intent)
        })

        var btnHelp = findViewById<ImageView>(R.id.btnHelp)
        btnHelp.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            startActivity(intent)
        })

        var btnSubscription = findViewById<ImageView>(R.id.btnSubscription)
        btnSubscription.setOnClickListener(View.OnClickListener {
            // With the direct option on, a non-empty stored link opens through a view intent. An
            // empty link falls through to the settings button, which opens settings or login
            // depending on its tag. With the option off, the Play subscriptions page for the
            // weekly SKU opens.
            if (prefs.getBoolean("sub_direct", false)) {
                val direct_link = prefs.getString("sub_direct_link", "")
                if (direct_link != "") {
                    val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(direct_link));
                    startActivity(myIntent);
                }
                else {
                    findViewById<ImageView>(R.id.btnSettings).callOnClick()
                }
            }
            else {
                try {
                    var sku = IAPHelper.getInstance(this).SUBSCRIPTION_WEEK
                    this.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + sku + "&package=com.teldato.zlivesignals")
                        )
                    )
                } catch (exception: ActivityNotFoundException) {
                    // Opening the Play page needs an app that handles the view intent. When none
                    // does, an error message is shown instead of the activity failing.
                    Utils.showError("Can not open Google Play. Try again in a while", this)
                    exception.printStackTrace()
                }
            }

        })

        var btnSettings = findViewById<ImageView>(R.id.btnSettings)
        // updateButtons sets the tag: 1 once the backend reports the user logged in, and -1 (or no
        // tag yet) before that. A guest's tap therefore goes to LoginActivity.
        btnSettings.setOnClickListener(View.OnClickListener { view ->
            if (view.tag == 1) {
                val intent = Intent(this, StatisticsActivity::class.java)
                intent.putExtra("caption", resources.getString(R.string.app_settings))
                intent.putExtra("url", "https://signals.example/vipclub/zlive_app/settings.php")
                intent.putExtra("is_settings", "1")
                startActivity(intent)
            } else {
                val intent = Intent(this, LoginActivity::class.java)
                intent.putExtra("caller", "Main")
                startActivity(intent)
            }
        })

        // Receives feed updates sent as local broadcasts
        broadcastReceiver = object : BroadcastReceiver() {
            // The extras of one intent are checked in order. A JSON failure returns from onReceive
            // and skips the checks that follow it in that intent.
            override fun onReceive(context: Context, intent: Intent) {
                // Each such tick starts one realplexorExecute call, which itself decides whether
                // to poll now or wait.
                if (intent.hasExtra("realplexor") && intent.getStringExtra("realplexor") == "nextLaunch") {
                    realplexorExecute()
                }
                if (intent.hasExtra("message")) {
                    val message = intent.getStringExtra("message")

                    // Push messages carry the post inside a signal_data object. A message without
                    // it, or one that is not JSON, is dropped.
                    val messageObj: JSONObject =
                        try {
                            JSONObject(message).getJSONObject("signal_data")
                        } catch (e: JSONException) {
                            return
                        }

                    addPost(messageObj)
                }
                if (intent.hasExtra("promo")) {
                    val promo = intent.getStringExtra("promo")

                    val messageObj: JSONObject =
                        try {
                            JSONObject(promo)
                        } catch (e: JSONException) {
                            return
                        }
                    // A promo gets an id one above the adapter's largest sort id. Without a sort
                    // key, getPostObj copies that id into sort_id, and getPostHash may key the
                    // promo by it.
                    messageObj.put("id", rAdapter.getMaxSortId() + 1)
                    addPost(messageObj)
                }
                if (intent.hasExtra("Logging")) {
                    afterSuccessLogin = true
                    afterUnsubscribe = false
                }
                // Only the value 1 shows the possible-bets post; any other value, such as 0,
                // removes it.
                if (intent.hasExtra("ShowUnconfirmed")) {
                    if (intent.getIntExtra("ShowUnconfirmed", 1) == 1) {
                        rAdapter.showPBetPost()
                    } else {
                        rAdapter.removePBetPost()
                    }
                }
                // A notice, when present, becomes a post of type 8 with a fixed id. Type 8 has no
                // branch of its own in getPostObj, so it becomes a TextPost. After the next login,
                // onResume removes this same id from the top of the list.
                if (intent.hasExtra("Unsubscribe")) {
                    if (intent.hasExtra("UserMessage")) {
                        val notice = JSONObject()
                        notice.put("post_type", 8)
                        notice.put("text", intent.getStringExtra("UserMessage"))
                        notice.put("signal_date", Date().toString())
                        notice.put("id", 9223372036854775806)
                        addPost(notice)
                    }
                    // Only "revoke" flips the flags. The next onResume then swaps the welcome post
                    // for the unsubscribe post, and getData rebuilds the open bets under the guest
                    // rules.
                    if (intent.getStringExtra("Unsubscribe") == "revoke") {
                        afterUnsubscribe = true
                        afterSuccessLogin = false
                    }
                }
            }
        }

        // register the local broadcast receiver, defining which intent actions are to be matched
        val contentFilter = IntentFilter("com.teldato.zlivesignals.CUSTOM_EVENT")
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, contentFilter)


    }

    /**
     * Takes a View so a layout onClick attribute can call it. Opens registration with caller
     * "Main".
     */
    fun onUnlock(v: View) {
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("caller", "Main")
        startActivity(intent)
    }

    /**
     * Tears down what onCreate and onResume started. Pending Volley requests stop, and the handler
     * fields are cleared so their runnables stop re-posting. The IAP connection ends and the
     * receiver is unregistered. A failure while unregistering is caught and only logged.
     */
    override fun onDestroy() {
            super.onDestroy()
            queue.stop()
            if (mHandler != null) mHandler = null
            if (pHandler != null) pHandler = null
            IAPHelper.getInstance(this)
                .endConnection()
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Clearing the fields makes each Handler runnable find null on its next run and skip
         * re-posting. onResume then creates fresh handlers.
         */
        override fun onPause() {
            if (mHandler != null) mHandler = null
            if (pHandler != null) pHandler = null
            super.onPause()
        }

        private fun launchRealplexor(delayMS: Long) {
            // The delay runs off the main thread. The local broadcast hands the next
            // realplexorExecute back to the main thread through broadcastReceiver, where the
            // adapter is touched.
            GlobalScope.launch {
                // delayMS is 15000 after each finished poll and 180000 while possible bets are
                // hidden.
                delay(delayMS)
                val intent = Intent("com.teldato.zlivesignals.CUSTOM_EVENT")
                intent.putExtra("realplexor", "nextLaunch");
                LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent);
            }
        }

        /**
         * Runs one poll cycle of the possible-bets channel. Every finished request, success or
         * error, clears the running flag and schedules the next cycle 15 seconds later through
         * launchRealplexor, so the loop keeps itself going once started. With the toShowPB
         * preference false, no request is made and the next check comes three minutes later.
         */
        private fun realplexorExecute() {
            if (isRealplexorRunning) {
                Log.d("REALPLEXOR: ", "is already running")
            } else {

                if (prefs.contains("toShowPB")) {
                    if (!prefs.getBoolean("toShowPB", true)) {
                        Log.d("REALPLEXOR: ", "Settings is to hide")
                        launchRealplexor(180000) // 3 minutes
                        return
                    }
                }
                isRealplexorRunning = true
                // ncrnd carries the current time in milliseconds, so each poll URL differs from
                // the last.
                val params = "&ncrnd=" + Date().time
                // The identifier starts with the current time in whole seconds: 1234567890123 ms
                // gives 1234567890. The fixed suffix and the channel name follow it.
                val url: String =
                    realplexorUrl + (Date().time / 1000).toString() + ".69943899999:" + realplexorChannel + params

                Log.d("REALPLEXOR: ", url)

                // Request a string response from the provided URL.
                val stringReq = StringRequest(
                    Request.Method.GET, url,

                    { response ->
                        var resp: String
                        val jsonAr: JSONArray
                        var sData: JSONObject
                        var pBets: JSONArray
                        var cnt: Int

                        try {
                            resp = response.trim()
                            jsonAr = JSONArray(resp)
                            cnt = jsonAr.length()
                        } catch (e: JSONException) {
                            isRealplexorRunning = false
                            launchRealplexor(15000) // 15 seconds
                            return@StringRequest
                        }
                        // The body must parse as a JSON array. Each element needs data.sport and
                        // data.poss_bets, and the catch skips an element missing either.
                        if (cnt > 0) {
                            for (i in 0 until cnt) {
                                try {
                                    sData = jsonAr.getJSONObject(i).getJSONObject("data")
                                    pBets = sData.getJSONArray("poss_bets")
                                    Log.d("POSSIBLE BETS: ", sData.getString("sport") + " - " + pBets.toString())

                                    // The preference is checked again per element, because it can
                                    // change while the request is in flight. Hiding removes the
                                    // current post and stops processing the remaining elements.
                                    if (prefs.contains("toShowPB")) {
                                        if (!prefs.getBoolean("toShowPB", true)) {
                                            Log.d("REALPLEXOR: ", "Settings is to hide")
                                            rAdapter.removePBetPost()
                                            break
                                        }
                                    }

                                    // Copies the JSON array into an ArrayList, because
                                    // getPostObj's type-10 branch accepts data only in that form.
                                    val pb = ArrayList<JSONObject>()
                                    for (idx in 0 until pBets.length()) {
                                        pb.add(pBets.getJSONObject(idx));
                                    }

                                    // An element with no bets adds nothing and leaves any current
                                    // possible-bets post as it is.
                                    if (pb.count() == 0) continue

                                    val pBetsPost = JSONObject()
                                    pBetsPost.put("post_type", 10)
                                    // Every element gets this same id, so getPostHash gives the
                                    // same hash each time. The first addPost inserts the post, and
                                    // later calls take addPost's type-10 update branch.
                                    pBetsPost.put("id", 99999997)
                                    pBetsPost.put("data", pb);

                                    addPost(pBetsPost)

                                } catch (e: JSONException) {
                                    continue
                                }

                            }
                        }
                        // Reached after all elements, including after the break above, so every
                        // success re-arms the loop.
                        isRealplexorRunning = false
                        launchRealplexor(15000) // 15 seconds

                    },
                    // In case of any error
                    Response.ErrorListener {
                        isRealplexorRunning = false
                        launchRealplexor(15000) // 15 seconds
                    })
                // Uses an initial timeout of 0 ms with Volley's default retry count and backoff
                // multiplier. getData and fillSportsToolbar use the same policy.
                stringReq.retryPolicy = DefaultRetryPolicy(
                    0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )

                // Make the request
                queue.add(stringReq)
            }
        }

        /**
         * Runs on every return to the screen. It derives the age flags and sets the subscription
         * button. It places or replaces the welcome and unsubscribe posts, starts polling and the
         * two Handler loops, and refetches the feed.
         */
        override fun onResume() {
                super.onResume()

                // The stored flag covers the time before getData has answered in this process;
                // is_logged covers a login reported since then.
                val isLogged = prefs.getBoolean("logged", false) == true || is_logged == true

                val current_date = Date().time
                val installed_date = prefs.getLong("appFirstLaunch", 0)
                // Elapsed time is measured from the stored first launch; one day is 24*60*60*1000
                // = 86,400,000 ms; onCreate stores the first launch once. These flags are only ever
                // set to 1, never cleared.
                if (current_date - installed_date >= 24*60*60*1000) oneDayPassed = 1
                if (current_date - installed_date >= 3*24*60*60*1000) threeDaysPassed = 1
                // fiveDayIs needs an age in [5, 6) days and tenDayIs an age in [10, 11) days. At
                // 5.5 days (475,200,000 ms), oneDayPassed, threeDaysPassed and fiveDayIs are all
                // 1.
                if (current_date - installed_date >= 5*24*60*60*1000 && current_date - installed_date < 6*24*60*60*1000) fiveDayIs = 1
                if (current_date - installed_date >= 10*24*60*60*1000 && current_date - installed_date < 11*24*60*60*1000) tenDayIs = 1

                // The button is visible when Play subscriptions are on. Otherwise the direct
                // option with a non-empty link still shows it. With sub_google false, sub_direct
                // true and an empty link, it stays hidden.
                if (prefs.getBoolean("sub_google", false)) {findViewById<ImageView>(R.id.btnSubscription).visibility = View.VISIBLE}
                else findViewById<ImageView>(R.id.btnSubscription).visibility = View.GONE

                if (findViewById<ImageView>(R.id.btnSubscription).visibility != View.VISIBLE) {
                if (prefs.getBoolean("sub_direct", false) && prefs.getString("sub_direct_link", "") != "") findViewById<ImageView>(R.id.btnSubscription).visibility = View.VISIBLE
                else findViewById<ImageView>(R.id.btnSubscription).visibility = View.GONE
                }

                if (afterSuccessLogin) {
                        // Drop the unsubscribe notice once the user is logged in again
                        if (rAdapter.list.size > 0 && rAdapter.list[0] is TextPost && rAdapter.list[0].sort_id == 9223372036854775806) {
                                rAdapter.removeFirstPost()
                                rAdapter.notifyItemRemoved(0)
                        }
                }

                // After a revoke, the welcome post is removed if it is at the top, and the
                // unsubscribe post is added. This path also prevents a welcome post on this
                // resume. Nothing here clears afterUnsubscribe, so later resumes repeat the path
                // until a Logging broadcast clears it.
                if (afterUnsubscribe) {
                        if  (rAdapter.list.size > 0) {
                            // This id matches the one given to the welcome post below.
                            if (rAdapter.list[0] is TextPost && rAdapter.list[0].sort_id == 9223372036854775797) {
                                    rAdapter.removeFirstPost()
                                    rAdapter.notifyItemRemoved(0)
                            }
                        }

                    val unsubscribe3Post = JSONObject()
                    unsubscribe3Post.put("post_type", 7)
                    unsubscribe3Post.put("text", resources.getString(R.string.unsubscribe3))
                    unsubscribe3Post.put("signal_date", Date().toString())
                    unsubscribe3Post.put("id", 9223372036854775804)
                    // On later resumes the hash of this fixed id is already known. addPost then
                    // only passes the text to updateFirstLaunchPost instead of inserting a second
                    // post.
                    addPost(unsubscribe3Post)
                } else if (oneDayPassed == 0) {

                    val initialPost = JSONObject()
                    if (isLogged) {
                        initialPost.put("text", "Welcome to Zlive bot - here you will find the best winning live bets from our top strategies in different sports!\nThe feed of live bets is auto-updating, you do not need to refresh it manually. You can also set your PUSH Notifications so you don't miss another bet!")
                    } else {
                        initialPost.put("text", "Welcome to Zlive bot - here you will find the best winning live bets from our top strategies in different sports!\nThe feed of live bets is auto-updating, you do not need to refresh it manually. Upgrade to VIP with an easy trial and set your PUSH Notifications so you don't miss another bet!")
                    }
                    initialPost.put("signal_date", Date().toString())
                    initialPost.put("post_type", 7)
                    // The fixed id keeps a single welcome post. The next resume updates its text,
                    // for example from the guest wording to the logged-in wording, through
                    // addPost's type-7 branch.
                    initialPost.put("id", 9223372036854775797)
                    addPost(initialPost)
                }

            // Called on every resume. The running flag makes the call do nothing while a poll
            // request is pending.
            realplexorExecute()

            // Created only when the field is null, that is, on the first resume or after onPause
            // has cleared it.
            if (mHandler == null) {
                mHandler = Handler(Looper.getMainLooper());
                mHandler?.postDelayed(object: Runnable {
                    override fun run() {
                        if (mHandler != null) {

                            // Flips the dot between two drawables once per second, using the
                            // view's tag "0" or "1" as the current state.
                            if (findViewById<ImageView>(R.id.imageGreenView).tag.toString() == "1") {
                                findViewById<ImageView>(R.id.imageGreenView).setBackgroundResource(R.drawable.greenball_0);
                                findViewById<ImageView>(R.id.imageGreenView).tag = "0"
                            } else {
                                findViewById<ImageView>(R.id.imageGreenView).setBackgroundResource(R.drawable.greenball_1);
                                findViewById<ImageView>(R.id.imageGreenView).tag = "1"
                            }
                            mHandler?.postDelayed(this, 1000);
                        }
                    }
                }, 1000)
            }

            // Every expiryCheckDelta, marks bets whose expected game time has passed and rebinds
            // the rows of those shown.
            if (pHandler == null) {
                pHandler = Handler(Looper.getMainLooper());
                pHandler?.postDelayed(object : Runnable {
                    override fun run() {
                        if (pHandler != null) {

                            rAdapter.clearPossibleBets(currentSport)
                            val now = Date().time
                            val updList: MutableList<Int> = mutableListOf()
                            for ((i, v) in rAdapter.list.withIndex()) {
                                // Codes 0 and 1 are the open (LiveBet) and locked (Locked) bets.
                                // Both are cast to Bet for sport, period and start time, and a bet
                                // already expired is not checked again.
                                if (v.code == 0 || v.code == 1) {
                                    val durationInMinutes =
                                        Utils.getGameDuration((v as Bet).sport, v.periodNum)
                                    if (!v.isExpired) {
                                        // Counts whole minutes since startStamp. Integer division
                                        // drops the remainder, so 119,999 ms counts as 1 minute.
                                        val diffMin: Long = (now - v.startStamp) / 60000
                                        // With a period number, the bet expires after periodNum
                                        // full periods plus the breaks between them. If
                                        // getGameDuration gave 45 and the first break were 15,
                                        // periodNum 2 expires at 2*45+15 = 105 minutes. Otherwise
                                        // the age is compared with one duration.
                                        if (v.periodNum > 0) {
                                            var breakLength = 0
                                            // Sums breaks 1 to periodNum-1, the breaks before the
                                            // current period. For periodNum 1 the range is empty
                                            // and breakLength stays 0.
                                            for (b in 1..v.periodNum - 1) {
                                                breakLength += Utils.getBreakDuration(
                                                    v.sport,
                                                    b
                                                )
                                            }
                                            v.isExpired = diffMin >= v.periodNum * durationInMinutes + breakLength
                                        } else
                                            v.isExpired = diffMin >= durationInMinutes


                                        if (v.isExpired) {
                                            updList.add(i)
                                        }
                                    }
                                }
                            }

                            // Refresh the expired bets that are currently shown
                            for (y in updList) {
                                // updList holds indices into list, and currentObjectsList maps
                                // them to adapter positions. A bet that the current filter hides
                                // gives indexOf -1 and is not notified.
                                var j = rAdapter.currentObjectsList.indexOf(y)
                                if (j >= 0) {
                                    rAdapter.notifyItemChanged(j)
                                }
                            }

                            pHandler?.postDelayed(this, expiryCheckDelta);
                        }
                    }
                }, expiryCheckDelta)
            }

                // The feed is refetched for the selected sport on every resume. Hash deduplication
                // keeps items already shown from being added again.
                getData(currentSport)
        }

        /**
         * false sets tag -1 and the login icon; true sets tag 1 and the settings icon. The
         * settings click listener reads the tag to pick the screen.
         */
        private fun updateButtons(status: Boolean) {
                if (status == false) {
                        findViewById<ImageView>(R.id.btnSettings).setTag(-1)
                        findViewById<ImageView>(R.id.btnSettings).setImageResource(R.drawable.tologin)
                        findViewById<ImageView>(R.id.btnSettings).contentDescription = resources.getString(R.string.app_tologin)
                } else if (status == true) {
                        findViewById<ImageView>(R.id.btnSettings).setTag(1)
                        findViewById<ImageView>(R.id.btnSettings).setImageResource(R.drawable.settings)
                        findViewById<ImageView>(R.id.btnSettings).contentDescription = resources.getString(R.string.app_settings)
                }
        }

        /**
         * Fits the promo phrase to the login state: logged-in users see the short form, others the
         * upgrade form. getPostObj calls it only when is_logged is true.
         */
        private fun treatText(rawText: String): String {
                return if (is_logged == true) {
                        rawText.replace(
                                "Join us and follow the winners!",
                                "Follow the winners!"
                        ).replace(
                                "Upgrade now and follow the winners!",
                                "Follow the winners!"
                        )
                } else rawText.replace("Follow the winners!","Upgrade now and follow the winners!")
        }

        /**
         * Maps one feed item to a post object by post_type. It returns null when the item has no
         * post_type or when the image or possible-bets branches lack required data. In branches 0
         * to 3, a missing key surfaces as a JSONException from the getters. Every branch sets
         * isVisible, and the end copies sort, or failing that id, into sort_id.
         */
        private fun getPostObj(item: JSONObject): Posts? {

                if (item.has("post_type") == false) {
                        return null
                }

                var post: Posts
                // The when compares the raw value from get, so only an Int post_type selects the
                // numbered branches. Any other value, such as 7 or 8, or a value that is not an
                // Int, becomes a TextPost.
                when (item.get("post_type")) {
                        0 -> {

                                // A signal without signal_id takes its id, which the lock rule
                                // below and signalId both read.
                                if (item.has("signal_id") == false) {
                                        item.put("signal_id", item.getInt("id"))
                                }

                                // Guests see every bet locked after three days, before that every odd signal
                                if (threeDaysPassed == 1 && is_logged != true ||
                                        threeDaysPassed == 0 && item.getInt("signal_id") % 2 == 1 && is_logged != true
                                ) {
                                        // A guest on day two sees signal 15 as Locked with ???
                                        // fields and signal 14 in full; from day three both are
                                        // Locked. When is_logged is true, every bet becomes a
                                        // LiveBet.
                                        val tmpPost = Locked()
                                        tmpPost.bet_str = "???"
                                        tmpPost.line = "???"
                                        post = tmpPost
                                } else {
                                        val tmpPost = LiveBet()
                                        tmpPost.bet_str = item.get("bet_str").toString()
                                        tmpPost.line = item.get("line").toString()
                                        if (item.has("game_url"))
                                                tmpPost.game_url = item.get("game_url").toString()
                                        post = tmpPost
                                }

                                (post as Bet).sport = item.get("sport").toString()
                                if (item.has("alt_btn_name") == true && item.get("alt_btn_name").toString() != "") {
                                        post.btnBetNowText =
                                                item.get("alt_btn_name").toString()
                                }
                                post.game_id = item.getInt("game_id")
                                post.league = item.get("league").toString()
                                post.name1 = item.get("name1").toString()
                                post.name2 = item.get("name2").toString()
                                post.game_start = item.get("game_start").toString()
                                post.periodNum = item.getInt("period_num")
                                // periodStart falls back to game_start for period 0 or when
                                // period_start is absent.
                                if (post.periodNum != 0 && item.has("period_start") == true) {
                                        post.periodStart =
                                                item.get("period_start").toString()
                                } else {
                                        post.periodStart = post.game_start
                                }
                                post.wage = item.get("wage").toString()
                                post.signalId = item.getInt("signal_id")

                                // Over and Under both show the header "Total"; other bet types
                                // show as sent.
                                post.bet_header = if (item.get("bet_type").toString() == "Over" || item.get("bet_type").toString() == "Under") "Total" else item.get("bet_type").toString()
                                // Profit is rounded to a whole number: 12.5 becomes "13" and 12.4
                                // becomes "12".
                                post.profit = item.getDouble("profit").roundToInt().toString()
                                post.imgID1 = item.get("image_id1").toString()
                                post.imgID2 = item.get("image_id2").toString()

                                post.isVisible =
                                        (currentSport == "ALL" || post.sport == currentSport)
                        }

                        // Types 1 and 2 share one WinBet mapping, with team names taken from name1
                        // and name2.
                        1, 2 -> {
                                val tmpPost = WinBet()
                                tmpPost.sport = item.get("sport").toString()
                                tmpPost.game_id = item.getInt("game_id")
                                tmpPost.game_start = item.get("game_start").toString()
                                tmpPost.periodNum = item.getInt("period_num")
                                if (item.has("signal_id")) {
                                        tmpPost.signalId = item.getInt("signal_id")
                                } else {
                                        tmpPost.signalId = item.getInt("id")
                                }
                                tmpPost.team1 = item.get("name1").toString()
                                tmpPost.team2 = item.get("name2").toString()
                                tmpPost.profit = item.getDouble("profit").roundToInt().toString()

                                post = tmpPost

                                post.isVisible =
                                        (currentSport == "ALL" || tmpPost.sport == currentSport)
                        }

                        // Type 3 becomes a LossBet dated by signal_date. When absent, game_id
                        // defaults to 0 and periodNum to -1.
                        3 -> {
                                val tmpPost = LossBet()

                                tmpPost.text = item.get("text").toString()
                                tmpPost.game_start = item.get("signal_date").toString()
                                tmpPost.sport = item.get("sport").toString()
                                if (item.has("signal_id")) {
                                        tmpPost.signalId = item.getInt("signal_id")
                                } else {
                                        tmpPost.signalId = item.getInt("id")
                                }
                                if (item.has("game_id")) {
                                        tmpPost.game_id = item.getInt("game_id")
                                } else {
                                        tmpPost.game_id = 0
                                }
                                if (item.has("period_num")) {
                                        tmpPost.periodNum = item.getInt("period_num")
                                } else {
                                        tmpPost.periodNum = -1
                                }
                                post = tmpPost
                                post.isVisible =
                                        (currentSport == "ALL" || post.sport == currentSport)

                        }

                        // Type 9 needs text and url. Without signal_date, the date is the current
                        // time as text.
                        9 -> {
                                if (!item.has("text") || !item.has("url")) {
                                        return null
                                }

                                val tmpPost = ImagePost()
                                tmpPost.text = item.get("text").toString()
                                tmpPost.url = item.get("url").toString()
                                tmpPost.date =
                                        if (!item.has("signal_date")) Date().toString() else item.get(
                                                "signal_date"
                                        ).toString()

                                post = tmpPost
                                // Code 5 is set here. updatePostFeed shows an ImagePost only under
                                // ALL, and only when isVisible is true.
                                post.code = 5
                                // The image post with id 99999998 is visible only in the fifth-day
                                // or tenth-day windows; other image posts are always visible.
                                if (item.has("id") == true && item.getInt("id") == 99999998) {
                                        post.isVisible =
                                                fiveDayIs == 1 || tenDayIs == 1
                                } else post.isVisible = true
                        }

                        // An item with neither data nor p_bets is dropped. A p_bets entry that is
                        // not an object makes the catch return null.
                        10 -> {
                                if (!item.has("data") && !item.has("p_bets")) {
                                        return null
                                }
                                val tmpPost = PossibleBet()
                                post = tmpPost

                                try {
                                        if (item.has("data")) {
                                                val data = item.get("data")
                                                // data is accepted only as the ArrayList built by
                                                // realplexorExecute, and anything else returns null.
                                                // p_bets is the JSONArray form.
                                                if (data !is ArrayList<*>) return null
                                                tmpPost.pBets = data as ArrayList<JSONObject>
                                        } else {
                                                val pBetsArray = item.getJSONArray("p_bets")
                                                val pBets = ArrayList<JSONObject>()
                                                for (idx in 0 until pBetsArray.length()) {
                                                        pBets.add(pBetsArray.getJSONObject(idx))
                                                }
                                                tmpPost.pBets = pBets
                                        }
                                } catch (e: JSONException) {
                                        return null
                                }

                                // The default id matches the fixed id that realplexorExecute and
                                // getData give this post.
                                tmpPost.id = if (item.has("id")) item.getInt("id") else 99999997

                                // Visibility comes from the adapter's filter for the current
                                // sport, not from a sport field.
                                post.isVisible = rAdapter.getFilteredPossibleBets(currentSport, tmpPost)
                        }

                        else -> {
                                // Everything else becomes a TextPost whose type field keeps
                                // post_type as text. The text goes through treatText only for
                                // logged-in users.
                                val tmpPost = TextPost()

                                tmpPost.date =
                                        if (!item.has("signal_date")) Date().toString() else item.get(
                                                "signal_date"
                                        ).toString()
                                tmpPost.type = item.get("post_type").toString()
                                tmpPost.text = if (is_logged == true) treatText(
                                        item.get("text").toString()
                                ) else item.get("text").toString()
                                post = tmpPost

                                // As with images, the post with id 99999999 appears only in the
                                // fifth-day or tenth-day windows.
                                if (item.has("id") == true && item.getInt("id") == 99999999) {
                                        post.isVisible =
                                                fiveDayIs == 1 || tenDayIs == 1
                                } else post.isVisible = true
                        }

                }

                // sort takes precedence over id. With neither, sort_id is not set here.
                if (item.has("sort") == true) {
                        post.sort_id = item.getLong("sort")
                } else if (item.has("id") == true) {
                        post.sort_id = item.getLong("id")
                }

                return post
        }

        /**
         * Inserts one item unless its hash is empty or already known. A known hash still updates
         * two kinds of post in place: type 7 passes its new text to updateFirstLaunchPost, and
         * type 10 refreshes the possible-bets post for the current sport. Only items that
         * getPostObj accepts are recorded in arrayID, so a rejected item can be tried again later.
         */
        private fun addPost(item: JSONObject) {
            val hash: String = getPostHash(item)
            if (hash != "" && !arrayID.contains(hash)) {
            val tmpObj = getPostObj(item)

                    if (tmpObj != null) {
                            tmpObj.hash = hash
                            arrayID.add(hash)
                            if (tmpObj is PossibleBet) {
                                    Log.d("PUZZLE ", "???")
                            }
                            rAdapter.addNewPost(tmpObj, true)
                    }
            } else if (hash != "" && arrayID.contains(hash) && item.getInt("post_type") == 7) {
                    val tmpObj = getPostObj(item)
                    rAdapter.updateFirstLaunchPost((tmpObj as TextPost).text)
            }  else if (hash != "" && arrayID.contains(hash) && item.getInt("post_type") == 10) {
                    val tmpObj = getPostObj(item)
                    if (tmpObj != null && tmpObj is PossibleBet) {
                            rAdapter.updatePossibleBetsPost(tmpObj, currentSport)
                    }
            }
        }

        /**
         * Takes a View so a layout can bind it; the view's tag holds the bet link.
         */
        fun betNow(v: View) {
            // With the flag set, every tap opens the statistics page. With an empty tag, the tap
            // opens the bookmakers page; otherwise the tag is opened as a URI.
            if (v.tag.toString() == "" || disabled_1xbet == true) {
                if (disabled_1xbet == true) {
                    val intent = Intent(this, StatisticsActivity::class.java)
                    intent.putExtra("caption", resources.getString(R.string.app_stat))
                    intent.putExtra("url", "https://signals.example/livebettingbot/stat.php")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, StatisticsActivity::class.java)
                    intent.putExtra("caption", "Bookmakers")
                    intent.putExtra("param", "app")
                    intent.putExtra("url", "https://signals.example/bookmakers.php")
                    startActivity(intent)

                }
            } else {
                val i = Intent(Intent.ACTION_VIEW)
                try {
                    i.data = Uri.parse(v.tag.toString())
                } catch (exception: NullPointerException) {
                    return
                }
                startActivity(i)
            }
        }

        /**
         * Fetches the feed for sport and merges it into the adapter. An error retries after 2
         * seconds while cntAttempts < maxAttemptCnt. The first call makes the count 1, two retries
         * make it 3, and the third failure shows a toast, so a chain sends at most three requests.
         * A parsed response resets the count.
         */
        private fun getData(sport: String = "ALL") {

                cntAttempts++

                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


                // Request a string response from the provided URL.
                var stringRequest = object : StringRequest(Request.Method.POST, backendUrl,
                    Response.Listener { response ->
                        val jsonObject: JSONObject

                        try {
                            jsonObject = JSONObject(response.toString())
                        } catch (e: JSONException) {
                            // A body that does not parse ends the chain with no retry.
                            Toast.makeText(this, "ERROR: " + e.message, Toast.LENGTH_SHORT).show()
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                            cntAttempts = 0
                            return@Listener
                        }
                        // The login flag is read before the items, so getPostObj below already
                        // locks or unlocks bets by the new state.
                        val loggedIn = jsonObject.getInt("is_logged_in") == 1

                        // The buttons change only when the state differs. The first response
                        // always differs, because is_logged starts as null.
                        if (loggedIn != is_logged) {
                            updateButtons(loggedIn)
                            is_logged = loggedIn
                        }

                        // Stored so that onResume's isLogged check knows the state on later
                        // launches.
                        prefs.edit().putBoolean("logged", loggedIn).apply()
                        val jsonArray: JSONArray

                        try {
                            jsonArray = jsonObject.getJSONArray("data")
                        } catch (e: JSONException) {
                            return@Listener
                        }

                        for (i in 0 until jsonArray.length()) {
                            val item: JSONObject

                            try {
                                item = jsonArray.getJSONObject(i)
                            } catch (e: JSONException) {
                                continue
                            }

                            // after logging in, replace locked bets and changed texts already in the feed
                            val hash: String = getPostHash(item)
                            if (afterSuccessLogin && arrayID.contains(hash)) {
                                for ((j, p) in rAdapter.list.withIndex()) {
                                    when {
                                        // A Locked post (code 1) is rebuilt from the same item.
                                        // When the response reports the user logged in, getPostObj
                                        // returns a LiveBet, and the old expiry state is carried
                                        // over so the row does not show as open again.
                                        hash == p.hash && p.code == 1 -> {
                                            val updatedPost = getPostObj(item)
                                            if (updatedPost != null) {
                                                updatedPost.hash = hash
                                                (updatedPost as LiveBet).isExpired =
                                                    (p as Locked).isExpired
                                                rAdapter.list[j] = updatedPost
                                                rAdapter.notifyItemChanged(j)
                                            }
                                            break
                                        }
                                        // A text post (code 4) is replaced only when its rebuilt
                                        // text differs, for example after treatText changes the
                                        // wording.
                                        hash == p.hash && p.code == 4 -> {
                                            val updatedPost = getPostObj(item)
                                            if (updatedPost != null) {
                                                if ((updatedPost as TextPost).text != (p as TextPost).text) {
                                                    updatedPost.hash = hash
                                                    rAdapter.list[j] = updatedPost
                                                    rAdapter.notifyItemChanged(j)
                                                }
                                            }
                                            break
                                        }
                                    }
                                }
                            }

                            // After a revoke, each still-open LiveBet (code 0) is rebuilt by
                            // getPostObj, which now applies the guest lock rule. Expired bets stay
                            // as they are.
                            if (afterUnsubscribe && arrayID.contains(hash)) {
                                for ((j, p) in rAdapter.list.withIndex()) {
                                    when {
                                        hash == p.hash -> {
                                            when (p.code) {
                                                0 -> {

                                                    if (!(p as LiveBet).isExpired) {
                                                        val unsubscribePost = getPostObj(item)
                                                        if (unsubscribePost != null) {
                                                            unsubscribePost.hash = hash
                                                            rAdapter.list[j] = unsubscribePost
                                                            rAdapter.notifyItemChanged(j)
                                                        }
                                                    }
                                                }
                                            }
                                            break
                                        }
                                        hash == p.hash && p.code == 4 -> {
                                            val updatedPost = getPostObj(item)
                                            if (updatedPost != null) {
                                                if ((updatedPost as TextPost).text != (p as TextPost).text) {
                                                    updatedPost.hash = hash
                                                    rAdapter.list[j] = updatedPost
                                                    rAdapter.notifyItemChanged(j)
                                                }
                                            }
                                            break
                                        }
                                    }
                                }
                            }

                            // check if contains something new
                            if (hash == "") continue
                            // Only unseen hashes are inserted; an empty hash was skipped just
                            // above.
                            if (!arrayID.contains(hash)) {
                                var tmpPost: Posts?
                                if (item.has("post_type") && item.getInt("post_type") == 10 && item.has("json_data")) {
                                        val jsonData: JSONObject
                                        try {
                                                jsonData = JSONObject(item.getString("json_data"))
                                        } catch (e: JSONException) {
                                                continue
                                        }
                                        jsonData.put("id", 99999997)
                                        jsonData.put("post_type", 10)
                                        tmpPost = getPostObj(jsonData)
                                } else tmpPost = getPostObj(item)

                                if (tmpPost != null) {
                                    tmpPost.hash = hash
                                    arrayID.add(hash)
                                    rAdapter.addNewPost(tmpPost, true)
                                }

                            }
                        }
                        // Cleared after one response, so the login swaps run once.
                        // afterUnsubscribe is left as it is.
                        afterSuccessLogin = false

                        recyclerView.scrollToPosition(0)

                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

                        cntAttempts = 0

                    },
                    Response.ErrorListener { error ->
                        if (cntAttempts < maxAttemptCnt) {
                            Handler(Looper.getMainLooper()).postDelayed({ getData(sport) }, 2000)
                        } else {
                            Toast.makeText(this, "ERROR: " + error.message, Toast.LENGTH_SHORT)
                                .show()
                            findViewById<ProgressBar>(R.id.progressBar).visibility =
                                View.INVISIBLE
                        }
                    }) {
                    // Form fields of the POST: the stored token, operation 1, version 2, the app
                    // id and the sport. The sport is sent empty for ALL.
                    override fun getParams(): Map<String, String> {
                        val params = HashMap<String, String>()
                        val token = prefs.getString("token", "test").toString()
                        params.put("device_token", token)
                        params.put("oper", "1")
                        params.put("version", "2")
                        params.put("device_app", "zlive2")
                        params.put("sport", if (sport != "ALL") sport else "")
                        return params
                    }

                    // Sends the stored Cookie value as it is when non-empty, so the backend sees
                    // the saved session.
                    override fun getHeaders(): MutableMap<String, String> {
                        var headers = HashMap<String, String>()

                        if (prefs.contains("Cookie")) {
                            val phpSessionID = prefs.getString("Cookie", "")
                            if (phpSessionID != "" && phpSessionID != null)
                                headers["Cookie"] = phpSessionID
                        }
                        return headers;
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
         * Builds the dedup key. signal_id 42 with bet_result "W" gives "42W". A lone id 7 gives
         * "7", and id 7 with bet_result "L" gives "7L". No id but signal_date "D" with post_type 7
         * gives "D7". Any other item gives "", which callers skip. getString renders numbers as
         * text.
         */
        private fun getPostHash(item: JSONObject): String {
                var hash: String

                if (item.has("signal_id") && item.has("bet_result")) {
                        // hash: signal_id + bet result
                        hash = item.getString("signal_id") + item.getString("bet_result")
                } else if (item.has("id")) {
                        // hash: id, plus bet result if present
                        if (item.has("bet_result")) {
                                hash = item.getString("id") + item.getString("bet_result")
                        } else {
                                hash = item.getString("id")
                        }
                } else if (item.has("post_type") && item.has("signal_date")) {
                        hash = item.getString("signal_date") + item.getString("post_type")
                } else return ""
                return hash
        }

        /**
         * Adds one ToggleButton per sport name, then sets the exclusive-selection listener on
         * every button, the all-sports one included. It runs once per fillSportsToolbar response.
         */
        private fun addMenuSports(sportsList: List<String>) {
                for (i in sportsList) {
                        // The style comes from R.layout.menu_button as defStyleRes. The tag is the
                        // sport name that a click copies into currentSport.
                        val btn = ToggleButton(this, null, 0, R.layout.menu_button)
                        findViewById<LinearLayout>(R.id.sportsToolbar).addView(btn)
                        btn.tag = i
                        btn.setBackground(null)
                        // Unknown names, like TENNIS itself, use the tennis drawable.
                        when (i) {
                                "SOCCER" -> btn.setButtonDrawable(R.drawable.soccer_btn)
                                "HOCKEY" -> btn.setButtonDrawable(R.drawable.hockey_btn)
                                "TAB_TENNIS" -> btn.setButtonDrawable(R.drawable.tab_tennis_btn)
                                "ESPORTS" -> btn.setButtonDrawable(R.drawable.esports_btn)
                                "BASEBALL" -> btn.setButtonDrawable(R.drawable.baseball_btn)
                                "BASKETBALL" -> btn.setButtonDrawable(R.drawable.basketball_btn)
                                else -> btn.setButtonDrawable(R.drawable.tennis_btn)
                        }
                        val lp = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        btn.setLayoutParams(lp)

                        toggleButtons.add(btn)
                }
                // A corner radius of half the height rounds the ends: 120 px high gives 60.
                findViewById<CardView>(R.id.sportToolbar).setRadius(findViewById<CardView>(R.id.sportToolbar).height * 1f / 2);
                for (i in toggleButtons) {
                        // The chosen button becomes unclickable, so a second tap cannot uncheck
                        // it. The other buttons are unchecked and made clickable again.
                        i.setOnClickListener {
                                for (j in toggleButtons) {
                                        if (j != it) {
                                                j.setChecked(false)
                                                j.isClickable = true
                                        } else {
                                                currentSport = j.tag.toString()
                                                j.setClickable(false)
                                        }
                                }
                                // Filtering runs after currentSport has changed.
                                updatePostFeed()
                        }
                }
        }

        /**
         * Asks the backend for the sport list with operation 4 and builds the toolbar from it. A
         * fixed list of seven sports is used when the body is not JSON, when the array cannot be
         * read, or when the request fails.
         */
        private fun fillSportsToolbar() {
                // The all-sports button goes in first, so the click listeners set later include
                // it.
                toggleButtons.add(findViewById<ToggleButton>(R.id.allSportsBtn))

                // Request a string response from the provided URL.
                var stringRequest = object : StringRequest(Request.Method.POST, backendUrl,
                        Response.Listener { response ->
                                var sports: List<String>

                                val jsonObject: JSONObject

                                try {
                                        jsonObject = JSONObject(response.toString())
                                } catch (e: JSONException) {
                                        sports = listOf(
                                                "SOCCER",
                                                "HOCKEY",
                                                "TAB_TENNIS",
                                                "TENNIS",
                                                "ESPORTS",
                                                "BASEBALL",
                                                "BASKETBALL"
                                        )
                                        addMenuSports(sports)
                                        return@Listener
                                }
                                // A JSON body without a sports key adds no sport buttons. Since
                                // addMenuSports is not called, the all-sports button gets no
                                // shared listener either.
                                if (jsonObject.has("sports") == false) return@Listener

                                try {
                                        val jsonArray: JSONArray

                                        // An empty array gives an empty list, so only the
                                        // listeners are set.
                                        jsonArray = jsonObject.get("sports") as JSONArray
                                        val sportNames = ArrayList<String>()
                                        for (p in 0..jsonArray.length() - 1)
                                                sportNames.add(jsonArray.get(p).toString())
                                        sports = sportNames
                                } catch (e: JSONException) {
                                        sports = listOf(
                                                "SOCCER",
                                                "HOCKEY",
                                                "TAB_TENNIS",
                                                "TENNIS",
                                                "ESPORTS",
                                                "BASEBALL",
                                                "BASKETBALL"
                                        )
                                }
                                addMenuSports(sports)

                        },
                        Response.ErrorListener {
                                addMenuSports(
                                        listOf(
                                                "SOCCER",
                                                "HOCKEY",
                                                "TAB_TENNIS",
                                                "TENNIS",
                                                "ESPORTS",
                                                "BASEBALL",
                                                "BASKETBALL"
                                        )
                                )
                        }) {
                        override fun getParams(): Map<String, String> {
                                val params = HashMap<String, String>()
                                params.put("oper", "4")
                                params.put("device_app", "zlive2")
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
         * Rebuilds the visible index list from scratch. Bets (codes 0 to 3) match under ALL or
         * their own sport, and text and image posts need ALL and isVisible. Possible bets use the
         * adapter filter, and any other post always shows.
         */
        private fun updatePostFeed() {
                rAdapter.currentObjectsList.clear()
                for ((j, i) in rAdapter.list.withIndex()) {
                        when {
                                i.code <= 3 -> {
                                        if (
                                                currentSport == "ALL" || i is Bet && i.sport == currentSport || i is LossBet && i.sport == currentSport ||
                                                i is WinBet && i.sport == currentSport
                                        ) rAdapter.currentObjectsList.add(
                                                j
                                        )
                                }
                                // Text and image posts are hidden whenever a single sport is
                                // selected.
                                i is TextPost || i is ImagePost -> {
                                        if (i.isVisible == true && currentSport == "ALL")
                                                rAdapter.currentObjectsList.add(j)
                                }
                                i is PossibleBet -> {
                                        if (rAdapter.getFilteredPossibleBets(currentSport, i) == true)
                                                rAdapter.currentObjectsList.add(
                                                        j
                                                )
                                }
                                else -> rAdapter.currentObjectsList.add(j)
                        }
                }
                // Keeps the indices ascending, matching the order of list.
                rAdapter.currentObjectsList.sort()
                rAdapter.notifyDataSetChanged()
                // A filter that leaves fewer than 20 rows triggers a fetch for that sport; 12
                // visible HOCKEY posts, for example, request more.
                if (rAdapter.currentObjectsList.size < 20) getData(currentSport)
        }
    }
