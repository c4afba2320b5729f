/*
 * Shows call log items as list rows with the contact name looked up by number, a selection
 * checkbox, a call-type icon, the number, and the call date and time. Every row starts with a
 * silhouette avatar. Then a new thread fetches the contact's photo, as a thumbnail URI on
 * Honeycomb and later or as a temporary file on older versions, and posts it to the UI thread.
 * Posting casts the context to Activity, so the adapter must be given an Activity. The photo is
 * applied only if the row view's tag still equals the position it was requested for.
 */
package com.lornelix.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.enums.CallType;
import com.lornelix.models.CallLogItem;
import com.lornelix.utils.ContactsUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AllCallsAdapter extends BaseAdapter {

	// Fields
	// ===============================================================================================================
	private Context mContext;
	/**
	 * Held by reference, not copied; row IDs come from each item's getID().
	 */
	private List<CallLogItem> mAllCallsLists;

	// Creators
	// ===============================================================================================================
	public AllCallsAdapter(List<CallLogItem> pCallsList, Context pContext) {
		mAllCallsLists = pCallsList;
		mContext = pContext;
	}

	// Actions
	// ===============================================================================================================
	@Override
	public int getCount() {
		return mAllCallsLists.size();
	}

	@Override
	public CallLogItem getItem(int pPosition) {
		return mAllCallsLists.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		return mAllCallsLists.get(pPosition).getID();
	}

	@Override
	public View getView(final int position, View pConvertView, final ViewGroup parent) {

		final View view;
		if (pConvertView != null) {
			view = pConvertView;
		} else {
			view = LayoutInflater.from(mContext).inflate(R.layout.all_calls_list_item, parent, false);
		}

		final ImageView tAvatarView = (ImageView) view.findViewById(R.id.avatar);
		TextView tNameView = (TextView) view.findViewById(R.id.text_name);
		tNameView.setText(ContactsUtils.getContactNameByNumber(mAllCallsLists.get(position).getNumber(), mContext));
		final CheckBox tSelectionBox = (CheckBox) view.findViewById(R.id.check_selected);

		// The placeholder is set straight away so a recycled row never briefly shows another
		// contact's photo.
		Picasso.with(mContext).load(R.drawable.silhouette).into(tAvatarView);
		
		tSelectionBox.setVisibility(View.VISIBLE);
		tSelectionBox.setChecked(mAllCallsLists.get(position).isSelected());
		// Non-focusable and non-clickable so taps reach the list row; selection state comes only
		// from the item's isSelected().
		tSelectionBox.setFocusable(false);
		tSelectionBox.setClickable(false);
		tSelectionBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((ListView) parent).performItemClick(view, position, view.getId());
			}
		});
		final Integer tPosition = position;
		// The position tag is checked on the UI thread below, so a view recycled for another row
		// ignores a photo that arrives late.
		view.setTag(Integer.valueOf(position));

		// One thread is started per getView call; the synchronized loaders below make these
		// threads query one at a time.
		new Thread() {
			@Override
			public void run() {

				final Uri uri;
				final File file;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					// The item's ID goes in as id, but the lookup uses only the photo ID found for
					// the number.
					uri = loadContactPhotoUri(mContext.getContentResolver(), mAllCallsLists.get(position).getID(), ContactsUtils.getPhotoIdByNumber(mAllCallsLists.get(position).getNumber(), mContext));
					file = null;
				} else {
					file = loadContactPhotoFile(mContext.getContentResolver(), mAllCallsLists.get(position).getID(), ContactsUtils.getPhotoIdByNumber(mAllCallsLists.get(position).getNumber(), mContext));
					uri = null;
				}

				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							if (tPosition == ((Integer) view.getTag()).intValue()) {
								Picasso.with(mContext).load(uri).into(tAvatarView);
							}
						} else {
							if (tPosition == ((Integer) view.getTag()).intValue()) {
								Picasso.with(mContext).load(file).into(tAvatarView);
							}
						}
					}
				});

			}
		}.start();

		setNumberIconAndTime(view, tPosition);

		return view;
	}

	/**
	 * Reads the PHOTO blob from the Data row with the given photo ID and decodes it, falling back
	 * to the silhouette resource when no blob is found.
	 */
	public Bitmap loadContactPhoto(ContentResolver cr, long id, long photo_id) {
		byte[] photoBytes = null;
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
		Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
		try {
			if (c.moveToFirst())
				photoBytes = c.getBlob(0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}

		if (photoBytes != null)
			return BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
		else
			return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.silhouette);
	}


	/**
	 * Writes the photo blob to a temp ".bmp" file in the cache directory, marked for deletion on
	 * exit, so it can be loaded by file. Returns null when there is no blob or the write fails.
	 */
	public synchronized File loadContactPhotoFile(ContentResolver cr, long id, long photo_id) {
		byte[] photoBytes = null;
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
		Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
		try {
			if (c.moveToFirst()) {
				photoBytes = c.getBlob(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
		}

		File file = null;

		if (photoBytes != null) {
			try {
				file = File.createTempFile("photo", ".bmp", mContext.getCacheDir());
				FileOutputStream stream = new FileOutputStream(file);
				stream.write(photoBytes);
				stream.close();
				file.deleteOnExit();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return file;

	}

	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public synchronized Uri loadContactPhotoUri(ContentResolver cr, long id, long photo_id) {
		Uri tUri = null;
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
		Cursor c = cr.query(photoUri, new String[] { ContactsContract.Contacts.PHOTO_THUMBNAIL_URI }, null, null, null);

		if (c != null && c.moveToFirst()) {
			tUri = Uri.parse(c.getString(0));
			c.close();
		} else if (c != null) {
			c.close();
		}

		return tUri;
	}

	// Support
	// ===============================================================================================================
	private void setNumberIconAndTime(View pItemView, Integer pPosition) {
		ImageView tIcon = (ImageView) pItemView.findViewById(R.id.call_details_icon);
		TextView tText = (TextView) pItemView.findViewById(R.id.call_details_text);
		TextView tDateText = (TextView) pItemView.findViewById(R.id.date_text);
		TextView tTimeText = (TextView) pItemView.findViewById(R.id.time_text);

		tIcon.setVisibility(View.VISIBLE);
		tText.setVisibility(View.VISIBLE);

		switch (mAllCallsLists.get(pPosition).getCallType()) {
		case INCOMING:
			tIcon.setImageResource(R.drawable.icon_incoming);
			break;
		case OUTGOING:
			tIcon.setImageResource(R.drawable.icon_outgoing);
			break;
		case MISSED:
			tIcon.setImageResource(R.drawable.icon_missed);
			break;
		case REJECTED:
			tIcon.setImageResource(R.drawable.icon_rejected);
			break;
		}
		tText.setText(mAllCallsLists.get(pPosition).getNumber());

		// getCallDate() is taken as epoch milliseconds. For example, a call at 14:05 on March 3
		// shows "03-03" and "14:05" in the default locale.
		Date tDate = new Date(mAllCallsLists.get(pPosition).getCallDate());
		tDateText.setText(new SimpleDateFormat("MM-dd", Locale.getDefault()).format(tDate));
		tTimeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(tDate));
	}
}
