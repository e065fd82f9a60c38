/* Stand-in for the host app's util.Config: only BUNDLE_ID, the name of its preferences file. */
package com.haxapps.xciptv7.util;

public final class Config {
    private Config() {}

    public static final String BUNDLE_ID = "com.haxapps.xciptv7";
}
