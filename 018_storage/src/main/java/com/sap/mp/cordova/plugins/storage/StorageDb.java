package com.sap.mp.cordova.plugins.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

/**
 * Stores encrypted key/value items in the secure storage database.
 * Large values are split over several rows of one key.
 */
class StorageDb {
    static final String FLD_RECORD_ID = "record_id";
    static final String FLD_STORE = "store";
    static final String FLD_SALT = "salt";
    static final String FLD_KEY = "key_string";
    static final String FLD_VALUE = "value";
    static final String FLD_MULTI_PART = "multi_part";
    
    private static final String WHERE_STORE_KEY = "store = ? and key_string = ?";
    private static final String WHERE_STORE = "store = ?";
    private static final String WHERE_STORE_NOT_MULTI = "store = ? and multi_part = 0";
    static final String WHERE_RECORD = "record_id = ?";

    // the maximum number of bytes kept in one row
    static final int MAX_ITEM_SIZE = 1048558;

    private static Context androidContext;

    public static final int ERR_SUCCESS = 0;
    public static final int ERR_UNKNOWN_ERROR = 1;
    public static final int ERR_MAX_SIZE_REACHED = 2;

    public static StorageHelper getStorage(Context context) {
        // The context is kept in a static field and is shared by every StorageHelper method, so
        // getStorage must be called before any of them.
        androidContext = context;
        return new StorageHelper(context);
    }

    /**
     * This helper is used to get access to the database.
     */
    public static class StorageHelper {

        StorageHelper(Context context) {
        }

        /**
         * Get the number of keys for the given store.
         * 
         * @param sStore - name of the storage that we will get the amount of keys in.
         *                    Null is treated as the empty store name.
         * @return The number of keys in the storage/store.
         */
        public int length(String sStore) throws EncryptionHelper.DataEncryptionException {
            int iReturn = 0;

            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            if (sStore == null) {
                sStore = "";
            }

            Cursor oCurs = null;

            logDebug("finding length of store " + sStore);

            try {
                // The store's encryption key is looked up first so that any
                // DataEncryptionException from it is thrown here before the rows are counted.
                EncryptionHelper.getEncryptionKey(sStore);

                // Only part 0 rows are counted, so a value split over several rows still counts as
                // one key.
                oCurs = oDb.rawQuery("select COUNT(1) from SECURE_STORAGE WHERE " + WHERE_STORE_NOT_MULTI, new String[]{sStore});
                if(oCurs.moveToFirst()) {
                    iReturn = oCurs.getInt(0);
                }
            }
            finally {
                if(oCurs != null) {
                    oCurs.close();
                }
            }

            return iReturn;
        }

        /**
         * Get the decrypted key from the store by the index inside the store.
         * @param sStore - name of the encrypted storage to access
         * @param iIndex - the index of the key within the store to get. A zero-based index.
         * @return the plain text key, or null if there is none at that index
         */
        public String key(String sStore, int iIndex) throws EncryptionHelper.DataEncryptionException {
            String sEncodedCiphertextKey = null;
            String sPlaintextKey = null;

            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            if (sStore == null) {
                sStore = "";
            }

            Cursor oCurs = null;

            logDebug("key(" + sStore + ", " + iIndex + ")");

            try {
                // Rows are ordered by record_id so that a given index maps to the same key between
                // calls. The index is bound as the OFFSET parameter.
                oCurs = oDb.rawQuery("select key_string from SECURE_STORAGE where " + WHERE_STORE_NOT_MULTI + " ORDER BY " + FLD_RECORD_ID + " LIMIT 1 OFFSET ?", new String[]{sStore, Integer.toString(iIndex)});
                if(oCurs.moveToFirst()) {
                    // we found the key so decrypt it
                    sEncodedCiphertextKey = oCurs.getString(oCurs.getColumnIndex(FLD_KEY));

                    byte[] abCiphertextKey = Base64.decode(sEncodedCiphertextKey, Base64.DEFAULT);
                    sPlaintextKey =  toPlaintext(abCiphertextKey, sStore);
                }
                else {
                    // When no key exists at this index, the store's encryption key is still
                    // fetched so that encryption failures surface the same way as on the found
                    // path.
                    EncryptionHelper.getEncryptionKey(sStore);
                }
            }
            finally {
                if(oCurs != null) {
                    oCurs.close();
                }
            }

            return sPlaintextKey;
        }

