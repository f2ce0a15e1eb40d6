/*
 * Checks the EncryptedStorage plugin through TestActivity.exec: key-value stores protected by the
 * vault or by a caller password, values large enough to be split, file encryption with a caller
 * key or a store's key, the reset message and argument errors. Results are compared as raw JSON
 * message text and errors by their numeric code string, through call(), which also asserts the
 * status. Stores live in a process-wide database helper, so each test releases it afterwards.
 */
package com.sap.mp.cordova.plugins.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import com.sap.mp.security.TestActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptedStorageTest {
    private TestActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void closeDatabase() {
        // the database helper is a process singleton: the next test's app gets its own files
        SecureStorageDatabase.getInstance(app);
        SecureStorageDatabase.release();
    }

    @Test
    public void aStoreKeyedByTheVaultKeepsItsItemsEncryptedAndAcrossARestart() throws Exception {
        // The value holds a euro sign to cover non-ASCII text; a new activity is then built to
        // show items survive it.
        assertEquals("\"OK\"", call(Status.OK, "setItem", "[\"s1\", \"k1\", \"v\u20ac1\"]"));
        call(Status.OK, "setItem", "[\"s1\", \"k2\", \"v2\"]");

        app = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("{\"result\":\"v\u20ac1\"}", call(Status.OK, "getItem", "[\"s1\", \"k1\"]"));
        assertEquals("{\"result\":null}", call(Status.OK, "getItem", "[\"s1\", \"nope\"]"));
        // Index 1 gives k2, the second item set here, and an index past the end gives null rather
        // than an error.
        assertEquals("2", call(Status.OK, "length", "[\"s1\"]"));
        assertEquals("{\"result\":\"k2\"}", call(Status.OK, "key", "[\"s1\", 1]"));
        assertEquals("{\"result\":null}", call(Status.OK, "key", "[\"s1\", 2]"));
        // Reads the table directly to show keys are stored as Base64 and values as blobs of the
        // same size, neither in plain text.
        try (Cursor rows = SecureStorageDatabase.getInstance(app).getDb().rawQuery("select key_string, value from SECURE_STORAGE", null)) {
            while (rows.moveToNext()) { // IV and one cipher block each
                assertEquals(32, Base64.decode(rows.getString(0), Base64.DEFAULT).length);
                assertEquals(32, rows.getBlob(1).length);
            }
        }

        // Removing k1 and setting k2 to null both delete, leaving length 0.
        call(Status.OK, "removeItem", "[\"s1\", \"k1\"]");
        call(Status.OK, "setItem", "[\"s1\", \"k2\", null]");
        assertEquals("0", call(Status.OK, "length", "[\"s1\"]"));
    }

    @Test
    public void aPasswordStoreRefusesAnyOtherPasswordUntilItIsDeleted() {
        // The fourth argument makes p1 a password store.
        call(Status.OK, "setItem", "[\"p1\", \"k\", \"secret\", \"pw\"]");

        assertEquals("{\"result\":\"secret\"}", call(Status.OK, "getItem", "[\"p1\", \"k\", \"pw\"]"));
        // A wrong or missing password fails with code 2, even for length.
        assertEquals("2", call(Status.ERROR, "getItem", "[\"p1\", \"k\", \"other\"]"));
        assertEquals("2", call(Status.ERROR, "length", "[\"p1\"]"));

        call(Status.OK, "clear", "[\"p1\", \"pw\"]");
        assertEquals("2", call(Status.ERROR, "length", "[\"p1\", \"other\"]"));
        assertEquals("0", call(Status.OK, "length", "[\"p1\", \"pw\"]"));
        // deleteStore accepts a different password, and the name then answers again without one.
        assertEquals("\"OK\"", call(Status.OK, "deleteStore", "[\"p1\", \"other\"]"));
        assertEquals("0", call(Status.OK, "length", "[\"p1\"]"));
    }

    @Test
    public void aValueOverOneMegabyteIsStoredInPartsAndComesBackWhole() throws Exception {
        // 1,100,000 chars exceed 2^20 = 1,048,576, so the value must be split; the final y shows
        // the last part came back in place.
        char[] big = new char[1100000];
        Arrays.fill(big, 'x');
        big[big.length - 1] = 'y';
        String value = new String(big);

        call(Status.OK, "setItem", new JSONArray().put("big").put("k").put(value).toString());

        assertEquals(value, new JSONObject(call(Status.OK, "getItem", "[\"big\", \"k\"]")).getString("result"));
        // The parts still count as one item.
        assertEquals("1", call(Status.OK, "length", "[\"big\"]"));
    }

    @Test
    public void aFileEncryptedWithTheCallersKeyDecryptsToTheSameBytes() throws Exception {
        File file = new File(app.getFilesDir(), "memo.bin");
        byte[] bytes = new byte[5000];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        byte[] key = new byte[32];
        key[0] = 7;
        String b64Key = Base64.encodeToString(key, Base64.DEFAULT);

        // %65 in the path is the percent escape for e; the plugin decodes it and returns
        // memo.bin.encr.
        String encrypted = call(Status.OK, "encryptFile", new JSONArray().put(file.getPath().replace("memo", "m%65mo")).put(b64Key).toString());
        assertEquals(JSONObject.quote(file.getPath() + ".encr"), encrypted);
        byte[] first = Files.readAllBytes(new File(file.getPath() + ".encr").toPath());
        // The output must not start with the plain bytes, and a second encryption with the same
        // key must give different bytes.
        assertFalse(Arrays.equals(bytes, Arrays.copyOf(first, bytes.length)));
        call(Status.OK, "encryptFile", new JSONArray().put(file.getPath()).put(b64Key).toString());
        assertFalse(Arrays.equals(first, Files.readAllBytes(new File(file.getPath() + ".encr").toPath())));
        // Deleting the original shows decryptFile rebuilds it from the .encr file alone.
        assertTrue(file.delete());

        call(Status.OK, "decryptFile", new JSONArray().put(file.getPath() + ".encr").put(b64Key).toString());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        String missing = new File(app.getFilesDir(), "none.bin").getPath();
        // A missing input file fails with code 7.
        assertEquals("7", call(Status.ERROR, "encryptFile", new JSONArray().put(missing).put(b64Key).toString()));
    }

    @Test
    public void aFileEncryptedWithAStoresPasswordOrVaultKeyDecryptsOnlyWithIt() throws Exception {
        File file = new File(app.getFilesDir(), "doc.txt");
        Files.write(file.toPath(), "some text".getBytes("UTF-8"));
        String out = file.getPath() + ".out";

        // Runs once with password pw and once with JSONObject.NULL, whose string form makes the
        // store names fspw and fsnull.
        for (Object password : new Object[] {"pw", JSONObject.NULL}) {
            // Arguments are store, input path, a null output path and password; the encrypted file
            // is then found at the input path plus .encr.
            call(Status.OK, "encryptFileWithPassword", new JSONArray().put("fs" + password).put(file.getPath()).put(null).put(password).toString());
            // Clearing the store's items before decrypting shows the file's key does not depend on
            // them.
            call(Status.OK, "clear", new JSONArray().put("fs" + password).put(password).toString());
            call(Status.OK, "decryptFileWithPassword", new JSONArray().put("fs" + password).put(file.getPath() + ".encr").put(out).put(password).toString());
            assertEquals("some text", new String(Files.readAllBytes(new File(out).toPath()), "UTF-8"));
        }
        // A wrong password for fspw fails with code 2.
        assertEquals("2", call(Status.ERROR, "decryptFileWithPassword", new JSONArray().put("fspw").put(file.getPath() + ".encr").put(out).put("bad").toString()));
    }

    @Test
    public void theResetMessageEmptiesEveryStore() {
        call(Status.OK, "setItem", "[\"a\", \"k\", \"v\"]");
        call(Status.OK, "setItem", "[\"b\", \"k\", \"v\", \"pw\"]");

        // Reset empties the password store as well, so its length is 0 under the old password.
        app.getWebView().postMessage("smp-reset-data", null);

        assertEquals("0", call(Status.OK, "length", "[\"a\"]"));
        assertEquals("0", call(Status.OK, "length", "[\"b\", \"pw\"]"));
    }

    @Test
    public void aCallWithoutItsArgumentsOrOfAnUnknownActionIsRefused() {
        // Too few arguments give code 1; an unknown action gives INVALID_ACTION rather than an
        // error result.
        assertEquals("1", call(Status.ERROR, "getItem", "[]"));
        assertEquals(Status.INVALID_ACTION.ordinal(), app.exec("EncryptedStorage", "bogus", "[]").getStatus());
    }

    private String call(Status status, String action, String argsJson) {
        PluginResult result = app.exec("EncryptedStorage", action, argsJson);
        assertEquals(result.getMessage(), status.ordinal(), result.getStatus());
        return result.getMessage();
    }
}
