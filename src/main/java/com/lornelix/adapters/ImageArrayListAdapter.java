/*
 * Shows a grid of encrypted photo thumbnails and tracks which of them the user has checked.
 * getView reuses a cell, cancels any loader still attached to it, sets the checkbox from the Photo
 * flags and starts an AsyncImageLoader. The loader decrypts and downsamples the thumbnail off the
 * main thread, and a placeholder shows until it finishes. Clicking a cell either toggles its
 * selection, keeping checkedItems and the fragment's restore and delete buttons in step, or opens
 * the full-screen viewer for that position. calculateInSampleSize picks the power-of-two decode
 * step that the loader uses.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornelix.R;
import com.lornelix.activities.FullscreenPictureViewActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.fragments.PhotoGalleryFragment;
import com.lornelix.models.Photo;
import com.lornelix.utils.NoLimitAsyncTask;
import com.testflightapp.lib.TestFlight;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageArrayListAdapter extends BaseAdapter
{

	private List<Photo> mItems;
	private LayoutInflater mInflater;
	static int numer = 0;
	private Context mContext;
	private GridView gView;
	private RelativeLayout.LayoutParams displayAttr;
	private PhotoGalleryFragment mFragment;
	public int count = 40;

	public static final String IMAGE_ID = "imageId";
	/**
	 * Maps the positions of checked photos to true. Entries are removed on uncheck, so size() is
	 * the number of checked photos shown on the restore button.
	 */
	public Map<Integer, Boolean> checkedItems;

	public ImageArrayListAdapter(List<Photo> pList, Context pContext, GridView pGView,
			PhotoGalleryFragment pFrag)
	{
		mItems = pList;
		mInflater = LayoutInflater.from(pContext);
		// Keeps the application context, which is not an activity, so starting the viewer from it
		// below needs FLAG_ACTIVITY_NEW_TASK.
		mContext = pContext.getApplicationContext();
		gView = pGView;
		count = mItems.size() <= count ? mItems.size() : 40;
		// Every thumbnail is laid out at 500 by 500 pixels, and the loader decodes for 80% of that
		// size.
		displayAttr = new RelativeLayout.LayoutParams(500, 500);
		displayAttr.setMargins(5, 5, 5, 5);
		checkedItems = new LinkedHashMap<Integer, Boolean>();
		mFragment = pFrag;
		// The fragment shows its no-items text only when the list is empty at construction time.
		mFragment.setNoItemsTextViewVisibility(mItems.size() <= 0);

	}

	public void clear()
	{
		// Empties the caller's own list, because mItems holds the very reference passed to the
		// constructor, then redraws the grid.
		mItems.clear();
		notifyDataSetChanged();

	}

	@Override
	public int getCount()
	{
		return mItems.size();
	}

	@Override
	public Object getItem(int pPosition)
	{
		return mItems.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition)
	{
		return pPosition;
	}

	
	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent)
	{
		final int position = pPosition;
		Photo tPhoto = mItems.get(position);
		
		if (pConvertView == null)
			pConvertView = mInflater.inflate(R.layout.photo_gallery_list_item, null, false);
		
		// A recycled cell carries, as its tag, the loader started for its previous position.
		// Cancelling that loader stops work for a photo the cell no longer shows.
		AsyncImageLoader oldTask = (AsyncImageLoader) pConvertView.getTag();
		
		if (oldTask != null) {
			oldTask.cancel(true);
			pConvertView.setTag(null);			
		}
		
		ImageView tView = (ImageView) pConvertView.findViewById(R.id.layout_gallery_image);
		CheckBox tBox = (CheckBox) pConvertView.findViewById(R.id.layout_gallery_checkBox);
		
		if(tBox != null) {
			tBox.setVisibility(tPhoto.isSelectable() ? View.VISIBLE : View.INVISIBLE);
			tBox.setChecked(tPhoto.isChecked());
			tBox.setTag(position);
			// The box is display-only. Taps go to the cell's click listener below, which toggles
			// it.
			tBox.setClickable(false);
		
		} else {
			TestFlight.passCheckpoint("checkbox in pictures was null");
		}

		tView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tView.setLayoutParams(displayAttr);
		tView.setTag(position);

		
		pConvertView.setOnClickListener(new View.OnClickListener()					{
			@Override
			public void onClick(View v)
			{
				ImageView rView = (ImageView) v.findViewById(R.id.layout_gallery_image);
				CheckBox rBox = (CheckBox) v.findViewById(R.id.layout_gallery_checkBox);
				int selectedId = position;
				Photo photo = mItems.get(selectedId);
				
				if (photo.isSelectable())
				{
					// Toggles from the box's current state and mirrors the result into both the
					// Photo and the checkbox.
					photo.setChecked(!rBox.isChecked());
					rBox.setChecked(photo.isChecked());
					if (photo.isChecked())
					{
						checkedItems.put(selectedId, photo.isChecked());
					}
					else
					{
						checkedItems.remove(selectedId);
					}
					// Both buttons are enabled only while at least one photo is checked. The
					// restore label is the button_restore string filled with the count, so three
					// checked photos fill in 3.
					mFragment.restoreButton.setEnabled(checkedItems.size() > 0);
					mFragment.deleteButton.setEnabled(checkedItems.size() > 0);

					mFragment.restoreButton.setText(String.format(mFragment
							.getActivity().getResources()
							.getString(R.string.button_restore), checkedItems.size()));

				}
				else
				{
					Intent i = new Intent(mContext,
							FullscreenPictureViewActivity.class);
					// The viewer receives the grid position under IMAGE_ID, not any identifier
					// stored in the Photo.
					i.putExtra(IMAGE_ID, selectedId);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(i);
				}

			}
		});

		// The placeholder stays until the loader delivers a decoded bitmap.
		tView.setImageResource(R.drawable.dummy_picture);
		AsyncImageLoader tTask = new AsyncImageLoader();
		tTask.execute(tView, this, tPhoto);
		pConvertView.setTag(tTask);


		return pConvertView;

	}

	class AsyncImageLoader extends NoLimitAsyncTask<Object, Void, Bitmap>
	{

		EncryptionManager eManager;
		Photo photo;
		ImageView imageView;
		BaseAdapter adapter;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Bitmap doInBackground(Object... pParams)
		{

			System.gc();
			Bitmap tReturn = null;
			int imageSize = 0;
			StringBuilder builder = new StringBuilder();
			try
			{ 
				eManager = EncryptionManager.getInstance();
				imageView = (ImageView) pParams[0];
				adapter = (ImageArrayListAdapter) pParams[1];
				photo = (Photo) pParams[2];
				// Thumbnails are kept encrypted, so they are decrypted in memory before any
				// decoding.
				byte[] image = eManager.symmetricDataDecryption(photo.getThumbnail());
				imageSize = image.length;


				// Get the dimensions of the bitmap
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth and outHeight without allocating pixels, so
				// the sample size can be chosen before the real decode.
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(image, 0, image.length, bmOptions);
								
				// Determine how much to scale down the image
				int scaleFactor = calculateInSampleSize(bmOptions, (int)(displayAttr.width * 0.8) , (int)(displayAttr.height * 0.8));
				
				builder.append(" sample size: ")
				.append(scaleFactor)
				.append(" resolution: ")
				.append(bmOptions.outWidth)
				.append(" ")
				.append(bmOptions.outHeight);
				
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;

				tReturn = BitmapFactory.decodeByteArray(image, 0, image.length, bmOptions);
				

			}
			catch (Exception tEx)
			{
				tEx.printStackTrace();
			}
			catch (OutOfMemoryError tEx)
			{
				
				// Out of memory is logged with the byte count and whatever sample size and
				// resolution were gathered, then rethrown. Other exceptions only print and leave
				// the result null.
				TestFlight.passCheckpoint("OUT OF MEMORY, image size: " + imageSize + builder.toString());
				throw tEx;
				
			}
			return tReturn;
		}

		@Override
		protected void onPostExecute(Bitmap pResult)
		{
			// A null result, from a failed decode or a caught exception, leaves the placeholder in
			// place.
			if (pResult != null)
			{
				imageView.setImageBitmap(pResult);
				
				if (adapter != null) {
					gView.invalidate();
				}
					
			}
			imageView.setTag(null);
			
		}

	}
	
	/**
	 * Clears only the map. The checked flags on the Photo objects stay as they are.
	 */
	public void resetCheckedItems() {
		checkedItems.clear();
	}

	/**
	 * Returns the largest power of two by which both halved dimensions still exceed the request,
	 * and returns 1 when the image already fits.
	 */
	public static int calculateInSampleSize(
	        BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // For a 2000 by 1500 image and a 400 by 400 request, the halves are 1000 and 750. At step
	    // 1 both exceed 400, so the step becomes 2. Then 500 and 375 fail the height test, so the
	    // method returns 2.
	    if (height > reqHeight || width > reqWidth) {
	        
	    	// Half of the raw height and width
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Largest power of two that keeps both dimensions larger than
	        // the requested height and width.

	        while ((halfHeight / inSampleSize) > reqHeight
	               && (halfWidth / inSampleSize) > reqWidth) {
	        	inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
}
