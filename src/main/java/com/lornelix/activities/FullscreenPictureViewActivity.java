package com.lornelix.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.adapters.BreakInAttemptsArrayListAdapter;
import com.lornelix.adapters.ImageArrayListAdapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.ciphering.FilesProvider;
import com.lornelix.models.Photo;
import com.lornelix.utils.Constants;
import com.lornelix.views.SandboxView;

import java.io.File;

/**
 * Shows one picture full screen in a SandboxView. The extra BREAKIN_ID (long) names a break-in
 * attempt row, whose photo is stored plain; otherwise IMAGE_ID (int) is a position in the photo
 * gallery's list, whose vault file is decrypted in memory only. A button at the bottom turns it a
 * quarter turn.
 */
public class FullscreenPictureViewActivity extends AlwaysSafeBaseActivity {
	private SandboxView sandboxView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bitmap bitmap = loadBitmap();
		if (bitmap != null) {
			sandboxView = new SandboxView(this, bitmap, null, 0);
		} else {
			// Without a picture the view draws its own "Failed to load image" message.
			sandboxView = new SandboxView(this, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), null, 0);
			sandboxView.freeMemory();
		}
		setContentView(sandboxView);
		Button rotate = new Button(this);
		rotate.setText(R.string.fullscreen_picture_rotate);
		rotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sandboxView.getBitmap() == null)
					return;
				sandboxView.setRotation((sandboxView.getRotation() + 90) % 360);
				sandboxView.fitSize();
			}
		});
		// In the bottom band, where the view leaves touches to buttons
		addContentView(rotate, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();
	}

	private Bitmap loadBitmap() {
		try {
			byte[] image;
			if (getIntent().hasExtra(BreakInAttemptsArrayListAdapter.BREAKIN_ID)) {
				long breakinId = getIntent().getLongExtra(BreakInAttemptsArrayListAdapter.BREAKIN_ID, -1);
				image = DAOFactory.getInstance(getApplicationContext()).getBreakInAttemptDao().getById(breakinId).getPhoto();
			} else {
				// The same list, in the same order, as the gallery's PhotoDAO.getAll(); thumbnails are not needed.
				int position = getIntent().getIntExtra(ImageArrayListAdapter.IMAGE_ID, -1);
				Photo photo = DAOFactory.getInstance(getApplicationContext()).getPhotoDao().getAll(false).get(position);
				byte[] data = FilesProvider.getInstance().readFile(Constants.ROOT_PATH + "files" + File.separator + photo.getNewPath());
				image = EncryptionManager.getInstance(getApplicationContext()).symmetricDataDecryption(data);
			}

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(image, 0, image.length, options);
			options.inSampleSize = ImageArrayListAdapter.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(image, 0, image.length, options);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sandboxView != null)
			sandboxView.freeMemory();
	}
}
