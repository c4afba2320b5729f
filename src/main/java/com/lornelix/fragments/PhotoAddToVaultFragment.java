/*
 * Lets the user pick images from the device's MediaStore in a grid and import them into the vault.
 * onStart queries the image IDs, newest first, and binds them to an AddImagesCursorAdapter, which
 * records the checked IDs. Import runs LoadImagesToVaultTask, which passes each ID's content URI
 * to PicturesActivity.importPhoto with a progress dialog, then returns to the gallery. Cancel
 * returns to the gallery at once. The cursor is opened in onStart and closed in onStop.
 */
package com.lornelix.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.IDAO;
import com.lornelix.R;
import com.lornelix.activities.PicturesActivity;
import com.lornelix.adapters.AddImagesCursorAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.utils.Common;

public class PhotoAddToVaultFragment extends SherlockFragment {
    public GridView gridView;
    public Button importButton;
    public Button cancelButton;
    /**
     * Holds only image IDs; a new cursor is queried on every onStart and closed on every onStop.
     */
    Cursor mImageCursor;
    AddImagesCursorAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_add, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        //Accessing references from view
        gridView = (GridView) getView().findViewById(R.id.gridView_add_photos_to_vault);
        importButton = (Button) getView().findViewById(R.id.buttonImport);
        cancelButton = (Button) getView().findViewById(R.id.buttonCancel);

        try {
            // The returned instances are discarded. Any exception is printed, and the screen
            // carries on without them.
            EncryptionManager.getInstance(getActivity());
            FilesProvider.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Event Listeners for buttons
        ImportOrCancelClickListener onClick = new ImportOrCancelClickListener();
        importButton.setOnClickListener(onClick);
        cancelButton.setOnClickListener(onClick);

        String[] projection = {MediaStore.Images.ImageColumns._ID};
        String selection = "";
        String[] selectionArgs = null;


        // Only _ID is fetched, in descending order, so the newest images come first.
        mImageCursor = getView().getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                BaseColumns._ID + " desc");

        if (mImageCursor != null) {
            mImageCursor.moveToFirst();
            mAdapter = new AddImagesCursorAdapter(getActivity(),
                    mImageCursor,
                    //Layout id to inflate images
                    new int[]{R.layout.gallery_view_add_to_gallery_item},
                    //views to bind data to
                    new int[]{R.id.layout_gallery_add_image, R.id.layout_gallery_add_checkBox},
                    this);

            gridView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mImageCursor != null)
            mImageCursor.close();
    }

    private void addPhotosToVault() {
        // The keys of the adapter's checkedStates map are taken as the MediaStore IDs to import.
        Integer[] arrayIds = mAdapter.checkedStates.keySet().toArray(new Integer[mAdapter.checkedStates.keySet().size()]);
        LoadImagesToVaultTask load = new LoadImagesToVaultTask();
        load.execute(arrayIds);
    }

    // An easier way to handle getting the Real File Path from a URI really.
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        // Returns the DATA column of the first row, or null when the query gives no cursor or no
        // rows; the cursor is closed on both row outcomes.
        String tReturnString = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                tReturnString = cursor.getString(column_index);
                cursor.close();
            } else {
                cursor.close();
            }
        }
        return tReturnString;
    }

    private void returnToGalleryFragment() {
        Activity parentActivity = getActivity();
        // Nothing happens when the host is any other activity.
        if (parentActivity instanceof PicturesActivity) {
            PicturesActivity parent = (PicturesActivity) parentActivity;
            parent.setGalleryFragment();
        }
    }

    class LoadImagesToVaultTask extends AsyncTask<Object, Integer, Void> {
        Integer[] arrayIds;
        IDAO<Photo> photoDao;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getResources().getString(R.string.processing_images_dialog_title));
            dialog.setMessage(getResources().getString(R.string.processing_images_dialog_message_prepare));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // The varargs array is the Integer[] passed to execute in addPhotosToVault, so the
            // cast holds.
            arrayIds = (Integer[]) params;

            photoDao = DAOFactory.getInstance(gridView.getContext()).getPhotoDao();
            for (int i = 0; i < arrayIds.length; i++) {
                // For example, ID 42 becomes EXTERNAL_CONTENT_URI with "42" appended as its last
                // path segment.
                Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(arrayIds[i]));

                if (getActivity() != null) {
                    try {
                        ((PicturesActivity) getActivity()).importPhoto(uri);
                    } catch (SQLiteFullException e) {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getText(R.string.sdcard_full), Toast.LENGTH_LONG).show();
                            }
                        });

                        // After cancel(true), isCancelled is true, so the loop stops here and
                        // onCancelled runs instead of onPostExecute. Photos imported before this
                        // point remain.
                        cancel(true);
                        if (isCancelled()) {
                            return null;
                        }
                    }
                } else {
                    cancel(true);
                    if (isCancelled()) {
                        return null;
                    }
                }
                // Sends the zero-based index and the total; onProgressUpdate turns them into a
                // count for display.
                publishProgress(i, arrayIds.length);
            }

            // Send a media mounted broadcast after the import
            Common.sendBroadcastMediaMounted(getActivity());

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Index 0 of 5 shows as 1 of 5, and the last, index 4, shows as 5 of 5.
            int current = values[0] + 1;
            // isAdded guards getResources, which needs the fragment to be attached.
            if (dialog != null && dialog.isShowing() && isAdded()) {
                dialog.setMessage(String.format(getResources().getString(R.string.processing_images_dialog_message), current, values[1]));
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is always closed, but the screen returns to the gallery only while the
            // fragment is still attached.
            dialog.dismiss();
            if (getActivity() != null)
                returnToGalleryFragment();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // On a cancelled import this is the only place the dialog is closed.
            dialog.dismiss();
        }
    }

    class ImportOrCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // A single listener serves both buttons and chooses its action by the clicked view's
            // ID.
            switch (v.getId()) {
                case R.id.buttonImport:
                    addPhotosToVault();
                    break;
                case R.id.buttonCancel:
                    returnToGalleryFragment();
                    break;
                default:
                    break;
            }
        }
    }

}
