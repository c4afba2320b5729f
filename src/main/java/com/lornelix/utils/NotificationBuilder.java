/*
 * Builds and shows the app's status-bar notification from values kept in the "always_safe_prefs"
 * shared preferences. Text, alert type, vibration and ringtone are read once in the constructor,
 * and the ringtone and type setters write back to the same preferences. showNotification wraps an
 * intent for LoginActivity, carrying the contact id and number, inside a task stack whose parent
 * is MainMenuActivity. Every call uses one fixed notification id, so a new notification replaces
 * the previous one.
 */
package com.lornelix.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.lornelix.R;
import com.lornelix.activities.LoginActivity;
import com.lornelix.activities.MainMenuActivity;

public class NotificationBuilder {
	public static enum NotificationType {
		LARGE_ICON, SMALL_ICON, NO_ALERT
	};

	private static final int NOTIFICATION_ID = 54;
	/**
	 * Stored in place of a Uri to mean no sound: the constructor leaves the ringtone null for it,
	 * and the setter writes it when given null.
	 */
	private static final String SILENT_RINGTONE = "silent";
	private Context mContext;
	private Uri mNotificationRingtone;
	private NotificationType mType;
	private int mNotificationIcon;
	private String mContentTitle;
	private String mContentText;
	private long mID;
	private String mNumber;
	private boolean mShouldVibrate;

	public NotificationBuilder(Context pContext) {
		this(pContext, 0, null);
	}
	
	public NotificationBuilder(Context pContext, long pID, String pNumber){
		mContext = pContext;
		mID = pID;
		mNumber = pNumber;
		
		mContentTitle = mContext.getResources().getString(R.string.app_name);
		
		mContentText = mContext.getSharedPreferences(
				"always_safe_prefs", Context.MODE_PRIVATE).getString(
				"notification", "received sms");

		// The stored ordinal indexes NotificationType, so reordering the enum changes what saved
		// values mean, and a stored value of 3 or more throws.
		mType = NotificationType.values()[mContext
				.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE)
				.getInt("notification_type", 0)];

		mShouldVibrate = mContext.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE).getBoolean("vibrate", false);
		
		String tRingtoneUri = mContext.getSharedPreferences(
				"always_safe_prefs", Context.MODE_PRIVATE).getString("ringtone",
				Settings.System.DEFAULT_NOTIFICATION_URI.toString());

		if (!tRingtoneUri.equalsIgnoreCase(SILENT_RINGTONE))
			mNotificationRingtone = Uri.parse(tRingtoneUri);

		// NO_ALERT leaves the icon at 0; that value is never used, because showNotification builds
		// nothing for that type.
		switch (mType) {
		case LARGE_ICON:
			mNotificationIcon = R.drawable.ic_launcher;
			break;
		case SMALL_ICON:
			mNotificationIcon = R.drawable.notification_small;
			break;
		}
	}

	public boolean setNotificationRingtone(Uri pNotificationRingtone) {
		mNotificationRingtone = pNotificationRingtone;

		String tRingtoneUri = (mNotificationRingtone != null) ? mNotificationRingtone
				.toString() : SILENT_RINGTONE;

		return mContext
				.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE)
				.edit().putString("ringtone", tRingtoneUri).commit();
	}

	public Uri getNotificationRingtone() {
		return mNotificationRingtone;
	}

	/**
	 * Only the preference changes and mType keeps its old value, so the new type applies to
	 * builders constructed afterwards.
	 */
	public boolean setNotificationType(NotificationType pType) {

		return mContext
				.getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE)
				.edit().putInt("notification_type", pType.ordinal()).commit();
	}

	public void setNotificationTitle(String pText) {
		mContentTitle = pText;
	}

	public void setNotificationText(String pText) {
		 mContentText = pText; 
	}

	/**
	 * The extras carry the redirect ordinal and the id and number given to the constructor, which
	 * are 0 and null for the one-argument constructor.
	 */
	public void showNotification() {
		Intent tNotificationIntent = new Intent(mContext, LoginActivity.class);
		
		tNotificationIntent.putExtra("contact_history",
				Constants.RedirectFromLoginTo.CONTACT_HISTORY.ordinal());

		tNotificationIntent.putExtra("contact_id", mID);
		
		tNotificationIntent.putExtra("contact_number", mNumber);

		showNotification(tNotificationIntent);
	}

	public void showNotification(Intent pIntent) {
		if (!mType.equals(NotificationType.NO_ALERT)) // Skip if the user disabled notifications
			{
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
				stackBuilder.addParentStack(MainMenuActivity.class);
				stackBuilder.addNextIntent(pIntent);

				// With request code 0 and FLAG_UPDATE_CURRENT, a later notification replaces the
				// extras of a pending one, and FLAG_ONE_SHOT lets the intent fire only once.
				PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder tBuilder = new NotificationCompat.Builder(
						mContext).setSmallIcon(mNotificationIcon)
						.setContentText("").setContentTitle(mContentTitle)
						.setContentText(mContentText)
						.setContentIntent(resultPendingIntent)
						.setAutoCancel(true);

				NotificationManager tNotificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);

				tNotificationManager.notify(NOTIFICATION_ID, tBuilder.build());

				// Vibrates for one second on its own, apart from the notification.
				if (mShouldVibrate) {
					Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(1000);
				}

				// The sound is played directly rather than attached to the notification;
				// RingtoneManager.getRingtone can return null for a Uri it cannot resolve, and the
				// catch absorbs that case.
				try {
					if (mNotificationRingtone != null)
						RingtoneManager.getRingtone(mContext,
								mNotificationRingtone).play();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
	}

}
