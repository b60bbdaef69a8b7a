/*
 * Tests the private chat mode of ChatFragment, used when chatPrivado is set instead of burbuja.
 * From a bubble member's row the chat opens without an identifier and receives one from the server
 * on the first send. Incoming messages reach the open chat through the activity's timer task
 * followed by checkPendientes, and are written to chat_<userId>_<chatId>.xml. abre builds the
 * fragment directly for the blocked, unknown-user and empty-file cases.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.ChatPrivado;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.FileManager;

/** El chat privado desde un miembro de la burbuja (iniciar, enviar, recibir, bloqueo). */
public class ChatPrivadoTest extends PruebaBase {

	@Test
	public void desdeUnMiembroDeLaBurbujaSeIniciaElChatSeEnviaYSeRecibe() {
		String yo = nick("cpyo"), otro = nick("cpotro");
		registra(yo);
		String idOtro = registra(otro);
		ws.loginAuth(otro, "secreto1", null, "", "android");
		Usuario u = entra(yo);
		Burbuja b = creaBurbuja(u, "parque" + yo);
		uneAqui(idOtro, b);

		TabPrincipalActivity a = pestanas();
		DetalleBurbujaFragment d = DetalleBurbujaTest.abre(a, b);
		ListView miembros = d.getView().findViewById(R.id.listViewUsuariosBurbuja);
		// Every row whose name equals otro is clicked, which opens the private chat as the current
		// fragment.
		for (int i = 0; i < miembros.getAdapter().getCount(); i++) {
			View fila = miembros.getAdapter().getView(i, null, miembros);
			if (((TextView) fila.findViewById(R.id.textViewNombre)).getText().toString().equals(otro)) fila.performClick();
		}
		ChatFragment f = (ChatFragment) fragmentoActual(a);
		f.paraTimer();
		// No identifier yet: the chat is only created on the server by the first send.
		assertNull(f.chatPrivado.identificador);
		assertEquals(otro, f.chatPrivado.usuario_nombre);
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.linearLayoutEnviarMensaje).getVisibility());

		escribe(f.getView(), R.id.editTextMensaje, "hola \"vecino\"");
		f.getView().findViewById(R.id.buttonEnviar).performClick();
		espera();
		assertNotNull(f.chatPrivado.identificador);
		// The server holds exactly one message, with the quotes kept as typed.
		assertEquals(java.util.Arrays.asList("hola \"vecino\""), textos(ws.getChatPrivado(otro, yo)));

		ws.enviarMsgChatPrivado(otro, yo, "<msg idmsg=\"##\" fecha=\"##\" >que tal</msg>");
		// The activity's timer task runs before the fragment's checkPendientes, each followed by
		// espera, to bring the new message into the open list.
		a.myTimerTask.run();
		espera();
		f.checkPendientes();
		espera();
		ListView lista = f.getView().findViewById(R.id.listViewMsg);
		View fila = lista.getAdapter().getView(lista.getAdapter().getCount() - 1, null, lista);
		assertEquals(otro, ((TextView) fila.findViewById(R.id.textViewUsuarioMsg)).getText().toString());
		assertEquals("que tal", ((TextView) fila.findViewById(R.id.textViewTextoMsg)).getText().toString());
		assertEquals(Gravity.LEFT, ((LinearLayout) fila.findViewById(R.id.linearLayoutFilaMsg)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		String fichero = "chat_" + u.identificador + "_" + f.chatPrivado.identificador + ".xml";
		assertTrue(FileManager.leeMensajes(fichero, contexto()).contains(">que tal</msg>"));
	}

	@Test
	public void siElOtroMeBloqueaSeOcultaLaEscritura() {
		String yo = nick("bqyo"), otro = nick("bqotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		// Here the other user blocks me: the input row becomes INVISIBLE rather than GONE, and the
		// blocked label shows.
		ws.bloqueaChatPrivado(idOtro, u.identificador, null);
		ChatFragment f = abre(pestanas(), otro, idOtro, null, null);
		assertEquals(View.INVISIBLE, f.getView().findViewById(R.id.linearLayoutEnviarMensaje).getVisibility());
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.textViewBloqueado).getVisibility());
	}

	@Test
	public void siElServidorNoDaElChatElTextoSeQuedaSinReintentarlo() {
		String yo = nick("cnyo");
		registra(yo);
		entra(yo);
		// un usuario que el servidor no conoce: iniciarChatPrivado responde -1
		ChatFragment f = abre(pestanas(), "nadie", "999999", null, null);
		escribe(f.getView(), R.id.editTextMensaje, "hola");
		f.getView().findViewById(R.id.buttonEnviar).performClick();
		// Main-looper tasks run one at a time with a cap of 20, so a send that kept rescheduling
		// itself would leave the looper busy and fail the idle check.
		ShadowLooper principal = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 20 && !principal.isIdle(); i++) principal.runOneTask();
		assertTrue(principal.isIdle());
		assertNull(f.chatPrivado.identificador);
		// The typed text stays in the box and no chat identifier is set.
		assertEquals("hola", ((TextView) f.getView().findViewById(R.id.editTextMensaje)).getText().toString());
	}

	@Test
	public void unChatConElNombreDeFicheroVacioLeeElSuyo() {
		String yo = nick("cfyo"), otro = nick("cfotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		// The chat is created first so its identifier, and with it the file name, is known before
		// the file is written.
		String idChat = Global.parseValor(ws.iniciarChatPrivado(u.identificador, idOtro));
		String fichero = "chat_" + u.identificador + "_" + idChat + ".xml";
		new FileManager().guardaMsg(contexto(), fichero, "<msg idmsg=\"1\" sender=\"" + otro + "\" fecha=\"2014-03-01 10:00:00\" >guardado</msg>");
		// An empty file name makes the fragment derive chat_<userId>_<chatId>.xml itself and store
		// it in chatPrivado.file.
		ChatFragment f = abre(pestanas(), otro, idOtro, idChat, "");
		assertEquals(fichero, f.chatPrivado.file);
		assertEquals(1, ((ListView) f.getView().findViewById(R.id.listViewMsg)).getAdapter().getCount());
	}

	/**
	 * Opens a private chat fragment with the given peer and chat data, forces it to be shown, and
	 * stops its timer.
	 */
	private static ChatFragment abre(TabPrincipalActivity a, String otro, String idOtro, String idChat, String fichero) {
		ChatFragment f = new ChatFragment();
		f.chatPrivado = new ChatPrivado();
		f.chatPrivado.nombre = otro;
		f.chatPrivado.usuario_nombre = otro;
		f.chatPrivado.usuario_id = idOtro;
		f.chatPrivado.identificador = idChat;
		f.chatPrivado.file = fichero;
		f.tipo = "listadoChats";
		f.pestanas = a;
		a.addFragment(f);
		fragmentoActual(a);
		f.paraTimer();
		return f;
	}
}
