/*
 * Renders a mixed feed of bet, locked, win, loss, text, image and possible-bets posts in a
 * RecyclerView. All posts live in list, while currentObjectsList holds the list indexes that are
 * actually shown, in display order. Every adapter position therefore resolves as
 * list[currentObjectsList[position]], and that post's code picks both the view type and the
 * holder. addNewPost parses start times, inserts into list, shifts the stored indexes and notifies
 * the insertion; win and loss posts then mark matching bets expired. The first PossibleBet in list
 * keeps a full pBets list and a filtered shownBets list: the update methods edit pBets, rerun
 * getFilteredPossibleBets and call refreshPBetsPost to show, hide or rebind its card.
 */
package com.teldato.zlivesignals

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.roundToInt
import models.Bet
import models.ImagePost
import models.LiveBet
import models.Locked
import models.LossBet
import models.PossibleBet
import models.Posts
import models.TextPost
import models.WinBet
import org.json.JSONObject

/**
 * list is held by reference and changed in place by the methods below, and every change to it has
 * to be mirrored in currentObjectsList, or positions bind the wrong post or throw.
 */
class AdapterClass(val mContext: Context, var list: ArrayList<Posts>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Its pattern matches server times once the T separator is replaced by a space, and timeZone
     * is assigned per call from Utils.serverTimeZone. SimpleDateFormat keeps parse state, so this
     * one instance suits a single thread.
     */
    private val sFormat: SimpleDateFormat
    /**
     * Holder for code 0 (LiveBet) cards. Views are looked up once in init and reused across
     * recycles, so bind has to reset every property it sets conditionally.
     */
    inner class LivebetViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var sporttxt: TextView
        var name1txt: TextView
        var name2txt: TextView
        var gamestarttxt: TextView
        var wagetxt: TextView
        var linetxt: TextView
        var betHeaderStr: TextView
        var betStr: TextView
        var profit: TextView
        var team1Img: ImageView
        var team2Img: ImageView
        var bgLayout: LinearLayout
        var betNowBtnLayout: RelativeLayout
        var btnBetNow: TextView

        init {
            sporttxt = itemView.findViewById(R.id.sportName)
            name1txt = itemView.findViewById(R.id.team1)
            name2txt = itemView.findViewById(R.id.team2)
            gamestarttxt = itemView.findViewById(R.id.date)
            wagetxt = itemView.findViewById(R.id.wageTxt)
            linetxt = itemView.findViewById(R.id.lineTxt)
            betHeaderStr = itemView.findViewById(R.id.betHeaderTxt)
            betStr = itemView.findViewById(R.id.betTxt)
            profit = itemView.findViewById(R.id.payTxt)
            team1Img = itemView.findViewById(R.id.team1Img)
            team2Img = itemView.findViewById(R.id.team2Img)
            bgLayout = itemView.findViewById(R.id.BGLayout)
            betNowBtnLayout = itemView.findViewById(R.id.betNowBtnLayout)
            btnBetNow = itemView.findViewById(R.id.btnBetNow)
        }

        internal fun bind(position: Int) {
            // Maps the adapter position through currentObjectsList to the raw list index. The cast
            // holds because onBindViewHolder routes only code 0 here.
            val post = list[currentObjectsList[position]] as LiveBet
            var sport = post.sport
            // Only the label is rewritten; the when and Glide branches below still test
            // post.sport, which keeps the raw code.
            if (sport.equals("TAB_TENNIS"))
                sport = "TABLE TENNIS"
            // capitalize upper-cases only the first character, so the league keeps its own case.
            sporttxt.text = (sport + ". " + post.league).capitalize()
            name1txt.text = post.name1
            name2txt.text = post.name2
            betHeaderStr.text = post.bet_header
            betStr.text = post.bet_str
            wagetxt.text = "$" + post.wage
            profit.text = "$" + post.profit

            // Both branches set the color and the button visibility, because the holder may be
            // recycled from a card in the other state.
            if (post.isExpired) {
                linetxt.text = "Bet Expired"
                linetxt.setTextColor(Color.LTGRAY)
                betNowBtnLayout.visibility = View.GONE
            } else {
                linetxt.text = post.line

                linetxt.setTextColor(Color.BLACK)
                btnBetNow.text = post.btnBetNowText
                // The game URL rides on the button layout's tag for whatever click handler reads
                // it; expired cards hide the button instead.
                betNowBtnLayout.tag = post.game_url
                betNowBtnLayout.visibility = View.VISIBLE
            }

            gamestarttxt.text = Utils.toLocalDate(post.game_start)

            // Background is picked by the raw sport code. Several codes share a drawable (KHL, NHL
            // and HOCKEY all use nhl), and unknown codes fall back to other.
            when (post.sport) {
                "SOCCER" -> bgLayout.setBackgroundResource(R.drawable.soccer)
                "TENNIS" -> bgLayout.setBackgroundResource(R.drawable.tennis)
                "AM_FOOTBALL" -> bgLayout.setBackgroundResource(R.drawable.am_football)
                "BASEBALL" -> bgLayout.setBackgroundResource(R.drawable.baseball)
                "TAB_TENNIS" -> bgLayout.setBackgroundResource(R.drawable.tab_tennis)
                "ESPORTS" -> bgLayout.setBackgroundResource(R.drawable.esports)
                "VOLLEYBALL" -> bgLayout.setBackgroundResource(R.drawable.volleyball)
                "KHL" -> bgLayout.setBackgroundResource(R.drawable.nhl)
                "MLB" -> bgLayout.setBackgroundResource(R.drawable.baseball)
                "NBA" -> bgLayout.setBackgroundResource(R.drawable.basketball)
                "NHL" -> bgLayout.setBackgroundResource(R.drawable.nhl)
                "WNBA" -> bgLayout.setBackgroundResource(R.drawable.wnba)
                "CYBER_SOCCER" -> bgLayout.setBackgroundResource(R.drawable.cyber_soccer)
                "BASKETBALL" -> bgLayout.setBackgroundResource(R.drawable.basketball)
                "AUSSIE" -> bgLayout.setBackgroundResource(R.drawable.aussie)
                "HOCKEY" -> bgLayout.setBackgroundResource(R.drawable.nhl)
                else -> bgLayout.setBackgroundResource(R.drawable.other)
            }

            // Table tennis uses the bundled left and right logos instead of remote images.
            if (post.sport == "TAB_TENNIS") {
                Glide.with(mContext)
                    .load(R.drawable.tab_tennis_logo_left)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team1Img)

                Glide.with(mContext)
                    .load(R.drawable.tab_tennis_logo_right)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team2Img)
            } else {
                // TENNIS gets one fixed default image for both sides. Other sports build a 50x50
                // PNG path from the sport code and the team's imgID, with default5050 shown if
                // loading fails.
                val team1 = if (post.sport == "TENNIS")
                    "https://sportsapp.example/images/teams/TENNIS/default.jpg"
                else
                    "https://sportsapp.example/images/teams/" + post.sport + "/png50x50/" + post.imgID1 + ".png"
                val team2 = if (post.sport == "TENNIS")
                    "https://sportsapp.example/images/teams/TENNIS/default.jpg"
                else
                    "https://sportsapp.example/images/teams/" + post.sport + "/png50x50/" + post.imgID2 + ".png"

                Glide.with(mContext)
                    .load(team1)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team1Img)

                Glide.with(mContext)
                    .load(team2)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team2Img)
            }
        }
    }

    /**
     * Holder for code 1 (Locked) cards: the live card's fields minus payout and the bet button,
     * plus an unlock link.
     */
    inner class LockedViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var sporttxt: TextView
        var name1txt: TextView
        var name2txt: TextView
        var gamedate: TextView
        var wagetxt: TextView
        var linetxt: TextView
        var betHeaderStr: TextView
        var betStr: TextView
        var team1Img: ImageView
        var team2Img: ImageView
        var bgLayout: LinearLayout
        var unlockLnk: TextView

        init {
            sporttxt = itemView.findViewById(R.id.sportName)
            name1txt = itemView.findViewById(R.id.team1)
            name2txt = itemView.findViewById(R.id.team2)
            gamedate = itemView.findViewById(R.id.date)
            wagetxt = itemView.findViewById(R.id.wageTxt)
            linetxt = itemView.findViewById(R.id.lineTxt)
            betHeaderStr = itemView.findViewById(R.id.betHeaderTxt)
            betStr = itemView.findViewById(R.id.betTxt)
            team1Img = itemView.findViewById(R.id.team1Img)
            team2Img = itemView.findViewById(R.id.team2Img)
            bgLayout = itemView.findViewById(R.id.BGLayout)
            unlockLnk = itemView.findViewById(R.id.unlockLink)
        }

        internal fun bind(position: Int) {
            val post =
                list[currentObjectsList[position]] as Locked
            var sport = post.sport
            if (sport.equals("TAB_TENNIS"))
                sport = "TABLE TENNIS"
            sporttxt.text = (sport + ". " + post.league).capitalize()

            name1txt.text = post.name1
            name2txt.text = post.name2

            gamedate.text = Utils.toLocalDate(post.game_start)

            betHeaderStr.text = post.bet_header
            betStr.text = post.bet_str
            linetxt.text = post.line
            wagetxt.text = "$" + post.wage

            // Text, color and isClickable are set in both branches since a recycled holder may
            // carry the other state. Expired cards show grey static text in place of the unlock
            // string.
            if (post.isExpired) {
                unlockLnk.text = "Bet Expired"
                unlockLnk.setTextColor(Color.LTGRAY)
                unlockLnk.isClickable = false
            } else {
                unlockLnk.setText(R.string.unlock)
                unlockLnk.setTextColor(mContext.getColor(R.color.link))
                unlockLnk.isClickable = true
            }

            // Same sport mapping as the live card, but with the grey drawable variants.
            when (post.sport) {
                "SOCCER" -> bgLayout.setBackgroundResource(R.drawable.soccergrey)
                "TENNIS" -> bgLayout.setBackgroundResource(R.drawable.tennisgrey)
                "AM_FOOTBALL" -> bgLayout.setBackgroundResource(R.drawable.am_footballgrey)
                "BASEBALL" -> bgLayout.setBackgroundResource(R.drawable.baseballgrey)
                "TAB_TENNIS" -> bgLayout.setBackgroundResource(R.drawable.tab_tennisgrey)
                "ESPORTS" -> bgLayout.setBackgroundResource(R.drawable.esportsgrey)
                "VOLLEYBALL" -> bgLayout.setBackgroundResource(R.drawable.volleyballgrey)
                "KHL" -> bgLayout.setBackgroundResource(R.drawable.nhlgrey)
                "MLB" -> bgLayout.setBackgroundResource(R.drawable.baseballgrey)
                "NBA" -> bgLayout.setBackgroundResource(R.drawable.basketballgrey)
                "NHL" -> bgLayout.setBackgroundResource(R.drawable.nhlgrey)
                "WNBA" -> bgLayout.setBackgroundResource(R.drawable.wnbagrey)
                "CYBER_SOCCER" -> bgLayout.setBackgroundResource(R.drawable.cyber_soccergrey)
                "BASKETBALL" -> bgLayout.setBackgroundResource(R.drawable.basketballgrey)
                "AUSSIE" -> bgLayout.setBackgroundResource(R.drawable.aussiegrey)
                "HOCKEY" -> bgLayout.setBackgroundResource(R.drawable.nhlgrey)
                else -> bgLayout.setBackgroundResource(R.drawable.othergrey)
            }



            if (post.sport == "TAB_TENNIS") {
                Glide.with(mContext)
                    .load(R.drawable.tab_tennis_logo_left)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team1Img)

                Glide.with(mContext)
                    .load(R.drawable.tab_tennis_logo_right)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team2Img)
            } else {
                val team1 = if (post.sport == "TENNIS")
                    "https://sportsapp.example/images/teams/TENNIS/default.jpg"
                else
                    "https://sportsapp.example/images/teams/" + post.sport + "/png50x50/" + post.imgID1 + ".png"
                val team2 = if (post.sport == "TENNIS")
                    "https://sportsapp.example/images/teams/TENNIS/default.jpg"
                else
                    "https://sportsapp.example/images/teams/" + post.sport + "/png50x50/" + post.imgID2 + ".png"

                Glide.with(mContext)
                    .load(team1)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team1Img)

                Glide.with(mContext)
                    .load(team2)
                    .fitCenter()
                    .error(R.drawable.default5050)
                    .into(team2Img)
            }
        }
    }

    /**
     * Holder for code 2 (WinBet) results: matchup, profit, start time and a sport background.
     */
    inner class WinViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var gamedate: TextView
        var gameinfo: TextView
        var bgLayout: ConstraintLayout
        var payoutVal: TextView

        init {
            gamedate = itemView.findViewById(R.id.winDateTime)
            gameinfo = itemView.findViewById(R.id.gameInfo)
            bgLayout = itemView.findViewById(R.id.BGLayout)
            payoutVal = itemView.findViewById(R.id.profitValue)
        }

        internal fun bind(position: Int) {
            val post =
                list[currentObjectsList[position]] as WinBet
            gameinfo.text = post.team1 + " vs " + post.team2
            payoutVal.text = "$" + post.profit
            gamedate.text = Utils.toLocalDate(post.game_start)

            // Same sport mapping again, using the boom drawable variants.
            when (post.sport) {
                "SOCCER" -> bgLayout.setBackgroundResource(R.drawable.soccerboom)
                "TENNIS" -> bgLayout.setBackgroundResource(R.drawable.tennisboom)
                "AM_FOOTBALL" -> bgLayout.setBackgroundResource(R.drawable.am_footballboom)
                "BASEBALL" -> bgLayout.setBackgroundResource(R.drawable.baseballboom)
                "TAB_TENNIS" -> bgLayout.setBackgroundResource(R.drawable.tab_tennisboom)
                "ESPORTS" -> bgLayout.setBackgroundResource(R.drawable.esportsboom)
                "VOLLEYBALL" -> bgLayout.setBackgroundResource(R.drawable.volleyballboom)
                "KHL" -> bgLayout.setBackgroundResource(R.drawable.nhlboom)
                "MLB" -> bgLayout.setBackgroundResource(R.drawable.baseballboom)
                "NBA" -> bgLayout.setBackgroundResource(R.drawable.basketballboom)
                "NHL" -> bgLayout.setBackgroundResource(R.drawable.nhlboom)
                "WNBA" -> bgLayout.setBackgroundResource(R.drawable.wnbaboom)
                "CYBER_SOCCER" -> bgLayout.setBackgroundResource(R.drawable.cyber_soccerboom)
                "BASKETBALL" -> bgLayout.setBackgroundResource(R.drawable.basketballboom)
                "AUSSIE" -> bgLayout.setBackgroundResource(R.drawable.aussieboom)
                "HOCKEY" -> bgLayout.setBackgroundResource(R.drawable.nhlboom)
                else -> bgLayout.setBackgroundResource(R.drawable.otherboom)
            }

        }
    }

    /**
     * Holder for code 3 (LossBet) results; its views are found in the property initializers
     * instead of an init block.
     */
    inner class LossViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var sporttxt: TextView = itemView.findViewById(R.id.lossSport)
        var text: TextView = itemView.findViewById(R.id.lossText)
        var gamedate: TextView = itemView.findViewById(R.id.lossDate)

        internal fun bind(position: Int) {
            val post =
                list[currentObjectsList[position]] as LossBet
            var sport = post.sport
            if (sport.equals("TAB_TENNIS"))
                sport = "TABLE TENNIS"
            // Unlike the live and locked cards, this label gets no league suffix and no
            // capitalization.
            sporttxt.text = sport

            text.text = post.text

            gamedate.text = Utils.toLocalDate(post.game_start)
        }
    }

    /**
     * Holder shared by image posts (code 5) and every code without its own holder. The two layouts
     * differ, but both contain R.id.textView.
     */
    inner class SimpleViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var textView: TextView

        init {
            textView = itemView.findViewById(R.id.textView)
        }

        /**
         * Turns inline markup into spans in a fixed order: check marks, BB bold markers, %url%
         * links, the fixed host string, and for pType "7" the words Upgrade and Join. Each stage
         * after a deletion rebuilds its matcher on a fresh spanTxt.toString(), so match offsets
         * always refer to the current text.
         */
        fun transform_textView(text: String, pType: String) {

            var spanTxt = SpannableStringBuilder(text)

            var pattern: Pattern
            var matcher: Matcher

            pattern = Pattern.compile("\u2705")
            matcher = pattern.matcher(spanTxt.toString())
            while (matcher.find()) {
                spanTxt.setSpan(
                    ImageSpan(mContext, R.drawable.check),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            //BOLD starts
            val replacedList = mutableListOf<Int>()

            // The lazy .*? pairs markers nearest-first, so "BBaBB BBbBB" yields two bold runs
            // instead of one spanning both. Bold is applied over the markers first, and the
            // markers are deleted afterwards so the span shrinks onto the inner text.
            pattern = Pattern.compile("BB.*?BB")
            matcher = pattern.matcher(spanTxt.toString())
            while (matcher.find()) {
                spanTxt.setSpan(
                    StyleSpan(Typeface.BOLD),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // Records where the opening and closing BB pairs begin, in original coordinates
                // and ascending order.
                replacedList.add(matcher.start())
                replacedList.add(matcher.end() - 2)
            }

            // Each two-character deletion shifts all later recorded positions left by two, hence
            // the running offset. Example: "aBBxBBb" records 1 and 4; deleting at 1 gives "axBBb",
            // then 4-2=2 is deleted, leaving "axb" with x still bold.
            var offset = 0
            for (position in replacedList) {
                spanTxt = spanTxt.delete(position - offset, position - offset + 2)
                offset += 2
            }
            // The link stage reuses this list, so it must be empty before that stage starts.
            replacedList.clear()
            //BOLD ends

            //LINK starts
            pattern = Pattern.compile("%http.*?%")
            // A link is written as %http...%. The URL between the percent signs is captured before
            // they are removed, so the click opens the bare address.
            matcher = pattern.matcher(spanTxt.toString())
            var addClickableSpan = false

            while (matcher.find()) {
                // LinkMovementMethod is what lets a ClickableSpan receive taps; it is installed
                // once, on the first link found.
                if (!addClickableSpan) {
                    textView.isClickable = true
                    textView.movementMethod = LinkMovementMethod()
                    addClickableSpan = true
                }

                val start = matcher.start() + 1
                val end = matcher.end() - 1

                val url = spanTxt.toString().substring(start, end)
                val clickSpan = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }

                // Both spans cover the whole match including the percent signs; those signs are
                // deleted afterwards, so the spans close over the URL alone.
                spanTxt.setSpan(
                    StyleSpan(Typeface.BOLD),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spanTxt.setSpan(
                    clickSpan,
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // start - 1 is the opening % and end is the closing %, both in pre-deletion
                // coordinates.
                replacedList.add(start - 1)
                replacedList.add(end)
            }

            // Same offset scheme as for BB, one character per deletion. Example: "a%httpx%b"
            // records 1 and 7; deleting 1 gives "ahttpx%b", then 7-1=6 is removed, leaving
            // "ahttpxb".
            offset = 0
            for (position in replacedList) {
                spanTxt = spanTxt.delete(position - offset, position - offset + 1)
                offset += 1
            }
            replacedList.clear()

            //LINK ends

            pattern = Pattern.compile("sportsapp.example")
            // Every occurrence of the fixed host string is made bold and opens the fixed address;
            // one ClickableSpan instance is shared by all those ranges.
            matcher = pattern.matcher(spanTxt.toString())
            val clickSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sportsapp.example")))
                }
            }

            // This reuses addClickableSpan, so the movement method is not set a second time when
            // the link stage already set it.
            while (matcher.find()) {
                if (!addClickableSpan) {
                    textView.isClickable = true
                    textView.movementMethod = LinkMovementMethod()
                    addClickableSpan = true
                }

                spanTxt.setSpan(
                    StyleSpan(Typeface.BOLD),
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spanTxt.setSpan(
                    clickSpan,
                    matcher.start(),
                    matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }


            // Only type "7" posts get these links. Both words match case-sensitively anywhere in
            // the text, including inside longer words such as "Joined".
            if (pType == "7") {
                pattern = Pattern.compile("(Upgrade|Join)")
                matcher = pattern.matcher(spanTxt.toString())
                val clickSpan2 = object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://sportsapp.example")))
                    }
                }
                var addUpgradeSpan = false
                while (matcher.find()) {
                    if (!addUpgradeSpan) {
                        textView.isClickable = true
                        textView.movementMethod = LinkMovementMethod()
                        addUpgradeSpan = true
                    }

                    spanTxt.setSpan(
                        StyleSpan(Typeface.BOLD),
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    spanTxt.setSpan(
                        clickSpan2,
                        matcher.start(),
                        matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                }
            }



            // Assigning the builder last shows the text with all its spans in one step.
            textView.text = spanTxt

        }

        /**
         * Image posts also load post.url into R.id.imageView; any other post reaching here must be
         * a TextPost, or the cast throws. Empty text skips transform_textView, so textView is not
         * assigned in that case.
         */
        internal fun bind(position: Int) {

            if (list[currentObjectsList[position]] is ImagePost) {
                val post =
                    list[currentObjectsList[position]] as ImagePost
                if (post.text != ""){
                    transform_textView(post.text, post.type)
                }
                val imageView = itemView.findViewById<ImageView>(R.id.imageView)

                Glide.with(mContext)
                    .load(post.url)
                    .fitCenter()
                    .error(R.drawable.tab_tennis_logo_left)
                    .into(imageView)
            } else {
                val post =
                    list[currentObjectsList[position]] as TextPost
                if (post.text != ""){
                    transform_textView(post.text, post.type)
                }
            }
        }
    }


    /**
     * Holder for the code 10 possible-bets card. It updates the rows inside possBetsList in place
     * instead of rebuilding them, keyed by each row's tag of sport + game_id.
     */
    inner class PossBetsViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var betsList: LinearLayout

        init {
            betsList = itemView.findViewById(R.id.possBetsList)
        }

        internal fun bind(position: Int) {

            val inflater = LayoutInflater.from(mContext)

            val post = list[currentObjectsList[position]]
            // Only a PossibleBet is bound; any other post leaves the card unchanged.
            if (post !is PossibleBet)
                return

            val pBets = post.shownBets

            // the first child is the header; drop item views whose bet is no longer shown
            var i = 1
            // i advances only when a row is kept, because removeView shifts the next row into slot
            // i; children.count() is read again on each pass for the same reason.
            while (i < betsList.children.count()) {
                var isFound = false
                for (pBet in pBets) {
                    // The row key is the sport followed by game_id: sport "NBA" and game_id "123"
                    // give "NBA123".
                    val betId = pBet.getString("sport") + pBet.getString("game_id")

                    if (betsList.getChildAt(i).tag == betId) {
                        isFound = true
                        break
                    }
                }

                if (!isFound)
                    betsList.removeView(betsList.getChildAt(i))
                else
                    i++
            }


            // Second pass: refresh rows that still exist and append rows for new bets. New rows
            // always go to the end, so row order follows arrival, not shownBets order.
            var indx = 0
            for (pBet in pBets) {
                val betId = pBet.getString("sport") + pBet.getString("game_id")
                var isFound = false
                for (j in 1 until betsList.children.count()) {
                    if (betsList.getChildAt(j).tag == betId) {
                        isFound = true
                        val bet = betsList.getChildAt(j).findViewById<TextView>(R.id.betView)
                        val betTxt = pBet.getString("bet")
                        if (bet.text != betTxt)
                            // The server text uses <br/> as a line separator, which the TextView
                            // shows as newlines.
                            bet.text = betTxt.replace("<br/>", "\n")
                        indx++
                        break
                    }
                }

                if (!isFound) {
                    // indx counts the rows matched or created so far and becomes the new row's
                    // view id.
                    val pBetView: View = inflater.inflate(R.layout.possible_bet_item, null)
                    pBetView.id = indx
                    indx++
                    pBetView.tag = betId

                    val date = pBetView.findViewById<TextView>(R.id.dateView)
                    date.text = Utils.toLocalDate(pBet.getString("game_start"))

                    val league = pBetView.findViewById<TextView>(R.id.leagueView)
                    // When the league field is missing or blank, the league view is removed from
                    // the row rather than hidden.
                    if (pBet.has("league") && pBet.getString("league") != "")
                        league.text = pBet.getString("league")
                    else
                        pBetView.findViewById<LinearLayout>(R.id.betInfoView).removeView(league)

                    val logo = pBetView.findViewById<ImageView>(R.id.logoView)
                    val sport = pBet.getString("sport")
                    // Logo by sport code, with table tennis as the fallback; the raw code is also
                    // kept in logo.tag.
                    when (sport) {
                        "SOCCER" -> logo.setImageResource(R.drawable.soccer_btn)
                        "TENNIS" -> logo.setImageResource(R.drawable.tennis_btn)
                        "BASEBALL" -> logo.setImageResource(R.drawable.baseball_btn)
                        "ESPORTS" -> logo.setImageResource(R.drawable.esports_btn)
                        "KHL" -> logo.setImageResource(R.drawable.hockey_btn)
                        "MLB" -> logo.setImageResource(R.drawable.baseball_btn)
                        "NHL" -> logo.setImageResource(R.drawable.hockey_btn)
                        "BASKETBALL" -> logo.setImageResource(R.drawable.basketball_btn)
                        "HOCKEY" -> logo.setImageResource(R.drawable.hockey_btn)
                        else -> logo.setImageResource(R.drawable.tab_tennis_btn)
                    }
                    logo.tag = pBet.getString("sport")

                    val info = pBetView.findViewById<TextView>(R.id.gameView)
                    info.text = pBet.getString("name1") + " vs " + pBet.getString("name2")

                    val bet = pBetView.findViewById<TextView>(R.id.betView)
                    val betTxt = pBet.getString("bet").replace("<br/>", "\n")
                    bet.text = betTxt

                    betsList.addView(pBetView)
                }

            }

        }
    }

    /**
     * Display order, where each entry is an index into list. Inserts into and removals from list
     * must shift these entries, as addNewPost and removeFirstPost do.
     */
    var currentObjectsList: ArrayList<Int> = arrayListOf()
    /**
     * Ids (sport + game_id) of every bet merged into the possible-bets post;
     * updatePossibleBetsPost uses it to tell new bets from known ones.
     */
    var possibleBets = arrayListOf<String>()
    /**
     * Target size of shownBets when the filter is "ALL"; see getFilteredPossibleBets.
     */
    var possibleBetsDisplayCount: Int = 5
    /**
     * 5dp and 8dp converted to pixels in init.
     */
    var margin5: Int
    var margin8: Int

    /**
     * Replaces the text of the first displayed TextPost with type "7" and rebinds it. i is that
     * post's display position, which is what notifyItemChanged needs. Nothing happens if no such
     * post is displayed.
     */
    fun updateFirstLaunchPost(text: String) {
        var i = 0
        for (firstLaunchPostId in currentObjectsList) {
            if (list[firstLaunchPostId] is TextPost && (list[firstLaunchPostId] as TextPost).type == "7") {
                (list[firstLaunchPostId] as TextPost).text = text

                notifyItemChanged(i)
                break
            }
            i++
        }
    }

    /**
     * Drops list[0] and decrements every stored index above 0 to keep the entries aligned. It then
     * removes display entry 0, so it relies on list[0] being the first displayed post. No notify
     * call is made here.
     */
    fun removeFirstPost() {
        list.removeAt(0)

        var i = 0
        for(index in currentObjectsList){
            if(index > 0)
                currentObjectsList[i] -=1

            i++
        }

        currentObjectsList.removeAt(0)
    }

    /**
     * Hides the first PossibleBet post without removing it from list, so showPBetPost or
     * refreshPBetsPost can display it again.
     */
    fun removePBetPost() {
        var i = 0
        for (post in list) {
            if (list[i] is PossibleBet) {
                val posInDisplayList = getPosInDisplayList(i)
                if (posInDisplayList != null) {
                    currentObjectsList.removeAt(posInDisplayList)
                    notifyItemRemoved(posInDisplayList)
                }
                break
            }
            i++
        }
    }

    /**
     * Inserts the first PossibleBet post at the first display position whose sort_id is at or
     * below 99999997, after the leading run of higher ones. If no displayed post qualifies, it
     * goes to position 0.
     */
    fun showPBetPost() {
        var displayPos = 0
        var isFound = false
        for (index in currentObjectsList) {
            if (list[index].sort_id <= 99999997){
                isFound = true
                break
            }
            displayPos ++
        }
        if (!isFound)
            displayPos = 0
        //possible bets post will be after sticky posts
        var i = 0
        for (post in list) {
            if (list[i] is PossibleBet) {
                currentObjectsList.add(displayPos, i)
                notifyItemInserted(displayPos)
                break
            }
            i++
        }
    }

    /**
     * Fills possibleBet.shownBets and reports whether it has any entries. A specific sport keeps
     * every matching bet. For "ALL", the first bet of each sport is taken, and bets of repeated
     * sports then top the list up to possibleBetsDisplayCount. Example with count 5 and sports
     * A,A,B,C: it picks A1, B and C, then adds A2, for four bets.
     */
    fun getFilteredPossibleBets(sport: String, possibleBet: PossibleBet) : Boolean {
        var filteredBets: ArrayList<JSONObject> = arrayListOf()
        val sportNames = mutableMapOf<String, Int>()
        // This local list of leftover bets shadows the adapter field of the same name.
        var possibleBets: ArrayList<JSONObject> = arrayListOf()
        for (pBet in possibleBet.pBets){
            val curSport = pBet.getString("sport")
            if (curSport == sport)
                filteredBets.add(pBet)
            else if (sport == "ALL"){
                if (sportNames[curSport] != null)
                    possibleBets.add(pBet)
                else {
                    sportNames[curSport] = 1
                    filteredBets.add(pBet)
                    // The check runs after adding, so with many sports the loop ends holding
                    // possibleBetsDisplayCount + 1 bets (6 with the default 5).
                    if (filteredBets.size > possibleBetsDisplayCount)
                        break
                }

            }
        }

        var pBetsIndx = 0
        while (filteredBets.size < possibleBetsDisplayCount && pBetsIndx < possibleBets.size){
            filteredBets.add(possibleBets[pBetsIndx])
            pBetsIndx ++
        }

        if (filteredBets.size > 1)
            // The sort compares the raw game_start strings, not parsed times.
            filteredBets.sortBy { it.getString("game_start") }

        possibleBet.shownBets = filteredBets

        return filteredBets.size>0
    }

    /**
     * Trims finished parts out of each possible bet. The bet text is split on <br/>, and each line
     * is dropped once its period should be over by the clock; bets with no line left are removed.
     * shownBets is then rebuilt, and the card is refreshed only when something changed. A bet
     * whose start fails to parse is left as it was.
     */
    fun clearPossibleBets(currentSport: String) {

        val posInList = isExistsPBetsPost()
        // With no PossibleBet post in list there is nothing to clean.
        posInList ?: return

        var updateFilteredPBets: Boolean = false
        val pBets = (list[posInList] as PossibleBet).pBets
        var pBetsIndx = 0
        while (pBetsIndx < pBets.size) {
            val pBet = pBets[pBetsIndx]
            val pSport = pBet.getString("sport")

            val game_start = pBet.getString("game_start")
            try {
                // sFormat is shared, so its zone is set right before each parse.
                sFormat.timeZone = Utils.serverTimeZone(game_start)

                // The server string has a T between date and time; a space in its place fits the
                // formatter's pattern. A null parse result becomes 0, which makes diff very large,
                // so every line counts as ended.
                val game_startDate = sFormat.parse(game_start.replace('T', ' '))?.time ?: 0
                // Whole minutes elapsed since the game start.
                val diff = (Date().time - game_startDate) / 60000
                val splitter = "<br/>"
                var updatePossBet = false
                var betName = pBet.getString("bet")
                val betList = betName.split(splitter)
                betName = ""
                for (i in 0 until betList.size) {
                    // A numeric period field applies to every line. Without it, a line whose first
                    // character is 1, 2 or 3 gets that period, and any other line gets 0, meaning
                    // the whole game.
                    val period = if (pBet.has("period")) pBet.getInt("period") else when (betList[i][0]) {
                        '1' -> 1
                        '2' -> 2
                        '3' -> 3
                        else -> 0
                    }

                    val gamePartDuration = Utils.getGameDuration(pSport, period)
                    // Breaks before the period count toward its end: for period 3, breaks 1 and 2
                    // are summed.
                    val totalBreakTime = if (period > 0) {
                        var sumBreaks = 0
                        for (b in 1 until period)
                            sumBreaks += Utils.getBreakDuration(pSport, b)
                        sumBreaks
                    } else 0

                    // Example: if getGameDuration gives 20 and getBreakDuration(sport, 1) gives 5,
                    // a period-2 line ends once diff reaches 20*2+5 = 45 minutes. A period-0 line
                    // ends after a single getGameDuration value.
                    if ((period > 0 && diff >= gamePartDuration * period + totalBreakTime) ||
                        (period <= 0 && diff >= gamePartDuration)
                    ) {
                        updatePossBet = true
                    } else {
                        if (betName != "") betName += splitter
                        betName += betList[i]
                    }
                }

                // With every line ended the bet is removed and the index is not advanced, because
                // removeAt shifts the next bet into this slot.
                if (betName == ""){
                    pBets.removeAt(pBetsIndx)
                    updateFilteredPBets = true
                    continue
                }else if (updatePossBet) {
                    updateFilteredPBets = true
                    pBets[pBetsIndx].put("bet", betName)
                }

            } catch (e: ParseException) {
            }

            pBetsIndx++
        }

        (list[posInList] as PossibleBet).pBets = pBets


        // Filtering always runs, so shownBets tracks pBets, but the card is refreshed only when
        // updateFilteredPBets is set.
        getFilteredPossibleBets(currentSport, list[posInList] as PossibleBet)
        if (updateFilteredPBets)
            refreshPBetsPost(posInList, (list[posInList] as PossibleBet).shownBets.size)

    }

    /**
     * Reconciles the possible bets card with its shown count: it inserts the card if hidden and
     * something is shown, removes it when nothing is shown, and otherwise rebinds it.
     */
    private fun refreshPBetsPost(rawPos: Int, shownPBetsCount: Int) {
        // posInList here is a display position, not a raw index.
        val posInList = getPosInDisplayList(rawPos)

        if (posInList == null) {
            if (shownPBetsCount == 0) return
            // insert the post after the sticky posts
            var insertPos = 0
            // Counts the leading display entries whose sort_id is 99999997 or more; the card is
            // placed right after them.
            for (index in currentObjectsList) {
                if (list[index].sort_id < 99999997)
                    break
                insertPos++
            }
            currentObjectsList.add(insertPos, rawPos)
            notifyItemInserted(insertPos)
        } else {
            // An emptied card leaves the display but stays in list.
            if (shownPBetsCount == 0) {
                currentObjectsList.removeAt(posInList)
                notifyItemRemoved(posInList)
            } else {
                notifyItemChanged(posInList)
            }
        }
    }

    /**
     * Raw index of the first PossibleBet in list, or null if there is none.
     */
    private fun isExistsPBetsPost(): Int? {
        var indx = 0
        var isExists = false
        for (post in list) {
            if (post is PossibleBet) {
                isExists = true
                break
            }
            indx++
        }
        return if (isExists)
            indx
        else
            null
    }

    /**
     * Display position that holds raw index rawPos, or null if that post is not displayed.
     */
    private fun getPosInDisplayList(rawPos: Int): Int? {
        var indx = 0
        var isExists = false
        for (post in currentObjectsList) {
            if (post == rawPos) {
                isExists = true
                break
            }
            indx++
        }
        return if (isExists)
            indx
        else
            null
    }

    /**
     * Merges a freshly received possible-bets post into the stored one. The stored PossibleBet
     * object is kept, and only its pBets and shownBets change; the post argument only supplies
     * bets.
     */
    fun updatePossibleBetsPost(post: PossibleBet, currentSport: String) {

        val posInList = isExistsPBetsPost()
        posInList ?: return

        var updateFilteredPBets: Boolean = false

        val pBets = (list[posInList] as PossibleBet).pBets

        var pBetIndx: Int = 0
        while (pBetIndx < pBets.size) {
            val pBet = pBets[pBetIndx]
            val pSport = pBet.getString("sport")

            //check if the sport and the game exist in the new post's bets
            var isExists = false
            // isExists means the new post has this sport at all; isExistsId means it has this
            // exact sport + game_id.
            var isExistsId = false
            for (b in post.pBets) {
                if (b.getString("sport") == pSport)
                    isExists = true
                if ((pSport + pBet.getString("game_id")) == (b.getString("sport") + b.getString("game_id")))
                    isExistsId = true

                if (isExists && isExistsId)
                    break
            }
            // A stored bet is dropped only when the new post lists its sport but not its game;
            // bets of sports the new post does not mention are kept. removeAt without advancing
            // lets the next bet slide into this index.
            if (!isExistsId) {
                if (isExists) {
                    //remove pBet if with such id doesnt exist
                    updateFilteredPBets = true
                    val betId = pBets[pBetIndx].getString("sport") + pBets[pBetIndx].getString("game_id")
                    if (possibleBets.contains(betId))
                        possibleBets.remove(betId)
                    pBets.removeAt(pBetIndx)
                    continue
                }
            }

            pBetIndx++
        }


        //check if we need to add new pBet
        for (p in post.pBets) {
            val pId = p.getString("sport") + p.getString("game_id")
            // possibleBets decides what counts as new. Ids stay in it after clearPossibleBets or
            // removeBetFromPBets drop a bet, so such a bet is not added again here.
            if (!possibleBets.contains(pId)) {
                possibleBets.add(pId)
                pBets.add(p)
                updateFilteredPBets = true
            }
        }
        (list[posInList] as PossibleBet).pBets = pBets

        // Same ending as clearPossibleBets: refilter every time, refresh the card only on change.
        getFilteredPossibleBets(currentSport, list[posInList] as PossibleBet)
        if (updateFilteredPBets)
            refreshPBetsPost(posInList, (list[posInList] as PossibleBet).shownBets.size)
    }

    /**
     * Removes the bet matching sport + gameId (joined as in the row keys) from pBets and, if it
     * was shown, from shownBets, putting one other bet in its place. Returns early when pBets
     * holds no such bet.
     */
    fun removeBetFromPBets(currentSport: String, gameId: Int) {

        val posInList = isExistsPBetsPost()
        posInList ?: return

        val pBets = (list[posInList] as PossibleBet).pBets
        val pBetsShown = (list[posInList] as PossibleBet).shownBets
        var updatePBets = false
        var updateFilteredPBets = false

        //update pBets
        for (p in pBets) {
            val pId = p.getString("sport") + p.getString("game_id")
            if (pId == (currentSport + gameId)) {
                // The break right after remove is required, since continuing a for-each over a
                // modified ArrayList throws ConcurrentModificationException.
                pBets.remove(p)
                updatePBets = true
                break
            }
        }

        if (updatePBets)
            (list[posInList] as PossibleBet).pBets = pBets
        else
            return

        //update shownPBets
        for (p in pBetsShown) {
            val pId = p.getString("sport") + p.getString("game_id")
            if (pId == (currentSport + gameId)) {
                pBetsShown.remove(p)
                updateFilteredPBets = true
                break
            }
        }

        if (updateFilteredPBets) {
            //a shown pBet was removed, so add another one from the rest of the original array
            for (p in pBets) {
                // The replacement is the first bet in pBets not already shown whose sport equals
                // currentSport, or any such bet when currentSport is "ALL". addNewPost passes the
                // bet's own sport here.
                if (!pBetsShown.contains(p) &&
                    (currentSport == p.getString("sport") || currentSport == "ALL")
                ) {
                    pBetsShown.add(p)
                    break
                }
            }
            (list[posInList] as PossibleBet).shownBets = pBetsShown
            refreshPBetsPost(posInList, (list[posInList] as PossibleBet).shownBets.size)
        }
    }

    /**
     * Adds one post to list and, if it is visible, to the display. Code 0-3 posts get startStamp
     * parsed first and are dropped without insertion when their time is empty or fails to parse.
     * Afterwards, win and loss posts mark bets with the same signalId expired, and new bets are
     * taken out of the possible-bets card.
     */
    fun addNewPost(post: Posts, sortByDate: Boolean = false) {

        if (post.code <= 3) {
            when (post.code) {
                0, 1 -> {
                    val bet = post as Bet
                    // Uses periodStart when it differs from game_start, so a period bet is timed
                    // from the start of its period.
                    val game_start =
                        if (bet.game_start == bet.periodStart)
                            bet.game_start
                        else
                            bet.periodStart
                    // An empty start time drops the post; nothing is added.
                    if (game_start == "")
                        return

                    try {
                        sFormat.timeZone = Utils.serverTimeZone(game_start)
                        val game_startDate = sFormat.parse(game_start.replace('T', ' '))?.time ?: 0
                        bet.startStamp = game_startDate

                        val durationInMinutes = Utils.getGameDuration(bet.sport, bet.periodNum)
                        val diff = (Date().time - game_startDate) / 60000
                        // A bet timed from the game start with a period count expires after
                        // periodNum parts plus the breaks between them: periodNum 2 sums break 1
                        // only, and periodNum 1 gives the empty range 1..0. Any other bet expires
                        // after one getGameDuration value.
                        if (bet.periodNum > 0 && bet.game_start == bet.periodStart) {
                            var totalBreakTime = 0
                            for (b in 1..bet.periodNum - 1)
                                totalBreakTime += Utils.getBreakDuration(bet.sport, b)

                            bet.isExpired = diff >= (durationInMinutes * bet.periodNum) + totalBreakTime
                        } else {
                            bet.isExpired = diff >= durationInMinutes
                        }
                    } catch (e: ParseException) {
                        // A start time that fails to parse means the post is not added.
                        return
                    }
                }
                // Win and loss posts only need startStamp; the smart cast from (post as WinBet)
                // lets post.game_start be read directly.
                2 -> {
                    try {
                        sFormat.timeZone = Utils.serverTimeZone((post as WinBet).game_start)
                        post.startStamp = sFormat.parse (post.game_start.replace('T', ' '))?.time ?: 0
                    } catch (e: ParseException) {
                        return
                    }
                }
                3 -> {
                    try {
                        sFormat.timeZone = Utils.serverTimeZone((post as LossBet).game_start)
                        post.startStamp =
                            sFormat.parse(post.game_start.replace('T', ' '))?.time ?: 0
                    } catch (e: ParseException) {
                        return
                    }
                }
            }
        }

        // Without sortByDate the post goes to the top of list, at index 0.
        var insertPos = 0
        // Walks list as if it were sorted by descending sort_id and stops before the first post
        // with a lower sort_id than the new one, or falls through to the end. Example: sort_ids
        // 50,40,30 and a new 35 give insertPos 2; a new 60 gives 0; a new 10 appends at 3.
        if (sortByDate){
            var sort_id: Long? = null
            for (p in list) {
                if (sort_id == null && post.sort_id > p.sort_id) {
                    break
                } else if (sort_id != null) {
                    if (sort_id > post.sort_id && post.sort_id > p.sort_id)
                        break
                }
                sort_id = p.sort_id
                insertPos++
            }
        }

        list.add(insertPos, post)
        // Code 10 posts register their bet ids so that updatePossibleBetsPost treats those bets as
        // known.
        if (post.code == 10){
            val pBet = post as PossibleBet
            for (p in pBet.pBets) {
                val pId = p.getString("sport") + p.getString("game_id")
                possibleBets.add(pId)
            }
        }

        // Shifts the stored indexes at or after insertPos up by one, and leaves basePos at the
        // last display position whose index is below insertPos. Example: [0,2,3] with insertPos 2
        // becomes [0,3,4] with basePos 0, and the new post is shown at display position 1, giving
        // [0,2,3,4].
        var basePos = -1
        var updatingPos = 0
        for (index in currentObjectsList) {
            if (index < insertPos) {
                basePos = updatingPos
            }
            if (index >= insertPos)
                currentObjectsList[updatingPos] += 1

            updatingPos++
        }

        // Hidden posts still occupy list and shift the indexes, but get no display entry. With
        // basePos -1 the post goes to display position 0.
        if (post.isVisible) {
            val displayPos = basePos + 1
            currentObjectsList.add(displayPos, insertPos)
            notifyItemInserted(displayPos)
        }

        // Every bet in list with the same signalId is marked expired, displayed or not. Only the
        // displayed ones are rebound, found by their raw index in currentObjectsList.
        if (post.code == 2 || post.code == 3) {
            var posInList: MutableList<Int> = mutableListOf()
            var i = 0
            for (p in list) {
                if (p.code == 0 || p.code == 1) {
                    if (post.code == 2) {
                        if ((p as Bet).signalId == (post as WinBet).signalId) {
                            p.isExpired = true
                            posInList.add(i)
                        }
                    }

                    if (post.code == 3) {
                        if ((p as Bet).signalId == (post as LossBet).signalId) {
                            p.isExpired = true
                            posInList.add(i)
                        }
                    }
                }

                i++
            }

            for (p in posInList) {
                val pInd = currentObjectsList.indexOf(p)
                if (pInd >= 0) {
                    notifyItemChanged(pInd)
                }
            }
        }

        // A new live or locked bet takes its game out of the possible-bets card.
        if (post.code == 0 || post.code == 1) {
            val bet = post as Bet
            this.removeBetFromPBets(bet.sport, bet.game_id)
        }
    }

    /**
     * Sort id of the first post in list; an empty list throws IndexOutOfBoundsException.
     */
    fun getMaxSortId(): Long {
        return list[0].sort_id
    }

    /**
     * Runs after the property initializers above it. Density converts dp to pixels: at density
     * 2.75, 5*2.75 = 13.75 rounds to 14, and 8*2.75 = 22.
     */
    init {
        sFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        margin5 = (5 * mContext.resources.displayMetrics.density).roundToInt()
        margin8 = (8 * mContext.resources.displayMetrics.density).roundToInt()
    }

    /**
     * viewType is the post code from getItemViewType. Codes 0-3 and 10 have their own layouts; 5
     * uses the image layout and every other code the text layout, both with SimpleViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        when (viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cardview, parent, false)
                holder = LivebetViewHolder(view)
            }
            1 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.locked_cardview, parent, false)
                holder = LockedViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.win_cardview, parent, false)
                holder = WinViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.loss_cardview, parent, false)
                holder = LossViewHolder(view)
            }
            5 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.simpleimage_cardview, parent, false)
                holder = SimpleViewHolder(view)
            }
            10 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.possible_bet, parent, false)
                holder = PossBetsViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.simpletext_cardview, parent, false)
                holder = SimpleViewHolder(view)
            }
        }

        return holder
    }

    /**
     * The post code doubles as the view type, which keeps onCreateViewHolder and onBindViewHolder
     * choosing matching holders.
     */
    override fun getItemViewType(position: Int): Int {
        return list[currentObjectsList[position]].code
    }

    override fun getItemCount(): Int {
        return currentObjectsList.size
    }

    /**
     * Dispatch uses the same code as getItemViewType, so each cast matches the holder created for
     * that position's type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (list[currentObjectsList[position]].code) {
            0 -> (holder as LivebetViewHolder).bind(position)
            1 -> (holder as LockedViewHolder).bind(position)
            2 -> (holder as WinViewHolder).bind(position)
            3 -> (holder as LossViewHolder).bind(position)
            10 -> (holder as PossBetsViewHolder).bind(position)
            else -> (holder as SimpleViewHolder).bind(position)
        }
    }


}
