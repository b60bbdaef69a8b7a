/*
 * Holds pending-message counts taken from a ksoap2 response: one count for a single bubble and,
 * for each chat id, a count and a display name. parsePendientes walks the tree recursively and
 * hands each primitive named burbuja or chat to parseBurbuja or parseChat, which read the
 * idburbuja, idchat and pendientes attributes. The getters turn the stored strings into ints for a
 * given id.
 */
package zenverio.apps.bubbling.clases;

import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MensajesPendientes {
	/**
	 * Both tables are keyed by the idchat attribute, and a repeated id overwrites the previous
	 * entry.
	 */
	public Hashtable<String, String> pendientes;
	public Hashtable<String, String> nombres;
	public String idBurbuja;
	public String pendientesBurbuja;
	public String nombreBurbuja;
	
	
	public void parsePendientes(SoapObject root) {
        String elementName;
        
		if (pendientes==null) pendientes = new Hashtable<String, String>();
		if (nombres==null) nombres = new Hashtable<String, String>();
        
        if (root!=null) {
	        PropertyInfo prop;
	
	        for (int i = 0; i < root.getPropertyCount(); i++)
	        {
	            Object element = root.getProperty(i);
	            
	            if (element instanceof SoapObject) {
	    	        prop = new PropertyInfo();
	                root.getPropertyInfo(i,prop);
	       	
	            	// Nested objects carry no data of their own here; only their primitive
	            	// children are read.
	            	parsePendientes((SoapObject)root.getProperty(i));
	            }
	            else {
	            	
		        	prop = new PropertyInfo();
		            root.getPropertyInfo(i,prop); // obtencion de elementos
		            elementName=prop.getName();
		            
		            if (elementName.equalsIgnoreCase("burbuja")) 
		            	parseBurbuja(prop);
		            else {
		            	if (elementName.equalsIgnoreCase("chat")) 
		            		parseChat(prop);
		            }
	
	            }
	        }
        }
	}


	/**
	 * Example: a chat primitive with text "x", idchat="12" and pendientes="3" stores 12→x in
	 * nombres and 12→3 in pendientes.
	 */
	public void parseChat(PropertyInfo prop) {
        String elementValue=prop.getValue().toString();
    	String nombreCurrent = elementValue;
    	SoapPrimitive t =(SoapPrimitive) prop.getValue();
		String idCurrent = t.getAttribute("idchat").toString();
        String pendientesCurrent = t.getAttribute("pendientes").toString();
        
        nombres.put(idCurrent, nombreCurrent);
		pendientes.put(idCurrent, pendientesCurrent);
		
	}

	/**
	 * Only one bubble is kept: each burbuja entry replaces the name, id and count of the one
	 * before it.
	 */
	public void parseBurbuja(PropertyInfo prop) {
        String elementValue=prop.getValue().toString();
    	nombreBurbuja = elementValue;
    	SoapPrimitive t =(SoapPrimitive) prop.getValue();
		idBurbuja = t.getAttribute("idburbuja").toString();
		pendientesBurbuja = t.getAttribute("pendientes").toString();
		
	}
	
	/**
	 * Sets the bubble fields to "0" rather than null, so getPendientesIdburbuja can still parse a
	 * number after a clear.
	 */
	public void clear() {
		idBurbuja = "0";
		pendientesBurbuja = "0";
		nombreBurbuja="0";
		
		if (nombres !=null) nombres.clear();
		if (pendientes !=null) pendientes.clear();

	}

	/**
	 * Before any parse or clear, idBurbuja is null and equalsIgnoreCase returns false, which gives
	 * 0. Example: after a burbuja entry with idburbuja="5" and pendientes="2",
	 * getPendientesIdburbuja("5") returns 2 and any other id returns 0. A non-numeric count makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getPendientesIdburbuja(String idb) {
		if (idb.equalsIgnoreCase(idBurbuja)) return Integer.parseInt(pendientesBurbuja);
		else return 0;
	}

	
	public int getPendientesIdusuario(String idu) {
		Log.d("Mensajes pendientes:", "Buscando para idchat de usuario "+idu);
		int total=0;
		if (pendientes != null ) {
			// Keys are scanned one by one so that idu matches an idchat key case-insensitively,
			// which a plain get would not do; the first match wins. Example: with 12→3 stored, idu
			// "12" returns 3 and "99" returns 0.
			for(Enumeration<String> e = pendientes.keys() ;e.hasMoreElements() ;) {
				Object k = e.nextElement();
				Object texto = pendientes.get(k);
				if (texto ==null) texto = "0";
				if (k.toString().equalsIgnoreCase(idu)) {
					total = Integer.parseInt(texto.toString());
					Log.d("Mensajes pendientes:", " idchat de usuario "+k+"= "+texto);
					return total;
				}
			}
			Log.d("Mensajes pendientes:", " idchat de usuario "+idu+" No se han encontrado mensajes");
		}
		
		return total;
	}

}
