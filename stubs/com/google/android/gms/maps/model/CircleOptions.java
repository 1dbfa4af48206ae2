// Stand-in for Google Play services (absent here): only the members the app calls.
package com.google.android.gms.maps.model;

/** A circle to draw on the map. */
public final class CircleOptions {
	private LatLng center;
	private double radius;
	private float strokeWidth = 10f;
	private int fillColor;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public CircleOptions fillColor(int color) {
		this.fillColor = color;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
