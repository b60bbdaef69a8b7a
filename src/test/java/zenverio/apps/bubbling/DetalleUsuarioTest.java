/*
 * Tests DetalleUsuarioFragment, reached from the "i" of a chat row. The block button toggles both
 * the server state and its own label. Deleting the conversation removes only the local chat file,
 * and removing the contact asks for confirmation before the server drops the chat. The second test
 * checks that a block still completes when the user leaves before the server answers. tieneChatCon
 * reads the chat list straight from ws.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.FileManager;

/** El detalle de un usuario (bloquear, desbloquear, borrar conversacion, eliminar contacto). */
public class DetalleUsuarioTest extends PruebaBase {

	@Test
	public void desdeLaListaSeBloqueaDesbloqueaBorraLaConversacionYEliminaElContacto() {
		String yo = nick("duyo"), otro = nick("duotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		// The other user starts the chat, and a local file is written for it so its deletion can
		// be checked.
		String idChat = Global.parseValor(ws.iniciarChatPrivado(idOtro, u.identificador));
		String fichero = "chat_" + u.identificador + "_" + idChat + ".xml";
		new FileManager().guardaMsg(contexto(), fichero, "<msg idmsg=\"1\" sender=\"x\" fecha=\"2014-01-01\" >hola</msg>");
		TabPrincipalActivity a = pestanas();
		DetalleUsuarioFragment d = abreDetalle(a, otro);
		Button bloquear = d.getView().findViewById(R.id.buttonBloquear);
		assertEquals("Bloquear Usuario", bloquear.getText().toString());

		bloquear.performClick();
		espera();
		// compruebaChatPrivado is expected to give "1" after blocking and "0" after unblocking, as
		// the button label switches between the two texts.
		assertEquals("1", Global.parseValor(ws.compruebaChatPrivado(u.identificador, idOtro)));
		assertEquals("Desbloquear Usuario", bloquear.getText().toString());
		bloquear.performClick();
		espera();
		assertEquals("0", Global.parseValor(ws.compruebaChatPrivado(u.identificador, idOtro)));
		assertEquals("Bloquear Usuario", bloquear.getText().toString());

		d.getView().findViewById(R.id.buttonEliminarConversacion).performClick();
		// Deleting the conversation leaves no file to read.
		assertNull(FileManager.leeMensajes(fichero, contexto()));
		assertEquals(a.getString(R.string.se_borra_conversacion_local), ultimoToast());

		d.getView().findViewById(R.id.buttonEliminarContacto).performClick();
		assertEquals(a.getString(R.string.confirmar_borrar_contacto), mensajeDialogo());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		espera();
		assertTrue(tieneChatCon(u.identificador, idOtro));
		d.getView().findViewById(R.id.buttonEliminarContacto).performClick();
		aceptaDialogo();
		assertFalse(tieneChatCon(u.identificador, idOtro));
		assertEquals("Se ha eliminado el contacto", ultimoToast());
		assertTrue(fragmentoActual(a) instanceof ListaChatsFragment);
	}

	@Test
	public void bloquearYSalirAntesDeQueElServidorContesteNoCierraLaAplicacion() {
		String yo = nick("dusal"), otro = nick("dusalotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		ws.iniciarChatPrivado(idOtro, u.identificador);
		TabPrincipalActivity a = pestanas();
		DetalleUsuarioFragment d = abreDetalle(a, otro);
		List<Runnable> enCurso = new ArrayList<>();
		// Held AsyncTask work lets the back press happen before the block request runs.
		ShadowPausedAsyncTask.overrideExecutor(enCurso::add);
		d.getView().findViewById(R.id.buttonBloquear).performClick();
		a.onBackPressed();
		espera();
		// A copy is iterated, so a task that queues more work cannot change the list while it is
		// being walked.
		for (Runnable r : new ArrayList<>(enCurso)) r.run();
		espera();
		// The late reply still shows its toast, and the block still reaches the server.
		assertEquals("Se ha bloqueado al usuario", ultimoToast());
		assertEquals("1", Global.parseValor(ws.compruebaChatPrivado(u.identificador, idOtro)));
	}

	// pulsa la "i" de la fila del chat con ese nick en la lista de chats
	static DetalleUsuarioFragment abreDetalle(TabPrincipalActivity a, String nick) {
		// Every row whose name matches is clicked, and the fragment that is current afterwards is
		// returned.
		ListView lista = a.listaChatsFragment.getView().findViewById(R.id.listViewListaChats);
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View fila = lista.getAdapter().getView(i, null, lista);
			if (((TextView) fila.findViewById(R.id.textViewNombre)).getText().toString().equals(nick))
				fila.findViewById(R.id.imageViewInfo).performClick();
		}
		return (DetalleUsuarioFragment) fragmentoActual(a);
	}

	/**
	 * Reads the user's chat list from the service and looks for a child whose IDUSUARIO equals
	 * idOtro.
	 */
	private boolean tieneChatCon(String id, String idOtro) {
		Object o = ws.getChats(id).getProperty("CHATS");
		if (!(o instanceof SoapObject)) return false;	// sin hijos: vacio
		SoapObject chats = (SoapObject) o;
		for (int i = 0; i < chats.getPropertyCount(); i++)
			if (((SoapObject) chats.getProperty(i)).getProperty("IDUSUARIO").toString().equals(idOtro)) return true;
		return false;
	}
}
