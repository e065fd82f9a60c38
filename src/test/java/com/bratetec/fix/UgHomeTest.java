/*
 * Robolectric tests of what HomeActivity's resume, through UgHome.onResume, writes into the
 * preferences file named Config.BUNDLE_ID and into the settings store that Z3.q0_2.p() returns.
 * Each test stores values first and then calls setup(), which runs create and resume. The two
 * "once" tests then change a value as a user would and call pause().resume(), expecting the second
 * resume to leave that choice alone.
 */
package com.bratetec.fix;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.haxapps.xciptv7.HomeActivity;
import com.haxapps.xciptv7.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's home screen resuming, as it calls UgHome.onResume. */
@RunWith(RobolectricTestRunner.class)
public class UgHomeTest {
    /**
     * The same preferences file the home screen reads, taken from the Robolectric application, so
     * the test and the code under test read and write one place.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Config.BUNDLE_ID, 0);
    }

    @Test
    public void panelStreamTypeIsAppliedOnceThenTheUserChoiceStays() {
        // commit() writes synchronously, so both values are in place before setup() triggers the
        // first onResume; the panel's "m3u8" is expected to replace the "junk" format.
        prefs().edit().putString("stream_type", "m3u8").putString("streamFormat", "junk").commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("m3u8", prefs().getString("streamFormat", null));
        // The user's "ts" is set between resumes; the panel's "m3u8" is still stored, yet the
        // second resume must not apply it again.
        prefs().edit().putString("streamFormat", "ts").commit();
        home.pause().resume();
        assertEquals("ts", prefs().getString("streamFormat", null));
    }

    @Test
    public void junkStreamFormatWithoutStreamTypeBecomesTs() {
        // With no "stream_type" stored, the unrecognised format is expected to fall back to "ts".
        prefs().edit().putString("streamFormat", "junk").commit();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("ts", prefs().getString("streamFormat", null));
    }

    @Test
    public void playersGoToExoOnceThenTheUserChoiceStays() {
        // The store's g(key, value) puts a value; "VLC" before the first resume is expected to
        // become "EXO" everywhere.
        Z3.q0_2.p().g("ORT_WHICH_PLAYER", "VLC");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        for (String k : new String[]{"tv", "vod", "series", "catchup", "ms"}) {
            // The key is the assertion message, so a failure names which of the five player
            // settings was not switched.
            assertEquals(k, "EXO", prefs().getString("whichplayer_" + k, null));
        }
        assertEquals("EXO", Z3.q0_2.p().c("ORT_WHICH_PLAYER", ""));
        prefs().edit().putString("whichplayer_tv", "VLC").commit();
        // Both settings are set back to "VLC"; the second resume must keep them, which shows the
        // switch to EXO happens only on the first resume.
        Z3.q0_2.p().g("ORT_WHICH_PLAYER", "VLC");
        home.pause().resume();
        assertEquals("VLC", prefs().getString("whichplayer_tv", null));
        assertEquals("VLC", Z3.q0_2.p().c("ORT_WHICH_PLAYER", ""));
    }
}
