/*
 * Stand-in for what the host app leaves on a device before its sports guide runs: its databases
 * s_xciptv.db and epg.db (schema and a small sample from stubs/data) in the app's database path,
 * a stored profile pointing at the stand-in provider, and the panel address pointing at the
 * stand-in panel. The sample's days and times are tokens, set to the day of the run.
 */
package standin;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bratetec.sports.UgSportsApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Host {
    private Host() {}

    private static Servers servers;

    /** Starts the stand-in servers afresh and lays the host's data for them, both for today. */
    public static synchronized Servers prepare(Context ctx) throws Exception {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
        if (servers != null) servers.stop();
        servers = new Servers(day);
        V4.a_2 store = Z3.q0_2.p();
        store.g("ORT_PROFILE_SERVER", servers.url());
        store.g("ORT_PROFILE_USERNAME", servers.provider.getString("username"));
        store.g("ORT_PROFILE_PASSWORD", servers.provider.getString("password"));
        com.PanelUrl._panelUrl = servers.url();
        UgSportsApi.KEY_URL = com.PanelUrl._panelUrl + "sportsdb.php";
        UgSportsApi.BASE = servers.url();
        database(ctx, "s_xciptv.db", day);
        database(ctx, "epg.db", day);
        return servers;
    }

    /**
     * A data file of stubs/data with its tokens set: {day} is the day, {compact} the day as
     * yyyyMMdd, {epoch:HH:mm} the epoch seconds of that time of the day in UTC.
     */
    static String read(String name, String day) throws Exception {
        String text = new String(Files.readAllBytes(new File("stubs/data", name).toPath()),
                StandardCharsets.UTF_8);
        text = text.replace("{day}", day).replace("{compact}", day.replace("-", ""));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Matcher m = Pattern.compile("\\{epoch:(\\d\\d:\\d\\d)\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, String.valueOf(utc.parse(day + " " + m.group(1)).getTime() / 1000));
        }
        return m.appendTail(out).toString();
    }

    /** Writes one database afresh from its schema and the rows of stubs/data/NAME.json. */
    private static void database(Context ctx, String name, String day) throws Exception {
        File file = ctx.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase.deleteDatabase(file);
        JSONObject data = new JSONObject(read(name.replace(".db", ".json"), day));
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            JSONArray schema = data.getJSONArray("schema");
            for (int i = 0; i < schema.length(); i++) db.execSQL(schema.getString(i));
            JSONObject tables = data.getJSONObject("rows");
            for (Iterator<String> t = tables.keys(); t.hasNext(); ) {
                String table = t.next();
                JSONArray rows = tables.getJSONArray(table);
                JSONArray columns = rows.getJSONArray(0);
                for (int r = 1; r < rows.length(); r++) {
                    ContentValues values = new ContentValues();
                    for (int col = 0; col < columns.length(); col++) {
                        values.put(columns.getString(col), rows.getJSONArray(r).getString(col));
                    }
                    db.insertOrThrow(table, null, values);
                }
            }
        } finally {
            db.close();
        }
    }
}
