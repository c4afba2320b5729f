/*
 * Holds the server address and the endpoint paths that the client classes append to BASE_URL, and
 * hands out one shared AsyncHttpClient that is created on first use.
 */
package com.lornelix.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.lornelix.AlwaysSafeApplication;

public class ApiConfig{
	public static final String BASE_URL = "https://backend.example/";
	
	/**
	 * Read once when the class loads: the system property lornelix.upload_url if it is set,
	 * otherwise the fallback given here.
	 */
	public static final String UPLOAD_URL = System.getProperty("lornelix.upload_url", "203.0.113.5");
	
	public static final String FILE_DOWNLOAD = "file/download";
	public static final String AUTH_GET_TIMESTAMP = "auth/gettimestamp";

	public static final String FACEBOOK_BASE_URL = "https://backend.example/";
	public static final String FACEBOOK_GET_KEY = "facebook/getKey";
	public static final String FACEBOOK_GET_USER = "facebook/user";
	/**
	 * Constants without public are visible only inside com.lornelix.net.
	 */
	static final String FACEBOOK_REGISTER_URL = "facebook/register";
	
	static final String AUTH_REGISTER_SUB_URL = "auth/registerSubscription";
	static final String AUTH_REGISTER_URL = "auth/register";
	static final String AUTH_LOGIN_URL = "auth/login";
	static final String AUTH_LOGOUT = "auth/logout";
	
	static final String FILE_ADD = "file/add";
	static final String FILE_GET = "file/get";
	static final String FILE_GET_ALL = "file/getAll";
	
	public static final String BACKUP_GET_SIZE = "backup/sumsize";
	static final String BACKUP_GET_ALL = "backup/getAll";
	static final String BACKUP_CREATE_URL = "backup/add";
	static final String BACKUP_DELETE = "backup/delete";
	static final String BACKUP_GET_FILES = "backup/getFiles";

	private static AsyncHttpClient client;
	
	/**
	 * Creates the client through init on the first call and returns that same instance on later
	 * calls.
	 */
	public static AsyncHttpClient getClientInstance() {		
		if (client == null) {
			init(AlwaysSafeApplication.getMyApplication());
		}
		return client;
	}
	
	/**
	 * Each call replaces the shared client with a new one, and the context argument is not read.
	 */
	public static void init(Context pContext) {
		client = new AsyncHttpClient();
	}
	
	public static class NotAuthorizedExeption extends Exception {
		
		private static final long serialVersionUID = -1369112871953867677L;

		/**
		 * The message is fixed, whatever led to the exception.
		 */
		@Override
		public String getMessage() {
			return "User is not logged in";
		}
	}
}
