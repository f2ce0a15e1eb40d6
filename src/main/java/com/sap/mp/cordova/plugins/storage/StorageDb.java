package com.sap.mp.cordova.plugins.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.sap.mp.cordova.plugins.storage.EncryptionHelper.KeySupplier;
import com.sap.mp.cordova.plugins.storage.EncryptionHelper.KeySuppliers;

/*
 *  This class provides the database operations of the encrypted storage,
 *  backed by a SecureStorageDatabase.
 */
class StorageDb {
    /**
     * Shared by every StorageHelper method for database and preference access, so getStorage must
     * run before any of them. Each getStorage call replaces it.
     */
    private static Context androidContext;

    /* names of fields in the SECURE_STORAGE table */
    final static String FLD_RECORD_ID = "record_id";
    final static String FLD_STORE = "store";
    final static String FLD_SALT = "salt";
    final static String FLD_KEY = "key_string";
    final static String FLD_VALUE = "value";
    /**
     * Holds the chunk index of a value: 0 for the first chunk, then 1, 2 and so on. Each key has
     * exactly one row with 0, so counting those rows counts keys.
     */
    final static String FLD_MULTI_PART = "multi_part";

    /* where clauses used */
    private final static String WHERE_STORE_KEY = FLD_STORE + " = ? and " + FLD_KEY + " = ?";
    private final static String WHERE_STORE = FLD_STORE + " = ?";
    private final static String WHERE_STORE_NOT_MULTI = FLD_STORE + " = ? and " + FLD_MULTI_PART + " = 0";
    final static String WHERE_RECORD = FLD_RECORD_ID + " = ?";

    /*
     * the password check value of each store is kept in this preference file,
     * keyed by store name
     */
    final static String ENCRYPTED_STORAGE_NAME_MANAGER_SHARED_PREFERENCES = "ENCRYPTED_STORAGE_NAME_MANAGER_SHARED_PREFERENCES";

    /*
     * maximum size in bytes of a single stored chunk of a value
     */
    final static int MAX_ITEM_SIZE = 1048558;

    /**
     * no error
     */
    public final static int ERR_SUCCESS = 0;
    /**
     * unknown error
     */
    public final static int ERR_UNKNOWN_ERROR = 1;
    /**
     * maximum storage size has been reached
     */
    public final static int ERR_MAX_SIZE_REACHED = 2;

    /**
     * @param context
     *            this is needed to access the SecureStorageDatabase
     * @return a new storage helper
     */
    public static StorageHelper getStorage(Context context) {
        androidContext = context;
        return new StorageHelper(context);
    }

    /**
     * Represents a single database of secure persistent storage.
     *
     */
    public static class StorageHelper {

        /**
         * The context argument is not kept; all access goes through the static androidContext set
         * in getStorage.
         */
        StorageHelper(Context context) {
        }

        public int length(String storageName) throws EncryptionHelper.DataEncryptionException {
            return length(storageName, null);
        }

        public int length(String storageName, String storagePassword) throws EncryptionHelper.DataEncryptionException {
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            int iReturn = 0;

            if (storageName == null) {
                storageName = "";
            }
            Cursor oCurs = null;

            KeySupplier supplier;
            // A null password selects the store's own secure-store key; otherwise the key is
            // derived from the given password.
            if (storagePassword == null)
                supplier = KeySuppliers.secureStore(storageName);
            else
                supplier = KeySuppliers.password(storageName, storagePassword);

            // registers the store's password check value on first use
            checkPassword(storageName, supplier);

            logDebug("finding length of store " + storageName);
            try {
                // Only rows with multi_part = 0 are counted, so a value split into several chunks
                // counts as one item.
                String sql = "select COUNT(1) from SECURE_STORAGE"
                        + " WHERE " + StorageDb.FLD_STORE + " = ? and " + StorageDb.FLD_MULTI_PART + " = 0";
                oCurs = oDb.rawQuery(sql, new String[]{storageName});
                if (oCurs.moveToFirst()) {
                    iReturn = oCurs.getInt(0);
                }
            } finally {
                if (oCurs != null)
                    oCurs.close();
            }
            return iReturn;
        }

