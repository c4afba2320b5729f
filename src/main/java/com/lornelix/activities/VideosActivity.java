/*
 * Manages an encrypted video vault: a gallery screen and an add screen swapped in one container,
 * plus import of videos shared from other apps. For ACTION_SEND or ACTION_SEND_MULTIPLE with a
 * video/ type, each stream URI is imported on its own thread. importVideo finds the MediaStore row
 * and builds a scaled JPEG thumbnail. It encrypts the file in place, moves it under
 * ROOT_PATH/files, deletes the gallery entry and inserts a DAO row marked encrypted. Each onResume
 * checks the DAO for rows not yet encrypted and runs EncryptVideos behind a progress dialog. The
 * isBusy flag keeps these runs from overlapping.
 */
package com.lornelix.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.lornelix.AlwaysSafeApplication;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.fragments.VideoAddToVaultFragment;
import com.lornelix.fragments.VideoGalleryFragment;
import com.lornelix.models.Video;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;
import com.testflightapp.lib.TestFlight;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

public class VideosActivity extends AlwaysSafeBaseActivity {
	
	ActionBar mActionBar;
	VideoAddToVaultFragment mAddFragment;
	/**
	 * Tags passed to replace() and later to findFragmentByTag(). The home button and the manage
	 * menu item decide what to do by checking which tagged fragment is visible.
	 */
	String GALLERY_FRAGMENT = "GALLERY_FRAGMENT";
	String ADD_FRAGMENT = "ADD_FRAGMENT";
	
