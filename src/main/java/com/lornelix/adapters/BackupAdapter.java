/*
 * Fills a list with one row per Backup, showing its timestamp as a local date and time, its size
 * in a readable unit, and its image and video counts. getView reuses a recycled row when it gets
 * one and otherwise inflates backup_list_item. It then sets every field again, so a reused row
 * keeps no text from its previous item. The list passed in is held rather than copied, so changes
 * to it appear on the next redraw.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.models.Backup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupAdapter extends BaseAdapter {
	List<Backup> mBackups;
	Context mContext;

	private LayoutInflater mInflater;

	public BackupAdapter(Context context, List<Backup> backups) {
		mBackups = backups;
		mContext = context;

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mBackups.size();
	}

	@Override
	public Object getItem(int position) {
		return mBackups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so the id of an item changes when entries before it are
		// added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.backup_list_item, null,
					false);
		}

		Backup tBackup = (Backup) getItem(position);
		Date tDate = new Date(tBackup.getTimestamp());

		TextView date = (TextView) convertView.findViewById(R.id.textViewDate);
		TextView size = (TextView) convertView.findViewById(R.id.textViewSize);
		TextView imagesCount = (TextView) convertView
				.findViewById(R.id.textViewImagesCount);
		TextView videoCount = (TextView) convertView
				.findViewById(R.id.textViewVideosCount);

		size.setText(getSizeString(tBackup.getSizeInBytes()));
		date.setText((new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale
				.getDefault()).format(tDate)));

		imagesCount.setText(String.format(
				mContext.getString(R.string.images_count),
				String.valueOf(tBackup.getNumbersOfImages())));
		videoCount.setText(String.format(
				mContext.getString(R.string.videos_count),
				String.valueOf(tBackup.getNumberOfVideos())));

		return convertView;
	}

	/**
	 * Picks the largest unit for which the size is more than a tenth, then divides by that power
	 * of 1024. For example, 5,000,000 bytes is more than 102.4 × 1024 but not more than 102.4 ×
	 * 1024², so it becomes about 4.77 and prints with one decimal as 4.8 MB.
	 */
	private String getSizeString(long sizeInBytes) {
		float size;
		String xb;

		// a unit is used once the size reaches a tenth of it
		if (sizeInBytes > 102.4f * 1024f * 1024f) {
			size = sizeInBytes / (1024f * 1024f * 1024f);
			xb = " GB";
		} else if (sizeInBytes > 102.4f * 1024f) {
			size = sizeInBytes / (1024f * 1024f);
			xb = " MB";
		} else if (sizeInBytes > 102.4f) {
			size = sizeInBytes / 1024f;
			xb = " KB";
		} else {
			size = sizeInBytes;
			xb = " B";
		}

		// A value less than a tenth above a whole number drops its decimal, so 2048 bytes gives
		// 2.0 KB and prints as 2.
		if (Math.abs(size - (int) size) < 0.1) {
			return String.valueOf((int) size) + " " + xb;
		} else {
			return String.format(Locale.getDefault(), "%.1f %s", size, xb);
		}

	}

}
