/*
 * Loads images from URLs into ImageViews through an in-memory cache keyed by URL, and also offers
 * helpers to scale bitmaps and rotate them by EXIF orientation. On a cache hit,
 * fetchDrawableOnThread sets the image at once on the calling thread. On a miss, it starts a
 * thread that downloads and decodes the image, caches it and posts it to the main looper. Every
 * access to the map synchronizes on it, because download threads and callers reach it from
 * different threads.
 */
package zenverio.apps.bubbling.webServices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Descarga de imagenes del servidor con cache en memoria, y utilidades de bitmaps.
 */
public class DrawableManager {
	public Context context;
	/**
	 * Entries are removed only by deleteCache or deleteCacheUrl.
	 */
	private final Map<String, Drawable> cache = new HashMap<String, Drawable>();

	public void fetchDrawableOnThread(final String url, final ImageView imageView) {
		Drawable d;
		synchronized (cache) {
			d = cache.get(url);
		}
		// Each miss starts its own thread, so two views asking for the same uncached URL both
		// download it.
		if (d != null) {
			imageView.setImageDrawable(d);
			return;
		}
		// setImageDrawable has to run on the UI thread, hence a handler bound to the main looper.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Drawable descargada = fetchDrawable(url, imageView);
				// si la descarga falla la imagen se queda como estaba
				if (descargada != null) {
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageDrawable(descargada);
						}
					});
				}
			}
		}.start();
	}

	private Drawable fetchDrawable(String url, ImageView imageView) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(20000);
			con.setReadTimeout(20000);
			// Any status other than 200 counts as a failure, and nothing is cached for it.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = con.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			// Data that cannot be decoded is not cached, so the next request for that URL
			// downloads it again.
			if (bm == null) return null;
			Drawable d = new BitmapDrawable(imageView.getResources(), bm);
			synchronized (cache) {
				cache.put(url, d);
			}
			return d;
		} catch (Exception e) {
			return null;
		}
	}

	public void deleteCache() {
		synchronized (cache) {
			cache.clear();
		}
	}

	public void deleteCacheUrl(String url) {
		synchronized (cache) {
			cache.remove(url);
		}
	}

	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		// The arguments are in a different order: this method takes height first, while
		// createScaledBitmap takes width first.
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	// gira la imagen segun su orientacion EXIF; sin Uri devuelve el mismo bitmap
	public static Bitmap rotateImageIfRequired(Context c, Bitmap img, Uri uri) throws IOException {
		// Without a Uri there is no EXIF data to read, so the image is returned as it is.
		if (uri == null) return img;
		InputStream in = c.getContentResolver().openInputStream(uri);
		ExifInterface exif = new ExifInterface(in);
		in.close();
		int grados;
		switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: grados = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: grados = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: grados = 270; break;
			// Normal, flipped and unknown orientations all return the original bitmap unchanged.
			default: return img;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(grados);
		return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
	}
}
