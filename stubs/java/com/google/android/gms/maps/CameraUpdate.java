// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a change of the
// camera's target and/or zoom, made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;	// null: keep the current target
	private final Float zoom;	// null: keep the current zoom
	private final float zoomBy;

	CameraUpdate(LatLng target, Float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition applyTo(CameraPosition current) {
		LatLng t = target != null ? target : current.target;
		float z = (zoom != null ? zoom.floatValue() : current.zoom) + zoomBy;
		return new CameraPosition.Builder().target(t).zoom(z).build();
	}
}
