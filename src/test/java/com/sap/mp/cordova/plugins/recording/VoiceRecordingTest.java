/*
 * Exercises the VoiceRecording plugin in Robolectric: initialising a recorder, recording with
 * pauses, playing back, closing, and encrypting recordings with a 32-byte key that
 * EncryptedStorage's decryptFile reverses. Each test builds a TestActivity, grants the audio and
 * storage permissions and fetches a fresh key that options() passes as encryptionKey. No
 * microphone runs: record() writes an MP4 built with mp4parser into the recorder's file and tells
 * ShadowMediaPlayer its duration, so states, durations and merged sample counts can be checked
 * exactly. The callback id of initAudioRecorder keeps receiving results, read by index through
 * app.result: index 0 is the init reply, later ones the closed, playStopped or interrupted events.
 */
package com.sap.mp.cordova.plugins.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.sap.mp.security.TestActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordingTest {
    /**
     * Kept so a test can pause, stop and destroy the activity to reach the plugin's lifecycle
     * handling.
     */
    private ActivityController<TestActivity> controller;
    private TestActivity app;
    private String key;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        app = controller.get();
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        key = app.exec("VoiceRecording", "getEncryptionKeyAsString", "[]").getStrMessage();
    }

    @Test
    public void theEncryptionKeyIsAFreshAes256Key() {
        // 32 decoded bytes are 256 bits; a second call must give a different key.
        assertEquals(32, Base64.decode(key, Base64.DEFAULT).length);
        assertFalse(key.equals(app.exec("VoiceRecording", "getEncryptionKeyAsString", "[]").getStrMessage()));
    }

    @Test
    public void aRecordingResumedAfterAPauseIsMergedIntoOneFileOnClose() throws Exception {
        // With no path, the plugin picks a new file in its VoiceRecordingPluginData directory
        // under the app's files.
        String init = app.send("VoiceRecording", "initAudioRecorder", options(null, null));
        JSONObject initOK = new JSONObject(app.result(init, 0).getMessage());
        assertEquals("INITIALIZED", initOK.getString("newState"));
        File file = new File(initOK.getString("filePath"));
        assertEquals(new File(app.getFilesDir(), "VoiceRecordingPluginData"), file.getParentFile());
        AudioManager audio = (AudioManager) app.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // A muted microphone makes startRecord fail with the quoted message muted; recording works
        // once unmuted.
        audio.setMicrophoneMute(true);
        assertEquals("\"muted\"", call(Status.ERROR, "startRecord", "[]"));
        audio.setMicrophoneMute(false);

        assertEquals("RECORDING", json("startRecord").getString("state"));
        // 40 frames reported as 1500 ms, which the pause result returns as duration.
        record(file, 40, 1500);
        assertEquals("{\"state\":\"RECORDING_PAUSED\",\"duration\":1500}", call(Status.OK, "pause", "[]"));
        // Resuming records into a separate segment, temp_0.mp4, beside the first file.
        json("startRecord");
        File segment = new File(file.getParentFile(), "temp_0.mp4");
        record(segment, 20, 1000);
        call(Status.OK, "pause", "[]");
        assertEquals("\"RECORDING_PAUSED\"", call(Status.OK, "getState", "[]"));
        // The total adds both segments: 1500 + 1000 = 2500.
        assertEquals("2500", call(Status.OK, "getRecordDuration", "[]"));

        assertEquals("{\"newState\":\"CLOSED\",\"changed\":true,\"duration\":2500}", call(Status.OK, "close", "[]"));
        // Result 1 of the init callback is the closed event, and keepCallback false ends that
        // callback; afterwards the recorder state is invalid.
        PluginResult closed = app.result(init, 1);
        assertEquals("closed", new JSONObject(closed.getMessage()).getString("event"));
        assertFalse(closed.getKeepCallback());
        assertEquals("\"invalid\"", call(Status.ERROR, "getState", "[]"));
        // The merged file holds 40 + 20 = 60 samples, and neither the segment nor out.mp4 is left
        // behind.
        assertEquals(60, MovieCreator.build(file.getPath()).getTracks().get(0).getSamples().size());
        assertFalse(segment.exists());
        assertFalse(new File(file.getParentFile(), "out.mp4").exists());
    }

    @Test
    public void aSavedRecordingPlaysFromTheSoughtPositionToItsEnd() throws Exception {
        File file = new File(app.getFilesDir(), "memo.mp4");
        // The player's 1500 ms length comes from the media info registered for this path, not from
        // the file's single byte.
        Files.write(file.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Opening an existing file at playPosition 0 starts in PLAYING_PAUSED instead of
        // INITIALIZED.
        String init = app.send("VoiceRecording", "initAudioRecorder", options(file.getPath(), 0));
        assertEquals("PLAYING_PAUSED", new JSONObject(app.result(init, 0).getMessage()).getString("newState"));

        assertEquals("PLAYING", json("startPlay").getString("state"));
        assertEquals("PLAYING", new JSONObject(call(Status.OK, "seekPlay", "[500]")).getString("state"));
        assertEquals("500", call(Status.OK, "getPlayPosition", "[]"));

        // After seeking to 500, 1000 ms of main-looper time reaches the 1500 ms end, so result 1
        // reports playStopped and the state falls back to PLAYING_PAUSED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        JSONObject stopped = new JSONObject(app.result(init, 1).getMessage());
        assertEquals("playStopped", stopped.getString("event"));
        assertEquals("PLAYING_PAUSED", stopped.getString("newState"));
    }

    @Test
    public void recordingMoreIntoASavedRecordingOpenedAtAPlayPositionIsEncryptedWhenTheDialogCloses() throws Exception {
        File file = new File(app.getFilesDir(), "memo.mp4");
        record(file, 10, 700);
        String init = app.send("VoiceRecording", "initAudioRecorder", options(file.getPath(), 0));
        assertEquals("PLAYING_PAUSED", new JSONObject(app.result(init, 0).getMessage()).getString("newState"));
        json("startRecord");
        // The new segment lands in the files directory, the saved file's own directory, with 20
        // frames on top of the saved 10.
        record(new File(app.getFilesDir(), "temp_0.mp4"), 20, 1000);

        // closeDialog merges and encrypts: the plain file is removed and only path.encr remains,
        // which decrypts with the test key to 10 + 20 = 30 samples.
        call(Status.OK, "closeDialog", "[]");
        assertFalse(file.exists());
        assertTrue(new File(file.getPath() + ".encr").exists());
        app.exec("EncryptedStorage", "decryptFile", new JSONArray().put(file.getPath() + ".encr").put(key).toString());
        assertEquals(30, MovieCreator.build(file.getPath()).getTracks().get(0).getSamples().size());
    }

    @Test
    public void closingTheDialogWhileRecordingLeavesOnlyTheEncryptedRecording() throws Exception {
        String init = app.send("VoiceRecording", "initAudioRecorder", options(null, null));
        File file = new File(new JSONObject(app.result(init, 0).getMessage()).getString("filePath"));
        json("startRecord");
        // record returns the MP4 bytes it wrote, compared with the decrypted file below.
        byte[] recorded = record(file, 10, 700);

        assertEquals("\"OK\"", call(Status.OK, "closeDialog", "[]"));
        // Closing mid-recording ends the init callback with an ERROR result whose code is
        // interrupted and whose extra reports the 700 ms recorded so far.
        PluginResult interrupted = app.result(init, 1);
        assertEquals(Status.ERROR.ordinal(), interrupted.getStatus());
        assertEquals("{\"code\":\"interrupted\",\"extra\":{\"newState\":\"interrupted\",\"changed\":true,\"duration\":700}}", interrupted.getMessage());
        assertFalse(file.exists());

        // decryptFile writes the plain file back at its original path and returns that path as a
        // JSON string.
        PluginResult decrypted = app.exec("EncryptedStorage", "decryptFile", new JSONArray().put(file.getPath() + ".encr").put(key).toString());
        assertEquals(JSONObject.quote(file.getPath()), decrypted.getMessage());
        assertArrayEquals(recorded, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void pausingTheAppEncryptsTheRecordingAndTheResetMessageAfterARestartDeletesAllRecordings() throws Exception {
        String init = app.send("VoiceRecording", "initAudioRecorder", options(null, null));
        File file = new File(new JSONObject(app.result(init, 0).getMessage()).getString("filePath"));
        json("startRecord");
        record(file, 10, 700);

        // Pausing the activity while recording is enough to encrypt the file and delete the plain
        // copy.
        controller.pause();
        assertFalse(file.exists());
        assertTrue(new File(file.getPath() + ".encr").exists());

        // after a restart, before the page uses VoiceRecording
        controller.stop().destroy();
        // The new activity never executed VoiceRecording, yet the reset still reaches the plugin
        // and removes the data directory itself, not only its files.
        Robolectric.buildActivity(TestActivity.class).setup().get().getWebView().postMessage("smp-reset-data", null);
        assertFalse(file.getParentFile().exists());
    }

    @Test
    public void aResetWhoseStoragePermissionIsDeniedKeepsTheRecordings() throws Exception {
        File kept = new File(app.getFilesDir(), "VoiceRecordingPluginData/kept.mp4");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[] {1});
        // With write permission denied the reset first asks for it; answering that request as
        // denied must leave the existing recording in place.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getWebView().postMessage("smp-reset-data", null);

        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(kept.exists());
    }

    /**
     * Builds the one-element args array for initAudioRecorder; org.json's put drops a key whose
     * value is null, so a null path or playPosition leaves that key out. The checked JSONException
     * is rethrown as AssertionError so callers need no throws clause.
     */
    private String options(String path, Integer playPosition) {
        try {
            return new JSONArray().put(new JSONObject().put("encryptionKey", key).put("path", path).put("playPosition", playPosition)).toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes what the microphone would record, an AAC track of the given frames, and lets the player know its length. */
    private static byte[] record(File file, int frames, int durationMs) throws Exception {
        ByteArrayOutputStream adts = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            // The 17-byte length is split over two header bytes: 17 >> 3 = 2 in the fifth, and (17
            // & 7) << 5 = 32 in the top bits of the sixth.
            int length = 17; // 7 header bytes, 10 silent payload bytes
            adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x40, (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            adts.write(new byte[10]);
        }
        Movie movie = new Movie();
        // mp4parser turns the frame stream into an AAC track and builds an MP4 in memory, one
        // sample per frame, which the tests' sample counts rely on.
        movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
        new DefaultMp4Builder().build(movie).writeContainer(Channels.newChannel(mp4));
        byte[] bytes = mp4.toByteArray();
        // several writes: a pause stops the recorder once it has seen its file change three times
        for (int part = 0; part < 5; part++) {
            try (FileOutputStream out = new FileOutputStream(file, part > 0)) {
                // Integer division cuts the bytes into five consecutive slices with no gaps: for
                // 12 bytes the offsets are 0, 2, 4, 7, 9, 12. The first write truncates the file,
                // later ones append.
                out.write(bytes, part * bytes.length / 5, (part + 1) * bytes.length / 5 - part * bytes.length / 5);
            }
            // The sleeps spread the writes over about half a second so each shows up as a separate
            // change.
            Thread.sleep(100);
        }
        // Lets the plugin's MediaPlayer report durationMs for this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return bytes;
    }

    private JSONObject json(String action) throws Exception {
        return new JSONObject(call(Status.OK, action, "[]"));
    }

    /**
     * Runs an action synchronously and asserts the expected status, with the message as failure
     * text so an unexpected error shows its code.
     */
    private String call(Status status, String action, String argsJson) {
        PluginResult result = app.exec("VoiceRecording", action, argsJson);
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        return result.getMessage();
    }
}
