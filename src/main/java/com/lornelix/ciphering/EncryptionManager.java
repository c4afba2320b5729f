/*
 * Keeps the app's key material in static fields and uses it for RC4 symmetric encryption and RSA
 * asymmetric encryption. A process-wide instance comes from getInstance(Context) or
 * createInstanceForBroadcastReceiver, which load the RSA pair and the main symmetric key from the
 * key table through KeyDAO. defineKeys instead generates fresh keys and stores them grouped under
 * the password's MD5 hex. Most encryption helpers use the pending new key while
 * changingPasswordFlag is set and the current key otherwise. A password change runs defineNewKeys,
 * then re-encryption with the flag set, then migrateNewSymmetricKeys. Files can be transformed in
 * one call, in place, or step by step: a symetric...InPlaceStart call followed by repeated
 * symetricCryptInPlaceUpdate calls that share the dip state.
 */
package com.lornelix.ciphering;

import android.content.Context;
import android.util.Base64;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.KeyDAO;
import com.lornelix.enums.KeyType;
import com.lornelix.models.Key;
import com.lornelix.util.MyCipherInputStream;
import com.testflightapp.lib.TestFlight;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class EncryptionManager {

	/**
	 * Charset that generateSymmetricKey uses to turn the password into bytes; the string helpers
	 * further down use the platform default instead.
	 */
	public static final String CHARACTER_ENCODING = "UTF-8";

	public static final String SECURE_RANDOM_PROVIDER = "Crypto";
	public static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	public static final String SYMMETRIC_ENCRYPTION_PROVIDER = "SC";
	/**
	 * Only getDecryptCipher reads this constant; every other symmetric helper gets the same "ARC4"
	 * name from getSimetricEncyptionAlgorithm.
	 */
	public static final String SYMMETRIC_ENCRYPTION_ALGORITHM = "ARC4";
	public static final String SYMMETRIC_ENCRYPTION_ALGORITHM_ALT = "ARCFOUR";

	public static final String ASYMMETRIC_ENCRYPTION_PROVIDER = "SC";
	public static final String ASYMMETRIC_ENCRYPTION_ALGORITHM = "RSA";

	private Context context;
	/**
	 * Key row selected by defineKeys or validatePassword; getCurrentStoreKeyId falls back to
	 * symmetricKeyId while this is null.
	 */
	private static Key symmetricKeyEntity;
	private static EncryptionManager instance;
	private static byte[] symmetricKey, keyStart;
	/**
	 * Pending key made by defineNewKeys; encryption helpers use it while changingPasswordFlag is
	 * true, and migrateNewSymmetricKeys promotes it to symmetricKey.
	 */
	private static byte[] newSymmetricKey, newKeyStart;
	/**
	 * Id of the MAIN row last loaded by readSymmetricKeyFromDatabase or found by defineKeys.
	 */
	private static long symmetricKeyId;
	private static String newOriginalPasswd;
	private static String newMd5hash;
	/**
	 * Unlike the key fields, this is per instance, so an instance made later by a factory method
	 * starts with it null; it labels the group of the rows that defineKeys inserts.
	 */
	private String md5hash;
	/**
	 * The keys are static, so deleteInstance drops only the instance and a new one still sees
	 * them.
	 */
	private static PublicKey publicKey = null;
	private static PrivateKey privateKey = null;
	private static String originalPasswd;

	/**
	 * Static, so setting it through any instance switches the key choice for all of them.
	 */
	private static boolean changingPasswordFlag = false;

	static {
		// Inserting the provider at position 1 makes it the first one tried when getInstance is
		// called without a provider name, as for every ARC4 and RSA lookup below; the static block
		// runs once, when the class loads.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}
	
	private static String getSimetricEncyptionAlgorithm(){
		return "ARC4";
	}

	/**
	 * This should keep an instance of the main application Context
	 * 
	 * @param context
	 */

	private EncryptionManager(Context context) {
		// Keeping the application context keeps a long-lived singleton from holding on to a
		// shorter-lived context such as an Activity.
		this.context = context.getApplicationContext();
	}

	@Deprecated
	public static EncryptionManager createInstanceForAsymmetricEncryption(
			Context context) {
		// Always throws, whatever the argument.
		throw new UnsupportedOperationException();
	}

	public static EncryptionManager createInstanceForBroadcastReceiver(
			Context context) {
		// Unlike getInstance, this always replaces any existing instance and reloads all three
		// keys from the database.
		instance = new EncryptionManager(context);
		instance.readPublicKeyFromDatabase();
		instance.readPrivateKeyFromDatabase();
		instance.readSymmetricKeyFromDatabase();
		return instance;
	}

	public static void deleteInstance() {
		instance = null;
	}

	public static EncryptionManager getInstance(Context context) {
		if (instance == null) {
			// Only the first call builds and loads the instance; the symmetric key is read only if
			// no static key is already set, for example one left by defineKeys before
			// deleteInstance.
			instance = new EncryptionManager(context.getApplicationContext());
			instance.readPublicKeyFromDatabase();
			instance.readPrivateKeyFromDatabase();
			if (symmetricKey == null)
				instance.readSymmetricKeyFromDatabase();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	public static EncryptionManager getInstance() throws Exception {
		if (instance == null) {
			// Callers of this overload need an earlier getInstance(Context) or
			// createInstanceForBroadcastReceiver.
			throw new NoEncryptionManagerInstanceException();
		}
		return instance;
	}

	public boolean keysExist() {
		// True only when all three keys are loaded; a missing database row leaves its field null.
		return (privateKey != null && publicKey != null && symmetricKey != null);
	}

	/**
	 * Generates the symmetric key and the RSA key pair and stores them in the
	 * database with the password.
	 * 
	 * @param password
	 * @return false when the keys could not be made or stored
	 */
	public boolean defineKeys(String password) {
		try {
			
			// The hash must be set first because both save methods label their rows with md5hash.
			md5hash = md5(password);
			
			this.symmetricKey = generateSymmetricKey(password);
			// Must come before saveAsymmetricKeysInDatabase, which stores the encodings of
			// publicKey and privateKey.
			generateRSAKeyPair();

			saveAsymmetricKeysInDatabase();
			saveSymmetricKeyToDatabase(password);
			
			KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();
			// Makes the newly saved group the current store, so getCurrentKeyId and
			// getCurrentStoreKeyId report its row.
			symmetricKeyEntity = kDAO.getKeyByGroup(md5hash);
			symmetricKeyId = symmetricKeyEntity.getID();

		} catch (Exception e) {
			e.printStackTrace();
			// Nothing half made stays in use: keysExist() reads false again.
			symmetricKey = null;
			publicKey = null;
			privateKey = null;
			return false;
		}
		return true;
	}
	
	// Stores placeholder main and password keys for a fake store.
	public void createKeyForFakeStore(String password){
		try {
			
			String md5hash = md5(password);
			
			KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();
			Key kSym = new Key();
			// The MAIN row holds the bytes of the MD5 hex text, not a cipher key. A failing md5
			// call inserts nothing, and a failure between the two inserts leaves only the MAIN
			// row.
			kSym.setHash(md5hash.getBytes());
			kSym.setType(KeyType.MAIN);
			kSym.setGroup(md5hash);
			kDAO.insert(kSym);
			
			Key kPass = new Key();
			kPass.setPassword(password);
			kPass.setType(KeyType.PASSWORD);
			kPass.setGroup(md5hash);
			kDAO.insert(kPass);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Touches only the pending static fields, not the database; on an exception the earlier
	 * pending values stay. generateSymmetricKey records the password in newKeyStart only if the
	 * flag is already set.
	 */
	public void defineNewKeys(String password) {
		try {
			
			newMd5hash = md5(password);
			newOriginalPasswd = password;
			
			this.newSymmetricKey = generateSymmetricKey(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects defineNewKeys to have run first, because its pending values are copied straight in.
	 * The first MAIN and PASSWORD rows are updated in place, so their group column keeps the old
	 * hash while newMd5hash goes only to the field.
	 */
	public void migrateNewSymmetricKeys() {
		this.md5hash = newMd5hash;
		this.originalPasswd = newOriginalPasswd;
		this.symmetricKey = this.newSymmetricKey;
		KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();

		Key mainKey = kDAO.getFirstKeyOfType(KeyType.MAIN);
		mainKey.setHash(this.symmetricKey);
		kDAO.update(mainKey);

		Key passKey = kDAO.getFirstKeyOfType(KeyType.PASSWORD);
		passKey.setPassword(originalPasswd);
		kDAO.update(passKey);
	}

	public byte[] generateSymmetricKey(String password)
			throws UnsupportedEncodingException, NoSuchProviderException,
			NoSuchAlgorithmException {

		if (changingPasswordFlag) {
			newKeyStart = password.getBytes(CHARACTER_ENCODING);
		} else {
			keyStart = password.getBytes(CHARACTER_ENCODING);
		}

		KeyGenerator kgen = KeyGenerator.getInstance(getSimetricEncyptionAlgorithm());
		// Unseeded, so the key is random and not derived from the password.
		SecureRandom sr = new SecureRandom();

		// A 128-bit request gives a 16-byte key; the password bytes go only into keyStart or
		// newKeyStart and have no effect on the key.
		kgen.init(128, sr);
		SecretKey secretKey = kgen.generateKey();

		// Get the raw byte encoding of the key
		byte[] rawkey = secretKey.getEncoded();
		return rawkey;

	}

	/**
	 * RC4 is a stream cipher, so the output file is exactly as long as the input; FileOutputStream
	 * truncates an existing output file before writing.
	 */
	public void symetricEncrypt(File inputFile, File outputFile)
			throws IOException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException {

		FileInputStream fis = new FileInputStream(inputFile);
		File outfile = outputFile;
		if (!outfile.exists()) {
			outfile.createNewFile();
		}
		FileOutputStream fos = new FileOutputStream(outfile);
		SecretKeySpec skeySpec = null;

		if (changingPasswordFlag) {
			skeySpec = new SecretKeySpec(newSymmetricKey,
					getSimetricEncyptionAlgorithm());
		} else {
			skeySpec = new SecretKeySpec(symmetricKey,
					getSimetricEncyptionAlgorithm());
		}
		

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		CipherInputStream cis = new CipherInputStream(fis, cipher);

		int BUFFER_SIZE = 1024*1024*2;
		byte[] buff = new byte[BUFFER_SIZE];

		// The loop ends when read returns -1 at end of stream; each chunk of up to 2 MiB is
		// flushed as soon as it is written.
		for (int read = 0; (read = cis.read(buff, 0, BUFFER_SIZE)) > 0;) {
			fos.write(buff, 0, read);
			fos.flush();
		}

		fos.flush();
		fos.close();
		cis.close();
	}

	public void symetricEncryptInPlace(File fileToCrypt) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {

		// In-place works because RC4 output is as long as its input, so each chunk can be written
		// back over the offset it was read from.
		RandomAccessFile raf = new RandomAccessFile(fileToCrypt.getAbsolutePath(),
				"rw");
		FileChannel channel = raf.getChannel();

		SecretKeySpec skeySpec = null;
		if (changingPasswordFlag) {
			skeySpec = new SecretKeySpec(newSymmetricKey,
					getSimetricEncyptionAlgorithm());
		} else {
			skeySpec = new SecretKeySpec(symmetricKey,
					getSimetricEncyptionAlgorithm());
		}
		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		long position = 0;

		int BUFFER_SIZE = 128 * 1024;

		ByteBuffer buffIn = ByteBuffer.allocate(BUFFER_SIZE);

		// Positional reads and writes do not move the channel position, so it stays 0 and the loop
		// really ends at the break when read returns -1. A file of 0 or 1 byte makes size-1 at
		// most 0, so the loop never runs.
		while (channel.position() < (channel.size()-1)) {
			// Example for a 300 KiB file: 131072 bytes at 0, 131072 at 131072, 45056 at 262144,
			// then -1 and the break.
			int read = channel.read(buffIn,position);
			// The array is read directly, so rewind only resets the position, and clear()
			// afterwards readies the buffer for the next read.
			buffIn.rewind();
			if(read>0){
				// One cipher object is used for every chunk, so the keystream carries on across
				// chunks and the result equals encrypting the whole file in one pass; update
				// returns exactly read bytes for RC4.
				byte[] update = cipher.update(buffIn.array(),0,read);
				channel.write(ByteBuffer.wrap(update), position);
				position+=read;			
				buffIn.clear();
			}else{
				break;
			}
		}

		// Forces content and metadata to storage before the channel closes.
		channel.force(true);
		channel.close();

		raf.close();
	}

	/**
	 * Same chunk loop as symetricEncryptInPlace, but always with symmetricKey, whatever
	 * changingPasswordFlag says.
	 */
	public void symetricDecryptInPlace(File fileToCrypt) throws IOException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {

		RandomAccessFile raf = new RandomAccessFile(fileToCrypt.getAbsolutePath(),
				"rw");
		FileChannel channel = raf.getChannel();

		SecretKeySpec skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		long position = 0;

		int BUFFER_SIZE = 128 * 1024;

		ByteBuffer buffIn = ByteBuffer.allocate(BUFFER_SIZE);

		while (channel.position() < (channel.size()-1)) {
			int read = channel.read(buffIn,position);
			buffIn.rewind();
			if(read>0){
				byte[] update = cipher.update(buffIn.array(),0,read);
				channel.write(ByteBuffer.wrap(update), position);
				position+=read;			
				buffIn.clear();
			}else{
				break;
			}
		}

		channel.force(true);
		channel.close();

		raf.close();
	}

	/**
	 * State of one step-by-step in-place operation, kept between a Start call and the
	 * symetricCryptInPlaceUpdate calls that follow; its chunks are 1 MiB, against 128 KiB for the
	 * one-call versions.
	 */
	private class CryptingInPlaceUtils{
		SecretKeySpec skeySpec;
		Cipher cipher;
		RandomAccessFile raf;
		FileChannel channel;
		long position;
		ByteBuffer buffIn;
		int BUFFER_SIZE;	
		
		private CryptingInPlaceUtils(){
			position = 0;
			BUFFER_SIZE = 1024 * 1024;
		}
	}
	
	/**
	 * Set by either Start method and nulled by symetricCryptInPlaceUpdate once the file is done;
	 * calling Update before Start or after completion throws NullPointerException.
	 */
	CryptingInPlaceUtils dip;
	
	public void symetricDecryptInPlaceStart(File fileToCrypt) throws IOException,
	NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidKeyException {
		dip = new CryptingInPlaceUtils();
		
		dip.raf = new RandomAccessFile(fileToCrypt.getAbsolutePath(),
		"rw");
		dip.channel = dip.raf.getChannel();
		// Uses the current key even while changingPasswordFlag is set.
		dip.skeySpec = new SecretKeySpec(symmetricKey,
		getSimetricEncyptionAlgorithm());
		
		dip.cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());
		
		dip.cipher.init(Cipher.DECRYPT_MODE, dip.skeySpec);

		dip.position = 0;
		dip.buffIn = ByteBuffer.allocate(dip.BUFFER_SIZE);
	}

	public void symetricEncryptInPlaceStart(File fileToCrypt) throws IOException,
	NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidKeyException {
		
		dip = new CryptingInPlaceUtils();
		
		dip.raf = new RandomAccessFile(fileToCrypt.getAbsolutePath(),
				"rw");
		dip.channel = dip.raf.getChannel();

		// Unlike symetricEncryptInPlace, this start also ignores changingPasswordFlag and always
		// uses symmetricKey.
		dip.skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());
		
		dip.cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		dip.cipher.init(Cipher.ENCRYPT_MODE, dip.skeySpec);

		dip.position = 0;

		dip.buffIn = ByteBuffer.allocate(dip.BUFFER_SIZE);
		
	}

	/**
	 * Processes one chunk per call and returns the byte count done so far, or -1 after closing the
	 * file. Example for a 2.5 MiB file: 1048576, 2097152, 2621440, then -1.
	 */
	public int symetricCryptInPlaceUpdate(File fileToCrypt) throws IOException,
	NoSuchAlgorithmException, NoSuchPaddingException,
	InvalidKeyException {
		
			int ret = -1;
			// As in the one-call loop, channel.position() stays 0, so completion is detected by
			// read returning -1 in the inner else branch.
			if (dip.channel.position() < dip.channel.size()-1) {
				int read = dip.channel.read(dip.buffIn,dip.position);
				dip.buffIn.rewind();
				if(read>0){
					byte[] update = dip.cipher.update(dip.buffIn.array(),0,read);
					dip.channel.write(ByteBuffer.wrap(update), dip.position);
					dip.position+=read;			
					dip.buffIn.clear();
					ret = (int) (float) dip.position;
				}else{
					dip.channel.force(true);
					dip.channel.close();
					dip.raf.close();
					dip = null;
				}
			}else{
			dip.channel.force(true);
			dip.channel.close();	
			dip.raf.close();
			dip = null;
			}
		return ret;
	}

	/**
	 * Decryption happens as the caller reads the returned stream, with the current key.
	 */
	public CipherInputStream getDecryptedInputStream(FileInputStream fis)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {

		SecretKeySpec skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		CipherInputStream cis = new MyCipherInputStream(fis, cipher);
		return cis;
	}

	public byte[] symmetricDataEncryption(long dataToCipherID)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		// Encrypts the id's 8 big-endian bytes from longToBytes; for example, id 1 becomes seven
		// zero bytes followed by 0x01.
		return symmetricDataEncryption(longToBytes(dataToCipherID));
	}

	public byte[] symmetricDataEncryption(byte[] dataToCipher, byte[] customKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		// Checked only when assertions are enabled at runtime; otherwise a null key fails in the
		// SecretKeySpec constructor.
		assert customKey != null;

		SecretKeySpec skeySpec = new SecretKeySpec(customKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

		byte[] encrypted = cipher.doFinal(dataToCipher);

		return encrypted;
	}

	public byte[] symmetricDataEncryption(byte[] dataToCipher)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		SecretKeySpec skeySpec = null;

		// The flag chooses between the pending key and the current key, so data can be written
		// under the new key during a password change.
		if (changingPasswordFlag) {
			assert newSymmetricKey != null;
			skeySpec = new SecretKeySpec(newSymmetricKey,
					getSimetricEncyptionAlgorithm());
		} else {
			assert symmetricKey != null;
			skeySpec = new SecretKeySpec(symmetricKey,
					getSimetricEncyptionAlgorithm());
		}

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		System.gc();
		
		byte[] encrypted = cipher.doFinal(dataToCipher);

		return encrypted;
	}

	public byte[] symmetricDataDecryption(byte[] dataToCipher)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		assert symmetricKey != null && symmetricKey.length > 0;

		SecretKeySpec skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		// Decrypts in 256-byte steps. update is given the whole buffer, so on a short final read
		// it also consumes leftover bytes, but only readBytes of output are written, which keeps
		// the result exactly as long as the input.
		InputStream is = new ByteArrayInputStream(dataToCipher);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buffer = new byte[256];
		int readBytes;
		int accum = 0;
		try {
			while ((readBytes = is.read(buffer, 0, buffer.length)) > 0) {
				byte[] arr = cipher.update(buffer);
				os.write(arr, 0, readBytes);
				accum+=buffer.length;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError o){
			TestFlight.passCheckpoint("OUT OF MEMORY, ENCRYPTION MANAGER size = " + dataToCipher.length);
		}
		
		return os.toByteArray();
	}
	
	/**
	 * Decrypts the file into a new temp file in the external cache directory and returns that
	 * file; returns null only if the temp file or either stream cannot be opened.
	 */
	public File symetricDataDecryption(File dataToCipher)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		assert symmetricKey != null && symmetricKey.length > 0;

		SecretKeySpec skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		FileOutputStream os;
		File f = null;
		InputStream is;
		try {
			f = File.createTempFile("temp", null, context.getExternalCacheDir());
			os = new FileOutputStream(f);
			is = new FileInputStream(dataToCipher);
			// The temp file is removed only when the VM exits normally; until then the caller owns
			// it.
			f.deleteOnExit();
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		byte[] buffer = new byte[256];
		int readBytes = 0;
		int sum = 0;
		try {
			while ((readBytes = is.read(buffer, 0, buffer.length)) > 0) {
				byte[] arr = cipher.update(buffer);
				os.write(arr, 0, readBytes);
				sum+=buffer.length;
			}
			os.close();
		} catch (IOException e) {
			// After an IOException in the copy loop the partly written file is still returned.
			e.printStackTrace();
		} catch(OutOfMemoryError e){}
		return f;
	}

	public byte[] symmetricDataDecryption(byte[] dataToCipher, byte[] customKey)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		
		assert symmetricKey != null && symmetricKey.length > 0;

		// customKey is the key actually used here; the chunk loop is the same as in the
		// one-argument overload.
		SecretKeySpec skeySpec = new SecretKeySpec(customKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		InputStream is = new ByteArrayInputStream(dataToCipher);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buffer = new byte[256];
		int readBytes = 0;
		try {
			while ((readBytes = is.read(buffer, 0, buffer.length)) > 0) {
				byte[] arr = cipher.update(buffer);
				os.write(arr, 0, readBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toByteArray();
	}
	
	public byte[] symmetricDataDecryption(byte[] dataToCipher, int offset, int count)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {

		assert symmetricKey != null;

		SecretKeySpec skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(getSimetricEncyptionAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		// Decrypts only the count bytes starting at offset; with RC4 the result is count bytes
		// long.
		byte[] decrypted = cipher.doFinal(dataToCipher, offset, count);

		return decrypted;
	}

	/**
	 * Returns a ready DECRYPT_MODE cipher on the current key for callers that run the data through
	 * it themselves.
	 */
	public Cipher getDecryptCipher()
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException {

		assert symmetricKey != null;

		SecretKeySpec skeySpec = new SecretKeySpec(symmetricKey,
				getSimetricEncyptionAlgorithm());

		// Instantiate the cipher
		Cipher cipher = Cipher.getInstance(SYMMETRIC_ENCRYPTION_ALGORITHM);

		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		return cipher;
	}

	public byte[] symmetricStringEncryption(String stringToCipher)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		// Encodes with the platform default charset, and symmetricStringDecryption decodes with it
		// too, so a round trip holds while the default stays the same.
		return symmetricDataEncryption(stringToCipher.getBytes());
	}

	public String symmetricStringDecryption(byte[] dataToDecipher)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		return new String(symmetricDataDecryption(dataToDecipher));
	}

	public String symmetricStringDecryption(byte[] dataToDecipher,
			byte[] customKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException {
		return new String(symmetricDataDecryption(dataToDecipher, customKey));
	}

	// Asymmetric Methods----------------------------------------------

	public void generateRSAKeyPair() {
		try {

			KeyPairGenerator keyPairGenerator = KeyPairGenerator
					.getInstance(ASYMMETRIC_ENCRYPTION_ALGORITHM);

			// The key pair is stored, never derived again, so it comes from an unseeded SecureRandom.
			SecureRandom sr = new SecureRandom();

			// The 1024-bit modulus gives 128-byte RSA blocks, which is the decryption block size
			// that blockCipher uses.
			keyPairGenerator.initialize(1024, sr);

			KeyPair kp = keyPairGenerator.generateKeyPair();
			publicKey = kp.getPublic();
			privateKey = kp.getPrivate();

		} catch (Exception e) {
			// On failure the exception is only printed, and publicKey and privateKey keep their
			// earlier values.
			System.err.println("Caught exception " + e.toString());
		}
	}

	public byte[] asymmetricDataEncryption(byte[] dataToCipher, byte[] key)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidKeySpecException {
		
		System.gc();
		Cipher cipher = Cipher.getInstance(ASYMMETRIC_ENCRYPTION_ALGORITHM);
		java.security.KeyFactory keyFactory = java.security.KeyFactory
				.getInstance("RSA");
		// The key bytes must be an X.509 SubjectPublicKeyInfo encoding, the form
		// getEncodedPublicKey returns.
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(key);
		PublicKey pub = keyFactory.generatePublic(publicKeySpec);
		cipher.init(Cipher.ENCRYPT_MODE, pub);

		// blockCipher splits the input into 100-byte plaintext blocks and encrypts each one on its
		// own.
		return blockCipher(dataToCipher, Cipher.ENCRYPT_MODE, cipher);
	}

	public byte[] asymmetricDataEncryption(byte[] dataToCipher)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {

		System.gc();
		assert publicKey != null;

		Cipher cipher = Cipher.getInstance(ASYMMETRIC_ENCRYPTION_ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		return blockCipher(dataToCipher, Cipher.ENCRYPT_MODE, cipher);
	}

	public byte[] asymmetricDataDecryption(byte[] data)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {

		assert privateKey != null;

		Cipher cipher = Cipher.getInstance(ASYMMETRIC_ENCRYPTION_ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);

		// Input is processed in 128-byte blocks, so it should be a whole number of 1024-bit RSA
		// outputs.
		return blockCipher(data, Cipher.DECRYPT_MODE, cipher);
	}

	public byte[] asymmetricStringEncryption(String stringToCipher)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchProviderException {
		return asymmetricDataEncryption(stringToCipher.getBytes());
	}

	public String asymmetricStringDecryption(byte[] dataToDecipher)
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchProviderException {
		// trim removes leading and trailing characters up to U+0020, zero bytes among them.
		return new String(asymmetricDataDecryption(dataToDecipher)).trim();
	}

	public byte[] getEncodedPrivateKey() {
		// Throws NullPointerException if no private key has been generated or loaded.
		return privateKey.getEncoded();
	}

	public byte[] getEncodedPublicKey() {
		return publicKey.getEncoded();
	}

	public void readAsymmetricKeysFromDatabase() {
		readPrivateKeyFromDatabase();
		readPublicKeyFromDatabase();
	}

	/**
	 * With no PUBLIC row, or when parsing fails, publicKey keeps its earlier value.
	 */
	public void readPublicKeyFromDatabase() {
		KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();
		Key pKey = kDAO.getByType(KeyType.PUBLIC);

		if (pKey != null) {
			X509EncodedKeySpec x509keyspec = new X509EncodedKeySpec(
					pKey.getHash());

			try {

				java.security.KeyFactory keyFactory = java.security.KeyFactory
						.getInstance("RSA");
				publicKey = keyFactory.generatePublic(x509keyspec);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void readPrivateKeyFromDatabase() {
		KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();
		Key pKey = kDAO.getByType(KeyType.PRIVATE);

		if (pKey != null) {
			// The private key row holds a PKCS#8 encoding, the form getEncodedPrivateKey returns.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pKey.getHash());

			try {
				java.security.KeyFactory keyFactory = java.security.KeyFactory
						.getInstance("RSA");
				privateKey = keyFactory.generatePrivate(keySpec);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs generateRSAKeyPair and md5hash set first; both rows are labeled with the same group as
	 * the symmetric rows.
	 */
	private void saveAsymmetricKeysInDatabase() {
		KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();

		Key privKey = new Key();
		privKey.setHash(getEncodedPrivateKey());
		privKey.setType(KeyType.PRIVATE);
		privKey.setGroup(md5hash);
		kDAO.insert(privKey);

		Key pubKey = new Key();
		pubKey.setHash(getEncodedPublicKey());
		pubKey.setType(KeyType.PUBLIC);
		pubKey.setGroup(md5hash);
		kDAO.insert(pubKey);
	}

	private void readSymmetricKeyFromDatabase() {
		KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();
		// Always reads the first MAIN row, whichever group was chosen.
		Key pKey = kDAO.getFirstKeyOfType(KeyType.MAIN);
		symmetricKey = pKey == null ? null : pKey.getHash();

		if(symmetricKey != null){
			symmetricKeyId = pKey.getID();
			// The key was stored as one 100-byte RSA block, whose decryption drops leading zero bytes.
			if (symmetricKey.length < 100) {
				byte[] block = new byte[100];
				System.arraycopy(symmetricKey, 0, block, 100 - symmetricKey.length, symmetricKey.length);
				symmetricKey = block;
			}
			// Keys of 16, 24 or 32 bytes are kept as they are. Otherwise the first of bytes 16, 24
			// and 32 that is zero sets the length, and that many leading bytes are kept; for
			// example, a 100-byte block with byte 16 nonzero and byte 24 zero keeps its first 24
			// bytes. If none of the three is zero, count stays 0 and the key becomes an empty
			// array.
			if(symmetricKey.length != 16 && symmetricKey.length != 24 && symmetricKey.length != 32) {
				int count = 0;
				if (symmetricKey[16] == 0) {
					count = 16;
				} else if (symmetricKey[24] == 0) {
					count = 24;
				} else if (symmetricKey[32] == 0) {
					count = 32;
				}

				byte[] shortKey = new byte[count];
				System.arraycopy(symmetricKey, 0, shortKey, 0, count);
				symmetricKey = shortKey;
			}
		}
	}

	public static long getMainStoreKeyId() {
		return symmetricKeyId;
	}

	/**
	 * Prefers the row chosen by defineKeys or validatePassword, else the id of the last MAIN row
	 * loaded.
	 */
	public static long getCurrentStoreKeyId(){
		if(symmetricKeyEntity != null){
			return symmetricKeyEntity.getID();
		}else{
			return getMainStoreKeyId();
		}
	}

	/**
	 * Stores the raw key and the password as given, both labeled with md5hash so that
	 * getKeyByGroup can find the group.
	 */
	private void saveSymmetricKeyToDatabase(String password) {
		KeyDAO kDAO = DAOFactory.getInstance(context).getKeyDao();
		Key kSym = new Key();
		kSym.setHash(symmetricKey);
		kSym.setType(KeyType.MAIN);
		kSym.setGroup(md5hash);
		kDAO.insert(kSym);

		Key kPass = new Key();
		kPass.setPassword(password);
		kPass.setType(KeyType.PASSWORD);
		kPass.setGroup(md5hash);
		kDAO.insert(kPass);
	}

	public boolean validateMainPassword(String password) {
		KeyDAO kDao = DAOFactory.getInstance(context).getKeyDao();

		// Only the first PASSWORD row is compared; if there is none, the call throws
		// NullPointerException.
		Key pass = kDao.getFirstKeyOfType(KeyType.PASSWORD);

		if (pass.getPassword().equals(password))
			return true;
		else
			return false;
	}

	public boolean isPasswordInUse(String password) {
		boolean pass = false;
		
		KeyDAO kDao = DAOFactory.getInstance(context).getKeyDao();
		List<Key> passList = kDao.getAllPasswords();
		
		// Stops at the first stored password equal to the argument; an empty list gives false.
		for(Iterator<Key> it = passList.iterator(); it.hasNext() && !pass;){
			Key tKey = it.next();
			pass = password.equals(tKey.getPassword());
		}
		
		return pass;
	}
	
	public boolean validatePassword(String password) {
		boolean pass = false;
		
		KeyDAO kDao = DAOFactory.getInstance(context).getKeyDao();
		List<Key> passList = kDao.getAllPasswords();
		Key foundKey = null;
		
		for(Iterator<Key> it = passList.iterator(); it.hasNext() && !pass;){
			foundKey = it.next();
			pass = password.equals(foundKey.getPassword());
		}
		
		if(pass){
			// On a match, the matched row's group becomes the current store, and
			// readSymmetricKeyFromDatabase then reloads symmetricKey and symmetricKeyId.
			symmetricKeyEntity = kDao.getKeyByGroup(foundKey.getGroup());
			symmetricKey = kDao.getFirstKeyOfType(KeyType.MAIN).getHash();
			readSymmetricKeyFromDatabase();
		}
		
		return pass;
	}

	public long getCurrentKeyId() {
		// Throws NullPointerException until defineKeys or a successful validatePassword has set
		// the entity.
		return symmetricKeyEntity.getID();
	}

	public void setChangingPasswordFlag(boolean changingPasswordFlag) {
		EncryptionManager.changingPasswordFlag = changingPasswordFlag;
	}

	// END Asymmetric Methods----------------------------------------------

	private byte[] blockCipher(byte[] bytes, int mode, Cipher cipher)
			throws IllegalBlockSizeException, BadPaddingException {
		// string initialize 2 buffers.
		// scrambled will hold intermediate results

		byte[] scrambled = new byte[0];

		// toReturn will hold the total result
		byte[] toReturn = new byte[0];
		// if we encrypt we use 100 byte long blocks. Decryption requires 128
		// byte long blocks (because of RSA)
		int length = (mode == Cipher.ENCRYPT_MODE) ? 100 : 128;

		// another buffer. this one will hold the bytes that have to be modified
		// in this step
		byte[] buffer = new byte[length];

		// Example for encrypting 250 bytes: at i=100, bytes 0-99 go to doFinal; at i=200, bytes
		// 100-199 do, and the buffer shrinks to 50. The final doFinal takes bytes 200-249. With
		// the 1024-bit keys made here that gives 3 × 128 = 384 bytes.
		for (int i = 0; i < bytes.length; i++) {

			// if we filled our buffer array we have our block ready for de- or
			// encryption
			if ((i > 0) && (i % length == 0)) {
				// execute the operation
				scrambled = cipher.doFinal(buffer);
				// add the result to our total result.
				toReturn = append(toReturn, scrambled);
				// here we calculate the length of the next buffer required
				int newlength = length;

				// if newlength would be longer than remaining bytes in the
				// bytes array we shorten it.
				if (i + length > bytes.length) {
					// Shrinking the last buffer gives doFinal exactly the remaining bytes instead
					// of a block padded with zeros.
					newlength = bytes.length - i;
				}
				// clean the buffer array
				buffer = new byte[newlength];
			}
			// copy byte into our buffer.
			buffer[i % length] = bytes[i];
		}

		// this step is needed if we had a trailing buffer. should only happen
		// when encrypting.
		// example: we encrypt 110 bytes. 100 bytes per run means we "forgot"
		// the last 10 bytes. they are in the buffer array
		scrambled = cipher.doFinal(buffer);

		// final step before we can return the modified data.
		toReturn = append(toReturn, scrambled);

		return toReturn;
	}

	/**
	 * Returns a new array holding prefix followed by suffix; neither input is changed.
	 */
	private byte[] append(byte[] prefix, byte[] suffix) {
		byte[] toReturn = new byte[prefix.length + suffix.length];
		for (int i = 0; i < prefix.length; i++) {
			toReturn[i] = prefix[i];
		}
		for (int i = 0; i < suffix.length; i++) {
			toReturn[i + prefix.length] = suffix[i];
		}
		return toReturn;
	}

	public String encryptStringToString(String str) {

		try {
			// Returns null when any of the caught crypto exceptions occurs.
			return encryptBase64(symmetricDataEncryption(str.getBytes()));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String decryptStringToString(String str) {
		try {
			// Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
			// caught here.
			return symmetricStringDecryption(decryptBase64(str));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	// end Basic ciphering methods

	public String encryptBase64(byte[] input) {
		// URL_SAFE uses '-' and '_' in place of '+' and '/'. Without NO_WRAP the output has a line
		// break every 76 characters and a trailing newline.
		return Base64.encodeToString(input, Base64.URL_SAFE);
	}

	public byte[] decryptBase64(String str) {
		return Base64.decode(str, Base64.URL_SAFE);
	}

	// md5 function
	public String md5(String password) throws Exception {
		byte[] bytesOfMessage = password.getBytes("UTF-8");

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		// BigInteger reads the digest as signed, so a digest whose first byte is 0x80 or more
		// gives a leading '-', and leading zero digits are dropped, so the text can be shorter
		// than 32 digits.
		BigInteger bigInt = new BigInteger(thedigest);
		return bigInt.toString(16);
	}

	public String md5(byte[] array) throws Exception {

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(array);
		BigInteger bigInt = new BigInteger(thedigest);
		return bigInt.toString(16);
	}

	/**
	 * Big-endian; for example, 258 becomes 00 00 00 00 00 00 01 02.
	 */
	public byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(x);
		return buffer.array();
	}

	/**
	 * Inverse of longToBytes. More than 8 bytes throws BufferOverflowException, and fewer than 8
	 * make getLong throw BufferUnderflowException.
	 */
	public long bytesToLong(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.put(bytes);
		buffer.flip();
		return buffer.getLong();
	}
}
