/*
 * Tests CrearBurbujaFragment, opened from the map tab. The seek bar sets the radius of the drawn
 * circle, and the draggable marker moves its center, which is kept within that radius of the
 * user's position. The create button checks the name and creates the bubble on the server before
 * returning to MapaFragment. abreCrear stores the activity in a for later assertions, and
 * enServidor reads back the bubbles near lat/lon to find one by name.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.provider.MediaStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.ListaBurbujas;
import zenverio.apps.bubbling.clases.Usuario;

/** Crear una burbuja desde el mapa. */
public class CrearBurbujaTest extends PruebaBase {
	/**
	 * Set by abreCrear, or directly by the test, before any assertion uses it.
	 */
	TabPrincipalActivity a;

	private CrearBurbujaFragment abreCrear() {
		String n = nick("leo");
		registra(n);
		entra(n);
		a = pestanas();
		a.mapa();
		fragmentoActual(a);
		a.crearBurbuja();
		return (CrearBurbujaFragment) fragmentoActual(a);
	}

	private Burbuja enServidor(String nombre) {
		ListaBurbujas l = new ListaBurbujas();
		// Parses the bubbles near the test position and returns the one with that name, or null if
		// none matches.
		l.parseBurbujas(ws.obtenerBurbujasCercanas(Global.currentUser.identificador, String.valueOf(lat), String.valueOf(lon)));
		for (Burbuja b : l.lista)
			if (nombre.equals(b.nombre)) return b;
		return null;
	}

	// suelta el marcador arrastrable de la burbuja en p
	private static void arrastra(CrearBurbujaFragment c, LatLng p) {
		// Moves the first draggable marker and fires onMarkerDragEnd as a drag release would; any
		// other markers are left alone.
		GoogleMap mapa = c.mapa;
		for (Marker m : mapa.getMarkers())
			if (m.isDraggable()) {
				m.setPosition(p);
				mapa.getOnMarkerDragListener().onMarkerDragEnd(m);
				return;
			}
	}

	private static LatLng centro(CrearBurbujaFragment c) {
		// The first circle on the map is the bubble's area, so its center is the bubble position.
		return c.mapa.getCircles().get(0).getCenter();
	}

	@Test
	public void creaLaBurbujaArrastradaEnElServidorYVuelveAlMapa() {
		CrearBurbujaFragment c = abreCrear();
		escribe(c.getView(), R.id.editTextNombreBurbuja, "Fea");
		// The radius follows 100 + progress: 150 gives 250 m, 0 gives 100 m and 400 gives 500 m.
		c.seekBarRadio.setProgress(150);
		c.actualizaRadio();
		// 0.0018 degrees of latitude is about 200 m north, inside the 250 m radius, so the center
		// follows the marker.
		arrastra(c, new LatLng(lat + 0.0018, lon));
		assertEquals(250, c.mapa.getCircles().get(0).getRadius(), 1e-6);
		assertEquals(lat + 0.0018, centro(c).latitude, 1e-5);

		c.getView().findViewById(R.id.buttonCrearBurbuja).performClick();
		MapaFragment m = (MapaFragment) fragmentoActual(a);

		Burbuja b = enServidor("Fea");
		assertNotNull(b);
		assertEquals(250, Double.parseDouble(b.radio), 1e-6);
		assertEquals(lat + 0.0018, Double.parseDouble(b.latitud), 1e-5);
		// The creator counts as the single active user and is inside the bubble.
		assertEquals("1", b.usuariosActivos);
		assertTrue(b.usuarioEnBurbuja);
		// el mapa al que se vuelve ya la dibuja
		assertEquals(2, m.mapa.getMarkers().size());
	}

	@Test
	public void nombreVacioOCortoMuestraDialogoYNoCrea() {
		CrearBurbujaFragment c = abreCrear();
		c.getView().findViewById(R.id.buttonCrearBurbuja).performClick();
		assertEquals(a.getString(R.string.error_nombre_vacio), mensajeDialogo());
		escribe(c.getView(), R.id.editTextNombreBurbuja, "ab");
		c.getView().findViewById(R.id.buttonCrearBurbuja).performClick();
		// "ab" has two characters, below the minimum of three.
		assertEquals("Nombre entre 3 y 30 caracteres", mensajeDialogo());
		assertNull(enServidor("ab"));
		// A rejected name leaves the creation screen in place.
		assertSame(c, fragmentoActual(a));
	}

