/*
 * Tests joining a bubble by tapping its row or from its detail view. A bubble within reach opens
 * its chat, adds the user on the server, becomes Global.currentBurbuja and starts ServiceGPS. One
 * out of reach gives a toast and no join. If the server places the user out of range, a dialog
 * appears, and a failed reply closes the wait dialog and gives a toast. The tests share the
 * activity and user, set up lazily by lista(), and most steps must follow lista() so that a row
 * can be found.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import zenverio.apps.bubbling.adapter.ChatBurbujaAdapter;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.services.ServiceGPS;

/** Entrar en una burbuja desde el listado o desde su detalle. */
public class UnirseBurbujaTest extends PruebaBase {
	/**
	 * Null until the first call to lista() in a test; the confirmation test fills it itself
	 * instead.
	 */
	TabPrincipalActivity a;
	Usuario yo;

	private ListaBurbujasFragment lista() {
		if (a == null) {
			String n = nick("ivo");
			registra(n);
			yo = entra(n);
			a = pestanas();
		}
		// Reopens the list on every call, since a click may have left another fragment showing.
		a.listaBurbujas();
		return (ListaBurbujasFragment) fragmentoActual(a);
	}

	private View fila(String nombre) {
		// Finds the row by bubble name in the fragment now shown, using the helper of
		// MapaBurbujasTest.
		return MapaBurbujasTest.fila((ListaBurbujasFragment) fragmentoActual(a), nombre);
	}

	private boolean miembro(String idBurbuja) {
		return esMiembro(yo.identificador, idBurbuja);
	}

	// el servidor guarda una posicion lejana; la app sigue creyendose dentro
	private void servidorMeCreeLejos() {
		// 0.05° of latitude is about 5.5 km; only the server learns it, so the app's own range
		// check still passes.
		ws.obtenerBurbujasCercanas(yo.identificador, String.valueOf(lat + 0.05), String.valueOf(lon));
	}

	private ChatFragment chat() {
		ChatFragment c = (ChatFragment) fragmentoActual(a);
		c.paraTimer();
		return c;
	}

	@Test
	public void tocarUnaBurbujaAlAlcanceEntraEnSuChatYArrancaElGps() {
		// 0.001° north is about 111 m, inside the 200 m radius.
		String id = burbujaDeOtro("Plaza", lat + 0.001, lon, 200);
		lista();
		fila("Plaza").performClick();
		espera();
		assertEquals(id, chat().burbuja.identificador);
		assertTrue(miembro(id));
		assertEquals(id, Global.currentBurbuja.identificador);
		Intent gps = shadowOf(app()).getNextStartedService();
		assertEquals(ServiceGPS.class.getName(), gps == null ? null : gps.getComponent().getClassName());
	}

	@Test
	public void fueraDelAlcanceAvisaYNoEntraNiDesdeLaListaNiDesdeElDetalle() {
		// 0.003° north is about 333 m, outside the 100 m radius; both the row and the detail view
		// must refuse.
		String id = burbujaDeOtro("Lejos", lat + 0.003, lon, 100);
		lista();
		fila("Lejos").performClick();
		assertEquals("No estas en el alcance de la burbuja", ultimoToast());
		fila("Lejos").findViewById(R.id.imageViewInfo).performClick();
		DetalleBurbujaFragment d = (DetalleBurbujaFragment) fragmentoActual(a);
		d.getView().findViewById(R.id.imageButtonUnirse).performClick();
		espera();
		assertEquals("No estas en el alcance de la burbuja", ultimoToast());
		assertFalse(miembro(id));
		// No join must leave no current bubble, or only one without an id.
		assertTrue(Global.currentBurbuja == null || Global.currentBurbuja.identificador == null);
	}

	@Test
	public void desdeElDetalleSeEntraEnLaBurbuja() {
		// 0.001° of longitude is at most about 111 m, inside 150 m at any latitude.
		String id = burbujaDeOtro("Fuente", lat, lon + 0.001, 150);
		lista();
		fila("Fuente").findViewById(R.id.imageViewInfo).performClick();
		DetalleBurbujaFragment d = (DetalleBurbujaFragment) fragmentoActual(a);
		d.getView().findViewById(R.id.imageButtonUnirse).performClick();
		espera();
		assertEquals(id, chat().burbuja.identificador);
		assertTrue(miembro(id));
		assertEquals(id, Global.currentBurbuja.identificador);
	}

