/*
 * Watches the SMS provider and the media stores through ContentChangeObserver instances registered
 * in onCreate and unregistered in onDestroy. On an SMS change, a thread waits 500 ms and reads the
 * first row of type 2. If its address matches a private contact, the message is copied into the
 * app's SMS store, a notification is shown, and it is deleted from the phone. Photo and video
 * changes show a notification when the "content_notifs" preference is on and something was added
 * in the last ten seconds. The static mLastId and mIsSmsListModifiedByApplication, plus each
 * observer's isRecursive, keep the deletion's own change callbacks from being handled as new
 * messages.
 */
package com.lornelix.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.lornelix.AlwaysSafeApplication;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.LoginActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.SMSType;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.lornelix.utils.Constants;
import com.lornelix.utils.ContactsUtils;
import com.lornelix.utils.NotificationBuilder;

import java.util.Date;
import java.util.List;

public class ContentChangeListenerService extends Service {

    /**
     * Selects which handler onChange runs for an observer instance.
     */
    public enum ObserverType {
        SMS_OBSERVER, PHOTO_OBSERVER, VIDEO_OBSERVER;
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * Id of the last processed SMS, so the same message is not handled twice.
     */
    private static long mLastId = 0;

    /**
     * The observer fields stay null when the storage check stops the service in onCreate, which is
     * why onDestroy tests each one.
     */
    private ContentObserver mSmsObserver;

    private ContentObserver mPhotoObserver;

    private ContentObserver mVideoObserver;

    /**
     * Raised by removeSmsFromPhone and lowered 500 ms later by a waiter thread; while true, SMS
     * changes are not processed, and the public setter lets other code raise it too.
     */
    private static boolean mIsSmsListModifiedByApplication = false;

