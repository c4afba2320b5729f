package com.lornelix.net;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lornelix.utils.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 *  Service for backup download needs.
 * */

public class DownloadService extends IntentService {

	public static final String FILES_URLS = "FILES_URLS";
	public static final String FILES_PATHS = "files_location";
	public static final String FILES_LEFT = "FILES_LEFT";

	public static final int DOWNLOAD_FAILED = 997;
	public static final int UPDATE_PROGRESS = 2442;
	ArrayList<String> filesURLs;
	ArrayList<String> filesPaths;

	ResultReceiver receiver;

	/**
	 * ROOT_PATH up to its last "/", which is its parent: "/sdcard/Locker/data" gives
	 * "/sdcard/Locker". ROOT_PATH must contain "/", or substring throws.
	 */
	private final String EXTERNAL_DIR_PATH = Constants.ROOT_PATH.substring(0,
			Constants.ROOT_PATH.lastIndexOf("/"));

	// the existing dir is moved aside under this name while the backup downloads
	private static final String RENAME_DIR_SUFFIX = ".tmp";
	/**
	 * Both suffixes are appended: "/sdcard/Locker" becomes "/sdcard/Locker.tmp.tmp".
	 */
	private final String NEW_EXTERNAL_DIR_PATH = EXTERNAL_DIR_PATH
			+ RENAME_DIR_SUFFIX + RENAME_DIR_SUFFIX;

	public DownloadService() {
		super("DownloadBackupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		filesURLs = intent.getStringArrayListExtra(FILES_URLS);
		filesPaths = intent.getStringArrayListExtra(FILES_PATHS);
		receiver = intent.getParcelableExtra("receiver");

		// first send number of files to download
		Bundle resultData = new Bundle();
		resultData.putInt("progress", 0);
		// The receiver and both lists must be in the intent; a missing extra throws here, before
		// anything is renamed.
		resultData.putInt(FILES_LEFT, filesPaths.size());
		receiver.send(UPDATE_PROGRESS, resultData);

		// The old contents are moved aside first so a failed download can restore them.
		renameAllFiles();

		try {

			// URLs and paths are paired by index; if the lists differ in length, nothing is
			// downloaded and the old contents are put back.
			if (filesURLs.size() == filesPaths.size()) {
				for (int i = 0; i < filesURLs.size(); i++) {
					downloadFile(filesURLs.get(i), filesPaths.get(i));

					Bundle fileResultData = new Bundle();
					// Multiplying before dividing keeps integer precision; 3 files report 33, 66
					// and 100.
					fileResultData.putInt("progress", 100 * (i + 1)
							/ (filesPaths.size()));
					fileResultData.putInt(FILES_LEFT, filesPaths.size()
							- (i + 1));
					receiver.send(UPDATE_PROGRESS, fileResultData);
				}
			} else {
				throw new IllegalArgumentException("URL and path lists differ in length");
			}

			resultData = new Bundle();
			resultData.putInt("progress", 100);
			resultData.putInt(FILES_LEFT, 0);

		} catch (Exception e) {
			e.printStackTrace();

			receiver.send(DOWNLOAD_FAILED, null);
			
			// delete all files and rename back to old dir name
			revertRename();
			return;
		}
		
		// The old copy is discarded only after every file has succeeded, and the final 100% is
		// sent after that.
		removeRenamedFiles();

		receiver.send(UPDATE_PROGRESS, resultData);

	}

	/**
	 * Delegates to the platform's default hostname verifier.
	 */
	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * Sets the process-wide default socket factory. On failure the error is printed and the
	 * previous default stays in place.
	 */
	private static void useDefaultTrustManagers() {
		// Install the platform's default trust managers to validate certificate chains
		try {
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the file from url and places it in file
	 * 
	 * @param urlToDownload
	 *            Url of the file to download
	 * @param filePath
	 *            Where to place the file
	 * @throws IOException
	 *             If problems with connection or file write has occurred
	 */
	void downloadFile(String urlToDownload, String filePath) throws IOException {
		URL url = new URL(urlToDownload);

		useDefaultTrustManagers();
		HttpsURLConnection urlConnection = (HttpsURLConnection) url
				.openConnection();
		urlConnection.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

		urlConnection.getContentLength();

		// This stream opens its own connection, so it uses the default socket factory installed
		// above rather than the settings on urlConnection.
		InputStream input = new BufferedInputStream(url.openStream());

		File file = new File(filePath);
		// Recreates missing parent directories, since the rename moved the old tree away.
		file.getParentFile().mkdirs();
		OutputStream output = new FileOutputStream(file);

		byte data[] = new byte[1024];
		int count;
		while ((count = input.read(data)) != -1) {
			output.write(data, 0, count);
		}

		// Don't forget to flush and close your files
		output.flush();
		input.close();
		output.close();

	}

	// move the external dir aside to NEW_EXTERNAL_DIR_PATH
	private void renameAllFiles() {

		// Clears any leftover from an earlier run so the rename target is free.
		removeRenamedFiles();
		File externalDirPath = new File(EXTERNAL_DIR_PATH);
		File externalDirNewPath = new File(NEW_EXTERNAL_DIR_PATH);

		externalDirPath.renameTo(externalDirNewPath);

	}

	// delete all files in dir and rename to old dir
	private void revertRename() {
		// Partial downloads are deleted first so the old directory can take its name back.
		removeAllFiles();
		File externalDirPath = new File(EXTERNAL_DIR_PATH);
		File externalDirNewPath = new File(NEW_EXTERNAL_DIR_PATH);

		externalDirNewPath.renameTo(externalDirPath);

	}

	private void removeAllFiles() {

		File externalDirPath = new File(EXTERNAL_DIR_PATH);
		deleteRecursive(externalDirPath);
	}

	private void removeRenamedFiles() {
		File externalDirNewPath = new File(NEW_EXTERNAL_DIR_PATH);
		deleteRecursive(externalDirNewPath);
	}

	private void deleteRecursive(File fileOrDirectory) {
		// Children go first because File.delete only removes empty directories; a missing path is
		// a no-op.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}

		fileOrDirectory.delete();
	}

}
