package com.sap.mp.cordova.plugins.authProxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BasicAuthDialogManager. Pops a Basic auth dialog onto Android if there is not already one popped for the same 
 * host:realm combo. Otherwise, the thread waits for the thread that popped the dialog to get
 * the username/password and uses that.
 */
public class BasicAuthDialogManager {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static BasicAuthDialogManager _instance;
    private Object _notifyObject = new Object();    // used by threads for notification that they got a username/password
    private ConcurrentHashMap<String, String[]> _hostRealmCreds;    // map of host:realm combo to username/password token
    private ConcurrentHashMap<String, Integer> _hostRealmNumWaiting;    // the number of threads waiting on each type of dialog
    private final String[] _nullResult = {"null"};    // stored instead of null credentials, since the map cannot store null

    private BasicAuthDialogManager() {
        _hostRealmCreds = new ConcurrentHashMap<String, String[]>();
        _hostRealmNumWaiting = new ConcurrentHashMap<String, Integer>();
    }

    static BasicAuthDialogManager getInstance() {
        if (_instance == null) {
            _instance = new BasicAuthDialogManager();
        }
        return _instance;
    }

    /**
     * Returns the count after the change. For example, 2 waiting with modifyBy -1 gives 1. The key
     * must already be present in _hostRealmNumWaiting.
     */
    private int modifyNumWaiting(String hostRealm, int modifyBy) {
        // Compare-and-swap the number of threads waiting for this host:realm, adding modifyBy to it.
        int numWaiting = _hostRealmNumWaiting.get(hostRealm);
        boolean cassSuccess = false;
        while (!cassSuccess) {
            // replace succeeds only while the stored value still equals numWaiting, so concurrent
            // increments and decrements are never lost.
            cassSuccess = _hostRealmNumWaiting.replace(hostRealm, new Integer(numWaiting), new Integer(numWaiting+modifyBy));            
            if (!cassSuccess) { // some other thread modified the map, get the new value and try again
                numWaiting = _hostRealmNumWaiting.get(hostRealm);
            }
        }
        return numWaiting + modifyBy;
    }

    /**
     * Returns [username, password], or null if the user cancelled. Concurrent calls for the same
     * host and realm share one dialog: the first caller shows it and the others block until it
     * stores the result. Every caller blocks, so this must not run on the UI thread, which the
     * dialog needs.
     */
    public String[] getBasicAuthCredentials(String host, String realm, String prepopulateUsername, String prepopulatePassword) {

        String hostRealm = host + ":" + realm;     // get/create the dialog for this host:realm combo        
        String[] result = null;

        // For the given host and realm (used as a map key), either:
        // another thread is already showing the dialog => wait for the credentials it gets from the user.
        // OR this is the first calling thread of this host and realm combo => show the dialog.
        // Joining, and leaving with the removal at 0, happen under _notifyObject, so a joiner never
        // finds an entry that is being removed.
        boolean dialogExists;
        synchronized (_notifyObject) {
            dialogExists = _hostRealmNumWaiting.putIfAbsent(hostRealm, 1) != null;
            if (dialogExists) {
                // Counts this waiter so the entry stays in place until it has read the credentials.
                modifyNumWaiting(hostRealm, 1);
            }
        }
        if (dialogExists) {	// A dialog already exists, so join the waiting threads
        	
        	// Wait until the thread showing the dialog has stored the credentials.
            while (!_hostRealmCreds.containsKey(hostRealm)) {
            	
            	// The wait sits inside the containsKey loop, so spurious wakeups and notifyAll
            	// calls meant for other host:realm keys simply re-check the map. The map is checked
            	// again under the lock, so a notifyAll sent since the loop's check is not missed.
            	try {
            		synchronized (_notifyObject) { 
            			if (!_hostRealmCreds.containsKey(hostRealm)) {
            				_notifyObject.wait();
            			}
            		}
            	}
            	catch(InterruptedException ie) {
            		// An interrupt does not end the wait. The loop continues until credentials
            		// exist.
            		AuthProxy.clientLogger.logError("InterruptedException while waiting for basic auth credentials");
            	}
            }
            result = _hostRealmCreds.get(hostRealm);

            // Once the last waiting thread has the credentials, remove the host and realm combo from both maps
            // so that a later request for it shows a new dialog.
            synchronized (_notifyObject) {
                int numWaiting = modifyNumWaiting(hostRealm, -1);

                if (numWaiting == 0) {
                    _hostRealmNumWaiting.remove(hostRealm);
                    _hostRealmCreds.remove(hostRealm);
                }
            }
        }
        
        // we just created the dialog!
        else {
        	
        	// Pop up the Basic auth dialog. Note showBasicAuthDialog waits until the dialog is dismissed.
            result = showBasicAuthDialog(host, realm, prepopulateUsername, prepopulatePassword);
            
            if (result == null) {
            	result = _nullResult; // the map cannot store null, so store a marker instead
            }
          
            // Stored before notifyAll so that woken waiters find the key on their containsKey
            // check.
            _hostRealmCreds.put(hostRealm, result); 
            
            // Tell anyone else who may be waiting on this dialog.
            synchronized (_notifyObject) {
            	_notifyObject.notifyAll();

                // The owner drops its own count of 1 only after publishing. If waiters are still
                // reading, the last of them removes the entries.
                int numWaiting = modifyNumWaiting(hostRealm, -1);

                if (numWaiting == 0) {
                    _hostRealmNumWaiting.remove(hostRealm);
                    _hostRealmCreds.remove(hostRealm);
                }
            }
        }
        // Turns the marker back into null. Real results from the dialog always have two elements,
        // so they never match this check.
        if (result.length == 1 && result[0].equals("null"))
        {
        	return null;
        }
        else {
        return result;
        }
    }

