/*
 * Refreshes the system proxy information through AuthProxy on each received broadcast.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AuthProxy.getSystemProxyInfo();
	}

}
