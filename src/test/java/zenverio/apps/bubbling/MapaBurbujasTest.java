/*
 * Tests MapaFragment and ListaBurbujasFragment against bubbles that other users create near the
 * test position. On the map there is a marker for the user and for each nearby bubble, and a
 * circle of the bubble's radius for each bubble; the camera is centred on the user. Refreshing
 * adds new bubbles without duplicating the old ones, and only bubble markers open
 * DetalleBurbujaFragment. A 0,0 position blocks listing and creating. The list shows participant
 * counts, and its info button opens the detail.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;

/** El mapa con las burbujas cercanas y el listado de burbujas. */
public class MapaBurbujasTest extends PruebaBase {

	/**
	 * Registers and logs in a fresh user, who becomes Global.currentUser, then opens the tabs.
	 */
	private TabPrincipalActivity conUsuario() {
		String n = nick("eva");
		registra(n);
		entra(n);
		return pestanas();
	}

	private static Marker marcador(GoogleMap mapa, String titulo) {
		for (Marker m : mapa.getMarkers())
			if (titulo.equals(m.getTitle())) return m;
		return null;
	}

	@Test
	public void mapaMuestraUsuarioYBurbujasCercanasYActualizaYAbreElDetalle() {
		// The bubble exists before the user logs in, so the nearby query in entra already finds
		// it.
		burbujaDeOtro("Plaza", lat + 0.001, lon, 200);
		TabPrincipalActivity a = conUsuario();
		a.findViewById(R.id.imageViewTab1).performClick();
		MapaFragment f = (MapaFragment) fragmentoActual(a);
		GoogleMap mapa = f.mapa;

		// Two markers: the user's own, titled with the login, and the bubble's.
		assertEquals(2, mapa.getMarkers().size());
		Marker yo = marcador(mapa, Global.currentUser.login);
		assertEquals(lat, yo.getPosition().latitude, 1e-5);
		Marker plaza = marcador(mapa, "Plaza");
		assertEquals(lat + 0.001, plaza.getPosition().latitude, 1e-5);
		// The creator is the only participant, so the snippet reads 1.
		assertEquals("1 participantes", plaza.getSnippet());
		Circle c = mapa.getCircles().get(0);
		assertEquals(1, mapa.getCircles().size());
		assertEquals(200, c.getRadius(), 1e-6);
		assertEquals(lat + 0.001, c.getCenter().latitude, 1e-5);
		// The camera target is the user's position, not the bubble's.
		assertEquals(lat, mapa.getCameraPosition().target.latitude, 1e-5);

		// otra burbuja aparece al actualizar, sin duplicar lo que ya habia
		burbujaDeOtro("Fuente", lat - 0.002, lon, 300);
		f.getView().findViewById(R.id.imageButtonActualizar).performClick();
		espera();
		// Three markers and two circles, rather than four and three, show that the refresh does
		// not add the old bubble again.
		assertEquals(3, mapa.getMarkers().size());
		assertEquals(2, mapa.getCircles().size());

		// el marcador propio no abre nada; el de una burbuja abre su detalle
		mapa.getOnInfoWindowClickListener().onInfoWindowClick(marcador(mapa, Global.currentUser.login));
		assertSame(f, fragmentoActual(a));
		mapa.getOnInfoWindowClickListener().onInfoWindowClick(marcador(mapa, "Fuente"));
		DetalleBurbujaFragment d = (DetalleBurbujaFragment) fragmentoActual(a);
		assertEquals("Fuente", d.burbuja.nombre);
		assertEquals("Fuente", ((TextView) d.getView().findViewById(R.id.textViewTituloBurbuja)).getText().toString());
	}

	@Test
	public void sinPosicionGpsAvisaYNoDejaListarNiCrear() {
		burbujaDeOtro("Lejana", lat, lon, 200);
		// A simulated fix at 0,0 is treated as no position: the map warns with gps_tarda and shows
		// only the user's marker, with no circles.
		posicion(0, 0);
		TabPrincipalActivity a = conUsuario();
		a.mapa();
		MapaFragment f = (MapaFragment) fragmentoActual(a);
		assertEquals(a.getString(R.string.gps_tarda), ultimoToast());
		assertEquals(1, f.mapa.getMarkers().size());
		assertEquals(0, f.mapa.getCircles().size());

		// The list button and crearBurbuja both leave the map fragment in place; the last toast is
		// no_gps.
		f.getView().findViewById(R.id.imageButtonListaBurbujas).performClick();
		assertSame(f, fragmentoActual(a));
		a.crearBurbuja();
		assertSame(f, fragmentoActual(a));
		assertEquals(a.getString(R.string.no_gps), ultimoToast());
	}

	@Test
	public void listaMuestraParticipantesYLaInfoAbreElDetalle() {
		// el mismo usuario crea dos: al crear la segunda sale de la primera, que queda sin nadie
		String otro = nick("otro");
		registra(otro);
		Usuario o = new Usuario();
		o.parseLogin(ws.loginAuth(otro, "secreto1", null, "", "android"));
		String id = o.identificador;
		ws.crearBurbuja(id, String.valueOf(lat - 0.001), String.valueOf(lon), "200", "Vacia", null);
		ws.crearBurbuja(id, String.valueOf(lat + 0.001), String.valueOf(lon), "200", "Kiosco", null);
		TabPrincipalActivity a = conUsuario();
		a.mapa();
		fragmentoActual(a).getView().findViewById(R.id.imageButtonListaBurbujas).performClick();
		ListaBurbujasFragment l = (ListaBurbujasFragment) fragmentoActual(a);

		assertEquals(2, l.adapter.getCount());
		View kiosco = fila(l, "Kiosco");
		// A bubble with members shows the count with a leading space; the emptied one shows an
		// empty string.
		assertEquals(" (1 participantes)", texto(kiosco, R.id.textViewParticipantesBurbuja));
		assertEquals("", texto(fila(l, "Vacia"), R.id.textViewParticipantesBurbuja));

		kiosco.findViewById(R.id.imageViewInfo).performClick();
		DetalleBurbujaFragment d = (DetalleBurbujaFragment) fragmentoActual(a);
		assertEquals("Kiosco", d.burbuja.nombre);
	}

	@Test
	public void sinBurbujasCercanasLaListaLoDice() {
		TabPrincipalActivity a = conUsuario();
		a.listaBurbujas();
		ListaBurbujasFragment l = (ListaBurbujasFragment) fragmentoActual(a);
		assertEquals(0, l.adapter.getCount());
		// With no nearby bubbles, the list is empty and a dialog carries the message.
		assertEquals(a.getString(R.string.no_burbujas_en_mi_ubicacion), mensajeDialogo());
	}

	/**
	 * Builds each row through the adapter, with the list view as parent, and compares its name; if
	 * no row matches it throws AssertionError, which fails the test with the missing name.
	 */
	static View fila(ListaBurbujasFragment l, String nombre) {
		for (int i = 0; i < l.adapter.getCount(); i++) {
			View v = l.adapter.getView(i, null, (android.view.ViewGroup) l.getView().findViewById(R.id.listViewListaBurbujas));
			if (nombre.equals(texto(v, R.id.textViewNombre))) return v;
		}
		throw new AssertionError("sin fila " + nombre);
	}

	static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
