/*
 * The start: runs the backend stand-in on this machine, points the app's HTTP client at it
 * (the volley.server setting), launches the app's launcher activity under Robolectric, lets the
 * first answers arrive and prints what the feed screen shows.
 * Run: mvn -q test -Dtest=StartApp [-Dfeed=<feed.json>] [-DpossibleBets=<possible_bets.json>]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0, Path.of(System.getProperty("feed", "stubs/data/feed.json")),
                Path.of(System.getProperty("possibleBets", "stubs/data/possible_bets.json")));
        System.setProperty("volley.server", "http://127.0.0.1:" + backend.port());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            ViewGroup sports = activity.findViewById(activity.getResources().getIdentifier("sportsToolbar", "id", context.getPackageName()));
            ViewGroup feed = activity.findViewById(activity.getResources().getIdentifier("recycler_view_main", "id", context.getPackageName()));
            // The sport list and the feed each come in one answer; a second more lets the first
            // poll of possible bets arrive too.
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (end > System.currentTimeMillis() + 1_000 && sports.getChildCount() > 1 && feed.getChildCount() > 1)
                    end = System.currentTimeMillis() + 1_000;
                Thread.sleep(50);
            }

            StringBuilder out = new StringBuilder("\nSport buttons:");
            for (int i = 0; i < sports.getChildCount(); i++) {
                ToggleButton button = (ToggleButton) sports.getChildAt(i);
                out.append(' ').append(button.getTag()).append(button.isChecked() ? " (chosen)" : "");
            }
            out.append("\n\nFeed (").append(feed.getChildCount()).append(" cards):\n");
            for (int i = 0; i < feed.getChildCount(); i++)
                out.append(i + 1).append(". ").append(texts(feed.getChildAt(i)).replace('\n', ' ')).append('\n');
            System.out.println(out);
        } finally {
            backend.stop();
        }
    }

    /** The shown texts of a view and its children, joined by " | ". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return String.join(" | ", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
