/*
 * Runs the whole app once under Robolectric against ConfigServer, which serves the site folder on
 * its fixed port. It redirects the static list and update URLs of MainActivity and UpdateManager
 * to that server by reflection, echoes log output to the console, and pumps the main looper. It
 * asserts nothing, so hitting the 30-second deadline simply ends the run; the server is stopped
 * either way.
 */
package com.game.royal.royalonline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, against the stand-in config server in stubs/configserver:
 * mvn test -Dtest=Launch. It runs until the first page has loaded and the update check has answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        HttpServer server = ConfigServer.start(Paths.get("stubs/configserver/site").toAbsolutePath(), ConfigServer.PORT);
        String base = "http://127.0.0.1:" + ConfigServer.PORT + "/xmlConfig/";
        // Both URLs are set before setup() below creates and starts the activity, so they are
        // already in place when it begins.
        ReflectionHelpers.setStaticField(MainActivity.class, "m_URL", base + "Website2.xml");
        ReflectionHelpers.setStaticField(UpdateManager.class, "m_UpdateURL", base + "Update.xml");
        // Echoes every android.util.Log call to stdout, so the run's progress can be followed in
        // the console.
        ShadowLog.stream = System.out;
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            long deadline = System.currentTimeMillis() + 30000;
            // The loop continues until some AlertDialog has been shown and an "onLoadFinished" log
            // exists, or until 30 seconds pass; if Update.xml offers no newer version, no update
            // dialog appears.
            while (System.currentTimeMillis() < deadline && (ShadowAlertDialog.getLatestAlertDialog() == null
                    || ShadowLog.getLogs().stream().noneMatch(item -> item.msg.startsWith("onLoadFinished")))) {
                // idle runs only what is already queued on the main looper, where background
                // results are posted; the short sleep gives those threads time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Done in finally, so port 8642 is released even when the activity throws.
            server.stop(0);
        }
    }
}
