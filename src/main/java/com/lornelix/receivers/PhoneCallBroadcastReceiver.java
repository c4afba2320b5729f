/*
 * Applies per-contact rules to incoming calls and opens a hidden login screen when a password is
 * dialed. On a ringing phone-state broadcast the ringer is silenced, the caller is matched against
 * the cached contacts and that contact's action runs. When the phone goes idle the ringer is
 * restored after a mute, and a private contact's call is moved from the phone's call log into the
 * app database. Static fields carry the number, the saved audio settings and the call flags from
 * one broadcast to the next.
 */
package com.lornelix.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.telephony.SmsManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.LoginActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.ContactActionType;
import com.lornelix.models.Contact;
import com.lornelix.utils.Constants;
import com.lornelix.utils.ContactsUtils;
import com.lornelix.utils.NotificationBuilder;
import com.lornelix.utils.PremiumMaintenance;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PhoneCallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set in doIncomingCallAction before doRejectAction or doReplySmsAction use it; unlike the
     * static fields, it does not carry over to later broadcasts.
     */
    private TelecomManager telephonyService;
    /**
     * Number from the last ringing or outgoing-call broadcast; it is read later on idle and by
     * background threads.
     */
    private static String mNumber;
    private static List<Contact> mContactsList;
    private static AudioManager amanager;
    /**
     * Ring volume, ringer mode and ringer vibrate setting saved before silencing, for
     * restoreRingtone to put back.
     */
    private static int mRingtoneVolume, mRingerMode, mVibrateSetting;
    /**
     * mWasMuted means the ringer must be restored on idle; mWasActive means a call rang or went
     * off-hook, so idle should import its log.
     */
    private static boolean mWasMuted = false, mWasActive = false;

    @Override
    public void onReceive(final Context context, Intent pIntent) {
        ((AlwaysSafeApplication) context.getApplicationContext()).checkExternalStorageAvailable();

        // Nothing is handled unless external storage is present, the app root folder exists and
        // the encryption manager can be created.
        if (!((AlwaysSafeApplication) context.getApplicationContext()).isExternalStorageAvailable()) {
            TestFlight.passCheckpoint("external storage unavailable - phone call receiver");
            Log.v("CallReceiver", "external storage unavailable - phone call receiver");
        } else if (new File(Constants.ROOT_PATH).exists()) {
            try {
                EncryptionManager.getInstance(context);
            } catch (Exception e) {
                TestFlight.passCheckpoint(e.toString());
                e.printStackTrace();
                return;
            }

            PremiumMaintenance.getInstance(context);

            amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (pIntent.getAction().equals("android.intent.action.PHONE_STATE"))
                onPhoneStateChangedReceived(context, pIntent);
            else {
                // Any other action is read as an outgoing call: in a number such as "##1234" every
                // "##" is removed and "1234" is checked as the password.
                mNumber = pIntent.getStringExtra("android.intent.extra.PHONE_NUMBER");

                if (mNumber != null && mNumber.startsWith("##") && EncryptionManager.getInstance(context).validatePassword(mNumber.replace("##", ""))) {
                    doStealthModeAction(context);
                }
            }
        }
    }

    /**
     * Idle restores the ringer and imports the log, off-hook marks the call active, and ringing
     * also records the number and runs the contact's action.
     */
    private void onPhoneStateChangedReceived(final Context context, Intent pIntent) {
        String state = pIntent.getStringExtra("state");

        //phone not in use
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (mWasMuted) {
                mWasMuted = false;

                // Waits 600 ms off the calling thread, and the finally block restores the ringer
                // even if the sleep is interrupted.
                new Thread() {
                    public void run() {
                        try {
                            sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            restoreRingtone();
                        }
                    }
                }.start();
            }

            if (mWasActive && mNumber != null) {
                importCallLog(context);
            }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            mWasActive = true;
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            mNumber = pIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            mWasActive = true;

            doIncomingCallAction(context);
        }
    }

    /**
     * For each matching private contact, a thread waits a second, copies the call into the app
     * database, shows a notification, waits another second and then deletes that number's entries
     * from the phone's call log.
     */
    private void importCallLog(final Context context) {
        try {
            List<Contact> contactList = DAOFactory.getInstance(context.getApplicationContext()).getContactDao().getEverything();

            for (final Contact c : contactList) {
                if (ContactsUtils.isTheSameNumber(c.getNumber(), mNumber) && c.isPrivateContact()) {
                    new Thread() {
                        public void run() {
                            try {
                                //iti faci importul unui numar
                                sleep(1000);
                                ContactsUtils.saveCalllogToDatabase(mNumber, c.getID(), context, c.getKeyID());
                                new NotificationBuilder(context, c.getID(), mNumber).showNotification();

                                sleep(1000);

                                ContactsUtils.deleteCallLogByNumber(context, mNumber);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }
        } catch (SQLiteException e) {
            TestFlight.passCheckpoint(e.getMessage());
        }

        // Cleared even when the contact query throws, so a later idle state does not import the
        // same call again.
        mWasActive = false;
    }

    /**
     * Returns LoginActivity to its default enabled state and opens it in a new task with the
     * loginFromDialer extra. Clearing the result data on the outgoing-call ordered broadcast stops
     * the number from being dialed.
     */
    private void doStealthModeAction(Context context) {
        PackageManager p = context.getPackageManager();
        ComponentName tName = new ComponentName(context, LoginActivity.class.getName());
        p.setComponentEnabledSetting(tName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        context.startActivity(new Intent().putExtra("loginFromDialer", true).setComponent(tName).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        setResultData(null);
    }

    /**
     * Loads all contacts once and reuses them until notifyContactsListChanged replaces the list.
     */
    private static List<Contact> getContactsList(Context context) {
        if (mContactsList == null) {
            mContactsList = DAOFactory.getInstance(context.getApplicationContext()).getContactDao().getEverything();
        }

        return mContactsList;
    }

    public synchronized static void notifyContactsListChanged(Context context) {
        mContactsList = DAOFactory.getInstance(context.getApplicationContext()).getContactDao().getEverything();
    }

    /**
     * The ringer is silenced and its vibration turned off before matching, with the old values
     * saved. The loop does not stop at the first match, so every matching contact's action runs.
     */
    private void doIncomingCallAction(Context context) {
        mRingtoneVolume = amanager.getStreamVolume(AudioManager.STREAM_RING);
        mRingerMode = amanager.getRingerMode();

        amanager.setStreamVolume(AudioManager.STREAM_RING, 0, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
        mVibrateSetting = amanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        amanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean isContactFound = false;

        try {
            // Any failure here lands in the catch below.
            telephonyService = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);

            for (Contact con : getContactsList(context)) {
                if (ContactsUtils.isTheSameNumber(con.getNumber(), mNumber)) {
                    isContactFound = true;
                    if (con.getActionType() == ContactActionType.REJECT) {
                        doRejectAction();
                    } else if (con.getActionType() == ContactActionType.AUTOREPLY_SMS) {
                        doReplySmsAction(context);
                    } else if (con.getActionType() == ContactActionType.MUTE) {
                        // Keeps the ringer silent until the idle state restores it.
                        mWasMuted = true;
                    } else {
                        restoreRingtone();
                    }
                }
            }
        } catch (Exception e) {
            TestFlight.passCheckpoint(e.getMessage());
            isContactFound = false;
        }

        // Unknown numbers get the ringer back at once. So do lookups and actions that throw, for
        // example when the call cannot be ended.
        if (!isContactFound)
            restoreRingtone();
    }

    /**
     * Ends the call, then restores the ringer on a background thread after 500 ms.
     */
    private void doRejectAction() {
        telephonyService.endCall();

        new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    restoreRingtone();
                }
            }
        }.start();
    }

    /**
     * Ends the call like doRejectAction, then texts the auto_sms string to the caller without sent
     * or delivery callbacks.
     */
    private void doReplySmsAction(Context context) {
        telephonyService.endCall();

        new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    restoreRingtone();
                }
            }
        }.start();

        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(mNumber, null, context.getString(R.string.auto_sms), null, null);
    }

    /**
     * Also runs on background threads; any failure is only printed, leaving the audio settings as
     * they were.
     */
    private void restoreRingtone() {
        try {
            amanager.setStreamVolume(AudioManager.STREAM_RING, mRingtoneVolume, AudioManager.FLAG_ALLOW_RINGER_MODES | AudioManager.FLAG_PLAY_SOUND);
            amanager.setRingerMode(mRingerMode);
            amanager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, mVibrateSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
