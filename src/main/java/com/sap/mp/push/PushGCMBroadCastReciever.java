package com.sap.mp.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM RECEIVE and REGISTRATION broadcasts and hands each to PushIntentService under a
 * partial wake lock, which PushIntentService releases through completeWakefulIntent when done.
 */
public class PushGCMBroadCastReciever extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The explicit component sends the intent to PushIntentService whatever its action,
        // keeping the GCM extras.
        intent.setComponent(new ComponentName(context.getPackageName(), PushIntentService.class.getName()));
        startWakefulService(context, intent);
        // RESULT_OK is set for the ordered broadcast after the service has been started.
        setResultCode(Activity.RESULT_OK);
    }
}
