/*
 * Hosts a full-screen XWalkView that shows a site picked from a remote XML list of URLs. At
 * startup XMLTask downloads the list on a background thread, and its onPostExecute fills m_map
 * with each url element's text in document order, then loads the entry at m_nIndexURL. When a page
 * fails to load, the resource client moves m_nIndexURL to the next list entry. After the last
 * entry it resets to 0 and downloads the list again. A long downward swipe slides a top bar with
 * reload and home buttons into view, and updateTimer slides it back three seconds later unless a
 * button has already closed it.
 */
package com.game.royal.royalonline;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends AppCompatActivity  {

    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together at startup only when write access to external storage is not yet granted;
     * REQUEST_EXTERNAL_STORAGE is the request code sent with them.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private XWalkView m_XWalkView;
    private ProgressBar m_ProgressBar = null;
    /**
     * Address of the XML URL list, fetched once in onCreate and again each time every listed URL
     * has failed.
     */
    private static String m_URL = "https://config.example/xmlConfig/Website2.xml";
    /**
     * Position in m_map of the URL now being tried. Being static, it is shared by every instance
     * and kept across activity recreation in the same process.
     */
    private static int m_nIndexURL = 0;
    /**
     * Count of url elements in the last parsed list; the error handler stops advancing when
     * m_nIndexURL reaches this value.
     */
    private static int m_nIndexURLMax = 0;
    private static final String DEBUG_TAG = "DEBUG";
    /**
     * Keys are list positions starting at 0. A later list overwrites keys 0 to n-1 but leaves
     * higher keys from a longer earlier list in place.
     */
    private HashMap<Integer, String> m_map = new HashMap<Integer, String>();
    private RelativeLayout v_layout_top;
    private UpdateManager mUpdateManager;
    private Handler handler = new Handler();
    private Long startTime; //OSD display time start

    private ImageButton m_reloadButton;
    private ImageButton m_HomeButton;

    /**
     * True while the top bar is slid down; updateTimer checks it so it does not animate a bar that
     * a button has already closed.
     */
    private boolean m_bShow = false;
    private boolean isCreated = false;
    /**
     * Posted with a 3000 ms delay when the bar is shown, and hides the bar only if it is still
     * marked as shown.
     */
    private Runnable updateTimer = new Runnable() {
        @Override
        public void run() {
            Log.d(DEBUG_TAG,"updateTimer");
            if (m_bShow) {
                closeMenu();

                m_bShow = false;
            }
        }
    };

    /**
     * Reloads the current page and hides the bar at once; the pending updateTimer then sees
     * m_bShow false and does nothing.
     */
    private View.OnClickListener reloadButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(DEBUG_TAG,"webview reload click");
            m_XWalkView.reload(0);

            closeMenu();
            m_bShow = false;
        }
    };
    /**
     * Loads list entry 0, whatever fallback entry m_nIndexURL currently points at.
     */
    private View.OnClickListener HomeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(DEBUG_TAG,"webview Home click");
            m_XWalkView.loadUrl(m_map.get(0));

            closeMenu();
            m_bShow = false;
        }
    };

    private class MyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Keeps the screen on and hides the title and status bar; requestWindowFeature has to run
        // before setContentView, which is why these calls come first.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.main_layout);


        // Global XWalk preferences, set before the view is looked up and before any page loads.
        XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, true);
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
        XWalkPreferences.setValue(XWalkPreferences.ENABLE_EXTENSIONS, true);

        m_XWalkView = findViewById(R.id.xwalkview);
        m_XWalkView.setBackgroundColor(Color.BLACK);
        XWalkPreferences.setValue("animatable-xwalk-view", false);
        m_XWalkView.setZOrderOnTop(false);

        // ProgressBar
        m_ProgressBar = findViewById(R.id.progressBar1);

        // Mostly logs and delegates to the default behaviour, but also hides the progress bar
        // whenever a page stops loading.
        m_XWalkView.setUIClient(new XWalkUIClient(m_XWalkView) {

            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                Log.d(DEBUG_TAG, "onPageLoadStarted: " + url);
                super.onPageLoadStarted(view, url);
            }

            @Override
            public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
                Log.d(DEBUG_TAG, "onJsAlert: " + url + " - " + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(XWalkView view, String url, String message, XWalkJavascriptResult result) {
                Log.d(DEBUG_TAG, "onJsConfirm: " + url + " - " + message);
                // An empty confirm message is replaced with the app's exit-confirmation string
                // before the default dialog is shown.
                return super.onJsConfirm(view, url, (message.length() == 0)?view.getContext().getString(R.string.app_confirm_exit):message, result);
            }

            @Override
            public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
                Log.d(DEBUG_TAG, "onScaleChanged ");
                if (view != null) {
                    view.invalidate();
                }
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                Log.d(DEBUG_TAG, "onPageLoadStopped: " + url);
                super.onPageLoadStopped(view, url, status);
                m_ProgressBar.setVisibility(View.GONE);
            }

        });

        m_XWalkView.setResourceClient(new XWalkResourceClient(m_XWalkView){

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                Log.d(DEBUG_TAG, "onLoadStarted: " + url);
                super.onLoadStarted(view, url);

                // Resources whose lowercased URL ends in .mp3 or .png, or contains .ashx anywhere,
                // hide the spinner; every other load shows it until onLoadFinished or
                // onPageLoadStopped hides it. For example, ".../Spin.PNG" lowercases to ".png" and
                // hides it.
                if((url.toLowerCase().endsWith(".mp3")) || (url.toLowerCase().endsWith(".png")) || (url.toLowerCase().indexOf(".ashx") > -1)) {
                    m_ProgressBar.setVisibility(View.GONE);
                } else {
                    m_ProgressBar.setVisibility(View.VISIBLE);
                    Log.d(DEBUG_TAG, "onLoadStarted-m_ProgressBar:" + url);
                }
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                Log.d(DEBUG_TAG, "onLoadFinished: " + url);
                super.onLoadFinished(view, url);
                m_ProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {

                Log.d(DEBUG_TAG, "Load url failed " + failingUrl);
                // Three cases: a URL containing //my.slot/ leads to an error page, a URL
                // containing .error is ignored, and any other failure counts as a failure of the
                // current site and moves on to the next list entry.
                if(failingUrl.indexOf("//my.slot/") > -1) {
                    Uri uri = Uri.parse(failingUrl);
                    final String gid = uri.getScheme();
                    Uri hosturi = Uri.parse(m_map.get(m_nIndexURL));

                    m_XWalkView.loadUrl("http://" + hosturi.getHost() + "/SlotError.aspx?gid=" + gid);

                } else if(failingUrl.indexOf(".error") > -1) {

                } else {
                    // With three URLs, a failure at index 2 raises it to 3, which equals
                    // m_nIndexURLMax, so the else branch fetches the list again.
                    ++m_nIndexURL;
                    if (m_nIndexURL < m_nIndexURLMax) {
                        // Try the next URL from the list
                        final String url = m_map.get(m_nIndexURL);
                        Log.d(DEBUG_TAG, "reload --> " + url);
                        m_XWalkView.loadUrl(url);
                    } else {
                        // All URLs failed: start over and download the list again
                        Log.d(DEBUG_TAG, "load about:blank");
                        // The blank page replaces the failed content while the list downloads
                        // again; with the index reset here, onPostExecute then loads entry 0.
                        m_XWalkView.loadUrl("about:blank");
                        m_nIndexURL = 0;// Default domain name
                        Log.d(DEBUG_TAG, "re-download xml --> " + m_URL);
                        new XMLTask().execute(m_URL);
                    }
                }
            }

        });

        // Detects long swipes on the web view. The thresholds are recomputed from the display size
        // on every event, so they follow rotation.
        m_XWalkView.setOnTouchListener(new View.OnTouchListener() {
            private float x1, y1, x2, y2;
            int MIN_DISTANCE_x = 300;
            int MIN_DISTANCE_y = 300;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // On a 1080x1920 display a horizontal swipe must exceed 756 px and a vertical one
                // 1152 px.
                MIN_DISTANCE_x = (int) (size.x * 0.7);
                MIN_DISTANCE_y = (int) (size.y * 0.6);

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        x1 = event.getX();
                        y1 = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        x2 = event.getX();
                        y2 = event.getY();
                        float dx = x2 - x1;
                        float dy = y2 - y1;
                        Log.d(DEBUG_TAG, "x=" + (x2-x1) + ", y1=" + (y2-y1) +"Min_Distance Y=" + MIN_DISTANCE_y);
                        // Use dx && dy to determine the direction the user has swiped
                        if (Math.abs(dx) > MIN_DISTANCE_x) {
                            // Horizontal distance is tested first, so a diagonal swipe long on
                            // both axes counts only as horizontal; horizontal swipes are only
                            // logged.
                            if (x2 > x1) {
                                Log.d(DEBUG_TAG, "Left to Right swipe [Previous]");
                            } else {
                                Log.d(DEBUG_TAG, "Right to Left swipe [Next]");
                            }

                        } else if (Math.abs(dy) > MIN_DISTANCE_y) {
                            if (y2 > y1) { //Up to Down

                                Log.d(DEBUG_TAG, "Up to Down");

                                // Slide the top menu in and hide it again after a delay
                                ObjectAnimator animator = ObjectAnimator.ofFloat(v_layout_top, "translationY", 0, 150, 150, 150);
                                // Four evenly spaced keyframes (0, 150, 150, 150) over 1000 ms
                                // move the bar down 150 px in the first third of a second and then
                                // hold it there; closeMenu plays the reverse.
                                animator.setDuration(1000);
                                animator.start();
                                m_bShow = true;

                                startTime = System.currentTimeMillis();
                                // Removing any pending timer first restarts the three-second
                                // countdown on each new swipe, so an older timer cannot close the
                                // bar early.
                                handler.removeCallbacks(updateTimer);
                                handler.postDelayed(updateTimer, 3000);

                            } else { // Down to Up
                                Log.d(DEBUG_TAG, "Down to Up");
                            }

                        } else {
                            Log.d(DEBUG_TAG, "Else");
                        }

                        break;
                }
                return false; // allow other events like Click to be processed
            }
        });

        //To set the initial scale of the page
        m_XWalkView.setInitialScale(30);
        // JavaScript and DOM storage are turned on, and the page is laid out with a wide viewport
        // zoomed out to fit, starting from an initial scale of 30 percent.
        m_XWalkView.getSettings().setJavaScriptEnabled(true);

        m_XWalkView.getSettings().setDomStorageEnabled(true);

        m_XWalkView.getSettings().setUseWideViewPort(true);

        m_XWalkView.getSettings().setLoadWithOverviewMode(true);

        // Media
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start playing without a tap; the setting is only applied on API 17
            // and above.
            m_XWalkView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Scroll bar style
        m_XWalkView.setScrollBarStyle(XWalkView.SCROLLBARS_OUTSIDE_OVERLAY);
        m_XWalkView.setScrollbarFadingEnabled(false);

        v_layout_top = findViewById(R.id.layout_top);

        m_reloadButton = findViewById(R.id.reloadbutton);
        m_reloadButton.setOnClickListener(reloadButtonOnClickListener);

        m_HomeButton = findViewById(R.id.homebutton);
        m_HomeButton.setOnClickListener(HomeButtonOnClickListener);

        // Starts the list download. The first page is loaded only when the task finishes, so until
        // then the view stays empty.
        new XMLTask().execute(m_URL);


        // Check the permissions for external storage
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
        mUpdateManager = new UpdateManager(this);
        mUpdateManager.checkUpdateInfo();

    }

    /**
     * Pauses JavaScript timers and tells the view it is hidden; onResume undoes both in the same
     * order.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (m_XWalkView != null) {
            m_XWalkView.pauseTimers();
            m_XWalkView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (m_XWalkView != null) {
            m_XWalkView.resumeTimers();
            m_XWalkView.onShow();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_XWalkView != null) {
            m_XWalkView.onDestroy();
        }
    }

    /**
     * Activity results and new intents are passed straight to the web view when it exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_XWalkView != null) {
            m_XWalkView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (m_XWalkView != null) {
            m_XWalkView.onNewIntent(intent);
        }
    }

    /**
     * Slides the bar from 150 px back to 0 within the first third of a one-second animation.
     */
    private void closeMenu() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v_layout_top, "translationY", 150, 0, 0, 0);
        animator.setDuration(1000);
        animator.start();
    }

    /**
     * Downloads text on a background thread, then parses it and loads a page on the UI thread in
     * onPostExecute.
     */
    class XMLTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty on any failure, and onPostExecute treats an empty result as nothing to
            // load.
            String result = "";
            try {

                URL url = new URL(params[0]);  // get the url from params[0]
                HttpURLConnection con = null;
                try
                {
                    // https URLs get an HttpsURLConnection and other URLs a plain
                    // HttpURLConnection; both are read the same way afterwards.
                    if (url.getProtocol().toLowerCase().equals("https"))
                    {
                        con = (HttpsURLConnection) url.openConnection();
                    } else
                    {
                        //Connecting to http url
                        con = (HttpURLConnection) url.openConnection();

                    }

                    //Reading data
                    InputStream stream = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(stream);
                    BufferedReader buffer = new BufferedReader(isr);
                    StringBuilder resultBuilder = new StringBuilder();

                    String line = null;
                    while ((line = buffer.readLine()) != null)
                    {
                        // Every line, including the last, gets a newline appended, so a non-empty
                        // response never yields an empty result.
                        resultBuilder.append(line + "\n");
                    }
                    result = resultBuilder.toString();
                    //Print response
                    Log.d(DEBUG_TAG, result);

                    return result;
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    // Runs on the success path too, after the result string has been built and
                    // before it is returned.
                    if (con != null) con.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result means the download failed; the current page stays and no URL
            // changes.
            if (result.length() != 0) {


                Document doc = getDomElement(result); //getting DOM element
                if (doc == null) {
                    return;
                }
                NodeList listNode = doc.getElementsByTagName("url");
                // m_nIndexURL is not reset here, so the page loaded is whichever index the error
                // handler left, which is 0 after a full pass through the list.
                m_nIndexURLMax = listNode.getLength();

                for (int index = 0; index < m_nIndexURLMax; index++) {
                    Element e = (Element) listNode.item(index);
                    m_map.put(index, e.getFirstChild().getNodeValue());

                    Log.d(DEBUG_TAG, "url is " + e.getFirstChild().getNodeValue());
                }

                final String url = m_map.get(m_nIndexURL);
                Log.d(DEBUG_TAG, "load --> " + url);
                m_XWalkView.loadUrl(url);
            }
        }

        /**
         * Parses the whole string into a DOM tree and returns null after logging any
         * configuration, parse or read error; onPostExecute then stops without loading anything.
         */
        public Document getDomElement(String xml) {
            Document doc = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            // Refuse DOCTYPE declarations so no external entities are resolved
            try {
                // If the parser does not support this feature, the exception is logged and parsing
                // continues without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                Log.d(DEBUG_TAG, "Error: " + e.getMessage());
            }

            try {

                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml));
                doc = db.parse(is);

            } catch (ParserConfigurationException e) {
                Log.d(DEBUG_TAG, "Error: " + e.getMessage());
            } catch (SAXException e) {
                Log.d(DEBUG_TAG, "Error: " + e.getMessage());
            } catch (IOException e) {
                Log.d(DEBUG_TAG, "Error: " + e.getMessage());
            }
            return doc;
        }

        /**
         * Looks up the first descendant of item named str and returns its text through
         * getElementValue, or "" when there is none.
         */
        public String getValue(Element item, String str) {
            NodeList n = item.getElementsByTagName(str);
            return this.getElementValue(n.item(0));
        }

        /**
         * Scans only direct children and returns the first text node's value, so <a><!--c-->hi</a>
         * yields "hi". It returns "" when elem is null or has no text child.
         */
        public final String getElementValue(Node elem) {
            Node child;
            if (elem != null) {
                if (elem.hasChildNodes()) {
                    for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child.getNodeType() == Node.TEXT_NODE) {
                            return child.getNodeValue();
                        }
                    }
                }
            }
            return "";
        }


    }
}
