/* Stand-in for the host app's decrypt of stored profile values: returns its input, decodes nothing. */
package com.haxapps.xciptv7.encryption;

public final class Encrypt {
    private Encrypt() {}

    public static String a(String value) { return value; }
}
