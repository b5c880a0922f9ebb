// Stand-in for Crosswalk's XWalkSettings: page settings, which only a renderer reads.
package org.xwalk.core;

public class XWalkSettings {
    public void setJavaScriptEnabled(boolean flag) {
    }

    public void setDomStorageEnabled(boolean flag) {
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setLoadWithOverviewMode(boolean overview) {
    }

    public void setMediaPlaybackRequiresUserGesture(boolean require) {
    }
}
