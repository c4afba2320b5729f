package com.lornelix.utils;

import android.view.MotionEvent;

import com.lornelix.models.Vector2D;

/**
 * Keeps the current and the previous position of up to maxNumberOfTouchPoints fingers, indexed
 * by pointer index. A finger that lands gets a previous position equal to its current one, so its
 * first move delta is zero.
 */
public class TouchManager {
	private final int maxNumberOfTouchPoints;
	private final Vector2D[] points;
	private final Vector2D[] previousPoints;

	public TouchManager(int maxNumberOfTouchPoints) {
		this.maxNumberOfTouchPoints = maxNumberOfTouchPoints;
		points = new Vector2D[maxNumberOfTouchPoints];
		previousPoints = new Vector2D[maxNumberOfTouchPoints];
	}

	private boolean isPressed(int index) {
		return points[index] != null;
	}

	/**
	 * The number of fingers down, at most maxNumberOfTouchPoints.
	 */
	public int getPressCount() {
		int count = 0;
		for (Vector2D point : points) {
			if (point != null)
				count++;
		}
		return count;
	}

	public Vector2D moveDelta(int index) {
		if (isPressed(index)) {
			Vector2D previous = previousPoints[index] != null ? previousPoints[index] : points[index];
			return Vector2D.subtract(points[index], previous);
		}
		return new Vector2D(0, 0);
	}

	public Vector2D getPoint(int index) {
		return points[index] != null ? points[index] : new Vector2D(0, 0);
	}

	public Vector2D getPreviousPoint(int index) {
		return previousPoints[index] != null ? previousPoints[index] : getPoint(index);
	}

	/**
	 * From finger a to finger b: point(b) - point(a).
	 */
	public Vector2D getVector(int indexA, int indexB) {
		return Vector2D.subtract(getPoint(indexB), getPoint(indexA));
	}

	public Vector2D getPreviousVector(int indexA, int indexB) {
		return Vector2D.subtract(getPreviousPoint(indexB), getPreviousPoint(indexA));
	}

	public void update(MotionEvent event) {
		int actionCode = event.getActionMasked();

		if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < maxNumberOfTouchPoints; i++) {
				points[i] = null;
				previousPoints[i] = null;
			}
		} else if (actionCode == MotionEvent.ACTION_POINTER_UP) {
			// The lifted finger leaves; the ones after it move down one index, as in the event.
			// Their previous positions restart, so no jump follows.
			int up = event.getActionIndex();
			for (int i = 0; i < maxNumberOfTouchPoints; i++) {
				int source = i < up ? i : i + 1;
				if (source < event.getPointerCount() && source != up) {
					points[i] = new Vector2D(event.getX(source), event.getY(source));
				} else {
					points[i] = null;
				}
				previousPoints[i] = points[i];
			}
		} else {
			for (int i = 0; i < maxNumberOfTouchPoints; i++) {
				if (i < event.getPointerCount()) {
					Vector2D current = new Vector2D(event.getX(i), event.getY(i));
					boolean landed = points[i] == null || actionCode == MotionEvent.ACTION_DOWN
							|| (actionCode == MotionEvent.ACTION_POINTER_DOWN && i >= event.getActionIndex());
					previousPoints[i] = landed ? current : points[i];
					points[i] = current;
				} else {
					points[i] = null;
					previousPoints[i] = null;
				}
			}
		}
	}
}
