package com.teldato.zlivesignals

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Rect
import android.util.Patterns
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** Ends the pulsing of a button's text and puts its first colour back. */
fun stop(animator: ValueAnimator) {
    animator.cancel()
    animator.setCurrentFraction(0f)
}

fun getRootView(activity: Activity): View = activity.findViewById(android.R.id.content)

fun hideKeyboard(activity: Activity) {
    val view = activity.currentFocus ?: getRootView(activity)
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

object Utils {

    /**
     * A sport's game: the minutes of one part, how many parts it has, the break between parts and
     * the longer break at half time.
     */
    private class Game(val part: Int, val parts: Int, val pause: Int, val halfTime: Int = pause)

    private val hockey = Game(35, 3, 18)
    private val basketball = Game(30, 4, 2, 15)
    private val baseball = Game(20, 9, 2)
    private val otherGame = Game(45, 2, 15)
    private val games = mapOf(
        "SOCCER" to Game(48, 2, 15),
        "CYBER_SOCCER" to Game(10, 2, 2),
        "HOCKEY" to hockey, "NHL" to hockey, "KHL" to hockey,
        "BASKETBALL" to basketball, "NBA" to basketball,
        "WNBA" to Game(25, 4, 2, 15),
        "AM_FOOTBALL" to Game(45, 4, 2, 13),
        "AUSSIE" to Game(30, 4, 6, 20),
        "TENNIS" to Game(45, 3, 2),
        "TAB_TENNIS" to Game(10, 5, 1),
        "BASEBALL" to baseball, "MLB" to baseball,
        "VOLLEYBALL" to Game(25, 4, 3),
        "ESPORTS" to Game(40, 3, 10)
    )

    /** Minutes of game part `period`; period 0 stands for the whole game with its breaks. */
    fun getGameDuration(sport: String, period: Int): Int {
        val game = games[sport] ?: otherGame
        if (period > 0) return game.part
        return game.part * game.parts + (1 until game.parts).sumOf { getBreakDuration(sport, it) }
    }

    /** Minutes of the break after game part `period`. */
    fun getBreakDuration(sport: String, period: Int): Int {
        val game = games[sport] ?: otherGame
        return if (period * 2 == game.parts) game.halfTime else game.pause
    }

    /** The zone of a server time: a 'T' marks UTC, any other form is New York time. */
    fun serverTimeZone(date: String): TimeZone =
        TimeZone.getTimeZone(if (date.contains('T')) "UTC" else "America/New_York")

    /** Server time as local text, in the zone that serverTimeZone gives. */
    fun toLocalDate(date: String): String =
        toLocalDate(date.replace('T', ' '), "yyyy-MM-dd HH:mm:ss", serverTimeZone(date))

    /** Reads `date` by `pattern` in `timeZone` and gives it as local text; text that does not parse is given back as it is. */
    fun toLocalDate(date: String, pattern: String, timeZone: TimeZone): String {
        val parser = SimpleDateFormat(pattern, Locale.US)
        parser.timeZone = timeZone
        return try {
            SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(parser.parse(date)!!)
        } catch (e: ParseException) {
            date
        }
    }

    fun checkEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    fun showError(msg: String, context: Context) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * A dialog whose positive button calls action(stage); an empty negativeText leaves out the
     * negative button. It may be called from any thread, e.g. a page's script.
     */
    fun doDialogAction(
        activity: Activity, title: String, message: String,
        negativeText: String, negativeColorRes: Int,
        positiveText: String, positiveColorRes: Int,
        stage: String, action: (String) -> Unit
    ) {
        activity.runOnUiThread {
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText) { _, _ -> action(stage) }
            if (negativeText != "") builder.setNegativeButton(negativeText, null)
            val dialog = builder.create()
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getColor(positiveColorRes))
                if (negativeText != "")
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(activity.getColor(negativeColorRes))
            }
            dialog.show()
        }
    }

    /**
     * Scrolls the form into view when the keyboard opens: to the error text when it shows one,
     * else to `view`.
     */
    fun getKeyboardListener(
        activity: Activity, scrollView: ScrollView, view: View, errorTextView: TextView? = null
    ) = ViewTreeObserver.OnGlobalLayoutListener {
        val root = getRootView(activity)
        val visible = Rect()
        root.getWindowVisibleDisplayFrame(visible)
        val screenHeight = root.rootView.height
        if (screenHeight - visible.height() > screenHeight / 4) {
            val target = if (errorTextView != null && errorTextView.text.isNotEmpty()) errorTextView else view
            scrollView.smoothScrollTo(0, target.top)
        }
    }
}
