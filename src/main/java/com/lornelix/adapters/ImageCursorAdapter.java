/*
 * Binds a cursor of device images to a grid and shows each row's MediaStore thumbnail. bindView
 * puts a placeholder in the cell, tags the cell with the row's image id and starts an
 * AsyncImageLoader that fetches the mini thumbnail in the background. onPostExecute sets the
 * bitmap only if the cell's tag still matches that id, because a recycled cell may have been bound
 * to another row in the meantime.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lornelix.R;

public class ImageCursorAdapter extends CursorAdapter {

	private int[] mLayouts;
	private LayoutInflater mInflater;
	static int numer = 0;
	private Context context;
	private GridView gridView;
	private RelativeLayout.LayoutParams displayAttr;
	public int count = 40;

	public ImageCursorAdapter(Context pContext, Cursor cursor, int[] pLayouts,
			GridView pGView) {

		super(pContext, cursor, false);
		mLayouts = pLayouts;
		mInflater = LayoutInflater.from(pContext);
		context = pContext;
		displayAttr = new RelativeLayout.LayoutParams(200, 200);
		displayAttr.setMargins(5, 5, 5, 5);
		gridView = pGView;

	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int pos) {

		// Returns the position itself rather than the cursor row.
		return pos;
	}

	@Override
	public long getItemId(int pos) {

		return pos;
	}

	@Override
	public void bindView(View pView, Context pContext, Cursor pCursor) {

		ImageView view = (ImageView) pView.findViewById(R.id.layout_gallery_image);
		view.setImageResource(R.drawable.dummy_picture);
		// The cursor must include the MediaStore _ID column. Its value is the key for both the
		// thumbnail lookup and the stale-result check.
		int imageID = pCursor.getInt(pCursor.getColumnIndex(MediaStore.Images.Media._ID));
		view.setTag(imageID);

		AsyncImageLoader task = new AsyncImageLoader();
		task.execute(imageID, view, this);

	}

	@Override
	public View newView(Context pContext, Cursor pCursor, ViewGroup pParent) {

		// Only the first layout id in mLayouts is used.
		return mInflater.inflate(mLayouts[0], null);

	}

	class AsyncImageLoader extends AsyncTask<Object, Void, Bitmap> {

		ImageView imageView;
		int id;
		CursorAdapter adapter;

		@Override
		protected Bitmap doInBackground(Object... pParams) {

			id = (Integer) pParams[0];
			imageView = (ImageView) pParams[1];
			adapter = (ImageCursorAdapter) pParams[2];

			return MediaStore.Images.Thumbnails.getThumbnail(
					context.getContentResolver(), id,
					MediaStore.Images.Thumbnails.MINI_KIND, null);

		}

		@Override
		protected void onPostExecute(Bitmap pResult) {
			if (pResult != null) {
				if (imageView.getTag().equals(id))
					imageView.setImageBitmap(pResult);

				if (adapter != null)
					gridView.invalidate();

			}
		}

	}

	/**
	 * Takes the digits after the last slash as the image id, so a path ending in /42 looks up id
	 * 42, and returns its micro thumbnail. A non-numeric tail makes parseInt throw
	 * NumberFormatException.
	 */
	protected Bitmap loadThumbnailImage(String pUrl) {
		int originalImageId = Integer.parseInt(pUrl.substring(
				pUrl.lastIndexOf("/") + 1, pUrl.length()));
		return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
				originalImageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

	}
	

}
