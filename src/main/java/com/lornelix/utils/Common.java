/*
 * Gathers stateless helpers for an Android app: US-locale date formatting, a bundled bold font for
 * action bar titles and other widgets, network and telephony checks, sharing the app's text, and a
 * media-mounted broadcast. The font is held in the static fontIstok, which only setActionBarFont
 * assigns. The TextView and Button helpers therefore need one of those overloads to have run
 * first. The date methods that take a long expect different units: seconds for full dates and
 * milliseconds for date-only.
 */
package com.lornelix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lornelix.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Common {
	
	public static final String DATE_PATTERN = "MMM d, yyyy  HH:mm:ss";
	public static final String DATE_NO_TIME_PATTERN = "MMM d, yyyy";
	public static Typeface fontIstok;

	/**
	 * The timestamp is in seconds and is scaled to milliseconds. For example, 86400 becomes
	 * Date(86400000), one day after the epoch.
	 */
	public static String getFormattedDate(long timestamp) {
		return getFormattedDate(new Date(timestamp * 1000));
	}
	
	public static String getFormattedDate(Date pDate) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
		// Locale.US keeps month abbreviations in English whatever the device language.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
		return dateFormat.format(pDate).toString();
	}
	
	public static String getFormattedDateWithoutTime(long timestamp) {
		// Unlike getFormattedDate(long), this timestamp is already in milliseconds and is passed
		// through unscaled.
		return getFormattedDateWithoutTime(new Date(timestamp));
	}
	
	public static String getFormattedDateWithoutTime(Date pDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_NO_TIME_PATTERN, Locale.US);
		return dateFormat.format(pDate).toString();
	}
	
	public static void setActionBarFont(SherlockActivity activity) {
		fontIstok = Typeface.createFromAsset(activity.getAssets(), "fonts/Istok-Bold.ttf");

		Resources res = Resources.getSystem();
		// Looks up the platform's own action bar title id. getIdentifier returns 0 when that id
		// does not exist, and then the ActionBarSherlock title view id is used instead.
		int resId = res.getIdentifier("action_bar_title", "id", "android");
		if (resId == 0) resId = R.id.abs__action_bar_title;
		TextView mAppName = (TextView)activity.findViewById(resId);
		mAppName.setTypeface(fontIstok);
		
		activity.getSupportActionBar().setIcon(R.drawable.actionbar_vault_icon_72);
	}
	
	public static void setTextViewIstokFont(TextView textView) {
		textView.setTypeface(fontIstok);
	}
	
	public static void setButtonIstokFont(Button button) {
		button.setTypeface(fontIstok);
	}
	
	/**
	 * Same steps as the SherlockActivity overload, for fragment-based activities.
	 */
	public static void setActionBarFont(SherlockFragmentActivity activity) {
		fontIstok = Typeface.createFromAsset(activity.getAssets(), "fonts/Istok-Bold.ttf");

		Resources res = Resources.getSystem();
		int resId = res.getIdentifier("action_bar_title", "id", "android");
		if (resId == 0)
			resId = R.id.abs__action_bar_title;
		TextView mAppName = (TextView) activity.findViewById(resId);
		mAppName.setTypeface(fontIstok);

		activity.getSupportActionBar().setIcon(R.drawable.actionbar_vault_icon_72);
	}
	
	public static boolean isNetworkConnected(Context pContext) {
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only checks that some active network exists, not that it is currently connected.
		return (ni != null);
	}
	
	public static boolean isTelephonyAvailable(Context pContext) {
		TelephonyManager manager = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Any phone type other than PHONE_TYPE_NONE, such as GSM or CDMA, counts as telephony.
		return manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
	}
	
	public static void shareApp(Context pContext) {
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.putExtra(Intent.EXTRA_SUBJECT, pContext.getResources().getString(R.string.share_message_subject));
		tweetIntent.putExtra(Intent.EXTRA_TEXT, pContext.getResources().getString(R.string.share_message));
		tweetIntent.setType("text/plain");

		// If an activity whose class name ends in .SendTweet can handle the plain-text send, the
		// intent targets it directly. Otherwise the user picks an app from a chooser.
		List<ResolveInfo> resolveInfos = pContext.getPackageManager().queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean resolved = false;
		for (ResolveInfo ri : resolveInfos) {
			if (ri.activityInfo.name.endsWith(".SendTweet")) {
				tweetIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				resolved = true;
				break;
			}
		}
		if (!resolved) {
			tweetIntent = Intent.createChooser(tweetIntent,
			pContext.getResources().getString(R.string.settings_share_choose_method));
		}
		pContext.startActivity(tweetIntent);
	}
	
	/**
	 * Sends ACTION_MEDIA_MOUNTED for the external storage so that newly
	 * created files get picked up; only done on API level 18 and lower.
	 */
	public static void sendBroadcastMediaMounted(Context pContext) {
		if(pContext == null) return;
		
		// jelly bean MR2 - is 18
		if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.v("sendBroadcast", "invoke Intent.ACTION_MEDIA_MOUNTED - for <= JELLY_BEAN_MR2");
			pContext.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}
}
