/*
 * Supplies the client certificate for TLS from a PKCS#12 file. The static loadCertificates opens
 * the file, retrying under an sdcard prefix when the path is not found, and loads it into a
 * KeyStore. It then returns the first X509KeyManager of a default KeyManagerFactory initialized
 * with the same password. The constructor wraps that manager together with a CertSource: if the
 * source names an alias, that alias must have a private key, and chooseClientAlias returns it on
 * every handshake. Chain, key and client-alias lookups go to the wrapped manager; both server-side
 * methods return null, so this class serves only the client side.
 */
package com.sap.mp.cordova.plugins.authProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

class FileKeyManager implements X509KeyManager {
	
    /* Private members */
    private X509KeyManager _keyManager = null;
    /**
     * _certSource is read on each chooseClientAlias call, so its alias decides every client-side
     * choice; both fields are set once in the constructor.
     */
    private CertSource _certSource = null;
    
    FileKeyManager(X509KeyManager keyManager, CertSource certSource) throws AuthProxyException {
    	
		_keyManager = keyManager;
		_certSource = certSource;

		// _keyManager must already be assigned here because getPrivateKey delegates to it. A null
		// alias skips the check and leaves alias selection to the wrapped manager.
		String alias = CertSource.getCertAlias(_certSource);
		if (alias != null) {
			PrivateKey key = getPrivateKey(alias);
			if (key == null) {
				AuthProxy.clientLogger.logWarning(
						"Attempted to use certificate from keystore, but "
								+ alias + " is not in the keystore.");
				// Failing in the constructor reports a missing alias when the key manager is
				// built, before any handshake can call chooseClientAlias on it.
				throw new AuthProxyException(Consts.ERR_CERT_ALIAS_NOT_FOUND,
						String.format(Consts.ERR_MSG_CERT_ALIAS_NOT_FOUND,
								alias));
			}
		}
	}
    
