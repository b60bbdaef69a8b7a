/*
 * Fills a user profile from a ksoap2 SoapObject tree by matching property names case-insensitively
 * against fixed tags. parseLogin handles a login response: a nested object named burbuja is parsed
 * into a new Burbuja stored in Global.currentBurbuja, and other nested objects are searched
 * recursively. parseUsuario reads the same tags but descends into every nested object, and it also
 * uses the nickname as a fallback display name. Both write into the same instance, so a later
 * value for a tag overwrites an earlier one.
 */
package zenverio.apps.bubbling.clases;

import android.media.Image;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Usuario {
	public String identificador;
	public String login;
	public String nombre;
	public String email;
	public String telefono;
	public String foto;
	/**
	 * Neither parser in this class sets imagen, file, datos, info, estado, tipo, pendientes,
	 * latitud or longitud.
	 */
	public Image imagen;
	public String file;
	
	public String datos;
	public String info;
	public String estado;
	public String tipo;
	public String pendientes;
	/**
	 * Alert flags become true only when the matching property text is "1"; any other value, such
	 * as "0" or "true", gives false, and an absent property leaves the flag at its current value,
	 * false on a new instance.
	 */
	public boolean alertBurbuja;
	public boolean alertMensajePrivado;
	public boolean alertMensajeBurbuja;
	public String idburbuja;
	public boolean alertRadio;
	public String cambios_nick;
	public String latitud;
	public String longitud;

	
	/**
	 * Example: NICKNAME "u1" with ALERT_CHAT_PRIVADO "1" gives login "u1" and alertMensajePrivado
	 * true, while nombre stays as it was unless NOMBRE_COMPLETO is present.
	 */
	public void parseLogin(SoapObject root) {
        String elementName;
        String elementValue;
        PropertyInfo prop = new PropertyInfo();
        
        for (int i = 0; i < root.getPropertyCount(); i++)
        {
            Object element = root.getProperty(i);
            
            if (element instanceof SoapObject) {
    	        prop = new PropertyInfo();
                root.getPropertyInfo(i,prop);
                elementName=prop.getName();
	            // Replaces the shared current bubble each time a burbuja object appears, so if
	            // there are several the last one wins; its fields go to Global.currentBurbuja and
	            // not to this user.
	            if (elementName.equalsIgnoreCase("burbuja")) {
	            	Burbuja b = new Burbuja();
	            	b.parseBurbuja((SoapObject)root.getProperty(i));
	            	Global.currentBurbuja = b;
	            }
	            else
	            	parseLogin((SoapObject)root.getProperty(i));
            }
            else {
            	
	        	prop = new PropertyInfo();
	            root.getPropertyInfo(i,prop); // obtencion de elementos
	            elementName=prop.getName();
	            elementValue=prop.getValue().toString();
	            if (elementName.equalsIgnoreCase("NICKNAME")) 
	            	login = elementValue;
	            if (elementName.equalsIgnoreCase("NOMBRE_COMPLETO")) 
	            	nombre = elementValue;
	            if (elementName.equalsIgnoreCase("IDUSUARIO")) 
	            	identificador = elementValue;
	            if (elementName.equalsIgnoreCase("EMAIL")) 
	            	email = elementValue;
	            if (elementName.equalsIgnoreCase("TELEFONO")) 
	            	telefono = elementValue;
	            if (elementName.equalsIgnoreCase("FOTO")) 
	            	foto = elementValue;
	            if (elementName.equalsIgnoreCase("ALERT_BURBUJA_CERCANA")) 
	            	alertBurbuja = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("ALERT_CENTRO_RADIO_BURBUJA")) 
	            	alertRadio = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("ALERT_CHAT_PRIVADO")) 
	            	alertMensajePrivado = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("ALERT_MENSAJE_BURBUJA")) 
	            	alertMensajeBurbuja = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("CAMBIOS_NICKNAME")) 
	            	cambios_nick = elementValue;
	            // The bubble id is kept here as plain text, separate from any Burbuja built from a
	            // nested burbuja object.
	            if (elementName.equalsIgnoreCase("IDBURBUJA")) 
	            	idburbuja = elementValue;

            }
        }
	}


	/**
	 * Unlike parseLogin, this method never treats nested objects as bubbles: their primitive
	 * properties are read into this user, so tags such as IDBURBUJA inside a nested object are
	 * copied here too.
	 */
	public void parseUsuario(SoapObject root) {
        String elementName;
        String elementValue;
        PropertyInfo prop = new PropertyInfo();
        
        for (int i = 0; i < root.getPropertyCount(); i++)
        {
            Object element = root.getProperty(i);
            
            if (element instanceof SoapObject) {
                parseUsuario((SoapObject)root.getProperty(i));
            }
            else {
            	
	        	prop = new PropertyInfo();
	            root.getPropertyInfo(i,prop); // obtencion de elementos
	            elementName=prop.getName();
	            elementValue=prop.getValue().toString();
	            // Order matters here: NICKNAME fills nombre only as a fallback, and a later
	            // NOMBRE_COMPLETO overrides it, but if NOMBRE_COMPLETO comes first the nickname
	            // replaces the full name.
	            if (elementName.equalsIgnoreCase("NICKNAME")) {
	            	login = elementValue;
	            	nombre=elementValue;
	            }
	            if (elementName.equalsIgnoreCase("NOMBRE_COMPLETO")) 
	            	nombre = elementValue;
	            if (elementName.equalsIgnoreCase("IDUSUARIO")) 
	            	identificador = elementValue;
	            if (elementName.equalsIgnoreCase("EMAIL")) 
	            	email = elementValue;
	            if (elementName.equalsIgnoreCase("TELEFONO")) 
	            	telefono = elementValue;
	            if (elementName.equalsIgnoreCase("FOTO")) 
	            	foto = elementValue;
	            if (elementName.equalsIgnoreCase("ALERT_BURBUJA_CERCANA")) 
	            	alertBurbuja =elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("ALERT_CENTRO_RADIO_BURBUJA")) 
	            	alertRadio = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("ALERT_CHAT_PRIVADO")) 
	            	alertMensajePrivado = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("ALERT_MENSAJE_BURBUJA")) 
	            	alertMensajeBurbuja = elementValue.equalsIgnoreCase("1");
	            if (elementName.equalsIgnoreCase("CAMBIOS_NICKNAME")) 
	            	cambios_nick = elementValue;
	            if (elementName.equalsIgnoreCase("IDBURBUJA")) 
	            	idburbuja = elementValue;

            }
        }
	}

}