	 private FragmentManager fManager;
	 private FragmentTransaction fTransaction;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_videos);
		// adView is the field declared further down. Pause, resume and destroy forward to it only
		// when it is non-null.
		adView = AdHelper.prepareAdViewWithDefinedUnitId(this, R.id.adViewVideosActivity); 

		if (!((AlwaysSafeApplication)getApplication()).isExternalStorageAvailable()) {
			Toast.makeText(getApplicationContext(), R.string.problem_with_external_storage, Toast.LENGTH_LONG).show();
			finish();
		} else {
			Intent intent = getIntent();
			String action = intent.getAction();
			String type = intent.getType();
			// finish() only schedules the close, so the rest of onCreate still runs and the action
			// bar and gallery fragment are set up anyway.
			if (Intent.ACTION_SEND.equals(action) && type != null) { 
			    if (type.startsWith("video/")) {
			    	handleSendVideo(intent); // Handle single video being sent
			        finish();
			    }
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) { 
			    if (type.startsWith("video/")) {
			        handleSendMultipleVideos(intent); // Handle multiple videos being sent
			        finish();
			    }
			}
			
			Common.setActionBarFont(this);
			mActionBar=getSupportActionBar();
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			mActionBar.setTitle("Video gallery");
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
	        
	        fManager= getSupportFragmentManager();
	        fTransaction= fManager.beginTransaction();
	        
			
			fManager= getSupportFragmentManager();
	        setGalleryFragment();
		}
	}
	
	private void handleSendMultipleVideos(Intent intent) {
		Toast.makeText(getApplicationContext(), R.string.videos_are_being_imported, Toast.LENGTH_SHORT).show();
	    // A null list means no stream extra, and nothing is imported. Each URI starts its own
	    // thread, so several imports can run at once.
	    ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	    if (videoUris != null) {
	       for (Uri uri : videoUris) {
	    	   importVideoAsync(uri);
	       }
	    }
	}

	private void handleSendVideo(Intent intent) {
	    Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    if (videoUri != null) {
	    	importVideoAsync(videoUri);
	    	
	    }
	}
	
	/**
	 * Returns the _ID of the first MediaStore video whose DATA matches path, or -1 when there is
	 * none. The path is used as a LIKE pattern, so any % or _ in it acts as a wildcard.
	 */
	private long getVideoId(Context context, String path) {
	    ContentResolver contentResolver = context.getContentResolver();
	    String[] projection = new String[] { BaseColumns._ID };
	    
	    Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
	        projection, MediaStore.Video.VideoColumns.DATA + " like ? ", new String[] { path }, null);
	    long videoId=-1;
	    if (cursor != null && cursor.moveToFirst()) {
	    	videoId = cursor.getLong(cursor
	            .getColumnIndex(BaseColumns._ID));
	        cursor.close();
	    } 
	    return videoId;
	}

	/**
	 * Called on worker threads from importVideoAsync, so every toast goes through runOnUiThread.
	 */
	public void importVideo(final Uri uri) {	
		Video video = new Video();
		video.setSourcePath(VideoAddToVaultFragment.getRealPathFromVideoURI(uri, getApplicationContext()));
		long videoId;
		try {
			// parseId reads the last path segment as a number, so a content URI ending in /42
			// gives 42. A file path ending in a name like clip.mp4 throws NumberFormatException,
			// which falls back to looking the id up by path.
			videoId = ContentUris.parseId(uri);
			video.setSourcePath(VideoAddToVaultFragment.getRealPathFromVideoURI(uri, getApplicationContext()));
		} catch (NumberFormatException e) {
			String path = uri.getPath();
			videoId=getVideoId(this, path);
			video.setSourcePath(path);
		}
		// -1 means no MediaStore row matched, so nothing is encrypted or moved.
		if (videoId == -1) {
			runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.failed_to_import_video, Toast.LENGTH_SHORT).show();
				}
				
			});
		} else {
			EncryptionManager.getInstance(getApplicationContext());
			String newFileName=FilesProvider.getInstance().encryptPath(video.getSourcePath());
			video.setNewPath(newFileName);
			
			// On a second null result, the bundled dummy picture is used so scaling below always
			// has a bitmap.
			Bitmap bmp = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bmp == null) {
				bmp = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.dummy_picture);
				}	
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
			// Scale the thumbnail to a height of 150 keeping the aspect ratio
			int height = 150;
			// Example: a 320x240 thumbnail gives ratio 240/150 = 1.6 and newWidth 320/1.6 = 200,
			// so the result is 200x150.
			float ratio = bmp.getHeight() / (float)height;
			int newWidth = (int)(bmp.getWidth() / ratio);
			bmp = Bitmap.createScaledBitmap(bmp, newWidth, height, true);
	
			bmp.compress(Bitmap.CompressFormat.JPEG, 75 , bos);
	
			video.setThumbnail(bos.toByteArray());
			video.setCreationDate((new Date()).getTime());
	
			Uri uriToQuery = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] projection = {BaseColumns._ID,
								   MediaStore.Video.Media.TITLE,
								   MediaStore.Video.Media.DURATION,
								   MediaStore.Video.Media.SIZE};
			// Exact match on DATA, unlike the LIKE lookup in getVideoId. A source path that
			// MediaStore does not list ends in importFailed.
			String selection = MediaStore.Video.Media.DATA + "=?";
			String[] selectionArgs = {video.getSourcePath()}; //String based
			if(video.getSourcePath() != null) {
	
			    Cursor cursorData = getContentResolver().query(uriToQuery, 
			    										   	   projection,
			    										   	   selection,
			    										   	   selectionArgs,
			    										   	   null);
			    if (cursorData != null && cursorData.moveToFirst()) {
			        // Column indexes follow the projection order: 3 is SIZE and 2 is DURATION.
			        video.setSize(cursorData.getLong(3));
		            video.setLength(cursorData.getLong(2));
			        cursorData.close();
			        
			        try {
				        File file= new File(video.getSourcePath());
				        // Encrypting before the move means the file is ciphertext whether rename
				        // or copy moves it.
				        EncryptionManager.getInstance(getApplicationContext()).symetricEncryptInPlace(file);
				        File newFile = new File(Constants.ROOT_PATH + "files" + File.separator + video.getNewPath());
				        
				        // renameTo fails across filesystems. The fallback copies in 1 KB chunks,
				        // then deletes the source.
				        if (!file.renameTo(newFile)) {
					        try {
					            InputStream in = new FileInputStream(file);
					            OutputStream out = new FileOutputStream(newFile);
					            
					            byte[] buf = new byte[1024];
					            int len;
					            while ((len = in.read(buf)) > 0){
					              out.write(buf, 0, len);
					            }
					            
					            in.close();
					            out.close();
					            
					            file.delete();
					        } catch (IOException e1) {
					        	// The video stays where it was, decrypted, and gets no vault row
					        	newFile.delete();
					        	EncryptionManager.getInstance(getApplicationContext()).symetricDecryptInPlace(file);
					        	// The error dialog shows the stack trace array's toString() as its
					        	// message.
					        	new VideoAddToVaultFragment.ErrorDialogFragment().setMessage(e1.getStackTrace().toString()).show(getSupportFragmentManager(), "error dialog");
					        	return;
					        }
				        }
				        
				         // After moving encrypted video to Always Safe we have to remove it from gallery
				        getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId), null, null);
				        
				        // The row is inserted only after the file sits in the vault, so a failure
				        // earlier in this block leaves no DAO entry.
				        video.setEncrypted(true);
				        DAOFactory.getInstance(getApplicationContext()).getVideoDao().insert(video);
				        
			    	} catch (Exception e) {
			    		e.printStackTrace();
			    		// Any failure during encryption, the move, the gallery delete or the
			    		// insert ends here with the same toast as a missing MediaStore row.
			    		importFailed();
			    	}
			    } else {
			    	if (cursorData != null) {
			    		cursorData.close();
			    	}
			    	importFailed();
			    }
			}
		}
	}
	
	private void importFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.failed_to_import_video, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Counts import threads currently running. Every change happens while holding the activity's
	 * monitor.
	 */
	private Integer mThreadsCount = 0;
	
	private void importVideoAsync(final Uri uri) {
		new Thread() {
			public void run() {
				synchronized (VideosActivity.this) {
					mThreadsCount++;
				}
				importVideo(uri);
				synchronized (VideosActivity.this) {
					// The media-mounted broadcast is sent whenever the count returns to zero. The
					// count rises when a thread starts running, not when it is created.
					if (--mThreadsCount == 0) {
						Common.sendBroadcastMediaMounted(VideosActivity.this);
					}
				}
			}
		}.start();
		
	}
	
	private void startManagingVideos() {
		// Managing only works on the gallery. When the add screen is showing, the menu item does
		// nothing.
		Fragment videoGalleryFragment = fManager.findFragmentByTag(GALLERY_FRAGMENT);
        if (videoGalleryFragment != null && videoGalleryFragment.isVisible())
			((VideoGalleryFragment)videoGalleryFragment).startManagingVideos();
	}
	
	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
        // Home leaves the activity from the gallery, or returns to the gallery from the add
        // screen.
        case android.R.id.home:
        	Fragment videoGalleryFragment = fManager.findFragmentByTag(GALLERY_FRAGMENT);
			if (videoGalleryFragment != null && videoGalleryFragment.isVisible()) {
				finish();
			} else {
				Fragment videoAddFragment = getSupportFragmentManager().findFragmentByTag(ADD_FRAGMENT);
				if (videoAddFragment != null && videoAddFragment.isVisible())
					setGalleryFragment();
			}
        	break;
        case R.id.menu_item_manage_videos:
        	startManagingVideos();
        	break;
        case R.id.menu_item_add_videos:
        	setAddToVaultFragment();
        	break;
        default:
        	return super.onOptionsItemSelected(item);
        }
        return true;
    }
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.videos, menu);
		return true;
	}
	
	public void setGalleryFragment(){
        fTransaction= fManager.beginTransaction();
        VideoGalleryFragment videoGalleryFragment = new VideoGalleryFragment();
        fTransaction.replace(R.id.linearLayoutsForVideoFragments, videoGalleryFragment, GALLERY_FRAGMENT);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commitAllowingStateLoss does not throw if state was already saved. setAddToVaultFragment
        // uses commit(), which does throw in that case.
        fTransaction.commitAllowingStateLoss();
        this.getSupportMenuInflater();
        mActionBar.setTitle("Video gallery");
	}
	
	public void setAddToVaultFragment(){
		fTransaction= fManager.beginTransaction();
        mAddFragment = new VideoAddToVaultFragment();
        fTransaction.replace(R.id.linearLayoutsForVideoFragments, mAddFragment, ADD_FRAGMENT);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE); 
        fTransaction.commit();
        mActionBar.setTitle("Add videos");
	}
	
	private AdView adView;
	
	@Override
	protected void onResume() {
		// Runs before super.onResume, so a pending re-encryption starts its dialog as soon as the
		// activity comes back.
		encryptVideosBack();
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (adView != null) {
			adView.destroy();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}		
	}
	
	/**
	 * Set when an EncryptVideos run starts and cleared in its onPostExecute. Both happen on the UI
	 * thread, so a resume during a run starts no second task.
	 */
	public boolean isBusy = false;
	
	public void encryptVideosBack() {
		if (!isBusy) {
			// This query only decides whether to start. The task queries again on its background
			// thread.
			List<Video> videos = DAOFactory.getInstance(getApplicationContext()).getVideoDao().getNotEncryptedVideos();
			if (!(videos == null || videos.size() == 0)) {
				new EncryptVideos().execute();
				isBusy = true;
			} 
		}
	}
	
	/**
	 * onPreExecute builds the dialog on the UI thread before doInBackground calls setMax on it.
	 */
	private class EncryptVideos extends AsyncTask<Void, Integer, Void> {
		List<Video> videos;
		ProgressDialog dialog;
		
		@Override
		protected Void doInBackground(Void... params) {
			videos = DAOFactory.getInstance(getApplicationContext()).getVideoDao().getNotEncryptedVideos();
			int maxSize = 0;
			if (videos != null) {
				for (Video video : videos) {
					// The dialog's maximum is the total size of all pending videos, so progress is
					// measured in those same units.
					maxSize += video.getSize();
				}
				if (videos.size() > 0) {
					dialog.setMax(maxSize);
				}
			}
			int progress = 0;
			
			for (Video video : videos) {
		        String newFileName=Constants.ROOT_PATH+"files"+File.separator+video.getNewPath();
				File tFile= new File(newFileName);
				
				try {
					// The stored thumbnail is replaced by the result of symmetricDataDecryption
					// before the row is updated.
					video.setThumbnail(EncryptionManager.getInstance().symmetricDataDecryption(video.getThumbnail()));
					EncryptionManager.getInstance().symetricEncryptInPlaceStart(tFile);
					
					// The in-place crypt is started once, then advanced by update calls until one
					// returns -1. Each non-negative status is added to the total from finished
					// videos: after a 1000-byte video, a status of 300 reports 1300.
					while (true) {
						int status = EncryptionManager.getInstance().symetricCryptInPlaceUpdate(tFile);
						if (status != -1) {
							publishProgress(progress + status);
						} else break;
					}
					// Progress moves forward by the full size only after the file completes.
					progress+=video.getSize();
					video.setEncrypted(true);
					DAOFactory.getInstance(getApplicationContext()).getVideoDao().update(video);
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismissing can throw IllegalArgumentException when the dialog's window is already
			// gone. That case is reported as a TestFlight checkpoint instead of crashing.
			if(dialog.isShowing()){
				try{
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					TestFlight.passCheckpoint(e.toString());
				}
			}
			isBusy = false;
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(VideosActivity.this);

			dialog.setTitle(R.string.encrypting_video);
			dialog.setMessage(getResources().getString(R.string.dialog_processing_video_in_progress));
			dialog.setIndeterminate(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the running total across all videos, not the progress within one file.
			dialog.setProgress(values[0]);

			super.onProgressUpdate(values);
		}
	}

}
