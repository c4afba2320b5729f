/*
 * Lists videos for a gallery fragment, showing each one's file name, formatted size and duration,
 * and a thumbnail that an AsyncTask decrypts and decodes off the UI thread. The constructor drops
 * null entries and entries without a source path, then tells the fragment whether to show its
 * empty-list text. A row click either toggles the video's checked state, tracked by position in
 * checkedItems and mirrored on the fragment's restore and delete buttons, or asks the fragment to
 * play it. Each row's tag holds its latest thumbnail task, so a recycled row can cancel it before
 * starting another.
 */
package com.lornelix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.fragments.VideoGalleryFragment;
import com.lornelix.models.Video;
import com.testflightapp.lib.TestFlight;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoArrayListAdapter extends BaseAdapter{

	public final static String IMAGE_ID = "imageId";
	public int count = 40;
	static int numer = 0;
	/**
	 * Positions of checked videos mapped to true; unchecked positions are removed, so the size is
	 * the checked count shown on the buttons.
	 */
	public Map<Integer, Boolean> checkedItems;
	List<Video> mItems = null;
	LayoutInflater mInflater;
	Context mContext;
	ListView listView;
	private VideoGalleryFragment mFragment;
	
	public VideoArrayListAdapter(List<Video> pList, Context pContext, ListView listView, VideoGalleryFragment fragment){
		
		mItems = pList;
		// Removing shifts later items down one place, so i is stepped back to recheck the same
		// index; the caller's list is changed in place.
		for (int i = 0; i< mItems.size(); i++)
			if (mItems.get(i) == null || mItems.get(i).getSourcePath() == null) {
				mItems.remove(i);
				--i;
			}
		mInflater = LayoutInflater.from(pContext);
		mContext = pContext;
		this.listView = listView;
		// Caps at 40: a list of 100 gives 40, a list of 12 gives 12.
		count = mItems.size() > count ? 40 : mItems.size();
		checkedItems = new LinkedHashMap<Integer, Boolean>();
		mFragment = fragment;
		mFragment.setNoItemsTextViewVisibility(mItems.size() <= 0 ? true : false);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pPosition) {
		return mItems.get(pPosition);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Video tVideo = mItems.get(position);
		
		View tView = convertView;
		if (tView == null) {
			tView = mInflater.inflate(R.layout.video_add_item, null, false);
		}

		// A cancelled AsyncTask skips onPostExecute, so an earlier thumbnail cannot land in the
		// reused ImageView.
		AsyncVideoThumbLoader oldTask = (AsyncVideoThumbLoader) tView.getTag();
		
		if (oldTask != null) {
			oldTask.cancel(true);
		}

		ImageView imageView = (ImageView) tView.findViewById(R.id.imageThumb);
		
		CheckBox checkBox = (CheckBox) tView.findViewById(R.id.checkBoxAdd);
		if (checkBox != null) {
			checkBox.setVisibility(tVideo.isSelectable() ? View.VISIBLE : View.GONE);
			checkBox.setChecked(tVideo.isChecked());
			checkBox.setTag(position);
			// With the box not clickable itself, toggling goes through the row's click listener.
			checkBox.setClickable(false);
			}
		else
			TestFlight.passCheckpoint("checkbox in videos was null");

		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The click listener reads this tag to find the video's index in mItems.
		imageView.setTag(position);
		
		TextView name = (TextView) tView.findViewById(R.id.text_name); 
		TextView size = (TextView) tView.findViewById(R.id.text_size); 
		TextView duration = (TextView) tView.findViewById(R.id.text_duration); 
		
		if (tVideo.getSourcePath() != null) {
			// Shows the text after the last separator, e.g. /sdcard/a/clip.mp4 gives clip.mp4;
			// with no separator lastIndexOf is -1 and the whole path shows.
			name.setText(tVideo.getSourcePath().subSequence(
					tVideo.getSourcePath().lastIndexOf(File.separatorChar)+1, 
					tVideo.getSourcePath().length()));
		}
		size.setText(getSizeString(tVideo.getSize()));
		duration.setText(getDurationString((int)tVideo.getLength()));
		
		tView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				
				ImageView iView = (ImageView) pView.findViewById(R.id.imageThumb);
				CheckBox chBox = (CheckBox) pView.findViewById(R.id.checkBoxAdd);
				
				int ind = (Integer)iView.getTag();
				
				Video item = mItems.get(ind);

				if (item.isSelectable()) {
					// Flips the flag from the box's current state, then syncs the box back to the
					// flag.
					item.setChecked(!chBox.isChecked());
					chBox.setChecked(item.isChecked());
					
					if (item.isChecked())
						checkedItems.put(ind, item.isChecked());
					else
						checkedItems.remove(Integer.valueOf(ind));
					
					mFragment.restoreButton.setEnabled(checkedItems.size() > 0);
					mFragment.deleteButton.setEnabled(checkedItems.size() > 0);
					mFragment.restoreButton.setText(String.format(mFragment.getActivity().getResources().getString(R.string.button_restore), checkedItems.size()));
				}
				else
					mFragment.playVideo(tVideo);

			}
		});

		// Placeholder until the thumbnail task delivers a bitmap.
		imageView.setImageResource(R.drawable.dummy_picture);
		
		AsyncVideoThumbLoader task = new AsyncVideoThumbLoader();
		task.execute(imageView, this, tVideo);
		
		tView.setTag(task);
		return tView;
	}
	
	public void resetCheckedItems() {
		checkedItems.clear();
	}
	
	class AsyncVideoThumbLoader extends AsyncTask<Object, Void, Bitmap> {

		ImageView imageView;
		EncryptionManager eManager;
		BaseAdapter adapter;
		Video video;

		@Override
		protected Bitmap doInBackground(Object... params) {
			
			System.gc();
			Bitmap bmp = null;
			
			try {
				eManager = EncryptionManager.getInstance();
				imageView = (ImageView) params[0];
				adapter = (VideoArrayListAdapter) params[1];
				video = (Video) params[2];
				byte[] decryptedThumbnail = eManager.symmetricDataDecryption(video.getThumbnail());
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 1 decodes at full resolution.
				opts.inSampleSize = 1;
				bmp = BitmapFactory.decodeByteArray(decryptedThumbnail, 0, decryptedThumbnail.length, opts);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap ret) {
			if (ret != null) {
				imageView.setImageBitmap(ret);
				if (adapter != null) {
					listView.invalidate();
				}
			}
		}
	}
	
	/**
	 * Each unit starts above one tenth of the next: 200 bytes exceeds 102.4 and formats as 0.2
	 * with KB; 150000 exceeds 104857.6 and formats as 0.1 with MB. Values within 0.1 of a whole
	 * number print as an integer, so 2048 bytes gives 2 with KB.
	 */
	private String getSizeString(long sizeInBytes) {
		String xb;
		float size;
		if (sizeInBytes > 1024 * 1024 * 102.4f) { // GB
			size = sizeInBytes / (1024 * 1024 * 1024.0f);
			xb = " GB";
		} else {
			if (sizeInBytes > 1024 * 102.4f) { // MB
				size = sizeInBytes / (1024 * 1024.0f);
				xb = " MB";
			} else {
				if (sizeInBytes > 102.4f) { // KB
					size = sizeInBytes / 1024.0f;
					xb = " KB";
				} else {
					size = sizeInBytes;
					xb = " B";
				}
			}
		}
		return Math.abs(size - ((int) size)) < 0.1 ? String.valueOf((int) size+" "+xb) 
				: String.format(Locale.getDefault(), "%.1f %s", size, xb);
	}

	@SuppressLint("DefaultLocale")
	private String getDurationString(int durationInMSeconds) {
		// Integer division truncates: 3725999 ms becomes 3725 s, giving 01:02:05.
		int durationInSeconds = durationInMSeconds / 1000;
		int hours = durationInSeconds / 3600;
		int minutes = (durationInSeconds / 60) - (hours * 60);
		int seconds = durationInSeconds - ((hours * (60 * 60)) + (minutes * 60));
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

}
