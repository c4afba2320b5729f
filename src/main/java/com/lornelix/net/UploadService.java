/*
 * Uploads the files of one backup in a background IntentService, one file at a time. For each file
 * it posts the path, session id, backup id and size to the file-add endpoint, reads a port from
 * the JSON reply, and writes the file's bytes over a socket to that port. Progress and errors go
 * back through the ResultReceiver from the intent extra "receiver", always with result code
 * UPDATE_PROGRESS. filespaths works as a queue: its head is removed after a file is sent, and
 * uploadNextFile calls itself until the list is empty, then reports progress 100 with zero files
 * left.
 */
package com.lornelix.net;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {

	public static final int UPDATE_PROGRESS = 4224;
	public static final String FILES_LEFT = "files_left";
	public static final String FOLDER_ROOT_PATH = "file_root_path";
	public static final String FILES_PATHS = "files_paths";
	public static final String BACKUP_ID = "backup_id";
	
	/**
	 * These fields are filled per intent in onHandleIntent and then read by uploadNextFile. readed
	 * counts bytes sent across all files, so progress covers the whole batch.
	 */
	ResultReceiver receiver;
	List<String> filespaths;
	String rootPath;
	String backupID;
	long totalSize;
	long readed = 0;
	
	public UploadService() {
		super("UploadBackupService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		receiver = intent.getParcelableExtra("receiver");
		filespaths = intent.getStringArrayListExtra(FILES_PATHS);
		rootPath = intent.getStringExtra(FOLDER_ROOT_PATH);
		backupID = intent.getStringExtra(BACKUP_ID);
		
		totalSize = 0;
		
		// Paths that start with the separator are taken as absolute, and others are resolved under
		// rootPath, the same rule uploadNextFile uses. A missing file adds 0, because
		// File.length() returns 0 for it.
		for (String filePath:filespaths){
			totalSize += (filePath.startsWith(File.separator) ? new File(filePath) : new File(rootPath + File.separator + filePath)).length();
		}
		
		uploadNextFile();
	}
	
	void uploadNextFile(){
		
		if (filespaths.size() > 0){
			HttpClient httpclient = ApiConfig.getClientInstance().getHttpClient();
		    HttpPost httppost = new HttpPost("https://backup-api.example/file/add");	
			String sessionID;
			String strResult;
			JSONObject jsonData = null;
			File tFile;
			try {
				strResult = "";
				sessionID = AuthApiClient.sessionID;
				if (sessionID == null){
					throw new ApiConfig.NotAuthorizedExeption();
				}
				if (filespaths.get(0).startsWith(File.separator)){
					tFile = new File(filespaths.get(0));
				} else {
					tFile = new File(rootPath + File.separator + filespaths.get(0));
				}
				
				// The size is sent in whole KiB, truncated; for example, a 3,000-byte file sends
				// "2".
				String size = String.valueOf((int)(tFile.length() / 1024));
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("path", filespaths.get(0)));
				nameValuePairs.add(new BasicNameValuePair("sessionID", sessionID));
				nameValuePairs.add(new BasicNameValuePair("backupID", backupID));
				nameValuePairs.add(new BasicNameValuePair("size", size));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = null;
				int port;
				if (response != null){
					entity = response.getEntity();
				} else {
					return;
				}
				
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder strBuilder = new StringBuilder();
				String line = null;
				// The reply lines are joined without newlines and then parsed. A reply without
				// port throws JSONException, and the handler below then forwards the reply's error
				// field.
				while ((line = reader.readLine()) != null)
				{
					strBuilder.append(line);
				}
				strResult = strBuilder.toString();
				jsonData = new JSONObject(strResult);
				port = jsonData.getInt("port");
				try{
					Thread.sleep(500);
					
					// the file content is streamed over a raw socket on the port the server returned
					Socket socket = new Socket(ApiConfig.UPLOAD_URL, port);
					OutputStream os = new BufferedOutputStream(socket.getOutputStream());
					FileInputStream fis = new FileInputStream(tFile);
					int read;
					byte[] buffer = new byte[1024];
					int lastUpadateTime = 0;
					do{
						read = fis.read(buffer);
						if (read != -1){
							readed += read;
							Bundle resultData = new Bundle();
							// Progress is measured against the batch total; for example, with
							// totalSize 2,000,000 and readed 500,000 it is 25.
							int progress = (int)(readed * 100 / totalSize);
							Calendar c = Calendar.getInstance();
							int time = c.get(Calendar.SECOND);
							// An update is sent only when the current second of the minute is more
							// than 3 above the last one sent. lastUpadateTime restarts at 0 for
							// each file, so the first update comes once the clock second passes 3.
							if (lastUpadateTime + 3 < time){
								resultData.putInt("progress",progress);
								// The count still includes the file being sent, because it is
								// removed from the list only after its socket closes.
								resultData.putInt(FILES_LEFT, filespaths.size());
								receiver.send(UPDATE_PROGRESS, resultData );
								lastUpadateTime = time;
							}
							os.write(buffer, 0, read);
						}
					}while (read != -1);
					os.flush();
					os.close();
					fis.close();
					socket.close();
					// The head is dropped only after a complete send. The recursive call then
					// takes the new head, or sends the final 100% report when the list is empty.
					filespaths.remove(0);
					uploadNextFile();
				} catch (UnknownHostException e) {
					sendError(e);
				} catch (IOException e) {
					sendError(e);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			catch (ClientProtocolException e) {
				sendError(e);
			}
			catch (IOException e) {
				sendError(e);
			}
			catch (JSONException e){
				if (jsonData != null){
					try {
						Bundle resultData = new Bundle();
						String error = jsonData.getString("error");
						resultData.putString("error",error);
						receiver.send(UPDATE_PROGRESS, resultData );
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				e.printStackTrace();
			}
			catch (ApiConfig.NotAuthorizedExeption e) {
				e.printStackTrace();
			}
		} else {
			// Reached once the queue is empty, which is also the case when the intent listed no
			// files.
			Bundle resultData = new Bundle();
			resultData.putInt("progress",100);
			resultData.putInt(FILES_LEFT, 0);
			receiver.send(UPDATE_PROGRESS, resultData );
		}
	}
	
	// The failure is shown in the notification; the files after it are not sent.
	void sendError(Exception e){
		e.printStackTrace();
		Bundle resultData = new Bundle();
		resultData.putString("error", e.toString());
		receiver.send(UPDATE_PROGRESS, resultData );
	}
}
