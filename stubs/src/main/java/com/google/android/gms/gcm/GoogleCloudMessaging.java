// Stub: a plain stand-in for Google Cloud Messaging (a push service). It sends nothing anywhere:
// the registration id is made from the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        return context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    public void unregister() throws IOException {
    }
}
