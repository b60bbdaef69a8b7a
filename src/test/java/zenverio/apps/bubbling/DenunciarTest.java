/*
 * Tests DenunciarFragment, the report form for users and bubbles. The form prefills the contact
 * email and sends the report. servidor.denuncias() lets each test count the reports that arrived
 * and read their exact text. The cases cover a double tap, an unknown bubble identifier followed
 * by a valid one, and a tap while offline.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import zenverio.apps.bubbling.clases.Burbuja;
import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;

/** Denunciar a un usuario (desde su detalle) o una burbuja; exito y error. */
public class DenunciarTest extends PruebaBase {

	@Test
	public void denunciarAUnUsuarioDesdeSuDetalleLlegaAlServidorUnaSolaVez() {
		String yo = nick("deyo"), otro = nick("deotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		// The other user opens a chat with me so that they appear in my chat list, where
		// abreDetalle looks for them.
		ws.iniciarChatPrivado(idOtro, u.identificador);
		TabPrincipalActivity a = pestanas();
		DetalleUsuarioFragment d = DetalleUsuarioTest.abreDetalle(a, otro);
		d.getView().findViewById(R.id.buttonDenunciarUsuario).performClick();
		DenunciarFragment f = (DenunciarFragment) fragmentoActual(a);
		View v = f.getView();
		assertEquals(yo + "@correo.es", ((TextView) v.findViewById(R.id.editTextMailContacto)).getText().toString());
		escribe(v, R.id.editTextDenunciaMotivo, "insultos " + yo);
		// Counting before the click makes the check independent of reports already in the list.
		int antes = servidor.denuncias().size();
		v.findViewById(R.id.buttonDenuncia).performClick();
		v.findViewById(R.id.buttonDenuncia).performClick();	// mientras se envia, otro toque no cuenta
		espera();
		List<String> denuncias = servidor.denuncias();
		assertEquals(antes + 1, denuncias.size());
		// The report text joins the reported user's id and nick, the reporter's id and nick, the
		// reason and the contact email.
		assertTrue(denuncias.contains("usuario " + idOtro + " (" + otro + ") denunciado por usuario " + u.identificador + " (" + yo + "): insultos " + yo + ", contacto: " + yo + "@correo.es"));
		assertEquals("Se ha enviado la denuncia del usuario", mensajeDialogo());
		aceptaDialogo();
		// Accepting the success dialog returns to the user detail screen.
		assertTrue(fragmentoActual(a) instanceof DetalleUsuarioFragment);
	}

	@Test
	public void denunciarUnaBurbujaDesconocidaDaErrorYElFormularioSigueSirviendo() {
		String yo = nick("debur");
		registra(yo);
		Usuario u = entra(yo);
		Burbuja b = new Burbuja();
		b.nombre = "ruido" + yo;
		// A real bubble is created, but its id is swapped for one the server does not know; the
		// real id is restored later for the success case.
		String idb = Global.parseValor(ws.crearBurbuja(u.identificador, "" + lat, "" + lon, "150", b.nombre, ""));
		b.identificador = "999999";
		TabPrincipalActivity a = pestanas();
		DenunciarFragment f = new DenunciarFragment();
		f.burbuja = b;
		f.pestanas = a;
		a.addFragment(f);
		fragmentoActual(a);
		escribe(f.getView(), R.id.editTextDenunciaMotivo, "spam " + yo);
		int antes = servidor.denuncias().size();
		f.getView().findViewById(R.id.buttonDenuncia).performClick();
		espera();
		assertEquals("Ha habido un error, no se ha podido enviar la denuncia", mensajeDialogo());
		assertEquals(antes, servidor.denuncias().size());
		aceptaDialogo();
		// After the error the form stays open and can be sent again.
		assertTrue(fragmentoActual(a) instanceof DenunciarFragment);

		b.identificador = idb;
		f.getView().findViewById(R.id.buttonDenuncia).performClick();
		espera();
		assertEquals("Se ha enviado la denuncia de la burbuja", mensajeDialogo());
		assertTrue(servidor.denuncias().contains("burbuja " + idb + " (" + b.nombre + ") denunciada por usuario " + u.identificador + " (" + yo + "): spam " + yo + ", contacto: " + yo + "@correo.es"));
	}

	@Test
	public void sinConexionElBotonDeDenunciarVuelveAServirAlRecuperarla() {
		String yo = nick("desin"), otro = nick("desinotro");
		registra(yo);
		String idOtro = registra(otro);
		Usuario u = entra(yo);
		Usuario denunciado = new Usuario();
		denunciado.identificador = idOtro;
		Burbuja b = creaBurbuja(u, "sinred" + yo);
		TabPrincipalActivity a = pestanas();
		// The first pass reports a user and the second a bubble.
		for (int i = 0; i < 2; i++) {
			DenunciarFragment f = new DenunciarFragment();
			if (i == 0) f.usuario = denunciado;
			else f.burbuja = b;
			f.pestanas = a;
			a.addFragment(f);
			fragmentoActual(a);
			int antes = servidor.denuncias().size();
			conexion(false);
			f.getView().findViewById(R.id.buttonDenuncia).performClick();
			// The offline tap only shows no_conexion; the next tap after reconnecting must still
			// add exactly one report.
			assertEquals(a.getString(R.string.no_conexion), mensajeDialogo());
			conexion(true);
			f.getView().findViewById(R.id.buttonDenuncia).performClick();
			espera();
			assertEquals(antes + 1, servidor.denuncias().size());
			aceptaDialogo();
		}
	}
}
