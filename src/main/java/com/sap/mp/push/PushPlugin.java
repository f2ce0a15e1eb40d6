/*
 * Bridges Cordova JavaScript and GCM push. execute dispatches page actions to registration,
 * unregistration, device-token and queue-draining methods, while static helpers let
 * PushIntentService report back by running sap.Push and sap.Settings JavaScript in the web view.
 * State lives in static fields shared with the service: the web view, activity and context
 * captured on each execute, the sound flag, the sender id, the ready flag and a queue of JSON
 * notification strings. Queued messages go to the callback saved by initPush or, without one, to
 * sap.Push.ProcessNotification, and executeJavaScript does nothing while no web view is held.
 */
package com.sap.mp.push;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPlugin extends SMPBasePlugin
{
    /**
     * Non-null from the first execute until onDestroy; isActive reads it.
     */
    private static CordovaWebView cordovaWebView = null;
    private static Activity activity = null;
    private static Context context = null;

    private static String senderIdString = "";
    private static boolean soundEnabled = false;
    /**
     * Set by initPush and checkForNotification and cleared by initialize and onReset. While it is
     * false, the service only queues foreground messages.
     */
    public static boolean isApplicationReadyForNotificaiton = false;
    /**
     * Created on first use. It is one FIFO queue behind both the store/read pairs below, which
     * are synchronized because the push service thread stores while the plugin thread reads.
     */
    private static ArrayList<String> notificationList = null;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private GoogleCloudMessaging gcm = null;
    private static final String PLUGIN_LOGGER_ID = "SMP_PUSH_PLUGIN";
    static ClientLogger clientLogger = null;
    /**
     * The callback from initPush, kept open with setKeepCallback so each notification arrives as a
     * further result; onReset clears it.
     */
    private static CallbackContext pushCallbackContext = null;

    public static boolean getSoundEnabled()
    {
        return soundEnabled;
    }

    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }

    public static Context getApplicationContext()
    {
        return context;
    }

    private static Activity getActivity()
    {
        return activity;
    }

    public static void setSenderIdString(String id)
    {
        senderIdString = id;
    }

    public static String getSenderIdString()
    {
        return senderIdString;
    }

    // Initialize logger, application interface
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        clientLogger = super.getLogger(PushPlugin.PLUGIN_LOGGER_ID);
        // A freshly initialised page has not yet asked for notifications, so messages are queued
        // until it does.
        PushPlugin.isApplicationReadyForNotificaiton = false;
    }

    /**
     * Synchronized on PushPlugin.class, the same lock the store and read methods hold, so the null
     * check and the creation run only once even with both threads calling.
     */
    private static synchronized ArrayList<String> getNotificationList()
    {
        if (notificationList == null)
        {
            notificationList = new ArrayList<String>();
        }

        return notificationList;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // Captured on every call before dispatch, so the static helpers used by the service have a
        // current web view, activity and context; they stay null until the page calls any action.
        cordovaWebView = this.webView;
        activity = this.cordova.getActivity();
        context = activity.getApplicationContext();

        if (action.equalsIgnoreCase("registerForNotificationTypes"))
        {
            String type = args.getString(0);
            String senderId = args.getString(1);
            // parseInt throws NumberFormatException for a type string that is not numeric.
            int typeVal = Integer.parseInt(type);

            this.registerForNotificationTypes(typeVal, senderId, callbackContext);

            return true;
        }

        if (action.equalsIgnoreCase("unregisterForNotification"))
        {
            String message = null;

            // Optional first argument; when it is absent, null is passed on.
            if (args.length() > 0)
            {
                message = args.getString(0);
            }

            this.unregisterForNotification(message, callbackContext);

            return true;
        }

        if (action.equalsIgnoreCase("updateWithDeviceToken"))
        {
            String message = null;

            if (args.length() > 0)
            {
                message = args.getString(0);
            }



            this.updateWithDeviceToken(message);

            return true;
        }

        if (action.equalsIgnoreCase("initPlugin"))
        {
            String message = null;

            if (args.length() > 0)
            {
                message = args.getString(0);
            }

            this.initPlugin(message);

            return true;
        }

        if (action.equalsIgnoreCase("checkForNotification"))
        {
            String message = null;

            if (args.length() > 0)
            {
                message = args.getString(0);
            }

            this.checkForNotification(message, callbackContext);

            return true;
        }

        if (action.equalsIgnoreCase("initPush"))
        {
            // Defaults to 1, the onMessageNew payload format, when the page passes no version.
            int pluginVersion = 1;

            if (args.length() > 0)
            {
                pluginVersion = args.getInt(0);
            }

            this.initPush(pluginVersion, callbackContext);

            return true;
        }

        // Actions not matched above are left to SMPBasePlugin.
        return super.execute(action, args, callbackContext);
    }

    /**
     * Cordova calls onReset when the page navigates or reloads, so the new page must call initPush
     * or checkForNotification again before messages are delivered.
     */
    public void onReset()
    {
        isApplicationReadyForNotificaiton = false;
        pushCallbackContext = null;
    }

    /**
     * Marks the page ready and saves the callback first, so messages that arrive during draining
     * are sent right away instead of waiting. It then sends the queue head and drains the rest,
     * oldest first; an empty queue yields "", which sendNotfication ignores.
     */
    public void initPush(int pluginVersion, CallbackContext callbackcontext)
    {
        clientLogger.logDebug("PUSH: InitPush Called");
        PushIntentService.pluginVersion = pluginVersion;
        isApplicationReadyForNotificaiton = true;
        pushCallbackContext = callbackcontext;
        String userInfo = PushPlugin.readBackgroundNotification();

        sendNotfication(userInfo);

        while (getNotificationList().isEmpty() == false)
        {
            String msg = readNotification();
            sendNotfication(msg);
        }
    }

    /**
     * Null or empty strings are ignored. With a saved callback, the string is parsed and sent as a
     * kept-open JSON result; without one, it goes to sap.Push.ProcessNotification as a string
     * argument. Only the callback branch parses, so the catch always has a callback and sends a
     * string that is not JSON as a plain string result.
     */
    public static void sendNotfication(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            try
            {
                clientLogger.logDebug("PUSH: Sending Notification to Javascript");

                if (pushCallbackContext != null)
                {
                    JSONObject jsonMessage = new JSONObject(msg);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonMessage);
                    pluginResult.setKeepCallback(true);
                    pushCallbackContext.sendPluginResult(pluginResult);
                }
                else
                {
                    executeJavaScript("sap.Push.ProcessNotification('" + escapeForJavaScript(msg) + "')");
                }
            }
            catch (JSONException e)
            {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, msg);
                pluginResult.setKeepCallback(true);
                pushCallbackContext.sendPluginResult(pluginResult);
            }
        }
    }

    /**
     * Unlike initPush, the queue head goes back as this call's success result, e.g. "" when
     * nothing is queued, and only the remaining entries go through sendNotfication.
     */
    public void checkForNotification(String message, CallbackContext callbackcontext)
    {
        PushPlugin.isApplicationReadyForNotificaiton = true;
        String userInfo = PushPlugin.readBackgroundNotification();

        callbackcontext.success(userInfo);
        while (getNotificationList().isEmpty() == false)
        {
            String msg = readNotification();
            sendNotfication(msg);
        }
    }

    /**
     * Drains the queue without touching the ready flag or the saved callback.
     */
    public static void forceProcessNotification()
    {
        while (getNotificationList().isEmpty() == false)
        {
            String msg = readNotification();
            sendNotfication(msg);
        }
    }

    public void initPlugin(String message)
    {

    }

    /**
     * Passes the page-supplied token to sap.Settings.updateDeviceToken; the context is the one
     * captured by execute.
     */
    public void updateWithDeviceToken(String message)
    {
        onBoardDevice(message, context);
    }

    /**
     * Outcomes reach the page through JavaScript calls, and the callback's success message is sent
     * after the try block, including when an error was caught.
     */
    public void registerForNotificationTypes(int type, String gcmsenderId, CallbackContext callbackContext)
    {
        Log.d("Notification", "Processing Notification");
        clientLogger.logDebug("Processing Notification");

        // bit 2 of the type requests sound
        if ((type & 2) != 0)
        {
            PushPlugin.setSoundEnabled(true);
        }
        else
        {
            PushPlugin.setSoundEnabled(false);
        }

        try
        {
            if (gcmsenderId != null)
            {
                String regId = null;

                // gcm.register returns the id directly once the server answers, and throws
                // IOException when it cannot be reached.
                if (checkPlayServices() == true)
                {
                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    regId = gcm.register(gcmsenderId);

                }
                else
                {
                    Log.i("PushPlugin", "No valid Google Play Services APK found. Trying with GCMRegistrar");

                    GCMRegistrar.checkDevice(getApplicationContext());
                    GCMRegistrar.checkManifest(getApplicationContext());
                    regId = GCMRegistrar.getRegistrationId(getApplicationContext());
                }

                // An empty id means the device is not registered yet. The sender id is stored for
                // getSenderIds, and GCMRegistrar.register starts a registration whose result
                // arrives as a REGISTRATION intent in PushIntentService.
                if (regId.equals(""))
                {
                    setSenderIdString(gcmsenderId);
                    GCMRegistrar.register(getApplicationContext(), gcmsenderId);
                }
                else
                {
                    Log.v("Device", "Registered: " + regId);
                    // Already registered, so the id goes straight to the page as the device token.
                    onBoardDevice(regId, context);
                }
            }
            else
            {
                String errormessage = "GCM Sender id is null";
                handleRegistrationError(context, errormessage);
            }
        }
        catch (java.lang.IllegalStateException stateException)
        {
            String errormessage = "Device doesn't contain all the required libraries";
            handleRegistrationError(context, errormessage);
        }
        catch (IOException e)
        {
            String errormessage = "Register for notification failed to reach gcm server";
            handleRegistrationError(context, errormessage);
        }

        callbackContext.success("Successfully Registered for remote notification");
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable problem shows the Play
     * Services error dialog on the captured activity, and a NullPointerException thrown inside
     * also yields false.
     */
    public static boolean checkPlayServices()
    {
        try
        {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

            if (resultCode == ConnectionResult.SUCCESS)
            {
                return true;
            }
            else
            {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                else
                {
                    Log.i("PushPlugin", "This device is not supported.");
                }

                return false;
            }
        }
        catch(NullPointerException ex)
        {
            return false;
        }
    }

    public void unregisterForNotification(String message, CallbackContext callbackContext)
    {
        Log.d("Notification", "Unregister Notification");
        clientLogger.logDebug("Unregister Notification");

        // Mirrors registration: GCMRegistrar without Play Services and GoogleCloudMessaging with
        // it. An IOException is only logged, and the callback still reports success.
        if (checkPlayServices() == false)
        {
            GCMRegistrar.unregister(getApplicationContext());
            GCMRegistrar.onDestroy(getApplicationContext());
        }
        else
        {
            gcm = GoogleCloudMessaging.getInstance(getApplicationContext());

            try
            {
                gcm.unregister();
            }
            catch (IOException e)
            {
                Log.d("PUSH", "Unregistration failed");
            }
        }

        callbackContext.success("Successfully Unregisterd from remote notification");
    }

    public static void handleRegistrationSuccess(Context context, String regId)
    {
        // The id is escaped for the single-quoted literal, e.g. ab'c is passed as ab\'c.
        executeJavaScript("sap.Push.RegisterSuccess('" + escapeForJavaScript(regId) + "')");
    }

    public static void handleRegistrationError(Context context, String errormsg)
    {
        executeJavaScript("sap.Push.RegisterFailed('" + escapeForJavaScript(errormsg) + "')");
    }

    public static void onBoardDevice(String registrationkey, Context context)
    {
        executeJavaScript("sap.Settings.updateDeviceToken('" + escapeForJavaScript(registrationkey) + "')");
    }

    /**
     * Re-checks the foreground state and that an activity has been captured, then sends the queue
     * head, which may be an older message than the one just stored.
     */
    public static void handleMessage(Context context, Bundle extras, PushIntentService intentservice)
    {
        String collapseKey = extras.getString("collapse_key");
        String userInfo = "Missing User information";

        clientLogger.logDebug("PUSH: Notification Received");

        boolean foreground = intentservice.isInForeground();

        if (foreground)
        {
            CordovaActivity dgap = (CordovaActivity) PushPlugin.getActivity();

            if (dgap != null)
            {
                userInfo = PushPlugin.readNotification();
                sendNotfication(userInfo);
            }
        }
    }

    // Java code to store and read notification data
    public static synchronized void storeNotification(String message)
    {
        getNotificationList().add(message);
    }

    /**
     * Removes and returns the oldest entry, or "" when the queue is empty; remove(0) shifts the
     * rest down.
     */
    private static synchronized String readNotification()
    {
        if (getNotificationList().isEmpty() == true)
        {
            return "";
        }

        String message = getNotificationList().get(0);
        getNotificationList().remove(0);
        return message;
    }

    public static synchronized void storeBackgroundNotification(String message)
    {
        getNotificationList().add(message);
    }

    /**
     * Same queue and behaviour as readNotification, but public so initPush and
     * checkForNotification can take the head as the background message.
     */
    public static synchronized String readBackgroundNotification()
    {
        if (getNotificationList().isEmpty() == true)
        {
            return "";
        }

        String message = getNotificationList().get(0);
        getNotificationList().remove(0);
        return message;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeForJavaScript(String value)
    {
        // String.valueOf turns null into "null". Backslashes are doubled first, so the backslashes
        // added for quotes and line breaks are not doubled again; e.g. it's becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static void executeJavaScript(final String commandstr)
    {
        // Without a page (before the first execute, or after onDestroy) there is nobody to tell.
        if (false == isActive())
        {
            return;
        }

        // WebView calls belong on the UI thread, while callers include the service's worker
        // thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                cordovaWebView.loadUrl("javascript:" + commandstr);
            }
        });
    }

    public static boolean isActive()
    {
        // Also the guard that PushIntentService checks before each clientLogger call.
        return cordovaWebView != null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Clearing this makes isActive false, so the service stops logging through clientLogger
        // and calling into the page.
        cordovaWebView = null;
    }
}
