package com.sap.mp.cordova.plugins.storage;

import android.util.Base64;

import com.sap.maf.html5.android.MAFLogonCoreCDVPlugin;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sybase.persistence.DataVaultException;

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
 * Provides <code>String</code> encryption and decryption routines for use with the new, enhanced, encrypted storage
 * feature.  Uses SHA-256 message digest and AES encryption/decryption routines.
 * 
 * Additional instance variables are initialized through the <code>init()</code> method call.
 **/
class EncryptionHelper
{
	/**
	 * A custom <code>Exception</code> used to signal security exceptions.
	 **/
	public static class DataEncryptionException extends Exception
	{
		/** Synthetic id. **/
		private static final long serialVersionUID = -2278098535406023035L;
		
		/** Error code for exceptions that don't have a more specific error code. **/
		public static final int ERR_CODE_UNKNOWN = 1;

		/** User input error code for incorrect password. **/
		public static final int ERR_CODE_BAD_PASSWORD = 2;

		/** Error code for exceptions caused by failed initialization of internal classes. **/
		public static final int ERR_CODE_INITIALIZATION_FAILURE = 3;

		/** Error code for exceptions caused by unsuccessful encryption/decryption routines. **/
		public static final int ERR_CODE_BAD_ALGORITHM = 4;

		/** Exception is in response to an IO error **/
		public static final int ERR_CODE_IO = 5;

		/** Error code for exceptions caused by encrypted store that has not yet been set. **/
		public static final int ERR_CODE_PASSWORD_NOT_SET = 6;
		
		/** Error code for exceptions caused by an encryption key that cannot be reached. **/
		public static final int ERR_CODE_LOCKED = 7;

		/** Error code for exceptions for input files which cannot be found. **/
		public static final int ERR_CODE_FILE_NOT_FOUND = 8;

		/**
		 * Standard DataEncryptionException constructor.
		 * @param sMsg	The message to report.
		 **/
		public DataEncryptionException(String sMsg)
		{
			super(sMsg);
		}

		/**
		 * Standard DataEncryptionException constructor.
		 * @param sMsg	The message to report.
		 * @param iErrCode	An internally defined error code.
		 **/
		public DataEncryptionException(String sMsg, int iErrCode)
		{
			super(sMsg);
			m_iErrorCode = iErrCode;
		}

		/**
		 * Standard DataEncryptionException constructor that takes an additional originalException argument.
		 * @param sMsg	The message to report.
		 * @param iErrCode	An internally defined error code.
		 * @param originalException	The exception that causes this class to be initialized.
		 **/
		public DataEncryptionException(String sMsg, int iErrCode, Exception originalException)
		{
			super(sMsg);
			m_iErrorCode = iErrCode;
			this.initCause(originalException);
		}
		
		/**
		 * Retrieves this DataEncryptionException instance's associated error code.
		 */
		public int getErrorCode()
		{
			return m_iErrorCode;
		}

		/** An integer error code associated with this instance. **/
		private int m_iErrorCode = ERR_CODE_UNKNOWN;
	}
	
	/**
	 * Generates a random 32-byte array.
	 * 
	 * @return the random bytes
	 */
	private static byte[] generateRandomByteArray()
	{
		// Thirty-two random bytes become the stored key for a store. getNewAESKey hashes them with
		// SHA-256, so the AES key is also 32 bytes.
		byte[] randomBytes = new byte[32];
		s_oRand.nextBytes(randomBytes);
		return randomBytes;
	}
	
    
	/**
	 * Encrypts the given <code>String</code>, producing a byte[].
	 * 
	 * @param sPlainText	The text to encrypt.
	 * @param storeName	The name of the database to be used for the storing of the encrypted data in the file system under.
	 * @return	A byte[] representing the encrypted string.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 */
	public static byte[] encryptString(String sPlainText, String storeName) throws DataEncryptionException
	{
		byte[] bytes = null;
		
		if (sPlainText != null)
		{
			synchronized (s_oLock)
	        {
				// getEncryptionKey creates and saves a random key the first time a store is used.
				// The text is encoded with the platform default charset, and toPlaintext decodes
				// with the same charset, so the two must stay matched.
				bytes = encrypt(sPlainText.getBytes(Charset.defaultCharset()), getEncryptionKey(storeName));
	        }
		}

		return bytes;
	}
	
