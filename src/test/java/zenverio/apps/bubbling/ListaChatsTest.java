/*
 * Tests the chat list against the stub server, through ListaChatsFragment and ChatUsuarioAdapter.
 * burbujaYChatPrivado sets up two users: a bubble that the current user creates and the other
 * joins, plus a private chat between them. otraEscribe then sends messages from the other user,
 * and one manual run of the tab timer task, followed by idling the looper, loads the pending
 * counts into the rows. Other tests cover row clicks for a bubble whose id equals the user id, the
 * adapter's headers and case-insensitive search without a server, and MensajesPendientes lookups
 * by bubble and chat id.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zenverio.apps.bubbling.adapter.ChatUsuarioAdapter;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.MensajesPendientes;
import zenverio.apps.bubbling.clases.Usuario;

/** Lista de chats (burbuja y chats privados, cabeceras, pendientes, busqueda). */
public class ListaChatsTest extends PruebaBase {

	/**
	 * These fields are filled by burbujaYChatPrivado, which must run before otraEscribe uses them.
	 */
	private String yo, otra, burbuja, idYo, idOtra, idBurbuja, idChat;

	// yo en una burbuja con otra, y un chat privado entre las dos
	private void burbujaYChatPrivado() {
		yo = nick("yo");
		otra = nick("bea");
		// The bubble name carries the test counter, for example nick "yo7" gives "Plaza 7".
		burbuja = "Plaza " + contadorDe(yo);
		registra(yo);
		registra(otra);
		idYo = entra(yo).identificador;
		// The other user logs in straight through ws, so Global.currentUser stays the first user.
		idOtra = ws.loginAuth(otra, "secreto1", "movil-bea", "", "android").getProperty("IDUSUARIO").toString();
		idBurbuja = Global.parseValor(ws.crearBurbuja(idYo, "" + lat, "" + lon, "200", burbuja, null));
		// The nearby query comes before the join, from the same position, as uneAqui also does;
		// the join must return "1".
		ws.obtenerBurbujasCercanas(idOtra, "" + lat, "" + lon);
		assertEquals("1", Global.parseValor(ws.unirseABurbuja(idOtra, idBurbuja)));
		idChat = Global.parseValor(ws.iniciarChatPrivado(idYo, idOtra));
	}

	private static String contadorDe(String nick) {
		// Every non-digit is removed, so a nick with no digits gives an empty string.
		return nick.replaceAll("\\D", "");
	}

