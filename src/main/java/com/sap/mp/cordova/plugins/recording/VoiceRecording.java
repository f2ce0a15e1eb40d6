/*
 * Exposes audio recording and playback to the JavaScript layer as a Cordova plugin, running each
 * named action on the Cordova thread pool against one shared AudioRecorder and answering with JSON
 * results. Initialization checks storage and microphone permissions, prepares a folder under the
 * app's internal files directory, builds the recorder and keeps the init callback open. Later
 * asynchronous events (max length exceeded, playback stopped, closed, interrupted) are sent
 * through that kept callback. Missing permissions are requested under a fresh sequence number
 * stored with the pending call, and onRequestPermissionResult replays that call once everything is
 * granted. The recorder is released on app pause, close and dialog close; most actions then answer
 * "invalid" until init runs again.
 */
package com.sap.mp.cordova.plugins.recording;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * audioRecorder, initCallbackContext and clientLogger are static, so every instance of the plugin
 * shares a single recorder and a single event channel.
 */
public class VoiceRecording extends SMPBasePlugin {
	
	public static final String LOGGER_TAG = "SMP_VOICE_RECORDING";
	/**
	 * Name of the subfolder under the app's internal files directory; jsInitRecorder creates it
	 * and removeAllFiles deletes it with its contents.
	 */
	public static final String FILE_DIRECTORY = "VoiceRecordingPluginData";

	/**
	 * Numeric value put in the "code" field by createErrorObject when no SHA256 digest can be
	 * obtained.
	 */
	private static final int ERROR_NO_ALGORITHM_AVAILABLE = 1;
	
	/**
	 * Set in initialize; static so the static createErrorObject can log through it.
	 */
	static ClientLogger clientLogger = null;
	private static AudioRecorder audioRecorder = null;
	/**
	 * Cached after the first successful init so later inits skip the exists/mkdir check;
	 * removeAllFiles sets it back to null, so the next init creates the folder again.
	 */
	private File directory;
	
	/**
	 * Callback of the last successful init, kept open with keepCallback; the record and play
	 * listeners push events through it, and close or closeDialog send its final result with
	 * keepCallback false.
	 */
	private static CallbackContext initCallbackContext = null;
	
	/**
	 * Stored in PermissionResultWrapper to tell onRequestPermissionResult which call to replay and
	 * which "extra" to report on denial; Android itself receives the sequence number, not these
	 * codes.
	 */
	private final int STORAGE_REQ_CODE = 1;
	private final int MIC_REQ_CODE = 2;
	private final int INIT_REQ_CODE = 3;
	private final int RESET_REQ_CODE = 4;

	private Context context;

	/**
	 * Source of request numbers for cordova.requestPermissions; incrementAndGet makes the first
	 * one 1, and each request gets a new value.
	 */
	private AtomicInteger pendingPermissionSequence = new AtomicInteger();
	/**
	 * Maps a sequence number to the call waiting on it; onRequestPermissionResult removes the
	 * entry, so a number that is not in the map is ignored.
	 */
	private ConcurrentHashMap<Integer, PermissionResultWrapper> pendingPermissions =
      new ConcurrentHashMap<Integer, PermissionResultWrapper>();

    /**
     * Captures what is needed to replay a call after the permission prompt; the constructors
     * chain, and a reset uses only the request code, leaving args, ctx and callbackContext null.
     */
    private class PermissionResultWrapper {
		private int requestCode;
		private JSONArray args;
		private Context ctx;
		private CallbackContext callbackContext;

		public PermissionResultWrapper(int requestCode) {
			this.requestCode = requestCode;
		}

		public PermissionResultWrapper(int requestCode, JSONArray args, CallbackContext callbackContext) {
			this(requestCode);
			this.args = args;
			this.callbackContext = callbackContext;
		}

