/*
 * Started service that makes one position update per start. It stops at once if tracking is paused
 * or no user is logged in. Otherwise it copies the last known location into Global.currentUser and
 * runs EnviarPosicionTask, which sends the user id and coordinates with obtenerBurbujasCercanas
 * and replaces Global.burbujas with the reply. The task then stamps the update time, increments
 * current and stops the service.
 */
package zenverio.apps.bubbling.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.Calendar;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.utilities.GPSTracker;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;

/**
 * Seguimiento GPS: cada ejecucion lee la posicion, la envia al servicio web con
 * obtenerBurbujasCercanas y se para.
 */
public class ServiceGPS extends Service {
	// ejecuciones desde el ultimo arranque
	public static int current = 0;
	// segundos entre alarmas
	public static int tiempo = 30;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Global.serviceParado || Global.currentUser == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		GPSTracker gps = new GPSTracker(this);
		// With no provider enabled, the previous coordinates stay and are sent again; an enabled
		// provider with no fix sends 0.0, 0.0.
		if (gps.canGetLocation()) {
			Global.currentUser.latitud = String.valueOf(gps.getLatitude());
			Global.currentUser.longitud = String.valueOf(gps.getLongitude());
		}
		new EnviarPosicionTask().execute();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	class EnviarPosicionTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			DataManager ws = new DataManager();
			SoapObject obj = ws.obtenerBurbujasCercanas(Global.currentUser.identificador, Global.currentUser.latitud, Global.currentUser.longitud);
			// The list is cleared even when the call fails, so a failed request leaves no nearby
			// bubbles.
			Global.burbujas.clear();
			if (obj != null) Global.burbujas.parseBurbujas(obj);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// This runs after failed calls too, because doInBackground returns true in every case.
			Global.fechaActualizacionGPS = Calendar.getInstance();
			current++;
			stopSelf();
		}
	}
}
