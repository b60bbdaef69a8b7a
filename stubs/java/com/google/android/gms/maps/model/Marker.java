// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: a marker kept by the
// stand-in GoogleMap (identity equality, so it works as a map key).
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private final boolean draggable;

	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.draggable = options.isDraggable();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
