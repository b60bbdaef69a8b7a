/*
 * Tests how user avatars are downloaded through Global.drawableManager, and how the map icon is
 * built from them. The first test registers a user with a 40 px wide photo and waits until the
 * tab's image view shows it. It then checks three things: a second fetch of the same URL is
 * answered at once from the cache, a failed download leaves the view's drawable untouched, and
 * pressing the settings cache button forces a new download. The second test checks that the user's
 * map marker is the tab avatar scaled to 30 dp, or a resource icon when there is none.
 */
package zenverio.apps.bubbling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import zenverio.apps.bubbling.clases.Global;
import zenverio.apps.bubbling.clases.Usuario;

/** Imagenes (avatar descargado del servidor, cache, fallo, borrar cache, icono del mapa). */
public class ImagenesTest extends PruebaBase {

	@Test
	public void elAvatarSeDescargaSeCacheaYTrasBorrarLaCacheSeDescargaOtraVez() throws Exception {
		String yo = nick("imyo");
		// The width of 40 is what esFoto checks to recognise the downloaded photo, as opposed to
		// any other drawable in the view.
		Bitmap foto = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		foto.eraseColor(Color.RED);
		ws.registroUsuario(yo, "secreto1", "Nombre", new BitmapDrawable(contexto().getResources(), foto), yo + "@correo.es", "", null, null, "android");
		Usuario u = entra(yo);
		// The server stores the photo under a name ending in .jpg, and the download URL below is
		// built from that name.
		assertTrue(u.foto.endsWith(".jpg"));
		TabPrincipalActivity a = pestanas();
		esperaFoto(a.imagenUsuario);
		Drawable avatar = a.imagenUsuario.getDrawable();

		String url = "http://app.example/servicios/datos/" + u.foto;
		ImageView otra = new ImageView(a);
		Global.drawableManager.fetchDrawableOnThread(url, otra);
		// The drawable is checked with no wait at all, so it must be set inside the call itself,
		// and it must be the very object already shown in the tab.
		assertSame(avatar, otra.getDrawable());	// de la cache, sin esperar

		ImageView mala = new ImageView(a);
		// A known drawable is put in the view first, so the test can prove that a failed download
		// neither replaces nor clears it.
		mala.setImageResource(R.drawable.no_img_usr);
		Drawable antes = mala.getDrawable();
		Global.drawableManager.fetchDrawableOnThread("http://app.example/servicios/datos/no_existe_" + yo + ".jpg", mala);
		esperaHilos(1000);
		assertSame(antes, mala.getDrawable());

		a.ajustes();
		// The cache button in the settings fragment empties the cache, so the same URL can no
		// longer be answered without a download.
		fragmentoActual(a).getView().findViewById(R.id.buttonCache).performClick();
		ImageView nueva = new ImageView(a);
		Global.drawableManager.fetchDrawableOnThread(url, nueva);
		// Null right after the call shows the drawable was not set synchronously, so it came from
		// a new download rather than the cache.
		assertNull(nueva.getDrawable());
		esperaFoto(nueva);
		assertNotSame(avatar, nueva.getDrawable());
	}

	@Test
	public void elIconoDelUsuarioEnElMapaEsSuFotoA30dp() {
		String yo = nick("immapa");
		registra(yo);
		entra(yo);
		TabPrincipalActivity a = pestanas();
		a.mapa();
		fragmentoActual(a);
		// The source bitmap is 200 by 120, not square; bubblesReady rebuilds the markers from it.
		a.imagenUsuario.setImageBitmap(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888));
		a.mapaFragment.bubblesReady();
		// The side is 30 dp converted to pixels, for example 30 × 1.5 = 45 at density 1.5; both
		// sides must equal it.
		int lado = (int) (30 * a.getResources().getDisplayMetrics().density);
		Bitmap icono = marcador(a, yo).getIcon().getBitmap();
		assertEquals(lado, icono.getWidth());
		assertEquals(lado, icono.getHeight());

		a.imagenUsuario.setImageDrawable(null);
		// With no drawable in the avatar view, the marker has no bitmap and uses the iconmap
		// resource instead.
		a.mapaFragment.bubblesReady();
		assertNull(marcador(a, yo).getIcon().getBitmap());
		assertEquals(R.drawable.iconmap, marcador(a, yo).getIcon().getResourceId());
	}

	/**
	 * Returns the first marker whose title equals the login, or null if none matches.
	 */
	private static Marker marcador(TabPrincipalActivity a, String titulo) {
		for (Marker m : a.mapaFragment.mapa.getMarkers())
			if (titulo.equals(m.getTitle())) return m;
		return null;
	}

	// espera a que la descarga ponga en la vista la foto subida, de 40 px de ancho (como mucho 3 s)
	// hasta 20 s, por una maquina ocupada
	private static void esperaFoto(ImageView v) throws InterruptedException {
		// The loop stops as soon as the photo appears; the assert after it fails the test if the
		// photo never arrives.
		for (int i = 0; i < 200 && !esFoto(v.getDrawable()); i++) esperaHilos(100);
		assertTrue(esFoto(v.getDrawable()));
	}

	private static boolean esFoto(Drawable d) {
		// Null, non-bitmap drawables and bitmaps of any other width all count as not loaded yet.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40;
	}
}
