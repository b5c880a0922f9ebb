/*
 * Drives MainActivity under Robolectric against a ConfigServer that serves a per-test temporary
 * folder on a free port. setUp redirects the activity's list URL and UpdateManager's URL to that
 * server, resets the two static list indexes, and writes a two-entry list plus its pages. A test
 * may overwrite a file before start() to vary the input. Tests observe the app through the log
 * messages captured by ShadowLog, the dialogs shown, view state and DownloadManager requests. Page
 * loads and downloads finish on other threads, so idleUntil pumps the main looper until a
 * condition holds or ten seconds pass.
 */
package com.game.royal.royalonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, which the next line reads back, so these tests do not
        // collide with the fixed port the site files use.
        server = ConfigServer.start(folder.getRoot().toPath(), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ReflectionHelpers.setStaticField(MainActivity.class, "m_URL", base + "list.xml");
        // The list position lives in static fields, which can outlive a test, so each test starts
        // from entry 0 with both indexes cleared.
        ReflectionHelpers.setStaticField(MainActivity.class, "m_nIndexURL", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "m_nIndexURLMax", 0);
        ReflectionHelpers.setStaticField(UpdateManager.class, "m_UpdateURL", base + "Update.xml");
        // Entries are absolute URLs into the same server, and a.html, entry 0, is what a normal
        // start loads first.
        write("list.xml", "<list><url>" + base + "a.html</url><url>" + base + "b.html</url></list>");
        write("a.html", "<html>a</html>");
        write("b.html", "<html>b</html>");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void startShowsTheLayoutFullScreenAndAsksForStorage() {
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.layout_top));
        assertFalse(activity.getSupportActionBar().isShowing());
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The mask checks that both bits are set while ignoring any other flags the window
        // carries.
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theFirstListEntryLoads() {
        startAndLoadFirstEntry();
    }

    @Test
    public void aListDownloadFailingWhileReadingClosesItsConnection() throws Exception {
        // get() without setup() runs no lifecycle, so no list download or update check competes;
        // doInBackground is called directly on the test thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Integer> afterReply = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Consumes the request headers up to the blank line that ends them before
                    // replying.
                    while (!in.readLine().isEmpty()) {
                    }
                    // The headers announce a chunked body, and "zz" is not a hexadecimal chunk
                    // size, so the client fails while reading the body after accepting the status
                    // line.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n".getBytes());
                    // read() gives -1 once the client closes the socket; if the connection stayed
                    // open, the 3-second timeout throws instead, and afterReply.get() fails.
                    socket.setSoTimeout(3000);
                    return in.read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            String list = activity.new XMLTask().doInBackground("http://127.0.0.1:" + listener.getLocalPort() + "/");
            // The read failure comes back as an empty string, not as an exception.
            assertEquals("", list);
            assertEquals(-1, (int) afterReply.get());
        }
    }

    @Test
    public void aListWithADoctypeOrNoXmlChangesNothing() throws IOException {
        // A list with a DOCTYPE must be refused: the test waits for an "Error:" log line and then
        // expects no page load to have started.
        write("list.xml", "<!DOCTYPE list [<!ENTITY e \"x\">]><list><url>" + base + "a.html</url></list>");
        MainActivity activity = start();
        idleUntil(() -> logs().stream().anyMatch(msg -> msg.startsWith("Error:")));
        // One more pass drains anything the list handling may have posted after logging, before
        // the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logs().stream().anyMatch(msg -> msg.startsWith("onLoadStarted")));
        // Text that is not XML must make getDomElement return null.
        assertNull(activity.new XMLTask().getDomElement("not xml"));
    }

    @Test
    public void failingEntriesFailOverThenTheListIsDownloadedAgain() throws IOException {
        // Neither page exists, so the server answers 404 and both entries fail.
        write("list.xml", "<list><url>" + base + "gone1.html</url><url>" + base + "gone2.html</url></list>");
        start();
        // gone1 is loaded a second time only after a fresh pass over the list; the log must also
        // show the failover to gone2 before about:blank is loaded.
        idleUntil(() -> count("load --> " + base + "gone1.html") == 2);
        List<String> logs = logs();
        assertTrue(logs.indexOf("reload --> " + base + "gone2.html") < logs.indexOf("load about:blank"));
    }

    @Test
    public void aFailingSlotLoadsItsErrorPageAndAnErrorAddressIsLeftAlone() {
        MainActivity activity = startAndLoadFirstEntry();
        XWalkView view = activity.findViewById(R.id.xwalkview);
        // page.error does not exist, so its load fails with a 404.
        view.loadUrl(base + "page.error");
        idleUntil(() -> logs().contains("onPageLoadStopped: " + base + "page.error"));
        shadowOf(Looper.getMainLooper()).idle();
        // The two starts are a.html and page.error itself, so the failure of that address starts
        // no further load.
        assertEquals(2, logs().stream().filter(msg -> msg.startsWith("onLoadStarted:")).count());

        // java.net.URL rejects the unknown protocol "game7", so the load fails; the expected error
        // page carries that scheme as gid.
        view.loadUrl("game7://my.slot/play");
        idleUntil(() -> logs().contains("onLoadStarted: http://127.0.0.1/SlotError.aspx?gid=game7"));
    }

    @Test
    public void theSpinnerShowsWhileAPageLoadsButNotForAnImage() {
        MainActivity activity = startAndLoadFirstEntry();
        XWalkView view = activity.findViewById(R.id.xwalkview);
        View spinner = activity.findViewById(R.id.progressBar1);
        view.loadUrl(base + "b.html");
        // This is checked before idling, because loadUrl reports the start before returning, and
        // the spinner must already be visible.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        idleUntil(() -> logs().contains("onLoadFinished: " + base + "b.html"));
        assertEquals(View.GONE, spinner.getVisibility());
        // Checked without idling, so only the start callback for the image address has run, and
        // the spinner must stay hidden.
        view.loadUrl(base + "logo.png");
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void aLongSwipeDownShowsTheMenuForThreeSecondsAfterTheLastSwipe() {
        MainActivity activity = start();
        View menu = activity.findViewById(R.id.layout_top);
        View view = activity.findViewById(R.id.xwalkview);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        // A swipe of half the screen height is too short: the menu stays at translation 0.
        swipe(view, size.y / 2);
        idleFor(1100);
        assertEquals(0f, menu.getTranslationY(), 0f);

        swipe(view, size.y - 1);
        // Two full-height swipes are 2 s apart; at 4 s after the first swipe the menu is still at
        // 150, so the 3 s count restarts with each swipe.
        idleFor(2000);
        assertEquals(150f, menu.getTranslationY(), 0f);
        swipe(view, size.y - 1);
        idleFor(2000);
        assertEquals(150f, menu.getTranslationY(), 0f);
        // At 4.1 s after the last swipe, more than 3 s, the menu is back at 0.
        idleFor(2100);
        assertEquals(0f, menu.getTranslationY(), 0f);
    }

    @Test
    public void reloadLoadsThePageAgainAndHomeTheFirstEntryEachClosingTheMenu() {
        MainActivity activity = startAndLoadFirstEntry();
        XWalkView view = activity.findViewById(R.id.xwalkview);
        View menu = activity.findViewById(R.id.layout_top);
        int swipeEnd = activity.getResources().getDisplayMetrics().heightPixels - 1;

        swipe(view, swipeEnd);
        idleFor(1100);
        activity.findViewById(R.id.reloadbutton).performClick();
        // Reload loads a.html again, which makes its second finish, and the menu is expected
        // closed 1.1 s later.
        idleUntil(() -> count("onLoadFinished: " + base + "a.html") == 2);
        idleFor(1100);
        assertEquals(0f, menu.getTranslationY(), 0f);

        // This load of b.html is not awaited; home must still bring a.html back, for its third
        // finish.
        view.loadUrl(base + "b.html");
        swipe(view, swipeEnd);
        idleFor(1100);
        activity.findViewById(R.id.homebutton).performClick();
        idleUntil(() -> count("onLoadFinished: " + base + "a.html") == 3);
        idleFor(1100);
        assertEquals(0f, menu.getTranslationY(), 0f);
    }

    @Test
    public void aConfirmWithoutTextAsksWhetherToLeave() {
        MainActivity activity = start();
        XWalkView view = activity.findViewById(R.id.xwalkview);
        // The field holds the client that the activity installed, read by reflection so its
        // callbacks can be called directly.
        XWalkUIClient client = ReflectionHelpers.getField(view, "mUIClient");
        // The result argument is null; this is acceptable because no dialog button is clicked, so
        // it is never used.
        client.onJsConfirm(view, base, "", null);
        assertEquals(activity.getString(R.string.app_confirm_exit), dialogMessage());
        client.onJsConfirm(view, base, "Buy chips?", null);
        assertEquals("Buy chips?", dialogMessage());
    }

    @Test
    public void aNewerVersionIsOfferedAndItsApkDownloaded() throws IOException {
        // Version 2 is above the versionCode of 1 that this build reports, as the next test's log
        // line shows.
        write("Update.xml", "<update><version>2</version><url>" + base + "royal.apk</url></update>");
        MainActivity activity = start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click handler run and queue the download before the queue is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse(base + "royal.apk"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void theSameVersionIsNotOffered() throws IOException {
        write("Update.xml", "<update><version>1</version><url>" + base + "royal.apk</url></update>");
        start();
        // Waiting for this log line proves that the check has finished, so the missing dialog is
        // not just a slow one.
        idleUntil(() -> logs().contains("version 1, installed 1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app and waits until the list's first entry has loaded. */
    private MainActivity startAndLoadFirstEntry() {
        MainActivity activity = start();
        idleUntil(() -> logs().contains("onLoadFinished: " + base + "a.html"));
        return activity;
    }

    private void write(String name, String text) throws IOException {
        Files.write(folder.getRoot().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> logs() {
        return ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long count(String message) {
        return logs().stream().filter(message::equals).count();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private static void swipe(View view, float toY) {
        // Only DOWN at y=0 and UP at toY are sent, both with time 0 and no MOVE events, so the
        // swipe's length equals toY.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    private static void idleFor(long millis) {
        // Advances Robolectric's clock for the main looper, so delayed posts such as the menu
        // timer fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, where the downloads and page loads report back, until done holds. */
    private static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The 10-second wall-clock limit turns a load that never finishes into a "timed out"
            // failure instead of a hung run.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
