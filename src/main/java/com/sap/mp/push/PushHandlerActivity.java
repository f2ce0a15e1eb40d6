package com.sap.mp.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Opened by tapping a push notification. It keeps the message for the page, removes the
 * notification, and hands the message on when the plugin is active, else starts the app, whose page
 * then reads it with checkForNotification.
 */
public class PushHandlerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // Stored before either branch runs, so the message is available whether it is
            // delivered now or read after launch.
            PushPlugin.storeBackgroundNotification(extras.getString("c2dm_data"));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(extras.getInt("NOTIFICATIONID"));
        }

        if (PushPlugin.isActive())
        {
            PushPlugin.forceProcessNotification();
        }
        else
        {
            // The launch intent starts the app's main activity.
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }

        // This activity shows nothing and closes at once.
        finish();
    }
}
