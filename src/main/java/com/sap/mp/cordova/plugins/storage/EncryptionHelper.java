package com.sap.mp.cordova.plugins.storage;

import android.util.Base64;

import com.sap.maf.html5.android.MAFLogonCoreCDVPlugin;
import com.sap.maf.tools.logon.core.LogonCoreException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The purpose of this class is to encapsulate the mechanics of encryption and allow them to be
 * modified without affecting the rest of the code.
 */
class EncryptionHelper
{
    
    /**
     * Supplies the bytes a store key is derived from, along with a check value for verifying them.
     * checkPassword returns false only for null; for any other value it returns true or throws.
     */
    public static interface KeySupplier {
        public byte[] getBytes() throws DataEncryptionException;
        public byte[] removeBytes() throws DataEncryptionException;
        public String getPasswordCheck() throws DataEncryptionException;
        public boolean checkPassword(String checkValue) throws DataEncryptionException;
    }
    
    /**
     * Factories for the two kinds of key source: random bytes held in the secure store, or a
     * caller-given password.
     */
    public static final class KeySuppliers {
       /**
        * This value is encrypted into password-store check values and compared literally for
        * secure-store suppliers. Changing it makes existing check values fail checkPassword.
        */
       private static final String TEST_VALUE = "?passwordcheck";
       
