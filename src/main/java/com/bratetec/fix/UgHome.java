/*
 * On resume, reconciles two groups of values in the shared-preferences file named by
 * Config.BUNDLE_ID: the stream format used in channel URLs and the player choice for each
 * category. onResume runs syncStreamFormat before enforceDefaults, each inside its own catch-all,
 * so a failure in the first still lets the second run and nothing reaches the Activity. Both
 * methods keep a marker key (xc_stream_applied, xc_defaults_v1) in the same file, so a value is
 * forced only once and later edits survive.
 */
package com.bratetec.fix;

/**
 * Home-screen resume fixes for the stream format and the player selection.
 *
 * Each step is try-wrapped: a SharedPreferences failure must never affect the
 * URL or the player being used.
 */
public final class UgHome {

    private UgHome() {}

    /** Runs the home-screen resume fixes. */
    public static void onResume(android.app.Activity activity) {
        // Make sure streamFormat is not stale/invalid before channel URLs are built.
        try { syncStreamFormat(activity); } catch (Throwable ignore) {}
        // Put the players on EXO (only once, see enforceDefaults).
        try { enforceDefaults(activity); } catch (Throwable ignore) {}
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; every read and write in this class goes to this one file,
     * which is also where UgChannels.playUrl reads streamFormat.
     */
    private static android.content.SharedPreferences prefs(android.content.Context context) {
        return context.getSharedPreferences(com.haxapps.xciptv7.util.Config.BUNDLE_ID, 0);
    }

    /**
     * Make the stored stream format match the panel's stream_type, so channel
     * URLs are built consistently.
     *
     * A given stream_type value is applied at most once (remembered in
     * xc_stream_applied), so a later in-app change is not overridden. Otherwise
     * only an invalid stored format is repaired.
     */
    static void syncStreamFormat(android.content.Context context) {
        android.content.SharedPreferences sp = prefs(context);
        String cur = sp.getString("streamFormat", null);
        String type = sp.getString("stream_type", null);
        String desired = null;
        if ("ts".equals(type) || "m3u8".equals(type)) desired = type;  // panel dictates when it tells us

        // Trace: with stream_type "m3u8" and xc_stream_applied "ts", both streamFormat and the
        // marker become "m3u8" and the method returns. On the next resume the marker equals
        // desired, so control falls through to the repair check and a user-chosen "ts" is left
        // alone.
        if (desired != null && !desired.equals(sp.getString("xc_stream_applied", null))) {
            // New panel stream type: apply it and remember it.
            sp.edit().putString("streamFormat", desired)
                     .putString("xc_stream_applied", desired).apply();
            android.util.Log.d("UgHome", "panel stream type applied: '" + cur + "' -> " + desired);
            return;
        }

        // Otherwise only REPAIR a junk value, never override a valid one.
        if ("ts".equals(cur) || "m3u8".equals(cur)) return;
        // Only a null or unknown cur gets here: it becomes "m3u8" when the panel said m3u8, and
        // "ts" for any other or missing stream_type.
        String safe = "m3u8".equals(type) ? "m3u8" : "ts";
        sp.edit().putString("streamFormat", safe).apply();
        android.util.Log.d("UgHome", "streamFormat repaired: '" + cur + "' -> " + safe);
    }

    /**
     * Keep player selection on EXO.
     *
     * This forces EXO for all five categories once, then respects user changes.
     * No-op if already done. Never touches any other setting.
     */
    static void enforceDefaults(android.content.Context context) {
        android.content.SharedPreferences sp = prefs(context);
        // The marker is written in the same editor as the five player values, so they are
        // committed together and the forcing happens on one resume only.
        if (sp.getBoolean("xc_defaults_v1", false)) return; // already enforced — user's choice wins
        sp.edit()
          .putString("whichplayer_tv", "EXO")
          .putString("whichplayer_vod", "EXO")
          .putString("whichplayer_series", "EXO")
          .putString("whichplayer_catchup", "EXO")
          .putString("whichplayer_ms", "EXO")
          .putBoolean("xc_defaults_v1", true)
          .apply();
        // Runs after the marker is already stored, so if this call throws it is not retried on
        // later resumes.
        try {
            // keep the app's own player setting in sync as well
            Z3.q0_2.p().g("ORT_WHICH_PLAYER", "EXO");
        } catch (Throwable ignore) {}
    }
}
