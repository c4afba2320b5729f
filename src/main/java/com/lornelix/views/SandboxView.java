/*
 * Shows one bitmap that the user can drag with one finger and pinch-zoom with two, and that can be
 * rotated in code. Touch handling updates the position and scale fields, and onDraw builds one
 * matrix from scale, centring, rotation and, only when the image is wider than the view, the pan
 * offset. Scale stays between 0.25 and 4. Pan limits are measured against the display size.
 */
package com.lornelix.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lornelix.models.Vector2D;
import com.lornelix.utils.TouchManager;

@SuppressLint("ViewConstructor")
public class SandboxView extends View implements View.OnTouchListener {
	private final float MAX_SCALE = 4f;
	private final float MIN_SCALE = 0.25f;
	private Bitmap bitmap;
	private Matrix transform = new Matrix();
	private Vector2D position = new Vector2D(0, 0);
	private float scale = 1.0f;
	private int width;
	private int height;
	private TouchManager touchManager = new TouchManager(2);
	private boolean isInitialized = false;
	/**
	 * Touches this far from the bottom of the display are not consumed, so controls in that strip
	 * still receive them.
	 */
	private int bottomPanelHeight;
	private Display display;

	private float rotation = 0.0f;

	Paint paint;

	public SandboxView(Context context, Bitmap bitmap,
			ViewGroup mainLayoutVertical, int buttonsHeight) {
		super(context);
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		paint = new Paint();
		// A height of 0 means the caller did not know the height, and a default of 96 pixels is
		// used.
		bottomPanelHeight = (buttonsHeight == 0) ? 96 : buttonsHeight;

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		display = wm.getDefaultDisplay();

		setOnTouchListener(this);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public SandboxView setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		float w = getWidth();
		// This fits the width but keeps the old pan offset. Before layout getWidth is 0, so the
		// scale becomes 0 and is clamped to 0.25.
		scale = w / (float) bitmap.getWidth();
		checkScale();
		invalidate();

		return this;
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	/**
	 * Keeps the angle in its own field and applies it inside the matrix in onDraw instead of
	 * passing it to View.
	 */
	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;

		invalidate();
	}

	public void fitSize() {
		float w = getWidth();

		// At a quarter or three-quarter turn the bitmap height spans the view width. With a
		// 1080-wide view and a 2160-tall bitmap, the scale is 0.5. Only these exact angles are
		// treated this way.
		if (rotation == 90f || rotation == 270f)
			scale = w / (float) bitmap.getHeight();
		else
			scale = w / (float) bitmap.getWidth();

		position.set(0, 0);
		checkScale();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (bitmap == null) {
			// No bitmap to draw: show an error message instead
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(40);
			paint.setTextSkewX(-0.25f);
			paint.setTextAlign(Align.CENTER);
			canvas.drawText("Failed to load image", canvas.getWidth() / 2,
					canvas.getHeight() / 2, paint);
		} else {
			// The fit-to-width scale is applied only on the first draw, so later redraws keep the
			// user's zoom.
			if (!isInitialized) {
				float w = canvas.getWidth();
				scale = w / (float) bitmap.getWidth();
				checkScale();
				isInitialized = true;
			}
			float centreX = canvas.getWidth() / 2;
			float centreY = canvas.getHeight() / 2;

			transform.reset();
			transform.setScale(scale, scale);
			// After scaling, this centres the image in the canvas, so the following rotation turns
			// it about its own centre.
			transform.postTranslate(centreX - (scale * width) / 2.0f, centreY
					- (scale * height) / 2.0f);
			transform.postRotate(rotation, centreX, centreY);
			// The pan offset only applies while the image is wider than the view; otherwise it is
			// reset and the image stays centred.
			if (scale * width > getWidth()) {
				transform.postTranslate(position.getX(), position.getY());
			} else {
				position.set(0, 0);
			}

			canvas.drawBitmap(bitmap, transform, paint);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		try {
			touchManager.update(event);

			if (touchManager.getPressCount() == 1) {
				position.add(touchManager.moveDelta(0));
				checkPosition(position);
				// The drag is consumed only when there is horizontal room to pan, and never near
				// the bottom panel.
				if (scale * width > getWidth()) {
					result = true;
				}
				if ((int) touchManager.getPoint(0).getY() > display.getHeight()
						- bottomPanelHeight) {
					result = false;
				}
			} else if (touchManager.getPressCount() == 2) {
				Vector2D p1 = touchManager.getPoint(0);
				Vector2D p1prev = touchManager.getPreviousPoint(0);
				Vector2D p2 = touchManager.getPoint(1);
				Vector2D p2prev = touchManager.getPreviousPoint(1);

				Vector2D v1 = touchManager.getVector(0, 1);
				Vector2D v2 = touchManager.getPreviousVector(0, 1);

				float currentDistance = v1.getLength();
				float previousDistance = v2.getLength();

				if (previousDistance != 0) {
					// The scale changes by the ratio of finger distances, so fingers moving from
					// 200 to 300 pixels apart multiply the scale by 1.5.
					scale = scale * (currentDistance / previousDistance);
					checkScale();
				}

				result = true;
			}

			invalidate();
		} catch (Throwable ex) {
		}
		return result;
	}

	private void checkScale() {
		if (scale > MAX_SCALE)
			scale = MAX_SCALE;
		else if (scale < MIN_SCALE)
			scale = MIN_SCALE;
	}

	private void checkPosition(Vector2D pPosition) {
		float centreX = display.getWidth() / 2;
		float centreY = display.getHeight() / 2;

		// For an image wider than the display this is negative: a display 1080 wide and a
		// 2000-wide scaled image give -460, so x is limited to between -460 and 460.
		float maxValueX = centreX - (scale * width) / 2;
		float maxValueY = centreY - (scale * height) / 2;

		if (pPosition.getX() > -1 * maxValueX)
			pPosition.set(-1 * maxValueX, pPosition.getY());

		if (pPosition.getX() < maxValueX)
			pPosition.set(maxValueX, pPosition.getY());

		// A short image is held within the band between the positive and negative half of the
		// spare height, with the checks in the reverse order.
		if (height * scale > display.getHeight()) {
			if (pPosition.getY() > -1 * maxValueY)
				pPosition.set(pPosition.getX(), -1 * maxValueY);

			if (pPosition.getY() < maxValueY)
				pPosition.set(pPosition.getX(), maxValueY);
		} else {
			if (pPosition.getY() > maxValueY)
				pPosition.set(pPosition.getX(), maxValueY);

			if (pPosition.getY() < -1 * maxValueY)
				pPosition.set(pPosition.getX(), -1 * maxValueY);
		}
	}

	/**
	 * After this, onDraw shows the failure text, and fitSize or setImageBitmap must not be called
	 * until a new bitmap is supplied.
	 */
	public void freeMemory() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}
}
