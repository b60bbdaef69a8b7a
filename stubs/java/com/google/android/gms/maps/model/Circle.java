// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a circle kept by the
// stand-in GoogleMap, with its centre, radius and colours.
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;
	private int fillColor = 0x00000000;
	private int strokeColor = 0xFF000000;
	private float strokeWidth = 10f;

	public Circle(CircleOptions options) {
		this.center = options.getCenter();
		this.radius = options.getRadius();
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getStrokeColor() {
		return strokeColor;
	}
}
