/*
 * Imports MediaStore images into the vault, one id at a time. For each id it finds the file path
 * and stores an encrypted name from encryptPath. It then builds a JPEG thumbnail 150 pixels high,
 * writes the encrypted bytes under ROOT_PATH/files and inserts a Photo row. Only then does it
 * delete the source. Any photo that fails is skipped and raises a shared failed flag, which
 * onPostExecute reads to choose its toast before restarting the dashboard.
 */
package com.lornelix.activities.asynctasks;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.IDAO;
import com.lornelix.R;
import com.lornelix.activities.DashboardActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class LoadImagesToVaultTaskInDashboard extends AsyncTask<Object, Integer, Void> {
	private SherlockFragmentActivity mActivity;
	/**
	 * MediaStore image ids, each appended to the external images content URI.
	 */
	private List<Long>newPhotosIds;
	
	IDAO<Photo> photoDao;
	EncryptionManager eManager;
	FilesProvider fProvider;
	ProgressDialog dialog;
	Integer [] arrayIds;
	/**
	 * Set from the background loop and read in onPostExecute. One skipped photo is enough to show
	 * the failure toast.
	 */
	boolean failed;
	
	public LoadImagesToVaultTaskInDashboard(SherlockFragmentActivity pActivity, List<Long> pList) {
		this.mActivity = pActivity;
		this.newPhotosIds = pList;
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setTitle(mActivity.getResources().getString(R.string.processing_images_dialog_title));
		dialog.setMessage(mActivity.getResources().getString(R.string.processing_images_dialog_message_prepare));
		dialog.setCancelable(false);
		dialog.show();
		
		// Both managers are obtained on the UI thread before doInBackground uses them.
		eManager = EncryptionManager.getInstance(mActivity);
		fProvider = FilesProvider.getInstance();
	}
	
	
	@Override
	protected Void doInBackground(Object... param) {
		photoDao = DAOFactory.getInstance(mActivity).getPhotoDao();

		int counter = 0;
		for(Long id : newPhotosIds){
			this.publishProgress(counter++, newPhotosIds.size());
			Photo tPhoto = new Photo();		

			Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
			tPhoto.setSourcePath(getRealPathFromURI(uri));

			String newFileName = fProvider.encryptPath(tPhoto.getSourcePath());
			tPhoto.setNewPath(newFileName);

			// Photo thumbnail
			Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			// Without a thumbnail the whole photo is skipped before anything is written, so the
			// source file is left untouched.
			if (bmp == null) {
				failed = true;
				continue;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Scales to a height of 150 and keeps the aspect ratio. A 480-wide, 640-high image
			// gives 150/640*480 = 112.5, which is truncated to 112.
			bmp = Bitmap.createScaledBitmap(bmp, (int)(150/(float)bmp.getHeight()*bmp.getWidth()), 150, true);
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);					
			tPhoto.setThumbnail(stream.toByteArray());

			// Setting creation date
			tPhoto.setCreationDate(new Date().getTime());

			// Encrypting the source file
			try {
				byte[] sourceImage = fProvider.readFile(tPhoto.getSourcePath());
				byte[] encryptedImage = eManager.symmetricDataEncryption(sourceImage);
				fProvider.writeFile(encryptedImage, Constants.ROOT_PATH + "files" + File.separator + tPhoto.getNewPath());
				
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				continue;
			}

			// Adding photo to database
			try {
				// The row is inserted only after the encrypted copy has been written. A failure
				// here skips the source deletion below.
				photoDao.insert(tPhoto);
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
				continue;
			}
			// Removing the unencrypted source file
			fProvider.deleteFile(tPhoto.getSourcePath());
		}
		Common.sendBroadcastMediaMounted(mActivity);
		// Here counter equals the list size, so onProgressUpdate sees current > total and shows
		// the wait message. With 3 ids, current becomes 4, which is greater than 3.
		this.publishProgress(counter, newPhotosIds.size());
		try {
			// Holds the wait message on screen for 2.5 seconds before onPostExecute dismisses it.
			// An interruption is ignored.
			Thread.sleep(2500);
		} catch (Exception e) {}
		return null;
	}
	

	@Override
	protected void onProgressUpdate(Integer... values){
		super.onProgressUpdate(values);
		int current = values[0] + 1;
		if(current > values[1]){
			dialog.setMessage(mActivity.getResources().getString(R.string.dashboard_dialog_add_photos_wait));
		} else{
			dialog.setMessage(String.format(mActivity.getResources().getString(R.string.processing_images_dialog_message), current, values[1]));
		}
		
	}
	
	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);
		
		dialog.dismiss();
		// The cast requires the activity passed to the constructor to be a DashboardActivity.
		Toast.makeText(mActivity, mActivity.getResources().getString(failed ? R.string.failed_to_import : R.string.processing_images_toast_done), Toast.LENGTH_LONG).show();
		
		((DashboardActivity) mActivity).restartActivity();
	}
	
	
	/**
	 * Reads the DATA column from the first row that the content URI returns.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mActivity.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		String tResultString = cursor.getString(column_index);
		cursor.close();
		return tResultString;
	}
}
