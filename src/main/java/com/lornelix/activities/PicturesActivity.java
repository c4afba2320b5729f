/*
 * Shows a photo gallery and imports images shared to it. A share intent of an image type is
 * imported on background threads, and the activity finishes at once. Each import resolves the
 * image's MediaStore id and path, builds a 150-pixel-high JPEG thumbnail, writes an encrypted copy
 * of the file, inserts the record and deletes the source. One container swaps between a gallery
 * fragment and an add fragment, found by tag and tracked in mCurrentFragment, and the menu items
 * are shown or hidden with each swap.
 */
package com.lornelix.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.AddImagesCursorAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.fragments.PhotoAddToVaultFragment;
import com.lornelix.fragments.PhotoGalleryFragment;
import com.lornelix.models.Photo;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class PicturesActivity extends AlwaysSafeBaseActivity {

    private PhotoGalleryFragment mPhotosFragment;
    private PhotoAddToVaultFragment mAddFragment;
    private Fragment mCurrentFragment;
    private PhotoAddToVaultFragment photoAddToVaultFragment;
    private FragmentManager fManager;
    private FragmentTransaction fTransaction;

    private ActionBar mActionBar;

    private AdView adView;

    private static final String PHOTO_GALLERY_FRAGMENT = "PhotoGallery";

    private static final String PHOTO_ADD_TO_VAULT_FRAGMENT = "AddToVault";

    String TAG = "PHOTO ACTIVITY";

    public MenuItem addPhotos;
    public MenuItem managePhotos;
    /**
     * Number of import threads still running; when a decrement brings it back to zero, one
     * media-mounted broadcast is sent for the whole batch.
     */
    private Integer mThreadsCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        
        // Only shares of an image type are imported, and the activity finishes right away; any
        // other launch, including a share of another type, shows the gallery from onStart.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendImage(intent);
                finish();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent);
                finish();
            }
        }
        
    }

    @Override
    public void onStart() {
        super.onStart();

        // The layout and a new gallery fragment are set up on every start, because onStop removes
        // the current fragment.
        setContentView(R.layout.activity_pictures);
        
        adView = AdHelper.prepareAdViewWithDefinedUnitId(this,
                R.id.adViewPicturesActivity);
        Common.setActionBarFont(this);
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setTitle("Photo gallery");
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        fManager = getSupportFragmentManager();
        fTransaction = fManager.beginTransaction();

        mPhotosFragment = new PhotoGalleryFragment();
        mCurrentFragment = mPhotosFragment;

        fTransaction = fManager.beginTransaction();
        // The tag is what onOptionsItemSelected and startManagingPictures use to find the gallery.
        fTransaction.add(R.id.linearLayoutsForPicturesFragments,
                mPhotosFragment, PHOTO_GALLERY_FRAGMENT);
        fTransaction.commit();
    }

    /**
     * Each Uri in EXTRA_STREAM gets its own import thread; a missing list imports nothing.
     */
    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            for (final Uri imageUri : imageUris) {
                importPhotoAsync(imageUri);
            }
        }
    }

    private void handleSendImage(Intent intent) {
        final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            importPhotoAsync(imageUri);
        }
    }

    private void importPhotoAsync(final Uri imageUri) {
        new Thread() {
            @Override
            public void run() {
                mThreadsCount += 1;
                try {
                    importPhoto(imageUri);
                } catch (SQLiteFullException e) {
                    // PhotoDAO has shown the error; the original stays where it was
                    e.printStackTrace();
                }
                // When the count reaches zero after this decrement, e.g. after the last of three
                // shared images, the media-mounted broadcast is sent once.
                synchronized (mThreadsCount) {
                    mThreadsCount -= 1;
                    if (mThreadsCount == 0) {
                        Common.sendBroadcastMediaMounted(PicturesActivity.this);
                    }
                }
            }
        }.start();
    }
    
    /**
     * Runs on an import thread, so each failure branch below posts its failed_to_import toast
     * through runOnUiThread, because a Toast must be shown from the UI thread.
     */
    public void importPhoto(Uri imageUri) {
        Photo tPhoto = new Photo();
        long imageId;
        try {
            // A content Uri ending in a numeric id, such as one ending in /images/media/42, gives
            // id 42, and its file path comes from the fragment helper.
            imageId = ContentUris.parseId(imageUri);
            tPhoto.setSourcePath(PhotoAddToVaultFragment.getRealPathFromURI(imageUri, getApplicationContext()));
        } catch (NumberFormatException e) {
            // the Uri does not end with a numeric id (e.g. a file Uri), so look the image up by path
            String filePath = imageUri.getPath();
            // getImageId returns -1 when MediaStore has no row for this path, and the check below
            // turns that into a failed import.
            imageId = getImageId(this, filePath);
            tPhoto.setSourcePath(filePath);
        }
        if (imageId == -1) {
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.failed_to_import,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Called first so that the encryption singleton exists before it is used further down.
            EncryptionManager.getInstance(getApplicationContext());
            // Only the new file name is derived here from the source path; the encrypted file is
            // written later, once a thumbnail exists.
            String newFileName = FilesProvider.getInstance().encryptPath(tPhoto.getSourcePath());
            tPhoto.setNewPath(newFileName);
            // A null MINI_KIND thumbnail ends the import with a toast, and the source file is left
            // as it was.
            Bitmap bmp = MediaStore.Images.Thumbnails
                    .getThumbnail(getContentResolver(), imageId,
                            MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bmp == null) {
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.failed_to_import,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Scales to a height of 150 pixels and keeps the aspect ratio: a 512x384 thumbnail
                // gives a width of 150/384*512 = 200, so 200x150.
                bmp = Bitmap.createScaledBitmap(bmp, (int)(150f/bmp.getHeight()*bmp.getWidth()), 150, true);
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                tPhoto.setThumbnail(stream.toByteArray());
                tPhoto.setCreationDate(new Date().getTime());
                // The full image is read, encrypted and written before any database insert, so an
                // exception here returns after the toast, with no record inserted and the source
                // kept.
                try {
                    byte[] sourceImage = FilesProvider.getInstance().readFile(tPhoto.getSourcePath());
                    byte[] encryptedImage = EncryptionManager.getInstance(getApplicationContext()).symmetricDataEncryption(sourceImage);
                    FilesProvider.getInstance().writeFile(encryptedImage, Constants.ROOT_PATH + "files" + 
                            File.separator + tPhoto.getNewPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.failed_to_import,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                DAOFactory.getInstance(getApplicationContext()).getPhotoDao()
                        .insert(tPhoto);
                // The source is deleted only after the encrypted copy is written and the record
                // insert has returned.
                FilesProvider.getInstance().deleteFile(tPhoto.getSourcePath());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up from the gallery finishes the activity, and up from the add fragment returns to
            // the gallery; the tags show which one is visible.
            case android.R.id.home:
                Fragment currentFragment = fManager
                        .findFragmentByTag(PHOTO_GALLERY_FRAGMENT);
                if (currentFragment != null && currentFragment.isVisible()) {
                    finish();
                    break;
                }
                currentFragment = getSupportFragmentManager()
                        .findFragmentByTag(PHOTO_ADD_TO_VAULT_FRAGMENT);

                if (currentFragment != null && currentFragment.isVisible()) {
                    setGalleryFragment();
                }
                break;

            // Ignored while the add fragment is already visible, so it is not replaced by a second
            // copy.
            case R.id.menu_item_add_photos:
                currentFragment = getSupportFragmentManager()
                        .findFragmentByTag(PHOTO_ADD_TO_VAULT_FRAGMENT);

                if (currentFragment != null && currentFragment.isVisible()) {
                    break;
                }
                setAddToVaultFragment();

                break;
            case R.id.menu_item_manage_photos:
                startManagingPictures();
                break;

            default:
                // Unhandled items go to the superclass; every handled item returns true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.pictures_gallery_menu, menu);
        addPhotos = menu.findItem(R.id.menu_item_add_photos);
        managePhotos = menu.findItem(R.id.menu_item_manage_photos);
        return true;
    }

    /**
     * Both menu items stay hidden while the gallery is in managing mode, until setGalleryFragment
     * shows them again.
     */
    private void startManagingPictures() {
        managePhotos.setVisible(false);
        addPhotos.setVisible(false);
        Fragment currentFragment = fManager
                .findFragmentByTag(PHOTO_GALLERY_FRAGMENT);
        if (currentFragment != null && currentFragment.isVisible()) {
            ((PhotoGalleryFragment) currentFragment).startManagingPictures();
        }
    }

    /**
     * Clears the add fragment's adapter and replaces it with a new gallery fragment, so
     * mAddFragment must already be set by setAddToVaultFragment. commitAllowingStateLoss lets the
     * swap go through even after state has been saved.
     */
    public void setGalleryFragment() {
        
        if (mAddFragment.gridView.getAdapter() != null) {
            ((AddImagesCursorAdapter) mAddFragment.gridView.getAdapter())
                    .clear();
        }
        fTransaction = fManager.beginTransaction();
        
        mPhotosFragment = new PhotoGalleryFragment();
        mCurrentFragment = mPhotosFragment;
        fTransaction.replace(R.id.linearLayoutsForPicturesFragments,
                mPhotosFragment, PHOTO_GALLERY_FRAGMENT);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fTransaction.commitAllowingStateLoss();

        getSupportMenuInflater();
        mActionBar.setTitle("Photo gallery");
        addPhotos.setVisible(true);
        managePhotos.setVisible(true);

        System.gc();
    }

    /**
     * Empties the gallery adapter, swaps in a new add fragment and hides both menu items until the
     * gallery returns. It uses a plain commit, which throws if it runs after state has been saved.
     */
    public void setAddToVaultFragment() {
        if (mPhotosFragment.getAdapter() != null) {
            mPhotosFragment.getAdapter().clear();
        }

        fTransaction = fManager.beginTransaction();

        mAddFragment = new PhotoAddToVaultFragment();
        mCurrentFragment = mAddFragment;
        fTransaction.replace(R.id.linearLayoutsForPicturesFragments,
                mAddFragment, PHOTO_ADD_TO_VAULT_FRAGMENT);
        fTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fTransaction.commit();

        mActionBar.setTitle("Add photos");
        addPhotos.setVisible(false);
        managePhotos.setVisible(false);

        System.gc();
    }

    /**
     * Returns the _ID of the first external image row whose DATA column equals the path; a null
     * cursor or no matching row leaves the result at -1.
     */
    private long getImageId(Context context, String imagePath) {
        String[] projection = { MediaStore.Images.Media._ID };
        String selection = MediaStore.Images.Media.DATA + " = ? ";
        String[] selectionArgs = { imagePath };
        String sortOrder = null;

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, sortOrder);

        long result = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(cursor
                        .getColumnIndex(projection[0]));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The removal is committed before super saves the fragment state; commitAllowingStateLoss
     * allows the commit at this point, and onStart later adds a new gallery.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        removeCurrentFragment();
        super.onSaveInstanceState(instanceState);
    }

    /**
     * For the gallery, the photo list, scroll listener and adapter are released before the
     * fragment is removed. Setting mCurrentFragment to null makes a second call return at once,
     * e.g. onStop after onSaveInstanceState.
     */
    private void removeCurrentFragment() {
        if (mCurrentFragment == null)
            return;
        if (mCurrentFragment == mPhotosFragment) {
            mPhotosFragment.getPhotosList().clear();
            mPhotosFragment.getAdapter().notifyDataSetChanged();
            mPhotosFragment.getGridView().setOnScrollListener(null);
            mPhotosFragment.getGridView().setAdapter(null);
        }
        fTransaction = fManager.beginTransaction();
        fTransaction.remove(mCurrentFragment);
        fTransaction.commitAllowingStateLoss();
        mCurrentFragment = null;
    }

    @Override
    public void onStop() {
        removeCurrentFragment();
        super.onStop();
        // The fragments are dropped after removal; onStart creates new ones.
        mPhotosFragment = null;
        mAddFragment = null;
        mCurrentFragment = null;
        
        System.gc();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null)
            adView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the activity also finishes when the gallery is the
        // current fragment.
        if (mCurrentFragment == mPhotosFragment) {
            finish();
        }
    }

}
