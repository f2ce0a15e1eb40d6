/*
 * Handles GCM intents on a worker thread. onHandleIntent sends REGISTRATION intents to onError,
 * onRegistered or onUnregistered, sends RECEIVE intents to onMessage, and then calls
 * PushGCMBroadCastReciever.completeWakefulIntent. onMessage picks the payload format from the
 * static pluginVersion that PushPlugin.initPush sets. Version 1 flattens the extras with
 * convertBundleToJsonNew; any other value reads a JSON string from c2dm_data, data or cdata and
 * falls back to convertBundleToJsonOld. Both paths then branch on isInForeground. In the
 * background they post a system notification whose tap opens PushHandlerActivity with the JSON; in
 * the foreground they queue the JSON in PushPlugin and hand it to the page once it is ready.
 */
package com.sap.mp.push;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the static
 * notificationid counter is only advanced from that thread.
 */
public class PushIntentService extends IntentService
{
    /**
     * The same extra key is used to read the old-format payload and to pass the built JSON string
     * to PushHandlerActivity.
     */
    private final static String C2DM_DATA = "c2dm_data";
    private static String LOGGERTAG = "SMP_PUSH_INTENT";
    private static final String DATA = "data";
    private static final String CDATA = "cdata";
    private static final String LOG_TAG = "GCMIntentService";
    /**
     * One-element array that getSenderIds refills with the current sender id; callers receive a
     * clone of it.
     */
    private final String[] mSenderIds = { "" };

    private NotificationManager mNotificationManager = null;
    private static final String ADDITIONAL_DATA = "additionalData";
    private static final String PAYLOAD = "payload";
    /**
     * Serves as both the notification id and the PendingIntent request code, and is incremented
     * after each posted notification, e.g. the first gets 0 and the next gets 1, so each has its
     * own entry and its own pending intent.
     */
    private static int notificationid = 0;
    /**
     * Written by PushPlugin.initPush. The value 1 selects onMessageNew; any other value, including
     * the default 0 before initPush runs, selects onMessageOld.
     */
    public static int pluginVersion = 0;

    /**
     * Id that cancelNotification cancels, with the app label as tag; the notify calls in this
     * class pass notificationid without a tag.
     */
    public static final int NOTIFICATION_ID = 237;
    public static final String TAG = "GCM";
    NotificationCompat.Builder builder;

    public PushIntentService()
    {
        super("PushIntentService");
        Log.i(LOG_TAG, "GCMIntentService constructor called");

        // isActive only turns true once PushPlugin.execute has run, which Cordova calls after
        // initialize has set clientLogger, so each logger call here is guarded by it.
        if (true == PushPlugin.isActive())
        {
            PushPlugin.clientLogger.logDebug("GCMIntentService constructor called");
        }
    }

    /**
     * Reports a GCM error to the plugin as a registration failure.
     */
    protected void onError(Context context, String errorId)
    {
        Log.i(LOG_TAG, "GCMIntentService onError called: " + errorId);

        if (true == PushPlugin.isActive())
        {
            PushPlugin.clientLogger.logDebug("GCMIntentService onError called: " + errorId);
        }

        // Reaches the page as sap.Push.RegisterFailed, and does nothing while no web view is held.
        PushPlugin.handleRegistrationError(context, errorId);
    }

    // Gives GCM the senderIds.
    protected String[] getSenderIds(Context context)
    {
        // Read on every call, so a sender id stored through PushPlugin.setSenderIdString after
        // construction is picked up.
        mSenderIds[0] = PushPlugin.getSenderIdString();
        return mSenderIds.clone();
    }

    protected void onMessage(Context context, Intent intent)
    {
        if (pluginVersion == 1)
        {
            onMessageNew(context, intent);
        }
        else
        {
            onMessageOld(context, intent);            
        }
    }

