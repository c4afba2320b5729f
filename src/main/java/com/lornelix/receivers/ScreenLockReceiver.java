package com.lornelix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornelix.utils.IScreenListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the screen turns on or off. The platform sends these two broadcasts
 * only to receivers registered at run time, so it is registered in code (AppLockerService).
 */
public class ScreenLockReceiver extends BroadcastReceiver {

	private List<IScreenListener> mListeners = new ArrayList<IScreenListener>();

	public ScreenLockReceiver() {
	}

	public void addScreenListener(IScreenListener pListener) {
		mListeners.add(pListener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			for (IScreenListener tListener : mListeners) {
				tListener.onScreenOn();
			}
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			for (IScreenListener tListener : mListeners) {
				tListener.onScreenOff();
			}
		}
	}
}
