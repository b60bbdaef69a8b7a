/*
 * Drives the settings screen of the main tab activity and checks its effects on the SOAP service
 * through ws. Each test registers and logs in a fresh nick, then opens the settings fragment with
 * abreAjustes. The save tests read the stored profile back by logging in again with "secreto1".
 * guarda turns one Guardar click into the text of the dialog it raises, so each validation case is
 * a single assertion. The last test checks the gallery picker and an empty crop result.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.ksoap2.serialization.SoapObject;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;
import zenverio.apps.bubbling.utilities.Preferencias;

/** Ajustes (guardar datos con sus comprobaciones, cache, GPS, salir). */
public class AjustesTest extends PruebaBase {

	/**
	 * Saving the edited fields should reach the server and then return to the chat list.
	 */
	@Test
	public void losDatosEditadosSeGuardanEnElServidorYSeVuelveAtras() {
		String yo = nick("ajyo");
		registra(yo);
		entra(yo);
		TabPrincipalActivity a = pestanas();
		View v = abreAjustes(a);
		// The surrounding spaces are deliberate: the server is expected to hold the trimmed "Ana
		// Nueva".
		escribe(v, R.id.editTextNombreModificar, " Ana Nueva ");
		escribe(v, R.id.editTextEmailModificar, "nueva" + yo + "@correo.es");
		escribe(v, R.id.editTextTelefonoModificar, "612345678");
		v.findViewById(R.id.buttonGuardar).performClick();
		// The server is queried only after espera, so that the queued save has run first.
		espera();
		SoapObject s = ws.loginAuth(yo, "secreto1", null, "", "android");
		assertEquals("Ana Nueva", s.getProperty("NOMBRE_COMPLETO").toString());
		assertEquals("nueva" + yo + "@correo.es", s.getProperty("EMAIL").toString());
		assertEquals("612345678", s.getProperty("TELEFONO").toString());
		assertTrue(fragmentoActual(a) instanceof ListaChatsFragment);
	}

	@Test
	public void telefonoEmailYNickMalosSeAvisanSinCambiarElServidor() {
		String yo = nick("ajmal"), otro = nick("ajotro");
		registra(yo);
		registra(otro);
		entra(yo);
		TabPrincipalActivity a = pestanas();
		View v = abreAjustes(a);
		// Eight digits gives telefono_corto and thirteen gives telefono_largo, while the
		// nine-digit "612345678" in the first test is accepted.
		escribe(v, R.id.editTextTelefonoModificar, "12345678");
		assertEquals(a.getString(R.string.telefono_corto), guarda(v));
		escribe(v, R.id.editTextTelefonoModificar, "1234567890123");
		assertEquals(a.getString(R.string.telefono_largo), guarda(v));
		// The phone is cleared so the email check is reached; an empty phone passes, as the final
		// TELEFONO "" shows.
		escribe(v, R.id.editTextTelefonoModificar, "");
		escribe(v, R.id.editTextEmailModificar, "sin-arroba.es");
		assertEquals(a.getString(R.string.email_invalido), guarda(v));
		escribe(v, R.id.editTextEmailModificar, yo + "@correo.es");
		// Taking another user's nick is refused by the server and ends in the generic save error.
		escribe(v, R.id.editTextNickModificar, otro);
		assertEquals("Error al guardar los datos", guarda(v));
		// None of the rejected attempts changed the profile: the phone is still empty and the
		// email is the registration one.
		SoapObject s = ws.loginAuth(yo, "secreto1", null, "", "android");
		assertEquals("", s.getProperty("TELEFONO").toString());
		assertEquals(yo + "@correo.es", s.getProperty("EMAIL").toString());
	}

	@Test
	public void cacheGpsYSalirBorranElAccesoYCierranLaSesion() {
		String yo = nick("ajsal");
		registra(yo);
		Usuario u = entra(yo);
		// The credentials are stored in preferences so that Salir can be shown to clear them.
		Preferencias.setUserLoginId(contexto(), yo);
		Preferencias.setPassword(contexto(), "secreto1");
		TabPrincipalActivity a = pestanas();
		View v = abreAjustes(a);
		v.findViewById(R.id.buttonCache).performClick();
		assertEquals(a.getString(R.string.borrando_cache), ultimoToast());
		v.findViewById(R.id.buttonGPS).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		// The test expects the pending-messages call to return something other than "-5" before
		// Salir and "-5" after it.
		assertNotEquals("-5", Global.parseValor(ws.obtenerMensajesPendientes(u.identificador, "")));
		v.findViewById(R.id.buttonSalir).performClick();
		espera();
		assertEquals(LoginActivity.class, siguienteActividad(a));
		assertTrue(a.isFinishing());
		assertEquals("", Preferencias.getUserLogin(contexto()));
		assertEquals("", Preferencias.getPassword(contexto()));
		assertEquals("-5", Global.parseValor(ws.obtenerMensajesPendientes(u.identificador, "")));
	}

	/**
	 * Opens settings through the activity and returns the root view of whatever fragment is then
	 * current.
	 */
	private static View abreAjustes(TabPrincipalActivity a) {
		a.ajustes();
		return fragmentoActual(a).getView();
	}

	// pulsa Guardar y da el mensaje del dialogo que sale
	private static String guarda(View v) {
		v.findViewById(R.id.buttonGuardar).performClick();
		espera();
		// The text is trimmed so comparisons ignore whitespace around the dialog message.
		return mensajeDialogo().trim();
	}

	/**
	 * The user photo button should open the gallery picker, and a PIC_CROP result whose Intent
	 * carries no data must leave foto_modificada false.
	 */
	@Test
	public void laFotoSeEligeDeLaGaleriaYUnRecorteSinDatosNoLaCambia() {
		String yo = nick("ajfoto");
		registra(yo);
		entra(yo);
		TabPrincipalActivity a = pestanas();
		abreAjustes(a).findViewById(R.id.imageButtonUsuario).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a).getNextStartedActivity().getData());
		ModificarUsuarioFragment m = (ModificarUsuarioFragment) fragmentoActual(a);
		m.onActivityResult(ModificarUsuarioFragment.PIC_CROP, Activity.RESULT_OK, new Intent());
		assertFalse(m.foto_modificada);
	}
}