    /**
     * showBasicAuthDialog.
     * @param host - the host to authenticate against
     * @param realm - the realm sent down in WWW-Authenticate: Basic realm="xxx" header from the host
     * @return the username and password inputted by the user in a string array: [username][password]
     */
    private String[] showBasicAuthDialog(final String host, final String realm, final String prepopulateUsername, final String prepopulatePassword){
        
    	// where we put our username and password from the user from the dialog to return at the end
        final List<String[]> credentials = new LinkedList<String[]>();
        
        // The dialog is built and shown on the UI thread. The calling thread then waits on
        // credentials until a button handler adds an entry.
        AuthProxy.getCordovaInterface().getActivity().runOnUiThread(new Runnable() {
        	
            @Override
            public void run() {

                // final so can be accessed in anonymous classes              
            	final boolean[] showingPlaceholderPW = {false};
                
                final LinearLayout topLayout = new LinearLayout(AuthProxy.getCordovaInterface().getActivity());
                
                // convert 10 dp to px
                final float scale = AuthProxy.getCordovaActivity().getResources().getDisplayMetrics().density;
                // Adding 0.5 rounds to the nearest pixel. At density 2.0: 10*2+0.5 = 20.5, cast to
                // 20. At 1.5: 15.5, cast to 15.
                int dp10 = (int) (10 * scale + 0.5f);
                topLayout.setPadding(dp10, topLayout.getPaddingTop(), dp10, topLayout.getPaddingBottom());
                topLayout.setOrientation(LinearLayout.VERTICAL);
                topLayout.setMinimumWidth(600);
                ViewGroup.LayoutParams matchParentParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                topLayout.setLayoutParams(matchParentParams);
                final TextView textView = new TextView(AuthProxy.getCordovaInterface().getActivity());
                String basicAuthMessage = AuthProxy.getCordovaInterface().getActivity().getString(R.string.basic_auth_message);
                textView.setText(String.format(basicAuthMessage, host));
                topLayout.addView(textView);
                final EditText userNameEdit = new EditText(AuthProxy.getCordovaInterface().getActivity());
                userNameEdit.setHint(AuthProxy.getCordovaInterface().getActivity().getString(R.string.username));
                if (prepopulateUsername!= null){
                    userNameEdit.setText(prepopulateUsername);
                }

                topLayout.addView(userNameEdit);
                final EditText passcodeEdit = new EditText(AuthProxy.getCordovaInterface().getActivity());
                passcodeEdit.setHint(AuthProxy.getCordovaInterface().getActivity().getString(R.string.password));
                passcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (prepopulatePassword!= null) {
                	showingPlaceholderPW[0] = true;
                    // The real prepopulated password is never put in the field. If the placeholder
                    // is left untouched, Log In swaps prepopulatePassword back in.
                    passcodeEdit.setText("notTheRealPW");
                    passcodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    	// If the user clicks the password field, clear the place holder 
                        public void onFocusChange(View v, boolean hasFocus) {
                            synchronized (showingPlaceholderPW) {
                            	if (hasFocus && showingPlaceholderPW[0]) {
                                    passcodeEdit.setText("");
                                    showingPlaceholderPW[0] = false;
                                }
                            }
                        }
                    });
                }
                topLayout.addView(passcodeEdit);
                String authenticationRequired =  AuthProxy.getCordovaInterface().getActivity().getString(R.string.authentication_required);
                String logIn =  AuthProxy.getCordovaInterface().getActivity().getString(R.string.log_in);
                String cancel =  AuthProxy.getCordovaInterface().getActivity().getString(R.string.cancel);
                // The dialog is not cancelable, so only Log In or Cancel can end it. Each adds
                // exactly one entry to credentials, which releases the waiting thread.
                final AlertDialog.Builder authDialog = new AlertDialog.Builder(
                        AuthProxy.getCordovaInterface().getActivity() )
                .setTitle(authenticationRequired)
                .setView(topLayout)
                .setCancelable(false)
                .setPositiveButton(logIn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String[] creds = new String[2];
                        // The username is trimmed; the password is kept exactly as typed.
                        creds[0] = userNameEdit.getText().toString().trim(); 
                        creds[1] = passcodeEdit.getText().toString();
                        synchronized (showingPlaceholderPW) {
                        	if (showingPlaceholderPW[0]) {
                                creds[1] = prepopulatePassword;
                            }
                        }
                        // The entry is added before notifyAll, so the waiter finds a non-empty
                        // list when it wakes.
                        credentials.add(creds);
                        dialog.dismiss(); 
                        synchronized (credentials) {
                            credentials.notifyAll();
                        }
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // null marks Cancel. getBasicAuthCredentials stores it as the marker and
                        // returns null.
                        credentials.add(null);
                        dialog.dismiss(); 
                        synchronized (credentials) {
                            credentials.notifyAll();
                        }
                    }
                });
                // No dialog is shown while the activity is finishing; the waiter then gets the
                // result of Cancel.
                if (!AuthProxy.getCordovaActivity().isFinishing()) {
                    authDialog.show();
                } else {
                    credentials.add(null);
                    synchronized (credentials) {
                        credentials.notifyAll();
                    }
                }
            }
        });


        // Looping on size covers spurious wakeups. If a button was pressed before this thread got
        // here, size is already 1 and the wait is skipped. Interrupts are logged and the wait
        // continues.
        synchronized(credentials) {
            while (credentials.size() == 0) {
                try {
                    credentials.wait();
                }
                catch(InterruptedException ie) {
                    AuthProxy.clientLogger.logDebug("InterruptedException while waiting for basic auth dialog: " + ie.getLocalizedMessage());
                }
            }
        }
        // Only the first entry counts. It is null on Cancel.
        return credentials.get(0);

    }
}
