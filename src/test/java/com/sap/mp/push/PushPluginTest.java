/*
 * Robolectric tests for the Push plugin's registration, unregistration and message handling.
 * Without Play Services the registration id and the messages arrive as broadcasts: receive sends
 * one to the app, and runTheStartedService takes the PushIntentService intent that the receiver
 * started and runs onHandleIntent on a worker thread, checking that the wake lock is held before
 * and released after. What the plugin tells the page is read as the last URL loaded into the web
 * view. topOfTheFirstTask sets the running task list, and so decides whether a message counts as
 * foreground, where it goes to the callback kept by initPush, or background, where it becomes a
 * notification.
 */
package com.sap.mp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sap.mp.security.MainActivity;
import com.sap.mp.security.TestActivity;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {
    /**
     * Intent actions of the push broadcasts that the receiver handles.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /**
     * Kept so that a test can destroy the activity, as when the app is gone.
     */
    private ActivityController<TestActivity> controller;
    private TestActivity app;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        app = controller.get();
    }

    @Test
    public void withPlayServicesRegisteringPassesTheIdToThePageAndUnregisteringAnswersOk() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // An installed package with this name makes Play Services look present.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        PluginResult result = app.exec("Push", "registerForNotificationTypes", "[\"3\", \"12345\"]");

        assertEquals("Successfully Registered for remote notification", result.getStrMessage());
        // The page gets the device token as the app's package name, a colon and the second
        // argument.
        assertEquals("javascript:sap.Settings.updateDeviceToken('com.sap.mp.security:12345')", loadedIntoThePage());
        // getSoundEnabled is a static flag that registration sets.
        assertTrue(PushPlugin.getSoundEnabled());
        result = app.exec("Push", "unregisterForNotification", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("Successfully Unregisterd from remote notification", result.getStrMessage());
    }

    @Test
    public void withoutPlayServicesTheIdArrivesInARegistrationBroadcastThatTheServicePassesToThePage() throws Exception {
        // With no Play Services installed, the id arrives later in a registration broadcast.
        app.exec("Push", "registerForNotificationTypes", "[\"1\", \"999\"]");

        runTheStartedService();

        // runOneTask runs the posted tasks one at a time: RegisterSuccess is loaded first, then
        // updateDeviceToken.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:sap.Push.RegisterSuccess('com.sap.mp.security:999')", loadedIntoThePage());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:sap.Settings.updateDeviceToken('com.sap.mp.security:999')", loadedIntoThePage());
    }

    @Test
    public void withoutPlayServicesUnregisteringTellsThePageNothingAndARegistrationErrorReachesRegisterFailed() throws Exception {
        app.exec("Push", "registerForNotificationTypes", "[\"1\", \"999\"]");
        runTheStartedService();
        shadowOf(Looper.getMainLooper()).idle();

        app.exec("Push", "unregisterForNotification", "[]");
        runTheStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering loads nothing new, so the last URL is still the token update from
        // registration.
        assertEquals("javascript:sap.Settings.updateDeviceToken('com.sap.mp.security:999')", loadedIntoThePage());

        // An error extra in a registration broadcast reaches RegisterFailed with the error text.
        receive(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:sap.Push.RegisterFailed('SERVICE_NOT_AVAILABLE')", loadedIntoThePage());
    }

    @Test
    public void aRegistrationThatArrivesWhenNoPageIsOpenReleasesTheWakeLockAndLeavesThePageAlone() throws Exception {
        app.exec("Push", "registerForNotificationTypes", "[\"1\", \"999\"]");
        // Destroys the activity, so no page is open when the registration is handled.
        controller.destroy();
        // as in a new process that the broadcast started, before any page used the plugin
        PushPlugin.clientLogger = null;

        runTheStartedService();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing javascript: was loaded, and runTheStartedService has already checked that the
        // wake lock was released.
        assertFalse(loadedIntoThePage().startsWith("javascript:"));
    }

    @Test
    public void updateWithDeviceTokenPassesTheTokenToThePageWithoutAResult() {
        String callbackId = app.send("Push", "updateWithDeviceToken", "[\"tok'1\"]");

        // The quote in the token is escaped with a backslash so it stays inside the JS string.
        assertEquals("javascript:sap.Settings.updateDeviceToken('tok\\'1')", loadedIntoThePage());
        // The action sends nothing back to its callback.
        assertTrue(app.results(callbackId).isEmpty());
    }

    @Test
    public void inTheForegroundAMessageReachesTheCallbackKeptByInitPush() throws Exception {
        // A top activity in the app's own package makes the message count as foreground.
        topOfTheFirstTask("com.sap.mp.security");
        String callbackId = app.send("Push", "initPush", "[1]");

        receive(new Intent(RECEIVE).putExtra("alert", "Hi").putExtra("badge", "3").putExtra("data", "{\"a\":1}").putExtra("from", "123"));

        // The first result on initPush's callback carries the message and keeps the callback for
        // later messages.
        PluginResult result = app.result(callbackId, 0);
        assertTrue(result.getKeepCallback());
        JSONObject message = new JSONObject(result.getMessage());
        // alert becomes title, badge becomes count, and data is parsed into JSON under
        // additionalData along with from and the foreground flag.
        assertEquals("Hi", message.getString("title"));
        assertEquals("3", message.getString("count"));
        JSONObject additionalData = message.getJSONObject("additionalData");
        assertEquals(1, additionalData.getJSONObject("data").getInt("a"));
        assertEquals("123", additionalData.getString("from"));
        assertTrue(additionalData.getBoolean("foreground"));
    }

    @Test
    public void inTheBackgroundAMessageIsANotificationWhoseTapKeepsItForCheckForNotification() throws Exception {
        // Another package on top makes the message count as background.
        topOfTheFirstTask("com.other.app");
        app.send("Push", "initPush", "[1]");

        receive(new Intent(RECEIVE).putExtra("title", "T").putExtra("alert", "Hi"));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("T", shadowOf(notification).getContentTitle());
        assertEquals("Hi", shadowOf(notification).getContentText());
        // The notification's tap intent holds the message as c2dm_data, marked as not foreground.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        String message = tap.getStringExtra("c2dm_data");
        assertFalse(new JSONObject(message).getJSONObject("additionalData").getBoolean("foreground"));

        // the app is gone when the notification is tapped: the handler starts it again
        controller.destroy();
        // Creating the handler with the tap intent cancels the notification, starts MainActivity
        // and finishes the handler.
        PushHandlerActivity handler = Robolectric.buildActivity(PushHandlerActivity.class, tap).create().get();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
        assertTrue(handler.isFinishing());
        TestActivity started = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The started app's checkForNotification returns exactly the message kept from the tap.
        assertEquals(message, started.exec("Push", "checkForNotification", "[]").getStrMessage());
    }

    @Test
    public void withNoRunningTaskAsWhenAPushStartsTheAppAMessageIsANotification() throws Exception {
        // An empty task list counts as background, so the message becomes a notification.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of());

        receive(new Intent(RECEIVE).putExtra("title", "T").putExtra("alert", "Hi"));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Hi", shadowOf(notification).getContentText());
    }

    @Test
    public void beforeInitPushAsksForTheNewLayoutTheC2dmTextIsUnescapedShownAndPassedOnAsItIs() throws Exception {
        topOfTheFirstTask("com.other.app");
        app.send("Push", "initPush", "[0]");

        // c2dm_data arrives URL-escaped; the title is taken from alert and the text from dispmsg.
        receive(new Intent(RECEIVE).putExtra("c2dm_data", "{%22dispmsg%22:%22Hello%20you%22,%22alert%22:%22A%22}"));

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("A", shadowOf(notification).getContentTitle());
        assertEquals("Hello you", shadowOf(notification).getContentText());
        // The tap intent keeps the unescaped JSON text.
        assertEquals("{\"dispmsg\":\"Hello you\",\"alert\":\"A\"}", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("c2dm_data"));
    }

    private void topOfTheFirstTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Top");
        // Sets a single running task on the application's activity manager.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    /** The push service's broadcast, as the receiver gets it. */
    private void receive(Intent message) throws Exception {
        // Addressed to the app's own package, with its package name as category, as a push
        // broadcast arrives.
        app.sendBroadcast(message.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        // Lets the receiver run before the started service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        runTheStartedService();
    }

    /** Runs the intent that the receiver started the service with on a worker thread, as IntentService does. */
    private void runTheStartedService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), intent.getComponent().getClassName());
        // The receiver took a wake lock when it started the service.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        PushIntentService service = Robolectric.buildService(PushIntentService.class, intent).create().get();
        // Runs on a separate thread, as IntentService does; join waits until it ends.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        worker.join();
        // Handling the intent releases the wake lock whatever the page state.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private String loadedIntoThePage() {
        // The plugin reaches the page through loadUrl, so the last loaded URL is the latest script
        // it sent.
        return shadowOf((WebView) app.getWebView().getView()).getLastLoadedUrl();
    }
}
