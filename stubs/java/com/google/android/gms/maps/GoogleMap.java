// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: draws nothing, but keeps
// its markers, circles, camera and listeners where a run can read them.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnMarkerDragListener onMarkerDragListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	/** Removes every marker and circle; camera and listeners stay. */
	public void clear() {
		markers.clear();
		circles.clear();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
	}

	/** Applied at once, as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		camera = update.applyTo(camera);
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	// --- state for a run to read ---------------------------------------------------------------

	/** The markers now on the map, in the order added (a copy). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** The circles now on the map, in the order added (a copy). */
	public List<Circle> getCircles() {
		return Collections.unmodifiableList(new ArrayList<Circle>(circles));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	public OnMarkerDragListener getOnMarkerDragListener() {
		return onMarkerDragListener;
	}
}