	// lo que otra escribe: n mensajes en la burbuja y m en el chat privado
	private void otraEscribe(int n, int m) {
		// n bubble messages and m private ones become the pending counts shown on the two rows.
		for (int i = 0; i < n; i++)
			ws.enviarMsgChatBurbuja(idBurbuja, burbuja, otra, "<msg idmsg=\"##\" fecha=\"##\" >hola burbuja</msg>");
		for (int i = 0; i < m; i++)
			ws.enviarMsgChatPrivado(otra, yo, "<msg idmsg=\"##\" fecha=\"##\" >hola " + i + "</msg>");
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE as an int, so it can be compared with those
	 * constants.
	 */
	private static int visible(View fila, int id) {
		return fila.findViewById(id).getVisibility();
	}

	@Test
	public void listaMuestraBurbujaYChatPrivadoConPendientesYFiltra() {
		burbujaYChatPrivado();
		TabPrincipalActivity a = pestanas();
		ListaChatsFragment f = a.listaChatsFragment;
		// When the tabs open, the container already shows the list fragment.
		assertSame(f, a.getFragmentManager().findFragmentById(R.id.frameLayoutContainer));
		otraEscribe(1, 2);
		// pestanas cancels the timer, so the poll is run by hand; espera then drains the
		// main-looper work it posted.
		a.myTimerTask.run();
		espera();

		ListView lv = (ListView) f.getView().findViewById(R.id.listViewListaChats);
		ChatUsuarioAdapter ad = (ChatUsuarioAdapter) lv.getAdapter();
		// Two rows: the bubble first under "Burbuja", then the private chat under "Chats
		// privados". With otraEscribe(1, 2) their badges read 1 and 2.
		assertEquals(2, ad.getCount());
		View fila0 = ad.getView(0, null, lv), fila1 = ad.getView(1, null, lv);
		assertEquals(burbuja, texto(fila0, R.id.textViewNombre));
		assertEquals("Burbuja", texto(fila0, R.id.textViewSeccionBurbuja));
		assertEquals("1", texto(fila0, R.id.textViewPendiente));
		assertEquals(View.VISIBLE, visible(fila0, R.id.textViewPendiente));
		assertEquals(otra, texto(fila1, R.id.textViewNombre));
		assertEquals("Chats privados", texto(fila1, R.id.textViewSeccionBurbuja));
		assertEquals(View.VISIBLE, visible(fila1, R.id.textViewSeccionBurbuja));
		assertEquals("2", texto(fila1, R.id.textViewPendiente));

		// "BEA" matches the lowercase nick, so the filter ignores case. The search button then
		// clears the text and brings back both rows.
		escribe(f.getView(), R.id.editTextBuscar, "BEA");
		assertEquals(1, ad.getCount());
		assertEquals(otra, texto(ad.getView(0, null, lv), R.id.textViewNombre));
		f.getView().findViewById(R.id.buttonBuscar).performClick();
		assertEquals("", texto(f.getView(), R.id.editTextBuscar));
		assertEquals(2, ad.getCount());
		// "plaza" matches the bubble name "Plaza N", again regardless of case.
		f.actualizaBusqueda("plaza");
		assertEquals(1, ad.getCount());
		assertEquals(burbuja, ((Usuario) ad.getItem(0)).nombre);
	}

	@Test
	public void laFilaDeUnaBurbujaConElIdDelUsuarioAbreSuChatYSuDetalle() {
		// usuarios y burbujas se cuentan aparte: se registran o se crean hasta que coinciden
		String creador = nick("crea");
		registra(creador);
		Usuario c = entra(creador);
		String yo = nick("mismo"), idYo = registra(yo);
		Burbuja b = creaBurbuja(c, "Mismo " + yo);
		// Each pass adds an entry to whichever side has the smaller numeric id, until the bubble
		// id equals the user id; i only makes each new nick distinct.
		for (int i = 0; !b.identificador.equals(idYo); i++) {
			if (Integer.parseInt(b.identificador) < Integer.parseInt(idYo)) b = creaBurbuja(c, b.nombre);
			else idYo = registra(yo = nick("mismo") + "_" + i);
		}
		entra(yo);
		// The user who now shares the bubble's id joins it at the test position.
		uneAqui(idYo, b);
		TabPrincipalActivity a = pestanas();
		a.myTimerTask.run();
		espera();

		ChatUsuarioAdapter ad = (ChatUsuarioAdapter) ((ListView) a.listaChatsFragment.getView().findViewById(R.id.listViewListaChats)).getAdapter();
		// Even with equal ids, the first row is the bubble.
		Usuario fila = (Usuario) ad.getItem(0);
		assertEquals(b.nombre, fila.nombre);
		// Clicking the row opens the chat, back returns to the list, and the info action opens the
		// bubble's detail.
		ad.click(fila);
		assertTrue(fragmentoActual(a) instanceof ChatFragment);
		a.onBackPressed();
		assertSame(a.listaChatsFragment, fragmentoActual(a));
		ad.infoClick(fila);
		assertTrue(fragmentoActual(a) instanceof DetalleBurbujaFragment);
	}

	/**
	 * Builds a private chat row with no server; the "u" prefix keeps identificador different from
	 * idburbuja.
	 */
	private static Usuario chat(String nombre, String idchat) {
		Usuario u = new Usuario();
		u.nombre = nombre;
		u.identificador = "u" + idchat;
		u.idburbuja = idchat;
		u.tipo = "usuario";
		u.foto = "no_img_usr.jpg";
		return u;
	}

	@Test
	public void adaptadorSinBurbujaEncabezaConChatsYBuscaSinMayusculas() {
		List<Usuario> l = new ArrayList<>(Arrays.asList(chat("Ana", "1"), chat("Bob", "2"), chat("Anabel", "3")));
		// With no bubble in the adapter, the single section header is "Chats".
		ChatUsuarioAdapter ad = new ChatUsuarioAdapter(contexto(), null, null);
		ad.actualizaLista(l);
		ListView lv = new ListView(contexto());
		View fila0 = ad.getView(0, null, lv);
		assertEquals("Chats", texto(fila0, R.id.textViewSeccionBurbuja));
		assertEquals(View.VISIBLE, visible(fila0, R.id.textViewSeccionBurbuja));
		// Only the first row of a section shows its header; the rows after it hide it with GONE.
		assertEquals(View.GONE, visible(ad.getView(1, null, lv), R.id.textViewSeccionBurbuja));
		assertEquals(View.GONE, visible(ad.getView(2, null, lv), R.id.textViewSeccionBurbuja));
		// sin pendientes no hay globo
		assertEquals(View.INVISIBLE, visible(fila0, R.id.textViewPendiente));

		// "AN" matches Ana and Anabel but not Bob, so the count drops to 2.
		ad.actualizaBusqueda("AN");
		assertEquals(2, ad.getCount());
		assertEquals("Ana", ((Usuario) ad.getItem(0)).nombre);
		assertEquals("Anabel", ((Usuario) ad.getItem(1)).nombre);
		// mas alla de las coincidencias: la entrada sin filtrar en la posicion del ultimo encontrado
		assertEquals("Bob", ((Usuario) ad.getItem(2)).nombre);
		ad.actualizaBusqueda("zz");
		// With no match the count is 0 and getItem(0) returns null.
		assertEquals(0, ad.getCount());
		assertNull(ad.getItem(0));
	}

	@Test
	public void pendientesSoloCuentanParaSuBurbujaYSuChat() {
		burbujaYChatPrivado();
		otraEscribe(3, 1);
		MensajesPendientes mp = new MensajesPendientes();
		// Reads the pending messages for the current user, including the 3 bubble messages and 1
		// private message just sent.
		mp.parsePendientes(ws.obtenerMensajesPendientes(idYo, null));
		assertEquals(3, mp.getPendientesIdburbuja(idBurbuja));
		// An id that only starts with the real one counts 0, so the lookup needs an exact match.
		assertEquals(0, mp.getPendientesIdburbuja(idBurbuja + "0"));
		assertEquals(1, mp.getPendientesIdusuario(idChat));
		assertEquals(0, mp.getPendientesIdusuario(idChat + "0"));
		// clear empties both the bubble counts and the chat counts.
		mp.clear();
		assertEquals(0, mp.getPendientesIdburbuja(idBurbuja));
		assertEquals(0, mp.getPendientesIdusuario(idChat));
		// una respuesta que no llega se lee como valor vacio
		assertEquals("", Global.parseValor(null));
	}
}
