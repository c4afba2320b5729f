/*
 * Rebuilds each incoming SMS from its PDUs and matches the sender against private contacts. Each
 * match is stored, then handed either to the registered listener or to a notification. The static
 * listener is shared by every receiver instance, and date clashes on insert are resolved in
 * insertToDatabase.
 */
package com.lornelix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.SMSType;
import com.lornelix.exceptions.PremiumException;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.lornelix.utils.Constants;
import com.lornelix.utils.ContactsUtils;
import com.lornelix.utils.ISmsListener;
import com.lornelix.utils.NotificationBuilder;
import com.lornelix.utils.PremiumMaintenance;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.List;

/**
 * Stores incoming SMS from private contacts in the app database and aborts the ordered broadcast
 * for each one stored, so lower-priority receivers do not get them.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    /**
     * When set, stored messages go to it and no notification is shown.
     */
    private static ISmsListener mListener;

    public static void setSmsListener(ISmsListener pListener) {
        mListener = pListener;
    }

    public static void clearListener() {
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent pIntent) {
        ((AlwaysSafeApplication) context.getApplicationContext()).checkExternalStorageAvailable();

        if (!((AlwaysSafeApplication) context.getApplicationContext()).isExternalStorageAvailable()) {
            TestFlight.passCheckpoint("external storage unavailable - sms receiver");
            Log.v("SMSReceiver", "external storage unavailable - sms receiver");
        } else if (new File(Constants.ROOT_PATH).exists()) {
            try {
                EncryptionManager.getInstance(context);
            } catch (Exception e) {
                TestFlight.passCheckpoint(e.toString());
                e.printStackTrace();
                return;
            }

            Bundle bundle = pIntent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");

            // Parts of a multipart message are joined in PDU order into one body; the sender and
            // timestamp come from the first part only.
            StringBuilder tMessageBuilder = new StringBuilder();

            for (Object pdu : pdus) {
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                tMessageBuilder.append(message.getDisplayMessageBody());
            }

            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);

            PremiumMaintenance.getInstance(context);

            String sender = message.getDisplayOriginatingAddress();

            try {
                List<Contact> contactList = DAOFactory.getInstance(context.getApplicationContext()).getContactDao().getEverything();
                for (Contact c : contactList) {
                    // Each matching private contact gets its own stored copy and its own delivery.
                    if (ContactsUtils.isTheSameNumber(sender, c.getNumber()) && c.isPrivateContact()) {
                        SMSItem tSms = new SMSItem(c.getID(), tMessageBuilder.toString(), message.getTimestampMillis(), SMSType.INCOMING);
                        tSms.setKeyID(c.getKeyID()).setContactNumber(c.getNumber());

                        // A message that could not be stored goes on to the inbox.
                        if (!insertToDatabase(tSms, context))
                            continue;

                        if (mListener != null)
                            mListener.onMessage(tSms);
                        else
                            new NotificationBuilder(context, c.getID(), c.getNumber().replace("-", "").replace(" ", "")).showNotification();

                        abortBroadcast();
                    }
                }
            } catch (SQLiteException e) {
                TestFlight.passCheckpoint(e.getMessage());
            }
        }
    }

    /**
     * Returns true once the item is stored, and false on a PremiumException or another database
     * error. A constraint clash moves the date one millisecond later and retries: a clash at 1000
     * tries 1001, then 1002, until the insert succeeds.
     */
    boolean insertToDatabase(SMSItem pSms, Context context) {
        try {
            DAOFactory.getInstance(context.getApplicationContext()).getSMSItemDao().insert(pSms);
            return true;
        } catch (PremiumException e) {
            e.printStackTrace();
        } catch (SQLiteConstraintException e) {
            pSms.setDate(pSms.getDate() + 1);
            return insertToDatabase(pSms, context);
        } catch (SQLiteException e) {
            TestFlight.passCheckpoint(e.getMessage());
        }
        return false;
    }
}
