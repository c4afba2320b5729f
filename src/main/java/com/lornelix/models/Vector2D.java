package com.lornelix.models;

/**
 * A mutable 2D vector of floats: set and add change this vector.
 */
public class Vector2D {
	private float x;
	private float y;

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void add(Vector2D other) {
		x += other.x;
		y += other.y;
	}

	/**
	 * A new vector a - b, for example (5,5) - (2,1) gives (3,4).
	 */
	public static Vector2D subtract(Vector2D a, Vector2D b) {
		return new Vector2D(a.x - b.x, a.y - b.y);
	}

	public float getLength() {
		return (float) Math.sqrt(x * x + y * y);
	}
}
