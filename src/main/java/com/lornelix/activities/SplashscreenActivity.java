/*
 * Shows a fullscreen splash, then opens LoginActivity once no backup transfer is running. onCreate
 * hides the title and action bar, asks the application to check external storage, and initializes
 * ApiConfig with the application context. Each onResume reads the application's storage flag: if
 * storage is unavailable it shows a toast and finishes, otherwise it starts at most one
 * AsyncSplashTask. The task waits three seconds, then polls every three seconds while
 * DownloadService or UploadService is running, and finally launches login. onPause cancels and
 * drops the task, so a later resume restarts the whole wait.
 */
package com.lornelix.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.lornelix.AlwaysSafeApplication;
import com.lornelix.R;
import com.lornelix.net.ApiConfig;
import com.lornelix.net.DownloadService;
import com.lornelix.net.UploadService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimerTask;

/**
 * Simple splash screen for whole AlwaysSafe application. 
 */
public class SplashscreenActivity extends AlwaysSafeBaseActivity {
	/** The manifest's launcher entry; stealth mode disables it, not this activity. */
	public static final String LAUNCHER_ALIAS = "com.lornelix.Launcher";
	private SplashscreenTimerTask runLoginTask;
	/**
	 * Null while no wait is pending. It is cleared in onPause and onPostExecute, and a non-null
	 * value stops repeated resumes from starting a second task.
	 */
	private AsyncSplashTask asyncSplashTask;
	private ActionBar mActionBar;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, which is why the window setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splashscreen);
		mActionBar=getSupportActionBar();
		if (mActionBar != null)
			mActionBar.hide();
		// Runs here so the application's storage flag is already set when onResume reads it.
		checkExternalStorageAvailable();
		
		ApiConfig.init(this.getApplicationContext());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		printHashKey();
		if (!((AlwaysSafeApplication)getApplication()).isExternalStorageAvailable()) {
			Toast.makeText(getApplicationContext(), R.string.problem_with_external_storage, Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (asyncSplashTask == null) {
				asyncSplashTask = new AsyncSplashTask();
				asyncSplashTask.execute();
			}
			
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (asyncSplashTask != null)
		{
			// cancel(true) interrupts the sleeping thread. The InterruptedException is only
			// logged, and a cancelled AsyncTask never calls onPostExecute, so this run never opens
			// the login screen.
			asyncSplashTask.cancel(true);
			asyncSplashTask = null;
		}
	}

	private boolean isDownloadServiceRunning() {
	    // Integer.MAX_VALUE asks for every running service. A service counts as running when its
	    // class name matches exactly.
	    for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
	        if (DownloadService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	private boolean isUploadServiceRunning() {
	    for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
	        if (UploadService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	
	// Timer task that opens the login screen
	class SplashscreenTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
					startActivity(intent);
					SplashscreenTimerTask.this.cancel();
					runLoginTask=null;
					finish();
				}
			});
		}
	}
	
	
	
	/** Waits while backup services are running, then opens the login screen. */
	class AsyncSplashTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Minimum time the splash stays visible, even when no service is running.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Each pass re-queries both services, shows the backup notice and sleeps three more
			// seconds. Login waits until neither service appears in the list.
			while (isDownloadServiceRunning() || isUploadServiceRunning()) {
				try {
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(SplashscreenActivity.this, R.string.backup_operation_info, Toast.LENGTH_SHORT).show();
							// Forces the status bar back on while the notice is shown, overriding
							// the FLAG_FULLSCREEN set in onCreate.
							getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						}
					});
					
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} 
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread and only for a run that was not cancelled. Finishing the
			// activity removes the splash from the back stack.
			Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
			startActivity(intent);
			asyncSplashTask=null;
			finish();
			super.onPostExecute(result);
		}
		
		
	}
	
	public void printHashKey() {
		try {
		    PackageInfo info = getPackageManager().getPackageInfo(
		            "com.lornelix", 
		            PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		    }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Delegates to the application, which keeps the result that onResume later reads.
	 */
	private void checkExternalStorageAvailable() {
		((AlwaysSafeApplication)getApplication()).checkExternalStorageAvailable();
	}


}
