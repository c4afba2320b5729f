/*
 * Shows the vault's stored photos in a grid and lets the user select some to restore to their
 * source location or delete from the vault. On every start the list is read again from the photo
 * DAO and given to ImageArrayListAdapter. The keys of the adapter's checkedItems are used as
 * positions in that list. startManagingPictures turns selection mode on and stopManagingPictures
 * turns it off, showing or hiding the bottom button panel. Each panel button starts a background
 * task that works through the chosen positions, then leaves selection mode and rebuilds the
 * adapter from the database.
 */
package com.lornelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.IDAO;
import com.lornelix.R;
import com.lornelix.activities.PicturesActivity;
import com.lornelix.adapters.ImageArrayListAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoGalleryFragment extends SherlockFragment{	
	
	ImageArrayListAdapter mAdapter;
	Cursor mImageCursor;
	GridView gridView;
	LinearLayout bottomButtons;	
	
	/**
	 * Photos shown by the grid, in DAO order. It is replaced only in onStart and after a task
	 * ends, so the positions the user picks point into the list the grid displayed.
	 */
	private List<Photo> mPhotosList;
	
	private TextView noItemsTextView;
	
	public Button restoreButton;
	public Button deleteButton;
	public Button cancelButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
	}		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{		
		return inflater.inflate(R.layout.fragment_photo_gallery, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Views are looked up here, after onCreateView, so getView() is non-null. Everything below
		// is rebuilt on each start, including a fresh read of all photos.
		gridView = (GridView)getView().findViewById(R.id.gridView_images_gallery);	
		
		noItemsTextView = (TextView)getView().findViewById(R.id.textViewNoPhotos);
		
		mPhotosList = DAOFactory.getInstance(getView().getContext().getApplicationContext()).getPhotoDao().getAll();
		mAdapter = new ImageArrayListAdapter(mPhotosList, getView().getContext().getApplicationContext(), gridView, this);
		gridView.setAdapter(mAdapter);
		// Lets the adapter's count grow as the user scrolls to the end; see LoadOnScroll.
		gridView.setOnScrollListener(new LoadOnScroll());
		
		bottomButtons = (LinearLayout)getView().findViewById(R.id.linearLayoutGalleryBottomPanel);
		// The selection panel stays hidden until startManagingPictures shows it.
		bottomButtons.setVisibility(View.GONE);
		
		restoreButton = (Button)getView().findViewById(R.id.buttonRestore);
		deleteButton = (Button)getView().findViewById(R.id.buttonDelete);
		cancelButton = (Button)getView().findViewById(R.id.buttonCancel);
		
		// The three buttons share one listener type, which dispatches on the view id.
		restoreButton.setOnClickListener(new OnBottomPanelClickListener());
		deleteButton.setOnClickListener(new OnBottomPanelClickListener());
		cancelButton.setOnClickListener(new OnBottomPanelClickListener());		
	}	
	
	public ImageArrayListAdapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Shows either the empty message or the grid, never both; passing true hides the grid.
	 */
	public void setNoItemsTextViewVisibility(boolean isVisible) {
		noItemsTextView.setVisibility(isVisible? View.VISIBLE : View.GONE);
		gridView.setVisibility(isVisible? View.GONE : View.VISIBLE);
	}
	
	class OnBottomPanelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.buttonRestore:
					restoreFiles();
					break;
				case R.id.buttonDelete:
					// Deletion asks for confirmation first. Only the Yes button starts removal; No
					// just closes the dialog.
					new AlertDialog.Builder(getActivity()).setIcon(R.drawable.dashboard_attention_red)
							.setTitle(R.string.dialog_delete_title).setMessage(R.string.dialog_delete_confirm)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	
								public void onClick(DialogInterface dialog, int which) {
									deleteFromDatabase();
								}
	
							}).setNegativeButton(R.string.no, null).show();					
					break;
				case R.id.buttonCancel:
					stopManagingPictures();
					break;
			}
		}
	}
	
	/**
	 * Decrypts each chosen photo back to its source path, then deletes the encrypted copy and its
	 * database row, reporting progress per item. The params are selected positions in mPhotosList.
	 */
	class RestoreImagesAsyncTask extends AsyncTask<Object, Integer, Void> {
		
		ProgressDialog dialog;
		Integer[] arrayIds;
		ArrayList<Photo> photosList;
		IDAO<Photo> photoDao;
		boolean failed;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			
			dialog = new ProgressDialog(getActivity());						
			dialog.setTitle(getResources().getString(R.string.restoring_images_dialog_title));
			dialog.setMessage(getResources().getString(R.string.processing_images_dialog_message_prepare));
			// The back key cannot dismiss the dialog while files are rewritten.
			dialog.setCancelable(false);
			dialog.show();	
		}
		
		@Override
		protected Void doInBackground(Object... params) {			
			// The varargs array is the Integer[] passed to execute, so the cast holds.
			arrayIds = (Integer[])params;
			photosList = new ArrayList<Photo>();				
			photoDao = DAOFactory.getInstance(gridView.getContext()).getPhotoDao();
			try 
			{																			
				EncryptionManager eManager = EncryptionManager.getInstance(getActivity());
				FilesProvider fProvider = FilesProvider.getInstance();
				byte[] data;
				byte[] decryptedData;
				String restorePath;
				String fileName;
				File encryptedFile;
				
				for(int i = 0; i < arrayIds.length; i++)
				{
					// Each id is a position in mPhotosList, not a database key.
					Photo tPhoto = mPhotosList.get(arrayIds[i]);			
					
					// The encrypted copy lives under ROOT_PATH/files/ and is named by getNewPath.
					data = fProvider.readFile(Constants.ROOT_PATH + "files" + File.separator + tPhoto.getNewPath());
					decryptedData = eManager.symmetricDataDecryption(data);
					
					// For a source path /a/b/c.jpg, restorePath is /a/b and fileName is /c.jpg,
					// which keeps its leading separator.
					restorePath = tPhoto.getSourcePath().substring(0, tPhoto.getSourcePath().lastIndexOf(File.separator));
					fileName = tPhoto.getSourcePath().substring(tPhoto.getSourcePath().lastIndexOf(File.separator), tPhoto.getSourcePath().length());
					
					// Falls back to the restored_files folder when the original folder cannot be recreated
					File restoreDir = new File(restorePath);
					if(!restoreDir.exists())					
						if(!restoreDir.mkdirs())
							fProvider.writeFile(decryptedData, Constants.ROOT_PATH + "restored_files" + File.separator + fileName);						
						else
							fProvider.writeFile(decryptedData, tPhoto.getSourcePath());
					else
						fProvider.writeFile(decryptedData, tPhoto.getSourcePath());
										
					// The encrypted copy and the row are removed only after the plaintext write
					// has returned, so an exception on this item leaves both in place.
					encryptedFile = new File(Constants.ROOT_PATH + "files" + File.separator + tPhoto.getNewPath());
					encryptedFile.delete();
					
					photoDao.delete(tPhoto);
					
					// Progress is reported after an item is finished, as its zero-based index and
					// the total.
					publishProgress(i, arrayIds.length);					
				}
			} catch(Exception e) 
			{
				// A failure stops the loop. Items before it stay restored and removed, later ones
				// are untouched, and failed makes the toast report an error.
				e.printStackTrace();
				failed = true;
			}			
			
			// Called whether or not the loop failed.
			Common.sendBroadcastMediaMounted(getActivity());
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			// Index 0 of a total of 3 is shown as 1 of 3.
			int current = values[0] + 1;
			
			// getResources needs the fragment to be attached, so updates are skipped while it is
			// detached.
			if (isAdded())
				dialog.setMessage(String.format(getResources().getString(R.string.processing_images_dialog_message), current, values[1]));
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Dismissed before the attachment check, so the dialog does not outlive the task.
			dialog.dismiss();
			// Left while restoring: the gallery is built again from the database when it comes back.
			if (!isAdded())
				return;
			
			Toast.makeText(getActivity(), getResources().getString(failed ? R.string.restoring_images_toast_failed : R.string.restoring_images_toast_done), Toast.LENGTH_LONG).show();

			// Leaves selection mode on the old list before the list is read again, so the restored
			// photos disappear from the grid.
			stopManagingPictures();

			mPhotosList = DAOFactory.getInstance(getView().getContext()).getPhotoDao().getAll();
			mAdapter = new ImageArrayListAdapter(mPhotosList, getView().getContext(), gridView, PhotoGalleryFragment.this);
			gridView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * Follows the same flow as restoring but without decrypting: each chosen photo's encrypted
	 * file and row are deleted outright. Exceptions are only logged and no failure flag is kept,
	 * so the toast reports done either way.
	 */
	class RemoveImagesFromVaultAsyncTask extends AsyncTask<Object, Integer, Void> {
		
		ProgressDialog dialog;
		Integer[] arrayIds;
		ArrayList<Photo> photosList;
		IDAO<Photo> photoDao;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();					
			
			dialog = new ProgressDialog(getActivity());						
			dialog.setTitle(getResources().getString(R.string.removing_images_dialog_title));
			dialog.setMessage(getResources().getString(R.string.processing_images_dialog_message_prepare));			
			dialog.show();	
		}
		
		@Override
		protected Void doInBackground(Object... params) {			
			arrayIds = (Integer[])params;
			photosList = new ArrayList<Photo>();				
			photoDao = DAOFactory.getInstance(gridView.getContext()).getPhotoDao();
			try 
			{																			
				EncryptionManager.getInstance(getActivity());
				FilesProvider.getInstance();
				File encryptedFile;
				
				for(int i = 0; i < arrayIds.length; i++)
				{
					Photo tPhoto = mPhotosList.get(arrayIds[i]);														
										
					encryptedFile = new File(Constants.ROOT_PATH + "files" + File.separator + tPhoto.getNewPath());
					encryptedFile.delete();
					
					photoDao.delete(tPhoto);					
										
					publishProgress(i, arrayIds.length);					
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			int current = values[0] + 1;
			
			if (isAdded())
				dialog.setMessage(String.format(getResources().getString(R.string.processing_images_dialog_message), current, values[1]));
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			dialog.dismiss();
			if (!isAdded())
				return;
			
			Toast.makeText(getActivity(), getResources().getString(R.string.removing_images_toast_done), Toast.LENGTH_LONG).show();
									
			stopManagingPictures();

			mPhotosList = DAOFactory.getInstance(getView().getContext()).getPhotoDao().getAll();
			mAdapter = new ImageArrayListAdapter(mPhotosList, getView().getContext(), gridView, PhotoGalleryFragment.this);
			gridView.setAdapter(mAdapter);
		}
	}
	
	/**
	 * The selected positions are the keys of the adapter's checkedItems map, copied into an array
	 * so the task gets a fixed snapshot.
	 */
	private void deleteFromDatabase()
	{		
		Integer[] arrayIds = mAdapter.checkedItems.keySet().toArray(new Integer[mAdapter.checkedItems.keySet().size()]);
			
		RemoveImagesFromVaultAsyncTask remove = new RemoveImagesFromVaultAsyncTask();
		remove.execute(arrayIds);
	}
	
	/**
	 * Collects the selection the same way as deleteFromDatabase, but starts the restoring task
	 * with no confirmation step.
	 */
	private void restoreFiles() {
		Integer[] arrayIds = mAdapter.checkedItems.keySet().toArray(new Integer[mAdapter.checkedItems.keySet().size()]);
		
		RestoreImagesAsyncTask restore = new RestoreImagesAsyncTask();
		restore.execute(arrayIds);		
	}
	
	/**
	 * Marks every photo selectable and unchecked, shows the panel and sets the restore label to a
	 * count of 0 before redrawing.
	 */
	public void startManagingPictures() {
		for(Photo iPhoto : mPhotosList)
		{
			iPhoto.setSelectable(true);
			iPhoto.setChecked(false);
		}
		
		bottomButtons.setVisibility(View.VISIBLE);
		restoreButton.setText(String.format(getActivity().getResources().getString(R.string.button_restore), 0));
		
		mAdapter.notifyDataSetChanged();
	}
	
	public void stopManagingPictures() 
	{
		for(Photo iPhoto : mPhotosList)
		{
			iPhoto.setSelectable(false);
			iPhoto.setChecked(false);
		}
		
		// The two menu items are shown again only when the host is PicturesActivity.
		final Activity parentActivity = getActivity();
		
		if (parentActivity instanceof PicturesActivity) {
			((PicturesActivity) parentActivity).managePhotos.setVisible(true);
			((PicturesActivity) parentActivity).addPhotos.setVisible(true);
		}
		
		bottomButtons.setVisibility(View.GONE);
		
		// Both buttons are left disabled for the next round of selection.
		restoreButton.setEnabled(false);
		deleteButton.setEnabled(false);
		
		// Clears the adapter's checked positions as well as the per-photo flags, so a later
		// restore or delete starts from an empty selection.
		mAdapter.resetCheckedItems();
		
		mAdapter.notifyDataSetChanged();			
	}
	
	/**
	 * Raises mAdapter.count by one screenful when the last visible cell reaches the end. For
	 * example, with firstVisibleItem 8, visibleItemCount 12 and totalItemCount 20, 8+12 >= 20, so
	 * if count is at most getCount it rises by 12 and the grid is redrawn.
	 */
	class LoadOnScroll implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
		{
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			if (loadMore && mAdapter.count <= mAdapter.getCount()) 
			{
				mAdapter.count += visibleItemCount;

				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}		
	}
	
	public List<Photo> getPhotosList() {
		return mPhotosList;
	}
	
	public GridView getGridView() {
		return gridView;
	}
}
