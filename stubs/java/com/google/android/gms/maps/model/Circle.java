// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle: a circle kept by the
// stand-in GoogleMap, with its centre and radius; the colours set on it are not drawn.
package com.google.android.gms.maps.model;

public final class Circle {
	private final LatLng center;
	private final double radius;

	public Circle(CircleOptions options) {
		this.center = options.getCenter();
		this.radius = options.getRadius();
	}

	public void setFillColor(int color) {
	}

	public void setStrokeColor(int color) {
	}

	public void setStrokeWidth(float width) {
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