        public String key(String storageName, int iIndex) throws EncryptionHelper.DataEncryptionException {
            return key(storageName, null, iIndex);
        }

        public String key(String storageName, String storagePassword, int iIndex) throws EncryptionHelper.DataEncryptionException {
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            String sReturn = null;
            if (storageName == null) {
                storageName = "";
            }
            Cursor oCurs = null;

            KeySupplier supplier;
            if (storagePassword == null)
                supplier = KeySuppliers.secureStore(storageName);
            else
                supplier = KeySuppliers.password(storageName, storagePassword);

            // registers the store's password check value on first use
            checkPassword(storageName, supplier);

            logDebug("key(" + storageName + ", " + iIndex + ")");
            try {
                // Ordering by record_id follows insertion order. setItem deletes and reinserts a
                // key's rows, so overwriting a key moves it to the end and shifts the index of the
                // keys after it. An index past the last key returns null.
                String sql = "select " + StorageDb.FLD_KEY
                        + " from SECURE_STORAGE"
                        + " where " + FLD_STORE + " = ? and " + FLD_MULTI_PART + " = 0"
                        + " ORDER BY " + FLD_RECORD_ID + " LIMIT 1 OFFSET ?";

                oCurs = oDb.rawQuery(sql, new String[]{storageName, Integer.toString(iIndex)});
                if (oCurs.moveToFirst()) {
                    // oCurs has the ciphertext key
                    String sKeyCiphertext = oCurs.getString(oCurs.getColumnIndex(FLD_KEY));
                    // The key column holds Base64 text of the key ciphertext, so it must be
                    // decoded before decryption.
                    byte[] bKeyCiphertext = Base64.decode(sKeyCiphertext, Base64.DEFAULT);
                    // sReturn has plaintext key
                    sReturn = toPlaintext(bKeyCiphertext, supplier);
                }

            } finally {
                if (oCurs != null)
                    oCurs.close();
            }

            return sReturn;
        }

        public String getItem(String storageName, String sKey) throws EncryptionHelper.DataEncryptionException {
            return getItem(storageName, null, sKey);
        }

        public String getItem(String storageName, String storagePassword, String sKey) throws EncryptionHelper.DataEncryptionException {
            if (storageName == null)
                storageName = "";

            if (sKey == null)
                sKey = "";

            KeySupplier supplier;
            if (storagePassword == null)
                supplier = KeySuppliers.secureStore(storageName);
            else
                supplier = KeySuppliers.password(storageName, storagePassword);

            // registers the store's password check value on first use
            checkPassword(storageName, supplier);

            logDebug("getting item in EncryptedStorage");
            // Keys use the constant-initialization variant so that the same plaintext key always
            // gives the same stored text. Lookups compare on that text, so set, get and remove
            // must encrypt keys the same way and use the same Base64 flags.
            byte[] bKeyCiphertext = encryptConstantInitialization(sKey, supplier);
            String sKeyCiphertext = Base64.encodeToString(bKeyCiphertext, Base64.DEFAULT);

            byte[] bValueCiphertext = getDbValue(storageName, sKeyCiphertext);

            // Null when the key has no rows in this store.
            return bValueCiphertext != null ? toPlaintext(bValueCiphertext, supplier) : null;
        }

        public int setItem(String storageName, String sKey, String sValue) throws EncryptionHelper.DataEncryptionException {
            return setItem(storageName, null, sKey, sValue);
        }

        public int setItem(String storageName, String storagePassword, String sKey, String sValue) throws EncryptionHelper.DataEncryptionException {
            if (storageName == null)
                storageName = "";

            if (sKey == null)
                sKey = "";

            KeySupplier supplier;
            if (storagePassword == null)
                supplier = KeySuppliers.secureStore(storageName);
            else
                supplier = KeySuppliers.password(storageName, storagePassword);

            // registers the store's password check value on first use
            checkPassword(storageName, supplier);

            // A null value stays null, which makes setDbValue delete the key instead of storing
            // it. Values are encrypted before any database change, so an encryption failure leaves
            // the store untouched.
            byte[] bValueCiphertext = null;
            if (sValue != null)
                bValueCiphertext = encrypt(sValue, supplier);

            logDebug("setting item in EncryptedStorage");
            byte[] bKeyCiphertext = encryptConstantInitialization(sKey, supplier);
            String sKeyCiphertext = Base64.encodeToString(bKeyCiphertext, Base64.DEFAULT);

            return setDbValue(storageName, sKeyCiphertext, bValueCiphertext);
        }

