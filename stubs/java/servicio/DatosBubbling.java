/*
 * Stand-in for the data of the Bubbling web service, kept in memory, and its SOAP operations
 * (see ServidorBubbling). Every reply is computed from the requests before it. All access goes
 * through the synchronized methods, so the app's threads may call at the same time.
 *
 * Delivery: each message has an id from one counter shared by all conversations. A conversation
 * (bubble or private chat) remembers, per user, the highest id already given to that user; the
 * messages above it are the user's pending ones. Joining a bubble starts its mark at the current
 * id, so a newcomer is not given the bubble's earlier messages.
 */
package servicio;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import servicio.ServidorBubbling.Respuesta;

final class DatosBubbling {

	static final String FOTO_USUARIO = "no_img_usr.jpg";
	static final String FOTO_BURBUJA = "no_img_bub.jpg";
	static final double RADIO_TIERRA = 6371000;
	static final double DISTANCIA_CERCANAS = 5000;
	static final DateTimeFormatter FORMATO_FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static final class Usuario {
		int id;
		String nick, password, nombre, email, telefono;
		String foto = FOTO_USUARIO;
		int fotosSubidas;
		String dispositivo = "";
		boolean conectado;
		double[] posicion;		// {latitud, longitud}, null until the first one
		Burbuja burbuja;		// current bubble, null when none
	}

	static final class Mensaje {
		int id;
		String fecha;
		Usuario autor;
		String texto;
	}

	static class Conversacion {
		final List<Mensaje> mensajes = new ArrayList<>();
		final Map<Integer, Integer> entregados = new HashMap<>();	// usuario -> highest id given

		int pendientes(Usuario u) {
			int visto = entregados.getOrDefault(u.id, 0), n = 0;
			for (Mensaje m : mensajes)
				if (m.id > visto && m.autor != u) n++;
			return n;
		}

		/** The messages not yet given to u (own ones included), marking them given. */
		List<Mensaje> entregar(Usuario u) {
			int visto = entregados.getOrDefault(u.id, 0);
			List<Mensaje> lista = new ArrayList<>();
			for (Mensaje m : mensajes)
				if (m.id > visto) lista.add(m);
			if (!lista.isEmpty()) entregados.put(u.id, lista.get(lista.size() - 1).id);
			return lista;
		}
	}

	static final class Burbuja extends Conversacion {
		int id;
		String nombre;
		double latitud, longitud, radio;
		String foto = FOTO_BURBUJA;
		final Set<Integer> miembros = new LinkedHashSet<>();
		final Set<Integer> historico = new HashSet<>();
	}

	static final class Chat extends Conversacion {
		int id;
		Usuario usuario1, usuario2;
		final Set<Integer> ocultoPara = new HashSet<>();	// users who deleted it from their list

		Usuario otro(Usuario u) {
			return u == usuario1 ? usuario2 : usuario1;
		}

		boolean de(Usuario u) {
			return u == usuario1 || u == usuario2;
		}
	}

	/** The parameters of one request, by name; a missing one reads as "". */
	static final class Peticion {
		private final Map<String, String> valores;

		Peticion(Map<String, String> valores) {
			this.valores = valores;
		}

		String texto(String nombre) {
			String v = valores.get(nombre);
			return v == null ? "" : v;
		}

