package com.sap.mp.cordova.plugins.storage;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.mp.cordova.plugins.storage.EncryptionHelper.DataEncryptionException;
import com.sap.mp.cordova.plugins.storage.EncryptionHelper.KeySupplier;
import com.sap.mp.cordova.plugins.storage.EncryptionHelper.KeySuppliers;
import com.sap.mp.cordova.plugins.storage.StorageDb.StorageHelper;
import com.sap.smp.client.supportability.ClientLogger;

import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncryptedStorage extends SMPBasePlugin {
    /**
     * These numeric codes are what the JavaScript side receives as the error value. Changing a
     * number changes the contract with callers.
     */
    static final int ERROR_UNKNOWN = 0;
    static final int ERROR_JSON = 1;
    static final int ERROR_BAD_PASSWORD = 2;
    static final int ERROR_GREATER_THAN_MAXIMUM_SIZE = 3;
    static final int ERROR_DATAVAULT_LOCKED = 4;
    /**
     * No code 5 is defined here; 6 follows 4.
     */
    static final int ERROR_DATAVAULT_NOT_ACCESSIBLE = 6;
    static final int ERROR_FILE_DOES_NOT_EXISTS = 7;
    static final int ERROR_WRITE_TO_FILE_FAILED = 8;
    public static final String LOGGER_TAG = "SMP_ENCRYPTED_STORAGE";

	private static final String ACTION_LENGTH = "length";
	private static final String ACTION_KEY = "key";
	private static final String ACTION_GET_ITEM = "getItem";
	private static final String ACTION_SET_ITEM = "setItem";
	private static final String ACTION_REMOVE_ITEM = "removeItem";
	private static final String ACTION_CLEAR = "clear";
	private static final String ACTION_DELETE_STORE = "deleteStore";
	private static final String ACTION_ENCRYPT_FILE = "encryptFile";
	private static final String ACTION_DECRYPT_FILE = "decryptFile";
	private static final String ACTION_ENCRYPT_FILE_WITH_PASSWORD = "encryptFileWithPassword";
	private static final String ACTION_DECRYPT_FILE_WITH_PASSWORD = "decryptFileWithPassword";

	/**
	 * The logger is static so the static *Native methods can log. It stays null until initialize
	 * runs, so those methods need a plugin instance initialized first.
	 */
	static ClientLogger clientLogger = null;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);

	}

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		if (actionRecognized(action)) {
			// Store and file work runs off the calling thread, so a slow or locked data vault does
			// not block the WebView.
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					if (action.equals(ACTION_LENGTH)) {
						length(args, callbackContext);
					} else if (action.equals(ACTION_KEY)) {
						key(args, callbackContext);
					} else if (action.equals(ACTION_GET_ITEM)) {
						getItem(args, callbackContext);
					} else if (action.equals(ACTION_SET_ITEM)) {
						setItem(args, callbackContext);
					} else if (action.equals(ACTION_REMOVE_ITEM)) {
						removeItem(args, callbackContext);
					} else if (action.equals(ACTION_CLEAR)) {
						clear(args, callbackContext);
					} else if (action.equals(ACTION_DELETE_STORE)) {
						deleteStore(args, callbackContext);
					} else if (action.equals(ACTION_ENCRYPT_FILE)) {
						encryptFile(args, callbackContext);
					} else if (action.equals(ACTION_DECRYPT_FILE)) {
						decryptFile(args, callbackContext);
					} else if (action.equals(ACTION_ENCRYPT_FILE_WITH_PASSWORD)) {
						encryptFileWithPassword(args, callbackContext);
					} else if (action.equals(ACTION_DECRYPT_FILE_WITH_PASSWORD)) {
						decryptFileWithPassword(args, callbackContext);
					}
				}
			});

			// Returning true only means the action was accepted. The result or error reaches the
			// caller later through callbackContext, from a pool thread.
			return true;
		} else {
			return false;
		}

	}

	/**
	 * This list must name exactly the actions dispatched in execute's run(). An action listed here
	 * but not dispatched there returns true and its callback never fires. One dispatched there but
	 * not listed here is rejected.
	 */
	private boolean actionRecognized(String action) {
		if (action.equals(ACTION_LENGTH)) {
			return true;
		} else if (action.equals(ACTION_KEY)) {
			return true;
		} else if (action.equals(ACTION_GET_ITEM)) {
			return true;
		} else if (action.equals(ACTION_SET_ITEM)) {
			return true;
		} else if (action.equals(ACTION_REMOVE_ITEM)) {
			return true;
		} else if (action.equals(ACTION_CLEAR)) {
			return true;
		} else if (action.equals(ACTION_DELETE_STORE)) {
			return true;
		} else if (action.equals(ACTION_ENCRYPT_FILE)) {
			return true;
		} else if (action.equals(ACTION_DECRYPT_FILE)) {
			return true;
		} else if (action.equals(ACTION_ENCRYPT_FILE_WITH_PASSWORD)) {
			return true;
		} else if (action.equals(ACTION_DECRYPT_FILE_WITH_PASSWORD)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The number of keys stored in the storage.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void length(JSONArray args, CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			// isNull is also true when the index is past the end of the array, so an omitted
			// trailing password is treated as null.
			String storagePassword = args.isNull(1) ? null : args.getString(1);
			// Work runs on several pool threads, so each store access is serialized on the plugin
			// instance. Every method touching StorageDb takes the same lock.
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				int storeLength = storage.length(storageName, storagePassword);
				callbackContext.success(storeLength);
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}

	}

	/**
	 * When passed a number n, this method will return the name of the nth key in the storage.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void key(JSONArray args, CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			// Argument order differs per action. For key, getItem and removeItem the password is
			// at index 2. For setItem it is at index 3, and for length and deleteStore at index 1.
			String storagePassword = args.isNull(2) ? null : args.getString(2);
			int index = args.getInt(1);
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				String keyForIndex = storage.key(storageName, storagePassword,
						index);
				// org.json drops a key whose value is put as Java null. JSONObject.NULL keeps
				// "result" present, so the caller always receives {"result": null} for an absent
				// key.
				JSONObject jsonResult = new JSONObject();
				if (keyForIndex != null) {
					jsonResult.put("result", keyForIndex);
				} else {
					jsonResult.put("result", JSONObject.NULL);
				}
				callbackContext.success(jsonResult);
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}

	}

	/**
	 * When passed a key name, will return that key's value.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void getItem(JSONArray args, CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			String storagePassword = args.isNull(2) ? null : args.getString(2);
			String key = args.getString(1);
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				String value = storage.getItem(storageName, storagePassword,
						key);
				JSONObject jsonResult = new JSONObject();
				if (value != null) {
					jsonResult.put("result", value);
				} else {
					jsonResult.put("result", JSONObject.NULL);
				}
				callbackContext.success(jsonResult);
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}
	}

	/**
	 * When passed a key name and value, will add that key to the storage, or update that key's value if it already exists.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void setItem(JSONArray args, final CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			String storagePassword = args.isNull(3) ? null : args.getString(3);
			String key = args.getString(1);
			// The value may be null. It is passed to the store as null rather than as the string
			// "null".
			String value = args.isNull(2) ? null : args.getString(2);
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				int result = storage.setItem(storageName, storagePassword, key,
						value);
				// Only ERR_SUCCESS and ERR_MAX_SIZE_REACHED are told apart. Any other store result
				// becomes ERROR_UNKNOWN.
				if (result == StorageDb.ERR_SUCCESS) {
					callbackContext.success();
				} else if (result == StorageDb.ERR_MAX_SIZE_REACHED) {
					callbackContext.error(ERROR_GREATER_THAN_MAXIMUM_SIZE);
				} else {
					callbackContext.error(ERROR_UNKNOWN);
				}

			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}
	}

	/**
	 * When passed a key name, will remove that key from the storage.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void removeItem(JSONArray args, final CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			String storagePassword = args.isNull(2) ? null : args.getString(2);
			String key = args.getString(1);
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				storage.removeItem(storageName, storagePassword, key);
				callbackContext.success();
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}
	}

	/**
	 * Will clear all keys out of the storage.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void clear(JSONArray args, final CallbackContext callbackContext) {
		try {
			// Clearing takes only the storage name, and no password is read or passed.
			String storageName = args.getString(0);
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				storage.clear(storageName);
				callbackContext.success();
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}

	}

	/**
	 * Will delete the store.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void deleteStore(JSONArray args, final CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			String storagePassword = args.isNull(1) ? null : args.getString(1);
			synchronized (this) {
				StorageHelper storage = StorageDb
						.getStorage(cordova.getActivity());
				storage.deleteStore(storageName, storagePassword);
				callbackContext.success();
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_BAD_PASSWORD) {
				error(ERROR_BAD_PASSWORD, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}
	}

	/**
	 * Every error is reported as a bare integer code. Exception details go only to the log.
	 */
	private void error(int code, CallbackContext callbackContext) {
		callbackContext.error(code);
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Only the "smp-reset-data" message is handled. This reset is not taken under the instance
		// lock, and a failure is logged but not reported to any caller.
		if (id.equals("smp-reset-data")) {
			clientLogger.logDebug("reset data message received.");

			StorageHelper storageHelper = StorageDb.getStorage(cordova
					.getActivity());
			try {
				storageHelper.resetData();
			} catch (DataEncryptionException e) {
				clientLogger.logError("Exception resetting data: "
						+ e.toString());
			}
		}
		// Returns null for every message id, including the handled one.
		return null;
	}

	/**
	 * Encrypt the file provided. Returns the path to encrypted file.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void encryptFile(JSONArray args, final CallbackContext callbackContext) {
		try {
			String path = args.getString(0);
			String key = args.getString(1);
			synchronized (this) {
				// The key string is handed to EncryptionHelper as given. No storage or password
				// check happens on this path.
				callbackContext.success(EncryptionHelper.encryptFile(path, key, null));
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_FILE_NOT_FOUND) {
				error(ERROR_FILE_DOES_NOT_EXISTS, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_IO) {
				error(ERROR_WRITE_TO_FILE_FAILED, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}
	}
	
	/**
	 * Encrypt the file provided. Returns the path to encrypted file, or null on failure.
	 * @param path The path of the file to encrypt.
	 * @param key The key passed to the encryption helper.
	 */
	public static String encryptFileNative(String path, String key){
	    // This runs without the instance lock, so it is not serialized with the callback-based
	    // actions. Every DataEncryptionException is swallowed, and the caller sees only null.
	    try {
            return EncryptionHelper.encryptFile(path, key, null);
        } catch (DataEncryptionException e) {
            clientLogger.logError(e.toString());
        }
	    return null;
	}

	/**
	 * Decrypt the file provided. Returns the path to decrypted file.
	 * @param args The Json array of arguments.
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void decryptFile(JSONArray args, final CallbackContext callbackContext) {
		try {
			String path = args.getString(0);
			String key = args.getString(1);
			synchronized (this) {
			    callbackContext.success(EncryptionHelper.decryptFile(path, key, null));
			}
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.toString());
			if (e.getErrorCode() == DataEncryptionException.ERR_CODE_LOCKED) {
				error(ERROR_DATAVAULT_LOCKED, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_FILE_NOT_FOUND) {
				error(ERROR_FILE_DOES_NOT_EXISTS, callbackContext);
			} else if (e.getErrorCode() == DataEncryptionException.ERR_CODE_IO){
				error(ERROR_WRITE_TO_FILE_FAILED, callbackContext);
			} else {
				error(ERROR_UNKNOWN, callbackContext);
			}
		}
	}
	
	/**
	 * Decrypt the file provided. Returns the path to decrypted file, or null on failure.
	 * @param path The path of the file to decrypt.
	 * @param key The key passed to the encryption helper.
	 */
	public static String decryptFileNative(String path, String key){
	    // Like encryptFileNative, this is unsynchronized and returns null on any
	    // DataEncryptionException, after logging it.
	    try {
	        return EncryptionHelper.decryptFile(path, key, null);
	    } catch (DataEncryptionException e) {
            clientLogger.logError(e.toString());
        }
        return null;
	}

	/**
	 * Encrypts the file provided. Returns the path to encrypted file.
	 * The key is derived from the provided password, or from the secure store when no password is given.
	 * @param args The Json array of arguments. The first argument is the storage name. The 2nd argument is the path. 
     * The 3rd argument is the output path. The 4th argument is the password
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void encryptFileWithPassword(JSONArray args, final CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			String path = args.getString(1);
			String pathOutput = args.isNull(2)? null : args.getString(2);
			String password = args.isNull(3) ? null : args.getString(3);
			// A JSON null or missing password selects the key held in the secure store for this
			// storage name. Otherwise the key comes from the given password.
			KeySupplier ks = null;
			if (password == null) {
				ks = KeySuppliers.secureStore(storageName);
			} else {
				ks = KeySuppliers.password(storageName, password);
			}
			StorageHelper storage = StorageDb.getStorage(cordova
                    .getActivity());
			// The key supplier is verified against the store before any key is derived or file is
			// touched. A wrong password therefore fails here, without writing output.
			storage.checkPassword(storageName, ks);
			SecretKeySpec aesKey = EncryptionHelper.getNewAESKey(ks.getBytes());
			String value = null;
			// Only the file operation is serialized. The password check and key derivation above
			// run outside the lock.
			synchronized(this) {
				value = EncryptionHelper.encryptFile(path, aesKey, pathOutput);
			}
			callbackContext.success(value);
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			// Every DataEncryptionException in this method is reported as ERROR_BAD_PASSWORD. This
			// includes a failed checkPassword and any failure inside encryptFile, such as a
			// missing input file.
			clientLogger.logError(e.getMessage());
			error(ERROR_BAD_PASSWORD, callbackContext);
		}
	}
	
	/**
	 * Decrypts the file provided. Returns the path to decrypted file.
	 * The key is derived from the provided password, or from the secure store when no password is given.
	 * @param args The Json array of arguments. The first argument is the storage name. The 2nd argument is the path. 
     * The 3rd argument is the output path. The 4th argument is the password
	 * @param callbackContext The callback context for the Json Promise.
	 */
	private void decryptFileWithPassword(JSONArray args, final CallbackContext callbackContext) {
		try {
			String storageName = args.getString(0);
			String path = args.getString(1);
			String pathOutput = args.isNull(2)? null : args.getString(2);
			String password = args.isNull(3) ? null : args.getString(3);
			KeySupplier ks = null;
			if (password == null) {
				ks = KeySuppliers.secureStore(storageName);
			} else {
				ks = KeySuppliers.password(storageName, password);
			}
			StorageHelper storage = StorageDb.getStorage(cordova
                    .getActivity());
			storage.checkPassword(storageName, ks);
			SecretKeySpec aesKey = EncryptionHelper.getNewAESKey(ks.getBytes());
			String value = null;
			synchronized(this) {
				value = EncryptionHelper.decryptFile(path, aesKey, pathOutput);
			}
			callbackContext.success(value);
		} catch (JSONException e) {
			clientLogger.logError(e.toString());
			error(ERROR_JSON, callbackContext);
		} catch (DataEncryptionException e) {
			clientLogger.logError(e.getMessage());
			error(ERROR_BAD_PASSWORD, callbackContext);
		}
	}
}