    public class LocalBinder extends Binder {
        public ContentChangeListenerService getService() {
            return ContentChangeListenerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    
            //Check if external storage is broken : if it is, service will stop to prevent FC
            
                                        ((AlwaysSafeApplication) getApplicationContext()).checkExternalStorageAvailable();
                                        // When storage is missing the service stops itself and
                                        // reports START_STICKY_COMPATIBILITY; otherwise it asks to
                                        // be restarted with START_STICKY.
                                        if(!((AlwaysSafeApplication) getApplication()).isExternalStorageAvailable()){
                                                Log.e("storage problem", "problem_with_external_storage - not available for app locker service onstartcommand");
                                                stopSelf();
                                                return START_STICKY_COMPATIBILITY;
                                        }else{
        return START_STICKY;
    }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        
            //Check if external storage is broken : if it is, service will stop to prevent FC
            
                                ((AlwaysSafeApplication) getApplication()).checkExternalStorageAvailable();
                                if(!((AlwaysSafeApplication) getApplication()).isExternalStorageAvailable())
                                {
                                    Log.e("storage problem", "problem_with_external_storage - not available for content change listener");
                                    stopSelf();
                                }else{
        ContentResolver contentResolver = getContentResolver();
        // Registering observer for catching incoming/outgoing SMS.
        mSmsObserver = new ContentChangeObserver(new Handler(), ObserverType.SMS_OBSERVER);

        // Register content observers.
        contentResolver.registerContentObserver(Uri.parse("content://sms/"), true, mSmsObserver);
        // One observer instance is registered on both the internal and external URIs, so both
        // stores share its mLastTimestamp throttle.
        mPhotoObserver = new ContentChangeObserver(new Handler(), ObserverType.PHOTO_OBSERVER);
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mPhotoObserver);
        contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mPhotoObserver);
        mVideoObserver = new ContentChangeObserver(new Handler(), ObserverType.VIDEO_OBSERVER);
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);
        contentResolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, mVideoObserver);
    }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSmsObserver!=null) {
            getContentResolver().unregisterContentObserver(mSmsObserver);
        }
        if (mPhotoObserver != null) {
            getContentResolver().unregisterContentObserver(mPhotoObserver);
        }
        if (mVideoObserver != null) {
            getContentResolver().unregisterContentObserver(mVideoObserver);
        }
    }

    public static boolean isSmsListModifiedByApplication() {
        return ContentChangeListenerService.mIsSmsListModifiedByApplication;
    }

    public static void setIsSmsListModifiedByApplication(boolean pIsModifiedByApplication) {
        ContentChangeListenerService.mIsSmsListModifiedByApplication = pIsModifiedByApplication;
    }

    /**
     * An inner class, so it reaches the service's content resolver, preferences and resources
     * directly.
     */
    class ContentChangeObserver extends ContentObserver {

        private ObserverType mType;
        /**
         * Set after this observer deletes an SMS, so the next SMS change it receives is skipped
         * once and the flag is cleared.
         */
        private boolean isRecursive = false;
        /**
         * In seconds, like DATE_ADDED; it is the cutoff used by the last query that produced a
         * notification.
         */
        private long mLastTimestamp = 0;

        /**
         * Read afresh on each change, so contacts added or changed later are seen.
         */
        private List<Contact> getContactList() {
            return DAOFactory.getInstance(getApplicationContext()).getContactDao().getEverything();
        }

        public ContentChangeObserver(Handler h, ObserverType pType) {
            super(h);
            mType = pType;
        }



        @Override
        public boolean deliverSelfNotifications() {
            // Returning true lets changes made by this process, such as the SMS deletion, reach
            // onChange, where the skip logic expects to see them.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Photo and video handling also depends on the "content_notifs" preference, which
            // defaults to false.
            if (mType == ObserverType.SMS_OBSERVER) {
                // Changes made by removeSmsFromPhone are skipped while the shared flag is set. The
                // skip stands for the one isRecursive waits for, so it re-arms here too.
                if(!mIsSmsListModifiedByApplication){
                    smsOnChange();
                } else {
                    isRecursive = false;
                }
            } else if (mType == ObserverType.PHOTO_OBSERVER && getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE).getBoolean("content_notifs", false)) {
                photoOnChange();
            } else if (mType == ObserverType.VIDEO_OBSERVER  && getSharedPreferences("always_safe_prefs", Context.MODE_PRIVATE).getBoolean("content_notifs", false)) {
                videoOnChange();
            }
        }

        private void photoOnChange() {
            photosAndVideosOnChange(MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        private void videoOnChange() {
            photosAndVideosOnChange(MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }

        private void photosAndVideosOnChange(Uri pInternalUri, Uri pExternalUri) {
            Date tDate = new Date();
            // DATE_ADDED is stored in seconds, so the current time is divided by 1000 before the
            // 10 s margin is taken off; at 5,000,000 ms the cutoff is 5000 - 10 = 4990.
            long tTimestamp = (tDate.getTime()/1000) - 10;
            // With a last cutoff of 4990, a cutoff of 4992 (a difference of 2) is skipped and 4993
            // queries again; empty results leave mLastTimestamp alone, so they never throttle
            // later checks.
            if (tTimestamp - mLastTimestamp > 2) {
                String tWhere = MediaStore.MediaColumns.DATE_ADDED + ">?";
                String[] tWhereParams = {Long.toString(tTimestamp)};
                String[] tProjection = {MediaStore.MediaColumns.DATE_ADDED};

                Cursor tInternalCursor = getContentResolver().query(pInternalUri, tProjection, tWhere, tWhereParams, null);
                Cursor tExternalCursor = getContentResolver().query(pExternalUri, tProjection, tWhere, tWhereParams, null);

                // One notification covers new rows in either store.
                if ((tInternalCursor != null && tInternalCursor.getCount() != 0) || (tExternalCursor != null && tExternalCursor.getCount() != 0)) {
                    mLastTimestamp = tTimestamp;
                    NotificationBuilder builder = new NotificationBuilder(getApplicationContext());
                    builder.setNotificationText(getResources().getString(R.string.notification_new_content_text));
                    builder.setNotificationTitle(getResources().getString(R.string.notification_new_content_title));
                    // The notification's intent opens LoginActivity, carrying the DASHBOARD
                    // ordinal in the "contact_history" extra.
                    builder.showNotification(new Intent(getApplicationContext(), LoginActivity.class).putExtra("contact_history", Constants.RedirectFromLoginTo.DASHBOARD.ordinal()));

                }
                if (tInternalCursor != null) {
                    tInternalCursor.close();
                }
                if (tExternalCursor != null) {
                    tExternalCursor.close();
                }
            }
        }

        private void smsOnChange() {
            // A set isRecursive absorbs exactly one change, the one caused by this observer's own
            // deletion.
            if (!isRecursive) {
                final Uri uriSMSURI = Uri.parse("content://sms/");
                Thread tWaiterThread = new Thread () {
                    public void run() {
                        try {
                            // The wait runs on its own thread, so the Handler thread that delivers
                            // the observer callbacks is not blocked.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Only rows with type 2 are selected, and only the first row of the result
                        // is read.
                        Cursor cur = getContentResolver().query(uriSMSURI, null, "type=?", new String[]{"2"}, null);
                        if (cur != null) {
                            if (cur.moveToNext()) { // must check the result to prevent exception
                                getAndSaveLastSms(cur, uriSMSURI);
                            }
                            cur.close();
                        }
                    }
                };
                tWaiterThread.start();
            } else {
                isRecursive = false;
            }
        }

        /**
         * Retrieves an SMS from the phone.
         * @param pCursor - cursor pointing to the sms we are trying to get. Needed to retrieve it by number.
         * @param uriSMSURI - uri needed to remove the SMS by ID.
         */
        private void getAndSaveLastSms(Cursor pCursor, Uri uriSMSURI) {
            long tId = pCursor.getLong(pCursor.getColumnIndex("_id"));
            // A repeated id is ignored, so two callbacks for message id 42 save and delete it
            // once; removeSmsFromPhone resets this to 0.
            if (tId != mLastId) {
                mLastId = tId;
                String tNumber = pCursor.getString(pCursor.getColumnIndex("address"));
                if (tNumber != null) {
                    // Spaces and hyphens are stripped before comparing, so "12 34-56" is compared
                    // as "123456".
                    tNumber = tNumber.replace(" ", "").replace("-", "");

                    // Every contact is compared; the phone copy is deleted only while isRecursive
                    // is false, and setting it marks the deletion's own callback to be skipped.
                    for (Contact c: getContactList()) {
                        if (ContactsUtils.isTheSameNumber(tNumber, c.getNumber())) {
                            if (c.isPrivateContact()) {
                                if (saveSmsToDatabase(pCursor, tId, tNumber)) {
                                    new NotificationBuilder(getApplicationContext(), c.getID(), c.getNumber()).showNotification();
                                    if(!isRecursive){
                                        removeSmsFromPhone(uriSMSURI, tId);
                                        isRecursive = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reads body, date and type from the cursor row and maps type 2 to OUTGOING and anything
         * else to INCOMING. Returns true only when a contact with this number exists and the
         * insert does not throw.
         */
        private boolean saveSmsToDatabase(Cursor pCursor, long pId, String pNumber) {
            long tDate = 0;
            String tMessage = "";
            SMSType tType = null;

            tMessage = pCursor.getString(pCursor.getColumnIndex("body"));
            tDate = pCursor.getLong(pCursor.getColumnIndex("date"));

            if (pCursor.getInt(pCursor.getColumnIndex("type")) == 2) {
                tType = SMSType.OUTGOING;
            } else {
                tType = SMSType.INCOMING;
            }

            Contact tContact = DAOFactory.getInstance(getApplicationContext()).getContactDao().getByNumber(pNumber);
            boolean tResult = false;
            if (tContact != null) {
                // Each stored message records the key id from
                // EncryptionManager.getMainStoreKeyId().
                SMSItem tSms = new SMSItem(tContact.getID(), tMessage, tDate, tType).setKeyID(EncryptionManager.getMainStoreKeyId());
                try {
                    DAOFactory.getInstance(getApplicationContext()).getSMSItemDao().insert(tSms);
                    tResult = true;
                } catch (Exception e) {
                    tResult = false;
                }
            }

            return tResult;
        }

    }

    /**
     * Removes an SMS from phone.
     * @param pSmsUri - uri needed to remove the SMS by ID.
     * @param pId - id of the sms to delete.
     */
    private void removeSmsFromPhone(Uri pSmsUri, long pId){

        // Raised before the delete so the change callbacks it triggers are skipped in onChange;
        // the waiter thread below lowers it again after 500 ms.
        mIsSmsListModifiedByApplication = true;
        final Uri tSmsUri = ContentUris.withAppendedId(pSmsUri, pId);
        // The delete targets the id both through the appended URI and through the "_id="
        // selection.
        getContentResolver().delete(tSmsUri, "_id=" + pId, null);
        // The provider may give the deleted id to the next message, which must not be skipped.
        mLastId = 0;
        Thread tWaiterThread = new Thread () {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mIsSmsListModifiedByApplication = false;
            }
        };
        tWaiterThread.start();
    }

}
