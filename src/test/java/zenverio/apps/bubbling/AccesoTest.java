/*
 * Robolectric tests of how the app is entered: logging in through LoginActivity's form, the
 * registro button, and FullscreenActivity's start-up with or without saved credentials. Each login
 * test registers a fresh user, drives the screen, waits with espera for the background work and
 * then checks the next activity, whether the screen is finishing, Global.currentUser and the saved
 * login. Start-up tests also advance the main looper by two seconds. With no saved login, the next
 * screen appears only after that delay; a valid saved login opens the tabs before it, and nothing
 * opens afterwards.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.utilities.Preferencias;

/** Arranque (portada, acceso automatico) y acceso con el formulario. */
public class AccesoTest extends PruebaBase {

	@Test
	public void loginCorrectoAbrePestanasYGuardaElAcceso() {
		String n = nick("ana");
		registra(n);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		escribe(a.getWindow().getDecorView(), R.id.editTextNick, n);
		escribe(a.getWindow().getDecorView(), R.id.editTextPassword, "secreto1");
		a.findViewById(R.id.buttonEntrar).performClick();
		// The login runs in an AsyncTask, so the click alone opens nothing, and the results are
		// checked only after waiting.
		espera();
		assertEquals(TabPrincipalActivity.class, siguienteActividad(a));
		assertEquals(n, Global.currentUser.login);
		assertEquals(n, Preferencias.getUserLogin(a));
		assertTrue(a.isFinishing());
	}

	/**
	 * A null login saves no credentials, which models a first start.
	 */
	private FullscreenActivity arranca(String login, String password) {
		if (login != null) {
			Preferencias.setUserLoginId(contexto(), login);
			Preferencias.setPassword(contexto(), password);
		}
		FullscreenActivity a = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
		espera();
		return a;
	}

	@Test
	public void arranqueConAccesoGuardadoRegistraEnGcmYEntraEnPestanas() {
		String n = nick("auto");
		registra(n);
		FullscreenActivity a = arranca(n, "secreto1");
		// sin esperar a la portada: el registro en GCM y el acceso ya han abierto las pestanas
		assertEquals(TabPrincipalActivity.class, siguienteActividad(a));
		assertTrue(a.isFinishing());
		assertEquals(n, Global.currentUser.login);
		String regid = contexto().getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString("registration_id", "");
		// Only the prefix is checked, so the test does not depend on the exact registration id.
		assertTrue(regid, regid.startsWith("gcm-"));
		// la portada no abre otra pantalla despues
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(siguienteActividad(a));
	}

	@Test
	public void arranqueSinAccesoGuardadoVaAlLoginTrasLaPortada() {
		FullscreenActivity a = arranca(null, null);
		assertNull(siguienteActividad(a));
		// Advancing the main looper by two seconds lets the delayed start-up step run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class, siguienteActividad(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void arranqueConContrasenaGuardadaErroneaVaAlLogin() {
		String n = nick("cambio");
		registra(n);
		// A saved password that the server rejects leads to the login screen at once, without
		// waiting for the delay.
		FullscreenActivity a = arranca(n, "otraclave");
		assertEquals(LoginActivity.class, siguienteActividad(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginErroneoOVacioAvisaYNoAbreNada() {
		String n = nick("berta");
		registra(n);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View v = a.getWindow().getDecorView();

		escribe(v, R.id.editTextNick, n);
		escribe(v, R.id.editTextPassword, "malamala");
		assertEquals(a.getString(R.string.login_incorrecto), pulsaEntrar(a));
		assertNull(siguienteActividad(a));
		// The failed attempt must not save anything, since LoginActivity saves credentials only
		// after success.
		assertEquals("", Preferencias.getUserLogin(a));

		// An empty password is rejected before any network call, so the empty-login toast is
		// shown, not the incorrect-login one.
		escribe(v, R.id.editTextPassword, "");
		assertEquals(a.getString(R.string.login_vacio), pulsaEntrar(a));

		// un login de solo espacios cuenta como vacio aunque la contrasena sea buena
		escribe(v, R.id.editTextNick, "   ");
		escribe(v, R.id.editTextPassword, "secreto1");
		assertEquals(a.getString(R.string.login_vacio), pulsaEntrar(a));
		assertNull(siguienteActividad(a));
		assertNull(Global.currentUser);
		assertFalse(a.isFinishing());
	}

	private static String pulsaEntrar(Activity a) {
		// Earlier toasts are cleared so that the text returned belongs to this click.
		ShadowToast.reset();
		a.findViewById(R.id.buttonEntrar).performClick();
		espera();
		return ultimoToast();
	}

	@Test
	public void botonRegistroAbreElRegistro() {
		Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// No waiting is needed here, because the registro button starts the next activity directly
		// in the click handler.
		a.findViewById(R.id.buttonRegistro).performClick();
		assertEquals(RegistroUsuarioActivity.class, siguienteActividad(a));
		assertTrue(a.isFinishing());
	}
}
