/* Stand-in for the host app's settings store: string values by key, kept in memory. */
package V4;

public final class a_2 {
    private final java.util.Map<String, String> values =
            java.util.Collections.synchronizedMap(new java.util.HashMap<String, String>());

    /** The stored value, or def when the key has none. */
    public String c(String key, String def) {
        String v = values.get(key);
        return v == null ? def : v;
    }

    public void g(String key, String value) { values.put(key, value); }
}
