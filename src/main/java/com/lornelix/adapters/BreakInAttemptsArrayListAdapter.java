/*
 * Lists recorded break-in attempts, each row showing the password that was entered (or an italic
 * placeholder when it is empty), the time, a marker for unseen attempts and a photo thumbnail.
 * AsyncImageLoader decodes photos off the main thread, and the running task is stored as the row's
 * tag so a recycled row can cancel the load started for its earlier item. Rows with a photo open a
 * full-screen viewer on tap and offer view or delete on long press, while rows without one show a
 * silhouette and offer only delete. A delete removes the record through the DAO, drops it from the
 * shared list and refreshes the ListView.
 */
package com.lornelix.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.BreakInAttemptsActivity;
import com.lornelix.activities.FullscreenPictureViewActivity;
import com.lornelix.models.BreakInAttempt;
import com.lornelix.utils.Common;
import com.lornelix.utils.Constants;

import java.util.List;

public class BreakInAttemptsArrayListAdapter extends BaseAdapter {

	/**
	 * Intent extra key that carries the attempt's ID to FullscreenPictureViewActivity.
	 */
	public static final String BREAKIN_ID = "breakinId";
	private LayoutInflater mInflater;

	private List<BreakInAttempt> mItems;
	private ListView listView;
	private SherlockFragmentActivity mActivity;
	private Vibrator vibra;

	public BreakInAttemptsArrayListAdapter(SherlockFragmentActivity pActivity,
			List<BreakInAttempt> pList, ListView pListView) {
		mInflater = LayoutInflater.from(pActivity);
		mItems = pList;
		listView = pListView;
		mActivity = pActivity;
		vibra = (Vibrator) pActivity
				.getSystemService(Context.VIBRATOR_SERVICE);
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

	/**
	 * Every refresh, including the ones the delete handlers trigger, also calls checkItemsPresence
	 * on the host when the host is a BreakInAttemptsActivity.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if (mActivity instanceof BreakInAttemptsActivity){
			((BreakInAttemptsActivity)mActivity).checkItemsPresence();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final BreakInAttempt tAttempt = mItems.get(position);
		// The delete handlers use this captured index to remove the entry this row was bound to.
		final int tPosition = position;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.breakin_list_item, null,
					false);
		}

		// A recycled row may still have a decode running for its earlier item. Cancelling it keeps
		// AsyncTask from calling that task's onPostExecute, so the old bitmap never lands on this
		// row.
		AsyncImageLoader oldTask = (AsyncImageLoader) convertView.getTag();
		if (oldTask != null) {
			oldTask.cancel(true);
		}

		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.imageThumb);
		ImageView iconNew = (ImageView) convertView
				.findViewById(R.id.imageViewAttemptNew);
		TextView date = (TextView) convertView.findViewById(R.id.textViewDate);
		TextView password = (TextView) convertView
				.findViewById(R.id.textViewPassword);

		if (tAttempt.getBadPasword().length() == 0) {
			password.setText(R.string.breakin_empty_pass);
			password.setTypeface(null, Typeface.ITALIC);
		} else {
			password.setText(tAttempt.getBadPasword());
			password.setTypeface(null, Typeface.NORMAL);
		}

		date.setText(Common.getFormattedDate(tAttempt.getDateTime()));
		// The placeholder goes in first so a reused row stops showing the earlier item's picture
		// while the new one decodes.
		imageView.setImageResource(R.drawable.dummy_picture);
		iconNew.setVisibility(tAttempt.isUnseen()? View.VISIBLE : View.GONE);

		if (tAttempt.getPhoto() != null) {
			AsyncImageLoader task = new AsyncImageLoader();
			task.execute(imageView, this, tAttempt);
			convertView.setTag(task);

			// Both listeners are set again on every bind because the row view may be reused for
			// another attempt.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					Intent intent = new Intent(mActivity,
							FullscreenPictureViewActivity.class);
					intent.putExtra(BREAKIN_ID, tAttempt.getID());
					mActivity.startActivity(intent);
				}
			});

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(R.string.title_activity_break_in_attempts)
							.setItems(R.array.breakin_menu_context,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// Cases follow the order of entries in the
											// breakin_menu_context array: 0 opens the full-screen
											// view and 1 deletes.
											switch (which) {
											case 0:
												Intent intent = new Intent(
														mActivity,
														FullscreenPictureViewActivity.class);
												intent.putExtra(
														BREAKIN_ID,
														tAttempt.getID());
												mActivity.startActivity(intent);
												break;
											case 1:
												DAOFactory
														.getInitializedInstance()
														.getBreakInAttemptDao()
														.delete(tAttempt);
												mItems.remove(tPosition);
												// The first visible position is read before the
												// refresh and restored after it, so the list stays
												// near where the user was. It is not restored once
												// the list is empty.
												int topItem = listView
														.getFirstVisiblePosition();
												notifyDataSetChanged();
												if (mItems.size() > 0) {
													listView.setSelection(topItem);
												}
												break;
											}
										}
									});
					builder.create().show();
					return true;
				}
			});
		} else {
			imageView.setImageDrawable(mActivity.getResources().getDrawable(
					R.drawable.silhouette));
			// Clears any tap handler a recycled row still carries from a photo item, so tapping a
			// row without a photo opens nothing.
			convertView.setOnClickListener(null);

			convertView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					vibra.vibrate(Constants.VIBRATE_HAPTIC_LENGTH_SHORT);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(R.string.title_activity_break_in_attempts)
							.setItems(R.array.breakin_menu_context_delete_only,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// This menu has a single delete entry, so index 0
											// deletes.
											switch (which) {
											case 0:
												DAOFactory
														.getInitializedInstance()
														.getBreakInAttemptDao()
														.delete(tAttempt);
												mItems.remove(tPosition);
												int topItem = listView
														.getFirstVisiblePosition();
												notifyDataSetChanged();
												if (mItems.size() > 0) {
													listView.setSelection(topItem);
												}
												break;
											}
										}
									});
					builder.create().show();
					return false;
				}
			});
		}

		return convertView;
	}

	/**
	 * Decodes an attempt's stored photo bytes into a bitmap in the background and shows it in the
	 * given ImageView. execute expects exactly three arguments, in this order: the ImageView, the
	 * adapter and the BreakInAttempt.
	 */
	class AsyncImageLoader extends AsyncTask<Object, Void, Bitmap> {

		ImageView imageView;
		BaseAdapter adapter;
		BreakInAttempt attempt;

		@Override
		protected Bitmap doInBackground(Object... arg0) {
			System.gc();

			Bitmap bmp = null;

			try {
				imageView = (ImageView) arg0[0];
				adapter = (BaseAdapter) arg0[1];
				attempt = (BreakInAttempt) arg0[2];

				byte[] byteArray = attempt.getPhoto();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 4 decodes at a quarter of the width and height, about a
				// sixteenth of the pixels, which is enough for a thumbnail.
				opts.inSampleSize = 4;
				bmp = BitmapFactory.decodeByteArray(byteArray, 0,
						byteArray.length, opts);

			} catch (Exception e) {
				// Any failure leaves bmp null, and onPostExecute then leaves the placeholder image
				// in place.
				e.printStackTrace();
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				imageView.setImageBitmap(result);

				if (adapter != null) {
					listView.invalidate();
				}
			}
			super.onPostExecute(result);
		}
	}
}
