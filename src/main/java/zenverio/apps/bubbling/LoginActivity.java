/*
 * Login screen. It checks that the trimmed nick and the password are filled in and that a network
 * is available, then runs UserLoginTask in the background, which calls loginAuth with the device
 * id and the saved registration key. On success the task sets Global.currentUser, saves both
 * credentials in Preferencias, opens TabPrincipalActivity and closes this screen. On failure it
 * shows a toast. mAuthTask is non-null exactly while a request is running, and the registro button
 * moves to RegistroUsuarioActivity instead.
 */
package zenverio.apps.bubbling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.Preferencias;
import zenverio.apps.bubbling.webServices.DataManager;

import org.ksoap2.serialization.SoapObject;

/**
 * Pantalla de acceso: login y contraseña, entrar o ir al registro.
 */
public class LoginActivity extends Activity {

	EditText loginET;
	EditText passwordET;
	/**
	 * Acts as the in-flight guard: attemptLogin returns at once while it is set, so repeated taps
	 * on Entrar start only one request.
	 */
	private UserLoginTask mAuthTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		loginET = (EditText) findViewById(R.id.editTextNick);
		passwordET = (EditText) findViewById(R.id.editTextPassword);

		findViewById(R.id.buttonEntrar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attemptLogin();
			}
		});
		findViewById(R.id.buttonRegistro).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegistroUsuarioActivity.class));
				finish();
			}
		});
	}

	public void attemptLogin() {
		if (mAuthTask != null) {
			return;
		}
		// Only the login is trimmed, so a nick of spaces counts as empty while the password is
		// sent exactly as typed.
		String login = loginET.getText().toString().trim();
		String pass = passwordET.getText().toString();
		if (login.equals("") || pass.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.login_vacio), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!Global.isNetworkConnected(this)) {
			Global.muestraNoConexion(this, true);
			return;
		}
		mAuthTask = new UserLoginTask();
		mAuthTask.login = login;
		mAuthTask.pass = pass;
		mAuthTask.execute((Void) null);
	}

	// Mismo acceso que FullscreenActivity: id del dispositivo y el id de GCM guardado
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		String login;
		String pass;

		@Override
		protected Boolean doInBackground(Void... params) {
			DataManager ws = new DataManager();
			String iddispositivo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// The key is read from the preferences file named after this class, the same one the
			// start-up screen fills when registering the device.
			String keyDispositivo = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE).getString("registration_id", "");
			SoapObject obj = ws.loginAuth(login, pass, iddispositivo, keyDispositivo, "android");
			if (obj == null) return false;
			Usuario user = new Usuario();
			user.parseLogin(obj);
			// A reply that parses without an identifier counts as a rejected login, and
			// Global.currentUser keeps its previous value.
			if (user.identificador == null) return false;
			Global.currentUser = user;
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before anything else so that, after a failure, the user can tap Entrar
			// again.
			mAuthTask = null;
			if (success) {
				// Credentials are stored only after a successful login, so a wrong password leaves
				// any saved ones untouched.
				Preferencias.setUserLoginId(LoginActivity.this, login);
				Preferencias.setPassword(LoginActivity.this, pass);
				startActivity(new Intent(LoginActivity.this, TabPrincipalActivity.class));
				finish();
			} else {
				Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_incorrecto), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
		}
	}
}
