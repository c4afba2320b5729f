/*
 * Backs a grid of device images from a MediaStore cursor, where each cell has a thumbnail and a
 * checkbox. bindView resets a recycled cell, cancels the loader stored in the cell's tag, and
 * starts a new AsyncImageLoader. The loader fetches the thumbnail off the main thread and shows it
 * only if the image view still carries the same image ID. Selection lives in checkedStates, keyed
 * by image ID rather than by view, so it survives recycling. It also drives the enabled state and
 * label of the fragment's import button.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornelix.R;
import com.lornelix.fragments.PhotoAddToVaultFragment;
import com.lornelix.utils.NoLimitAsyncTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class AddImagesCursorAdapter extends CursorAdapter {

	public int count = 40;
	static int numer = 0;
	private Context context;
	private int[] mLayouts;
	private LayoutInflater mInflater;
	private RelativeLayout.LayoutParams displayAttr;
	private PhotoAddToVaultFragment mFragment;
	/**
	 * Only checked IDs are stored (always with true); unchecking removes the key, so size() equals
	 * the selection count. A LinkedHashMap keeps the order in which images were selected.
	 */
	public Map<Integer, Boolean> checkedStates;
	private GridView gridView;


	public AddImagesCursorAdapter(Context c, Cursor d, int[] layout,
			int[] to, PhotoAddToVaultFragment fragment) {


		super(c, d, false);
		context = c;
		mLayouts = layout;
		checkedStates = new LinkedHashMap<Integer, Boolean>();

		// Every cell's image is fixed at 500x500 px with 5 px margins.
		displayAttr = new RelativeLayout.LayoutParams(500, 500);

		mInflater = LayoutInflater.from(c);
		mFragment = fragment;

		// The fragment's gridView must already be set when this adapter is built.
		gridView = mFragment.gridView;
		displayAttr.setMargins(5, 5, 5, 5);
	}

	public void clear () {
		// Drops the cursor so the grid empties. checkedStates is left untouched.
		swapCursor(null);
		notifyDataSetChanged();
	}

	@Override
	public void bindView(View view, Context cnt, Cursor d) {
		final ImageView imageView = (ImageView) view.findViewById(R.id.layout_gallery_add_image);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.layout_gallery_add_checkBox);

		// The cursor's projection must include the _ID column.
		int imageID = d.getInt(d.getColumnIndex(MediaStore.Images.ImageColumns._ID));
		checkBox.setTag(imageID);

		//Cancel thread if it was running
		AsyncImageLoader previousTask = (AsyncImageLoader) view.getTag();
		if (previousTask != null) {
			previousTask.cancel(true);
		}
		//Scale type of image view
		imageView.setTag(imageID);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(displayAttr);
		imageView.setImageResource(R.drawable.dummy_picture);
		imageView.setLayoutParams(displayAttr);


		AsyncImageLoader asyncLoader = new AsyncImageLoader();
		//list containing param needed to load bitmap
		asyncLoader.execute(imageID, imageView, this);
		//set view Tag to cancel it later
		view.setTag(asyncLoader);



		// Views are recycled, so the checkbox state is restored from the map instead of trusting
		// the view.
		checkBox.setChecked(checkedStates.containsKey(imageID) && checkedStates.get(imageID));

		imageView.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changing the checkbox also runs its own listener below, so the map and button
				// are updated twice, ending in the same state.
				checkBox.setChecked((checkBox.isChecked()) ? false : true);

				if(checkBox.isChecked()) {
					checkedStates.put((Integer) v.getTag(), checkBox.isChecked());
				}
				else {
					checkedStates.remove((Integer) v.getTag());
				}
				mFragment.importButton.setEnabled(checkedStates.size() > 0 ? true : false);

				if(checkedStates.size() > 0) {
					// The label becomes the import_btn text plus the count, e.g. " (3)" for three
					// selected images.
					mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn) + " (" + checkedStates.size() + ")");
				}
				else {
					mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn));
				}
			}
		});

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					checkedStates.put((Integer) buttonView.getTag(), isChecked);
				}
				else {
					checkedStates.remove((Integer) buttonView.getTag());
				}
				mFragment.importButton.setEnabled(checkedStates.size() > 0 ? true : false);

				if(checkedStates.size() > 0) {
					mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn) + " (" + checkedStates.size() + ")");
				}
				else {
					mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn));
				}

			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Always inflates the first layout in the array, with no parent.
		return mInflater.inflate(mLayouts[0], null);
	}


	/**
	 * execute must pass parameters in the order Integer ID, ImageView, adapter, because
	 * doInBackground casts them by position.
	 */
	class AsyncImageLoader extends NoLimitAsyncTask<Object, Void, Bitmap> {

		CursorAdapter adapter;
		ImageView imageView;
		int id;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Bitmap doInBackground(Object... params) {

			id = (Integer) params[0];
			imageView = (ImageView) params[1];
			adapter = (AddImagesCursorAdapter) params[2];

			// Asks MediaStore for the MINI_KIND thumbnail of the image. The result may be null.
			return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		}

		@Override
		protected void onPostExecute(Bitmap ret) {
			// The tag is compared with the boxed ID. If the view was rebound to another image
			// meanwhile, the bitmap is discarded.
			if(ret != null && imageView.getTag().equals(id)) {
				imageView.setImageBitmap(ret);

				if(adapter != null) {
					gridView.invalidate();
				}
			}
		}
	}

	class ViewHolder {
		int id;
		ImageView imageView;
		CheckBox checkBox;
	}
}