    /**
     * Errors map to AuthProxyException codes. A file missing at both paths gives
     * ERR_CERT_FILE_NOT_EXIST. A CertificateException or IOException from KeyStore.load, which
     * includes a wrong password, gives ERR_CERT_INVALID_FILE_FORMAT. Any other
     * GeneralSecurityException gives ERR_UNKNOWN. The method returns null only if the factory
     * yields no X509KeyManager.
     */
    static X509KeyManager loadCertificates(String filepath, String password) throws AuthProxyException {
		
    	AuthProxy.clientLogger.logDebug("Loading certificate from file with path: " + filepath);
    	
		try {

			// Set up a KeyStore for the generic key with the given file and
			// password
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			char[] pwd = null;


			// A null password becomes an empty array, so KeyStore.load and KeyManagerFactory.init
			// below both receive the same non-null value.
			if (password == null) {
				pwd = new char[0];
			} else {
				pwd = password.toCharArray();
			}

			// Open the file specified
	        FileInputStream fileInputStream = null;
	        try {
	        	
	        	// First, try to load the certificate from the given path.
	        	fileInputStream = new FileInputStream(new File(filepath));
	        	keyStore.load(fileInputStream, pwd);
	        }

        	// Couldn't locate the file.  Let's try to locate it on the SD card.
	        catch (FileNotFoundException fnfe) {
	        	
	        	// The prefix is prepended as is, so certs/client.p12 is retried as
	        	// mnt/sdcard/certs/client.p12, a path that File resolves against the process
	        	// working directory.
	        	String sDCardFilepath = "mnt/sdcard/" + filepath;
	        	AuthProxy.clientLogger.logDebug("Certificate not found, trying path: " + sDCardFilepath);
	        	
	        	// Now, try to load the certificate on the SD card.
	        	FileInputStream fileInputStreamSDCard = null;
	        	try {
		        	fileInputStreamSDCard = new FileInputStream(new File(sDCardFilepath));
		        	keyStore.load(fileInputStreamSDCard, pwd);
	        	}
	        	
	        	// Certificate not in the specified location.  Throw an authentication exception.
	        	catch (FileNotFoundException fnfe2) {
		    		AuthProxy.clientLogger.logError("Attempted to use certificate from file, but file does not exist.");  
	    			// The message names the path as given, not the sdcard path that was also
	    			// tried.
	    			throw new AuthProxyException(Consts.ERR_CERT_FILE_NOT_EXIST, String.format(Consts.ERR_MSG_CERT_FILE_NOT_EXIST, filepath), fnfe2);
	        	} 
	        	
	        	// Incorrect file format.  Throw an authentication exception.
		        catch (CertificateException ce) {
		    		AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");  
	    			throw new AuthProxyException(Consts.ERR_CERT_INVALID_FILE_FORMAT, Consts.ERR_MSG_CERT_INVALID_FILE_FORMAT, ce);
		        } 
		        catch (IOException ioe) {
		    		AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");  
	    			throw new AuthProxyException(Consts.ERR_CERT_INVALID_FILE_FORMAT, Consts.ERR_MSG_CERT_INVALID_FILE_FORMAT, ioe);
		        } 
	        	
	        	// Close the input file stream.
	        	finally {
    	        	// Only the fallback stream is closed here. The first stream is closed by the
    	        	// outer finally, where it is still null if its open failed.
    	        	if (null != fileInputStreamSDCard) {
    	        		try {
    						fileInputStreamSDCard.close();
    					} 
    	        		catch (IOException e) {
    	        			AuthProxy.clientLogger.logError("IOException while closing FileInputStream (SD card): " + e.getLocalizedMessage());
    					}
    	        	}
	        	}
	        		        	
	        } 
	        
        	// Incorrect file format.  Throw an authentication exception.
	        catch (CertificateException ce) {
	    		// These clauses handle load failures on the first path only; an AuthProxyException
	    		// thrown inside the catch block above is not caught by sibling clauses of the same
	    		// try.
	    		AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");  
    			throw new AuthProxyException(Consts.ERR_CERT_INVALID_FILE_FORMAT, Consts.ERR_MSG_CERT_INVALID_FILE_FORMAT, ce);
	        } 
	        catch (IOException ioe) {
	    		AuthProxy.clientLogger.logError("Attempted to use certificate from file, but format of file is invalid.");  
    			throw new AuthProxyException(Consts.ERR_CERT_INVALID_FILE_FORMAT, Consts.ERR_MSG_CERT_INVALID_FILE_FORMAT, ioe);
	        } 

        	// Close the input file stream.
	        finally {
	        	if (null != fileInputStream) {
	        		try {
						fileInputStream.close();
					} 
	        		catch (IOException e) {
	        			AuthProxy.clientLogger.logError("IOException while closing FileInputStream: " + e.getLocalizedMessage());
					}
	        	}
	        }

			// Init the certificate and key factory
			KeyManagerFactory oKMF = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The keystore password also serves as the private key password, so a key protected by
			// a different password fails here with UnrecoverableKeyException, which is reported as
			// ERR_UNKNOWN.
			oKMF.init(keyStore, pwd);

			// The first X509KeyManager found is returned; when there is none, the loop falls
			// through to return null.
			for (KeyManager oKM : oKMF.getKeyManagers()) {
				if (oKM instanceof X509KeyManager) {
					return (X509KeyManager) oKM;
				}
			}
			
		} 
		catch (GeneralSecurityException gse) {
			AuthProxy.clientLogger.logError("GeneralSecurityException while loading certificates: " + gse.toString());
			throw new AuthProxyException(Consts.ERR_UNKNOWN, String.format(Consts.ERR_MSG_UNKNOWN, gse.getLocalizedMessage()), gse);
		}
		
		return null;
	}

    /**
     * A configured alias is returned regardless of the key types or issuers the server asks for;
     * only when there is no alias does the wrapped manager choose.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
    	
    	// If the cert alias is set, return it.
		String alias = CertSource.getCertAlias(_certSource);
		if (alias != null) {
			return alias;
		}

		// Don't do alias chooser, let the base key manager do it.
		else {
			return _keyManager.chooseClientAlias(keyType, issuers, socket);
		}
    }
    
    /**
     * Returns null, so this key manager never supplies a server certificate.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }
    
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return _keyManager.getCertificateChain(alias);
    }
    
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return _keyManager.getClientAliases(keyType, issuers);
	}
	
	/**
	 * Returns null for the same reason as chooseServerAlias.
	 */
	@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return null;
		}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return _keyManager.getPrivateKey(alias);
	}
}