	@Test
	public void yaEnOtraBurbujaPideConfirmarAntesDeCambiar() {
		String n = nick("ivo");
		registra(n);
		yo = entra(n);
		String vieja = Global.parseValor(ws.crearBurbuja(yo.identificador, String.valueOf(lat), String.valueOf(lon), "150", "Vieja", null));
		// About 56 m away, inside the radius, so only the existing membership can stop the join.
		String nueva = burbujaDeOtro("Nueva", lat + 0.0005, lon, 150);
		a = pestanas();
		lista();
		// la propia abre su chat sin mas
		fila("Vieja").performClick();
		assertEquals(vieja, chat().burbuja.identificador);
		lista();
		fila("Nueva").performClick();
		// The dialog names the bubble the user is in, and membership stays unchanged until the
		// dialog is accepted.
		assertEquals("Ya estas en una burbuja: Vieja", mensajeDialogo());
		assertTrue(miembro(vieja));
		aceptaDialogo();
		assertEquals(nueva, chat().burbuja.identificador);
		assertTrue(miembro(nueva));
		assertFalse(miembro(vieja));
	}

	@Test
	public void siElServidorLoSituaFueraDeRangoLoDice() {
		String id = burbujaDeOtro("Plaza", lat + 0.001, lon, 200);
		lista();
		servidorMeCreeLejos();
		fila("Plaza").performClick();
		espera();
		assertEquals("Fuera de rango de burbuja", mensajeDialogo());
		aceptaDialogo();
		// Accepting the out-of-range dialog leaves the user on the chat list, not in a bubble
		// chat.
		assertTrue(fragmentoActual(a) instanceof ListaChatsFragment);

		lista();
		fila("Plaza").findViewById(R.id.imageViewInfo).performClick();
		DetalleBurbujaFragment d = (DetalleBurbujaFragment) fragmentoActual(a);
		// The server is moved again right before the click, because opening the list may have
		// reported the near position.
		servidorMeCreeLejos();
		d.getView().findViewById(R.id.imageButtonUnirse).performClick();
		espera();
		assertEquals("Fuera de rango de burbuja", mensajeDialogo());
		assertFalse(miembro(id));
		assertTrue(Global.currentBurbuja == null || Global.currentBurbuja.identificador == null);
	}

	@Test
	public void siElServidorNoContestaAlEntrarSeCierraLaEsperaYSeAvisa() {
		burbujaDeOtro("Arco", lat + 0.001, lon, 200);
		lista();
		fila("Arco").findViewById(R.id.imageViewInfo).performClick();
		DetalleBurbujaFragment d = (DetalleBurbujaFragment) fragmentoActual(a);
		servidorResponde(false);
		d.getView().findViewById(R.id.imageButtonUnirse).performClick();
		espera();
		// After a failed join the loading dialog must be closed and the detail view kept.
		assertFalse(a.loadingDialog.isShowing());
		assertEquals("No se ha podido entrar en la burbuja", ultimoToast());
		assertSame(d, fragmentoActual(a));

		servidorResponde(true);
		lista();
		// Clears the toasts from the first half, so the check below can only see the one from the
		// row click.
		ShadowToast.reset();
		servidorResponde(false);
		fila("Arco").performClick();
		espera();
		servidorResponde(true);
		assertEquals("No se ha podido entrar en la burbuja", ultimoToast());
	}

	@Test
	public void elBordeDelRadioCuentaComoDentro() {
		Global.currentUser = new Usuario();
		Global.currentUser.latitud = "40,4";
		Global.currentUser.longitud = "-3,7";
		Burbuja b = new Burbuja();
		b.latitud = "40.401";
		b.longitud = "-3.7";
		float[] d = new float[1];
		// Distance between the same float-rounded points, used as the exact edge of the radius.
		Location.distanceBetween(40.4f, -3.7f, 40.401f, -3.7f, d);
		ChatBurbujaAdapter adapter = new ChatBurbujaAdapter(app(), null, null);
		DetalleBurbujaFragment detalle = new DetalleBurbujaFragment();
		detalle.burbuja = b;

		// A radius equal to the distance is accepted and one float step smaller is refused, so
		// both checks count the edge as inside.
		b.radio = Float.toString(d[0]);
		assertTrue(adapter.compruebaPosicion(b));
		assertTrue(detalle.compruebaPosicion());
		b.radio = Float.toString(Math.nextDown(d[0]));
		assertFalse(adapter.compruebaPosicion(b));
		assertFalse(detalle.compruebaPosicion());
	}
}
