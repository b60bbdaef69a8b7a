/*
 * Collects Burbuja objects from a ksoap2 response: parseBurbujas walks the SoapObject tree
 * recursively, and each nested object named BURBUJA becomes one Burbuja filled by
 * Burbuja.parseBurbuja. Results build up in lista across calls until clear empties it.
 */
package zenverio.apps.bubbling.clases;

import java.util.ArrayList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ListaBurbujas {
	public ArrayList<Burbuja> lista;
	
	public void parseBurbujas(SoapObject root) {
        String elementName;
        
        if (lista == null) lista = new ArrayList<Burbuja>();
        
        PropertyInfo prop = new PropertyInfo();
        for (int i = 0; i < root.getPropertyCount(); i++)
        {
            Object element = root.getProperty(i);
            
            if (element instanceof SoapObject) {
    	        prop = new PropertyInfo();
                root.getPropertyInfo(i,prop);
                elementName=prop.getName();
	            if (elementName.equalsIgnoreCase("BURBUJA")) {
	            	Burbuja b = new Burbuja();
	            	b.parseBurbuja((SoapObject)root.getProperty(i));
	            	lista.add(b);
	            }
	            else
	            	parseBurbujas((SoapObject)root.getProperty(i));
            }
            else {
            	
	        	// Primitive properties at this level add nothing to the list.
	        	prop = new PropertyInfo();
	            root.getPropertyInfo(i,prop); // obtencion de elementos
	
            }
        }
	}

	public void clear() {
	    if (lista != null) lista.clear();
	}
	
}