        public void removeItem(String storageName, String sKey) throws EncryptionHelper.DataEncryptionException {
            removeItem(storageName, null, sKey);
        }

        public void removeItem(String storageName, String storagePassword, String sKey) throws EncryptionHelper.DataEncryptionException {
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            if (storageName == null)
                storageName = "";

            if (sKey == null)
                sKey = "";

            KeySupplier supplier;
            if (storagePassword == null)
                supplier = KeySuppliers.secureStore(storageName);
            else
                supplier = KeySuppliers.password(storageName, storagePassword);

            // registers the store's password check value on first use
            checkPassword(storageName, supplier);

            logDebug("removing item from EncryptedStorage");
            byte[] bKeyCiphertext = encryptConstantInitialization(sKey, supplier);
            String sKeyCiphertext = Base64.encodeToString(bKeyCiphertext, Base64.DEFAULT);

            oDb.delete("SECURE_STORAGE",
                    WHERE_STORE_KEY,
                    new String[]{storageName, sKeyCiphertext});
        }

        /**
         * Removes all items of the store; its key and password check value stay.
         */
        public void clear(String storageName) throws EncryptionHelper.DataEncryptionException {
            logDebug("Clearing store " + storageName);
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            oDb.delete("SECURE_STORAGE", WHERE_STORE, new String[]{storageName});
        }

        /**
         * Removes all data from all stores in this database.
         */
        public void resetData() throws EncryptionHelper.DataEncryptionException {
            logDebug("Resetting data.");
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            Cursor oCurs = null;
            try {
                // The first argument makes this a DISTINCT query, so each store name is visited
                // once and one delete removes all of that store's rows.
                oCurs = oDb.query(true, "SECURE_STORAGE",
                        new String[]{FLD_STORE},
                        null, null, null, null,
                        null, null);
                if (oCurs.moveToFirst()) {
                    while (!oCurs.isAfterLast()) {
                        String sStore = oCurs.getString(0);
                        oDb.delete("SECURE_STORAGE", "store is ?", new String[]{sStore});
                        oCurs.moveToNext();
                    }
                }
            } finally {
                if (oCurs != null) {
                    oCurs.close();
                }
            }
        }

        public void deleteStore(String storageName) throws EncryptionHelper.DataEncryptionException {
            deleteStore(storageName, null);
        }