		public PermissionResultWrapper(int requestCode, JSONArray args, Context ctx, CallbackContext callbackContext) {
			this(requestCode, args, callbackContext);
			this.ctx = ctx;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public JSONArray getArgs() {
			return args;
		}

		public Context getCtx() {
			return ctx;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		clientLogger = super.getLogger(LOGGER_TAG);
		// The application context is stored once; execute passes it on as ctx, and it is used for
		// the files directory and for onSuspend.
		context = this.cordova.getActivity().getApplicationContext();
	}

	public void onRequestPermissionResult(int sequence, String[] permissions, int[] grantResults) throws JSONException
	{
		// Removing rather than reading makes each sequence number handled at most once.
		final PermissionResultWrapper wrapper = pendingPermissions.remove(sequence);
		// if my class didn't generate the sequence number, ignore the result
		// it might belong to some other plugin.
		if (wrapper == null) {
		  return;
		}

		final int requestCode = wrapper.getRequestCode();

		// One denied permission fails the whole request. A reset request has no callback context
		// (it uses the one-argument constructor), so a denial there only keeps the files.
		for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED)
            {
                if (wrapper.getCallbackContext() != null) {
                    signalPermissionDenied(requestCode, wrapper.getCallbackContext());
                }
                return;
            }
        }

		// Everything granted: a reset deletes the files now, a microphone request reruns
		// jsStartRecord, and a storage or init request reruns jsInitRecorder with the saved args,
		// context and callback, which checks the permissions again.
		if (requestCode == RESET_REQ_CODE) {
			removeAllFiles();
		}
		else if (requestCode == MIC_REQ_CODE){
    		// retry start record with permissions granted
    		jsStartRecord(wrapper.getCallbackContext());
		}

		else if (requestCode == STORAGE_REQ_CODE || requestCode == INIT_REQ_CODE ){
    		// retry init recorder with permissions granted    		
    		jsInitRecorder(wrapper.getArgs(), wrapper.getCtx(), wrapper.getCallbackContext());
		}
	}

	@Override
    public void onPause(boolean multitasking)
    {
        super.onPause(multitasking);
		// suspend and release the recorder when the app is paused
        if (audioRecorder != null)
        {
            // Clearing the field makes later actions answer "invalid" until JS calls init again;
            // unlike closeDialog, no event goes to the init callback here.
            audioRecorder.onSuspend(context);
            audioRecorder = null;
        }
    }

	/*
		removes the stored recordings when app data is reset
	*/
	@Override
	public Object onMessage(String id, Object data) {
		// Any other message id falls through; the method returns null for every message.
		if (id.equals("smp-reset-data") ) {
			// Only storage permissions are checked here, since deleting files needs no microphone.
			final ArrayList<String> needPermissions = new ArrayList<String>();
			if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			
			if (needPermissions.size() == 0) {
				// storage permissions are available
				removeAllFiles();
			}
			else {
				// Same request pattern as jsInitRecorder, but the wrapper holds only
				// RESET_REQ_CODE, so a denial is not reported anywhere.
				int sequence = pendingPermissionSequence.incrementAndGet();
				String[] needPermissionsArray = new String[needPermissions.size()];
				for (int i = 0; i < needPermissions.size(); i++){
					needPermissionsArray[i] = needPermissions.get(i);
				}

				pendingPermissions.put(sequence, new PermissionResultWrapper(RESET_REQ_CODE));
				cordova.requestPermissions(this,
						sequence,
						needPermissionsArray);
			}
		}
		
		return null;
	}
	
	
	private void removeAllFiles(){
		// Builds the same path as jsInitRecorder; afterwards directory is null, so the next init
		// goes through exists/mkdir again and recreates the folder.
		String path = context.getFilesDir().getAbsolutePath() + "/" + FILE_DIRECTORY;
		directory = new File(path);
		if (directory.exists()){
			removeAllFilesRecursion(directory);
		}
		directory = null;
	}
	
