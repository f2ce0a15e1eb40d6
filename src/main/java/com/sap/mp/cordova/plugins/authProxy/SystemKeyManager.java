/*
 * Supplies client certificates from the Android system KeyChain to TLS handshakes as an
 * X509KeyManager. chooseClientAlias returns an alias already remembered in a static host:port map,
 * or else shows the system certificate chooser, blocks the handshake thread until the chooser's
 * callback delivers an alias, and remembers that choice. getCertificateChain and getPrivateKey
 * then fetch that alias's material from KeyChain and return null on failure. The constructor
 * throws unless init() has already set the static KeyChain flag, which happens only on API 14 or
 * later. removeStoredAlias forgets a host's choice so the next handshake prompts again.
 */
package com.sap.mp.cordova.plugins.authProxy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;

class SystemKeyManager implements X509KeyManager
{
    private Activity _containerActivity;
    private CertSource _certSource;
    private String _tempAliasForDialog;
    private String _hostAndPort;
    
    // Shared preference flag set before the certificate prompt is shown
    private static final String NAVIGATION_FROM_SAME_APP = "navigationFromSameApp";
    
    /**
     * Shared by all instances: maps host:port to the alias chosen for it, so one choice is reused
     * across connections.
     */
    private static HashMap<String, String> s_aliases = new HashMap<String, String>();
    
    /**
     * Set to true by the chooser callback; the blocked thread waits on this instance until it is
     * true.
     */
    private boolean _notified = false;
    private static boolean _staticUseKeyChain = false;
    private static boolean _staticClassInited = false;

    SystemKeyManager(Activity containingWebView, CertSource cs, RequestInfo requestInfo) throws AuthProxyException
    {
        if (!_staticUseKeyChain) {
            throw new AuthProxyException(Consts.ERR_SYS_CERT_SRC_UNSUPPORTED, "Using a certificate from the system keychain is not supported on this platform.");
        }
        _containerActivity = containingWebView;
        _certSource = cs;

        Uri requestUri = Uri.parse(requestInfo.getUrl());
        _hostAndPort = requestUri.getHost() + ":" + requestUri.getPort();
    }
    
    static void init() {
        if (!_staticClassInited) {
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    _staticUseKeyChain = true;
                }
            }
            finally {
                _staticClassInited = true;
            }
        }
    }
    
    static void removeStoredAlias(RequestInfo req)
    {
        Uri requestUri = Uri.parse(req.getUrl());
        String hostAndPort = requestUri.getHost() + ":" + requestUri.getPort();
        s_aliases.remove(hostAndPort);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private String initializeKeyChain(String[] keyTypes, Principal[] issuers, Socket socket, String alias)
    {
    	// With no configured alias, a stored choice for this host:port is returned without
    	// prompting; a configured alias that is already stored for any host is returned as is.
    	if (alias == null && s_aliases.containsKey(_hostAndPort)) {
            return s_aliases.get(_hostAndPort);
    	}
        else if (alias != null && s_aliases.containsValue(alias) ) {
            return alias;
        }
        
    	// The class lock makes only one thread at a time run the chooser in this method, across
    	// all instances.
    	synchronized(SystemKeyManager.class) {
    	
    		if (keyTypes == null) {
    			keyTypes = new String[] {"RSA"};
    		}
    		
    		// Host and port of the server, passed to the chooser as hints.
    		String host = null;
    		// When there is no socket, the chooser gets a null host and port -1 as hints.
    		int port = -1;
    		
    		if (socket != null) {
    			host = socket.getInetAddress().toString();
    			port = socket.getPort();
    		}
            // Reset before prompting so the wait loop below does not return at once because of an
            // earlier answer.
            _notified = false;

            SharedPreferences sharedPrefs = android.preference.PreferenceManager.getDefaultSharedPreferences(_containerActivity);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // commit() writes the flag synchronously, so it is stored before the chooser appears.
            editor.putBoolean(NAVIGATION_FROM_SAME_APP, true);
            editor.commit();
            AuthProxy.clientLogger.logDebug("Showing cert prompt. Set variable: "+ NAVIGATION_FROM_SAME_APP + " in shared preferences.");
        
    		KeyChain.choosePrivateKeyAlias(_containerActivity, new KeyChainAliasCallback() {
            	
    		    @Override
    		    public void alias(String alias)
    		    {
    		        // Runs on another thread; the lock taken here is this instance's monitor, the
    		        // same one the waiting thread uses, and wait() releases only that monitor
    		        // while the class lock stays held.
    		        _tempAliasForDialog = alias;
    		        _notified = true;
    		        
    		        // Wake up the waiting thread
    		        synchronized(SystemKeyManager.this) {
    		        	SystemKeyManager.this.notifyAll();
    		        }
    		    }
    		}, keyTypes, issuers, host, port, alias);

    		// Wait until the user has picked an alias
    		try
    		{
        		synchronized (this) {
        			// Looping on the flag covers spurious wake-ups and a callback that fires
        			// before wait() starts, in which case the flag is already true and no wait
        			// happens.
        			while (!_notified) {
        				wait();
        			}   
        		}
    		}
    		catch (InterruptedException ie)
    		{
    			// After an interrupt, execution continues with whatever _tempAliasForDialog holds
    			// at that moment, and that value is stored and returned.
    			AuthProxy.clientLogger.logError("InteruptedException: " + ie.toString());
    		}
    		
    		// A null alias is stored too, so later calls without a configured alias return null
    		// for this host:port until removeStoredAlias clears it.
    		s_aliases.put(_hostAndPort, _tempAliasForDialog);
    		
    		return _tempAliasForDialog;
    	}
    }

    @Override
    public String chooseClientAlias(String[] kt, Principal[] issuers, Socket socket)
    {
        // The cert source's alias serves both as the cache check above and as the chooser's
        // preselected entry.
        return initializeKeyChain(kt, issuers, socket, CertSource.getCertAlias(_certSource));
    }

    @Override
    public String chooseServerAlias(String kt, Principal[] issuers, Socket socket)
    {
        // This manager serves only the client side of TLS, so all server-side queries return null.
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        X509Certificate[] x509Certs = null;
        try
        {
            // Both KeyChain failures result in a null chain rather than an exception.
            x509Certs = KeyChain.getCertificateChain(_containerActivity, alias);
        }
        catch (KeyChainException e)
        {
            x509Certs = null;
        }
        catch (InterruptedException e)
        {
            x509Certs = null;
        }
        
        return x509Certs;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return null;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        // Issue with Android 4.1 where getting the private key causes the app to crash
        if (android.os.Build.VERSION.RELEASE.startsWith("4.1"))
        {
            AuthProxy.clientLogger.logError("Returning null for the private key. Due to an issue with Android 4.1, getting the real private key would cause this app to crash.");
            return null;
        }
        
        PrivateKey pk = null;
        try
        {
            // Either failure is logged and yields a null key.
            pk = KeyChain.getPrivateKey(_containerActivity, alias);
        }
        catch (KeyChainException e)
        {
            AuthProxy.clientLogger.logError("KeyChainException while getting private key: " + e.toString());
            pk = null;
        }
        catch (InterruptedException e)
        {
            AuthProxy.clientLogger.logError("InteruptedException while getting private key: " + e.toString());
            pk = null;
        }
        
        return pk;
    }
}
