/*
 * Wraps the backup server's HTTP endpoints as static methods. Each one posts a form that carries
 * the current session id, then reports the parsed JSON reply through a one-method-pair callback
 * interface. Every request method reads AuthApiClient.sessionID first and throws
 * ApiConfig.NotAuthorizedExeption when it is null, before any request is made, so a login must
 * have set it beforehand. Requests go through the shared client from
 * ApiConfig.getClientInstance(). An anonymous JsonHttpResponseHandler turns each reply into
 * ApiFile or Backup objects and hands them to the caller's handler. A null handler is accepted by
 * every method, and its results are then dropped.
 */
package com.lornelix.net;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lornelix.models.Backup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesApiClient {
	/**
	 * Each handler interface pairs a success callback for the parsed result with onFailure. In
	 * this class, onFailure always receives text that begins with "error:".
	 */
	public interface FileGetHandler{
		public void onSuccess(ApiFile file);
		public void onFailure(String reason);
	}
	
	public interface FileGetAllHandler{
		public void onSuccess(ArrayList<ApiFile> list);
		public void onFailure(String reason);
	}
	
	/**
	 * One file record from the server. The constructor needs the keys user, path and _id and
	 * throws JSONException if any is missing, which the list-parsing callers turn into a failure
	 * for the whole call.
	 */
	public static class ApiFile{
		private String user;
		private String path;
		private String id;
		
		public ApiFile(JSONObject file) throws JSONException{
			user = file.getString("user");
			path = file.getString("path");
			id = file.getString("_id");
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}
	
	/**
	 * socketPort is the port read from the reply's port key, which the caller uses to send the
	 * file's content.
	 */
	public interface FileAddHandler{
		public void onSuccess(ApiFile file, int socketPort);
		public void onFailure(String reason);
	}
	
	public interface BackupCreateHandler{
		public void onSuccess(Backup backup);
		public void onFailure(String reason);
	}
	
	public interface BackupListHandler{
		public void onSuccess(List<Backup> backups);
		public void onFailure(String reason);
	}
	
	public interface BackupFilesListHandler{
		public void onSuccess(List<ApiFile> files);
		public void onFailure(String reason);
	}
	
	public interface FileDownloadHandler{
		public void onSuccess(String path);
		public void onFailure(String reason);
	}
	
	public interface GetSizeHandler{
		public void onSuccess(long size);
		public void onFailure(String reason);
	}
	
	public interface BackupDeleteHandler{
		public void onSuccess();
		public void onFailure(String reason);
	}
	
	/**
	 * Sends the backup's image and video counts as decimal strings. On success, the object under
	 * the reply key backup becomes a new Backup for the handler.
	 */
	public static void postBackupCreate(final Backup backup,final BackupCreateHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String backupCreateUrl = "https://backup-api.example/backup/add";
		RequestParams requestParams = new RequestParams();
		// The session check runs before the request is queued, so a missing session reaches the
		// caller as a thrown exception, never through onFailure.
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("numberOfImages", String.valueOf(backup.getNumbersOfImages()));
		requestParams.put("numberOfVideos", String.valueOf(backup.getNumberOfVideos()));
		requestParams.put("sessionID", sessionID);
		
		ApiConfig.getClientInstance().post(backupCreateUrl, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					if (handler != null){
						handler.onSuccess(new Backup(json.getJSONObject("backup")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				if (handler != null){
					handler.onFailure("error:" + throwable.getMessage());
				}
			}
		});
	}
	
	/**
	 * Registers one path under the given backup. port is read before file, and the handler gets
	 * both only when the reply holds both keys.
	 */
	public static void postFileAdd(String backupID,String path,final FileAddHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String fileAddUrl = "https://backup-api.example/file/add";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("path", path);
		requestParams.put("sessionID", sessionID);
		requestParams.put("backupID", backupID);
		
		ApiConfig.getClientInstance().post(fileAddUrl, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					int port = json.getInt("port");
					ApiFile apiFile = new ApiFile(json.getJSONObject("file"));
					if (handler != null){
						handler.onSuccess(apiFile,port);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				if (handler != null){
					handler.onFailure("error:" + throwable.getMessage());
				}
			}
		});
	}
	
	/**
	 * A reply that parses but lacks a valid file object is reported through onFailure with the
	 * JSON exception's message.
	 */
	public static void postFileGet(String fileID,final FileGetHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String fileGetURL = "https://backup-api.example/file/get";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("sessionID", sessionID);
		requestParams.put("fileID", fileID);
		
		ApiConfig.getClientInstance().post(fileGetURL, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					ApiFile apiFile = new ApiFile(json.getJSONObject("file"));
					if (handler != null){
						handler.onSuccess(apiFile);
					}
				} catch (JSONException e) {
					if (handler != null){
						handler.onFailure("error:" + e.getMessage());
					}
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				if (handler != null){
					handler.onFailure("error:" + throwable.getMessage());
				}
			}
		});	
	}
	
	public static void postFileGetAll(final FileGetAllHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String fileGetAllURL = "https://backup-api.example/file/getAll";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("sessionID", sessionID);
		
		ApiConfig.getClientInstance().post(fileGetAllURL, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				ArrayList<ApiFile> files = new ArrayList<ApiFile>();
				try {
					JSONArray filesJSON = json.getJSONArray("files");
					int filesSize = filesJSON.length();
					// The whole list is built before the callback, so one malformed entry turns
					// the call into a failure and no partial list is delivered; an empty files
					// array yields an empty list.
					for (int i = 0;i < filesSize;i++){
						files.add(new ApiFile(filesJSON.getJSONObject(i)));
					}

					if (handler != null){
						handler.onSuccess(files);
					}
				} catch (JSONException e) {
					if (handler != null){
						handler.onFailure("error:" + e.getMessage());
					}
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				// The failure text comes from the error object in the server's JSON body, not from
				// the throwable. For example, a body {"error":{"code":1}} yields
				// "error:{"code":1}".
				try {
					JSONObject errorJson = error.getJSONObject("error");
					
					if (handler != null){
						handler.onFailure("error:" + errorJson.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
	
	/**
	 * Same parsing as postFileGetAll, including the files key and FileGetAllHandler, but the
	 * server is asked only for the files of the given backup.
	 */
	public static void postFileGetAllFromBackup(String backupID,final FileGetAllHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String backupGetFilesURL = "https://backup-api.example/backup/getFiles";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("sessionID", sessionID);
		requestParams.put("backupID", backupID);
		
		ApiConfig.getClientInstance().post(backupGetFilesURL, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				ArrayList<ApiFile> files = new ArrayList<ApiFile>();
				try {
					JSONArray filesJSON = json.getJSONArray("files");
					int filesSize = filesJSON.length();
					for (int i = 0;i < filesSize;i++){
						files.add(new ApiFile(filesJSON.getJSONObject(i)));
					}

					if (handler != null){
						handler.onSuccess(files);
					}
				} catch (JSONException e) {
					if (handler != null){
						handler.onFailure("error:" + e.getMessage());
					}
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				try {
					JSONObject errorJson = error.getJSONObject("error");
					
					if (handler != null){
						handler.onFailure("error:" + errorJson.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
	
	/**
	 * The reply body is not read, so any response the library treats as success counts as a
	 * completed deletion.
	 */
	public static void postBackupDelete(String backupID,final BackupDeleteHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String backupDeleteURL = "https://backup-api.example/backup/delete";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("sessionID", sessionID);
		requestParams.put("backupID", backupID);
		
		ApiConfig.getClientInstance().post(backupDeleteURL, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				if (handler != null){
					handler.onSuccess();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				try {
					JSONObject errorJson = error.getJSONObject("error");
					if (handler != null){
						handler.onFailure("error:" + errorJson.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
	
	/**
	 * The list is read from the key backup, the same key that holds a single object in the create
	 * reply.
	 */
	public static void postBackupGetAll(final BackupListHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String backupGetAllURL = "https://backup-api.example/backup/getAll";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("sessionID", sessionID);
		
		ApiConfig.getClientInstance().post(backupGetAllURL, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				ArrayList<Backup> backups = new ArrayList<Backup>();
				try {
					JSONArray backupsJSON = json.getJSONArray("backup");
					int backupsSize = backupsJSON.length();
					for (int i = 0;i < backupsSize;i++){
						backups.add(new Backup(backupsJSON.getJSONObject(i)));
					}
					if (handler != null){
						handler.onSuccess(backups);
					}
				} catch (JSONException e) {
					if (handler != null){
						handler.onFailure("error:" + e.getMessage());
					}
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				try {
					JSONObject errorJson = error.getJSONObject("error");
					if (handler != null){
						handler.onFailure("error:" + errorJson.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
	
	/**
	 * Reads the summed size as a long from the reply key size. The parse happens inside the
	 * handler null check, so with no handler the reply is not read.
	 */
	public static void getBackupSize(final GetSizeHandler handler) throws ApiConfig.NotAuthorizedExeption{
		String backupSumSizeURL = "https://backup-api.example/backup/sumsize";
		RequestParams requestParams = new RequestParams();
		String sessionID = AuthApiClient.sessionID;
		if (sessionID == null){
			throw new ApiConfig.NotAuthorizedExeption();
		}
		requestParams.put("sessionID", sessionID);
		
		ApiConfig.getClientInstance().post(backupSumSizeURL, requestParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				if (handler != null){
					try {
						handler.onSuccess(json.getLong("size"));
					} catch (JSONException e) {
						// This message uses e.toString(), which includes the exception class name,
						// whereas the other methods use getMessage().
						handler.onFailure("error:" + e.toString());
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable throwable, JSONObject error){
				try {
					JSONObject errorJson = error.getJSONObject("error");
					if (handler != null){
						handler.onFailure("error:" + errorJson.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
	}
}
