/*
 * Drives the launchpad load timer actions through a Robolectric activity and checks both their
 * plugin results and the records they leave in the Usage store. Each test runs on an activity
 * whose Usage plugin was initialised in start(), which the timer needs: once Usage is destroyed,
 * starting a run fails. lastRecord reads the reports back from Usage, so every assertion about a
 * run depends on that run having just been written.
 */
package com.sap.mp.cordova.plugins.fioriclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.mp.security.TestActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FioriClientTest {
    /**
     * getStatus returns an int, so statuses are compared by their enum ordinals.
     */
    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    ActivityController<TestActivity> controller;
    TestActivity app;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        app = controller.get();
        // Initialising Usage is a precondition for the timer actions; without it
        // startLaunchpadLoadTimer answers "Native not initialized", as the last test shows.
        assertEquals(OK, app.exec("Usage", "init", "[\"http://127.0.0.1/usage\"]").getStatus());
    }

    @Test
    public void theLaunchpadLoadTimerRecordsItsRunInUsage() throws Exception {
        PluginResult started = app.exec("FioriClient", "startLaunchpadLoadTimer", "[{\"id\": \"T\"}]");
        assertEquals(OK, started.getStatus());
        assertEquals("Timer is started", started.getStrMessage());
        // isLaunchpadTimerRunning answers "1" or "0" as its message rather than a boolean.
        assertEquals("1", app.exec("FioriClient", "isLaunchpadTimerRunning", "[]").getMessage());

        PluginResult stopped = app.exec("FioriClient", "stopLaunchpadLoadTimer", "[{\"tileCount\": 12, \"infoType\": \"SUCCESS\"}]");
        assertEquals("Timer is stopped", stopped.getStrMessage());
        assertEquals("0", app.exec("FioriClient", "isLaunchpadTimerRunning", "[]").getMessage());
        JSONObject run = lastRecord();
        // The key is the timer id followed only by digits, so for id T it looks like T plus a
        // number; the test pins just the prefix and the digit tail.
        assertTrue(run.toString(), run.getString("key").matches("T\\d+"));
        assertEquals(run.getString("key"), run.getString("userInfo"));
        assertEquals("timer", run.getString("type"));
        JSONObject info = run.getJSONObject("info");
        // Packs three checks into one string: the result in lower case from SUCCESS, the tile
        // count as the case, and exactly two info fields. For tileCount 12 and SUCCESS this gives
        // "success 12 2".
        assertEquals("success 12 2", info.getString("i_result") + " " + info.getString("i_case") + " " + info.length());
    }

    @Test
    public void aTimeoutEndsTheRunAsFailedAndPausingTheAppAsInterrupted() throws Exception {
        app.exec("FioriClient", "startLaunchpadLoadTimer", "[{\"id\": \"TO\", \"timeout\": 200}]");
        // Polls every 20 ms until the 200 ms timeout ends the run, with a ten second deadline so a
        // timeout that never fires fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!app.exec("FioriClient", "isLaunchpadTimerRunning", "[]").getMessage().equals("0")) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertTrue(lastRecord().getString("key").startsWith("TO"));
        assertEquals("{\"i_result\":\"failed\"}", lastRecord().getJSONObject("info").toString());

        app.exec("FioriClient", "startLaunchpadLoadTimer", "[{\"id\": \"P\"}]");
        // Pausing the activity while a run is open ends it as interrupted and stops the timer,
        // with no stop call.
        controller.pause();
        assertTrue(lastRecord().getString("key").startsWith("P"));
        assertEquals("{\"i_result\":\"interrupted\"}", lastRecord().getJSONObject("info").toString());
        assertEquals("0", app.exec("FioriClient", "isLaunchpadTimerRunning", "[]").getMessage());
    }

    @Test
    public void wrongCallsGiveTheirErrorsAndLeaveTheRunAsItWas() {
        assertEquals("Timer hasn't been started yet", error("stopLaunchpadLoadTimer", "[]"));
        app.exec("FioriClient", "startLaunchpadLoadTimer", "[]");
        // A rejected stop, whether for an unknown info type or a negative tile count, must leave
        // the run going, which the running check after these calls confirms.
        assertEquals("Undefined info type", error("stopLaunchpadLoadTimer", "[{\"infoType\": \"bogus\"}]"));
        assertEquals("Unknown error happened", error("stopLaunchpadLoadTimer", "[{\"tileCount\": -1}]"));
        assertEquals("1", app.exec("FioriClient", "isLaunchpadTimerRunning", "[]").getMessage());
        assertEquals(OK, app.exec("FioriClient", "stopLaunchpadLoadTimer", "[]").getStatus());
        // An action the plugin does not handle yields INVALID_ACTION rather than ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), app.exec("FioriClient", "resetTimer", "[]").getStatus());

        app.exec("Usage", "destroy", "[]");
        assertEquals("Native not initialized", error("startLaunchpadLoadTimer", "[]"));
    }

    /**
     * Runs an action, requires that it failed with ERROR and returns its message text for
     * comparison.
     */
    private String error(String action, String args) {
        PluginResult result = app.exec("FioriClient", action, args);
        assertEquals(ERROR, result.getStatus());
        return result.getStrMessage();
    }

    private JSONObject lastRecord() throws Exception {
        // getReports answers a JSON array as text; the tests take its last element as the newest
        // run.
        JSONArray reports = new JSONArray(app.exec("Usage", "getReports", "[]").getStrMessage());
        return reports.getJSONObject(reports.length() - 1);
    }
}