    protected void onMessageNew(Context context, Intent intent)
    {
        String message = null;
        Bundle extras = intent.getExtras();
        if (isInForeground())
        {
            // The flag goes into the extras so convertBundleToJsonNew stores it under
            // additionalData, and handleMessage receives the same bundle.
            extras.putBoolean("foreground", true);
        }
        else
        {
            extras.putBoolean("foreground", false);
        }
    
        String title = extras.getString("title");
    
        // With a missing or empty title, the application's label string resource is used instead.
        if (null == title || 0 == title.length())
        {
            int stringId = context.getApplicationInfo().labelRes;
    
            title = context.getString(stringId);
        }
    
    
        String alertMessage = extras.getString("alert");
    
            
        // Built before the foreground check because both branches need it: the notification intent
        // carries it and the foreground path queues it.
        message = convertBundleToJsonNew(extras).toString();
        if (isInForeground() == false)
        {
            // If you have asked the system to show notifications using the msg key, the notification will be displayed by the system by default. However if the message arrives while your app is brought to the foreground, then the notification (if any) can be handled in the callback method onMessage().
            // So show Notification only if application is not in foreground.
            if ((alertMessage == null) || (alertMessage.length() == 0))
            {
                alertMessage = "A Notification Arrived";
            }

            // Auto-cancel removes the notification once it is tapped; the small icon is the
            // application icon and the timestamp is the arrival time.
            Notification.Builder nBuilder = new Notification.Builder(context).setContentTitle(title).setContentText(alertMessage).setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true).setWhen(System.currentTimeMillis());
            boolean isSoundEnabled = PushPlugin.getSoundEnabled();

            // The sound flag comes from the type bits passed to
            // PushPlugin.registerForNotificationTypes; it adds both the default sound and
            // vibration.
            if (isSoundEnabled == true)
            {
                nBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }

            Intent notificationIntent = new Intent(getApplicationContext(), PushHandlerActivity.class);

            notificationIntent.putExtra(C2DM_DATA, message);
            notificationIntent.putExtra("NOTIFICATIONID", notificationid);

            // The request code differs per notification, so each tap delivers its own message;
            // FLAG_UPDATE_CURRENT replaces the extras if the same code is used again.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            nBuilder.setContentIntent(contentIntent);

            String ns = Context.NOTIFICATION_SERVICE;

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

            // Post-increment: the notification is posted under the current id and the counter then
            // advances for the next message.
            mNotificationManager.notify(notificationid++, nBuilder.build());
        }

