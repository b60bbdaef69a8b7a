package zenverio.apps.bubbling.utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Conversaciones guardadas en ficheros privados de la aplicacion.
 */
public class FileManager {

	// texto del fichero, null si no existe
	public static String leeMensajes(String file, Context c) {
		// un chat privado recien iniciado aun no tiene fichero; sin contexto (fragmento ya dejado) no hay nada que leer
		if (file == null || c == null) return null;
		try {
			FileInputStream in = c.openFileInput(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	// añade el mensaje al final del fichero
	public void guardaMsg(Context c, String file, String xml) {
		try {
			FileOutputStream out = c.openFileOutput(file, Context.MODE_APPEND);
			out.write(xml.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
		}
	}

	public static void borraConversacion(Context c, String file) {
		c.deleteFile(file);
	}
}