        public void deleteStore(String storageName, String storagePassword) throws EncryptionHelper.DataEncryptionException {
            logDebug("Deleting store " + storageName);

            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();

            KeySupplier supplier;
            if (storagePassword == null)
                supplier = KeySuppliers.secureStore(storageName);
            else
                supplier = KeySuppliers.password(storageName, storagePassword);

            // remove the password check value from the sharedPrefs file
            SharedPreferences prefs = androidContext.getSharedPreferences(ENCRYPTED_STORAGE_NAME_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            // this applies the change lazily
            prefs.edit().remove(storageName).apply();

            // If this throws, the check value has already been removed but the rows stay in the
            // table.
            EncryptionHelper.deleteStore(supplier);

            // Runs last, so rows are deleted only after the key removal succeeded.
            oDb.delete("SECURE_STORAGE", "store is ?", new String[]{storageName});
        }

        /*
        helper functions
         */
        /**
         * @param storageName that we are checking
         * @param supplier password supplier
         * @return false if this was the first time, we just registered it with the system
         * @throws EncryptionHelper.DataEncryptionException if the password check fails
         */
        boolean checkPassword(String storageName, KeySupplier supplier) throws EncryptionHelper.DataEncryptionException {

            // check the password check value in the prefs file
            SharedPreferences prefs = androidContext.getSharedPreferences(ENCRYPTED_STORAGE_NAME_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            // A store name that has never been seen has no entry, so null is passed on.
            String storedValue = prefs.getString(storageName, null);
            // Whenever this returns false, the stored value is replaced with this supplier's check
            // value. The callers in this class ignore the result.
            if (supplier.checkPassword(storedValue)) {
                return true;
            } else {
                // apply writes to disk asynchronously; later reads of these preferences in this
                // process already see the new value.
                prefs.edit().putString(storageName, supplier.getPasswordCheck()).apply();
                return false;
            }

        }

        /**
         * @param sStore
         *            the store that contains the key
         * @param sKey
         *            the key whose value to return
         * @return the value stored for {@code sKey} in {@code sStore}, or {@code null} if one doesn't exist
         */
        private byte[] getDbValue(String sStore, String sKey) {
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            Cursor oCurs = null;

            try {
                oCurs = oDb.query("SECURE_STORAGE", new String[]{FLD_VALUE, FLD_MULTI_PART},
                        WHERE_STORE_KEY, new String[]{sStore, sKey},
                        null, null, null, null);

                if (oCurs.moveToFirst()) {
                    // The array is sized by the row count and indexed by multi_part, so a key's
                    // chunks must be numbered 0 to count-1 with no gaps. Rows may arrive in any
                    // order; each is placed by its index.
                    byte[][] arrayChunks = new byte[oCurs.getCount()][];

                    while (!oCurs.isAfterLast()) {
                        int multiPart = oCurs.getInt(oCurs.getColumnIndex(FLD_MULTI_PART));
                        arrayChunks[multiPart] = oCurs.getBlob(oCurs.getColumnIndex(FLD_VALUE));
                        oCurs.moveToNext();
                    }
                    return combineArrayChunks(arrayChunks);
                }
            } finally {
                if (oCurs != null)
                    oCurs.close();
            }
            return null;
        }

        /**
         * Put the value {@code bValue} in {@code sStore} at the given {@code sKey} Overwrites any previously stored data
         * for that key. <br>
         * If {@code bValue} is null, delete the key/value pair from {@code sStore}.
         *
         * @param sStore
         *            the store to save the key
         * @param sKey
         *            the key to save the value for
         * @param bValue
         *            the value to store
         */
        private int setDbValue(String sStore, String sKey, byte[] bValue) {
            SQLiteDatabase oDb = (SecureStorageDatabase.getInstance(androidContext)).getDb();
            Cursor oCurs = null;
            int retVal = ERR_UNKNOWN_ERROR;

            // Runs before the transaction starts and is used only to see whether rows for the key
            // already exist.
            oCurs = oDb.query("SECURE_STORAGE", new String[]{FLD_RECORD_ID},
                    WHERE_STORE_KEY, new String[]{sStore, sKey},
                    null, null, null, null);
            try {
                // The delete and all inserts share one transaction. If an insert fails, the early
                // return skips setTransactionSuccessful, endTransaction rolls back, the old value
                // remains and ERR_UNKNOWN_ERROR is returned.
                oDb.beginTransaction();

                boolean keyExists = oCurs.moveToFirst();
                if (keyExists) {
                    // Removes every chunk of the old value, since all its chunks share store and
                    // key. A shorter new value then leaves no stale chunks behind.
                    oDb.delete("SECURE_STORAGE", WHERE_STORE_KEY, new String[]{sStore, sKey});
                }
                if (bValue != null) {
                    //have to chunk the arrays since records have max size
                    byte[][] arrayChunks = splitArrayIntoStorableChunks(bValue);

                    for (int i = 0; i < arrayChunks.length; i++) {
                        ContentValues oVals = new ContentValues();
                        oVals.put(FLD_STORE, sStore);
                        oVals.put(FLD_KEY, sKey);
                        oVals.put(FLD_VALUE, arrayChunks[i]);
                        // getDbValue uses this index to put the chunks back in order.
                        oVals.put(FLD_MULTI_PART, i);

                        long newRecord = oDb.insert("SECURE_STORAGE", "", oVals);
                        // Returning here inside the transaction rolls back the delete and any
                        // chunks already inserted.
                        if (newRecord == -1)
                            return retVal;
                    }
                }
                // Reached only when every chunk was inserted, or when a null value only needed the
                // delete.
                retVal = ERR_SUCCESS;
                oDb.setTransactionSuccessful();
            } finally {
                oDb.endTransaction();
                oCurs.close();
            }
            return retVal;
        }


        /*
         * Below are the helper functions which call EncryptionHelper
         */
        static final byte[] encrypt(String toEncrypt, String storeName) throws EncryptionHelper.DataEncryptionException {
            return encrypt(toEncrypt, KeySuppliers.secureStore(storeName));
        }

        /**
         * Logs the failure and rethrows it, so callers still see the exception.
         */
        static final byte[] encrypt(String toEncrypt, KeySupplier supplier) throws EncryptionHelper.DataEncryptionException {
            try {
                return EncryptionHelper.encryptString(toEncrypt, supplier);
            } catch (EncryptionHelper.DataEncryptionException ex) {
                logError(ex.toString());
                throw ex;
            }
        }

        static final byte[] encryptConstantInitialization(String toEncrypt, String storeName) throws EncryptionHelper.DataEncryptionException {
            return encryptConstantInitialization(toEncrypt, KeySuppliers.secureStore(storeName));
        }

        /**
         * Unlike encrypt, failures here are passed on without being logged.
         */
        static final byte[] encryptConstantInitialization(String toEncrypt, KeySupplier supplier) throws EncryptionHelper.DataEncryptionException {
            return EncryptionHelper.encryptStringConstantInitialization(toEncrypt, supplier);
        }


        static final String toPlaintext(byte[] cipherTextBytes, String storeName) throws EncryptionHelper.DataEncryptionException {
            return toPlaintext(cipherTextBytes, KeySuppliers.secureStore(storeName));
        }

        static final String toPlaintext(byte[] cipherTextBytes, KeySupplier supplier) throws EncryptionHelper.DataEncryptionException {
            return EncryptionHelper.toPlaintext(cipherTextBytes, supplier);
        }

        static void logDebug(String msg) {
            EncryptedStorage.clientLogger.logDebug(msg);
        }

        static void logError(String msg) {
            EncryptedStorage.clientLogger.logError(msg);
        }

        /**
         * @param arraySource
         *            the byte array to split
         * @return byte[][], an array of byte arrays with length (arraySource.length/MAX_ITEM_SIZE + 1), each
         *         element being split from arraySource
         */
        byte[][] splitArrayIntoStorableChunks(byte[] arraySource) {
            // Example: 2,500,000 bytes gives 2,500,000 / 1,048,558 = 2, so 3 chunks of 1,048,558,
            // 1,048,558 and 402,884 bytes. A length of zero or an exact multiple of MAX_ITEM_SIZE
            // ends with a zero-length chunk.
            int newLength = arraySource.length / MAX_ITEM_SIZE + 1;
            byte[][] arrayChunks = new byte[newLength][];
            // The bound equals newLength - 1, so there is one pass per array slot.
            for (int i = 0; i <= arraySource.length / MAX_ITEM_SIZE; i++) {
                int len = MAX_ITEM_SIZE;
                // Only the last chunk can be shorter than MAX_ITEM_SIZE.
                if (arraySource.length - i * MAX_ITEM_SIZE < MAX_ITEM_SIZE) {
                    len = arraySource.length - i * MAX_ITEM_SIZE;
                }
                byte[] arrayChunk = new byte[len];
                System.arraycopy(arraySource, i * MAX_ITEM_SIZE, arrayChunk, 0, len);
                arrayChunks[i] = arrayChunk;
            }
            return arrayChunks;
        }

        /**
         * @param chunkArray the array of arrays you want to combine into one long array
         * @return the full array created by combining all the chunks
         */
        byte[] combineArrayChunks(byte[][] chunkArray) {
            //calculate the length of the combined array
            int len = 0;
            for (int i = 0; i < chunkArray.length; i++)
                len = len + chunkArray[i].length;

            //combine the chunks
            byte[] combinedArray = new byte[len];
            // Chunk i is written at i * MAX_ITEM_SIZE. This is correct only if every chunk but the
            // last is full size, as splitArrayIntoStorableChunks produces.
            for (int i = 0; i < chunkArray.length; i++)
                System.arraycopy(chunkArray[i], 0, combinedArray, i * MAX_ITEM_SIZE, chunkArray[i].length);

            return combinedArray;
        }
    }
}
