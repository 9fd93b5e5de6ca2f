/*
 * Drives HomeActivity under Robolectric against canned server replies. Each test puts answers for
 * the feed's sport list, its post list and the poll at "/"; start() then builds the activity and
 * waits until loading ends and the sport toggles exist. The static builders write the JSON the
 * server would send for bets, posts, results and possible bets. The private readers turn the
 * attached card views into texts, or into kinds based on the views each card holds. broadcast()
 * delivers the local events the screen listens for, click() returns the intent a tap started, and
 * every HomeActivity controller built is torn down after the test.
 */
package com.teldato.zlivesignals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import models.LiveBet;
import models.Posts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeActivityTest extends ServerCase {
    /**
     * Answers for this path are keyed with "#4" for the sport list and "#1" for the post list, as
     * start() sets them.
     */
    static final String FEED = "/vipclub/zlive_android_app.php";
    /**
     * A start time in the future, so no part of the game has begun and bets that start then never
     * count as expired.
     */
    static final String FUTURE = "2031-03-01 10:00:00";
    /**
     * One day is 86,400,000 ms. The long literal keeps products such as 10 * DAY from overflowing
     * int.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Written into is_logged_in of the next post-list answer; tests set it to 1 to load the screen
     * as a member.
     */
    private int loggedIn = 0;
    /**
     * The latest controller, which tests pause and resume to make the screen reload.
     */
    private ActivityController<HomeActivity> controller;
    private final List<ActivityController<HomeActivity>> started = new ArrayList<>();

    /** Ends each feed, so that its next poll, due in 15 s, finds no receiver in a later test. */
    @After
    public void closeFeeds() {
        for (ActivityController<HomeActivity> feed : started) feed.pause().stop().destroy();
    }

    /**
     * The id is reused as game id, in the home team name "Home<id>" and in the bet text, so a card
     * can be found by "Home<id>". The signal id decides whether a guest sees the bet locked and
     * which result post applies to it.
     */
    static String bet(int id, int signal, String sport, String start, int period) {
        return "{\"id\":" + id + ",\"post_type\":0,\"signal_id\":" + signal + ",\"sport\":\"" + sport + "\",\"game_id\":" + id
                + ",\"league\":\"League\",\"name1\":\"Home" + id + "\",\"name2\":\"Away\",\"game_start\":\"" + start
                + "\",\"period_num\":" + period + ",\"wage\":\"100\",\"bet_type\":\"Over\",\"bet_str\":\"Over " + id
                + "\",\"line\":\"2.5\",\"profit\":87.5,\"image_id1\":\"1\",\"image_id2\":\"2\"}";
    }

    /**
     * Every post gets the same fixed signal date. `fields` must be a valid list of JSON members,
     * because it is spliced in after a comma.
     */
    static String post(long id, int type, String fields) {
        return "{\"id\":" + id + ",\"post_type\":" + type + ",\"signal_date\":\"2031-01-01 10:00:00\"," + fields + "}";
    }

    /**
     * Result fields with bet_result "1" and profit 50 for the given signal; the win card shows the
     * profit as "$50".
     */
    static String win(int signal) {
        return "\"signal_id\":" + signal + ",\"bet_result\":\"1\",\"sport\":\"SOCCER\",\"game_id\":1,\"game_start\":\""
                + FUTURE + "\",\"period_num\":1,\"name1\":\"A\",\"name2\":\"B\",\"profit\":50";
    }

    /**
     * The game number names the teams "P<game>" and "Q", so card texts are checked for "P<game> vs
     * Q".
     */
    static String pb(String sport, int game, String bet) {
        return "{\"sport\":\"" + sport + "\",\"game_id\":" + game + ",\"game_start\":\"" + FUTURE
                + "\",\"league\":\"Cup\",\"name1\":\"P" + game + "\",\"name2\":\"Q\",\"bet\":\"" + bet + "\"}";
    }

    /**
     * With no arguments the joined list is empty, so the reply carries an empty poss_bets array.
     */
    static String poll(String... bets) {
        return "[{\"data\":{\"sport\":\"SOCCER\",\"poss_bets\":[" + String.join(",", bets) + "]}}]";
    }

    /** New York time `minutes` ago, as the server writes it. */
    static String ago(int minutes) {
        // The pattern has no 'T', and Utils.serverTimeZone reads such text as New York time.
        // Formatting in that zone makes the string parse back to the intended instant.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // The multiplication is done in long; ago(60) gives the instant one hour before now.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private HomeActivity start(String... items) {
        // putIfAbsent keeps a sport list a test set before start(), such as a bad or empty one.
        // The post list is replaced on each call, so it picks up the current loggedIn.
        answers.putIfAbsent(FEED + "#4", "{\"sports\":[\"SOCCER\",\"TENNIS\"]}");
        answers.put(FEED + "#1", "{\"is_logged_in\":" + loggedIn + ",\"data\":[" + String.join(",", items) + "]}");
        // The poll answers with an empty list unless the test set a reply.
        answers.putIfAbsent("/", "[]");
        // setup() runs the activity through create, start and resume, which begins the
        // asynchronous loading.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        started.add(controller);
        HomeActivity home = controller.get();
        // Loading finishes off the main thread, so the test waits on the condition instead of
        // idling once.
        idleUntil(() -> loaded(home));
        return home;
    }

    private static boolean loaded(HomeActivity home) {
        // The toolbar holds one toggle that is not a sport (tagged "ALL") in front of the sport
        // toggles, so more than one child means the sport list has been added.
        return ((ProgressBar) home.findViewById(R.id.progressBar)).getVisibility() != View.VISIBLE
                && ((ViewGroup) home.findViewById(R.id.sportsToolbar)).getChildCount() > 1;
    }

    private static RecyclerView feed(HomeActivity home) {
        return home.findViewById(R.id.recycler_view_main);
    }

    private static List<String> cards(HomeActivity home) {
        List<String> cards = new ArrayList<>();
        // Reads only the card views the RecyclerView has attached, in screen order, not the
        // adapter's whole list.
        for (int i = 0; i < feed(home).getChildCount(); i++) cards.add(texts(feed(home).getChildAt(i)));
        return cards;
    }

    private static List<String> kinds(HomeActivity home) {
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < feed(home).getChildCount(); i++) {
            View card = feed(home).getChildAt(i);
            // The first view found in this order decides the kind, and a card holding none of
            // these views counts as "text".
            kinds.add(card.findViewById(R.id.unlockLink) != null ? "locked"
                    : card.findViewById(R.id.btnBetNow) != null ? "live"
                    : card.findViewById(R.id.winDateTime) != null ? "win"
                    : card.findViewById(R.id.lossText) != null ? "loss"
                    : card.findViewById(R.id.possBetsList) != null ? "possible"
                    : card.findViewById(R.id.imageView) != null ? "image" : "text");
        }
        return kinds;
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(intent.setAction("com.teldato.zlivesignals.CUSTOM_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int possibleBets(HomeActivity home) {
        ViewGroup card = feed(home).findViewById(R.id.possBetsList);
        // Returns -1 when there is no possible-bets card. Otherwise the list holds one child
        // besides the bet rows; for example, two bets give a count of 2.
        return card == null ? -1 : card.getChildCount() - 1;
    }

    private static Intent click(HomeActivity home, View view) {
        view.performClick();
        // Returns the intent of the activity the click started, or null if none was started.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void startShowsTheSportButtonsAndTheFeedNewestFirst() {
        // The items are passed out of order; the assertions below expect them sorted from the
        // highest id to the lowest.
        HomeActivity home = start(post(20, 8, "\"text\":\"Middle\""), bet(10, 12, "SOCCER", FUTURE, 1),
                bet(30, 32, "TENNIS", FUTURE, 1));

        ViewGroup sports = home.findViewById(R.id.sportsToolbar);
        // The toolbar holds the "ALL" toggle plus one toggle for each sport in the answer.
        assertEquals(3, sports.getChildCount());
        assertEquals("SOCCER", sports.getChildAt(1).getTag());
        assertEquals("TENNIS", sports.getChildAt(2).getTag());
        assertEquals("zlive2", lastSent(FEED).params.get("device_app"));
        List<String> cards = cards(home);
        assertEquals(4, cards.size());
        // A guest's feed begins with the upgrade card above the posts.
        assertTrue(cards.get(0), cards.get(0).contains("Upgrade to VIP"));
        assertTrue(cards.get(1).contains("Home30"));
        assertEquals("Middle", cards.get(2));
        assertTrue(cards.get(3).contains("Home10"));
        // The settings button's tag is -1 for a guest; the member test below expects 1.
        assertEquals(-1, home.findViewById(R.id.btnSettings).getTag());
        // is_logged_in 0 in the answer stores false under "logged", overwriting the default of
        // true read here.
        assertFalse(prefs().getBoolean("logged", true));
    }

    @Test
    public void aBadOrFailedSportListFallsBackToTheBuiltInOne() {
        answers.put(FEED + "#4", "not json");
        // Both unparsable text and an empty reply leave 8 toolbar children: "ALL" plus the
        // built-in sports.
        assertEquals(8, ((ViewGroup) start().findViewById(R.id.sportsToolbar)).getChildCount());
        answers.put(FEED + "#4", "");
        assertEquals(8, ((ViewGroup) start().findViewById(R.id.sportsToolbar)).getChildCount());
    }

    @Test
    public void eachPostTypeGetsItsCardAndDuplicatesAreDropped() {
        String possible = "{\"p_bets\":[" + pb("SOCCER", 1, "Over 0.5") + "]}";
        // The nine items include one repeated bet, which yields a single card. The expected kinds
        // show the upgrade card first and the possible-bets card next, above the newer bet.
        HomeActivity home = start(bet(90, 42, "SOCCER", FUTURE, 1), bet(90, 42, "SOCCER", FUTURE, 1),
                bet(80, 41, "SOCCER", FUTURE, 1), post(70, 1, win(42)),
                post(60, 3, "\"signal_id\":41,\"bet_result\":\"3\",\"sport\":\"SOCCER\",\"text\":\"Lost\""),
                post(50, 9, "\"text\":\"Picture\",\"url\":\"https://img.example/a.png\""),
                post(40, 10, "\"json_data\":" + JSONObject.quote(possible)), post(30, 8, "\"text\":\"Note\""),
                post(20, 5, "\"text\":\"Other\""));

        assertEquals(List.of("text", "possible", "live", "locked", "win", "loss", "image", "text", "text"), kinds(home));
        // Card 4 is the win post for signal 42, showing its profit of 50.
        assertTrue(cards(home).get(4).contains("$50"));
    }

    @Test
    public void guestsSeeOddSignalsLockedForThreeDaysThenAllWhileMembersSeeNone() {
        // Signal 41 is odd and 42 is even. In a guest's first days the odd one is locked, the even
        // one is live, and the upgrade card leads.
        String odd = bet(20, 41, "SOCCER", FUTURE, 1), even = bet(10, 42, "SOCCER", FUTURE, 1);
        assertEquals(List.of("text", "locked", "live"), kinds(start(odd, even)));
        assertTrue(cards(controller.get()).get(1).contains("???"));

        // Moving first launch four days back puts the guest past the three-day window. Both bets
        // are then locked and no upgrade card is shown.
        prefs().edit().putLong("appFirstLaunch", System.currentTimeMillis() - 4 * DAY).commit();
        assertEquals(List.of("locked", "locked"), kinds(start(odd, even)));

        loggedIn = 1;
        // As a member, with is_logged_in 1, neither signal is locked.
        HomeActivity member = start(odd, even);
        assertEquals(List.of("live", "live"), kinds(member));
        assertEquals(1, member.findViewById(R.id.btnSettings).getTag());
    }

    @Test
    public void dayFiveAndDayTenPostsShowOnlyInTheirWindows() {
        // Two posts whose cards appear only at certain ages of the install.
        String image = post(99999998, 9, "\"text\":\"Day image\",\"url\":\"https://img.example/d.png\"");
        String text = post(99999999, 8, "\"text\":\"Day text\"");
        prefs().edit().putLong("appFirstLaunch", System.currentTimeMillis() - 5 * DAY - DAY / 2).commit();
        // At 5.5 days both appear, the higher id first, with no other card in the feed.
        assertEquals(List.of("Day text", "Day image"), cards(start(image, text)));
        prefs().edit().putLong("appFirstLaunch", System.currentTimeMillis() - 7 * DAY).commit();
        // At 7 days neither appears, and the feed is empty.
        assertEquals(List.of(), cards(start(image, text)));
        prefs().edit().putLong("appFirstLaunch", System.currentTimeMillis() - 10 * DAY - DAY / 2).commit();
        // At 10.5 days both appear again.
        assertEquals(2, cards(start(image, text)).size());
    }

    @Test
    public void aFailedFeedIsAskedAgainTwoSecondsLaterWithoutHoldingTheScreen() throws InterruptedException {
        // Counts recorded requests whose oper parameter is "1", the post-list request.
        java.util.function.LongSupplier feedAsks = () -> sent.stream().filter(r -> "1".equals(r.params.get("oper"))).count();
        // Unlike start(), this puts no post-list answer, so the first request gets no posts.
        started.add(Robolectric.buildActivity(HomeActivity.class).setup());
        idleUntil(() -> feedAsks.getAsLong() >= 1);
        long begun = System.nanoTime();
        // About half a second of real time passes while the main looper is pumped. This shows the
        // screen is not blocked and no retry has been sent yet.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if idling the looper ever waited for the retry delay.
        assertTrue(System.nanoTime() - begun < 1_500_000_000L);
        assertEquals(1, feedAsks.getAsLong());
        // Advancing the looper clock by two seconds is what lets the retry go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil(() -> feedAsks.getAsLong() == 2);
    }

    @Test
    public void aSportToggleShowsOnlyThatSportAndAsksForMore() {
        HomeActivity home = start(bet(30, 30, "TENNIS", FUTURE, 1), bet(20, 20, "SOCCER", FUTURE, 1),
                post(10, 8, "\"text\":\"News\""));
        ViewGroup sports = home.findViewById(R.id.sportsToolbar);
        ToggleButton soccer = sports.findViewWithTag("SOCCER");
        // Clicking the toggle re-requests the feed with sport=SOCCER. The wait covers both that
        // request and the end of the reload.
        soccer.performClick();
        idleUntil(() -> "SOCCER".equals(lastSent(FEED).params.get("sport")) && loaded(home));

        // Only the soccer bet remains; neither the news post nor the upgrade card is shown.
        assertEquals(1, cards(home).size());
        assertTrue(cards(home).get(0).contains("Home20"));
        assertTrue(soccer.isChecked());
        // A checked sport toggle is not clickable, so a second tap cannot uncheck it.
        assertFalse(soccer.isClickable());
        assertFalse(((ToggleButton) sports.findViewWithTag("ALL")).isChecked());
    }

    @Test
    public void thePollAddsAndMergesThePossibleBetsCardUntilTheSettingHidesIt() throws InterruptedException {
        // The poll reply is set before start(), so the first poll returns two possible bets.
        answers.put("/", poll(pb("SOCCER", 1, "Over 1.5"), pb("TENNIS", 2, "Under 20.5")));
        HomeActivity home = start();
        idleUntil(() -> possibleBets(home) == 2);
        assertTrue(lastSent("/").params.get("identifier").endsWith(":zcode_livebetbot"));

        // This broadcast makes the screen poll again.
        Intent next = new Intent().putExtra("realplexor", "nextLaunch");
        // Game 1 repeats and game 3 is new, so the card grows to three rows and does not count
        // game 1 twice.
        answers.put("/", poll(pb("SOCCER", 3, "Over 2.5"), pb("SOCCER", 1, "Over 1.5")));
        broadcast(next);
        idleUntil(() -> possibleBets(home) == 3);
        // This SOCCER poll lists only game 3. Game 1 drops out, while the tennis game 2, absent
        // from the poll, stays on the card.
        answers.put("/", poll(pb("SOCCER", 3, "Over 2.5")));
        broadcast(next);
        idleUntil(() -> possibleBets(home) == 2);
        String card = texts(feed(home).findViewById(R.id.possBetsList));
        assertTrue(card, card.contains("P2 vs Q") && card.contains("P3 vs Q") && !card.contains("P1 vs Q"));

        Sent lastPoll = lastSent("/");
        // With "toShowPB" false, the next broadcast must not send a poll.
        prefs().edit().putBoolean("toShowPB", false).commit();
        broadcast(next);
        // Real-time wait, so a poll sent off the main thread would have time to be recorded before
        // the check.
        Thread.sleep(300);
        assertEquals(lastPoll, lastSent("/"));
    }

    @Test
    public void possibleBetLinesEndWithTheirGamePartAndANewSignalTakesItsGameOff() {
        // The soccer and hockey games started an hour ago; the tennis game lies in the future.
        answers.put("/", poll(pb("SOCCER", 5, "1st half: Over 0.5<br/>2nd half: Under 1.5").replace(FUTURE, ago(60)),
                pb("HOCKEY", 6, "1st period: Over 0.5").replace(FUTURE, ago(60)), pb("TENNIS", 7, "Set 1: Over 9.5")));
        HomeActivity home = start();
        idleUntil(() -> possibleBets(home) == 3);
        // after 60 minutes a 48-minute half and a 35-minute period are over, two halves and the break are not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The soccer game's first-half line is gone but its second-half line stays. The hockey
        // game had only a first-period line, so the whole game is removed.
        String card = texts(feed(home).findViewById(R.id.possBetsList));
        assertTrue(card, card.contains("2nd half: Under 1.5") && !card.contains("1st half") && !card.contains("P6 vs Q"));
        assertEquals(2, possibleBets(home));

        // The pushed bet reuses its id 7 as game_id, matching possible-bet game 7, so the tennis
        // row is taken off.
        broadcast(new Intent().putExtra("message", "{\"signal_data\":" + bet(7, 8, "TENNIS", FUTURE, 1) + "}"));
        assertEquals(1, possibleBets(home));
    }

    @Test
    public void betsExpireWhenTheirGamePartEndsOrTheirSignalHasAResult() {
        // The soccer games started an hour ago. Period 1 of a 48-minute half is over, but period
        // 2, which ends at 111 minutes, is not. The hockey bet lies in the future, yet its signal
        // 20 has a win post, so it expires anyway.
        HomeActivity home = start(bet(40, 40, "SOCCER", ago(60), 1), bet(30, 30, "SOCCER", ago(60), 2),
                bet(20, 20, "HOCKEY", FUTURE, 1), post(10, 1, win(20)));
        List<String> cards = cards(home);
        assertTrue(cards.get(1).contains("Bet Expired"));
        assertFalse(cards.get(2).contains("Bet Expired"));
        assertTrue(cards.get(3).contains("Bet Expired"));

        // a card view that showed an expired locked bet, bound again to a live one
        HomeActivity guest = start(bet(20, 41, "SOCCER", ago(60), 1), bet(10, 43, "SOCCER", FUTURE, 1));
        // As a guest, position 1 is an odd signal whose half is over (locked and expired), and
        // position 2 is an odd future signal (locked and live). Binding one holder to both checks
        // that rebinding clears the expired state.
        AdapterClass adapter = (AdapterClass) feed(guest).getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(feed(guest), adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        assertTrue(texts(holder.itemView).contains("Bet Expired"));
        adapter.onBindViewHolder(holder, 2);
        // After the rebind, the "Unlock" text and a clickable link must return.
        assertTrue(texts(holder.itemView).contains("Unlock") && holder.itemView.findViewById(R.id.unlockLink).isClickable());

        // the check every two minutes: two 48-minute halves and the 15-minute break end at 111
        LiveBet second = null;
        for (Posts post : ((AdapterClass) feed(home).getAdapter()).getList())
            if (post instanceof LiveBet && ((LiveBet) post).getSignalId() == 30) second = (LiveBet) post;
        // Moving the start stamp 110 minutes back keeps the bet one minute short of the 111-minute
        // end.
        second.setStartStamp(System.currentTimeMillis() - 110 * 60000L);
        // Two minutes of looper time runs the periodic expiry check once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(cards(home).get(2).contains("Bet Expired"));
        // At 112 minutes the same check marks the bet expired.
        second.setStartStamp(System.currentTimeMillis() - 112 * 60000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(cards(home).get(2).contains("Bet Expired"));
        // An expired bet keeps its card, so the count is unchanged.
        assertEquals(5, cards(home).size());

        ImageView dot = home.findViewById(R.id.imageGreenView);
        // The dot's tag is expected to change within a second.
        Object blink = dot.getTag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(blink, dot.getTag());
    }

    @Test
    public void pushedSignalsAndPromosBecomeCards() {
        HomeActivity home = start(bet(10, 10, "SOCCER", FUTURE, 1));
        // A pushed signal becomes a card, unparsable text is ignored, and a promo is added.
        broadcast(new Intent().putExtra("message", "{\"signal_data\":" + bet(20, 20, "TENNIS", FUTURE, 1) + "}"));
        broadcast(new Intent().putExtra("message", "not json"));
        broadcast(new Intent().putExtra("promo", "{\"post_type\":8,\"text\":\"Promo\"}"));

        List<String> cards = cards(home);
        // Four cards: the promo, then the upgrade card, then the pushed bet, then the loaded bet.
        assertEquals(4, cards.size());
        assertEquals("Promo", cards.get(0));
        assertTrue(cards.get(2).contains("Home20"));
    }

    @Test
    public void settingsBroadcastsHideAndShowPossibleBetsAndLogInOrOut() {
        answers.put("/", poll(pb("SOCCER", 1, "Over 1.5")));
        HomeActivity home = start(bet(10, 11, "SOCCER", FUTURE, 1));
        idleUntil(() -> possibleBets(home) == 1);
        // "ShowUnconfirmed" 0 removes the possible-bets card, and 1 brings its row back.
        broadcast(new Intent().putExtra("ShowUnconfirmed", 0));
        assertEquals(-1, possibleBets(home));
        broadcast(new Intent().putExtra("ShowUnconfirmed", 1));
        assertEquals(1, possibleBets(home));

        loggedIn = 1;
        // After the "Logging" event, pausing and resuming reloads the feed from the member answer,
        // where odd signal 11 is no longer locked.
        answers.put(FEED + "#1", "{\"is_logged_in\":1,\"data\":[" + bet(10, 11, "SOCCER", FUTURE, 1) + "]}");
        broadcast(new Intent().putExtra("Logging", 1));
        controller.pause().resume();
        idleUntil(() -> kinds(home).contains("live"));

        // The revoke message becomes the top card, and the next reload adds the unsubscribe3 text
        // to the feed.
        broadcast(new Intent().putExtra("Unsubscribe", "revoke").putExtra("UserMessage", "Subscription revoked"));
        assertEquals("Subscription revoked", cards(home).get(0));
        controller.pause().resume();
        idleUntil(() -> loaded(home));
        assertTrue(cards(home).contains(home.getString(R.string.unsubscribe3)));
    }

    @Test
    public void betNowOpensTheGameOrTheBookmakersAndUnlockOpensRegistration() {
        // Replacing the closing brace appends a game_url member to the bet.
        String withUrl = bet(30, 30, "SOCCER", FUTURE, 1).replace("}", ",\"game_url\":\"https://book.example/30\"}");
        HomeActivity home = start(withUrl, bet(20, 20, "SOCCER", FUTURE, 1), bet(10, 11, "SOCCER", FUTURE, 1));
        // A bet with a game URL opens it as the intent's data. One without a URL sends the
        // bookmakers page as the "url" extra. The locked odd signal 11 opens registration with
        // caller "Main".
        Intent game = click(home, feed(home).getChildAt(1).findViewById(R.id.betNowBtnLayout));
        assertEquals("https://book.example/30", game.getDataString());
        Intent bookmakers = click(home, feed(home).getChildAt(2).findViewById(R.id.betNowBtnLayout));
        assertEquals("https://signals.example/bookmakers.php", bookmakers.getStringExtra("url"));
        Intent unlock = click(home, feed(home).getChildAt(3).findViewById(R.id.unlockLink));
        assertEquals(RegisterActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals("Main", unlock.getStringExtra("caller"));

        // With this setting false, Bet Now opens the stats page even for a bet that has a game
        // URL.
        prefs().edit().putBoolean("1xbet_enabled", false).commit();
        HomeActivity disabled = start(withUrl);
        Intent stats = click(disabled, feed(disabled).getChildAt(1).findViewById(R.id.betNowBtnLayout));
        assertEquals("https://signals.example/livebettingbot/stat.php", stats.getStringExtra("url"));
    }

    @Test
    public void toolbarButtonsOpenStatsSubscriptionAndLoginOrSettings() {
        // With a direct link, the subscription button opens that link. For a guest, the settings
        // button opens LoginActivity.
        prefs().edit().putBoolean("sub_direct", true).putString("sub_direct_link", "https://pay.example/sub").commit();
        HomeActivity home = start();
        assertEquals(home.getString(R.string.app_stat), click(home, home.findViewById(R.id.btnStats)).getStringExtra("caption"));
        assertEquals("https://pay.example/sub", click(home, home.findViewById(R.id.btnSubscription)).getDataString());
        Intent login = click(home, home.findViewById(R.id.btnSettings));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        prefs().edit().putBoolean("sub_direct", false).putBoolean("sub_google", true).commit();
        loggedIn = 1;
        HomeActivity member = start();
        // With store subscriptions on, the opened link carries the same product id that IAPHelper
        // queries.
        assertTrue(click(member, member.findViewById(R.id.btnSubscription)).getDataString().contains("sku=zlivesignals_week"));
        Intent settings = click(member, member.findViewById(R.id.btnSettings));
        // A member's settings button opens the settings page with is_settings "1".
        assertEquals("1", settings.getStringExtra("is_settings"));
        assertEquals("https://signals.example/vipclub/zlive_app/settings.php", settings.getStringExtra("url"));
    }

    @Test
    public void helpOpensFromTheFeedShowsTheHelpTextAndCloses() {
        HomeActivity home = start();
        Intent help = click(home, home.findViewById(R.id.btnHelp));
        // The help screen is built from the intent the help button started.
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals(screen.getString(R.string.help_text), ((TextView) screen.findViewById(R.id.helpText)).getText().toString());
        screen.findViewById(R.id.btnBack).performClick();
        assertTrue(screen.isFinishing());
    }
}
