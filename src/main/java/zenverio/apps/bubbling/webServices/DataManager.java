/*
 * Wraps each web-service operation in a single SOAP 1.1 call through llamada. llamada builds a
 * request named after the operation, adds the arguments as name/value pairs in the order given,
 * sends it and returns the response body. Any exception is logged and becomes null, so callers
 * treat null as failure. Public methods only fix the operation and parameter names, and image
 * arguments first become Base64 JPEG text through codificaImagen.
 */
package zenverio.apps.bubbling.webServices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import zenverio.apps.bubbling.clases.Global;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Llamadas al servicio web (SOAP). Cada metodo devuelve el cuerpo de la respuesta, o null si la
 * llamada falla.
 */
public class DataManager {
	private static final String NAMESPACE = "http://app.example/servicios/";
	private static final String URL = "http://app.example/servicios/servicio";

	// parametros: pares nombre, valor
	private SoapObject llamada(String metodo, Object... parametros) {
		// parametros must alternate name and value: with an odd count the last name has no value,
		// reading parametros[i + 1] throws, and the catch returns null.
		try {
			SoapObject request = new SoapObject(NAMESPACE, metodo);
			// For example, ("login", "u1", "password", "p1") adds login=u1 and then password=p1,
			// in that order.
			for (int i = 0; i < parametros.length; i += 2) {
				request.addProperty((String) parametros[i], parametros[i + 1]);
			}
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.setOutputSoapObject(request);
			HttpTransportSE transporte = new HttpTransportSE(URL);
			// The SOAP action is the namespace followed by the operation name.
			transporte.call(NAMESPACE + metodo, envelope);
			// A body that is not a SoapObject makes this cast throw, and that case also ends as
			// null.
			return (SoapObject) envelope.bodyIn;
		} catch (Exception e) {
			Log.d("DataManager", metodo + ": " + e);
			return null;
		}
	}

