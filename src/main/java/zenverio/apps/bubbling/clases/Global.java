package zenverio.apps.bubbling.clases;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import zenverio.apps.bubbling.R;
import zenverio.apps.bubbling.webServices.DrawableManager;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

/**
 * Estado compartido de la aplicacion y utilidades comunes.
 */
public class Global {
	public static Usuario currentUser;
	public static Burbuja currentBurbuja;
	public static ListaBurbujas burbujas = new ListaBurbujas();
	public static List<ChatPrivado> chats = new ArrayList<ChatPrivado>();
	public static List<Usuario> usuarios = new ArrayList<Usuario>();
	public static MensajesPendientes mensajesPendientes = new MensajesPendientes();
	public static DrawableManager drawableManager = new DrawableManager();
	// null hasta la primera ejecucion del servicio GPS
	public static Calendar fechaActualizacionGPS;
	public static boolean serviceAlarm = true;
	public static boolean serviceParado = false;

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	// valor de la respuesta; "" si no hay respuesta o no trae valor
	public static String parseValor(SoapObject root) {
		if (root == null || !root.hasProperty("valor")) return "";
		return root.getProperty("valor").toString();
	}

	// un Usuario por cada elemento "usuario" de la respuesta
	public static void parseUsuariosLista(SoapObject root, List<Usuario> lista) {
		for (int i = 0; i < root.getPropertyCount(); i++) {
			PropertyInfo prop = new PropertyInfo();
			root.getPropertyInfo(i, prop);
			if (prop.getName().equalsIgnoreCase("usuario") && root.getProperty(i) instanceof SoapObject) {
				Usuario u = new Usuario();
				u.parseUsuario((SoapObject) root.getProperty(i));
				u.tipo = "usuarioBurbuja";
				lista.add(u);
			}
		}
	}

	public static boolean isNetworkConnected(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// dialogo si el usuario ha pulsado algo, aviso breve si es trabajo de fondo
	public static void muestraNoConexion(Context c, boolean dialogo) {
		String msj = c.getResources().getString(R.string.no_conexion);
		if (dialogo) {
			new AlertDialog.Builder(c).setMessage(msj).setPositiveButton("Aceptar", null).show();
		} else {
			Toast.makeText(c, msj, Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
