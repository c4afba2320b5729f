/*
 * Imports MediaStore videos into the vault. Each video is encrypted in place at its source path,
 * then moved under ROOT_PATH/files, by rename or, failing that, by a byte copy. Its MediaStore
 * entry is then deleted. The Video row takes a 150-pixel-high thumbnail, with a bundled drawable
 * when none exists, plus size and duration from a second MediaStore query. A null path or null
 * query cursor ends the whole loop. Other failures skip the row and raise failed, which picks the
 * toast in onPostExecute before the dashboard restarts.
 */
package com.lornelix.activities.asynctasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.lornelix.models.Video;
import com.lornelix.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class LoadVideosToVaultTaskInDashboard extends AsyncTask<Object, Integer, Void> {
	private SherlockFragmentActivity mActivity;
	private ProgressDialog dialog;
	private List<Long> newVideosIds;
	private IDAO<Video> videoDao;
	private EncryptionManager eManager;
	private FilesProvider fProvider;
	private boolean failed;
	
	public LoadVideosToVaultTaskInDashboard(SherlockFragmentActivity pActivity,
											List<Long> pIdsList) {
		this.mActivity = pActivity;
		this.newVideosIds = pIdsList;
	}
	
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		dialog = new ProgressDialog(mActivity);
		dialog.setTitle(mActivity.getResources().getString(R.string.processing_videos_dialog_title));
		dialog.setMessage(mActivity.getResources().getString(R.string.processing_videos_dialog_message_prepare));
		dialog.setCancelable(false);
		dialog.show();
		eManager = EncryptionManager.getInstance(mActivity);
		fProvider = FilesProvider.getInstance();
	}
	@Override
	protected Void doInBackground(Object... arg0) {
		videoDao = DAOFactory.getInstance(mActivity).getVideoDao();
		
		int counter = 0;
		for (Long id: newVideosIds) {
			System.gc();
			// Progress is published before the video is processed, as a zero-based index and the
			// list size.
			this.publishProgress(counter++, newVideosIds.size());
			Video tVideo = new Video();
			
			// Adding video source path and its new (encrypted) name
			Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
			tVideo.setSourcePath(getRealPathFromVideoURI(uri));
			String newFileName = fProvider.encryptPath(tVideo.getSourcePath());
			tVideo.setNewPath(newFileName);
			
			// Adding video thumbnail
			Bitmap bmp = MediaStore.Video.Thumbnails.getThumbnail(mActivity.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			if (bmp == null) {
				// Unlike the image import, a missing thumbnail does not skip the video. The dummy
				// picture is scaled in its place.
				bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.dummy_picture);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp = Bitmap.createScaledBitmap(bmp, (int)(150/(float)bmp.getHeight()*bmp.getWidth()), 150, true);
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
			tVideo.setThumbnail(stream.toByteArray());
			
			
			// Setting creation date
			tVideo.setCreationDate(new Date().getTime());
			
			// Adding video size and length
			String[]columns = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
			if(tVideo.getSourcePath() != null){
				// The query matches on the DATA path. Indices 3 and 2 below are SIZE and DURATION
				// in the columns array.
				Cursor cursorData = mActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media.DATA +"=?", new String[] {tVideo.getSourcePath()}, null);
				if(cursorData != null){
					cursorData.moveToFirst();
					tVideo.setSize(cursorData.getLong(3));
					tVideo.setLength(cursorData.getLong(2));
					cursorData.close();
				} else{
					// This is break, not continue, so the remaining ids are never processed and
					// failed is not set.
					break;
				}
			} else{
				break;
			}
			
			// Encrypting video & moving it into vault
			try {
				File file = new File(tVideo.getSourcePath());
				// The file is encrypted before it is moved, so it reaches the vault already
				// encrypted under either branch.
				eManager.symetricEncryptInPlace(file);
				File newFile = new File(Constants.ROOT_PATH + "files" + File.separator + tVideo.getNewPath());
				// If renameTo returns false, the fallback copies the file and then deletes the
				// source.
				if(file.renameTo(newFile)){
					// Nothing here
				} else {
					try{
						InputStream in = new FileInputStream(file);
						OutputStream out = new FileOutputStream(newFile);
						byte[] buf = new byte[1024];
						int len;
						// Copies in 1024-byte chunks until read returns -1 at end of stream.
						while ((len = in.read(buf)) > 0){
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
						// The source is removed only after both streams are closed.
						file.delete();
					} catch(IOException e){
						// The video stays where it was, decrypted, and gets no vault row
						newFile.delete();
						eManager.symetricDecryptInPlace(file);
						new AlertDialog.Builder(mActivity).setMessage(e.getStackTrace().toString()).show();
						// The rethrown exception reaches the outer catch. There the source still
						// exists, so the video is counted as failed and skipped.
						throw e;
					}
				}
				// The MediaStore entry is removed only once the file has been moved or copied.
				mActivity.getContentResolver().delete(uri, null, null);
				
			} catch (Exception e) {
				e.printStackTrace();
				// A video that did not reach the vault gets no row
				if (new File(tVideo.getSourcePath()).exists()) {
					failed = true;
					continue;
				}
			}
			
		
			// Set on every row that reaches insert, because the file was encrypted before the
			// move.
			tVideo.setEncrypted(true);
		
			// Adding video to database
			try{
				videoDao.insert(tVideo);
			}catch(Exception e){e.printStackTrace(); failed = true;}
		}	
		return null;
	}

	
	@Override
	protected void onProgressUpdate(Integer... values){
		super.onProgressUpdate(values);
		int current = values[0] + 1;
		// The zero-based index is shown one-based. For example, 0 of 5 displays 1 and 5.
		dialog.setMessage(String.format(mActivity.getResources().getString(R.string.processing_videos_dialog_message), current, values[1]));
		
	}
	
	
	@Override
	protected void onPostExecute(Void result){
		super.onPostExecute(result);

		dialog.dismiss();
		// The cast requires the activity passed to the constructor to be a DashboardActivity.
		Toast.makeText(mActivity, mActivity.getResources().getString(failed ? R.string.failed_to_import_video : R.string.processing_videos_toast_done), Toast.LENGTH_LONG).show();
		
		((DashboardActivity) mActivity).restartActivity();
	}
	
	
	private String getRealPathFromVideoURI(Uri contentUri) {

		// Stays null when the query returns no cursor
		String tResultString = null;
		// Adding video source path
		String[] proj = { MediaStore.Video.Media.DATA };
		// Reads the DATA column of the first row for this video's content URI.
		Cursor cursor = mActivity.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null ) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursor.moveToFirst();
			tResultString = cursor.getString(column_index);
			cursor.close();
		} 
		return tResultString;
	}

}
