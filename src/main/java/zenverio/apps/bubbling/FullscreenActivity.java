/*
 * Splash screen that starts a timer and, if stored credentials exist, signs in in the background.
 * Whichever of the two finishes first decides the next screen. TabPrincipalActivity opens when the
 * login succeeds before the 2-second timer fires; LoginActivity opens when the login fails first,
 * or when the timer fires before the login has succeeded. Before logging in it needs a GCM
 * registration id. A stored id is reused only if it was saved under the current versionCode;
 * otherwise the device registers in the background and starts the login afterwards. The flags
 * tiempo, loginExito and lanzadaActivity are read and written only on the UI thread.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.Preferencias;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;

public class FullscreenActivity extends Activity {

	private GoogleCloudMessaging gcm;
	Context contexto;
    private String login;
    private String pass;
	private String regid;
	/**
	 * Non-null while a login runs; attemptLogin refuses to start a second one until onPostExecute
	 * or onCancelled clears it.
	 */
	private UserLoginTask mAuthTask = null;
	/**
	 * Set when the timer fires. After that, a login result that arrives late starts no activity.
	 */
	Boolean tiempo = false;
	Boolean loginExito = false;
	/**
	 * Guards against launching twice: only the first of lanzaLogin or loginOK starts an activity
	 * and finishes this one.
	 */
	Boolean lanzadaActivity = false;
	
	Handler mHideHandler = null;
	Runnable mHideRunnable = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_fullscreen);
		
		Global.drawableManager.deleteCache();
		
		// Get Data
	    login = Preferencias.getUserLogin(this);
	    pass = Preferencias.getPassword(this);
	    
	    contexto = this;
	    
		// A null or empty login starts nothing here, so the timer later sends the user to
		// LoginActivity.
		if (login != null) {
			if (!login.equalsIgnoreCase("")) {
				// ¿Existe acceso a Servicios de Google Play?
				if (chequearPlayServices()) {
					gcm = GoogleCloudMessaging.getInstance(this);
					regid = obtenerIdentificadorDeRegistroAlmacenado();
					// Empty means no stored id, or one saved under another version.
					// registroEnSegundoPlano then starts the login itself once registration ends.
					if (regid.isEmpty()) {
						registroEnSegundoPlano();
					} else {
						attemptLogin();
					}
				} else {
					Log.i("Login", "No valid Google Play Services APK found.");
					// Without Play Services the login still runs, with regid still null as the
					// device key.
					attemptLogin();
				}
			}
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The flags and the timer are reset on every resume, so each return to the splash gets a
		// fresh 2-second window.
		tiempo = false;
		loginExito = false;
		lanzadaActivity = false;
		
		mHideHandler = new Handler();
		mHideRunnable = new Runnable() {
			@Override
			public void run() {
				tiempo = true;
				if (!loginExito) {
					lanzaLogin();
				} else {
					loginOK();
				}
			}
		};	
		
		delayedHide(2000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// the splash's timer is posted again by onResume
		mHideHandler.removeCallbacks(mHideRunnable);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			return false;
		}
	};	

	private void delayedHide(int delayMillis) {
		// Removing the pending run first keeps at most one timer queued.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	public void lanzaLogin() {
		
		if (!lanzadaActivity) {
			lanzadaActivity = true;
			Intent appActivity = new Intent(this,  LoginActivity.class);
			startActivity(appActivity);
			// finish() takes the splash off the back stack, so Back from the next screen does not
			// return here.
			finish();
		}
	}
	
	public void attemptLogin() {
		
		if (mAuthTask != null) {
			return;
		}
		mAuthTask = new UserLoginTask();
		mAuthTask.execute((Void) null);
	}
	
	public void loginOK() {
		
		if (!lanzadaActivity) {
			lanzadaActivity = true;				
			Intent appActivity = new Intent(this,  TabPrincipalActivity.class);
			startActivity(appActivity);
			finish();
		}
    }
	
	// Google Play Services ------------------------------------------------------------------------------

	/**
	 * Chequeo del dispositivo para ver si soporta Google Play Services.
	 * Si todo ok, devuelve true
	 */

	private boolean chequearPlayServices() {
		int resultado = GooglePlayServicesUtil.isGooglePlayServicesAvailable(contexto);
		// A recoverable error shows the Play Services dialog with request code 9000, and an
		// unrecoverable one finishes the activity. Both return false.
		if (resultado != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultado)) {
				GooglePlayServicesUtil.getErrorDialog(resultado, this,
						9000).show();
			} else {
				Log.i("login", "Dispositivo no soportado.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Obtiene el ID de registro desde Shared Preferences.
	 */

	private String obtenerIdentificadorDeRegistroAlmacenado() {
		final SharedPreferences prefs = getPreferenciasCompartidas();
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("login", "Registration not found.");
			return "";
		}
		// Si la versión de la aplicación ha cambiado, se descarta el ID almacenado
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getVersionDeLaAplicacion();
		if (registeredVersion != currentVersion) {
			Log.i("login", "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	/**
	 * Obtiene el objeto Shared Preferences donde se guarda el registro.
	 *
	 *  @return Shared preferences
	 */
	
	private SharedPreferences getPreferenciasCompartidas() {
		// The preferences file is named after LoginActivity's simple class name.
		return getSharedPreferences(LoginActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	private int getVersionDeLaAplicacion() {
		try {
			PackageInfo packageInfo = contexto.getPackageManager()
					.getPackageInfo(contexto.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A lookup failure for the app's own package is rethrown unchecked and ends the
			// caller.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Registra la aplicacion en GCM Servers de manera asincrona.
	 * 
	 * Almacena el identificador de registro y la versión de aplicacion en 
	 * preferencias compartidas y después intenta el login.
	 */

	private void registroEnSegundoPlano() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected String doInBackground(Object... params) {
				String msg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(contexto);
					}
					
					regid = gcm.register("YOUR_GCM_SENDER_ID");
					msg = "Dispositivo registrado, registration ID=" + regid;

					Log.i("login", msg);

					// Por último, actualiza cualquier registro almacenado
					almacenarElIdentificadorDeRegistro(regid);

				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
					ex.printStackTrace();
				}
				
				return msg;
			}

			@Override
			protected void onPostExecute(Object msg) {
				Log.i("login", msg.toString());
				// the login task is started on the UI thread, once the registration is done
		        if (login != null) {
		        	if (!login.equalsIgnoreCase("")) {
		        		attemptLogin();
		        	}
		        }
			}
			
		}.execute(this, null, null);
		
	}
	
	/**
	 * Almacena el identificador de registro y la versión de aplicacion en 
	 * preferencias compartidas.
	 *
	 * @param regid identificador de registro
	 */
	
	private void almacenarElIdentificadorDeRegistro(String regid) {
		final SharedPreferences prefs = getPreferenciasCompartidas();
		int appVersion = getVersionDeLaAplicacion();
		Log.i("login", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regid);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}
	
	// Login Task ----------------------------------------------------------------------------------------
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Separate from the returned Boolean. The return value only says that a response arrived,
		 * while logueado says that the response carried a user id.
		 */
		boolean logueado;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			logueado = false;
			DataManager ws = new DataManager();
			// The secure ANDROID_ID, the GCM key and the platform name "android" are sent along
			// with the credentials.
			String iddispositivo = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			String keyDispositivo = regid;
			SoapObject obj = ws.loginAuth(login, pass, iddispositivo, keyDispositivo, "android");

			Usuario user = new Usuario();
			if (obj != null) {
				user.parseLogin(obj);
				// Global.currentUser is replaced whenever a response arrives, even when it has no
				// identificador and the login counts as failed.
				Global.currentUser = user;
				if (user != null) {
					if (user.identificador != null) { 
						logueado = true;
					}				
				}
				return true;
			} else {
				logueado = false;
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			
			// Cleared first, so attemptLogin can start a new task after this one.
			mAuthTask = null;
			
			// Only acts while the timer has not fired. Success before the timer opens the main
			// screen at once, and failure before it opens LoginActivity at once.
			if (logueado) {
				loginExito = true;
				if (!tiempo) {
					loginOK();
				}
			} else {
				if (!tiempo) {
					lanzaLogin();
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}

}