	private void removeAllFilesRecursion(File fileOrDirectory) {
		// Depth first: the children are deleted before their parent, because File.delete does not
		// remove a directory that still has entries.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				removeAllFilesRecursion(child);
			}
		}

		fileOrDirectory.delete();
	}
	
	
	/**
	 * Builds {"code":"permission_denied","extra":...}, with extra chosen by request code; an init
	 * denial always yields "storage_and_microphone", even when only the microphone was missing. If
	 * the JSON fails, the bare string is sent instead.
	 */
	private void signalPermissionDenied(int type, CallbackContext callbackContext) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", "permission_denied");
			switch (type) {
			case STORAGE_REQ_CODE:
				error.put("extra", "storage");
				break;
			case MIC_REQ_CODE:
				error.put("extra", "microphone");
				break;
			case INIT_REQ_CODE:
				error.put("extra", "storage_and_microphone");
				break;
			default:
				error.put("extra", "unrecognized");
				break;
			}
		} catch (JSONException e){
			callbackContext.error("permission_denied");
			return;
		}

		callbackContext.error(error);
	}
	
	/**
	 * Needs all three permissions at once; on success it replaces the static recorder and init
	 * callback, otherwise it stores the call and asks for only the permissions still missing.
	 */
	private void jsInitRecorder(JSONArray args, Context ctx, final CallbackContext callbackContext){
		// need to query permissions
		final ArrayList<String> needPermissions = new ArrayList<String>();
		
		if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		
		if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
			needPermissions.add(Manifest.permission.RECORD_AUDIO);
		}
		
		if (needPermissions.size() == 0) {
			// storage and mic permissions are available
			try {
				//prepare the file directory. if it doesn't exists - create it
				if (directory == null){
					// Example: a files directory of /data/app/files gives
					// /data/app/files/VoiceRecordingPluginData.
					String path = context.getFilesDir().getAbsolutePath() + "/" + FILE_DIRECTORY;
					directory = new File(path);
					boolean success = directory.exists();
					if (!directory.exists()){
						success = directory.mkdir();
					}
					// Resetting to null makes the next init try to create the folder again instead
					// of using a failed path.
					if (!success){ //if creation failed, set the directory to null.
						directory = null;
						callbackContext.error("file_system");
						return;
					}
				}
				// The constructor reads its settings from args; the exceptions it throws are
				// caught below, and each one becomes "init failed".
				audioRecorder = new AudioRecorder(clientLogger,args, ctx);
				// Stored before any reply, so listener events from this recorder reach this
				// callback.
				initCallbackContext = callbackContext;
				JSONObject result = new JSONObject();
				try {
					result.put("event", "initOK");
					// The first event on the kept channel, for example
					// {"event":"initOK","newState":...,"filePath":...,"duration":...}.
					result.put("newState", audioRecorder.getState());
					result.put("filePath", audioRecorder.getFilePath());
					result.put("duration", audioRecorder.getRecordDuration());
				} catch (JSONException e) {
					clientLogger.logError("initOK json error", e);
				}
				
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				// Keeping the callback lets the same JS success handler receive every later event
				// for this recorder.
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				clientLogger.logError("init failed", e);
				callbackContext.error("init failed");
			} catch (IllegalArgumentException e) {
				clientLogger.logError("init failed", e);
				callbackContext.error("init failed");
			} catch (IllegalStateException e) {
				clientLogger.logError("init failed", e);
				callbackContext.error("init failed");
			} catch (SecurityException e) {
				clientLogger.logError("init failed", e);
				callbackContext.error("init failed");
			} catch (IOException e) {
				clientLogger.logError("init failed", e);
				callbackContext.error("init failed");
			}
		}
		else {
			// need to request the missing permissions
			int sequence = pendingPermissionSequence.incrementAndGet();
			String[] needPermissionsArray = new String[needPermissions.size()];
			for (int i = 0; i < needPermissions.size(); i++){
				needPermissionsArray[i] = needPermissions.get(i);
			}

			// INIT_REQ_CODE plus the original args, ctx and callback, so the granted result can
			// rerun this method unchanged.
			pendingPermissions.put(sequence, new PermissionResultWrapper(INIT_REQ_CODE, args, ctx, callbackContext));
			cordova.requestPermissions(this,
                                         sequence,
										 needPermissionsArray);
		}
	}
	
	
	
	/**
	 * Assumes init has succeeded; execute answers "invalid" instead of calling this when there is
	 * no recorder.
	 */
	private void jsStartRecord(final CallbackContext callbackContext){
		try {
			// The listener fires later from the recorder and reports through initCallbackContext,
			// because the startRecord callback has already had its single result.
			String newState = audioRecorder.startRecord(new AudioRecorder.MaxLengthExceededListener() {
				@Override
				public void maxLengthExceeded(String newState) {
					JSONObject result = new JSONObject();
					try {
						result.put("event", "maxLengthExceeded");
						result.put("duration", audioRecorder.getRecordDuration());
						result.put("newState", audioRecorder.getState());
					} catch (JSONException e) {
						clientLogger.logError("maxLengthExceeded json error", e);
					}

					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
					pluginResult.setKeepCallback(true);
					initCallbackContext.sendPluginResult(pluginResult);
				}
			});

			JSONObject result = new JSONObject();
			try {
				// The immediate reply uses "state", while events on the init channel use
				// "newState".
				result.put("state", newState);
				result.put("duration", audioRecorder.getRecordDuration());
			} catch (JSONException e) {
				clientLogger.logError("initOK json error", e);
			}

			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
			callbackContext.sendPluginResult(pluginResult);
		} catch (IOException e) {
			clientLogger.logError("startRecord() failed", e);
			callbackContext.error("startRecord() failed");
		} catch (IllegalStateException e) {
			// The message "muted", compared ignoring case, is passed to JS as the error text;
			// every other message becomes "startRecord() failed".
			if (e.getMessage().equalsIgnoreCase("muted")) {
				clientLogger.logError("microphone muted", e);
				callbackContext.error(e.getMessage());
			}
			else {
				clientLogger.logError("startRecord() failed", e);
				callbackContext.error("startRecord() failed");
			}
		}
	}

	/**
	 * Maps the action strings sent from JS to constants; toString returns the exact string that
	 * recognizeAction compares against.
	 */
	private enum ActionEnum {
		GET_KEY("getEncryptionKeyAsString"),
		INIT_RECORDER("initAudioRecorder"),
		START_RECORD("startRecord"),
		START_PLAY("startPlay"),
		PAUSE("pause"),
		SEEK_PLAY("seekPlay"),
		CLOSE("close"),
		CLOSE_DIALOG("closeDialog"),
		GET_PLAY_POSITION("getPlayPosition"),
		GET_RECORD_DURATION("getRecordDuration"),
		GET_STATE("getState");

		private final String action;

		ActionEnum(String action) {
			this.action = action;
		}

		@Override
		public String toString() {
			return action;
		}
	}

	@Override
	public boolean execute(String actionString, final JSONArray args,final CallbackContext callbackContext) throws JSONException {
		// Returning false tells Cordova that this plugin does not handle the action.
		final ActionEnum action = recognizeAction(actionString);

		if (action == null) {
			return false;
		}

		final Context ctx = this.context;
		// Each action runs on a pool thread and execute returns true at once; results reach JS
		// later through callbackContext. Calls may overlap and share the static recorder.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Only these actions work without a recorder: before init, after close or a pause
				// of the app, the others answer "invalid".
				if (audioRecorder == null && action != ActionEnum.GET_KEY && action != ActionEnum.INIT_RECORDER && action != ActionEnum.CLOSE_DIALOG) {
					callbackContext.error("invalid");
					return;
				}
		        switch (action) {
			        case GET_KEY:
			        	getEncryptionKeyAsString(args, callbackContext);
			        	break;
					case INIT_RECORDER:
						jsInitRecorder(args, ctx, callbackContext);
						break;
					case GET_STATE:{
						String state = audioRecorder.getState();
						callbackContext.success(state);
						break;
					}
					case GET_PLAY_POSITION:
						long position = 0L;
						try {
							position = audioRecorder.getPlayPosition();
							// The cast keeps only the low 32 bits, so a value above
							// Integer.MAX_VALUE would wrap to a negative number.
							callbackContext.success((int)position);
						} catch (IllegalStateException e) {
							clientLogger.logError("getPlayPosition failed", e);
							callbackContext.error("getPlayPosition failed");
						}
						break;
					case GET_RECORD_DURATION:
						long duration = 0L;
						try {
							duration = audioRecorder.getRecordDuration();

							callbackContext.success((int)duration);
						} catch (IllegalStateException e) {
							clientLogger.logError("getRecordDuration failed", e);
							callbackContext.error("getRecordDuration failed");
						}
						break;
					case START_RECORD:
						jsStartRecord(callbackContext);
						break;
					case START_PLAY:
						try {
							// Mirrors startRecord: the immediate reply goes to this callback, and
							// the later "playStopped" event goes to the init channel with the
							// callback kept open.
							String newState = audioRecorder.startPlay(new AudioRecorder.PlayCompletionListener() {
								
								@Override
								public void finished(String newState) {
									JSONObject result = new JSONObject();
									try {
										result.put("event", "playStopped");
										result.put("duration",audioRecorder.getRecordDuration());
										result.put("newState", audioRecorder.getState());
									} catch (JSONException e) {
										clientLogger.logError("playStopped json error", e);
									}
									
									PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
									pluginResult.setKeepCallback(true);
									initCallbackContext.sendPluginResult(pluginResult);
								}
							});
							JSONObject result = new JSONObject();
							try {
								result.put("state", newState);
								result.put("duration",audioRecorder.getRecordDuration());
							} catch (JSONException e) {
								clientLogger.logError("initOK json error", e);
							}
							
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
							callbackContext.sendPluginResult(pluginResult);
						} catch (IllegalStateException e) {
							clientLogger.logError("startPlay Failed", e);
							callbackContext.error("startPlay Failed");
						} catch (SecurityException e) {
							clientLogger.logError("startPlay Failed", e);
							callbackContext.error("startPlay Failed");
						} catch (IOException e) {
							clientLogger.logError("startPlay Failed", e);
							callbackContext.error("startPlay Failed");
						} catch (IllegalArgumentException e) {
							clientLogger.logError("startPlay Failed", e);
							callbackContext.error("startPlay Failed");
						}
						break;
					case PAUSE:
						try {
							String newState = audioRecorder.pause();
							JSONObject result = new JSONObject();
							try {
								result.put("state", newState);
								// Unlike the other actions, pause reports getPauseTime as
								// "duration" instead of the record duration.
								result.put("duration",audioRecorder.getPauseTime());
							} catch (JSONException e) {
								clientLogger.logError("initOK json error", e);
							}
							
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
							callbackContext.sendPluginResult(pluginResult);							
						} catch (IllegalStateException e) {
							clientLogger.logError("invalid", e);
							callbackContext.error("invalid");
						} catch (IOException e) {
							clientLogger.logError("pause failed", e);
							callbackContext.error("pause failed");
						}
						break;
					case SEEK_PLAY:
						try {
							// The seek target comes from args; a JSONException while reading it is
							// reported as "seek failed" rather than "invalid".
							String newState = audioRecorder.seekPlay(args);
							JSONObject result = new JSONObject();
							try {
								result.put("state", newState);
								result.put("duration",audioRecorder.getRecordDuration());
							} catch (JSONException e) {
								clientLogger.logError("initOK json error", e);
							}
							
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
							callbackContext.sendPluginResult(pluginResult);							
						} catch (IllegalStateException e) {
							clientLogger.logError("invalid", e);
							callbackContext.error("invalid");
						} catch (JSONException e) {
							clientLogger.logError("seek failed", e);
							callbackContext.error("seek failed");
						}
						break;
					case CLOSE:
						try {
							// Sends two results: newState, changed and duration to this caller,
							// then a "closed" event that ends the init channel. The getters run
							// before the recorder is cleared at the end.
							String newState = audioRecorder.close();
							JSONObject resultClose = new JSONObject();
							try {
								resultClose.put("newState", newState);
								resultClose.put("changed", audioRecorder.isChanged());
								resultClose.put("duration", audioRecorder.getRecordDuration());
							} catch (JSONException e) {
								clientLogger.logError("close json error", e);
							}

							PluginResult pluginResultClose = new PluginResult(PluginResult.Status.OK, resultClose);
							pluginResultClose.setKeepCallback(false);
							callbackContext.sendPluginResult(pluginResultClose);
							
							JSONObject result = new JSONObject();
							try {
								result.put("event", "closed");
								result.put("newState", audioRecorder.getState());
							} catch (JSONException e) {
								clientLogger.logError("close json error", e);
							}
							
							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
							pluginResult.setKeepCallback(false);
							initCallbackContext.sendPluginResult(pluginResult);
							audioRecorder = null;
						} catch (IllegalStateException e) {
							clientLogger.logError("invalid", e);
							callbackContext.error("invalid");
						} catch (IOException e) {
							clientLogger.logError("invalid", e);
							callbackContext.error("invalid");
						}						
						break;
					case CLOSE_DIALOG:
						// Runs even without a recorder and always answers success; when a recorder
						// exists, the init channel ends with an ERROR whose extra holds newState
						// "interrupted", changed and duration.
						if (audioRecorder != null)
						{
							//suspend the recorder and tell the init callback that the recording was interrupted
							audioRecorder.onSuspend(context);							
							JSONObject error = new JSONObject();
							JSONObject recording = new JSONObject();
							try {
								recording.put("newState", "interrupted");
								recording.put("changed", audioRecorder.isChanged());
								recording.put("duration", audioRecorder.getRecordDuration());

								error.put("code", "interrupted");
								error.put("extra", recording);
							} catch (JSONException e) {
								clientLogger.logError("close json error", e);
							}
							PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
							result.setKeepCallback(false);
							initCallbackContext.sendPluginResult(result);
							audioRecorder = null;
						}
						
						callbackContext.success();
						break;
					default:
						break;
				}
			}
		});

		return true;
	}

	private ActionEnum recognizeAction(String actionString){
		// Linear, case-sensitive match over the constants; an unknown or null action string gives
		// null.
		for (ActionEnum candidate : ActionEnum.values()) {
			if (candidate.toString().equals(actionString)) {
				return candidate;
			}
		}

		return null;
	}

	/**
	 * 32 random bytes are hashed with SHA-256 into a 32-byte AES key, whose bytes encode to 44
	 * Base64 characters ending in one '='; Base64.DEFAULT also appends a line break.
	 */
	private void getEncryptionKeyAsString(final JSONArray args, final CallbackContext callbackContext) {
		String secretKey=null;
		SecretKey key = null;

		byte[] randomBytes = generateRandomByteArray();
		key = getNewAESKey(randomBytes, callbackContext);
		secretKey = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

		callbackContext.success(secretKey);
	}

	private static MessageDigest s_oMessageDigest = null;

	private static synchronized SecretKeySpec getNewAESKey(byte[] key, CallbackContext callbackContext){
		if (key == null){
			return null;
		}

		// The digest is created lazily and shared statically. MessageDigest is not thread-safe,
		// and execute runs calls on a thread pool, so this method is synchronized.
		if(s_oMessageDigest == null){
			try {
				s_oMessageDigest = MessageDigest.getInstance("SHA256");
			} catch (NoSuchAlgorithmException e) {
				callbackContext.error(createErrorObject(ERROR_NO_ALGORITHM_AVAILABLE, e.toString()));
			}
		}

		// Resetting clears any state left in the shared digest before hashing new input.
		s_oMessageDigest.reset();

		s_oMessageDigest.update(key);
		// SHA-256 yields 32 bytes, so the key spec holds 256 bits of key material.
		return new SecretKeySpec(s_oMessageDigest.digest(), "AES");
	}

	/**
	 * One generator shared by all calls; each key draws fresh bytes from it.
	 */
	private static SecureRandom s_oRand = new SecureRandom();

	private static byte[] generateRandomByteArray (){
		byte[] randomBytes = new byte[32];
		s_oRand.nextBytes(randomBytes);

		return randomBytes;
	}

	/**
	 * Produces {"code":code,"message":message}, or null if the JSON cannot be built.
	 */
	private static JSONObject createErrorObject(int code, String message) {
		JSONObject obj = new JSONObject();

		try {
			obj.put("code", code);
			obj.put("message", message);
		} catch (JSONException e) {

			//should never happen
			clientLogger.logError(e.getMessage());
			return null;
		}

		return obj;
	}
}
