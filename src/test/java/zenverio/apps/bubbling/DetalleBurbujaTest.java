/*
 * Tests DetalleBurbujaFragment, the bubble detail screen. It lists the members, refreshes them
 * from the activity's update menu item, leaves the bubble through the server, and opens the report
 * form for the bubble. The tests check leaving when not a member and when the server does not
 * answer. abre is also used by ChatPrivadoTest to reach a member row.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;

/** El detalle de la burbuja (miembros, actualizar, abandonar, denunciar). */
public class DetalleBurbujaTest extends PruebaBase {

	@Test
	public void muestraLosMiembrosSeActualizaYAlAbandonarElServidorYaNoMeLista() {
		String yo = nick("dbyo"), otro = nick("dbotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		Burbuja b = creaBurbuja(u, "fuente" + yo);
		uneAqui(idOtro, b);
		TabPrincipalActivity a = pestanas();
		assertNotNull(Global.currentBurbuja);
		DetalleBurbujaFragment d = abre(a, b);
		// Members are listed in the order the creator, then the user who joined.
		assertEquals(List.of(yo, otro), nombres(d));

		ws.abandonarBurbuja(idOtro, b.identificador);
		// The test expects actualizarBoton to be 3 while this screen is shown, before refreshing
		// through itemActualizar.
		assertEquals(3, a.actualizarBoton);
		a.onOptionsItemSelected(a.itemActualizar);
		espera();
		assertEquals(List.of(yo), nombres(d));

		d.getView().findViewById(R.id.buttonAbandonarBurbuja).performClick();
		espera();
		// With no "usuario" property in the reply, the bubble has no members left.
		assertFalse(ws.obtenerUsuariosBurbuja(b.identificador).hasProperty("usuario"));
		// la lista de chats recargada deja una burbuja vacia (ListaChats): sin identificador es "ninguna"
		assertTrue(Global.currentBurbuja == null || Global.currentBurbuja.identificador == null);
		assertEquals("Se abandona la burbuja", ultimoToast());
		assertTrue(fragmentoActual(a) instanceof ListaChatsFragment);
	}

	@Test
	public void sinSerMiembroNoSePuedeAbandonarYDenunciarAbreElFormulario() {
		String creador = nick("dbcre"), yo = nick("dbfuera");
		registra(creador);
		registra(yo);
		Burbuja b = creaBurbuja(entra(creador), "fuente" + creador);
		entra(yo);
		TabPrincipalActivity a = pestanas();
		DetalleBurbujaFragment d = abre(a, b);
		d.getView().findViewById(R.id.buttonAbandonarBurbuja).performClick();
		espera();
		assertEquals(a.getString(R.string.usuario_no_burbuja), ultimoToast());
		assertTrue(ws.obtenerUsuariosBurbuja(b.identificador).hasProperty("usuario"));
		// A user who is not a member gets usuario_no_burbuja, the server membership is unchanged,
		// and abandonaBurbuja stays false.
		assertFalse(d.abandonaBurbuja);

		d.getView().findViewById(R.id.buttonDenunciarBurbuja).performClick();
		DenunciarFragment f = (DenunciarFragment) fragmentoActual(a);
		assertSame(b, f.burbuja);
	}

	@Test
	public void siElServidorNoDejaAbandonarSeSigueDentro() {
		String yo = nick("dbsin");
		registra(yo);
		Usuario u = entra(yo);
		Burbuja b = creaBurbuja(u, "kiosco" + yo);
		TabPrincipalActivity a = pestanas();
		DetalleBurbujaFragment d = abre(a, b);
		// Server replies are switched off only around the click, and switched back on before the
		// assertions query ws.
		servidorResponde(false);
		d.getView().findViewById(R.id.buttonAbandonarBurbuja).performClick();
		espera();
		servidorResponde(true);
		assertEquals("No se ha podido abandonar la burbuja", ultimoToast());
		assertTrue(esMiembro(u.identificador, b.identificador));
		assertNotNull(Global.currentBurbuja);
		assertSame(d, fragmentoActual(a));
	}

	/**
	 * Opens the detail of b as if it came from the chat, and forces it to be shown.
	 */
	static DetalleBurbujaFragment abre(TabPrincipalActivity a, Burbuja b) {
		DetalleBurbujaFragment d = new DetalleBurbujaFragment();
		d.burbuja = b;
		d.tipo = "chat";
		d.pestanas = a;
		a.addFragment(d);
		fragmentoActual(a);
		return d;
	}

	/**
	 * Collects the names shown in the member list, in adapter order.
	 */
	private static List<String> nombres(DetalleBurbujaFragment d) {
		ListView lista = d.getView().findViewById(R.id.listViewUsuariosBurbuja);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			l.add(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.textViewNombre)).getText().toString());
		return l;
	}
}
