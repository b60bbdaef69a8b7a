package lanzador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import servicio.ServidorBubbling;
import zenverio.apps.bubbling.R;
import zenverio.apps.bubbling.webServices.DataManager;

/**
 * Lanzador de la aplicacion bajo Robolectric, que hace aqui de telefono (no es una prueba):
 * arranca el servicio web de stubs/, abre la actividad del lanzador del manifiesto con el proxy
 * de la JVM apuntando a el y una posicion GPS, sigue cada actividad que se abre, muestra la
 * pantalla final con sus textos y guarda una captura en target/pantalla.png.
 * Propiedades: lanzador.lat, lanzador.lon, lanzador.login, lanzador.password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Lanzador {
	private final List<ActivityController<? extends Activity>> abiertas = new ArrayList<>();

	@Test
	public void lanza() throws Exception {
		ServidorBubbling servidor = ServidorBubbling.iniciar(0);
		try {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(servidor.getPuerto()));
			Application app = RuntimeEnvironment.getApplication();
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "telefono-robolectric");

			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(Double.parseDouble(System.getProperty("lanzador.lat", "43.3614")));
			loc.setLongitude(Double.parseDouble(System.getProperty("lanzador.lon", "-5.8494")));
			loc.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);

			String login = System.getProperty("lanzador.login", "");
			String password = System.getProperty("lanzador.password", "");
			if (!login.isEmpty()) {
				// el servidor empieza vacio: la cuenta se da de alta como lo hace la app
				new DataManager().registroUsuario(login, password, login, null, login + "@correo.es", "", null, null, "android");
			}

			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity actual = abre(intent);
			boolean escrito = false;
			while (true) {
				corre(3000);
				Intent siguiente = shadowOf(actual).getNextStartedActivity();
				if (siguiente != null && siguiente.getComponent() != null) {
					actual = abre(siguiente);
					continue;
				}
				if (!escrito && !login.isEmpty() && actual.findViewById(R.id.buttonEntrar) != null) {
					escrito = true;
					((EditText) actual.findViewById(R.id.editTextNick)).setText(login);
					((EditText) actual.findViewById(R.id.editTextPassword)).setText(password);
					actual.findViewById(R.id.buttonEntrar).performClick();
					continue;
				}
				break;
			}
			describe(actual);
		} finally {
			for (ActivityController<? extends Activity> c : abiertas) {
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException e) {
				}
			}
			servidor.detener();
		}
	}

	private Activity abre(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, intent).setup();
		abiertas.add(c);
		return c.get();
	}

	// deja correr el telefono: el reloj de la app y las tareas en segundo plano
	private static void corre(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void describe(Activity a) throws Exception {
		System.out.println("Actividad: " + a.getClass().getSimpleName());
		View contenedor = a.findViewById(R.id.frameLayoutContainer);
		if (contenedor != null) {
			android.app.Fragment f = a.getFragmentManager().findFragmentById(R.id.frameLayoutContainer);
			System.out.println("Fragmento: " + (f == null ? "ninguno" : f.getClass().getSimpleName()));
		}
		if (a.getActionBar() != null && a.getActionBar().getTitle() != null && a.getActionBar().getTitle().length() > 0)
			System.out.println("Barra: " + a.getActionBar().getTitle());
		View raiz = a.getWindow().getDecorView();
		textos(raiz);
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("Aviso: " + ShadowToast.getTextOfLatestToast());

		int ancho = raiz.getWidth() > 0 ? raiz.getWidth() : 480;
		int alto = raiz.getHeight() > 0 ? raiz.getHeight() : 800;
		Bitmap captura = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(captura));
		File png = new File("target/pantalla.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			captura.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Captura: " + png.getAbsolutePath());
	}

	private static void textos(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence texto = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (texto != null && texto.length() > 0) System.out.println("  " + v.getClass().getSimpleName() + ": " + texto);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) textos(g.getChildAt(i));
		}
	}
}