		int id(String nombre) {
			try {
				return Integer.parseInt(texto(nombre).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** A decimal number, with '.' or ',' as the mark; null when there is none. */
		Double numero(String nombre) {
			try {
				double d = Double.parseDouble(texto(nombre).trim().replace(',', '.'));
				return Double.isFinite(d) ? d : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/** {latitud, longitud}; null when missing, out of range, or 0,0 (the app's "no fix"). */
		double[] posicion(String lat, String lon) {
			Double la = numero(lat), lo = numero(lon);
			if (la == null || lo == null || Math.abs(la) > 90 || Math.abs(lo) > 180 || (la == 0 && lo == 0))
				return null;
			return new double[] { la, lo };
		}
	}

	private final Map<Integer, Usuario> usuarios = new LinkedHashMap<>();
	private final Map<Integer, Burbuja> burbujas = new LinkedHashMap<>();
	private final Map<Integer, Chat> chats = new LinkedHashMap<>();
	private final Set<String> bloqueos = new HashSet<>();		// "a>b": user a blocks user b
	private final Map<String, byte[]> fotos = new HashMap<>();
	private final List<String> denuncias = new ArrayList<>();
	private int ultimoUsuario, ultimaBurbuja, ultimoChat, ultimoMensaje;

	synchronized List<String> denuncias() {
		return List.copyOf(denuncias);
	}

	synchronized byte[] foto(String nombre) {
		return fotos.get(nombre);
	}

	synchronized void ejecutar(String operacion, Peticion q, Respuesta r) {
		switch (operacion) {
			case "loginAuth" -> loginAuth(q, r);
			case "registroUsuario" -> registroUsuario(q, r);
			case "modificarUsuario" -> modificarUsuario(q, r);
			case "logoutUsuario" -> logoutUsuario(q, r);
			case "obtenerBurbujasCercanas" -> obtenerBurbujasCercanas(q, r);
			case "unirseABurbuja" -> unirseABurbuja(q, r);
			case "abandonarBurbuja" -> abandonarBurbuja(q, r);
			case "crearBurbuja" -> crearBurbuja(q, r);
			case "obtenerUsuariosBurbuja" -> obtenerUsuariosBurbuja(q, r);
			case "getChats" -> getChats(q, r);
			case "obtenerMensajesPendientes" -> obtenerMensajesPendientes(q, r);
			case "enviarMsgChatBurbuja" -> enviarMsgChatBurbuja(q, r);
			case "getChatBurbuja" -> getChatBurbuja(q, r);
			case "enviarMsgChatPrivado" -> enviarMsgChatPrivado(q, r);
			case "getChatPrivado" -> getChatPrivado(q, r);
			case "iniciarChatPrivado" -> iniciarChatPrivado(q, r);
			case "compruebaChatPrivado" -> compruebaChatPrivado(q, r);
			case "bloqueaChatPrivado" -> bloquear(q, r, true);
			case "desbloqueaChatPrivado" -> bloquear(q, r, false);
			case "eliminarChatUsuario" -> eliminarChatUsuario(q, r);
			case "denunciarUsuario" -> denunciarUsuario(q, r);
			case "denunciarBurbuja" -> denunciarBurbuja(q, r);
			default -> r.valor(-1);
		}
	}

	// Users -------------------------------------------------------------------------------------

	private void loginAuth(Peticion q, Respuesta r) {
		Usuario u = porNick(q.texto("login"));
		if (u == null || !u.password.equals(q.texto("password"))) {
			r.valor(-1);
			return;
		}
		u.dispositivo = q.texto("dispositivo");
		u.conectado = true;
		r.valor(1).campo("IDUSUARIO", u.id).campo("NICKNAME", u.nick).campo("NOMBRE_COMPLETO", u.nombre)
				.campo("EMAIL", u.email).campo("TELEFONO", u.telefono).campo("FOTO", u.foto);
		r.campo("IDBURBUJA", u.burbuja == null ? 0 : u.burbuja.id);
		if (u.burbuja != null) {
			r.abre("burbuja");
			camposBurbuja(r, u.burbuja);
			r.cierra("burbuja");
		}
	}

	private void registroUsuario(Peticion q, Respuesta r) {
		String nick = q.texto("login"), email = q.texto("email");
		if (nick.isBlank() || q.texto("password").isEmpty()) {
			r.valor(-1);
			return;
		}
		if (porNick(nick) != null) {
			r.valor(-6);
			return;
		}
		if (porEmail(email) != null) {
			r.valor(-5);
			return;
		}
		Usuario u = new Usuario();
		u.id = ++ultimoUsuario;
		u.nick = nick;
		u.password = q.texto("password");
		u.nombre = q.texto("nombre");
		u.email = email;
		u.telefono = q.texto("telefono");
		u.dispositivo = q.texto("dispositivo");
		usuarios.put(u.id, u);
		fotoUsuario(u, q.texto("foto"));
		r.valor(u.id);
	}

	private void modificarUsuario(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		if (u == null) {
			r.valor(-1);
			return;
		}
		String nick = q.texto("login"), email = q.texto("email");
		Usuario otro = porNick(nick);
		if (otro != null && otro != u) {
			r.valor(-6);
			return;
		}
		otro = porEmail(email);
		if (otro != null && otro != u) {
			r.valor(-5);
			return;
		}
		if (!nick.isBlank()) u.nick = nick;
		u.nombre = q.texto("nombre");
		u.email = email;
		u.telefono = q.texto("telefono");
		fotoUsuario(u, q.texto("foto"));
		r.valor(1);
	}

	private void logoutUsuario(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		if (u == null) {
			r.valor(-1);
			return;
		}
		u.conectado = false;
		r.valor(1);
	}

	// Bubbles -----------------------------------------------------------------------------------

	private void obtenerBurbujasCercanas(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		if (u == null) {
			r.valor(-1);
			return;
		}
		double[] pos = q.posicion("latitud", "longitud");
		if (pos != null) {
			u.posicion = pos;
			if (u.burbuja != null && !dentro(u.burbuja, pos)) salir(u);
		}
		r.valor(1);
		if (u.posicion == null) return;
		for (Burbuja b : burbujas.values()) {
			if (distancia(u.posicion[0], u.posicion[1], b.latitud, b.longitud) > DISTANCIA_CERCANAS) continue;
			r.abre("burbuja");
			camposBurbuja(r, b);
			r.campo("USUARIOS_ACTIVOS", b.miembros.size()).campo("HISTORICO_USUARIOS", b.historico.size());
			if (u.burbuja == b) r.campo("USUARIO_EN_BURBUJA", 1);
			r.cierra("burbuja");
		}
	}

	private void unirseABurbuja(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		Burbuja b = burbujas.get(q.id("idburbuja"));
		if (u == null || b == null) {
			r.valor(-1);
			return;
		}
		if (u.posicion == null || !dentro(b, u.posicion)) {
			r.valor(-4);
			return;
		}
		entrar(u, b);
		r.valor(1);
	}

	private void abandonarBurbuja(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		if (u == null) {
			r.valor(-1);
			return;
		}
		if (u.burbuja != null && u.burbuja.id == q.id("idburbuja")) salir(u);
		r.valor(1);
	}

	private void crearBurbuja(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		double[] centro = q.posicion("latitud", "longitud");
		Double radio = q.numero("radio");
		String nombre = q.texto("nombre").trim();
		if (u == null || centro == null || radio == null || radio <= 0 || nombre.isEmpty()) {
			r.valor(-1);
			return;
		}
		Burbuja b = new Burbuja();
		b.id = ++ultimaBurbuja;
		b.nombre = nombre;
		b.latitud = centro[0];
		b.longitud = centro[1];
		b.radio = radio;
		String foto = guardarFoto(q.texto("foto"), "burbuja_" + b.id + ".jpg");
		if (foto != null) b.foto = foto;
		burbujas.put(b.id, b);
		entrar(u, b);
		r.valor(b.id);
	}

	private void obtenerUsuariosBurbuja(Peticion q, Respuesta r) {
		Burbuja b = burbujas.get(q.id("idburbuja"));
		if (b == null) {
			r.valor(-1);
			return;
		}
		r.valor(1);
		for (int id : b.miembros) {
			Usuario m = usuarios.get(id);
			r.abre("usuario").campo("IDUSUARIO", m.id).campo("NICKNAME", m.nick).campo("FOTO", m.foto).cierra("usuario");
		}
	}

	// Chat list and pending messages --------------------------------------------------------

	private void getChats(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		if (u == null) {
			r.valor(-1);
			return;
		}
		r.valor(1);
		if (u.burbuja != null) {
			r.abre("burbuja");
			camposBurbuja(r, u.burbuja);
			r.cierra("burbuja");
		}
		r.abre("CHATS");
		for (Chat c : chatsVisibles(u)) {
			Usuario o = c.otro(u);
			r.abre("CHAT").campo("IDCHAT", c.id).campo("IDUSUARIO", o.id).campo("NICKNAME", o.nick)
					.campo("FOTO", o.foto).campo("PENDIENTES", c.pendientes(u)).cierra("CHAT");
		}
		r.cierra("CHATS");
	}

	private void obtenerMensajesPendientes(Peticion q, Respuesta r) {
		Usuario u = usuarios.get(q.id("idusuario"));
		if (u == null || !u.conectado) {
			r.valor(-5);
			return;
		}
		if (!u.dispositivo.equals(q.texto("dispositivo"))) {
			r.valor(-4);
			return;
		}
		r.valor(1);
		Burbuja b = u.burbuja;
		if (b == null)
			r.texto("burbuja", "", "idburbuja", 0, "pendientes", 0);
		else
			r.texto("burbuja", b.nombre, "idburbuja", b.id, "pendientes", b.pendientes(u));
		for (Chat c : chatsVisibles(u))
			r.texto("chat", c.otro(u).nick, "idchat", c.id, "pendientes", c.pendientes(u));
	}

	// Bubble chat -------------------------------------------------------------------------------

	private void enviarMsgChatBurbuja(Peticion q, Respuesta r) {
		Burbuja b = burbujas.get(q.id("idburbuja"));
		Usuario u = porNick(q.texto("login"));
		if (b == null || u == null) {
			r.valor(-1);
			return;
		}
		b.mensajes.add(nuevoMensaje(u, q.texto("msg")));
		r.valor(1);
	}

	private void getChatBurbuja(Peticion q, Respuesta r) {
		Burbuja b = burbujas.get(q.id("idburbuja"));
		Usuario u = porNick(q.texto("login"));
		if (b == null || u == null) {
			r.valor(-1);
			return;
		}
		b.entregados.putIfAbsent(u.id, ultimoMensaje);	// never joined: only what comes from now on
		r.valor(1);
		for (Mensaje m : b.entregar(u))
			r.texto("msg", m.texto, "idmsg", m.id, "fecha", m.fecha, "sender", m.autor.nick);
	}

	// Private chats -----------------------------------------------------------------------------

	private void enviarMsgChatPrivado(Peticion q, Respuesta r) {
		Usuario u1 = porNick(q.texto("login1")), u2 = porNick(q.texto("login2"));
		if (u1 == null || u2 == null || u1 == u2) {
			r.valor(-1);
			return;
		}
		if (bloquea(u1, u2) || bloquea(u2, u1)) {
			r.valor(-2);
			return;
		}
		Chat c = chatEntre(u1, u2, true);
		c.ocultoPara.clear();		// a new message brings a deleted chat back to both lists
		c.mensajes.add(nuevoMensaje(u1, q.texto("msg")));
		r.valor(1);
	}

	private void getChatPrivado(Peticion q, Respuesta r) {
		Usuario u1 = porNick(q.texto("login1")), u2 = porNick(q.texto("login2"));
		if (u1 == null || u2 == null || u1 == u2) {
			r.valor(-1);
			return;
		}
		r.valor(1);
		Chat c = chatEntre(u1, u2, false);
		if (c == null) return;
		for (Mensaje m : c.entregar(u1))
			r.texto("msg", m.texto, "idmsg", m.id, "fecha", m.fecha, "idsender", m.autor.nick);
	}

	private void iniciarChatPrivado(Peticion q, Respuesta r) {
		Usuario u1 = usuarios.get(q.id("idusuario1")), u2 = usuarios.get(q.id("idusuario2"));
		if (u1 == null || u2 == null || u1 == u2) {
			r.valor(-1);
			return;
		}
		Chat c = chatEntre(u1, u2, true);
		c.ocultoPara.remove(u1.id);
		r.valor(c.id);
	}

	private void compruebaChatPrivado(Peticion q, Respuesta r) {
		Usuario u1 = usuarios.get(q.id("idusuario1")), u2 = usuarios.get(q.id("idusuario2"));
		if (u1 == null || u2 == null || u1 == u2) {
			r.valor(-1);
			return;
		}
		r.valor((bloquea(u1, u2) ? 1 : 0) + (bloquea(u2, u1) ? 2 : 0));
	}

	private void bloquear(Peticion q, Respuesta r, boolean bloquear) {
		Usuario u1 = usuarios.get(q.id("idusuario1")), u2 = usuarios.get(q.id("idusuario2"));
		if (u1 == null || u2 == null || u1 == u2) {
			r.valor(-1);
			return;
		}
		if (bloquear)
			bloqueos.add(u1.id + ">" + u2.id);
		else
			bloqueos.remove(u1.id + ">" + u2.id);
		r.valor(1);
	}

	private void eliminarChatUsuario(Peticion q, Respuesta r) {
		Usuario u1 = usuarios.get(q.id("idusuario1")), u2 = usuarios.get(q.id("idusuario2"));
		if (u1 == null || u2 == null || u1 == u2) {
			r.valor(-1);
			return;
		}
		Chat c = chatEntre(u1, u2, false);
		if (c != null) {
			c.ocultoPara.add(u1.id);
			c.entregados.put(u1.id, ultimoMensaje);	// what was there is gone for him
		}
		r.valor(1);
	}

	// Reports -----------------------------------------------------------------------------------

	private void denunciarUsuario(Peticion q, Respuesta r) {
		Usuario d = usuarios.get(q.id("iddenunciado"));
		if (d == null) {
			r.valor(-1);
			return;
		}
		denuncias.add("usuario " + d.id + " (" + d.nick + ") denunciado por " + quien(q.texto("iddenunciador"))
				+ ": " + q.texto("motivo") + ", contacto: " + q.texto("mail"));
		r.valor(1);
	}

	private void denunciarBurbuja(Peticion q, Respuesta r) {
		Burbuja b = burbujas.get(q.id("idburbuja"));
		if (b == null) {
			r.valor(-1);
			return;
		}
		denuncias.add("burbuja " + b.id + " (" + b.nombre + ") denunciada por " + quien(q.texto("iddenunciador"))
				+ ": " + q.texto("motivo") + ", contacto: " + q.texto("mail"));
		r.valor(1);
	}

	private String quien(String id) {
		try {
			Usuario u = usuarios.get(Integer.parseInt(id.trim()));
			if (u != null) return "usuario " + u.id + " (" + u.nick + ")";
		} catch (NumberFormatException e) {
			// not an id: reported as sent
		}
		return "usuario '" + id + "'";
	}

	// Helpers -----------------------------------------------------------------------------------

	private Usuario porNick(String nick) {
		if (nick.isBlank()) return null;
		for (Usuario u : usuarios.values())
			if (u.nick.equalsIgnoreCase(nick)) return u;
		return null;
	}

	private Usuario porEmail(String email) {
		if (email.isBlank()) return null;
		for (Usuario u : usuarios.values())
			if (u.email.equalsIgnoreCase(email)) return u;
		return null;
	}

	private void entrar(Usuario u, Burbuja b) {
		if (u.burbuja == b) return;
		salir(u);
		u.burbuja = b;
		b.miembros.add(u.id);
		b.historico.add(u.id);
		b.entregados.merge(u.id, ultimoMensaje, Math::max);
	}

	private void salir(Usuario u) {
		if (u.burbuja != null) u.burbuja.miembros.remove(u.id);
		u.burbuja = null;
	}

	private static boolean dentro(Burbuja b, double[] pos) {
		return distancia(pos[0], pos[1], b.latitud, b.longitud) <= b.radio;
	}

	/** Haversine distance in metres. */
	static double distancia(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * RADIO_TIERRA * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static void camposBurbuja(Respuesta r, Burbuja b) {
		r.campo("IDBURBUJA", b.id).campo("NOMBRE", b.nombre).campo("LATITUD", b.latitud)
				.campo("LONGITUD", b.longitud).campo("RADIO", b.radio).campo("FOTO", b.foto);
	}

	private List<Chat> chatsVisibles(Usuario u) {
		List<Chat> lista = new ArrayList<>();
		for (Chat c : chats.values())
			if (c.de(u) && !c.ocultoPara.contains(u.id)) lista.add(c);
		return lista;
	}

	private Chat chatEntre(Usuario u1, Usuario u2, boolean crear) {
		for (Chat c : chats.values())
			if (c.de(u1) && c.de(u2)) return c;
		if (!crear) return null;
		Chat c = new Chat();
		c.id = ++ultimoChat;
		c.usuario1 = u1;
		c.usuario2 = u2;
		chats.put(c.id, c);
		return c;
	}

	private boolean bloquea(Usuario a, Usuario b) {
		return bloqueos.contains(a.id + ">" + b.id);
	}

	/** msg is the app's '<msg ... idmsg="##" fecha="##" >texto</msg>': only its text is kept. */
	private Mensaje nuevoMensaje(Usuario autor, String msg) {
		Mensaje m = new Mensaje();
		m.id = ++ultimoMensaje;
		m.fecha = LocalDateTime.now().format(FORMATO_FECHA);
		m.autor = autor;
		m.texto = ServidorBubbling.textoDeFragmento(msg);
		return m;
	}

	private void fotoUsuario(Usuario u, String base64) {
		String nombre = guardarFoto(base64, "usuario_" + u.id + "_" + (u.fotosSubidas + 1) + ".jpg");
		if (nombre != null) {
			u.fotosSubidas++;
			u.foto = nombre;
		}
	}

	/** Stores Base64 JPEG data under nombre; null (nothing stored) when empty or not Base64. */
	private String guardarFoto(String base64, String nombre) {
		if (base64.isBlank()) return null;
		try {
			byte[] datos = Base64.getMimeDecoder().decode(base64.trim());
			if (datos.length == 0) return null;
			fotos.put(nombre, datos);
			return nombre;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
