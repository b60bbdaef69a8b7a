/*
 * Stand-in for the SOAP web service of the Bubbling app. The real backend is not part of the
 * repository; this server does its work for real, keeping users, bubbles, chats, messages,
 * photos and reports in memory (DatosBubbling), for as long as the process lives.
 *
 * HTTP on 127.0.0.1 (JDK com.sun.net.httpserver). The app reaches it as an HTTP proxy, so request
 * lines come in absolute form and only the path is looked at:
 *   GET  /servicios/datos/<nombre>  the stored photo (image/jpeg), or 404.
 *   POST anything else              SOAP 1.1: the first element of the Body names the operation,
 *                                   its child elements are the parameters (by local name).
 * The reply is <operacionResponse> holding <valor> and the operation's fields (see DatosBubbling).
 */
package servicio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorBubbling {

	static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String NS_SERVICIO = "http://app.example/servicios/";
	static final String RUTA_DATOS = "/servicios/datos/";

	private final HttpServer servidor;
	private final ExecutorService hilos;
	private final DatosBubbling datos = new DatosBubbling();

	private ServidorBubbling(HttpServer servidor, ExecutorService hilos) {
		this.servidor = servidor;
		this.hilos = hilos;
	}

	/** Starts the server on 127.0.0.1 at the given port (0: a free one). */
	public static ServidorBubbling iniciar(int puerto) {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
			ExecutorService hilos = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "ServidorBubbling");
				t.setDaemon(true);
				return t;
			});
			ServidorBubbling s = new ServidorBubbling(http, hilos);
			http.createContext("/", s::atender);
			http.setExecutor(hilos);
			http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public void detener() {
		servidor.stop(0);
		hilos.shutdownNow();
	}

	/** The reports received so far, one text line each. */
	public synchronized List<String> denuncias() {
		return datos.denuncias();
	}

	public static void main(String[] args) throws InterruptedException {
		int puerto = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
		ServidorBubbling s = iniciar(puerto);
		System.out.println("ServidorBubbling escuchando en el puerto " + s.getPuerto());
		System.out.flush();
		Thread.currentThread().join();
	}

	// HTTP --------------------------------------------------------------------------------------

	private void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			String metodo = ex.getRequestMethod();
			if ("POST".equalsIgnoreCase(metodo)) {
				byte[] cuerpo = ex.getRequestBody().readAllBytes();
				int codigo = 200;
				String xml;
				try {
					xml = atenderSoap(cuerpo);
				} catch (Exception e) {
					System.err.println("ServidorBubbling: petición rechazada: " + e);
					codigo = 500;
					xml = fallo(e);
				}
				enviar(ex, codigo, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if ("GET".equalsIgnoreCase(metodo) && ruta != null && ruta.startsWith(RUTA_DATOS)) {
				byte[] foto = datos.foto(ruta.substring(RUTA_DATOS.length()));
				if (foto == null)
					enviar(ex, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
				else
					enviar(ex, 200, "image/jpeg", foto);
			} else {
				enviar(ex, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(cuerpo);
		}
	}

	// SOAP --------------------------------------------------------------------------------------

	private String atenderSoap(byte[] cuerpo) throws Exception {
		Document doc = leerXml(new InputSource(new ByteArrayInputStream(cuerpo)));
		Element body = null;
		for (Element e : hijos(doc.getDocumentElement()))
			if (nombreLocal(e).equals("Body")) body = e;
		List<Element> enBody = body == null ? List.of() : hijos(body);
		if (enBody.isEmpty())
			throw new IllegalArgumentException("el cuerpo SOAP no trae operación");
		Element op = enBody.get(0);
		Map<String, String> parametros = new HashMap<>();
		for (Element p : hijos(op))
			parametros.putIfAbsent(nombreLocal(p), p.getTextContent());
		String operacion = nombreLocal(op);
		Respuesta r = new Respuesta();
		datos.ejecutar(operacion, new DatosBubbling.Peticion(parametros), r);
		return r.sobre(operacion);
	}

	private static String fallo(Exception e) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + NS_SOAP + "\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Client</faultcode><faultstring>" + escapar(String.valueOf(e.getMessage()))
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
	}

	/** Parses XML namespace-aware, with no DOCTYPE and no external entities. */
	static Document leerXml(InputSource fuente) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(fuente);
	}

	/** The text of an XML fragment such as the app's '<msg ...>texto</msg>'; the fragment itself if it is not XML. */
	static String textoDeFragmento(String fragmento) {
		try {
			return leerXml(new InputSource(new StringReader(fragmento))).getDocumentElement().getTextContent();
		} catch (Exception e) {
			return fragmento;
		}
	}

	private static List<Element> hijos(Element padre) {
		List<Element> lista = new ArrayList<>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) lista.add((Element) n);
		return lista;
	}

	private static String nombreLocal(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}

	static String escapar(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&' -> sb.append("&amp;");
				case '<' -> sb.append("&lt;");
				case '>' -> sb.append("&gt;");
				case '"' -> sb.append("&quot;");
				case '\'' -> sb.append("&apos;");
				default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Builds the children of the <operacionResponse> element; every value is escaped. */
	static final class Respuesta {
		private final StringBuilder xml = new StringBuilder();

		Respuesta valor(Object v) {
			return campo("valor", v);
		}

		/** <nombre>valor</nombre> */
		Respuesta campo(String nombre, Object valor) {
			xml.append('<').append(nombre).append('>').append(escapar(String.valueOf(valor)))
					.append("</").append(nombre).append('>');
			return this;
		}

		Respuesta abre(String nombre) {
			xml.append('<').append(nombre).append('>');
			return this;
		}

		Respuesta cierra(String nombre) {
			xml.append("</").append(nombre).append('>');
			return this;
		}

		/** A text element with attributes: texto("chat", "ana", "idchat", 4, "pendientes", 2). */
		Respuesta texto(String nombre, String texto, Object... atributos) {
			xml.append('<').append(nombre);
			for (int i = 0; i + 1 < atributos.length; i += 2)
				xml.append(' ').append(atributos[i]).append("=\"").append(escapar(String.valueOf(atributos[i + 1]))).append('"');
			xml.append('>').append(escapar(texto)).append("</").append(nombre).append('>');
			return this;
		}

		String sobre(String operacion) {
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"" + NS_SOAP + "\"><soap:Body>"
					+ "<ns1:" + operacion + "Response xmlns:ns1=\"" + NS_SERVICIO + "\">"
					+ xml
					+ "</ns1:" + operacion + "Response></soap:Body></soap:Envelope>";
		}
	}
}