	@Test
	public void radioDe100a500YLaBurbujaNoSaleDelRadio() {
		CrearBurbujaFragment c = abreCrear();
		c.seekBarRadio.setProgress(0);
		c.actualizaRadio();
		assertEquals(100, c.mapa.getCircles().get(0).getRadius(), 1e-6);

		// punto a exactamente 100 m del usuario, como lo mide la app: el borde cuenta como dentro
		float latU = Float.parseFloat(Global.currentUser.latitud), lonU = Float.parseFloat(Global.currentUser.longitud);
		// Bisection over [0, 0.002] degrees keeps the largest offset whose measured distance is at
		// most 100 m; after 200 halvings bajo sits on that boundary.
		double bajo = 0, alto = 0.002;
		for (int i = 0; i < 200; i++) {
			double medio = (bajo + alto) / 2;
			if (distancia(latU, lonU, latU + medio) <= 100f) bajo = medio; else alto = medio;
		}
		assertEquals(100f, distancia(latU, lonU, latU + bajo), 0f);
		arrastra(c, new LatLng(latU + bajo, lonU));
		assertEquals(latU + bajo, centro(c).latitude, 1e-6);
		// un poco mas alla vuelve al usuario
		arrastra(c, new LatLng(latU + bajo + 1e-7, lonU));
		assertEquals(latU, centro(c).latitude, 0);

		c.seekBarRadio.setProgress(400);
		c.actualizaRadio();
		assertEquals(500, c.mapa.getCircles().get(0).getRadius(), 1e-6);
		// 0.0036 degrees is about 400 m, inside the 500 m radius.
		arrastra(c, new LatLng(lat + 0.0036, lon));
		assertEquals(lat + 0.0036, centro(c).latitude, 1e-5);
		// al encoger el radio la burbuja que queda fuera vuelve al usuario
		c.seekBarRadio.setProgress(0);
		c.actualizaRadio();
		assertEquals(latU, centro(c).latitude, 0);
	}

	@Test
	public void yaEnUnaBurbujaPideConfirmarYAlCrearCambiaDeBurbuja() {
		String n = nick("leo");
		registra(n);
		Usuario u = entra(n);
		// An earlier bubble, "Vieja", makes the user already a member somewhere when creating.
		ws.crearBurbuja(u.identificador, String.valueOf(lat), String.valueOf(lon), "150", "Vieja", null);
		a = pestanas();
		a.mapa();
		fragmentoActual(a);
		a.crearBurbuja();
		CrearBurbujaFragment c = (CrearBurbujaFragment) fragmentoActual(a);
		escribe(c.getView(), R.id.editTextNombreBurbuja, "Nueva");
		c.getView().findViewById(R.id.buttonCrearBurbuja).performClick();
		assertEquals("Ya estas en una burbuja: Vieja", mensajeDialogo());
		assertNull(enServidor("Nueva"));
		// Accepting the dialog creates "Nueva", moves the user into it, and leaves "Vieja" with
		// zero active users.
		aceptaDialogo();
		assertTrue(fragmentoActual(a) instanceof MapaFragment);
		assertTrue(enServidor("Nueva").usuarioEnBurbuja);
		assertEquals("0", enServidor("Vieja").usuariosActivos);
	}

	/**
	 * Measures in meters along a meridian, since both points share the longitude lo;
	 * distanceBetween writes the result into r[0].
	 */
	private static float distancia(float la, float lo, double la2) {
		float[] r = new float[1];
		Location.distanceBetween(la, lo, la2, lo, r);
		return r[0];
	}

	/**
	 * The bubble photo button should open the gallery picker, and a PIC_CROP result without data
	 * must leave foto_elegida false.
	 */
	@Test
	public void laFotoSeEligeDeLaGaleriaYUnRecorteSinDatosNoLaCambia() {
		CrearBurbujaFragment c = abreCrear();
		c.getView().findViewById(R.id.imageButtonBurbuja).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a).getNextStartedActivity().getData());
		c.onActivityResult(CrearBurbujaFragment.PIC_CROP, Activity.RESULT_OK, new Intent());
		assertFalse(c.foto_elegida);
	}
}