       public static KeySupplier secureStore(final String storeName) {
           return new KeySupplier() {
               
               public byte[] getBytes() throws DataEncryptionException {
                   try {
                        MAFLogonCoreCDVPlugin logonInstance = MAFLogonCoreCDVPlugin.getInstance();
                        if (logonInstance != null) {
                            // On the first call for a store name, 32 random bytes are generated
                            // and saved. Later calls return the same saved bytes, and every key
                            // for that store is derived from them.
                            byte[] randomBytes = logonInstance.getSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName);
                            if (randomBytes == null) {
                                // Generate a random conformant password if there is none associated with this storeName
                                randomBytes = generateRandomByteArray();
                                logonInstance.setSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName, randomBytes);
                            }
                            return randomBytes;
                        } else {
                            // A missing logon instance and a LogonCoreException both surface as
                            // ERR_CODE_LOCKED.
                            throw new DataEncryptionException("Datavault not accessable.", DataEncryptionException.ERR_CODE_LOCKED);
                        }
                    } catch (LogonCoreException e) {
                        EncryptedStorage.clientLogger.logError("LogonCoreException while getting encryption key: " + e.getLocalizedMessage());
                        throw new DataEncryptionException("Datavault locked", DataEncryptionException.ERR_CODE_LOCKED, e);
                    }
               }
               // Returns the bytes that were stored, or null if there were none. Writing null
               // clears the entry.
               public byte[] removeBytes() throws DataEncryptionException {
                   try {
                       MAFLogonCoreCDVPlugin logonInstance = MAFLogonCoreCDVPlugin.getInstance();
                       if (logonInstance != null) {
                           byte[] randomBytes = logonInstance.getSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName);
                           if (randomBytes != null) {
                               // setting the value to null will remove it
                               logonInstance.setSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName, null);
                           }
                           return randomBytes;
                       } else {
                           throw new DataEncryptionException("Datavault not accessible.", DataEncryptionException.ERR_CODE_LOCKED);
                       }
                   } catch (LogonCoreException e) {
                       EncryptedStorage.clientLogger.logError("LogonCoreException while getting encryption key to delete the store: " + e.getLocalizedMessage());
                       throw new DataEncryptionException("Datavault locked", DataEncryptionException.ERR_CODE_LOCKED, e);
                   }
               }
               
               // The secure-store key is random and kept by the logon plugin, so no encrypted
               // check is needed. The check value is the constant itself.
               public String getPasswordCheck() throws DataEncryptionException {
                   return TEST_VALUE;
               }
               
               // A null value gives false. Any other value that is not exactly TEST_VALUE throws
               // ERR_CODE_BAD_PASSWORD rather than returning false.
               public boolean checkPassword(String checkValue) throws DataEncryptionException {
                   if(checkValue==null) return false;
                   if(TEST_VALUE.equals(checkValue)) {
                       return true;
                   }
                   throw new DataEncryptionException("Invalid Password for store: "+storeName, DataEncryptionException.ERR_CODE_BAD_PASSWORD);
               }
           };
       }
       
       public static KeySupplier password(final String storeName, final String storagePassword) {
           return new KeySupplier() {
               public byte[] getBytes() throws DataEncryptionException {
                   // The key depends on the platform default charset. Encrypt and decrypt must
                   // encode the password the same way to get the same key.
                   return storagePassword.getBytes(Charset.defaultCharset());
               }
               // Nothing is stored for a password supplier, so removal only returns the password
               // bytes.
               public byte[] removeBytes() throws DataEncryptionException {
                   return storagePassword.getBytes(Charset.defaultCharset());
               }
               public String getPasswordCheck() throws DataEncryptionException {
                   // The result is Base64 of IV plus ciphertext of TEST_VALUE, encrypted under
                   // this password. The IV is random, so each call returns a different string.
                   // Validate with checkPassword, not string equality.
                   byte[] bValue = encryptString(TEST_VALUE, this);
                   return Base64.encodeToString(bValue, Base64.DEFAULT);
               }
               public boolean checkPassword(String checkValue) throws DataEncryptionException {
                  if(checkValue==null) return false;
                   try {
                       // The check value is decrypted with the key from this password. The result
                       // is either true or an ERR_CODE_BAD_PASSWORD exception, and false is
                       // returned only for null.
                       String decryptedValue = toPlaintext(Base64.decode(checkValue, Base64.DEFAULT), this);
                       if (TEST_VALUE.equals(decryptedValue)) {
                           return true;
                       }
                   } catch (IllegalArgumentException e) {
                       throw new DataEncryptionException("Invalid Password for store: " + storeName, DataEncryptionException.ERR_CODE_BAD_PASSWORD, e);
                   } catch (DataEncryptionException e) {
                       throw new DataEncryptionException("Invalid Password for store: " + storeName, DataEncryptionException.ERR_CODE_BAD_PASSWORD, e);
                   }
                   // Reached when decryption succeeds but yields text other than TEST_VALUE.
                   throw new DataEncryptionException("Invalid Password for store: "+storeName, DataEncryptionException.ERR_CODE_BAD_PASSWORD);
               }
           };
       }
    }
    /**
     * A generic wrapper for all errors in EncryptionHelper
     */
    public static class DataEncryptionException
        extends Exception
    {
        /** The SUID for Serialization */
        private static final long        serialVersionUID = -2278098535406023035L;

        /** The Exception Code if one is set */
        private int                      m_iErrorCode     = ERR_CODE_UNKNOWN;

        /** Unknown Error Code */
        public static final int          ERR_CODE_UNKNOWN = 1;
        /** Error for entering in a bad password for the key */
        public static final int          ERR_CODE_BAD_PASSWORD = 2;
        /** Error for problems initializing the crypto system */
        public static final int          ERR_CODE_INITIALIZATION_FAILURE = 3;
        /** Error for what is interpreted as a bad algorithm */
        public static final int          ERR_CODE_BAD_ALGORITHM = 4;
        /** Error for data stream problems */
        public static final int          ERR_CODE_IO = 5;
        /** Error for the key password not being set yet */
        public static final int          ERR_CODE_PASSWORD_NOT_SET = 6;
        /** Error for the secure store or key store being locked */
        public static final int          ERR_CODE_LOCKED    = 7;
        /** Error for when the file isn't found */
        public static final int          ERR_CODE_FILE_NOT_FOUND = 8;

        /**
         * Constructor
         *
         * @param sMsg - The Message of the Exception
         */
        public DataEncryptionException(String sMsg)
        {
            super(sMsg);
        }

        /**
         * Constructor
         *
         * @param sMsg - The Message of the exception
         * @param iErrCode - The error code for the exception
         */
        public DataEncryptionException(String sMsg, int iErrCode)
        {
            super(sMsg);
            m_iErrorCode = iErrCode;
        }

        /**
         * Constructor
         *
         * @param message  java.lang.String
         * @param errorCode  int
         * @param originalException java.lang.Exception
         */
        public DataEncryptionException(String message, int errorCode, Exception originalException)
        {
            super(message);
            m_iErrorCode = errorCode;
            // initCause is needed because super(message) sets no cause, and it can be called only
            // once on this instance.
            this.initCause(originalException);
        }

        /**
         * Gets the Error Code of the exception
         *
         * @return int - The Error Code for this exception
         */
        public int getErrorCode()
        {
            // ERR_CODE_UNKNOWN unless a constructor with a code was used.
            return m_iErrorCode;
        }
    }

    /** Generates cryptographically sure random data */
    private static SecureRandom s_oRand     = new SecureRandom();

    /** Lock object for synchronizing static variables */
    private static Object       s_oLock     = new Object();

    /**
     * Shared by all key derivations. It is reset and used only while s_oLock is held.
     */
    private static MessageDigest    s_oMessageDigest = null;
    
    /** Number of bytes in the Encryption Initialization Vector */
    static final int                IV_SIZE     = 16;

    /** Cipher transformation used for all encryption and decryption */
    private static final String     AES_INIT_STRING = "AES/CBC/PKCS5Padding";
    /**
     * Secure-store keys are saved under this prefix plus the store name. Changing it means
     * existing keys are no longer found. New random keys would then be generated, and data
     * encrypted under the old keys could not be decrypted.
     */
    private static final String DATAVAULT_KEY_PREFIX = "kapsel_es_";

    private static byte[] generateRandomByteArray() {
        // 32 random bytes per store. They are hashed, not used directly, to form the AES key.
        byte[] randomBytes = new byte[32];
        s_oRand.nextBytes(randomBytes);
        return randomBytes;
    }

    /**
     * Encrypts a string and returns the encrypted value as a byte array.
     * Uses the platform default charset for the interior encryption.
     *
     * @param sPlainText    - The unencrypted string; if null, null will be returned
     * @param storeName     - The identifier for the secure store
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    public static byte[] encryptString(String sPlainText, String storeName) throws DataEncryptionException
    {
        // Each of these overloads builds a new secure-store supplier, so the key is looked up on
        // every call.
        return encryptString(sPlainText, KeySuppliers.secureStore(storeName));
    }

    /**
     * Encrypts a string and returns the encrypted value as a byte array.
     * Uses the platform default charset for the interior encryption.
     *
     * @param sPlainText    - The unencrypted string; if null, null will be returned
     * @param keySupplier   - User provided implementation for generating keys
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    public static byte[] encryptString(String sPlainText, KeySupplier keySupplier) throws DataEncryptionException
    {
        // A null input returns before the supplier is asked, so no secure-store key is created.
        if (sPlainText == null) return null;

        byte[] result;
        // The lock covers both the key lookup and the encryption. Java monitors are reentrant, so
        // the nested synchronized blocks in init and getNewAESKey do not block this thread.
        synchronized (s_oLock) {
            result = encrypt(sPlainText.getBytes(Charset.defaultCharset()), getEncryptionKey(keySupplier));
        }
        return result;
    }
    
    /**
     * Encrypts a string and returns the encrypted value as a byte array.
     * Initializes the encryption initialization vector with a set of fixed bytes,
     * uses the platform default charset for the interior encryption.
     *
     * @param sPlainText    - The unencrypted string; if null, null will be returned
     * @param storeName     - The identifier for the secure store
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    public static byte[] encryptStringConstantInitialization(String sPlainText, String storeName) throws DataEncryptionException
    {
        return encryptStringConstantInitialization(sPlainText, KeySuppliers.secureStore(storeName));
    }

    /**
     * Encrypts a string and returns the encrypted value as a byte array.
     * Initializes the encryption initialization vector with a set of fixed bytes,
     * uses the platform default charset for the interior encryption.
     *
     * @param sPlainText    - The unencrypted string; if null, null will be returned
     * @param keySupplier   - User provided implementation for generating keys
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    public static byte[] encryptStringConstantInitialization(String sPlainText, KeySupplier keySupplier) throws DataEncryptionException
    {
        // For the same key, equal plaintexts give equal outputs, so the results can be compared
        // without decrypting.
        if (sPlainText == null) return null;

        byte[] result;
        synchronized (s_oLock) {
            result = encryptConstantInitialization(sPlainText.getBytes(Charset.defaultCharset()), getEncryptionKey(keySupplier));
        }
        return result;
    }

    /**
     * Encrypts plain text data and returns a byte array containing the encrypted data
     *
     * @param abPlainText   - The unencrypted bytes; if null, null will be returned
     * @param storeName     - The identifier for the secure store
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    public static byte[] encrypt(byte[] abPlainText, String storeName) throws DataEncryptionException
    {
        return encrypt(abPlainText, KeySuppliers.secureStore(storeName));
    }

    /**
     * Encrypts plain text data and returns a byte array containing the encrypted data
     *
     * @param abPlainText   - The unencrypted bytes; if null, null will be returned
     * @param keySupplier   - User provided implementation for generating keys
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    public static byte[] encrypt(byte[] abPlainText, KeySupplier keySupplier) throws DataEncryptionException
    {
        // A null input returns before the key is fetched. An empty array still encrypts to 32
        // bytes: a 16-byte IV and one padding block.
        if (abPlainText == null) return null;

        byte[] result;
        synchronized (s_oLock) {
            result = encrypt(abPlainText, getEncryptionKey(keySupplier));
        }
        return result;
    }
    
    /**
     * Encrypts a file with the provided information using a Base64 encoded AES key.
     *
     * @param decryptedFilePath The path of the file to be encrypted
     * @param key The Base64 encoded symmetric key to encrypt the file
     * @param encryptedFilePath The path to where the file should be stored or null to store it next to the original with an ".encr" suffix
     * @return The path of the resulting file, or null if decryptedFilePath is null
     * @throws DataEncryptionException if an error is encountered while encrypting
     */
    public static String encryptFile(String decryptedFilePath, String key, String encryptedFilePath) throws DataEncryptionException
    {
        if (decryptedFilePath == null)
            return null;

        // Unlike store keys, this key is used as is, without hashing. It must decode to 16, 24 or
        // 32 bytes, or Cipher.init fails with ERR_CODE_BAD_ALGORITHM.
        byte[] abKey = Base64.decode(key, Base64.DEFAULT);
        SecretKey oKey = new SecretKeySpec(abKey, 0, abKey.length, "AES");
        String result;
        // The lock is held for the whole file encryption. The SecretKey overload itself takes no
        // lock.
        synchronized (s_oLock) {
            result = encryptFile(decryptedFilePath, oKey, encryptedFilePath);
        }
        return result;
    }
    
    /**
     * Encrypts plain text data using a symmetric key with a fixed initialization vector and returns a byte 
     * array containing the encrypted data
     *
     * @param abPlainText   - The unencrypted bytes
     * @param oKey          - The symmetric key to use in encryption/decryption
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    private static byte[] encryptConstantInitialization(byte[] abPlainText, SecretKey oKey) throws DataEncryptionException
    {
        init();

        if (oKey == null)
        {
            // return input if the key is null
            return abPlainText;
        }

        try
        {
            // The initialization vector is a fixed set of zero bytes, so equal inputs give equal outputs
            byte[] abInitializationVector = new byte[IV_SIZE];
            Arrays.fill(abInitializationVector, (byte) 0x00);
            IvParameterSpec oIvSpec = new IvParameterSpec(abInitializationVector);

            // Build the encryption object
            final Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, oIvSpec);

            // encrypt the data
            final byte[] abEncrypted = oAESCipher.doFinal(abPlainText);

            // assemble the full data buffer containing the IV and the data
            byte[] abResult = new byte[IV_SIZE + abEncrypted.length];
            // The zero IV is still prepended, so the output has the same layout as encrypt and
            // toPlaintextBytes can decrypt it.
            System.arraycopy(abInitializationVector, 0, abResult, 0, IV_SIZE);
            System.arraycopy(abEncrypted, 0, abResult, IV_SIZE, abEncrypted.length);

            return abResult;
        }
        catch(InvalidKeyException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(IllegalBlockSizeException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(BadPaddingException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(NoSuchPaddingException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
    }

    /**
     * Encrypts plain text data using a symmetric key, then prepends the random (16-byte) initialization vector used in the 
     * encryption and returns a byte array containing the encrypted data
     *
     * @param abPlainText   - The unencrypted bytes
     * @param oKey          - The symmetric key to use in encryption/decryption
     * @return byte[] containing the encrypted data
     * @exception DataEncryptionException The given plaintext could not be encrypted
     */
    private static byte[] encrypt(byte[] abPlainText, SecretKey oKey) throws DataEncryptionException
    {
        init();

        if (oKey == null)
        {
            // return input if the key is null
            return abPlainText;
        }

        try
        {
            // Generate a random (16-byte) initialization vector for use with the cipher
            byte[] abInitializationVector = new byte[IV_SIZE];
            // A fresh IV each call means equal plaintexts encrypt to different outputs.
            s_oRand.nextBytes(abInitializationVector);

            // Render IV as an IV specification for use in the encryption object
            IvParameterSpec oIvSpec = new IvParameterSpec(abInitializationVector);

            // Build the encryption object
            final Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, oIvSpec);

            // encrypt the data
            final byte[] abEncrypted = oAESCipher.doFinal(abPlainText);

            // assemble the full data buffer containing the IV and the data
            byte[] abResult = new byte[IV_SIZE + abEncrypted.length];
            // The result is 16 bytes of IV plus the padded ciphertext. For example, 5 plaintext
            // bytes give 16 ciphertext bytes and 32 in total. 16 plaintext bytes get a full extra
            // padding block, giving 32 ciphertext bytes and 48 in total.
            System.arraycopy(abInitializationVector, 0, abResult, 0, IV_SIZE);
            System.arraycopy(abEncrypted, 0, abResult, IV_SIZE, abEncrypted.length);

            return abResult;
        }
        catch(InvalidKeyException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(BadPaddingException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (NoSuchPaddingException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
    }

    /**
     * Encrypts a file with the provided information using a SecretKey. The encryptedFilePath can be provided to save
     * the encrypted file to a specific location or null to store it next to the original with an ".encr" suffix.
     *
     * @param decryptedFilePath The URL encoded path of the file to be encrypted
     * @param oKey The symmetric key to encrypt the file
     * @param encryptedFilePath The path to where the file should be stored or null to use the decoded original path plus ".encr"
     * @return The path of the resulting file, or the given decryptedFilePath if the key is null
     * @throws DataEncryptionException if an error is encountered while encrypting
     */
    @SuppressWarnings("PMD.CloseResource") // False positive because the CipherOutputStream will close the FileOutputStream when it is closed.
    static String encryptFile(String decryptedFilePath, SecretKey oKey, String encryptedFilePath) throws DataEncryptionException {
        init();
        String decryptedFilePathDecoded;
        File decryptedFile;
        try {
            // The path is URL-decoded before use. For example, "a%20b.txt" becomes "a b.txt", and
            // the default output is "a b.txt.encr". With a null key, the undecoded original path
            // is returned.
            decryptedFilePathDecoded = URLDecoder.decode(decryptedFilePath, "UTF-8");
            decryptedFile = new File(decryptedFilePathDecoded);
        } catch(UnsupportedEncodingException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        if (encryptedFilePath == null) {
            encryptedFilePath = decryptedFilePathDecoded + ".encr";
        }
        FileInputStream is = null;
        CipherOutputStream os = null;
        if (oKey == null) {
            // return input if the key is null
            return decryptedFilePath;
        }
        try {
            File encryptedFile = new File(encryptedFilePath);
            // FileOutputStream truncates any existing file at this path before the new content is
            // written.
            if (!encryptedFile.exists()) {
                encryptedFile.createNewFile();
            }
            // Generate a random (16-byte) initialization vector for use with the cipher
            byte[] abInitializationVector = new byte[IV_SIZE];
            s_oRand.nextBytes(abInitializationVector);
            // Render IV as an IV specification for use in the encryption object
            IvParameterSpec oIvSpec = new IvParameterSpec(abInitializationVector);
            // Build the encryption object
            final Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, oIvSpec);
            is = new FileInputStream(decryptedFile);
            FileOutputStream fileOutputStream = new FileOutputStream(encryptedFile);
            os = new CipherOutputStream(fileOutputStream, oAESCipher);
            // the IV goes in the clear ahead of the ciphertext, where decryptFile reads it
            fileOutputStream.write(abInitializationVector, 0, IV_SIZE);
            byte[] buffer = new byte[1024];

            // get each data block
            int bytesRead = -1;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            return encryptedFilePath;
        } catch (InvalidKeyException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        } catch (NoSuchAlgorithmException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        } catch (NoSuchPaddingException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }  catch (FileNotFoundException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_FILE_NOT_FOUND, e);
        } catch (IOException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_IO, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage());
                }
            }
            // Closing the CipherOutputStream finishes the cipher, writes the last padded block and
            // closes the file stream. The output file is complete only after this runs. The return
            // above takes effect after this finally block.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage());
                }
            }
        }
    }
    
    /**
     * Converts Encrypted bytes and converts them into a string.  Uses the platform default charset for the
     * interior decryption.
     *
     * @param abCipherText  - The encrypted bytes to be converted; if null, null will be returned
     * @param storeName     - The identifier for the secure store
     * @return The plaintext after decryption
     * @exception DataEncryptionException The given byte array could not be converted
     */
    public static String toPlaintext(byte[] abCipherText, String storeName) throws DataEncryptionException
    {
        return toPlaintext(abCipherText, KeySuppliers.secureStore(storeName));
    }

    /**
     * Converts Encrypted bytes and converts them into a string.  Uses the platform default charset for the
     * interior decryption.
     *
     * @param abCipherText  - The encrypted bytes to be converted; if null, null will be returned
     * @param keySupplier   - User provided implementation for generating keys
     * @return The plaintext after decryption
     * @exception DataEncryptionException The given byte array could not be converted
     */
    public static String toPlaintext(byte[] abCipherText, KeySupplier keySupplier) throws DataEncryptionException
    {
        synchronized (s_oLock) {
            // A null input returns before the key is fetched.
            if (abCipherText == null) return null;
            return new String(toPlaintextBytes(abCipherText, getEncryptionKey(keySupplier)), Charset.defaultCharset());
        }
    }
    
    /**
     * Decrypts a file with the provided information using a Base64 encoded AES key.
     *
     * @param encryptedFilePath The path of the file to be decrypted
     * @param key The Base64 encoded symmetric key to decrypt the file
     * @param decryptedFilePath The path to where the file should be stored or null to strip the extension of encryptedFilePath
     * @return The path of the resulting file, or null if encryptedFilePath is null
     * @throws DataEncryptionException if an error is encountered while decrypting
     */
    public static String decryptFile(String encryptedFilePath, String key, String decryptedFilePath) throws DataEncryptionException
    {
        // The lock is held for the whole file decryption, including the key-based overload.
        synchronized (s_oLock) {
            if (encryptedFilePath == null)
                return null;

            // As in encryptFile, the decoded bytes are used directly as the AES key.
            byte[] abKey = Base64.decode(key, Base64.DEFAULT);
            SecretKey oKey = new SecretKeySpec(abKey, 0, abKey.length, "AES");
            return decryptFile(encryptedFilePath, oKey, decryptedFilePath);

        }
    }

    /**
     * Converts Encrypted bytes and converts them into plaintext bytes
     *
     * @param abCipherText  - The encrypted bytes to be converted
     * @param oKey  The symmetric key to use in decryption
     * @return The plaintext bytes after decryption.
     * @exception DataEncryptionException The given byte array could not be converted
     */
    private static byte[] toPlaintextBytes(byte[] abCipherText, SecretKey oKey) throws DataEncryptionException
    {
        init();

        if (oKey == null)
        {
            // the input value is already plaintext -- just return it directly
            return abCipherText;
        }

        try
        {
            // Divide the cipher text into the initialization vector and the encrypted data
            byte[] abRecoveredIV        = new byte[IV_SIZE];
            // The input is laid out as the 16-byte IV followed by the ciphertext. For example, 48
            // bytes split into a 16-byte IV and 32 bytes of ciphertext. Input shorter than IV_SIZE
            // makes this length negative, which is caught below.
            byte[] abRecoveredEncrypted = new byte[abCipherText.length - IV_SIZE];
            System.arraycopy(abCipherText, 0, abRecoveredIV, 0, IV_SIZE);
            System.arraycopy(abCipherText, IV_SIZE, abRecoveredEncrypted, 0, abRecoveredEncrypted.length);

            // Render the IV as an IV specification for use in the decryption object
            IvParameterSpec oIvSpec = new IvParameterSpec(abRecoveredIV);

            // Build the decryption object
            final Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.DECRYPT_MODE, oKey, oIvSpec);

            // decrypt the data
            return oAESCipher.doFinal(abRecoveredEncrypted);
        }
        catch (InvalidKeyException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch(BadPaddingException e)
        {
            // With CBC and PKCS5 padding, decrypting with the wrong key usually fails the padding
            // check. This case is therefore reported as ERR_CODE_BAD_PASSWORD, unlike every other
            // cipher failure, and the password supplier's checkPassword depends on that.
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_PASSWORD, e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (NoSuchPaddingException e)
        {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
        catch (NegativeArraySizeException e)
        {
            //If the size is too small the encrypted array length could end up being < 0.
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }
    }

    /**
     * Decrypts a file with the provided information using a SecretKey. The decryptedFilePath can be provided to save
     * the decrypted file to a specific location or null to use the encrypted path without its extension.
     *
     * @param encryptedFilePath The path of the file to be decrypted
     * @param oKey The symmetric key to decrypt the file
     * @param decryptedFilePath The path to where the file should be stored or null to strip the extension of encryptedFilePath
     * @return The path of the resulting file, or the given encryptedFilePath if the key is null
     * @throws DataEncryptionException if an error is encountered while decrypting
     */
    @SuppressWarnings("PMD.CloseResource") // False positive because the CipherInputStream will close the FileInputStream when it is closed.
    static String decryptFile(String encryptedFilePath, SecretKey oKey, String decryptedFilePath) throws DataEncryptionException {
        init();
        File encryptedFile = new File(encryptedFilePath);
        if (decryptedFilePath == null) {
            // The default output drops the part after the last dot, so "doc.pdf.encr" gives
            // "doc.pdf". A path with no dot is kept whole. This path is not URL-decoded, unlike in
            // encryptFile.
            int dotIndex = encryptedFilePath.lastIndexOf(".");
            if (dotIndex == -1) {
                dotIndex = encryptedFilePath.length();
            }
            decryptedFilePath = encryptedFilePath.substring(0, dotIndex);
        }
        CipherInputStream is = null;
        FileOutputStream os = null;
        InputStream inputStream = null;
        if (oKey == null) {
            // return input if the key is null
            return encryptedFilePath;
        }
        try {
            File decryptedFile = new File(decryptedFilePath);
            if(!decryptedFile.exists()){
                decryptedFile.createNewFile();
            }
            // Read the initialization vector from the start of the encrypted file
            byte[] abRecoveredIV = new byte[IV_SIZE];
            inputStream = new FileInputStream(encryptedFile);
            // This read consumes the 16 IV bytes, so the CipherInputStream built on the same
            // stream starts at the ciphertext. The IV must be read before the stream is wrapped.
            inputStream.read(abRecoveredIV, 0 ,IV_SIZE);
            // Render the IV as an IV specification for use in the decryption object
            IvParameterSpec oIvSpec = new IvParameterSpec(abRecoveredIV);
            // Build the decryption object
            final Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
            oAESCipher.init(Cipher.DECRYPT_MODE, oKey, oIvSpec);
            is = new CipherInputStream(inputStream, oAESCipher);
            os = new FileOutputStream(decryptedFile);

            byte[] buffer = new byte[1024];

            // get each data block
            int bytesRead = -1;
            while ((bytesRead = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            return decryptedFilePath;
        } catch (InvalidKeyException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        } catch (NoSuchAlgorithmException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        } catch (NoSuchPaddingException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
        }  catch (FileNotFoundException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_FILE_NOT_FOUND, e);
        } catch (IOException e) {
            throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_IO, e);
        } finally {
            // Closing the CipherInputStream closes this same stream again, and closing a
            // FileInputStream twice has no further effect.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage());
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage());
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Initializes global resources used in encryption.
     *
     * @exception DataEncryptionException Could not find the digest algorithm used to create keys
     */
    private static void init() throws DataEncryptionException
    {
        // Creates the shared digest once. The only failure is a missing algorithm, reported as
        // ERR_CODE_INITIALIZATION_FAILURE.
        synchronized (s_oLock)
        {
            try
            {
                if (s_oMessageDigest == null)
                {
                    // Must use the same algorithm name as getNewAESKey, so both creation paths
                    // derive identical keys.
                    s_oMessageDigest = MessageDigest.getInstance("SHA256");
                }
            }
            catch (NoSuchAlgorithmException e)
            {
                throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_INITIALIZATION_FAILURE, e);
            }
        }
    }

    /**
     * Digests the given bytes, generates a SecretKeySpec input for an AES encryption operation.
     *
     * @param key byte[]
     * @return SecretKeySpec - A Secret Key Specification for an AES Encryption
     * @exception DataEncryptionException - Could not generate the AES key from the given input
     */
    static SecretKeySpec getNewAESKey(byte[] key) throws DataEncryptionException
    {
        // A null result makes the encrypt and decrypt methods return their input unchanged.
        if (key == null) return null;
        // The digest is created here as well as in init() because getEncryptionKey runs before
        // encrypt or toPlaintextBytes call init(). In encryptString, for example, the key argument
        // is evaluated first, so on the first call s_oMessageDigest may still be null.
        if (s_oMessageDigest == null)
        {
            try
            {
                s_oMessageDigest = MessageDigest.getInstance("SHA256");
            }
            catch (NoSuchAlgorithmException e)
            {
                EncryptedStorage.clientLogger.logError("NoSuchAlgorithmException while initializing MessageDigest: " + e.getLocalizedMessage());
                throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_INITIALIZATION_FAILURE, e);
            }
        }

        // the digest is shared, and the file actions call this without holding the lock
        synchronized (s_oLock) {
            s_oMessageDigest.reset();
            s_oMessageDigest.update(key);
            return new SecretKeySpec(s_oMessageDigest.digest(), "AES");
        }
    }

    static SecretKey getEncryptionKey(String storeName) throws DataEncryptionException {
        return getEncryptionKey(KeySuppliers.secureStore(storeName));
    }
    
    /**
     * The supplier's bytes are copied and then hashed with SHA-256, so input of any length gives a
     * 32-byte AES key. For example, 32 random bytes or a 3-byte password both become a 32-byte
     * key. getBytes must return non-null, because its length is read here before getNewAESKey
     * checks for null.
     */
    static SecretKey getEncryptionKey(KeySupplier keySupplier) throws DataEncryptionException {
        byte[] randomBytes = keySupplier.getBytes();
        byte[] encryptionKey = new byte[randomBytes.length];
        System.arraycopy(randomBytes, 0, encryptionKey, 0, randomBytes.length);
        return getNewAESKey(encryptionKey);
    }

    static void deleteStore(String storeName) throws DataEncryptionException {
        deleteStore(KeySuppliers.secureStore(storeName));
    }
    
    static void deleteStore(KeySupplier keySupplier) throws DataEncryptionException {
        // The returned bytes are discarded. For a password supplier nothing is removed.
        keySupplier.removeBytes();
    }
}
