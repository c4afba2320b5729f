/*
 * Binds a cursor of MediaStore videos to list rows that each show a thumbnail, checkbox, title,
 * size and duration. The selection is kept in checkedStates, keyed by video ID, so it survives row
 * recycling. Each bind starts an AsyncThumbnailsLoader, which queries title, duration and size in
 * the background, posts the text through the fragment's activity, and returns a micro thumbnail.
 * That thumbnail is applied only if the ImageView's tag still holds the same ID. A row click
 * toggles the checkbox, and both the click and checked-change listeners keep the fragment's import
 * button enabled state and count in step with the map.
 */
package com.lornelix.adapters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.fragments.VideoAddToVaultFragment;
import com.lornelix.utils.NoLimitAsyncTask;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AddVideoCursorAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private int[] mLayouts;
	private Context context;
	private VideoAddToVaultFragment mFragment;
	
	/**
	 * Keys are video IDs and an entry exists only while that video is checked, because unchecking
	 * removes it rather than storing false. So size() is the number of selected videos.
	 */
	public Map<Integer,Boolean> checkedStates;
	private ListView listView;

	public AddVideoCursorAdapter(Context context, Cursor c, int[] layouts,
			int[] from, VideoAddToVaultFragment videoAddToVaultFragment) {
		super(context, c,  false);
		this.context = context;
		mLayouts = layouts;
		checkedStates = new LinkedHashMap<Integer,Boolean>();
		mInflater = LayoutInflater.from(context);
		mFragment = videoAddToVaultFragment;
		// Read once from the fragment, so the fragment's listView must already be set when the
		// adapter is built; it is only used to invalidate after a thumbnail arrives.
		listView = mFragment.listView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if ((cursor.getCount() != 0)) {
			ImageView image = (ImageView) view.findViewById(R.id.imageThumb);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxAdd);
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			
			// The tag is set before setChecked below, so a listener left on a recycled checkbox
			// from an earlier bind records the change against this row's ID.
			checkBox.setTag(id);

			// A recycled row still carries the loader from its previous bind; asking it to cancel
			// avoids spending work on a video no longer shown.
			AsyncThumbnailsLoader thumbnailsLoader = (AsyncThumbnailsLoader) view.getTag();
			if (thumbnailsLoader != null) {
				thumbnailsLoader.cancel(false);
			}

			// onPostExecute compares this tag with its own ID to drop stale thumbnails, and the
			// row click listener reads it to know which video to toggle.
			image.setTag(id);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setImageResource(R.drawable.dummy_picture);

			// containsKey is checked first so get() never returns null for an unselected ID.
			checkBox.setChecked(checkedStates.containsKey(id) && checkedStates.get(id));
			// The checkbox ignores direct taps; toggling goes through the row's click listener
			// instead.
			checkBox.setClickable(false);
			
			final TextView nameText = (TextView) view.findViewById(R.id.text_name);
			final TextView sizeText = (TextView) view.findViewById(R.id.text_size);
			final TextView durationText = (TextView) view.findViewById(R.id.text_duration);
			// Clears text left from a recycled row until the loader posts this video's values.
			nameText.setText("");
			sizeText.setText("");
			durationText.setText("");

			AsyncThumbnailsLoader task = new AsyncThumbnailsLoader(id, this, image, checkBox, nameText, sizeText, durationText);
			task.execute();
			view.setTag(task);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// setChecked here also fires the checked-change listener set below, so the map
					// and button are updated twice with the same result.
					boolean isChecked = !checkBox.isChecked();
					checkBox.setChecked(isChecked);

					if (isChecked) {
						AddVideoCursorAdapter.this.checkedStates.put(
								(Integer) v.findViewById(R.id.imageThumb).getTag(), isChecked);

					} else {
						AddVideoCursorAdapter.this.checkedStates.remove((Integer) v.findViewById(R.id.imageThumb).getTag());
					}
					// With three videos checked, the label becomes the import string followed by "
					// (3)"; with none, the button is disabled and shows the plain string.
					mFragment.importButton.setEnabled(checkedStates.size() > 0);
					if (checkedStates.size() > 0) {
						mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn) + " (" + checkedStates.size() + ")");
					} else {
						mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn));
					}
				}
			});

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						AddVideoCursorAdapter.this.checkedStates.put((Integer) buttonView.getTag(), isChecked);

					} else {
						AddVideoCursorAdapter.this.checkedStates.remove((Integer) buttonView.getTag());
					}
					mFragment.importButton.setEnabled(checkedStates.size() > 0);
					if (checkedStates.size() > 0) {
						mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn) + " (" + checkedStates.size() + ")");
					} else {
						mFragment.importButton.setText(mFragment.getResources().getString(R.string.import_btn));
					}
				}

			});

		}

	}

	/**
	 * Background loader for one row, holding that row's views and video ID so results land in the
	 * right widgets.
	 */
	class AsyncThumbnailsLoader extends NoLimitAsyncTask<Void, Void, Bitmap> {
		ImageView imageView;
		CheckBox checkBox;
		TextView name;
		TextView duration;
		TextView size;
		int id;
		CursorAdapter adapter;

		public AsyncThumbnailsLoader(int id, CursorAdapter cursorAdapter, ImageView imageView, CheckBox checkBox, TextView name, TextView size, TextView duration) {
			super();
			this.id = id;
			this.adapter = cursorAdapter;
			this.imageView = imageView;
			this.checkBox = checkBox;
			this.name = name;
			this.size = size;
			this.duration = duration;
		}

		protected void onPreExecute() {
		};

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Resolves the file path for the ID, looks the video up again by its DATA path to read
			// title, duration and size, and returns null if the path or the query result is
			// missing.
			ContentResolver crThumb = context.getContentResolver();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			Uri videoURI = Uri.withAppendedPath( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
			String filePath = VideoAddToVaultFragment.getRealPathFromVideoURI(videoURI, context);

			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] videoColumns = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE };
			String videoSelection = MediaStore.Video.VideoColumns.DATA + "=?";
			String[] videoSelectionArgs = { filePath };

			if (filePath != null) {

				final Cursor cursorData = context.getContentResolver().query(videoUri, videoColumns, videoSelection, videoSelectionArgs, null);

				if (cursorData != null) {
					cursorData.moveToFirst();
					// Indexes follow videoColumns: 1 is title, 2 is duration in milliseconds, 3 is
					// size in bytes.
					final String durationString = getDurationString(cursorData.getInt(2));
					final String sizeString = getSizeString(cursorData.getLong(3));
					final String title = cursorData.getString(1);
					cursorData.close();

					// TextViews may only be touched on the UI thread, so the text is posted
					// through the activity; without an attached activity the task cancels itself
					// instead.
					if (mFragment!=null && mFragment.getActivity() != null ) {
							mFragment.getActivity().runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								name.setText(title);
								size.setText(sizeString);
								duration.setText(durationString);
							}
						});
					} else {
						cancel(true);
					}
				} else {
					return null;
				}

				return MediaStore.Video.Thumbnails.getThumbnail(crThumb, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null && imageView.getTag().equals(id)) {
				imageView.setImageBitmap(result);
				if (adapter != null) {
					listView.invalidate();
				}
			}

		}

	}

	/**
	 * Picks a unit by byte thresholds, then divides. For example, 536,870,912 bytes is above
	 * 100,000,000, so it is shown as 0.5 GB, and 1,572,864 bytes falls in the MB range and gives
	 * 1.5.
	 */
	private String getSizeString(long size) {
		String message = null;
		int divider = 1;

		if (size > 100000000) {
			message = " GB";
			divider = 1073741824;
		} else if (size > 100000) {
			message = " MB";
			divider = 1048576;
		} else if (size > 100) {
			message = " KB";
			divider = 1024;
		} else {
			message = " B";
			divider = 1;
		}
		float szCalc = size / (float) divider;

		// A fraction under 0.1 is dropped, so 2.05 prints as 2; otherwise one decimal is kept.
		if ( Math.abs(szCalc - (int)szCalc) < 0.1) {
			return String.valueOf((int)szCalc) + " " + message;
		} else {
			return String.format(Locale.getDefault(), "%.1f %s", szCalc, message);
		}
		
	}

	@SuppressLint("DefaultLocale")
	private String getDurationString(int duration) {
		duration /= 1000;
		int durHr = (duration / 3600);
		int durMin = (duration / 60) - durHr * 60;
		int durSec = duration - ((durHr * 60 + durMin) * 60);
		return String.format("%02d", durHr) + ":" + String.format("%02d", durMin) + ":" + String.format("%02d", durSec);
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Only the first entry of mLayouts is ever inflated.
		return mInflater.inflate(mLayouts[0], null);
	}

	static int numer = 0;
	
}
