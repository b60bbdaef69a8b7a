package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.utilities.Preferencias;

/** Trabajos 1 y 2: arranque y acceso. */
public class AccesoTest extends PruebaBase {

	@Test
	public void loginCorrectoAbrePestanasYGuardaElAcceso() {
		String n = nick("ana");
		registra(n);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		escribe(a.getWindow().getDecorView(), R.id.editTextNick, n);
		escribe(a.getWindow().getDecorView(), R.id.editTextPassword, "secreto1");
		a.findViewById(R.id.buttonEntrar).performClick();
		espera();
		assertEquals(TabPrincipalActivity.class, siguienteActividad(a));
		assertEquals(n, Global.currentUser.login);
		assertEquals(n, Preferencias.getUserLogin(a));
		assertTrue(a.isFinishing());
	}
}
