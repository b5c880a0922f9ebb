// Stand-in for Crosswalk's XWalkView (the web renderer is not rebuilt): it fetches each address
// it is given and reports the load to its clients as a page load looks to the app; it draws nothing.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.URL;

public class XWalkView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final XWalkSettings mSettings = new XWalkSettings();
    private XWalkUIClient mUIClient;
    private XWalkResourceClient mResourceClient;
    private String mUrl;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public XWalkSettings getSettings() {
        return mSettings;
    }

    /** Reports the start at once, fetches the address off the main thread, then reports the end. */
    public void loadUrl(final String url) {
        mUrl = url;
        mResourceClient.onLoadStarted(this, url);
        mUIClient.onPageLoadStarted(this, url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 200;
                String description = "OK";
                if (!"about:blank".equals(url)) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        code = connection.getResponseCode();
                        description = connection.getResponseMessage();
                    } catch (Exception e) {
                        code = -1;
                        description = e.toString();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                final int status = code;
                final String message = description;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishLoad(url, status, message);
                    }
                });
            }
        }).start();
    }

    private void finishLoad(String url, int code, String description) {
        if (code >= 0 && code < 400) {
            mResourceClient.onLoadFinished(this, url);
            mUIClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
        } else {
            mResourceClient.onReceivedLoadError(this, code, description, url);
            mUIClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FAILED);
        }
    }

    /** Loads the last address again; the mode is the renderer's cache choice. */
    public void reload(int mode) {
        loadUrl(mUrl);
    }

    public void setZOrderOnTop(boolean onTop) {
    }

    public void setInitialScale(int scaleInPercent) {
    }

    /**
     * Empty in this stub, so nothing pauses; Crosswalk's pauseTimers pauses the page's JavaScript
     * timers.
     */
    public void pauseTimers() {
    }

    public void resumeTimers() {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * Empty in this stub; Crosswalk's onDestroy releases the view's renderer, after which the view
     * is not to be used.
     */
    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }
}
