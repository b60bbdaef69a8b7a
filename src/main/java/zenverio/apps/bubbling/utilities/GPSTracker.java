/*
 * Reads the last known location once, in the constructor, preferring GPS and falling back to the
 * network provider; the getters only return the stored values. canGetLocation reports whether a
 * provider is enabled, not whether a fix was found, so it can be true while both coordinates are
 * 0.0.
 */
package zenverio.apps.bubbling.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Ultima posicion conocida, del GPS o si no de la red. 0.0 cuando no hay posicion.
 */
public class GPSTracker {
	private boolean puedeLocalizar = false;
	private double latitud = 0.0;
	private double longitud = 0.0;

	public GPSTracker(Context c) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean red = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		puedeLocalizar = gps || red;
		// A missing location permission is swallowed here, which leaves both coordinates at 0.0.
		try {
			Location loc = gps ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			if (loc == null && red) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc != null) {
				latitud = loc.getLatitude();
				longitud = loc.getLongitude();
			}
		} catch (SecurityException e) {
		}
	}

	public boolean canGetLocation() {
		return puedeLocalizar;
	}

	public double getLatitude() {
		return latitud;
	}

	public double getLongitude() {
		return longitud;
	}
}
