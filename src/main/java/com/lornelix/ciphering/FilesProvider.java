package com.lornelix.ciphering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Singleton that makes sure the storage folders under Constants.ROOT_PATH exist, then reads and
 * writes files and turns paths into encrypted or hashed form.
 */
public class FilesProvider implements IFilesProvider {

	// SINGLETON
	private static FilesProvider instance = null;
	private static EncryptionManager eManager;

	/**
	 * The first call runs the constructor, so the folders are created then and not at class load.
	 */
	public static FilesProvider getInstance() {
		if (instance == null) {
			instance = new FilesProvider();
		}
		return instance;
	}

	/**
	 * Every command runs whichever folder failed; "-p" makes existing folders and missing parents
	 * harmless, and the root comes first.
	 */
	private void executeMkDirsFromShell() {
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("mkdir -p " + Constants.ROOT_PATH);
		commandLine.add("mkdir -p " + Constants.ROOT_PATH + "database");
		commandLine.add("mkdir -p " + Constants.ROOT_PATH + "files");
		commandLine.add("mkdir -p " + Constants.ROOT_PATH + "restored_files");

		final StringBuilder tBuilder = new StringBuilder();

		try {
			Process p0 = Runtime.getRuntime().exec(commandLine.get(0));
			// Only standard output is collected; error output is not read, so shell errors are
			// missing from the log.
			String result = convertStreamToString(p0.getInputStream());
			tBuilder.append(result);

			Process p1 = Runtime.getRuntime().exec(commandLine.get(1));
			result = convertStreamToString(p1.getInputStream());
			tBuilder.append(result);

			Process p2 = Runtime.getRuntime().exec(commandLine.get(2));
			result = convertStreamToString(p2.getInputStream());
			tBuilder.append(result);

			Process p3 = Runtime.getRuntime().exec(commandLine.get(3));
			result = convertStreamToString(p3.getInputStream());
			tBuilder.append(result);
		} catch (IOException e) {
			e.printStackTrace();
		}

		TestFlight.passCheckpoint("after shell mkdir");
		TestFlight.log(tBuilder.toString());
	}

	static String convertStreamToString(InputStream is) {
		// "\\A" matches only at the start of the input, so next() returns the whole stream as one
		// token; an empty stream gives "".
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Each folder is checked on its own, so up to four failures can run the full shell batch up to
	 * four times.
	 */
	private FilesProvider() {
		File rootFolder = new File(Constants.ROOT_PATH);
		File database = new File(Constants.ROOT_PATH + "database");
		File files = new File(Constants.ROOT_PATH + "files");
		File restoringFolder = new File(Constants.ROOT_PATH + "restored_files");

		// create folders if they don't exist, falling back to the shell on failure
		if (!rootFolder.exists() && !rootFolder.mkdirs()) {
			TestFlight.passCheckpoint("Failed to make root dir");
			executeMkDirsFromShell();
		}

		if (!database.exists() && !database.mkdirs()) {
			TestFlight.passCheckpoint("Failed to make db dir");
			executeMkDirsFromShell();
		}

		if (!files.exists() && !files.mkdirs()) {
			TestFlight.passCheckpoint("Failed to make files dir");
			executeMkDirsFromShell();
		}

		if (!restoringFolder.exists() && !restoringFolder.mkdirs()) {
			TestFlight.passCheckpoint("Failed to make restoring dir");
			executeMkDirsFromShell();
		}

	}

	@Override
	public String decryptPath(String encrytedPath) {

		try {
			// If getInstance throws, the static field keeps whatever value it already had.
			eManager = EncryptionManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The argument must be Base64 text: it is decoded first, then decrypted; any crypto
			// failure returns null.
			return eManager.symmetricStringDecryption(eManager.decryptBase64(encrytedPath));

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

	@Override
	public String encryptPath(String path) {
		// the path is hashed with md5

		try {
			eManager = EncryptionManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null if hashing throws, so callers must handle a null result.
		String hashedResult = null;
		try {
			hashedResult = eManager.md5(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hashedResult;
	}

	@Override
	public byte[] encryptImage(Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting, but the image is still re-encoded lossily.
		image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		byte[] imageByteArray = out.toByteArray();
		return encryptImage(imageByteArray);
	}

	@Override
	public Bitmap decryptImage(String path) throws Exception {
		String decryptedPath = decryptPath(path);
		// The argument is the encrypted path; it must decrypt to a readable file path.
		byte[] imageByteArray = this.readFile(decryptedPath);
		return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
	}

	public byte[] readFile(String filename) throws IOException {
		File file = new File(filename);
		return readFile(file);
	}

	public byte[] readFile(File file) throws IOException {
		// Open file
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// Get length
			long longlength = f.length();
			// The whole file goes into one array, so its length must fit in an int.
			int length = (int) longlength;
			// Read file and return data
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

	public void writeFile(byte[] data, String filename) {
		File filetowrite = new File(filename);
		File parent = filetowrite.getParentFile();
		// Creating the parent first lets callers write to nested paths that do not exist yet.
		parent.mkdirs();
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(filetowrite);
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					System.out.println("Error while closing stream: " + e);
				}
		}
	}

	@Override
	public byte[] encryptVideo(byte[] video) {
		return null;
	}

	@Override
	public Bitmap decryptVideo(byte[] encryptedVideo) throws IOException {
		return null;
	}

	@Override
	public byte[] encryptImage(byte[] originalImageData) {
		return null;
	}

	@Override
	public void moveToVault(String filename) {

	}

	@Override
	public void moveOutsideOfVault(byte[] encryptedData) {

	}

	/**
	 * Synchronized on the singleton; the result of delete() is ignored, so a missing file is a
	 * silent no-op.
	 */
	@Override
	public synchronized void deleteFile(String path_full) {

		try {
			File file = new File(path_full);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
