/*
 * Wraps each call to the clinic server as a form-encoded POST on one shared Volley queue. The
 * response body is turned into a JSONObject before it reaches a VolleyResponseListener. Most
 * public methods only fill a parameter map and call enviar. Two methods route the response onward
 * instead: sincronizacionAutomatica sends it to SyncService through an ACTION_SYNC intent, and
 * sincronizarCitasUsuario passes it to SyncCitasTask. Requests run asynchronously, so every public
 * method returns before any callback fires.
 */
package Conexion;

import Adaptador.OnVolleyCitaResponseListener;

import Entidad.Cita;
import Entidad.Usuario;

import Extras.Constantes;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import android.content.Context;
import android.content.Intent;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melroto.agendafisiomer.SyncCitasTask;
import com.melroto.agendafisiomer.SyncService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Solicitudes al servidor de la clínica. Cada una envía sus parámetros por POST a su URL de
 * Constantes y entrega la respuesta JSON, o el error, al listener en el hilo principal.
 */
public class SolicitudesRemotas {
    /**
     * Shared by every request. It is replaced only when the application context differs from the
     * one it was built with.
     */
    private static RequestQueue cola;
    private static Context contextoCola;

    /**
     * The queue is keyed on the application context, not the caller's activity, so it never holds
     * on to an activity. When a different application context shows up, a new queue is built for
     * it.
     */
    private static RequestQueue obtenerCola(Context context) {
        Context app = context.getApplicationContext();
        if (cola == null || contextoCola != app) {
            // HurlStack makes Volley use HttpURLConnection as its transport.
            cola = Volley.newRequestQueue(app, new HurlStack());
            contextoCola = app;
        }
        return cola;
    }

