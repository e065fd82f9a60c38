/* Stand-in for the host app's panel address: a setting, empty unless set. */
package com;

public final class PanelUrl {
    private PanelUrl() {}

    public static String _panelUrl = "";
}
