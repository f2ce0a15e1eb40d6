// Stub: a plain stand-in for the GCM client library's registrar (a push service). It sends nothing
// anywhere: register keeps an id made from the sender ids and hands it to the app in a
// REGISTRATION broadcast, as the push service would; unregister forgets it the same way.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * This is empty in this stub, whereas the GCM library's checkDevice throws when the device
     * cannot use GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String id = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
        preferences(context).edit().putString(REGISTRATION_ID, id).commit();
        context.sendBroadcast(registration(context).putExtra("registration_id", id));
    }

    public static void unregister(Context context) {
        preferences(context).edit().remove(REGISTRATION_ID).commit();
        context.sendBroadcast(registration(context).putExtra("unregistered", context.getPackageName()));
    }

    public static void onDestroy(Context context) {
    }

    private static Intent registration(Context context) {
        return new Intent(REGISTRATION).setPackage(context.getPackageName()).addCategory(context.getPackageName());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
