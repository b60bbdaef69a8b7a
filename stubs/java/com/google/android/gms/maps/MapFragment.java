// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment: a grey placeholder
// view and the one GoogleMap that keeps what the app puts on it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View placeholder = new View(inflater.getContext());
		placeholder.setBackgroundColor(0xFFE0E0E0);
		return placeholder;
	}

	public GoogleMap getMap() {
		return map;
	}
}
