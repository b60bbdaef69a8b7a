/*
 * Drives the form in RegistroUsuarioActivity. registraEnPantalla fills the fields, presses Accept
 * and accepts the privacy dialog. Each test then reads the result in one of four ways: the next
 * started activity, the error on a field, the latest dialog, or a direct login against the server.
 * A login result of "1" means the user exists with that password; "-1" means no such account was
 * created.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;

import zenverio.apps.bubbling.clases.Global;

/** Registro de usuario (comprobaciones de campos, alta en el servidor, avisos -6 y -5). */
public class RegistroTest extends PruebaBase {

	/**
	 * Set by registraEnPantalla and by the photo test; siguienteActividad and the dialog checks
	 * read from it.
	 */
	private RegistroUsuarioActivity actividad;

	// rellena el formulario, pulsa Aceptar, acepta la politica de privacidad y devuelve el formulario
	private View registraEnPantalla(String nick, String pass, String confirmacion, String email, String telefono) {
		// A new activity per call gives each case in the loop an empty form.
		actividad = Robolectric.buildActivity(RegistroUsuarioActivity.class).setup().get();
		espera();
		View v = actividad.getFragmentManager().findFragmentById(R.id.container).getView();
		escribe(v, R.id.editTextNick, nick);
		escribe(v, R.id.editTextPassword, pass);
		escribe(v, R.id.editTextConfirmarPassword, confirmacion);
		escribe(v, R.id.editTextNombre, "Nombre de " + nick);
		escribe(v, R.id.editTextEmail, email);
		escribe(v, R.id.editTextTelefono, telefono);
		v.findViewById(R.id.buttonAceptar).performClick();
		// The privacy dialog appears even for invalid fields, since every case passes through this
		// check; field errors are set only after it is accepted.
		assertEquals("Al registrarte aceptas nuestra política de privacidad", mensajeDialogo());
		aceptaDialogo();
		return v;
	}

	/**
	 * Logs in with no device id, the same way PruebaBase.entra does.
	 */
	private SoapObject login(String nick, String pass) {
		return ws.loginAuth(nick, pass, null, "", "android");
	}

	/**
	 * Returns null when the field has no error set.
	 */
	private static String error(View v, int id) {
		CharSequence e = ((EditText) v.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void registroCorrectoCreaElUsuarioYVuelveAlLogin() {
		String n = nick("rosa");
		registraEnPantalla(n, "clave123", "clave123", n + "@correo.es", "600111222");
		// A successful registration starts LoginActivity.
		assertEquals(LoginActivity.class, siguienteActividad(actividad));
		SoapObject obj = login(n, "clave123");
		assertEquals("1", Global.parseValor(obj));
		// The server stores the email, phone and full name exactly as typed in the form.
		assertEquals(n + "@correo.es", obj.getProperty("EMAIL").toString());
		assertEquals("600111222", obj.getProperty("TELEFONO").toString());
		assertEquals("Nombre de " + n, obj.getProperty("NOMBRE_COMPLETO").toString());
	}

	@Test
	public void camposInvalidosNoLlamanAlServidorYMarcanElError() {
		String n = nick("campos");
		String mail = n + "@correo.es";
		// Both password messages add the allowed range to the string resource.
		String corta = contexto().getString(R.string.password_corto) + " (entre 6 y 12 caracteres)";
		String larga = contexto().getString(R.string.password_largo) + " (entre 6 y 12 caracteres)";
		// Each case breaks exactly one rule: a 2-character nick, a nick over 20 characters, a nick
		// with a space, passwords of 5 and 13 characters, a confirmation that differs, 8- and
		// 13-digit phones, and an email with no dot in the domain.
		Object[][] casos = {
				// nick, clave, confirmacion, email, telefono, campo con error, texto del error
				{ "ab", "clave123", "clave123", mail, "", R.id.editTextNick, "Login demasiado corto (entre 3 y 20 caracteres)" },
				{ n + "_nombre_muy_largo", "clave123", "clave123", mail, "", R.id.editTextNick, "Login demasiado largo (entre 3 y 20 caracteres)" },
				{ "con " + n, "clave123", "clave123", mail, "", R.id.editTextNick, "El Login no puede contener espacios en blanco" },
				{ n, "cla12", "cla12", mail, "", R.id.editTextPassword, corta },
				{ n, "clave12345678", "clave12345678", mail, "", R.id.editTextPassword, larga },
				{ n, "clave123", "clave124", mail, "", R.id.editTextConfirmarPassword, contexto().getString(R.string.password_distintos) },
				{ n, "clave123", "clave123", mail, "60011122", R.id.editTextTelefono, contexto().getString(R.string.telefono_corto) },
				{ n, "clave123", "clave123", mail, "6001112223334", R.id.editTextTelefono, contexto().getString(R.string.telefono_largo) },
				{ n, "clave123", "clave123", n + "@correo", "", R.id.editTextEmail, contexto().getString(R.string.email_invalido) },
		};
		for (Object[] c : casos) {
			String nick = (String) c[0];
			View v = registraEnPantalla(nick, (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
			// The nick is passed as the assert message, so a failure names the case.
			assertEquals(nick, c[6], error(v, (Integer) c[5]));
			assertNull(nick, siguienteActividad(actividad));
			// A login with the case's password gives "-1", so nothing reached the server.
			assertEquals(nick, "-1", Global.parseValor(login(nick, (String) c[1])));
		}
	}

	@Test
	public void nickOEmailRepetidosMuestranSuAviso() {
		String n = nick("repe");
		// Registers straight through ws with "secreto1", so the repeated nick and the repeated
		// email both hit existing data.
		registra(n);
		registraEnPantalla(n, "clave123", "clave123", "otro" + n + "@correo.es", "");
		assertEquals("Ya existe un usuario con este login", mensajeDialogo());
		assertNull(siguienteActividad(actividad));
		registraEnPantalla(n + "x", "clave123", "clave123", n + "@correo.es", "");
		assertEquals("Ya existe un usuario con este mail", mensajeDialogo());
		assertNull(siguienteActividad(actividad));
		// el servidor sigue con la clave del primer registro y sin el segundo usuario
		assertEquals("1", Global.parseValor(login(n, "secreto1")));
		assertEquals("-1", Global.parseValor(login(n + "x", "clave123")));
	}

	@Test
	public void laFotoSeEligeDeLaGaleriaYUnRecorteSinDatosNoRompe() {
		actividad = Robolectric.buildActivity(RegistroUsuarioActivity.class).setup().get();
		Fragment f = actividad.getFragmentManager().findFragmentById(R.id.container);
		// The photo button launches a picker whose data is the gallery's external images URI.
		f.getView().findViewById(R.id.imageButtonActualizar).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(actividad).getNextStartedActivity().getData());
		// sin extras no hay recorte que poner: antes lanzaba NullPointerException
		f.onActivityResult(RegistroUsuarioActivity.PIC_CROP, Activity.RESULT_OK, new Intent());
	}
}