	/**
	 * Encrypts the given <code>String</code> using a constant initialization vector, producing a byte[].
	 * 
	 * @param sPlainText	The text to encrypt.
	 * @param storeName	The name of the database to be used for the storing of the encrypted data in the file system under.
	 * @return	A byte[] representing the encrypted string.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 */
	public static byte[] encryptStringConstantInitialization(String sPlainText, String storeName) throws DataEncryptionException
	{
		byte[] bytes = null;
		
		if (sPlainText != null)
		{
			synchronized (s_oLock)
	        {
				// The output layout is the same as encrypt (IV first, then ciphertext), so
				// toPlaintext decrypts it unchanged. Because the IV is fixed, the same text under
				// the same store always gives the same bytes.
				bytes = encryptConstantInitialization(sPlainText.getBytes(Charset.defaultCharset()), getEncryptionKey(storeName));
	        }
		}

		return bytes;
	}
	
	/**
	 * Encrypts the given byte[], producing a byte[].
	 * 
	 * @param abPlainText	The data to encrypt.
	 * @param storeName	The name of the database to be used for the storing of the encrypted data in the file system under.
	 * @return	A byte[] representing the encrypted string.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 */
	public static byte[] encrypt(byte[] abPlainText, String storeName) throws DataEncryptionException
	{
		byte[] bytes = null;
		
		if (abPlainText != null)
		{
			synchronized (s_oLock)
	        {
				bytes = encrypt(abPlainText, getEncryptionKey(storeName));
	        }
		}

		return bytes;
	}
	
	
	/**
	 * Encrypts the given string containing the input file path.
	 * 
	 * @param path	The path of the file to encrypt.
	 * @param key	Encryption key.
	 * @return	A string containing the encrypted file path.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 */
	public static String encryptFile(String path, String key) throws DataEncryptionException
	{
		String encryptedFilePath = null;
		
		if (path != null)
		{
			// The key is the Base64 form of the raw AES key and is used without hashing. Its
			// decoded length must be 16, 24 or 32 bytes; any other length fails in Cipher.init
			// with ERR_CODE_BAD_ALGORITHM.
			byte[] encodedKey = Base64.decode(key, Base64.DEFAULT);
			SecretKey secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
			synchronized (s_oLock)
	        {
				encryptedFilePath = encryptFile(path, secretKey);
	        }
		}

		return encryptedFilePath;
	}
	
