// Stand-in for Crosswalk's XWalkPreferences: the renderer's switches, which only a renderer reads.
package org.xwalk.core;

public class XWalkPreferences {
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";
    public static final String ENABLE_EXTENSIONS = "enable-extensions";

    public static void setValue(String key, boolean enabled) {
    }
}
