/*
 * Fills a private-chat record from a SOAP reply by walking its properties and matching names
 * case-insensitively. It recurses into nested SoapObjects, so a field may come from any depth, and
 * a later match overwrites an earlier one. NICKNAME fills both nombre and usuario_nombre.
 */
package zenverio.apps.bubbling.clases;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ChatPrivado {
	public String nombre;
	public String identificador;
	public String usuario_id;
	public String usuario_nombre;
	public String file;
	public String pendientes;
	public String foto;

	public void parseChat(SoapObject root) {
		String elementName;
		String elementValue;
		PropertyInfo prop;

		for (int i = 0; i < root.getPropertyCount(); i++) {
			if (root.getProperty(i) instanceof SoapObject) {
				// Nested elements are flattened into this same object; for example, a wrapper
				// element that holds IDCHAT still sets identificador.
				parseChat((SoapObject) root.getProperty(i));
				continue;
			}
			prop = new PropertyInfo();
			root.getPropertyInfo(i, prop);
			elementName = prop.getName();
			elementValue = prop.getValue().toString();
			if (elementName.equalsIgnoreCase("IDCHAT"))
				identificador = elementValue;
			if (elementName.equalsIgnoreCase("IDUSUARIO"))
				usuario_id = elementValue;
			// el nick del otro usuario: las llamadas del chat privado nombran a los usuarios por nick
			if (elementName.equalsIgnoreCase("NICKNAME")) {
				nombre = elementValue;
				usuario_nombre = elementValue;
			}
			if (elementName.equalsIgnoreCase("FOTO"))
				foto = elementValue;
			if (elementName.equalsIgnoreCase("PENDIENTES"))
				pendientes = elementValue;
		}
	}
}
