/*
 * Holds the messages of one chat and builds Mensaje objects from two sources. parseMsgs walks a
 * ksoap2 SoapObject tree recursively, and the two parseaXML methods read raw XML text with the DOM
 * parser. parseMsgs appends into nuevos, which prepara must have created and emptied first, while
 * the XML methods rebuild msgs from scratch on every call. esBurbuja decides which sender
 * attribute parseMsgs reads, and the sender is compared with Global.currentUser.login to decide
 * the side each message is shown on.
 */
package zenverio.apps.bubbling.clases;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Chat {
	public String idmensaje;
	public String fecha;
	public String usuario;
	public String msg;
	public Boolean esBurbuja;
	public Boolean izquierda;
	public String idchat;
	public String pathFile;
	public ArrayList<Mensaje> msgs;
	public ArrayList<Mensaje> nuevos;
	

	/**
	 * Call before parseMsgs: it creates both lists if needed and empties nuevos, while msgs keeps
	 * its contents.
	 */
	public void prepara() {
		if (msgs ==null) msgs = new ArrayList<Mensaje>();
		if (nuevos ==null) nuevos = new ArrayList<Mensaje>();
	    nuevos.clear();
	}
	
	/**
	 * A nested SoapObject named msg is handed whole to Mensaje.parseMsg, and any other nested
	 * object is searched recursively, so msg entries are collected at any depth in document order.
	 * Primitive entries named msg are built here from their attributes, and other primitive
	 * entries are skipped.
	 */
	public void parseMsgs(SoapObject root) {
        String elementName;
        String elementValue;
        String idMsg, sender;
        PropertyInfo prop = new PropertyInfo();
        for (int i = 0; i < root.getPropertyCount(); i++)
        {
            Object element = root.getProperty(i);
            if (element instanceof SoapObject) {
    	        prop = new PropertyInfo();
                root.getPropertyInfo(i,prop);
                elementName=prop.getName();
                if (elementName.equalsIgnoreCase("msg")) {
                	Mensaje m = new Mensaje();
                	m.parseMsg((SoapObject)root.getProperty(i));
                	nuevos.add(m);
                }
                else {
	            	parseMsgs((SoapObject)root.getProperty(i));
                }
       	
            }
            else {
            	
	        	prop = new PropertyInfo();
	            root.getPropertyInfo(i,prop); // obtencion de elementos
	            elementName=prop.getName();
	            elementValue=prop.getValue().toString();
	            // Example: with esBurbuja false, a primitive msg carrying idmsg="7" and
	            // idsender="u1" gives a Mensaje with idmensaje "7" and usuario "u1".
	            if (elementName.equalsIgnoreCase("msg")) {
	            	SoapPrimitive t =(SoapPrimitive) prop.getValue();
		            if (esBurbuja) {
		            	 idMsg = t.getAttribute("idmsg").toString();
		                 sender = t.getAttribute("sender").toString();
		            }
		            else {
		            	 idMsg = t.getAttribute("idmsg").toString();
		                 sender = t.getAttribute("idsender").toString();
		            }
	                
		            Mensaje m = new Mensaje();
		            m.idmensaje = idMsg;
		            m.usuario = sender;
		            // Messages sent by the logged-in user get izquierda false, and everyone else's
		            // get true; the comparison is case-sensitive.
		            if (sender.equals(Global.currentUser.login)) m.izquierda= false;
		            else m.izquierda = true;
	            	m.msg = elementValue;
		            // Keeps the raw primitive so its other attributes can still be reached from
		            // the Mensaje.
		            m.tramaSoap = (SoapPrimitive) prop.getValue();
            	    nuevos.add(m);
	            }
	        	
            }
        }
	}

	/**
	 * Replaces msgs with every msg element found anywhere in the XML, in document order, reading
	 * the idmsg, fecha and sender attributes and the element's text. Any exception ends parsing
	 * silently and leaves msgs holding the messages read before it; this includes a missing
	 * attribute, where getNamedItem returns null.
	 */
	public void parseaXMLBurbuja(String xml) {
		if (msgs ==null) msgs = new ArrayList<Mensaje>();
		msgs.clear();

	    try {
	       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	       // Evita la resolucion de entidades externas
	       dbf.setExpandEntityReferences(false);
	       // Not every parser supports this feature, and the empty catch lets parsing go ahead
	       // without it.
	       try {
	    	   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	       } catch (Exception ignored) {
	       }
	       // The string is encoded as UTF-8 bytes so the parser reads it with a known encoding.
	       InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

	       DocumentBuilder db = dbf.newDocumentBuilder();
	       Document doc = db.parse(is);
	       
	       NodeList nodos = doc.getElementsByTagName("msg");
	       // Recorremos el nodo hijo
	       for (int i=0; i<nodos.getLength(); i++) {
              Node nodo = nodos.item(i);
              // getTextContent joins all the text below the element, so any markup nested inside a
              // msg is flattened to plain text.
              String aux = nodo.getTextContent();
              
              NamedNodeMap mapaNodos = nodo.getAttributes();
              String idmsg = mapaNodos.getNamedItem("idmsg").getNodeValue();
              String fecha = mapaNodos.getNamedItem("fecha").getNodeValue();
              String sender = mapaNodos.getNamedItem("sender").getNodeValue();

              Mensaje m = new Mensaje();
              m.idmensaje = idmsg;
              m.fecha = fecha;
              m.usuario = sender;
              m.msg = aux;
              msgs.add(m);
	       }
	    }
	    catch (Exception e) {
	    }		
	}

	/**
	 * Uses the same steps and attribute names as parseaXMLBurbuja, including clearing msgs first
	 * and stopping silently on any exception.
	 */
	public void parseaXMLChatPrivado(String xml) {
		if (msgs ==null) msgs = new ArrayList<Mensaje>();
		msgs.clear();

	    try {
	       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	       // Evita la resolucion de entidades externas
	       dbf.setExpandEntityReferences(false);
	       try {
	    	   dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	       } catch (Exception ignored) {
	       }
	       InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

	       DocumentBuilder db = dbf.newDocumentBuilder();
	       Document doc = db.parse(is);
	       
	       NodeList nodos = doc.getElementsByTagName("msg");
	       // Recorremos el nodo hijo
	       for (int i=0; i<nodos.getLength(); i++) {
              Node nodo = nodos.item(i);
              String aux = nodo.getTextContent();
              
              NamedNodeMap mapaNodos = nodo.getAttributes();
              String idmsg = mapaNodos.getNamedItem("idmsg").getNodeValue();
              String fecha = mapaNodos.getNamedItem("fecha").getNodeValue();
              String sender = mapaNodos.getNamedItem("sender").getNodeValue();

              Mensaje m = new Mensaje();
              m.idmensaje = idmsg;
              m.fecha = fecha;
              m.usuario = sender;
              m.msg = aux;
              msgs.add(m);
	       }
	    }
	    catch (Exception e) {
	    }		
	}



}
