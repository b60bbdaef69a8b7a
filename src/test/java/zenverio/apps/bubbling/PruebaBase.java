package zenverio.apps.bubbling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import servicio.ServidorBubbling;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.ListaBurbujas;
import zenverio.apps.bubbling.clases.MensajesPendientes;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.webServices.DataManager;
import zenverio.apps.bubbling.webServices.DrawableManager;

/**
 * Base de las pruebas: el servicio web de stubs/ en este proceso, la aplicacion apuntada a el con
 * el proxy de la JVM, el estado global limpio y las tareas en segundo plano ejecutadas en orden.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {
	static ServidorBubbling servidor;
	private static final AtomicInteger contador = new AtomicInteger();
	protected final DataManager ws = new DataManager();
	// cada prueba en su zona, a mas de 5 km de las demas
	protected double lat, lon;

	@BeforeClass
	public static void arrancaServidor() {
		if (servidor == null) servidor = ServidorBubbling.iniciar(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.getPuerto()));
		System.setProperty("http.nonProxyHosts", "");
	}

	@Before
	public void limpiaEstado() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		servidorResponde(true);
		Global.currentUser = null;
		Global.currentBurbuja = null;
		Global.burbujas = new ListaBurbujas();
		Global.chats = new ArrayList<>();
		Global.mensajesPendientes = new MensajesPendientes();
		Global.drawableManager = new DrawableManager();
		Global.fechaActualizacionGPS = null;
		Global.serviceAlarm = true;
		Global.serviceParado = false;
		int n = contador.incrementAndGet();
		lat = 10 + n * 0.2;
		lon = -3.0;
		posicion(lat, lon);
	}

	protected String nick(String base) {
		return base + contador.get();
	}

	protected String registra(String nick) {
		return Global.parseValor(ws.registroUsuario(nick, "secreto1", "Nombre " + nick, null, nick + "@correo.es", "", null, null, "android"));
	}

	// entra como el usuario en el servidor y lo deja en Global.currentUser, en la posicion actual
	protected Usuario entra(String nick) {
		SoapObject obj = ws.loginAuth(nick, "secreto1", null, "", "android");
		Usuario u = new Usuario();
		u.parseLogin(obj);
		u.latitud = String.valueOf(lat);
		u.longitud = String.valueOf(lon);
		Global.currentUser = u;
		ws.obtenerBurbujasCercanas(u.identificador, u.latitud, u.longitud);
		return u;
	}

	protected static Context contexto() {
		return RuntimeEnvironment.getApplication();
	}

	protected void posicion(double la, double lo) {
		LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(la);
		loc.setLongitude(lo);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(loc);
	}

	// el servidor deja de contestar (false) o vuelve a hacerlo (true)
	protected static void servidorResponde(boolean si) {
		System.setProperty("http.proxyPort", si ? String.valueOf(servidor.getPuerto()) : "1");
	}

	private static NetworkInfo red;

	// el telefono pierde la conexion (false) o la recupera (true)
	protected static void conexion(boolean hay) {
		ConnectivityManager cm = (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!hay) red = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(hay ? red : null);
	}

	protected static void espera() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// espera a las descargas de imagenes, que van en hilos propios
	protected static void esperaHilos(long ms) throws InterruptedException {
		long fin = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < fin) {
			Thread.sleep(50);
			espera();
		}
	}

	protected TabPrincipalActivity pestanas() {
		TabPrincipalActivity a = Robolectric.buildActivity(TabPrincipalActivity.class).setup().get();
		// el sondeo se lanza a mano en las pruebas
		a.timerPendientes.cancel();
		espera();
		return a;
	}

	protected static void escribe(View raiz, int id, String texto) {
		((EditText) raiz.findViewById(id)).setText(texto);
	}

	protected static String ultimoToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String mensajeDialogo() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	protected static void aceptaDialogo() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		espera();
	}

	protected static Class<?> siguienteActividad(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : (i.getComponent() == null ? null : classOf(i.getComponent().getClassName()));
	}

	private static Class<?> classOf(String nombre) {
		try {
			return Class.forName(nombre);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// otro usuario, sin tocar Global.currentUser, crea una burbuja; devuelve su id
	protected String burbujaDeOtro(String nombre, double la, double lo, int radio) {
		String otro = nick("otro") + nombre;
		registra(otro);
		Usuario u = new Usuario();
		u.parseLogin(ws.loginAuth(otro, "secreto1", null, "", "android"));
		return Global.parseValor(ws.crearBurbuja(u.identificador, String.valueOf(la), String.valueOf(lo), String.valueOf(radio), nombre, null));
	}

	protected static android.app.Fragment fragmentoActual(android.app.Activity a) {
		espera();
		a.getFragmentManager().executePendingTransactions();
		return a.getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
	}

	// el servidor tiene al usuario entre los miembros de la burbuja
	protected boolean esMiembro(String idUsuario, String idBurbuja) {
		java.util.List<Usuario> l = new ArrayList<>();
		Global.parseUsuariosLista(ws.obtenerUsuariosBurbuja(idBurbuja), l);
		for (Usuario u : l)
			if (u.identificador.equals(idUsuario)) return true;
		return false;
	}

	// los textos de los msg de una respuesta (getChatBurbuja, getChatPrivado)
	protected static java.util.List<String> textos(SoapObject r) {
		java.util.List<String> l = new ArrayList<>();
		for (int i = 0; r != null && i < r.getPropertyCount(); i++) {
			org.ksoap2.serialization.PropertyInfo p = new org.ksoap2.serialization.PropertyInfo();
			r.getPropertyInfo(i, p);
			if ("msg".equalsIgnoreCase(p.getName())) l.add(r.getProperty(i).toString());
		}
		return l;
	}

	// el creador hace una burbuja de 200 m en la posicion de la prueba
	protected Burbuja creaBurbuja(Usuario creador, String nombre) {
		Burbuja b = new Burbuja();
		b.nombre = nombre;
		b.identificador = Global.parseValor(ws.crearBurbuja(creador.identificador, "" + lat, "" + lon, "200", nombre, ""));
		return b;
	}

	// otro usuario, en la posicion de la prueba, entra en la burbuja
	protected void uneAqui(String idOtro, Burbuja b) {
		ws.obtenerBurbujasCercanas(idOtro, "" + lat, "" + lon);
		ws.unirseABurbuja(idOtro, b.identificador);
	}
}
