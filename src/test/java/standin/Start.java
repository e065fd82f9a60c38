/*
 * The README's start command: runs the program as a user would, under Robolectric as the Android
 * host. The stand-in servers and host data are laid for today, the home stand-in resumes and
 * opens the sports screen, and the taps given (row numbers: a sport, an event, a channel) go to
 * its list; each list is printed as the screen shows it, and at the end the player's Intent.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bratetec.sports.UgSportsActivity;
import com.haxapps.xciptv7.HomeActivity;

import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("start.taps", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) f.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        Host.prepare(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        out.println("Home resumed: streamFormat=" + home.getSharedPreferences(
                com.haxapps.xciptv7.util.Config.BUNDLE_ID, 0).getString("streamFormat", null)
                + ", ORT_WHICH_PLAYER=" + Z3.q0_2.p().c("ORT_WHICH_PLAYER", ""));
        ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        UgSportsActivity screen = Robolectric.buildActivity(UgSportsActivity.class, open).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        List<String> shown = print(out, "Sports", list, null);
        String[] titles = {"Events", "Channels"};
        String[] taps = System.getProperty("start.taps", "").trim().split("\\s+");
        for (int t = 0; t < taps.length && !taps[t].isEmpty(); t++) {
            int row = Integer.parseInt(taps[t]) - 1;
            out.println("> tap " + taps[t] + ": " + shown.get(row));
            list.performItemClick(null, row, row);
            if (t < titles.length) shown = print(out, titles[t], list, shown);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(screen).getNextStartedActivity();
        if (play != null) {
            out.println("Player started: " + play.getComponent().getClassName()
                    + "\n  streamurl=" + play.getStringExtra("streamurl"));
        }
    }

    private static List<String> print(PrintStream out, String title, ListView list, List<String> before)
            throws InterruptedException {
        List<String> rows = rows(list, before);
        out.println(title + ":");
        for (int i = 0; i < rows.size(); i++) out.println("  " + (i + 1) + ". " + rows.get(i));
        return rows;
    }

    /** The list's rows once they differ from those before (up to 30 s), as the screen shows them. */
    public static List<String> rows(ListView list, List<String> before) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        for (int wait = 0; wait < 600 && (rows.isEmpty() || rows.equals(before)); wait++) {
            if (wait > 0) Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            rows.clear();
            for (int i = 0; i < list.getCount(); i++) rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return rows;
    }
}
