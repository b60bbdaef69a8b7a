/*
 * Fills a bubble record from a ksoap2 SoapObject tree by matching property names
 * case-insensitively and copying their text into public String fields. Nested objects are walked
 * recursively into the same instance, so fields found at any depth land on one Burbuja, and a
 * later property with the same name overwrites an earlier one. Other classes in this package
 * create a Burbuja and call parseBurbuja on a subtree.
 */
package zenverio.apps.bubbling.clases;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class Burbuja {
	public String identificador;
	public String nombre;
	public String latitud;
	public String longitud;
	public String radio;
	public String info;
	public String foto;
	public String file;
	
	public String datos;
	public String estado;
	/**
	 * Stays null until a USUARIO_EN_BURBUJA property is seen; the parser sets it to true whatever
	 * the property's value, and never sets it to false.
	 */
	public Boolean usuarioEnBurbuja;

	
	public String usuariosActivos;
	public String historicoUsuarios;
	public String pendientes;

	
	/**
	 * Fields with no matching tag here (info, file, datos, estado, pendientes) keep whatever value
	 * they already had.
	 */
	public void parseBurbuja(SoapObject root) {
        String elementName;
        String elementValue;
        PropertyInfo prop = new PropertyInfo();
        
        for (int i = 0; i < root.getPropertyCount(); i++)
        {
            Object element = root.getProperty(i);
            
            if (element instanceof SoapObject) {
	            parseBurbuja((SoapObject)root.getProperty(i));
            }
            else {
	        	prop = new PropertyInfo();
	            
	            root.getPropertyInfo(i,prop);
	            elementName=prop.getName();
	            // Every primitive value is turned into text before its name is checked, so
	            // properties with unknown names go through this conversion too.
	            elementValue=prop.getValue().toString();

	            if (elementName.equalsIgnoreCase("IDBURBUJA")) 
	            	identificador = elementValue;
	      	          	
	            if (elementName.equalsIgnoreCase("NOMBRE")) 
	            	nombre = elementValue;
	       		
	            if (elementName.equalsIgnoreCase("LATITUD")) 
	            	latitud = elementValue;

	            if (elementName.equalsIgnoreCase("LONGITUD")) 
	            	longitud = elementValue;
	            
	            if (elementName.equalsIgnoreCase("RADIO")) 
	            	radio = elementValue;
	            
	            if (elementName.equalsIgnoreCase("FOTO")) 
	            	foto = elementValue;	            

	            if (elementName.equalsIgnoreCase("HISTORICO_USUARIOS")) 
	            	historicoUsuarios = elementValue;
	            
	            if (elementName.equalsIgnoreCase("USUARIOS_ACTIVOS")) 
	            	usuariosActivos = elementValue;
                       
	            if (elementName.equalsIgnoreCase("USUARIO_EN_BURBUJA")) {
	            	usuarioEnBurbuja =true;
	            }       
            }
        }
	

	}
	
}
