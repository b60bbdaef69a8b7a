// Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions: centre and
// radius (metres) of a circle, read back by GoogleMap.addCircle.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	private LatLng center;
	private double radius;

	public CircleOptions() {
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}
}
