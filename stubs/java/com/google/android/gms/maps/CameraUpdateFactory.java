// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory: the camera
// changes that the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** New target, same zoom. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null, 0f);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, Float.valueOf(zoom), 0f);
	}

	/** Same target, zoom + 1. */
	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, null, 1f);
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition.target, Float.valueOf(cameraPosition.zoom), 0f);
	}
}