    /**
     * getParams returns the parametros map as it is, and Volley encodes it into the form body when
     * the request is sent. Callers should therefore not change the map after this call.
     */
    private static void enviar(Context context, String url, final Map<String, String> parametros,
                               final VolleyResponseListener listener) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                // A body that is not a JSON object, such as an empty reply, an HTML page or a bare
                // array, is reported through onError as a ParseError. As a result, onResponse only
                // ever receives a parsed object.
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    listener.onError(new ParseError(e));
                    // Returning here keeps the listener from getting both callbacks.
                    return;
                }
                listener.onResponse(json);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return parametros;
            }
        };
        // With caching off, a repeated POST to the same URL is not answered from Volley's cache.
        request.setShouldCache(false);
        obtenerCola(context).add(request);
    }

    /**
     * Entrega los datos principales a SyncService, sin receptor de resultado.
     */
    private static void enviarASyncService(Context context, JSONObject response) {
        // The intent names SyncService explicitly. ACTION_SYNC is only its action, and it carries
        // no data URI.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, SyncService.class);
        // The whole response is passed as a single string under the key "data".
        intent.putExtra("data", response.toString());
        context.startService(intent);
    }

    /**
     * md5 is sent exactly as given under the password key; this method does no hashing.
     */
    public static void verificarCredencialesRemotas(Context context, String correoOUsuario, String md5,
                                                    VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        p.put(Constantes.KEY_CORREO_PACIENTE, correoOUsuario);
        p.put(Constantes.KEY_CONTRASENA_PACIENTE, md5);
        enviar(context, Constantes.URL_INICIAR_SESION_PACIENTE, p, listener);
    }

    /**
     * Sends an empty form and leaves the response to the caller, unlike sincronizacionAutomatica.
     */
    public static void SincronizarDatosPrincipales(Context context, VolleyResponseListener listener) {
        enviar(context, Constantes.URL_SYNC_DATOS, new HashMap<String, String>(), listener);
    }

    /**
     * Fire-and-forget: a success is passed to SyncService, and a failure is only printed, so no
     * caller hears about it.
     */
    public static void sincronizacionAutomatica(final Context context) {
        enviar(context, Constantes.URL_SYNC_DATOS, new HashMap<String, String>(), new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                enviarASyncService(context.getApplicationContext(), response);
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    public static void registrarPacienteRemoto(Context context, Usuario usuario, VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        p.put(Constantes.KEY_NOMBRE_PACIENTE, usuario.nombre);
        p.put(Constantes.KEY_CORREO_PACIENTE, usuario.correo);
        p.put(Constantes.KEY_CONTRASENA_PACIENTE, usuario.contrasena);
        // genero is turned into a string by concatenation, so 1 is sent as "1".
        p.put(Constantes.KEY_GENERO_PACIENTE, "" + usuario.genero);
        enviar(context, Constantes.URL_REGISTRAR_NUEVO_PACIENTE, p, listener);
    }

    public static void solicitarRecuperacionContrasenaRemoto(Context context, String correo, VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        p.put(Constantes.KEY_CORREO_PACIENTE, correo);
        enviar(context, Constantes.URL_RECUPERAR_CONTRASENA_PACIENTE, p, listener);
    }

    public static void iniciarProcesoGuardadoLocalYRemoto(String nombre, String edad, String ocupacion, String telefono,
                                                          boolean esHombre, String correo, String usuario, String md5,
                                                          Context context, VolleyResponseListener listener) {
        // The logged-in user's id and claveApi go with the update. If obtenerUsuarioLogeado
        // returns null, the field access on the next line throws NullPointerException.
        Usuario logeado = Utilidades.obtenerUsuarioLogeado(context);
        Map<String, String> p = new HashMap<>();
        p.put(Constantes.KEY_ID_PACIENTE, "" + logeado.id);
        p.put(Constantes.KEY_CLAVEAPI_PACIENTE, logeado.claveApi);
        p.put(Constantes.KEY_NOMBRE_PACIENTE, nombre);
        p.put(Constantes.KEY_EDAD_PACIENTE, edad);
        p.put(Constantes.KEY_OCUPACION_PACIENTE, ocupacion);
        p.put(Constantes.KEY_TELEFONO_PACIENTE, telefono);
        // Gender is encoded as "1" for male and "2" otherwise, whereas registrarPacienteRemoto
        // sends usuario.genero as it is.
        p.put(Constantes.KEY_GENERO_PACIENTE, esHombre ? "1" : "2");
        p.put(Constantes.KEY_CORREO_PACIENTE, correo);
        p.put(Constantes.KEY_USUARIO_PACIENTE, usuario);
        p.put(Constantes.KEY_CONTRASENA_PACIENTE, md5);
        enviar(context, Constantes.URL_ACTUALIZAR_PACIENTE, p, listener);
    }

    public static void obtenerTotalNotificacionesGenerales(int idUsuario, Context context, VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        // Ids are sent as decimal strings, so 12 becomes "12".
        p.put("usuario", "" + idUsuario);
        enviar(context, Constantes.URL_OBTENER_TOTAL_NOTIFICACIONES_GENERALES, p, listener);
    }

    /**
     * idsSeparadosPorPunto: ids como "4.9.15", o null para pedir todas las del usuario.
     */
    public static void obtenerNotificaciones(int idUsuario, String idsSeparadosPorPunto, Context context,
                                             VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        p.put("usuario", "" + idUsuario);
        // When the argument is null, the key is left out entirely rather than sent empty.
        if (idsSeparadosPorPunto != null) p.put("ids", idsSeparadosPorPunto);
        enviar(context, Constantes.URL_OBTENER_PROXIMAS_NOTIFICACIONES, p, listener);
    }

    public static void agendarCita(int idUsuario, String nombrePaciente, String tipo, int idSucursal, String fechaCita,
                                   String duracion, String descripcion, int servicio, String nota, int idTerapeuta,
                                   String turno, Context context, VolleyResponseListener listener) {
        // Builds eleven fields. Numeric ids become decimal strings, while dates, duration and
        // turno are sent in whatever text format the caller supplies.
        Map<String, String> p = new HashMap<>();
        p.put("usuario", "" + idUsuario);
        p.put("nombrePaciente", nombrePaciente);
        p.put("tipo", tipo);
        p.put("sucursal", "" + idSucursal);
        p.put("fechaCita", fechaCita);
        p.put("duracion", duracion);
        p.put("descripcion", descripcion);
        p.put("servicio", "" + servicio);
        p.put("nota", nota);
        p.put("terapeuta", "" + idTerapeuta);
        p.put("turno", turno);
        enviar(context, Constantes.URL_AGENDAR_NUEVA_CITA, p, listener);
    }

    public static void obtenerFechasCitas(Context context, int terapeuta, int sucursal, int servicio,
                                          VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        p.put("terapeuta", "" + terapeuta);
        p.put("sucursal", "" + sucursal);
        p.put("servicio", "" + servicio);
        enviar(context, Constantes.URL_OBTENER_FECHAS_NO_DISPONIBLES_CITAS, p, listener);
    }

    public static void cancelarCita(int idCita, int idUsuario, Context context, VolleyResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        // Sends both the appointment id and the user id.
        p.put("id", "" + idCita);
        p.put("usuario", "" + idUsuario);
        enviar(context, Constantes.URL_CANCELAR_CITA, p, listener);
    }

    public static void actualizarCita(Cita cita, Context context, VolleyResponseListener listener) {
        // Only id, usuario, fecha_cita, duracion, nombrePaciente and nota are sent; the other
        // fields of cita are not part of this request.
        Map<String, String> p = new HashMap<>();
        p.put("id", "" + cita.id);
        p.put("usuario", "" + cita.usuario);
        p.put("fechaCita", cita.fecha_cita);
        p.put("duracion", cita.duracion);
        p.put("nombrePaciente", cita.nombrePaciente);
        p.put("nota", cita.nota);
        enviar(context, Constantes.URL_ACTUALIZAR_CITA, p, listener);
    }

    /**
     * La respuesta pasa a SyncCitasTask, que guarda los cambios y avisa al listener.
     */
    public static void sincronizarCitasUsuario(final int idUsuario, final Context context,
                                               final OnVolleyCitaResponseListener listener) {
        Map<String, String> p = new HashMap<>();
        p.put("usuario", "" + idUsuario);
        enviar(context, Constantes.URL_SINCRONIZAR_AGENDA, p, new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // A new task is built for each response because an AsyncTask instance can be
                // executed only once.
                SyncCitasTask task = new SyncCitasTask(context, response, idUsuario);
                task.setOnSyncCitaListener(listener);
                task.execute();
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                // The VolleyError is not passed on, since this listener's onError takes no
                // arguments.
                listener.onError();
            }
        });
    }

    public static void obtenerDiasInhabiles(Context context, VolleyResponseListener listener) {
        // Sends an empty form.
        enviar(context, Constantes.URL_SOLICITAR_DIAS_INHABILES, new HashMap<String, String>(), listener);
    }
}
