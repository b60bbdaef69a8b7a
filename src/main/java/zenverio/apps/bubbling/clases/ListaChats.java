/*
 * Reads a response that describes one bubble and its private chats. parseBurbuja walks the
 * SoapObject tree, copies known primitive fields into burbuja, and sends the subtree named CHATS
 * to parseChats, which turns each nested CHAT object into a ChatPrivado appended to lista. Both
 * fields are created on first use and never cleared here, so repeated calls add more chats to the
 * same list.
 */
package zenverio.apps.bubbling.clases;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ListaChats {
	public Burbuja burbuja;
	public ArrayList<ChatPrivado> lista;
	
	public void parseBurbuja(SoapObject root) {
        String elementName;
        String elementValue;
        
        if (burbuja == null) burbuja = new Burbuja();
        if (lista == null) lista = new ArrayList<ChatPrivado>();
        
        PropertyInfo prop;

        // A null root leaves burbuja and lista created but empty.
        if (root!=null) {
	        for (int i = 0; i < root.getPropertyCount(); i++)
	        {
	            Object element = root.getProperty(i);
	            
	            if (element instanceof SoapObject) {
		   	        prop = new PropertyInfo();
		            root.getPropertyInfo(i,prop);
		            elementName=prop.getName();
	
		            if (elementName.equalsIgnoreCase("CHATS")) 
			            	parseChats((SoapObject)root.getProperty(i));
		            else
			            	parseBurbuja((SoapObject)root.getProperty(i));
	            }
	            else {
	            	
		        	prop = new PropertyInfo();
		            root.getPropertyInfo(i,prop); // obtencion de elementos
		            elementName=prop.getName();
		            elementValue=prop.getValue().toString();
		            if (elementName.equalsIgnoreCase("IDBURBUJA")) 
		            	burbuja.identificador = elementValue;
		            if (elementName.equalsIgnoreCase("NOMBRE")) 
		            	burbuja.nombre = elementValue;
		            if (elementName.equalsIgnoreCase("FOTO")) 
		            	burbuja.foto = elementValue;
		            if (elementName.equalsIgnoreCase("RADIO")) 
		            	burbuja.radio = elementValue;
		            if (elementName.equalsIgnoreCase("LATITUD")) 
		            	burbuja.latitud = elementValue;
		            if (elementName.equalsIgnoreCase("LONGITUD")) 
		            	burbuja.longitud = elementValue;
		           
		
	            }
	        }
        }
	}

	
	/**
	 * Assumes lista already exists, as parseBurbuja ensures before it calls here; nested objects
	 * not named CHAT are searched recursively for more CHAT entries.
	 */
	public void parseChats(SoapObject root) {
        String elementName;
        PropertyInfo prop = new PropertyInfo();
        
        for (int i = 0; i < root.getPropertyCount(); i++)
        {
            Object element = root.getProperty(i);
            
            if (element instanceof SoapObject) {
    	        prop = new PropertyInfo();
                root.getPropertyInfo(i,prop);
                elementName=prop.getName();

	            if (elementName.equalsIgnoreCase("CHAT")) {
	            	ChatPrivado chat = new ChatPrivado();
	            	chat.parseChat((SoapObject)root.getProperty(i));
	            	lista.add(chat);
	            }
	            else
	            	parseChats((SoapObject)root.getProperty(i));
            }
            else {
            	
	        	// Primitive properties inside the chat list add nothing.
	        	prop = new PropertyInfo();
	            root.getPropertyInfo(i,prop); // obtencion de elementos
	
            }
        }
	}
	
	
}