        /**
         * Get the decrypted item that was previously set.
         * @param sStore - name of the encrypted storage to access
         * @param sKey - plain text name of key to access
         * @return value that was set
         */
        public String getItem(String sStore, String sKey) throws EncryptionHelper.DataEncryptionException{
            String sReturn = null;
            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            Cursor oCurs = null;

            if (sStore == null) {
                sStore = "";
            }

            if (sKey == null) {
                sKey = "";
            }

            logDebug("getting item in EncryptedStorage");

            try {
                // The key is encrypted with constant initialization, so the same plain key in the
                // same store always gives the same ciphertext. That is what allows it to be
                // matched with an equality test in SQL.
                byte[] abCiphertextKey = encryptConstantInitialization(sKey, sStore);
                String sEncodedCiphertextKey = Base64.encodeToString(abCiphertextKey, Base64.DEFAULT);
                oCurs = oDb.query("SECURE_STORAGE", new String[]{ FLD_VALUE, FLD_MULTI_PART }, WHERE_STORE_KEY, new String[]{ sStore, sEncodedCiphertextKey}, null, null, null, null);
                if(oCurs.moveToFirst()) {
                    // we found the key so get the value
                    byte[][] arrayChunks = new byte[oCurs.getCount()][];
                    while (!oCurs.isAfterLast()) {
                        int multiPart = oCurs.getInt(oCurs.getColumnIndex(FLD_MULTI_PART));
                        arrayChunks[multiPart] = oCurs.getBlob(oCurs.getColumnIndex(FLD_VALUE));
                        oCurs.moveToNext();
                    }
                    byte[] abResult = combineArrayChunks(arrayChunks);
                    sReturn =  toPlaintext(abResult, sStore);
                }
            }
            finally {
                if(oCurs != null) {
                    oCurs.close();
                }
            }

            return sReturn;
        }

        /**
         * Pass in a secure storage name plus a key name with a value and this will save it in the
         * secure storage so the values can be retrieved later.
         */
        public int setItem(String sStore, String sKey, String sValue) throws EncryptionHelper.DataEncryptionException {
            byte[] abResult = null;
            if (sValue != null) {
                // a null sValue leaves abResult null: the old rows are deleted below and nothing
                // new is inserted. A failed encryption throws and leaves the old rows in place.
                abResult = encrypt(sValue, sStore);
            }

            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            Cursor oCurs = null;

            if (sStore == null) {
                sStore = "";
            }

            if (sKey == null) {
                sKey = "";
            }

            logDebug("setting item in EncryptedStorage");

            byte[] abEncryptedKey = encryptConstantInitialization(sKey, sStore);
            String sEncryptedKey = Base64.encodeToString(abEncryptedKey, Base64.DEFAULT);

            // The existence check runs before the transaction begins. Its cursor is closed in the
            // finally block together with the end of the transaction.
            oCurs = oDb.query("SECURE_STORAGE", new String[]{ FLD_RECORD_ID } , WHERE_STORE_KEY, new String[]{ sStore, sEncryptedKey}, null,  null, null, null);

            try {
                oDb.beginTransaction();
                if(oCurs.moveToFirst()) {
                    // we found the key so remove all multi part rows for it
                    oDb.delete("SECURE_STORAGE", WHERE_STORE_KEY, new String[]{ sStore, sEncryptedKey});
                 }
                 if (abResult != null) {
                    byte[][] arrayChunks = splitArrayIntoStorableChunks(abResult);
                    for (int i = 0; i < arrayChunks.length; i++) {
                        ContentValues oVals = new ContentValues();
                        oVals.put(FLD_STORE, sStore);
                        oVals.put(FLD_KEY, sEncryptedKey);
                        oVals.put(FLD_VALUE, arrayChunks[i]);
                        // The part number records where this chunk sits in the value, and getItem
                        // uses it to reassemble the chunks in order.
                        oVals.put(FLD_MULTI_PART, i);

                        if (oDb.insert("SECURE_STORAGE", "", oVals) == -1) {
                            //A -1 value is returned if the insert was not successful.
                            return ERR_UNKNOWN_ERROR;
                        }
                    }
                 }
                oDb.setTransactionSuccessful();
            } finally {
                oDb.endTransaction();
                oCurs.close();
            }
            return ERR_SUCCESS;
        }

        /**
         * This method removes an item from the secure text store given a store name
         * and key.
         */
        public void removeItem(String sStore, String sKey) throws EncryptionHelper.DataEncryptionException {
            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            if (sStore == null) {
                sStore = "";
            }

            if (sKey == null) {
                sKey = "";
            }

            logDebug("removing item from EncryptedStorage");

            byte[] abEncryptedKey = encryptConstantInitialization(sKey, sStore);
            String sEncryptedKey = Base64.encodeToString(abEncryptedKey, Base64.DEFAULT);

            oDb.delete("SECURE_STORAGE", WHERE_STORE_KEY, new String[]{sStore, sEncryptedKey});
         }

        /**
         * Removes all items of the store; its key stays.
         */
        public void clear(String storageName) throws EncryptionHelper.DataEncryptionException {
            logDebug("Clearing store " + storageName);
            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();
            oDb.delete("SECURE_STORAGE", WHERE_STORE, new String[] {storageName});
        }

