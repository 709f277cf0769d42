/*
 * Answers each request under RAIZ by its path. Names under uploads/ are served as image files from
 * the uploads folder. Other paths are routed by responder to handlers that read or change the JSON
 * tables in datos. Replies are the estado and extra object from exito or the estado, error and
 * mensaje object from fallo, with 404 for an unknown path or file and 500 when a RuntimeException
 * escapes. responder runs while holding the instance lock, as cargar and tabla do. tabla returns
 * the live arrays, so rows changed through it show up in later replies until cargar reloads the
 * file.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for the clinic's server, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the app's requests under /service/usercalendar/ from its own state in memory,
 * loaded at start from stubs/datos.json, and serves the files of stubs/uploads/.
 * Run: ServidorClinica PORT (README). The mail it would send is written to its log.
 */
public class ServidorClinica {
    public static final String RAIZ = "/service/usercalendar/";
    static final SimpleDateFormat FORMATO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final File carpeta;
    private HttpServer http;
    private JsonObject datos;
    /** Mails it would have sent, as written to its log. */
    public final List<String> correos = new ArrayList<>();

    public ServidorClinica(File carpeta) {
        this.carpeta = carpeta;
    }

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        ServidorClinica servidor = new ServidorClinica(new File("stubs"));
        servidor.iniciar(puerto);
        System.out.println("Servidor de la clínica en " + servidor.url());
    }

    /** Loads the data file and listens on 127.0.0.1 at the port (0 takes a free one). */
    public void iniciar(int puerto) throws IOException {
        cargar();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext(RAIZ, this::atender);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/service/";
    }

    /** Sets the state back to the data file's. */
    public synchronized void cargar() throws IOException {
        try (Reader r = Files.newBufferedReader(new File(carpeta, "datos.json").toPath(), StandardCharsets.UTF_8)) {
            datos = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public void detener() {
        http.stop(0);
    }

    public synchronized JsonArray tabla(String nombre) {
        return datos.getAsJsonArray(nombre);
    }

    private void atender(HttpExchange ex) throws IOException {
        try {
            String ruta = ex.getRequestURI().getPath().substring(RAIZ.length());
            if (ruta.startsWith("uploads/")) {
                archivo(ex, ruta.substring("uploads/".length()));
                return;
            }
            Map<String, String> p = parametros(ex);
            JsonObject r;
            synchronized (this) {
                r = responder(ruta, p);
            }
            if (r == null) {
                enviar(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
            } else {
                enviar(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            enviar(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    JsonObject responder(String ruta, Map<String, String> p) {
        switch (ruta) {
            case "usuario/iniciar.php": return iniciarSesion(p);
            case "usuario/registrar.php": return registrar(p);
            case "usuario/recuperarContrasena.php": return recuperar(p);
            case "usuario/actualizar.php": return actualizarUsuario(p);
            case "sync.php": return sincronizarCatalogo();
            case "cita/agregar.php": return agregarCita(p);
            case "cita/obtener.php": return citasOcupadas(p);
            case "cita/sincronizar.php": return citasUsuario(p);
            case "cita/actualizar.php": return actualizarCita(p);
            case "cita/cancelar.php": return cancelarCita(p);
            case "diainhabil/obtener.php": return exito(tabla("diasinhabiles").deepCopy());
            case "notificacion/obtenertotalgeneral.php": return totalNotificaciones(p);
            case "notificacion/obtener.php": return notificaciones(p);
            default: return null;
        }
    }

    // ---------------- usuarios ----------------

    private JsonObject iniciarSesion(Map<String, String> p) {
        String correo = p.getOrDefault("correo", "");
        for (JsonElement e : tabla("usuarios")) {
            JsonObject u = e.getAsJsonObject();
            boolean esEl = u.get("correo").getAsString().equalsIgnoreCase(correo)
                    || u.get("usuario").getAsString().equals(correo);
            if (esEl && u.get("contrasena").getAsString().equals(p.get("contrasena"))) return exito(u.deepCopy());
        }
        return fallo("Correo, usuario o contraseña incorrectos");
    }

    private JsonObject registrar(Map<String, String> p) {
        String correo = p.getOrDefault("correo", "").trim();
        if (correo.isEmpty() || p.get("contrasena") == null) return fallo("Datos incompletos");
        if (usuarioPorCorreo(correo) != null) return fallo("El correo " + correo + " ya está registrado");
        int id = siguienteId(tabla("usuarios"));
        String ahora = ahora();
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("nombre", p.getOrDefault("nombre", ""));
        u.addProperty("edad", 0);
        u.addProperty("ocupacion", "");
        u.addProperty("usuario", "paciente" + id);
        u.addProperty("correo", correo);
        u.addProperty("contrasena", p.get("contrasena"));
        u.addProperty("claveApi", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("telefono", "");
        u.addProperty("genero", Integer.parseInt(p.getOrDefault("genero", "1")));
        u.addProperty("activo", 1);
        u.addProperty("esContrasenaTemporal", 0);
        u.addProperty("fechaRegistro", ahora);
        u.addProperty("fechaActualizacion", ahora);
        u.addProperty("fechaExpiracionContrasena", ahora);
        tabla("usuarios").add(u);
        JsonObject r = exito(u.deepCopy());
        r.addProperty("correoEnviado", false);
        return r;
    }

    private JsonObject recuperar(Map<String, String> p) {
        JsonObject u = usuarioPorCorreo(p.getOrDefault("correo", ""));
        if (u == null) return fallo("No existe una cuenta con ese correo");
        String temporal = contrasenaTemporal();
        Calendar expira = Calendar.getInstance();
        expira.add(Calendar.DAY_OF_MONTH, 5);
        u.addProperty("contrasena", md5(temporal));
        u.addProperty("esContrasenaTemporal", 1);
        u.addProperty("fechaExpiracionContrasena", FORMATO.format(expira.getTime()));
        u.addProperty("fechaActualizacion", ahora());
        String correo = "Para: " + u.get("correo").getAsString() + "\nTu contraseña temporal es: " + temporal
                + "\nExpira el " + u.get("fechaExpiracionContrasena").getAsString();
        correos.add(correo);
        System.out.println("[correo no enviado]\n" + correo);
        JsonObject r = new JsonObject();
        r.addProperty("estado", true);
        return r;
    }

    private JsonObject actualizarUsuario(Map<String, String> p) {
        JsonObject u = buscar(tabla("usuarios"), "id", entero(p.get("id")));
        if (u == null || !u.get("claveApi").getAsString().equals(p.get("claveApi"))) {
            JsonObject r = fallo("Clave no válida para el usuario");
            r.addProperty("mensaje", "No se pudieron guardar los cambios");
            return r;
        }
        String usuario = p.getOrDefault("usuario", "");
        for (JsonElement e : tabla("usuarios")) {
            JsonObject otro = e.getAsJsonObject();
            if (otro != u && otro.get("usuario").getAsString().equals(usuario)) {
                JsonObject r = fallo("Usuario repetido");
                r.addProperty("mensaje", "El usuario " + usuario + " ya existe");
                return r;
            }
        }
        u.addProperty("nombre", p.getOrDefault("nombre", ""));
        u.addProperty("edad", entero(p.get("edad")));
        u.addProperty("ocupacion", p.getOrDefault("ocupacion", ""));
        u.addProperty("telefono", p.getOrDefault("telefono", ""));
        u.addProperty("genero", entero(p.get("genero")));
        u.addProperty("usuario", usuario);
        if (!u.get("contrasena").getAsString().equals(p.get("contrasena"))) {
            u.addProperty("contrasena", p.get("contrasena"));
            u.addProperty("esContrasenaTemporal", 0);
        }
        u.addProperty("fechaActualizacion", ahora());
        return exito(u.deepCopy());
    }

    // ---------------- catálogo ----------------

    private JsonObject sincronizarCatalogo() {
        JsonObject extra = new JsonObject();
        for (String t : new String[]{"terapeutas", "sucursales", "horarios", "diasinhabiles", "servicios", "horariosservicios"}) {
            extra.add(t, tabla(t).deepCopy());
        }
        JsonObject r = exito(extra);
        r.addProperty("error", "");
        return r;
    }

    // ---------------- citas ----------------

    private JsonObject agregarCita(Map<String, String> p) {
        int usuario = entero(p.get("usuario"));
        if (buscar(tabla("usuarios"), "id", usuario) == null) return fallo("Usuario no válido", "No se pudo agendar la cita");
        String ahora = ahora();
        JsonObject c = new JsonObject();
        c.addProperty("id", siguienteId(tabla("citas")));
        c.addProperty("usuario", usuario);
        c.addProperty("nombrePaciente", p.getOrDefault("nombrePaciente", ""));
        c.addProperty("tipo", p.getOrDefault("tipo", ""));
        c.addProperty("sucursal", entero(p.get("sucursal")));
        c.addProperty("fechaCita", p.getOrDefault("fechaCita", ""));
        c.addProperty("duracion", p.getOrDefault("duracion", ""));
        c.addProperty("descripcion", p.getOrDefault("descripcion", ""));
        c.addProperty("servicio", entero(p.get("servicio")));
        c.addProperty("fecha", ahora);
        c.addProperty("nota", p.getOrDefault("nota", ""));
        c.addProperty("terapeuta", entero(p.get("terapeuta")));
        c.addProperty("terapeutaOriginal", entero(p.get("terapeuta")));
        c.addProperty("turno", p.getOrDefault("turno", ""));
        c.addProperty("estado", "en agenda");
        c.addProperty("fechaActualizacion", ahora);
        tabla("citas").add(c);
        JsonObject extra = new JsonObject();
        extra.add("id", c.get("id"));
        extra.add("estado", c.get("estado"));
        extra.add("fecha", c.get("fecha"));
        return exito(extra);
    }

    private JsonObject citasOcupadas(Map<String, String> p) {
        int terapeuta = entero(p.get("terapeuta"));
        int sucursal = entero(p.get("sucursal"));
        JsonArray lista = new JsonArray();
        for (JsonElement e : tabla("citas")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("terapeuta").getAsInt() == terapeuta && c.get("sucursal").getAsInt() == sucursal
                    && !c.get("estado").getAsString().equals("cancelado")) {
                JsonObject o = new JsonObject();
                o.add("fechaCita", c.get("fechaCita"));
                o.add("duracion", c.get("duracion"));
                o.add("servicio", c.get("servicio"));
                lista.add(o);
            }
        }
        return exito(lista);
    }

    private JsonObject citasUsuario(Map<String, String> p) {
        int usuario = entero(p.get("usuario"));
        JsonArray lista = new JsonArray();
        for (JsonElement e : tabla("citas")) {
            if (e.getAsJsonObject().get("usuario").getAsInt() == usuario) lista.add(e.deepCopy());
        }
        return exito(lista);
    }

    private JsonObject citaDelUsuario(Map<String, String> p) {
        JsonObject c = buscar(tabla("citas"), "id", entero(p.get("id")));
        if (c == null || c.get("usuario").getAsInt() != entero(p.get("usuario"))) return null;
        return c;
    }

    private JsonObject actualizarCita(Map<String, String> p) {
        JsonObject c = citaDelUsuario(p);
        if (c == null) return fallo("La cita no existe");
        if (c.get("estado").getAsString().equals("cancelado")) return fallo("La cita está cancelada");
        String ahora = ahora();
        c.addProperty("fechaCita", p.getOrDefault("fechaCita", c.get("fechaCita").getAsString()));
        c.addProperty("duracion", p.getOrDefault("duracion", c.get("duracion").getAsString()));
        c.addProperty("nombrePaciente", p.getOrDefault("nombrePaciente", c.get("nombrePaciente").getAsString()));
        c.addProperty("nota", p.getOrDefault("nota", c.get("nota").getAsString()));
        c.addProperty("estado", "modificado");
        c.addProperty("fechaActualizacion", ahora);
        JsonObject r = new JsonObject();
        r.addProperty("estado", true);
        r.addProperty("extra", ahora);
        return r;
    }

    private JsonObject cancelarCita(Map<String, String> p) {
        JsonObject c = citaDelUsuario(p);
        if (c == null) return fallo("La cita no existe");
        c.addProperty("estado", "cancelado");
        c.addProperty("fechaActualizacion", ahora());
        JsonObject r = new JsonObject();
        r.addProperty("estado", true);
        return r;
    }

    // ---------------- notificaciones ----------------

    /** The user's own notifications and the general ones (usuario 1) that have not expired. */
    private List<JsonObject> notificacionesVigentes(int usuario) {
        String ahora = ahora();
        List<JsonObject> lista = new ArrayList<>();
        for (JsonElement e : tabla("notificaciones")) {
            JsonObject n = e.getAsJsonObject();
            int para = n.get("usuario").getAsInt();
            if ((para == usuario || para == 1) && n.get("fechaExpiracion").getAsString().compareTo(ahora) > 0) lista.add(n);
        }
        return lista;
    }

    private JsonObject totalNotificaciones(Map<String, String> p) {
        JsonArray ids = new JsonArray();
        for (JsonObject n : notificacionesVigentes(entero(p.get("usuario")))) {
            JsonObject o = new JsonObject();
            o.add("id", n.get("id"));
            o.add("f", n.get("fechaActualizado"));
            ids.add(o);
        }
        JsonObject extra = new JsonObject();
        extra.addProperty("total_notificaciones", ids.size());
        extra.add("ids_notificaciones", ids);
        return exito(extra);
    }

    private JsonObject notificaciones(Map<String, String> p) {
        List<String> ids = p.containsKey("ids") ? java.util.Arrays.asList(p.get("ids").split("\\.")) : null;
        JsonArray lista = new JsonArray();
        for (JsonObject n : notificacionesVigentes(entero(p.get("usuario")))) {
            if (ids == null || ids.contains(n.get("id").getAsString())) lista.add(n.deepCopy());
        }
        return exito(lista);
    }

    // ---------------- ayudas ----------------

    private JsonObject usuarioPorCorreo(String correo) {
        for (JsonElement e : tabla("usuarios")) {
            if (e.getAsJsonObject().get("correo").getAsString().equalsIgnoreCase(correo.trim())) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject buscar(JsonArray tabla, String campo, int valor) {
        for (JsonElement e : tabla) {
            if (e.getAsJsonObject().get(campo).getAsInt() == valor) return e.getAsJsonObject();
        }
        return null;
    }

    private static int siguienteId(JsonArray tabla) {
        int max = 0;
        for (JsonElement e : tabla) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    private static int entero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String ahora() {
        synchronized (FORMATO) {
            return FORMATO.format(new Date());
        }
    }

    private static JsonObject exito(JsonElement extra) {
        JsonObject r = new JsonObject();
        r.addProperty("estado", true);
        r.add("extra", extra);
        return r;
    }

    private static JsonObject fallo(String error) {
        return fallo(error, error);
    }

    private static JsonObject fallo(String error, String mensaje) {
        JsonObject r = new JsonObject();
        r.addProperty("estado", false);
        r.addProperty("error", error);
        r.addProperty("mensaje", mensaje);
        return r;
    }

    private static String contrasenaTemporal() {
        String letras = "abcdefghjkmnpqrstuvwxyz23456789";
        SecureRandom azar = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) sb.append(letras.charAt(azar.nextInt(letras.length())));
        return sb.toString();
    }

    static String md5(String texto) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parametros(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String cuerpo;
        try (InputStream in = ex.getRequestBody()) {
            cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String consulta = ex.getRequestURI().getRawQuery();
        for (String parte : ((consulta == null ? "" : consulta) + "&" + cuerpo).split("&")) {
            if (parte.isEmpty()) continue;
            int i = parte.indexOf('=');
            String k = i < 0 ? parte : parte.substring(0, i);
            String v = i < 0 ? "" : parte.substring(i + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    private void archivo(HttpExchange ex, String nombre) throws IOException {
        File f = new File(new File(carpeta, "uploads"), nombre);
        if (nombre.contains("..") || nombre.contains("/") || !f.isFile()) {
            enviar(ex, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
        } else {
            enviar(ex, 200, nombre.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
        }
    }

    private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
