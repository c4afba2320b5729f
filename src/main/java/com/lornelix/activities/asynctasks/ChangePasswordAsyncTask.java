/*
 * Changes the vault password as one background pass. onPreExecute shows a dialog that cannot be
 * cancelled. doInBackground then walks seven record lists in a fixed order: photos, videos,
 * contacts, SMS, call logs, Facebook contacts and Facebook messages. Each item publishes its
 * section, index and list size, and onProgressUpdate turns these into dialog text. The
 * EncryptionManager's changing-password flag goes up before defineNewKeys and comes down only
 * after migrateNewSymmetricKeys, so every section runs inside that window. onPostExecute only
 * closes the dialog.
 */
package com.lornelix.activities.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lornelix.DAO.CallLogDAO;
import com.lornelix.DAO.ContactDAO;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.FacebookContactDAO;
import com.lornelix.DAO.FacebookMessageDAO;
import com.lornelix.DAO.PhotoDAO;
import com.lornelix.DAO.SMSItemDAO;
import com.lornelix.DAO.VideoDAO;
import com.lornelix.R;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.Contact;
import com.lornelix.models.FacebookContact;
import com.lornelix.models.FacebookMessage;
import com.lornelix.models.Photo;
import com.lornelix.models.SMSItem;
import com.lornelix.models.Video;
import com.lornelix.receivers.PhoneCallBroadcastReceiver;
import com.lornelix.utils.Constants;

import java.io.File;
import java.util.List;

/**
 * Re-keys the vault. It defines a new symmetric key for the new password, decrypts and
 * re-encrypts every photo and video file, and writes every DAO row back. Only then does it make
 * the new keys permanent. Progress is published as (section, zero-based index, total).
 */
public class ChangePasswordAsyncTask extends AsyncTask<Void, Object, Void> {
	
	/**
	 * Used for the dialog, for every string lookup through getString, and for the contacts-changed
	 * notification.
	 */
	private Context mContext;
	private String newPassword;
	private EncryptionManager eManager;
	private FilesProvider fProvider;
	private ProgressDialog dialog;
	
	/**
	 * Always the first progress value. PREPARING is never published, so in onProgressUpdate it
	 * would fall to the default branch.
	 */
	enum TaskSections { PREPARING, PHOTOS, VIDEOS, CONTACTS, MESSAGES, 
		CALLOGS, FACEBOOK };