	// imagen en JPEG codificada en Base64, null si no hay imagen
	private String codificaImagen(Drawable d) {
		// With no image, the foto parameter is sent as null.
		if (d == null) return null;
		Bitmap bm;
		// Bitmap drawables are encoded directly; any other drawable is first drawn onto a new ARGB
		// bitmap.
		if (d instanceof BitmapDrawable) {
			bm = ((BitmapDrawable) d).getBitmap();
		} else {
			// Drawables with no intrinsic size report -1, which is raised to 1; a plain colour
			// drawable, for example, becomes a 1x1 bitmap.
			bm = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1), Math.max(d.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			d.draw(canvas);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail, and transparency is lost because JPEG has no alpha
		// channel.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// DEFAULT flags wrap the Base64 text into lines of 76 characters.
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	public SoapObject loginAuth(String login, String password, String dispositivo, String key, String tipo) {
		return llamada("loginAuth", "login", login, "password", password, "dispositivo", dispositivo, "key", key, "tipo", tipo);
	}

	public SoapObject registroUsuario(String login, String password, String nombre, Drawable foto, String email, String telefono, String dispositivo, String key, String tipo) {
		// The image is compressed and encoded on the calling thread, before the request is built.
		return llamada("registroUsuario", "login", login, "password", password, "nombre", nombre, "foto", codificaImagen(foto),
				"email", email, "telefono", telefono, "dispositivo", dispositivo, "key", key, "tipo", tipo);
	}

	public SoapObject obtenerBurbujasCercanas(String idusuario, String latitud, String longitud) {
		return llamada("obtenerBurbujasCercanas", "idusuario", idusuario, "latitud", latitud, "longitud", longitud);
	}

	public SoapObject getChats(String idusuario) {
		return llamada("getChats", "idusuario", idusuario);
	}

	public SoapObject obtenerUsuariosBurbuja(String idburbuja) {
		return llamada("obtenerUsuariosBurbuja", "idburbuja", idburbuja);
	}

	public SoapObject obtenerMensajesPendientes(String idusuario, String dispositivo) {
		return llamada("obtenerMensajesPendientes", "idusuario", idusuario, "dispositivo", dispositivo);
	}

	public SoapObject denunciarUsuario(String iddenunciador, String iddenunciado, String motivo) {
		// This overload sends mail as null.
		return denunciarUsuario(iddenunciador, iddenunciado, motivo, null);
	}

	public SoapObject denunciarUsuario(String iddenunciador, String iddenunciado, String motivo, String mail) {
		return llamada("denunciarUsuario", "iddenunciador", iddenunciador, "iddenunciado", iddenunciado, "motivo", motivo, "mail", mail);
	}

	public SoapObject denunciarBurbuja(String iddenunciador, String idburbuja, String motivo, String mail) {
		return llamada("denunciarBurbuja", "iddenunciador", iddenunciador, "idburbuja", idburbuja, "motivo", motivo, "mail", mail);
	}

	public SoapObject bloqueaChatPrivado(String idusuario1, String idusuario2, String idchat) {
		return llamada("bloqueaChatPrivado", "idusuario1", idusuario1, "idusuario2", idusuario2, "idchat", idchat);
	}

	public SoapObject desbloqueaChatPrivado(String idusuario1, String idusuario2, String idchat) {
		return llamada("desbloqueaChatPrivado", "idusuario1", idusuario1, "idusuario2", idusuario2, "idchat", idchat);
	}

	public SoapObject eliminarChatUsuario(String idusuario1, String idusuario2, String idchat) {
		return llamada("eliminarChatUsuario", "idusuario1", idusuario1, "idusuario2", idusuario2, "idchat", idchat);
	}

	public SoapObject compruebaChatPrivado(String idusuario1, String idusuario2) {
		return llamada("compruebaChatPrivado", "idusuario1", idusuario1, "idusuario2", idusuario2);
	}

	public SoapObject iniciarChatPrivado(String idusuario1, String idusuario2) {
		return llamada("iniciarChatPrivado", "idusuario1", idusuario1, "idusuario2", idusuario2);
	}

	public SoapObject enviarMsgChatBurbuja(String idburbuja, String nombre, String login, String msg) {
		return llamada("enviarMsgChatBurbuja", "idburbuja", idburbuja, "nombre", nombre, "login", login, "msg", msg);
	}

	public SoapObject getChatBurbuja(String idburbuja, String nombre, String login) {
		return llamada("getChatBurbuja", "idburbuja", idburbuja, "nombre", nombre, "login", login);
	}

	public SoapObject enviarMsgChatPrivado(String login1, String login2, String msg) {
		return llamada("enviarMsgChatPrivado", "login1", login1, "login2", login2, "msg", msg);
	}

	public SoapObject getChatPrivado(String login1, String login2) {
		return llamada("getChatPrivado", "login1", login1, "login2", login2);
	}

	public SoapObject unirseABurbuja(String idusuario, String idburbuja) {
		return llamada("unirseABurbuja", "idusuario", idusuario, "idburbuja", idburbuja);
	}

	public SoapObject abandonarBurbuja(String idusuario, String idburbuja) {
		return llamada("abandonarBurbuja", "idusuario", idusuario, "idburbuja", idburbuja);
	}

	/**
	 * Unlike registroUsuario and modificarUsuario, foto here is a string passed on unchanged, not
	 * an image to encode.
	 */
	public SoapObject crearBurbuja(String idusuario, String latitud, String longitud, String radio, String nombre, String foto) {
		return llamada("crearBurbuja", "idusuario", idusuario, "latitud", latitud, "longitud", longitud, "radio", radio, "nombre", nombre, "foto", foto);
	}

	public SoapObject logoutUsuario(String idusuario) {
		return llamada("logoutUsuario", "idusuario", idusuario);
	}

	// envia los datos del usuario actual con la imagen
	public SoapObject modificarUsuario(Drawable foto) {
		// Global.currentUser must be set: its fields are read while the arguments are built,
		// before llamada's try, so a missing user throws instead of returning null.
		return llamada("modificarUsuario", "idusuario", Global.currentUser.identificador, "login", Global.currentUser.login,
				"nombre", Global.currentUser.nombre, "email", Global.currentUser.email, "telefono", Global.currentUser.telefono,
				"foto", codificaImagen(foto));
	}
}
