/*
 * A background task that turns a server JSON array into Notificacion objects and collects them in
 * the notificaciones field for the listener. When a user is given, it copies that user's name and
 * email onto the entries addressed to them. Unlike the non-working-day sync, it never deletes
 * local rows. The outcome passes from doInBackground to onPostExecute as null or as an error
 * message.
 */
package Conexion;

import Entidad.Notificacion;
import Entidad.Usuario;

import Modelo.DBHelper;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Convierte la lista de notificaciones recibida del servidor y, si se pide, la guarda en la tabla
 * local: agrega las nuevas y actualiza las que ya existen por id. Avisa al listener en el hilo
 * principal.
 */
public class NotificacionSync extends AsyncTask<Void, Void, String> {
    private Context context;
    private JSONArray lista;
    /**
     * When false, the database is still opened and read but nothing is written, and the parsed
     * list is still delivered.
     */
    private boolean guardar;
    /**
     * May be null, in which case no entry gets a name or email filled in.
     */
    private Usuario usuario;
    private onNotificacionSyncListener listener;
    private List<Notificacion> notificaciones = new ArrayList<>();

    public NotificacionSync(Context context, JSONArray lista, boolean guardar, Usuario usuario) {
        this.context = context;
        this.lista = lista;
        this.guardar = guardar;
        this.usuario = usuario;
    }

    public void setListener(onNotificacionSyncListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        DBHelper db = new DBHelper(context);
        try {
            // Used only to choose between update and insert by id.
            Map<Integer, Notificacion> locales = db.obtenerTodasNotificaciones();
            for (int i = 0; i < lista.length(); i++) {
                JSONObject n = lista.getJSONObject(i);
                Notificacion not = new Notificacion(n.getInt("id"), n.getInt("terapeuta"), n.getInt("usuario"),
                        n.getString("titulo"), n.getString("mensaje"), n.getString("imagen"), n.getString("fecha"),
                        n.getString("fechaActualizado"), n.getString("fechaExpiracion"), n.getInt("tipo"));
                // The match compares the notification's usuario field with the user's id. For
                // example, an entry with usuario 7 gets the name and email of a user whose id is
                // 7.
                if (usuario != null && not.usuario == usuario.id) {
                    not.nombreUsuario = usuario.nombre;
                    not.correoUsuario = usuario.correo;
                }
                if (guardar) {
                    if (locales.containsKey(not.id)) db.actualizarNotificacion(not);
                    else db.agregarNotificacion(not);
                }
                notificaciones.add(not);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure, the entries parsed so far stay in notificaciones, but the listener
            // receives only the message.
            return ex.getMessage();
        } finally {
            db.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) listener.onSuccess(notificaciones);
        else listener.onError(error);
    }

    public interface onNotificacionSyncListener {
        void onSuccess(List<Notificacion> lista);

        void onError(String error);
    }
}
