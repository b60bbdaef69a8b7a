/*
 * Holds one chat message and fills it from a SOAP element whose children carry id, date, sender
 * and text, with two accepted names each for sender and text. After parsing, izquierda compares
 * the sender with the current login; it stays null when either is unknown.
 */
package zenverio.apps.bubbling.clases;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Mensaje {
	public String idmensaje;
	public String fecha;
	public String usuario;
	public String msg;
	public Boolean izquierda;
	public SoapPrimitive tramaSoap;

	// msg enviado como elemento con hijos
	public void parseMsg(SoapObject root) {
		String elementName;
		String elementValue;
		PropertyInfo prop;

		for (int i = 0; i < root.getPropertyCount(); i++) {
			prop = new PropertyInfo();
			root.getPropertyInfo(i, prop);
			elementName = prop.getName();
			elementValue = prop.getValue().toString();
			if (elementName.equalsIgnoreCase("IDMSG"))
				idmensaje = elementValue;
			if (elementName.equalsIgnoreCase("FECHA"))
				fecha = elementValue;
			if (elementName.equalsIgnoreCase("SENDER") || elementName.equalsIgnoreCase("IDSENDER"))
				usuario = elementValue;
			if (elementName.equalsIgnoreCase("MSG") || elementName.equalsIgnoreCase("TEXTO"))
				msg = elementValue;
		}
		// True means another user sent it; when it stays null, ChatMsgAdapter makes the same
		// comparison itself.
		if (usuario != null && Global.currentUser != null)
			izquierda = !usuario.equals(Global.currentUser.login);
	}
}
