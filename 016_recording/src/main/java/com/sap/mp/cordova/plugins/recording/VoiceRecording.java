package com.sap.mp.cordova.plugins.recording;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.util.Base64;

import com.sap.mp.cordova.plugins.core.SMPBasePlugin;
import com.sap.smp.client.supportability.ClientLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecording extends SMPBasePlugin {

    /**
     * Tag to be used for storing known events to the logger plugin.
     */
    public static final String LOGGER_TAG = "SMP_VOICE_RECORDING";

    static ClientLogger clientLogger = null;
    //JS Action
    private static final String ACTION_CHECK_APP = "isAppAvailable";
    private static final String ACTION_GET_KEY = "getEncryptionKeyAsString";

    // Response Errors
    private static final int ERROR_NO_RECORDING_APP = 0;
    private static final int ERROR_NO_ALGORITHM_AVAILABLE = 1;

    /**
     * Overridden execute method
     *
     * @param action          String - which action to use from js
     * @param args            JSONArray - arguments passed from js
     * @param callbackContext CallbackContext - object for handling action response
     * @return boolean indicating whether call was handled
     */
    public boolean execute(String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        // Unknown actions return false so Cordova reports them as invalid; they never reach the
        // thread pool.
        if (!actionRecognized(action)) {
            return false;
        }
        // Begin executing on a separate thread to keep from locking the UI
        // Thread

        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                if (action.equals(ACTION_CHECK_APP)) {
                    isAppAvailable(args, callbackContext);
                } else if (action.equals(ACTION_GET_KEY)) {
                    getEncryptionKeyAsString(args, callbackContext);
                }
            }
        });

        // True only means the action was accepted; the result reaches JavaScript later through the
        // callback from the pool thread.
        return true;
    }

    private boolean actionRecognized(String action){
        if(action.equals(ACTION_CHECK_APP))
            return true;
        if(action.equals(ACTION_GET_KEY))
            return true;

        return false;
    }

    // Check if the recording app is present
    private void isAppAvailable(JSONArray args, CallbackContext callback) {
        Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        PackageManager packageManager = this.cordova.getActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(recordIntent, PackageManager.MATCH_DEFAULT_ONLY);      
        // At least one activity must answer RECORD_SOUND_ACTION with the default category for the
        // app to count as present.
        final boolean result = list.size() > 0;
        if(result) {
            callback.success();
        }else {
            callback.error(createErrorObject(ERROR_NO_RECORDING_APP,"No native recording application installed"));
        }
    }

    // Generate the Encryption Key
    private void getEncryptionKeyAsString(JSONArray args, CallbackContext callback) {
        String result = null;
        SecretKey encryptionKey = null;
        byte[] encryptBytes = generateRandomByteArray();
        encryptionKey = getNewAESKey(encryptBytes,callback);
        // Base64.DEFAULT ends the text with a newline, so a 32-byte key becomes 44 characters plus
        // that newline.
        result = Base64.encodeToString(encryptionKey.getEncoded(), Base64.DEFAULT);
        callback.success(result);
    }

    /**
     * One SecureRandom serves all calls; it is seeded on its own, so no seed is set here.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    private static MessageDigest messageDigest = null;

     /*
    * Generate new AES key from a byte[]
    * */
    private static synchronized SecretKeySpec getNewAESKey(byte[] bytesKey, CallbackContext callbackContext) {
        if (null == bytesKey) {
            return null;
        }
        if (null == messageDigest) {
            try {
                // The digest is created once and kept in a static field, so every later key reuses
                // the same instance; the method is synchronized because pool threads share it.
                messageDigest = MessageDigest.getInstance("SHA256");
            } catch (NoSuchAlgorithmException e) {
                callbackContext.error(createErrorObject(ERROR_NO_ALGORITHM_AVAILABLE, e.toString()));
            }
        }
        // The shared digest is reset first so no bytes left from an earlier call end up in the new
        // key.
        messageDigest.reset();
        messageDigest.update(bytesKey);
        // SHA-256 always yields 32 bytes, so the key is a 256-bit AES key whatever the input
        // length.
        return new SecretKeySpec(messageDigest.digest(), "AES");
    }

    /*
    * Generate 32 bytes of secure random
    * */
    private static byte[] generateRandomByteArray() {
        // Thirty-two random bytes give 256 bits of input to the hash.
        byte[] randomBytes = new byte[32];
        secureRandom.nextBytes(randomBytes);
        return randomBytes;
    }
    
    /**
     * Every error sent back has the same shape, an object with "code" and "message".
     */
    private static JSONObject createErrorObject(int code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException e) {
            // Always succeeds, shouldn't throw
        }
        return error;
    }


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The logger is stored in a static field, so the last initialized instance sets it for all
        // of them.
        VoiceRecording.clientLogger = super.getLogger(LOGGER_TAG);
    }
}