        /**
         * Remove all the data from the database. Stores are deleted.
         */
        public void resetData() throws EncryptionHelper.DataEncryptionException {
            logDebug("Resetting data.");
            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            Cursor oCurs = null;
            try {
                oCurs = oDb.query(true, "SECURE_STORAGE", new String[]{ FLD_STORE }, null, null, null, null, null, null);

                if(oCurs.moveToFirst()) {
                    // there is a name so delete it
                    while (!oCurs.isAfterLast()) {
                        String store = oCurs.getString(0);
                        // "is" compares like "=" for non-null values but also matches a NULL
                        // store. Each distinct store is deleted separately, while its key in
                        // EncryptionHelper is left in place.
                        oDb.delete("SECURE_STORAGE", "store is ?", new String[] {store});
                        oCurs.moveToNext();
                    }
                }
            }
            finally {
                if(oCurs != null) {
                    oCurs.close();
                }
            }
        }

        public void deleteStore(String storageName) throws EncryptionHelper.DataEncryptionException {

            logDebug("Deleting store " + storageName);

            final SQLiteDatabase oDb = SecureStorageDatabase.getInstance(androidContext).getDb();

            // Key in keychain
            EncryptionHelper.deleteStore(storageName);

            // DB rows
            oDb.delete("SECURE_STORAGE", "store is ?", new String[] {storageName});
        }
        /**
         * Encrypts plain text string for the given store and returns the encrypted bytes
         * @param toEncrypt - plain text string to be encrypted
         * @param storeName - name of the store whose key is used to encrypt/decrypt
         * @return encrypted byte array
         * @throws EncryptionHelper.DataEncryptionException if encryption failed
         */
        static final byte[] encrypt(String toEncrypt, String storeName) throws EncryptionHelper.DataEncryptionException {
            try{
                return EncryptionHelper.encryptString(toEncrypt, storeName);
            } catch (EncryptionHelper.DataEncryptionException ex){
                logError(ex.toString());
                throw ex;
            }
        }

        static final byte[] encryptConstantInitialization(String toEncrypt, String storeName) throws EncryptionHelper.DataEncryptionException {
            return EncryptionHelper.encryptStringConstantInitialization(toEncrypt, storeName);
        }
        /**
         * Converts encrypted bytes to plain text for the given store.
         * @param cipherTextBytes The encrypted bytes to be converted.
         * @param storeName - name of the store whose key is used to encrypt/decrypt
         * @return plain text
         */
        static final String toPlaintext(byte[] cipherTextBytes, String storeName) throws EncryptionHelper.DataEncryptionException {
                return EncryptionHelper.toPlaintext(cipherTextBytes, storeName);
        }

        static void logDebug(String msg){
            EncryptedStorage.clientLogger.logDebug(msg);
        }

        static void logError(String msg){
            EncryptedStorage.clientLogger.logError(msg);
        }

        /**
         * Splits a large blob into chunks where each chunk does not exceed MAX_ITEM_SIZE bytes.
         */
        byte[][] splitArrayIntoStorableChunks(byte[] array) {
            // An exact multiple of MAX_ITEM_SIZE still gets one more chunk, which is empty. For
            // example, 2 * 1048558 bytes gives 3 chunks of 1048558, 1048558 and 0 bytes, and an
            // empty array gives one empty chunk, so every stored value has at least a part 0 row.
            byte[][] arrayChunks = new byte[(array.length / MAX_ITEM_SIZE) + 1][];
            for (int i = 0; i <= array.length / MAX_ITEM_SIZE; i++) {
                int length = MAX_ITEM_SIZE;
                if (array.length - (i * MAX_ITEM_SIZE) < MAX_ITEM_SIZE) {
                    length = array.length - (i * MAX_ITEM_SIZE);
                }
                byte[] arrayChunk = new byte[length];
                System.arraycopy(array, MAX_ITEM_SIZE * i, arrayChunk, 0, length);
                arrayChunks[i] = arrayChunk;
            }
            return arrayChunks;
        }

        byte[] combineArrayChunks(byte[][] array) {
            int length = 0;
            for (int i = 0; i < array.length; i++) {
                length += array[i].length;
            }
            byte[] combinedArray = new byte[length];
            for (int i = 0; i < array.length; i++) {
                // Each chunk is placed at its part number times MAX_ITEM_SIZE, so every chunk
                // before the last must be exactly MAX_ITEM_SIZE bytes long. That holds for chunks
                // made by splitArrayIntoStorableChunks.
                System.arraycopy(array[i], 0, combinedArray, i * MAX_ITEM_SIZE, array[i].length);
            }
            return combinedArray;
        }
    }

}