        else
        {
            // Queued first so the payload survives until the page asks for it through initPush or
            // checkForNotification; when the page is ready, handleMessage sends the queue head
            // right away.
            PushPlugin.storeNotification(message);

            if (PushPlugin.isApplicationReadyForNotificaiton == true)
            {
                PushPlugin.handleMessage(context, extras, this);
            }
        }
    }

    protected void onMessageOld(Context context, Intent intent)
    {
        String message = null;
        Bundle extras = intent.getExtras();

        if (isInForeground())
        {
            // In this path the flag only reaches handleMessage, because convertBundleToJsonOld
            // keeps String extras only and leaves this boolean out of the JSON.
            extras.putBoolean("foreground", true);
        }
        else
        {
            extras.putBoolean("foreground", false);
        }

        String title = "";
        Log.d(LOG_TAG, "GCMIntentService onMessage called");
        Log.d(LOG_TAG, "Message is: " + intent.getStringExtra("message"));
        if (true == PushPlugin.isActive())
        {
            PushPlugin.clientLogger.logDebug("GCMIntentService onMessage called");
            PushPlugin.clientLogger.logDebug(intent.getStringExtra("message"));
        }

        String dispmsg;
        // Records whether the payload came from c2dm_data. In that case the decoded payload string
        // is forwarded as it is; otherwise the forwarded JSON is rebuilt from all extras.
        boolean c2dmpresent = true;

        title = extras.getString("title");

        if (null != title)
        {
            title = replaceEscapes(title);
        }

        message = extras.getString(C2DM_DATA);

        // Payload lookup order is c2dm_data, then data, then cdata, and an empty string counts as
        // missing; e.g. c2dm_data "" with data "{...}" takes data.
        if ((message == null) || (message.length() == 0))
        {
            c2dmpresent = false;
            message = extras.getString(DATA);
        }

        if ((message == null) || (message.length() == 0))
        {
            message = extras.getString(CDATA);
        }

        String alertMessage = extras.getString("alert");

        // Default for a missing alert only; an empty alert is replaced later, just before the
        // notification is built.
        if (null == alertMessage)
        {
            alertMessage = "A Notification Arrived";
        }

        JSONObject messageJSON = null;
        JSONObject msgJson = null;

        if ((message != null) && (message.length() != 0))
        {
            try
            {
                // Decodes %22, %20 and %27 before parsing, so {%22dispmsg%22:%22Hi%22} parses as
                // {"dispmsg":"Hi"}.
                message = replaceEscapes(message);
                messageJSON = new JSONObject(message);
                dispmsg = null;

                try
                {
                    // fall back to the data key when dispmsg cannot be read
                    dispmsg = (String) messageJSON.get("dispmsg");
                }
                catch (org.json.JSONException e)
                {
                    // If data is missing too, get throws JSONException into the outer catch, which
                    // rebuilds the message from the extras.
                    dispmsg = (String) messageJSON.get(DATA);
                }

                // sometimes the dispmsg key is present but the value is an empty string
                if ((null != dispmsg) && (dispmsg.length() > 0))
                {
                    alertMessage = dispmsg;
                }

                if ((title == null) || (title.length() == 0))
                {
                    // getString throws when the payload has no alert, which also lands in the
                    // outer catch; the empty title is then filled from the app label further down.
                    title = messageJSON.getString("alert");
                }

                if (false == c2dmpresent)
                {
                    // Without c2dm_data the payload came from data or cdata, so the forwarded
                    // message becomes the whole bundle wrapped as {"payload": {...}} instead of
                    // the inner string.
                    msgJson = convertBundleToJsonOld(extras);

                    if (msgJson != null)
                    {
                        message = msgJson.toString();
                    }
                    else
                    {
                        message = "";
                    }

                    message = replaceEscapes(message);
                }
            }
            catch (JSONException e)
            {
                // Unparsable payload: the bundle-wide JSON is forwarded instead, so the page still
                // receives the extras.
                msgJson = convertBundleToJsonOld(extras);

                if (msgJson != null)
                {
                    message = msgJson.toString();
                }
                else
                {
                    message = "";
                }

                message = replaceEscapes(message);
            }
        }
        else
        {
            // Handling the message, when the notification format is completely different.
            if (true == PushPlugin.isActive())
            {
                PushPlugin.clientLogger.logDebug("Notification Format: c2dm/data/cdata section not present");
            }

            // No payload key at all, so the forwarded JSON is built from every string extra.
            msgJson = convertBundleToJsonOld(extras);

            if (msgJson != null)
            {
                message = msgJson.toString();
            }
            else
            {
                message = "";
            }

            message = replaceEscapes(message);
            // Overrides the default set earlier: alert is tried first, then dispmsg. If both are
            // missing, alertMessage becomes null and gets the default text again before the
            // notification is built.
            alertMessage = extras.getString("alert");

            if (null == alertMessage)
            {
                alertMessage = extras.getString("dispmsg");
            }

            if (alertMessage != null)
            {
                alertMessage = replaceEscapes(alertMessage);
            }
        }

        // Covers a title that was never sent and one that the payload could not supply; both fall
        // back to the app label.
        if ((null == title) || (0 == title.length()))
        {
            int stringId = context.getApplicationInfo().labelRes;

            title = context.getString(stringId);
        }

        if (isInForeground() == false)
        {
            // If you have asked the system to show notifications using the msg key, the notification will be displayed by the system by default. However if the message arrives while your app is brought to the foreground, then the notification (if any) can be handled in the callback method onMessage().
            // So show Notification only if application is not in foreground.
            if ((alertMessage == null) || (alertMessage.length() == 0))
            {
                alertMessage = "A Notification Arrived";
            }

            // Built the same way as in onMessageNew: auto-cancel, application icon, arrival time,
            // and sound and vibration only when enabled.
            Notification.Builder nBuilder = new Notification.Builder(context).setContentTitle(title).setContentText(alertMessage).setSmallIcon(context.getApplicationInfo().icon).setAutoCancel(true).setWhen(System.currentTimeMillis());
            boolean isSoundEnabled = PushPlugin.getSoundEnabled();

            if (isSoundEnabled == true)
            {
                nBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }

            Intent notificationIntent = new Intent(getApplicationContext(), PushHandlerActivity.class);

            notificationIntent.putExtra(C2DM_DATA, message);
            notificationIntent.putExtra("NOTIFICATIONID", notificationid);

            // Per-notification request code, so taps on different notifications carry different
            // payloads.
            PendingIntent contentIntent = PendingIntent.getActivity(this, notificationid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            nBuilder.setContentIntent(contentIntent);

            String ns = Context.NOTIFICATION_SERVICE;

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

            mNotificationManager.notify(notificationid++, nBuilder.build());
        }

        else
        {
            // Foreground path: the queued string is the decoded c2dm_data payload or the rebuilt
            // bundle JSON, which the page reads back in order.
            PushPlugin.storeNotification(message);

            if (PushPlugin.isApplicationReadyForNotificaiton == true)
            {
                PushPlugin.handleMessage(context, extras, this);
            }
        }
    }

    /**
     * Decodes only three percent escapes, so others such as %2C stay as they are; null passes
     * through as null. replaceAll treats the patterns as regular expressions, and these contain no
     * metacharacters.
     */
    private String replaceEscapes(String message)
    {
        if (message == null)
        {
            return null;
        }

        message = message.replaceAll("%22", "\"");
        message = message.replaceAll("%20", " ");
        message = message.replaceAll("%27", "\'");

        return message;
    }

    /**
     * Builds a top-level object plus an additionalData object. badge becomes count, alert becomes
     * title, and from, collapse_key and foreground go under additionalData. String extras starting
     * with { or [ are parsed into nested JSON under additionalData. E.g. alert "Hi", badge "3" and
     * x "{\"a\":1}" give {"title":"Hi","count":"3","additionalData":{"x":{"a":1},...}}. Returns
     * null if a put throws.
     */
    private JSONObject convertBundleToJsonNew(Bundle extras)
    {
        try
        {
            JSONObject additionalData = new JSONObject();
            JSONObject jsondata = new JSONObject();

            for (String key : extras.keySet())
            {
                Object value = extras.get(key);

                // from and collapse_key skip the mapping and are copied straight under
                // additionalData.
                if (!key.equals("from") && !key.equals("collapse_key"))
                {
                    if(key.equals("foreground"))
                    {
                        additionalData.put(key, extras.getBoolean("foreground"));
                    }
                    else if(key.equals("badge"))
                    {
                        jsondata.put("count",value);
                    }
                    else if(key.equals("alert"))
                    {
                        jsondata.put("title",value);
                    }
                    else if (value instanceof String)
                    {
                        String strval = (String) value;

                        // Only a leading brace or bracket triggers parsing; if parsing fails, the
                        // raw string is still kept under additionalData rather than at top level.
                        if (strval.startsWith("{"))
                        {
                            try
                            {
                                additionalData.put(key, new JSONObject(strval));
                            }
                            catch (JSONException e)
                            {
                                additionalData.put(key, value);
                            }
                        }
                        else if (strval.startsWith("["))
                        {
                            try
                            {
                                additionalData.put(key, new JSONArray(strval));
                            }
                            catch (JSONException e)
                            {
                                additionalData.put(key, value);
                            }
                        }
                        else
                        {
                            jsondata.put(key, value);
                        }
                    }
                    else
                    {
                        jsondata.put(key, value);
                    }
                }
                else
                {
                    additionalData.put(key, value);
                }
            }

            // additionalData is attached even when it is empty.
            jsondata.put(ADDITIONAL_DATA,additionalData);
            return jsondata;
        }
        catch (JSONException e)
        {
            if (true == PushPlugin.isActive())
            {
                PushPlugin.clientLogger.logDebug("Error is parsing the payload");
            }
        }

        return null;
    }

    /**
     * Wraps every String extra under payload, e.g. title "Hi%20there" and data "{\"k\":1}" give
     * {"payload":{"title":"Hi there","data":{"k":1}}}. Non-string extras such as the boolean
     * foreground flag are dropped. Values are unescaped before the brace and bracket checks; when
     * nested parsing fails, the original escaped value is stored. Returns null if a put throws.
     */
    private JSONObject convertBundleToJsonOld(Bundle extras)
    {
        try
        {
            JSONObject json = new JSONObject();
            JSONObject jsondata = new JSONObject();

            for (String key : extras.keySet())
            {
                Object value = extras.get(key);

                if (value instanceof String)
                {
                    String strval = (String) value;
                    strval = replaceEscapes(strval);
                    
                    if (strval.startsWith("{"))
                    {
                        try
                        {
                            jsondata.put(key, new JSONObject(strval));
                        }
                        catch (JSONException e)
                        {
                            jsondata.put(key, value);
                        }
                    }
                    else if (strval.startsWith("["))
                    {
                        try
                        {
                            jsondata.put(key, new JSONArray(strval));
                        }
                        catch (JSONException e)
                        {
                            jsondata.put(key, value);
                        }
                    }
                    else
                    {
                        jsondata.put(key, strval);
                    }
                }
            }
            json.put(PAYLOAD, jsondata);
            return json;
        }
        catch (JSONException e)
        {
            if (true == PushPlugin.isActive())
            {
                PushPlugin.clientLogger.logDebug("Error is parsing the payload");
            }
        }

        return null;
    }

    /**
     * Tells the page twice, first through sap.Push.RegisterSuccess and then through
     * sap.Settings.updateDeviceToken; both calls are skipped while no web view is held.
     */
    protected void onRegistered(Context context, String registrationId)
    {
        Log.i(LOG_TAG, "GCMIntentService onRegistered called");
        Log.i(LOG_TAG, "Registration id is: " + registrationId);

        if (true == PushPlugin.isActive())
        {
            PushPlugin.clientLogger.logDebug("GCMIntentService onRegistered called");
            PushPlugin.clientLogger.logDebug("Registration id is: " + registrationId);
        }

        PushPlugin.handleRegistrationSuccess(context, registrationId);
        PushPlugin.onBoardDevice(registrationId, context);
    }

    /**
     * Only logs; the page is not told about the unregistration.
     */
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.i(LOG_TAG, "GCMIntentService onUnregistered called");
        Log.i(LOG_TAG, "Registration id is: " + registrationId);

        if (true == PushPlugin.isActive())
        {
            PushPlugin.clientLogger.logDebug("GCMIntentService onUnregistered called");
            PushPlugin.clientLogger.logDebug("Registration id is: " + registrationId);
        }
    }

    /**
     * Compares the top activity of the first running task with this package, ignoring case; with
     * no running task the app is not in the foreground.
     */
    public boolean isInForeground()
    {
        boolean foreground = false;
        ActivityManager actManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // tasks.get(0) is the most recently active task, and it is the only one compared.
        List<ActivityManager.RunningTaskInfo> tasks = actManager.getRunningTasks(Integer.MAX_VALUE);
        
        if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(getApplicationContext().getPackageName()) == true)
        {
            foreground = true;
        }
        
        return foreground;
    }

    /**
     * Cancels the notification posted with the app label as tag and NOTIFICATION_ID.
     */
    public static void cancelNotification(Context context)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        mNotificationManager.cancel(PushIntentService.getAppName(context), NOTIFICATION_ID);
    }

    /**
     * The application label from the package manager, used as the tag in cancelNotification.
     */
    private static String getAppName(Context context)
    {
        CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        return (String) appName;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        String action = intent.getAction();

        if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
        {
            String registrationId = null;

            // With Play Services the id is read from the intent; otherwise GCMRegistrar's stored
            // id is read.
            if (PushPlugin.checkPlayServices() == true)
            {
                registrationId = intent.getStringExtra("registration_id");
            }
            else
            {
                registrationId = GCMRegistrar.getRegistrationId(context);
            }

            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");

            // An error extra reports a failed registration. Otherwise a non-empty id takes
            // precedence over the unregistered extra; GCMRegistrar answers "" once unregistered.
            if (error != null)
            {
                // An error extra takes precedence even when an id is also present.
                onError(context, error);
            }
            else if (registrationId != null && registrationId.length() > 0)
            {
                onRegistered(context, registrationId);
            }
            else if (unregistered != null)
            {
                onUnregistered(context, registrationId);
            }
        }
        else if (action.equals("com.google.android.c2dm.intent.RECEIVE"))
        {
            // RECEIVE intents carry the push payload in their extras.
            onMessage(context, intent);
        }

        // Called for every action, including ones that neither branch handles, so the receiver's
        // wakeful hand-off is completed.
        PushGCMBroadCastReciever.completeWakefulIntent(intent);
    }
}