	/**
	 * Same output layout as encrypt(byte[], SecretKey), but the IV is all zero bytes instead of
	 * random.
	 */
	private static byte[] encryptConstantInitialization(byte[] abPlainText, SecretKey oKey) throws DataEncryptionException
	{
		init();
		
		// With no key the input passes through unencrypted and without an IV prefix.
		if (oKey == null)
			return abPlainText;

		try
		{
			// The 16 zero bytes are still written ahead of the ciphertext so toPlaintextBytes can
			// split the result the same way for both encrypt methods.
			byte[] abInitializationVector = new byte[IV_SIZE];
			Arrays.fill(abInitializationVector, (byte)0x00);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abInitializationVector);
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
			byte[] abEncrypted = oAESCipher.doFinal(abPlainText);
			// PKCS5 padding always adds 1 to 16 bytes. A 5-byte input gives 16 bytes of ciphertext
			// and a 32-byte result. A 16-byte input gives 32 bytes of ciphertext and a 48-byte
			// result.
			byte[] abResult = new byte[IV_SIZE + abEncrypted.length];
			System.arraycopy(abInitializationVector, 0, abResult, 0, IV_SIZE);
			System.arraycopy(abEncrypted, 0, abResult, IV_SIZE, abEncrypted.length);
			return abResult;
		}
		catch (InvalidKeyException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
		}
		catch (BadPaddingException e)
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
		catch (InvalidAlgorithmParameterException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
		}
	}

	/**
	 * Encrypts the given byte array with the given key, prepending the random initialization vector.
	 * @param abPlainText	The text to encrypt.
	 * @param oKey	The encryption key.
	 * @return Encrypted bytes.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	private static byte[] encrypt(byte[] abPlainText, SecretKey oKey) throws DataEncryptionException
	{
		init();
		
		if (oKey == null)
			return abPlainText;

		try
		{
			byte[] abInitializationVector = new byte[IV_SIZE];
			// A fresh random IV on every call means encrypting the same text twice gives different
			// bytes.
			s_oRand.nextBytes(abInitializationVector);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abInitializationVector);
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
			byte[] abEncrypted = oAESCipher.doFinal(abPlainText);
			byte[] abResult = new byte[IV_SIZE + abEncrypted.length];
			System.arraycopy(abInitializationVector, 0, abResult, 0, IV_SIZE);
			System.arraycopy(abEncrypted, 0, abResult, IV_SIZE, abEncrypted.length);
			return abResult;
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
		catch (BadPaddingException e)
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
	 * Encrypts a file and created a "*.encr" version of the file
	 *
	 * @param decryptedFilePath	The path of the decrypted file.
	 * @param oKey	The encryption key to use.
	 * @return	A String containing the fill encrypted path.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	private static String encryptFile(String decryptedFilePath, SecretKey oKey) throws DataEncryptionException
	{
		init();
		String decFilePath;
		File decryptedFile;
		try
		{
			// The path arrives URL-encoded, for example "%20" for a space, and is decoded before
			// any file is opened.
			decFilePath = URLDecoder.decode(decryptedFilePath, "UTF-8");
			decryptedFile = new File(decFilePath);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
		}
		
		// The output sits next to the input with ".encr" appended. decryptFile strips it again by
		// cutting at the last dot.
		final String encryptedFilePath = decFilePath + ".encr";
		FileInputStream is = null;
		CipherOutputStream os = null;
		
		// This check comes after decoding, so a bad encoding fails even when there is no key. With
		// no key the original, still-encoded path is returned.
		if (oKey == null)
			return decryptedFilePath;

		try
		{		
			File encryptedFile = new File(encryptedFilePath);
			// An existing ".encr" file is not removed; FileOutputStream truncates it before
			// writing.
			if (encryptedFile.exists() == false)
			{
				encryptedFile.createNewFile();
			}

			byte[] abInitializationVector = new byte[IV_SIZE];
			s_oRand.nextBytes(abInitializationVector);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abInitializationVector);
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			oAESCipher.init(Cipher.ENCRYPT_MODE, oKey, ivParameterSpec);
			
			is = new FileInputStream(decryptedFile);
			// The IV must reach the raw file stream before any data goes through os. Otherwise it
			// would be encrypted or land after ciphertext.
			FileOutputStream fileOutputStream = new FileOutputStream(encryptedFile);
			os = new CipherOutputStream(fileOutputStream, oAESCipher);
			// the IV goes in the clear ahead of the ciphertext, where decryptFile reads it
			fileOutputStream.write(abInitializationVector, 0, IV_SIZE);
			byte[] b = new byte[1024];
			int i;
			
		    while ((i = is.read(b)) != -1)
		    {
		        os.write(b, 0, i);
		    }

			// The file is not complete here. The final padded block is written only when os is
			// closed in the finally block.
			return encryptedFilePath;
		}
		catch (InvalidKeyException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
		}
		catch (InvalidAlgorithmParameterException e)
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
		catch (FileNotFoundException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_FILE_NOT_FOUND, e);
		}
		catch (IOException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_IO, e);
		}
		finally
		{
			// Closing os runs the cipher's final step and writes the last block. Its close errors
			// are only logged, so a failed final write still returns the path.
			if (is != null)
			{
				try { is.close(); } catch (IOException e) { EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage()); }
			}
	    
			if (os != null)
			{
				try { os.close(); } catch (IOException e) { EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage()); }
			}
		}
	}
	
	/**
	 * Converts the given byte array into a <code>String</code> and decrypts it.
	 * @param abCipherText	The bytes to decrypt and convert to a String.
	 * @param storeName	The name of the database to be used for the storing of the encrypted data in the file system under.
	 * @return	The String representation of the passed byte[].
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	public static String toPlaintext(byte[] abCipherText, String storeName) throws DataEncryptionException
	{
		synchronized (s_oLock)
        {
			if (abCipherText == null)
				return null;
			
			// The default charset must match the one used in encryptString, or non-ASCII text
			// comes back altered.
			return new String(toPlaintextBytes(abCipherText, getEncryptionKey(storeName)), Charset.defaultCharset());
        }
	}
	
	/**
	 * Decrypts the file given by the passed path and writes to a second, unencrypted file.  The path of the second file is the same as the first file
	 * but without a ".encr" extension.
	 * @param path	The file to decrypt.
	 * @param key	The encryption/decryption key.
	 * @return	The path of the newly decrypted file, without the ".encr".
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	public static String decryptFile(String path, String key) throws DataEncryptionException
	{
		String decryptedFilePath = null;
		
		synchronized (s_oLock)
        {
			if (path == null)
				return null;

			// Same key format as encryptFile: Base64 of raw AES key bytes, used without hashing.
			byte[] encodedKey = Base64.decode(key, Base64.DEFAULT);
			SecretKey secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "AES");
			decryptedFilePath = decryptFile(path, secretKey);
        }

		return decryptedFilePath;
	}
	
	/**
	 * Decrypts the given byte array, whose first bytes are the initialization vector, using the given key.
	 * @param abCipherText	The bytes to decrypt and convert to a String.
	 * @param oKey	The encryption/decryption key.
	 * @return	Decrypted bytes.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	private static byte[] toPlaintextBytes(byte[] abCipherText, SecretKey oKey) throws DataEncryptionException
	{
		init();
		
		if (oKey == null)
			return abCipherText;

		try
		{
			byte[] abRecoveredIV = new byte[IV_SIZE];
			// abCipherText must hold at least IV_SIZE bytes. Shorter input gives a negative array
			// length and throws NegativeArraySizeException before the cipher is reached.
			byte[] abRecoveredEncrypted = new byte[abCipherText.length - IV_SIZE];
			System.arraycopy(abCipherText, 0, abRecoveredIV, 0, IV_SIZE);
			System.arraycopy(abCipherText, IV_SIZE, abRecoveredEncrypted, 0, abRecoveredEncrypted.length);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abRecoveredIV);
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			oAESCipher.init(Cipher.DECRYPT_MODE, oKey, ivParameterSpec);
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
		catch (BadPaddingException e)
		{
			// A wrong key usually shows up as bad padding on the last block, so this case alone is
			// reported as a bad password.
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
	}
	
	/**
	 * Creates an unencrypted version of the passed file.
	 * @param encryptedFilePath	The file to decrypt.
	 * @param oKey	The encryption/decryption key.
	 * @return	The path of the newly decrypted file, without its last extension.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	private static String decryptFile(String encryptedFilePath, SecretKey oKey) throws DataEncryptionException
	{		
		init();
		final File encryptedFile = new File(encryptedFilePath);
		
		// Everything from the last dot in the whole path is cut: "a/photo.jpg.encr" becomes
		// "a/photo.jpg". The path is used as given, without the URL decoding that encryptFile
		// applies.
		int dot = encryptedFilePath.lastIndexOf(".");
		if (dot == -1)
			dot = encryptedFilePath.length();
		final String decryptedFilePath = encryptedFilePath.substring(0, dot);
		
		CipherInputStream is = null;
		FileOutputStream os = null;
		InputStream inputStream = null;
		
		if (oKey == null)
			return encryptedFilePath;
		
		try
		{
			File decryptedFile = new File(decryptedFilePath);
			if (decryptedFile.exists() == false)
			{
				decryptedFile.createNewFile();
			}

			byte[] abRecoveredIV = new byte[IV_SIZE];
			// This stream only reads the IV. The CipherInputStream opens the file again from byte
			// 0.
			inputStream = new FileInputStream(encryptedFile);
			inputStream.read(abRecoveredIV, 0, IV_SIZE);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(abRecoveredIV);
			Cipher oAESCipher = Cipher.getInstance(AES_INIT_STRING);
			oAESCipher.init(Cipher.DECRYPT_MODE, oKey, ivParameterSpec);
			is = new CipherInputStream(new FileInputStream(encryptedFile), oAESCipher);
			os = new FileOutputStream(decryptedFile);
			// the first block decrypts to nothing of the file's content: read past it
			is.read(new byte[IV_SIZE], 0, IV_SIZE);
			byte[] b = new byte[1024];
			int i;
			
		    while ((i = is.read(b)) != -1)
		    {
		        os.write(b, 0, i);
		    }

			return decryptedFilePath;
		}
		catch (InvalidKeyException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_BAD_ALGORITHM, e);
		}
		catch (InvalidAlgorithmParameterException e)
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
		catch (FileNotFoundException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_FILE_NOT_FOUND, e);
		}
		catch (IOException e)
		{
			throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_IO, e);
		}
		finally
		{
			// Each stream is closed separately so one close failure does not keep the others open.
			// Errors are logged, not thrown.
			if (inputStream != null)
			{
				try { inputStream.close(); } catch (IOException e) { EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage()); }
			}
			
			if (is != null)
			{
				try { is.close(); } catch (IOException e) { EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage()); }
			}
	    
			if (os != null)
			{
				try { os.close(); } catch (IOException e) { EncryptedStorage.clientLogger.logError("IOException closing files: " + e.getLocalizedMessage()); }
			}
		}	
	}
	
	/**
	 * Sets up instance variables if they haven't been set up already.
	 * @throws DataEncryptionException Thrown for various unexpected encryption failures.
	 **/
	private static void init() throws DataEncryptionException
	{		
		// This only prepares the shared digest. Repeat calls do nothing once it exists.
		synchronized (s_oLock)
		{
			if (s_oMessageDigest == null)
			{
				try
				{
			        s_oMessageDigest = MessageDigest.getInstance("SHA256");
				}
				catch (NoSuchAlgorithmException e)
				{
					throw new DataEncryptionException(e.getMessage(), DataEncryptionException.ERR_CODE_INITIALIZATION_FAILURE, e);
				}
			}
		}
	}
	
	/**
	 * Derives the AES key as the SHA-256 of the raw key bytes, giving 32 bytes. The same input
	 * always gives the same key. This method uses the shared digest without locking; the shown
	 * callers reach it while holding s_oLock, since MessageDigest is not thread-safe.
	 */
	private static SecretKeySpec getNewAESKey(byte[] key) throws DataEncryptionException
	{
		if (key == null)
			return null;
			
		// This repeats init() so the method works even when init() has not run yet.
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
		
	    // reset clears any state left by an earlier use so it cannot change this hash.
	    s_oMessageDigest.reset();
	    s_oMessageDigest.update(key);

	    return new SecretKeySpec(s_oMessageDigest.digest(), "AES");
	}
	
	/**
	 * Deletes the encryption key associated with this database.
	 * 
	 * @param storeName
	 *            The name of the store
	 * @throws DataEncryptionException
	 *             Thrown for various unexpected encryption failures.
	 */
	static void deleteStore(String storeName) throws DataEncryptionException
	{
		// Only the vault entry is cleared. Data encrypted under the old key can no longer be
		// decrypted, because the next getEncryptionKey for this name generates a new random key.
		byte[] encryptionKey = null;
		try
		{
			MAFLogonCoreCDVPlugin logonInstance = MAFLogonCoreCDVPlugin.getInstance();
			if (logonInstance == null)
			{
				throw new DataEncryptionException("Datavault not accessable.", DataEncryptionException.ERR_CODE_LOCKED);
			}
			encryptionKey = logonInstance.getSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName);
			if (encryptionKey != null)
			{
				logonInstance.setSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName, (byte[]) null);
			}
		}
		catch (LogonCoreException e)
		{
			EncryptedStorage.clientLogger.logError("LogonCoreException while getting encryption key to delete the store: " + e.getLocalizedMessage());
			throw new DataEncryptionException("Datavault locked", DataEncryptionException.ERR_CODE_LOCKED, e);
		}
		catch (DataVaultException e)
		{
			EncryptedStorage.clientLogger.logError("DataVaultException while getting encryption key to delete the store: " + e.getLocalizedMessage());
			throw new DataEncryptionException("Datavault locked", DataEncryptionException.ERR_CODE_LOCKED, e);
		}
	}

	/**
	 * Each store has its own vault entry, named by prefix plus store name: store "notes" uses
	 * "kapsel_es_notes". A missing entry is created and saved on first use, so this method also
	 * writes to the vault.
	 */
	static SecretKey getEncryptionKey(String storeName) throws DataEncryptionException
    {
        SecretKey oDataKey = null;
        try
		{
        	MAFLogonCoreCDVPlugin logonInstance = MAFLogonCoreCDVPlugin.getInstance();
        	if (logonInstance == null)
        	{
        		throw new DataEncryptionException("Datavault not accessable.", DataEncryptionException.ERR_CODE_LOCKED);
        	}
        	byte[] encryptionKey = logonInstance.getSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName);
    	    if (encryptionKey == null)
    	    {
    	    	encryptionKey = generateRandomByteArray();
    	    	logonInstance.setSecureStoreBytes(DATAVAULT_KEY_PREFIX + storeName, encryptionKey);
    	    }
    	    
    	    // The hash is taken over a copy, so the digest never receives the array returned by
    	    // the vault.
    	    byte[] newEncryptionKey = new byte[encryptionKey.length];
    	    System.arraycopy(encryptionKey, 0, newEncryptionKey, 0, encryptionKey.length);
    		oDataKey = getNewAESKey(newEncryptionKey);		
		}
        catch (LogonCoreException e)
		{
        	EncryptedStorage.clientLogger.logError("LogonCoreException while getting encryption key: " + e.getLocalizedMessage());
			throw new DataEncryptionException("Datavault locked", DataEncryptionException.ERR_CODE_LOCKED, e);
		}
        catch (DataVaultException e)
        {
        	EncryptedStorage.clientLogger.logError("DataVaultException while getting encryption key: " + e.getLocalizedMessage());
			throw new DataEncryptionException("Datavault locked", DataEncryptionException.ERR_CODE_LOCKED, e);
        }
		return oDataKey;
    }

	/** Synchronization lock for code that uses the shared static state. **/
	private static Object s_oLock = new Object();

	/** <code>MessageDigest</code> initialized by the <code>init()</code> method. **/
	private static MessageDigest s_oMessageDigest = null;

	/** The size of the initialization vector to use during the encryption process. **/
	static final int IV_SIZE = 16;

	/** Cipher transformation used for all encryption and decryption. **/
	private static final String AES_INIT_STRING = "AES/CBC/PKCS5Padding";
	
	/** Random number generator. **/
	private static SecureRandom s_oRand = new SecureRandom();
	
	/**
	 * Renaming this prefix makes existing vault entries unreachable, and new random keys replace
	 * them.
	 */
	private static final String DATAVAULT_KEY_PREFIX = "kapsel_es_";
}
