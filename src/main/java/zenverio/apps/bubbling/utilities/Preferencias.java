/*
 * Stores the login and the password in one private SharedPreferences file, and each getter returns
 * an empty string when nothing was saved. The setters use commit, which writes synchronously
 * before returning, so a read right afterwards sees the new value.
 */
package zenverio.apps.bubbling.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Login y contraseña guardados para el acceso automatico.
 */
public class Preferencias {
	private static final String FICHERO = "Preferencias";
	private static final String LOGIN = "login";
	private static final String PASSWORD = "password";

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(FICHERO, Context.MODE_PRIVATE);
	}

	public static String getUserLogin(Context c) {
		return prefs(c).getString(LOGIN, "");
	}

	public static void setUserLoginId(Context c, String login) {
		prefs(c).edit().putString(LOGIN, login).commit();
	}

	public static String getPassword(Context c) {
		return prefs(c).getString(PASSWORD, "");
	}

	public static void setPassword(Context c, String password) {
		prefs(c).edit().putString(PASSWORD, password).commit();
	}
}
