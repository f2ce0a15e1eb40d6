/*
 * Supplies basic-auth credentials when a server challenges a request: stored Logon values first,
 * otherwise a prompt in a dialog.
 */
package com.sap.mp.cordova.plugins.authProxy;

import com.sap.smp.client.httpc.authflows.UsernamePasswordProvider;
import com.sap.smp.client.httpc.authflows.UsernamePasswordToken;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// This class is to support Basic Auth authentication flow in AuthProxy for Logon API.
public class AuthProxyUsernamePasswordProvider implements UsernamePasswordProvider{

	@Override
	public Object onCredentialsNeededForChallenge(IReceiveEvent receiveEvent) {
		String username = AuthProxy.getValueFromLogon("VK_ENDPOINT_USER");
		String password = AuthProxy.getValueFromLogon("VK_ENDPOINT_PASSWORD");

		// Both stored values must exist; if only one does, the user is prompted instead.
		if(username != null && password != null){
			return new UsernamePasswordToken(username, password);
		}

		// No stored credentials; ask the user.
		Map<String, List<String>> headers = receiveEvent.getResponseHeaders();
		String realm = getRealmFromHeaders(headers);
		String url = receiveEvent.getResponseURL().toString();

		// When the dialog manager returns null the method returns null; otherwise index 0 is the
		// username and index 1 the password.
		String[] credentials = BasicAuthDialogManager.getInstance().getBasicAuthCredentials(url, realm, null, null);
		if(credentials != null){
			return new UsernamePasswordToken(credentials[0], credentials[1]);
		}
		
		return null;
	}

	@Override
	public Object onCredentialsNeededUpfront(ISendEvent event) {
		// No credentials are offered before a challenge arrives.
		return null;
	}
	
	private String getRealmFromHeaders(Map<String, List<String>>headers){
		String realm = null;

		Set<String> keys = headers.keySet();
		Iterator<String> it = keys.iterator();
		while(it.hasNext()){
			String header = it.next();
			
			if(header.equalsIgnoreCase("www-authenticate")){
				// Takes the whole first value of the first header named www-authenticate in any
				// letter case, e.g. Basic realm="x", not just the realm part.
				realm = headers.get(header).get(0);
				break;
			}
		}
		return realm;
	}
}
