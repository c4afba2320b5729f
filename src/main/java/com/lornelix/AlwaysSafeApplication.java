/*
 * Keeps one process-wide reference to the running Application so other code can reach the shared
 * password and the external-storage flag without a Context. onCreate stores that reference first,
 * then starts TestFlight reporting and calls FilesProvider's singleton accessor, which builds the
 * external storage structure.
 */
package com.lornelix;

import android.app.Application;
import android.os.Environment;

import com.lornelix.ciphering.FilesProvider;
import com.testflightapp.lib.TestFlight;

public class AlwaysSafeApplication extends Application
{
	/**
	 * Stays null until onCreate runs, so getMyApplication returns null before that point.
	 */
	private static AlwaysSafeApplication mInstance = null;
	private String mPassword = "haslo";
	/**
	 * Starts as true and changes only through the setter or checkExternalStorageAvailable.
	 */
	private boolean mExternalStorageAvailable = true;

	
    @Override
    public void onCreate()
    {    
        super.onCreate();
        
        mInstance = this;  
        
        //register at Testflight 
        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
        
        //creation of structure of external storage
        FilesProvider.getInstance();
    }

	public String getPassword()
	{
		return mPassword;
	}
	
	public static AlwaysSafeApplication getMyApplication()
	{
		return mInstance;
	}
	
	public boolean isExternalStorageAvailable()
	{
		return mExternalStorageAvailable;
	}

	public void setExternalStorageAvailable(boolean pExternalStorageAvailable)
	{
		this.mExternalStorageAvailable = pExternalStorageAvailable;
	}

	/**
	 * Only MEDIA_MOUNTED counts as available; read-only media and every other state both set
	 * false, so a state of "mounted_ro" yields false. It writes through the static instance rather
	 * than through this object.
	 */
	public void checkExternalStorageAvailable()
    {
    	String externalStorageState = Environment.getExternalStorageState();
    	if(Environment.MEDIA_MOUNTED.equals(externalStorageState))
    	{
    		AlwaysSafeApplication.getMyApplication().setExternalStorageAvailable(true);
    	}
    	else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
        {
        	AlwaysSafeApplication.getMyApplication().setExternalStorageAvailable(false);
        }
        else
        {
        	AlwaysSafeApplication.getMyApplication().setExternalStorageAvailable(false);
        }
    }
}
