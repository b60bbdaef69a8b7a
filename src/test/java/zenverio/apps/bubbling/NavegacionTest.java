package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.FragmentManager;

import org.junit.Test;

/** La navegacion de las pestanas: navega, replaceFragment y la pila de vuelta (popFragment). */
public class NavegacionTest extends PruebaBase {

	private static String cima(FragmentManager fm) {
		return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
	}

	@Test
	public void lasPantallasSeApilanSinRepetirseYAtrasDesapila() {
		String n = nick("nav");
		registra(n);
		entra(n);
		TabPrincipalActivity a = pestanas();
		FragmentManager fm = a.getFragmentManager();
		assertEquals(1, fm.getBackStackEntryCount());

		// la misma pantalla otra vez no añade entrada; navega solo salta repeticiones seguidas
		a.chats();
		fragmentoActual(a);
		assertEquals(1, fm.getBackStackEntryCount());
		a.navega("listaChats");
		a.navega("mapa");
		a.navega("listaChats");
		assertEquals(":listaChats:mapa:listaChats", a.orden);

		a.mapa();
		a.ajustes();
		fragmentoActual(a);
		assertEquals(3, fm.getBackStackEntryCount());
		// volver a una pantalla de la pila desapila hasta ella en vez de duplicarla
		a.mapa();
		fragmentoActual(a);
		assertEquals(2, fm.getBackStackEntryCount());
		assertEquals(MapaFragment.class.getName(), cima(fm));

		a.onBackPressed();
		assertTrue(fragmentoActual(a) instanceof ListaChatsFragment);
		assertFalse(a.isFinishing());
		// con una sola pantalla, atras cierra la actividad
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
