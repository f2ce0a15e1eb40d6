// Stub: a small working replacement for the vendor usage SDK (not the vendor's code). It records
// sessions, events and timers with their info in files/usage/records (AES-encrypted under a
// non-empty key), reports them as a JSON array and POSTs them to the upload URL.
package com.sap.smp.client.usage;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Usage {
    private static final String TAG = "Usage";
    private static final Usage INSTANCE = new Usage();

    /** The names of the info that goes with a record. */
    public enum InfoKeys {
        i_result, i_case
    }

    private final List<JSONObject> records = new ArrayList<JSONObject>();
    private final Map<String, Long> namedTimers = new HashMap<String, Long>();
    private final AtomicLong timerIds = new AtomicLong();
    private File store;
    private URL uploadUrl;
    private HttpConversationManager conversationManager;
    private String encryptionKey;
    private int timeFor3GUpload;
    private boolean initialized;

    public static Usage getInstance() {
        return INSTANCE;
    }

    /** Opens the store, creating it when missing; timeFor3GUpload is kept as the days allowed for uploads over mobile data. */
    public synchronized void init(Context context, URL uploadUrl, HttpConversationManager conversationManager, String encryptionKey,
            int timeFor3GUpload) {
        this.store = storeOf(context);
        this.uploadUrl = uploadUrl;
        this.conversationManager = conversationManager;
        this.encryptionKey = encryptionKey == null ? "" : encryptionKey;
        this.timeFor3GUpload = timeFor3GUpload;
        records.clear();
        if (store.exists()) {
            try {
                JSONArray saved = new JSONArray(new String(crypt(Cipher.DECRYPT_MODE, Files.readAllBytes(store.toPath())), StandardCharsets.UTF_8));
                for (int i = 0; i < saved.length(); i++) {
                    records.add(saved.getJSONObject(i));
                }
            } catch (IOException | GeneralSecurityException | JSONException e) {
                Log.e(TAG, "cannot read " + store + ", starting a new one", e);
            }
        }
        initialized = true;
        save();
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public boolean checkExistence(Context context) {
        return storeOf(context).exists();
    }

    /** Deletes the store; init makes a new one. */
    public synchronized void destroy(Context context) {
        storeOf(context).delete();
        records.clear();
        namedTimers.clear();
        initialized = false;
    }

    /** Stores the records under the new key; the old key must be the current one. */
    public synchronized void changeEncryptionKey(String oldKey, String newKey) {
        if (!encryptionKey.equals(oldKey == null ? "" : oldKey)) {
            Log.e(TAG, "changeEncryptionKey: the old key is not the current one");
            return;
        }
        encryptionKey = newKey == null ? "" : newKey;
        save();
    }

    public void startUserSession() {
        add("session", "start", 0, null, null);
    }

    public void closeUserSession() {
        add("session", "close", 0, null, null);
    }

    public void log(String key, Map<InfoKeys, String> info, String userDefinedEventInfo) {
        add("event", key, 0, info, userDefinedEventInfo);
    }

    public Timer makeTimer(String key) {
        return new Timer(timerIds.incrementAndGet(), key);
    }

    public void stopTimer(Timer timer, Map<InfoKeys, String> info, String userDefinedEventInfo) {
        add("timer", timer.key, timer.start, info, userDefinedEventInfo);
    }

    public synchronized void timeStart(String key) {
        namedTimers.put(key, System.currentTimeMillis());
    }

    public synchronized void timeEnd(String key, Map<InfoKeys, String> info, String userDefinedEventInfo) {
        Long start = namedTimers.remove(key);
        if (start == null) {
            Log.e(TAG, "timeEnd: no timer was started for " + key);
            return;
        }
        add("timer", key, start, info, userDefinedEventInfo);
    }

    /** The records as a JSON array. */
    public synchronized String getReports() {
        return new JSONArray(records).toString();
    }

    /** POSTs the records to the upload URL on the conversation manager's executor and drops them when the server takes them. */
    public void uploadReport() {
        final int count;
        final byte[] body;
        IHttpConversation conversation;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            count = records.size();
            body = getReports().getBytes(StandardCharsets.UTF_8);
            conversation = conversationManager.create(uploadUrl);
        }
        conversation.setMethod(HttpMethod.POST);
        conversation.addHeader("Content-Type", "application/json");
        conversation.setRequestListener((ISendEvent event) -> event.getStream().write(body));
        conversation.setResponseListener((IReceiveEvent event) -> {
            int status = event.getResponseStatusCode();
            if (status >= 200 && status < 300) {
                dropUploaded(count);
            } else {
                Log.e(TAG, "upload to " + uploadUrl + " answered " + status);
            }
        });
        try {
            conversation.start();
        } catch (IOException e) {
            Log.e(TAG, "upload to " + uploadUrl + " failed", e);
        }
    }

    private synchronized void dropUploaded(int count) {
        records.subList(0, Math.min(count, records.size())).clear();
        save();
    }

    /** A timer's record has its start as time and the time since then as duration. */
    private synchronized void add(String type, String key, long start, Map<InfoKeys, String> info, String userInfo) {
        if (!initialized) {
            Log.e(TAG, "not initialized: " + type + " " + key + " is not recorded");
            return;
        }
        long now = System.currentTimeMillis();
        JSONObject record = new JSONObject();
        try {
            record.put("type", type).put("key", key).put("time", start > 0 ? start : now);
            if (start > 0) {
                record.put("duration", now - start);
            }
            if (info != null) {
                JSONObject infoJson = new JSONObject();
                for (Map.Entry<InfoKeys, String> entry : info.entrySet()) {
                    infoJson.put(entry.getKey().name(), entry.getValue());
                }
                record.put("info", infoJson);
            }
            record.put("userInfo", userInfo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        records.add(record);
        save();
    }

    private void save() {
        store.getParentFile().mkdirs();
        try {
            Files.write(store.toPath(), crypt(Cipher.ENCRYPT_MODE, getReports().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "cannot write " + store, e);
        }
    }

    /** AES-GCM under the SHA-256 of the key, the IV ahead of the data; an empty key leaves the data as it is. */
    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        if (encryptionKey.isEmpty()) {
            return data;
        }
        byte[] key = MessageDigest.getInstance("SHA-256").digest(encryptionKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[12];
        if (mode == Cipher.ENCRYPT_MODE) {
            new SecureRandom().nextBytes(iv);
        } else {
            iv = Arrays.copyOf(data, 12);
            data = Arrays.copyOfRange(data, 12, data.length);
        }
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] out = cipher.doFinal(data);
        if (mode == Cipher.DECRYPT_MODE) {
            return out;
        }
        byte[] stored = Arrays.copyOf(iv, 12 + out.length);
        System.arraycopy(out, 0, stored, 12, out.length);
        return stored;
    }

    private static File storeOf(Context context) {
        return new File(new File(context.getFilesDir(), "usage"), "records");
    }
}