	/**
	 * Both managers are singletons fetched once here. An exception from either is only printed,
	 * and construction still completes.
	 */
	public ChangePasswordAsyncTask(String pPass, Context pContext){
		this.newPassword = pPass;
		this.mContext = pContext;
		
		try{
			eManager = EncryptionManager.getInstance();
			fProvider = FilesProvider.getInstance();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The dialog is shown on the UI thread before any key work starts, and it cannot be cancelled,
	 * so it stays up for the whole pass.
	 */
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		dialog = new ProgressDialog(this.mContext);
		dialog.setTitle(R.string.dialog_changing_password_asynctask_title);
		dialog.setMessage(getString(R.string.dialog_changing_password_asynctask_preparing_action));
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {
		// Setting flag to interrupt access to information vault.
		eManager.setChangingPasswordFlag(true);
		// Defining new key for symmetric encryption, and encrypting it with user's password
		eManager.defineNewKeys(newPassword);
			
		// Processing each photo
		/*************************************************************************************/
		PhotoDAO photoDao = DAOFactory.getInitializedInstance().getPhotoDao();
		// Each section loads its complete list before looping, and its counter starts again at
		// zero, so the progress counts run per section.
		List<Photo> photoList = photoDao.getEverything();
		int counter = 0;
		for(Photo item : photoList){
			// Progress is published before the item is processed, so the dialog names the item in
			// hand. An item that then fails has still been counted.
			this.publishProgress(TaskSections.PHOTOS, counter++, photoList.size());
			String newFileName = fProvider.encryptPath(item.getSourcePath());
			try {
				// The thumbnail is decrypted and set on the item, so the row written by update
				// carries these bytes.
				byte[] decryptedThumb = eManager.symmetricDataDecryption(item.getThumbnail());
				item.setThumbnail(decryptedThumb);
				
				// The stored file lives under ROOT_PATH/files and is named by the row's current
				// newPath.
				String fileName = Constants.ROOT_PATH + "files" + File.separator + item.getNewPath();
				byte[] encryptedImage = fProvider.readFile(new File(fileName));
				// The whole file is read into memory, decrypted, encrypted again and written back
				// over the same path.
				byte[] decryptedImage = eManager.symmetricDataDecryption(encryptedImage);
				encryptedImage = eManager.symmetricDataEncryption(decryptedImage);
				fProvider.writeFile(encryptedImage, fileName);
				
				item.setThumbnail(decryptedThumb);
				item.setNewPath(newFileName);
				photoDao.update(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Processing each video
		/*************************************************************************************/
		VideoDAO videoDAO = DAOFactory.getInitializedInstance().getVideoDao();
		List<Video> videoList = videoDAO.getEverything();
		counter = 0;
		for(Video item: videoList){
			this.publishProgress(TaskSections.VIDEOS, counter++, videoList.size());
			String newFileName = fProvider.encryptPath(item.getSourcePath());
			String fileName = Constants.ROOT_PATH + "files" + File.separator + item.getNewPath();
			
			try {
				byte[] decryptedThumb = eManager.symmetricDataDecryption(item.getThumbnail());
				item.setThumbnail(decryptedThumb);
				// Reading video, decrypting it and crypting it again with the new key.
				File file = new File(fileName);
				// Unlike photos, videos are decrypted and encrypted in place on disk rather than
				// loaded into a byte array.
				eManager.symetricDecryptInPlace(file);
				eManager.symetricEncryptInPlace(file);
				
				item.setNewPath(newFileName);
				videoDAO.update(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Processing each contact
		/*************************************************************************************/
		ContactDAO contactDAO = DAOFactory.getInitializedInstance().getContactDao();
		List<Contact> contactList = contactDAO.getEverything();
		counter = 0;
		for(Contact item: contactList){
			this.publishProgress(TaskSections.CONTACTS, counter++, contactList.size());
			// The item is passed back unchanged, so whatever update does to the stored row comes
			// from the DAO itself.
			contactDAO.update(item);
		}
		// Sent only after every contact row has been written back.
		PhoneCallBroadcastReceiver.notifyContactsListChanged(mContext);
		
		// Processing each SMS Item
		/*************************************************************************************/
		SMSItemDAO smsDAO = DAOFactory.getInitializedInstance().getSMSItemDao();
		List<SMSItem> smsList = smsDAO.getEverything();
		counter = 0;
		for(SMSItem item: smsList){
			this.publishProgress(TaskSections.MESSAGES, counter++, smsList.size());
			smsDAO.update(item);
		}
		
		
		// Processing each CallLog item
		/*************************************************************************************/
		CallLogDAO callLogDao = DAOFactory.getInitializedInstance().getCallLogDao();
		List<CallLogItem> callList = callLogDao.getEverything();
		counter = 0;
		for(CallLogItem item: callList){
			this.publishProgress(TaskSections.CALLOGS, counter++, callList.size());
			callLogDao.update(item);
		}
		
		// Processing each FB item & message
		/*************************************************************************************/
		FacebookContactDAO fbContactDao = DAOFactory.getInitializedInstance().getFacebookContactDao();
		List<FacebookContact> contactsList = fbContactDao.getEverything();
		counter = 0;
		for(FacebookContact item: contactsList){
			this.publishProgress(TaskSections.FACEBOOK, counter++, contactsList.size());
			fbContactDao.update(item);
		}
		// The counter is reset so messages count from one while the dialog keeps the FACEBOOK
		// text.
		counter = 0;
		FacebookMessageDAO fbMessagesDao = DAOFactory.getInitializedInstance().getFacebookMessageDao();
		List<FacebookMessage> messagesList = fbMessagesDao.getEverything();
		for(FacebookMessage message: messagesList){
			this.publishProgress(TaskSections.FACEBOOK, counter++, messagesList.size());
			fbMessagesDao.update(message);
		}
		
		// Reformatting keys for permanent storage in the device.
		eManager.migrateNewSymmetricKeys();
		// Lowered only after migration, so access stays blocked until the new keys are stored.
		eManager.setChangingPasswordFlag(false);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);
		
		dialog.dismiss();
	}
	
	
	@Override
	protected void onProgressUpdate(Object... values){
		super.onProgressUpdate(values);
		// These casts rely on every publishProgress call passing the enum, then two Integers, in
		// that order.
		TaskSections section = (TaskSections) values[0];
		int position = (Integer) values[1];
		int total = (Integer) values[2];
		String message;
		switch (section){
		case PHOTOS:
			message = this.getString(R.string.dialog_changing_password_asynctask_processing_images); break;
		case VIDEOS:
			message = this.getString(R.string.dialog_changing_password_asynctask_processing_videos); break;
		case CONTACTS:
			message = getString(R.string.dialog_changing_password_asynctask_processing_contacts); break;
		case MESSAGES:
			message = getString(R.string.dialog_changing_password_asynctask_processing_messages); break;
		case CALLOGS:
			message = getString(R.string.dialog_changing_password_asynctask_processing_callogs); break;
		case FACEBOOK:
			message = getString(R.string.dialog_changing_password_asynctask_processing_fb); break;
		default:
			message = this.getString(R.string.dialog_changing_password_asynctask_processing_done);
		}
		// The zero-based index is shown one-based. For example, index 0 of 12 fills the format
		// string's two placeholders with 1 and 12.
		dialog.setMessage(String.format(message, position + 1, total));
	}
	
	
	/**
	 * Resolves string ids through the stored Context, for both onPreExecute and onProgressUpdate.
	 */
	private String getString(int id){
		return this.mContext.getResources().getString(id);
	}
}
