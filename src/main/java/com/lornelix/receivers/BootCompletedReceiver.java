/*
 * Starts ContentChangeListenerService and then AppLockerService on every broadcast it receives;
 * the intent is never read, so any action this receiver is registered for starts both services.
 */
package com.lornelix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornelix.services.AppLockerService;
import com.lornelix.services.ContentChangeListenerService;

public class BootCompletedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent tServiceIntent = new Intent(context, ContentChangeListenerService.class);
		context.startService(tServiceIntent);
		
		tServiceIntent = new Intent(context, AppLockerService.class);
		context.startService(tServiceIntent);
	}

}
