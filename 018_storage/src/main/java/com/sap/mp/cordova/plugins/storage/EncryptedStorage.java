/*
 * Exposes named key/value stores and file encryption to JavaScript as a Cordova plugin. execute
 * accepts only the action names listed in actionRecognized, then queues the work on Cordova's
 * thread pool, where run dispatches by name to one private handler. Each handler reads positional
 * arguments from the JSONArray and calls either the StorageDb storage helper or EncryptionHelper
 * inside synchronized(this). It answers once through the CallbackContext: success with the result,
 * or error with one of the integer codes below. The static clientLogger is assigned in initialize
 * and used by every handler, by onMessage and by the static native helpers.
 */
package com.sap.mp.cordova.plugins.storage;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class EncryptedStorage extends SMPBasePlugin {

	/**
	 * Integer codes sent to JavaScript as the argument of callbackContext.error; the caller
	 * matches on these numbers, so changing a value changes the JavaScript contract.
	 */
	static final int ERROR_UNKNOWN = 0;
	static final int ERROR_JSON = 1;
	static final int ERROR_BAD_PASSWORD = 2;
	static final int ERROR_GREATER_THAN_MAXIMUM_SIZE = 3;
	static final int ERROR_DATAVAULT_LOCKED = 4;
	static final int ERROR_DATAVAULT_NOT_ACCESSIBLE = 6;
	static final int ERROR_FILE_DOES_NOT_EXISTS = 7;
	static final int ERROR_WRITE_TO_FILE_FAILED = 8;

	// The tag to use when logging with the client logger
	public static final String LOGGER_TAG = "SMP_ENCRYPTED_STORAGE";

    /**	
     * Actions that can be performed on an EncryptedStorage instance.
     */
	private static final String ACTION_LENGTH 		= "length";
    private static final String ACTION_KEY          = "key";
    private static final String ACTION_GET_ITEM     = "getItem";
    private static final String ACTION_SET_ITEM     = "setItem";
    private static final String ACTION_REMOVE_ITEM  = "removeItem";
    private static final String ACTION_CLEAR		= "clear";
    private static final String ACTION_DELETE_STORE	= "deleteStore";
    private static final String ACTION_ENCRYPT_FILE	= "encryptFile";
    private static final String ACTION_DECRYPT_FILE	= "decryptFile";
   
    /**
     * Static, so the static encryptFileNative and decryptFileNative can log. It stays null until
     * initialize runs, and each initialize call overwrites it.
     */
    static ClientLogger clientLogger = null;

    /**
     * Runs PRNGFixes.apply once per plugin instance, at construction, so it happens before
     * initialize and before any action can reach EncryptionHelper.
     */
    public EncryptedStorage() {
        initializeEncryptedStorage();
	}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Assigned only after super.initialize, so the base class is set up before getLogger is
		// called.
		clientLogger = super.getLogger(LOGGER_TAG);
	}

	// Recognized actions are run on the Cordova thread pool.
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        if(!actionRecognized(action)) {
            return false;
        }

        // Work runs off the calling thread, so several actions can be in flight at once. The
        // handlers serialize their storage and file calls by locking on this plugin instance.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // This chain must match actionRecognized name for name. A name accepted there but
                // missing here returns true, yet no branch runs and the callback never fires.
                if(action.equals(ACTION_LENGTH)) {
                    length(args, callbackContext);
                } else if(action.equals(ACTION_KEY)) {
                	key(args, callbackContext);
                } else if(action.equals(ACTION_GET_ITEM)) {
                	getItem(args, callbackContext);
                } else if(action.equals(ACTION_SET_ITEM)) {
                	setItem(args, callbackContext);
                } else if(action.equals(ACTION_REMOVE_ITEM)) {
                	removeItem(args, callbackContext);
                } else if(action.equals(ACTION_CLEAR)) {
                	clear(args, callbackContext);
                } else if(action.equals(ACTION_DELETE_STORE)) {
                	deleteStore(args, callbackContext);                 	
                } else if (action.equals(ACTION_ENCRYPT_FILE)) {
                	encryptFile(args, callbackContext);
                 } else if (action.equals(ACTION_DECRYPT_FILE)) {
                	 decryptFile(args, callbackContext);	
                }
            }
        });
        return true;
	}

	private void initializeEncryptedStorage() {
		PRNGFixes.apply();
	}

	/**
	 * Plain string equality, so action names are case-sensitive. An exact match such as "getItem"
	 * is accepted, but "getitem" returns false.
	 */
	private boolean actionRecognized(final String action) {
        if(action.equals(ACTION_LENGTH)) {
            return true;
        }  
        
        if(action.equals(ACTION_KEY)) {
            return true;
        }

        if(action.equals(ACTION_GET_ITEM)) {
            return true;
        } 

        if(action.equals(ACTION_SET_ITEM)) {
            return true;
        } 

        if(action.equals(ACTION_REMOVE_ITEM)) {
            return true;
        }

        if(action.equals(ACTION_CLEAR)) {
            return true;
        }

        if(action.equals(ACTION_DELETE_STORE)) {
            return true;
        }
                
        if(action.equals(ACTION_ENCRYPT_FILE)) {
			return true;
		}
		
		if(action.equals(ACTION_DECRYPT_FILE)) {
			return true;
		}

        return false;
    }

    /**
     * Expects args [storeName] and reports the store's entry count as an integer success value. A
     * missing or non-string argument throws JSONException and ends with ERROR_JSON.
     */
    private void length(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
            // Fetching the helper and using it under the same lock keeps this call from
            // interleaving with a concurrent setItem, clear or deleteStore on this instance.
            synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                int len = storage.length(storeName);
            	callbackContext.success(len);
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	// Only a locked vault gets its own code (4). Every other DataEncryptionException code
        	// collapses to ERROR_UNKNOWN (0).
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}    
        }
    }

    /**
     * Expects args [storeName, index] and returns the key that storage.key finds at that position.
     * A non-numeric index makes getInt throw, which is reported as ERROR_JSON.
     */
    private void key(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
            int index = args.getInt(1);

            synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                String key = storage.key(storeName, index);
            	callbackContext.success(key);
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}    
        } 
    }

    /**
     * Expects args [storeName, key] and passes whatever string storage.getItem returns straight to
     * success.
     */
    private void getItem(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
            String key = args.getString(1);
            
            synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                String value = storage.getItem(storeName, key);
                callbackContext.success(value);
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}
        }
    }

    /**
     * Expects args [storeName, key, value] and stores the value under that key. The outcome comes
     * back as a StorageDb result code rather than an exception.
     */
    private void setItem(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
            String key = args.getString(1);
            // isNull is true for a JSON null and also for a missing index. So both ["s","k",null]
            // and ["s","k"] pass a Java null value to storage.setItem instead of failing with
            // ERROR_JSON.
            String value = args.isNull(2) ? null : args.getString(2);
            
            synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                int result = storage.setItem(storeName, key, value);
                // The result code maps to the callback as follows: ERR_SUCCESS gives a success
                // with no payload, ERR_MAX_SIZE_REACHED gives error 3, and any other code gives
                // error 0.
                if (result == StorageDb.ERR_SUCCESS) {
                	callbackContext.success();
                } else if (result == StorageDb.ERR_MAX_SIZE_REACHED) {
                	// value exceeds the maximum size
                	callbackContext.error(ERROR_GREATER_THAN_MAXIMUM_SIZE);
                } else {
                	callbackContext.error(ERROR_UNKNOWN);
                }
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}
        }
    }

    /**
     * Expects args [storeName, key] and reports success with no payload once storage.removeItem
     * returns.
     */
    private void removeItem(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
            String key = args.getString(1);
            
            synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                storage.removeItem(storeName, key);
                callbackContext.success();
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}    
        }
    }

    /**
     * Expects args [storeName] and empties that store through storage.clear. Only a
     * DataEncryptionException or a bad argument produces an error.
     */
    private void clear(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
        	synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                storage.clear(storeName);
                callbackContext.success();
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}    
        }
    }
    
    /**
     * Expects args [storeName] and removes the store itself through storage.deleteStore, with the
     * same error mapping as clear.
     */
    private void deleteStore(JSONArray args, CallbackContext callbackContext) {
        try {
        	String storeName = args.getString(0);
        	synchronized(this) {
                StorageDb.StorageHelper storage = StorageDb.getStorage(cordova.getActivity());
                storage.deleteStore(storeName);
                callbackContext.success();
            }
        } catch(JSONException e) {
        	clientLogger.logError(e.toString());
        	error(ERROR_JSON, callbackContext);
        } catch (EncryptionHelper.DataEncryptionException e) {
        	clientLogger.logError(e.toString());
        	if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
        		error(ERROR_DATAVAULT_LOCKED, callbackContext); 
        	} else {
        		error(ERROR_UNKNOWN, callbackContext);
        	}    
        }
    }
    
    /**
     * Shared by the handlers' catch blocks. setItem's result branch calls callbackContext.error
     * directly, which has the same effect.
     */
    private void error(int code, CallbackContext callbackContext) {
    	callbackContext.error(code);
    }
    
    /**
     * Acts only on the id "smp-reset-data" and returns null for every message. A
     * DataEncryptionException from resetData is logged and not passed on, so the sender cannot
     * tell whether the reset succeeded.
     */
    public Object onMessage(String id, Object data) {
    	if (id.equals("smp-reset-data")) {
    		clientLogger.logDebug("reset data message received.");
    		StorageDb.StorageHelper storageHelper = StorageDb.getStorage(cordova.getActivity());
    		try {
				storageHelper.resetData();
			} catch (EncryptionHelper.DataEncryptionException e) {
				clientLogger.logError("Exception resetting data: " + e.toString());
			}
    	}
    	return null;
    }
    
    /**
     * Expects args [filePath, key] and returns, as the success value, the destination path that
     * EncryptionHelper.encryptFile reports.
     */
    private void encryptFile(JSONArray args, CallbackContext callbackContext) {
    	try {
			String filePath = args.getString(0);
			String key = args.getString(1);
			synchronized(this) {
				String destinationPath = EncryptionHelper.encryptFile(filePath, key);
				callbackContext.success(destinationPath);
			}
    	} catch(JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (EncryptionHelper.DataEncryptionException e) {
			clientLogger.logError(e.toString());
			// The file operations add two mappings the storage handlers lack:
			// ERR_CODE_FILE_NOT_FOUND becomes 7 and ERR_CODE_IO becomes 8. For example, a missing
			// source file reaches JavaScript as error 7.
			if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext); 
			} else if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_FILE_NOT_FOUND) {
				error(ERROR_FILE_DOES_NOT_EXISTS, callbackContext);
			} else if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_IO) {
				error(ERROR_WRITE_TO_FILE_FAILED, callbackContext);
			} else {
				// unexpected
				error(ERROR_UNKNOWN, callbackContext);
			}
		} 
    }
    
    /**
     * Offers the same operation to Java callers with no CallbackContext. Because it is static, it
     * does not take the instance lock the plugin actions use. It logs through the static
     * clientLogger, so a plugin instance must have been initialized first.
     */
    public static String encryptFileNative(String filePath, String key) {
		try {
			return EncryptionHelper.encryptFile(filePath, key);
		} catch (EncryptionHelper.DataEncryptionException e) {
			// note: unable to communicate failure / error,
			// therefore, return null (failure) but do log the error.
			clientLogger.logError(e.toString());
			return null; 
		} 
    }
    
    /**
     * Mirrors encryptFile: it expects args [filePath, key], returns the path from
     * EncryptionHelper.decryptFile, and uses the same error mapping.
     */
    private void decryptFile(JSONArray args, CallbackContext callbackContext) {
    	try {
			String filePath = args.getString(0);
			String key = args.getString(1);
			synchronized(this) {
				String destinationPath = EncryptionHelper.decryptFile(filePath, key);
				callbackContext.success(destinationPath);
			}
    	} catch(JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (EncryptionHelper.DataEncryptionException e) {
			clientLogger.logError(e.toString());
			// ERR_CODE_LOCKED is tested first; the file-not-found and IO codes map to 7 and 8, and
			// anything else falls through to 0.
			if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext); 
			} else if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_FILE_NOT_FOUND) {
				error(ERROR_FILE_DOES_NOT_EXISTS, callbackContext);
			} else if (e.getErrorCode() == EncryptionHelper.DataEncryptionException.ERR_CODE_IO) {
				error(ERROR_WRITE_TO_FILE_FAILED, callbackContext);
			} else {
				// unexpected
				error(ERROR_UNKNOWN, callbackContext);
			}
		} 
    }
    
    /**
     * The static decryption counterpart of encryptFileNative: it takes no lock, returns null on
     * any DataEncryptionException, and depends on clientLogger having been set by initialize.
     */
    public static String decryptFileNative(String filePath, String key) {
		try {
			return EncryptionHelper.decryptFile(filePath, key);
		} catch (EncryptionHelper.DataEncryptionException e) {
			// note: unable to communicate failure / error,
			// therefore, return null (failure) but do log the error.
			clientLogger.logError(e.toString());
			return null; 
		} 
    }
}
