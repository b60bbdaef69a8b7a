/*
 * Tests the bubble chat in ChatFragment and the classes behind it. The fragment's list merges the
 * local file burbuja_<name>_<bubbleId>_<userId>.xml with messages fetched from the server. A sent
 * message clears the input and goes to the server, the list and the file. A pending-messages state
 * that puts the user outside the bubble shows a dialog that leads back to the chat list. Other
 * tests cover leaving the chat before its AsyncTask returns, an empty file name, entity unescaping
 * in Chat, and date headers in ChatMsgAdapter.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zenverio.apps.bubbling.adapter.ChatMsgAdapter;
import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Chat;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Mensaje;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.FileManager;

/** El chat de la burbuja (fichero local, mensajes nuevos, envio, fuera de rango). */
public class ChatBurbujaTest extends PruebaBase {

	@Test
	public void chatDeBurbujaJuntaFicheroYServidorEnviaYAvisaFueraDeRango() {
		String yo = nick("cbyo"), otro = nick("cbotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		Burbuja b = creaBurbuja(u, "plaza" + yo);
		uneAqui(idOtro, b);
		// This name must follow the fragment's pattern exactly, or the pre-stored message would
		// not be found.
		String fichero = "burbuja_" + b.nombre + "_" + b.identificador + "_" + u.identificador + ".xml";
		// The local message becomes row 0 and the server message row 1, so the file is listed
		// before newly fetched messages.
		new FileManager().guardaMsg(contexto(), fichero, "<msg idmsg=\"1\" sender=\"" + otro + "\" fecha=\"2014-03-01 10:00:00\" >guardado</msg>");
		ws.enviarMsgChatBurbuja(b.identificador, b.nombre, otro, "<msg idmsg=\"##\" fecha=\"##\" >hola &lt;todos&gt;</msg>");

		TabPrincipalActivity a = pestanas();
		ChatFragment f = abreChat(a, b);
		f.paraTimer();

		ListView lista = f.getView().findViewById(R.id.listViewMsg);
		assertEquals(2, lista.getAdapter().getCount());
		assertFila(lista, 0, otro, "guardado", Gravity.LEFT);
		assertFila(lista, 1, otro, "hola <todos>", Gravity.LEFT);
		assertTrue(FileManager.leeMensajes(fichero, contexto()).contains("&lt;todos&gt;"));

		escribe(f.getView(), R.id.editTextMensaje, "buenas");
		f.getView().findViewById(R.id.buttonEnviar).performClick();
		espera();
		assertEquals("", ((TextView) f.getView().findViewById(R.id.editTextMensaje)).getText().toString());
		assertTrue(textos(ws.getChatBurbuja(b.identificador, b.nombre, otro)).contains("buenas"));
		assertEquals(3, lista.getAdapter().getCount());
		// The user's own message is aligned RIGHT, while messages from others are LEFT.
		assertFila(lista, 2, yo, "buenas", Gravity.RIGHT);
		assertTrue(FileManager.leeMensajes(fichero, contexto()).contains(">buenas</msg>"));

		// en los primeros 5 s un idburbuja "0" no cuenta; despues sale el aviso y Aceptar lleva a los chats
		Global.mensajesPendientes.idBurbuja = "0";
		f.checkPendientes();
		assertNotEquals("Fuera de rango de burbuja", mensajeDialogo());
		// 6000 ms is past the 5 s window described above, so the same "0" now raises the
		// out-of-range dialog.
		f.auxBurbujaDate = new Date(System.currentTimeMillis() - 6000);
		f.checkPendientes();
		assertEquals("Fuera de rango de burbuja", mensajeDialogo());
		aceptaDialogo();
		// Pending transactions are flushed so the replacement made by Aceptar is visible in the
		// container.
		a.getFragmentManager().executePendingTransactions();
		assertTrue(a.getFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof ListaChatsFragment);
	}

	@Test
	public void dejarElChatAntesDeQueLleguenSusMensajesNoCierraLaAplicacion() {
		String yo = nick("cdyo"), otro = nick("cdotro");
		registra(yo);
		String idOtro = registra(otro);
		Burbuja b = creaBurbuja(entra(yo), "portal" + yo);
		uneAqui(idOtro, b);
		ws.enviarMsgChatBurbuja(b.identificador, b.nombre, otro, "<msg idmsg=\"##\" fecha=\"##\" >hola</msg>");

		TabPrincipalActivity a = pestanas();
		List<Runnable> enCurso = new ArrayList<>();
		// AsyncTask work is collected in enCurso instead of run, so the download is still pending
		// when the user goes back.
		ShadowPausedAsyncTask.overrideExecutor(enCurso::add);
		abreChat(a, b);
		a.onBackPressed();
		espera();
		// At least one task must have been held, or the late-return case would not be exercised.
		assertFalse(enCurso.isEmpty());
		// la descarga vuelve con el chat ya dejado
		for (Runnable r : enCurso) r.run();
		espera();
		assertFalse(a.isFinishing());
		assertTrue(fragmentoActual(a) instanceof ListaChatsFragment);
		// Execution is restored to run immediately, so the timer task below completes
		// synchronously.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		a.myTimerTask.run();
		espera();
		// The chat list adapter holds Usuario items, and after the refresh its first row carries
		// the bubble's name.
		assertEquals(b.nombre, ((Usuario) ((ListView) a.listaChatsFragment.getView().findViewById(R.id.listViewListaChats)).getAdapter().getItem(0)).nombre);
	}

	@Test
	public void unaBurbujaConElNombreDeFicheroVacioLeeElSuyo() {
		String yo = nick("cfbyo");
		registra(yo);
		Usuario u = entra(yo);
		Burbuja b = creaBurbuja(u, "arco" + yo);
		// With an empty file name the fragment builds its own, which must equal the pattern and be
		// written back to b.file.
		b.file = "";
		String fichero = "burbuja_" + b.nombre + "_" + b.identificador + "_" + u.identificador + ".xml";
		new FileManager().guardaMsg(contexto(), fichero, "<msg idmsg=\"1\" sender=\"" + yo + "\" fecha=\"2014-03-01 10:00:00\" >guardado</msg>");
		ChatFragment f = abreChat(pestanas(), b);
		f.paraTimer();
		assertEquals(fichero, b.file);
		assertEquals(1, ((ListView) f.getView().findViewById(R.id.listViewMsg)).getAdapter().getCount());
	}

	@Test
	public void losFicherosDeConversacionSeLeenSinEscapesYCadaLecturaReemplazaLaAnterior() {
		Chat c = new Chat();
		// Entities are decoded in both attributes and text: "a&amp;b" becomes "a&b" and the body
		// becomes 1 < 2 & "si".
		c.parseaXMLBurbuja("<chat><msg idmsg=\"7\" sender=\"a&amp;b\" fecha=\"f\" >1 &lt; 2 &amp; &quot;si&quot;</msg>"
				+ "<msg idmsg=\"8\" sender=\"c\" fecha=\"f\" >dos</msg></chat>");
		assertEquals(2, c.msgs.size());
		assertEquals("a&b", c.msgs.get(0).usuario);
		assertEquals("1 < 2 & \"si\"", c.msgs.get(0).msg);
		// A second parse replaces msgs rather than appending to it: two messages become one, and
		// an empty chat leaves zero.
		c.parseaXMLChatPrivado("<chat><msg idmsg=\"9\" sender=\"d\" fecha=\"f\" >tres &gt; dos</msg></chat>");
		assertEquals(1, c.msgs.size());
		assertEquals("tres > dos", c.msgs.get(0).msg);
		c.parseaXMLBurbuja("<chat></chat>");
		assertEquals(0, c.msgs.size());
	}

	@Test
	public void laFechaSoloSeMuestraDondeCambiaElDia() {
		Global.currentUser = new Usuario();
		ChatMsgAdapter ad = new ChatMsgAdapter(contexto(), null);
		ad.lista = new ArrayList<>();
		// The first two dates share 2014-05-01, so the second is hidden. The third starts a new
		// day. The first "ahora" differs from the date before it and is shown, and the second
		// repeats it and is hidden.
		for (String fecha : new String[] { "2014-05-01 10:00:00", "2014-05-01 23:59:00", "2014-05-02 00:01:00", "ahora", "ahora" }) {
			Mensaje m = new Mensaje();
			m.fecha = fecha;
			ad.lista.add(m);
		}
		// repasaFechas runs over the whole list before any row is built, matching the expected
		// visibility array.
		ad.repasaFechas();
		int[] esperado = { View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE };
		for (int i = 0; i < esperado.length; i++)
			assertEquals("fila " + i, esperado[i], ad.getView(i, null, null).findViewById(R.id.textViewFechaMsg).getVisibility());
	}

	/**
	 * Opens a bubble chat as if it came from the chat list and waits for its loading to finish.
	 */
	private static ChatFragment abreChat(TabPrincipalActivity a, Burbuja b) {
		ChatFragment f = new ChatFragment();
		f.burbuja = b;
		f.tipo = "listadoChats";
		f.pestanas = a;
		a.addFragment(f);
		espera();
		return f;
	}

	private static void assertFila(ListView lista, int i, String quien, String texto, int lado) {
		View fila = lista.getAdapter().getView(i, null, lista);
		assertEquals(quien, ((TextView) fila.findViewById(R.id.textViewUsuarioMsg)).getText().toString());
		assertEquals(texto, ((TextView) fila.findViewById(R.id.textViewTextoMsg)).getText().toString());
		// Masking with HORIZONTAL_GRAVITY_MASK drops vertical bits, so LEFT|CENTER_VERTICAL still
		// compares equal to LEFT.
		assertEquals(lado, ((LinearLayout) fila.findViewById(R.id.linearLayoutFilaMsg)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}
}
