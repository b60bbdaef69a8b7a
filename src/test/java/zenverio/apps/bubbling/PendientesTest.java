package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.utilities.Preferencias;

/** Sondeo de mensajes pendientes (globo de la pestana, sesion cerrada -5, otro dispositivo -4). */
public class PendientesTest extends PruebaBase {

	// el usuario entra, con el acceso guardado como tras el login, y abre las pestanas
	private TabPrincipalActivity pestanasDe(String n) {
		registra(n);
		entra(n);
		Preferencias.setUserLoginId(contexto(), n);
		Preferencias.setPassword(contexto(), "secreto1");
		return pestanas();
	}

	private static TextView globo(TabPrincipalActivity a) {
		return (TextView) a.findViewById(R.id.textViewTabPendiente);
	}

	private static void sondea(TabPrincipalActivity a) {
		a.myTimerTask.run();
		espera();
	}

	@Test
	public void sondeoMuestraEnLaPestanaElTotalDePendientes() {
		String yo = nick("pili"), otro = nick("quique"), otra = nick("rita");
		registra(otro);
		registra(otra);
		TabPrincipalActivity a = pestanasDe(yo);
		assertEquals(View.INVISIBLE, globo(a).getVisibility());

		for (int i = 0; i < 2; i++)
			ws.enviarMsgChatPrivado(otro, yo, "<msg idmsg=\"##\" fecha=\"##\" >hola</msg>");
		ws.enviarMsgChatPrivado(otra, yo, "<msg idmsg=\"##\" fecha=\"##\" >buenas</msg>");
		sondea(a);
		assertEquals(View.VISIBLE, globo(a).getVisibility());
		assertEquals("3", globo(a).getText().toString());
		assertNull(siguienteActividad(a));
	}

	@Test
	public void sondeoConSesionCerradaOAbiertaEnOtroDispositivoVuelveAlLogin() {
		// -5: la sesion se cerro en el servidor -> salir(), se borra el acceso guardado
		String n = nick("sara");
		TabPrincipalActivity a = pestanasDe(n);
		ws.logoutUsuario(Global.currentUser.identificador);
		sondea(a);
		assertEquals(LoginActivity.class, siguienteActividad(a));
		assertTrue(a.isFinishing());
		assertEquals("", Preferencias.getUserLogin(a));
		assertEquals("", Preferencias.getPassword(a));

		// -4: el mismo usuario entro desde otro dispositivo -> al login sin borrar el acceso
		String m = nick("tere");
		TabPrincipalActivity b = pestanasDe(m);
		ws.loginAuth(m, "secreto1", "otro-dispositivo", "", "android");
		sondea(b);
		assertEquals(LoginActivity.class, siguienteActividad(b));
		assertTrue(b.isFinishing());
		assertEquals(m, Preferencias.getUserLogin(b));
		assertEquals("secreto1", Preferencias.getPassword(b));
	}
}
