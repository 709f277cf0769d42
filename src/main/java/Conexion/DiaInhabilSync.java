/*
 * A background task that reconciles a JSON array of non-working days with the local database
 * through DBHelper. The caller builds it with the array and a context, sets the listener, then
 * calls execute. doInBackground hands either null or the caught exception's message to
 * onPostExecute, which calls onSuccess or onError based on that value.
 */
package Conexion;

import Entidad.DiaInhabil;

import Modelo.DBHelper;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Une los días inhábiles recibidos del servidor con los locales, como SyncService: agrega los
 * nuevos, actualiza los que cambiaron su fechaActualizado y elimina los que el servidor ya no
 * envía. Avisa al listener en el hilo principal con el total recibido.
 */
public class DiaInhabilSync extends AsyncTask<Void, Void, String> {
    private JSONArray lista;
    private Context context;
    private DiaInhabilSynListener listener;

    public DiaInhabilSync(JSONArray lista, Context context) {
        this.lista = lista;
        this.context = context;
    }

    public void setListener(DiaInhabilSynListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        DBHelper db = new DBHelper(context);
        try {
            // The local map is read once, before any write. Ids inserted during this pass are
            // therefore not in it, so the deletion loop below only considers rows that existed
            // beforehand.
            Map<Integer, DiaInhabil> locales = db.obtenerTodosDiasInhabiles();
            List<Integer> idsRemotos = new ArrayList<>();
            for (int i = 0; i < lista.length(); i++) {
                JSONObject d = lista.getJSONObject(i);
                DiaInhabil dia = new DiaInhabil(d.getInt("id"),
                        d.getInt("esDiaUnico") == 1,
                        d.getString("fechaInicio"),
                        d.getString("fechaFin"),
                        d.getString("motivo"),
                        d.getString("sucursales"),
                        d.getString("terapeutas"),
                        d.getString("fechaActualizado"));
                // Every id the server sends is recorded, unchanged ones included, so that only
                // local ids absent from the array get deleted.
                idsRemotos.add(dia.id);
                DiaInhabil local = locales.get(dia.id);
                // A missing row is inserted. An existing one is rewritten only when the
                // fechaActualizado strings differ, so any textual difference, even in format
                // alone, causes an update.
                if (local == null) db.agregarDiaInhabil(dia);
                else if (!dia.fecha_actualizado.equals(local.fecha_actualizado)) db.actualizarDiaInhabil(dia);
            }
            for (Integer idLocal : locales.keySet()) {
                if (!idsRemotos.contains(idLocal)) db.eliminarDiaInhabil(idLocal);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, such as a missing JSON key or a database error, stops processing of the
            // remaining entries, and its message becomes the error.
            return ex.getMessage();
        } finally {
            db.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String error) {
        // The total is the array length, which counts unchanged entries too, not the number of
        // rows written.
        if (error == null) listener.onSuccess(lista.length());
        else listener.onError(error);
    }

    public interface DiaInhabilSynListener {
        void onSuccess(int total);

        void onError(String mensaje);
    }
}
