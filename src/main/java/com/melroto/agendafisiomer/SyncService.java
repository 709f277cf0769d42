/*
 * Mirrors the server's JSON snapshot into the local database in the background. A caller starts
 * the service with the JSON text in the "data" extra and, optionally, a ResultReceiver in
 * "receiver". onHandleIntent parses the text into datos, then actualizarDB walks six arrays under
 * "extra" in a fixed order; for each it inserts new rows, updates rows whose date stamp changed
 * and deletes local rows the server no longer lists. Therapist and branch images are fetched by
 * descargarArchivo into the storage directory, and archivoEnAlmacenamiento keeps their file names
 * inside it. The outcome goes back as STATUS_FINISHED or STATUS_ERROR with a Bundle, and is shown
 * as a Toast posted to the main thread.
 */
package com.melroto.agendafisiomer;

import Entidad.DiaInhabil;
import Entidad.HorarioServicio;
import Entidad.HorarioTerapeuta;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;
import Entidad.Usuario;

import Extras.Constantes;
import Extras.Utilidades;

import Modelo.DBHelper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService queues the intents it receives and handles them one at a time on a single worker
 * thread, so the instance fields below are reused from one intent to the next but are never used
 * by two intents at once.
 */
public class SyncService extends IntentService {

    /**
     * Result codes for ResultReceiver.send: 1 after a parse and sync that both succeed, 2 after a
     * parse failure or when actualizarDB returns false.
     */
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    /**
     * Opened fresh for each intent in onHandleIntent and closed at its end; actualizarDB relies on
     * it being open while it runs.
     */
    DBHelper db;
    String jsonData = null;
    /**
     * Set by onHandleIntent before actualizarDB reads "estado" and "extra" from it; it keeps the
     * previous intent's object until the next parse replaces it.
     */
    JSONObject datos = null;
    /**
     * Put into the result bundle as a Serializable so the receiver gets the logged-in user along
     * with the status.
     */
    Usuario usuario = null;


    /**
     * IntentService uses this name for its worker thread.
     */
    public SyncService() {
        super(SyncService.class.getName());
    }

    /**
     * Created in onStartCommand, which runs on the main thread, so the no-argument Handler binds
     * to the main Looper; Toast needs a thread with a Looper, and onHandleIntent runs on the
     * worker thread instead.
     */
    private Handler handler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recreated on every start; super must still be called so that IntentService queues the
        // intent for onHandleIntent.
        handler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * msj is final so the Runnable can capture it; the toast is shown later on the main thread,
     * possibly after onHandleIntent has already returned.
     */
    private void mostrarToast(final String msj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msj, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Steps run in this order: parse, sync tables, build the bundle, report to the receiver,
     * toast, record the update time on success only, then close the database.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        jsonData = intent.getStringExtra("data");
        usuario = Utilidades.obtenerUsuarioLogeado(getApplicationContext());
        Bundle bundle = new Bundle();
        db = new DBHelper(this);
        ResultReceiver resultReceiver = null;
        try {
            // Any exception here leaves resultReceiver null; every send below checks for null, so
            // the service still works when no listener was given.
            resultReceiver = intent.getParcelableExtra("receiver");
        } catch (Exception ex) {           //no se proporciono objeto para comunicacion
        }
        try {
            datos = new JSONObject(jsonData);  //excepcion se captura
            Log.d(SyncService.class.getName(), "parseo correcto");
            // actualizarDB catches its own exceptions and returns false, so only the parse and the
            // "error" lookup can reach the JSONException handler below.
            boolean resultadoSync = actualizarDB();
            Log.d(SyncService.class.getName(), "paso la actualizacion");
            // "error" is read only after the sync has run; if the key is missing, getString throws
            // and control jumps to the handler, which reports STATUS_ERROR and shows the error
            // toast even though actualizarDB has already made its changes.
            bundle.putString(Intent.EXTRA_TEXT, datos.getString("error"));
            bundle.putSerializable("usuario", usuario);
            if (resultadoSync) {
                if (resultReceiver != null)
                    resultReceiver.send(STATUS_FINISHED, bundle);
                Log.d(SyncService.class.getName(), "Actualizacion correcta");
                mostrarToast("Datos actualizados");
                // The update time is stored only on success, so after a failed sync the older
                // stamp stays in place.
                Utilidades.actualizarFechaActualizacionDB(getApplicationContext());
            } else {
                if (resultReceiver != null)
                    resultReceiver.send(STATUS_ERROR, bundle);
                Log.d(SyncService.class.getName(), "Actualizacion incorrecta");
                mostrarToast("Ocurrió un error durante la sincronización. Intente más tarde");
            }
        } catch (JSONException e) {
            // The bundle sent from here is always empty: both calls that can throw JSONException
            // in the try run before anything is put into it.
            e.printStackTrace();
            Log.d(SyncService.class.getName(), "parseo probablemente incorrecto");
            if (resultReceiver != null)
                resultReceiver.send(STATUS_ERROR, bundle);
            mostrarToast("Ocurrió un error durante la sincronización. Intente más tarde");
        }
        // Reached on both normal paths; exceptions other than JSONException propagate and skip
        // this close.
        db.close();
    }


    /**
     * Returns true only when "estado" is true and all six sections complete without an exception.
     * Each section reads the local rows into a map, upserts every remote record by key, then
     * deletes the local keys missing from the remote list; an empty remote array deletes every
     * local row of that table.
     */
    private boolean actualizarDB() {
        boolean resultado = false;
        try {
            // Set before any work, so only the false "estado" branch and the catch can turn the
            // result into false.
            resultado = true;
            if (datos.getBoolean("estado")) {
                // All six arrays are required; a missing one throws before any table is touched,
                // and the catch returns false.
                JSONObject extra = datos.getJSONObject("extra");
                JSONArray terapeutas = extra.getJSONArray("terapeutas");
                JSONArray horarios = extra.getJSONArray("horarios");
                JSONArray sucursales = extra.getJSONArray("sucursales");
                JSONArray diasinhabiles = extra.getJSONArray("diasinhabiles");
                JSONArray servicios = extra.getJSONArray("servicios");
                JSONArray horariosservicios = extra.getJSONArray("horariosservicios");

                String msj = "terapeutas: " + terapeutas.length() + ", horarios: " + horarios.length()
                        + ", sucursales: " + sucursales.length() + ", diasinhabiles" + diasinhabiles.length() +
                        ", servicios" + servicios.length() + ", horariosservicios: " + horariosservicios.length();
                Log.d(SyncService.class.getName(), msj);

                /**************** TERAPEUTAS *************************************/
                Map<Integer, Terapeuta> listaTerapeutasLocal = db.obtenerTodosTerapeutas();
                // The local map is keyed by id and is also extended with each inserted row, so
                // after the loop it holds every local and every remote id.
                if (terapeutas.length() > 0) {        //si hay terapeutas para actualizar
                    List<Integer> idsRemotos = new ArrayList<Integer>();
                    for (int i = 0; i < terapeutas.length(); i++) {
                        JSONObject ter = terapeutas.getJSONObject(i);
                        Terapeuta t = new Terapeuta(ter.getInt("id"),
                                ter.getString("nombre"),
                                ter.getString("descripcion"),
                                ter.getString("imagen"),
                                ter.getInt("disponibilidad") == 1,
                                ter.getInt("daValoracion") == 1,
                                ter.getInt("daTratamiento") == 1,
                                ter.getString("fecha"));
                        idsRemotos.add(t.id);
                        // A map lookup by remote id decides between insert and update; a remote id
                        // seen twice is inserted the first time and compared the second time.
                        Terapeuta terLocal = listaTerapeutasLocal.get(t.id);
                        if (terLocal == null) {
                            db.agregarTerapeuta(t);
                            listaTerapeutasLocal.put(t.id, t);
                        } else {
                            // Any difference in the fecha strings triggers an update; there is no
                            // before or after comparison, so an older server date also overwrites
                            // the local row.
                            if (!t.fecha.equals(terLocal.fecha)) {
                                db.actualizarTerapeuta(t);
                            }
                        }
                        //verifico si la imagen del terapeuta existe en el almacenamiento
                        File imagenTerapeuta = archivoEnAlmacenamiento(t.imagen);
                        // The file is null when the name resolves outside the storage directory.
                        // An existing file is not downloaded again even if the record was updated,
                        // and the return value of descargarArchivo is ignored, so a failed
                        // download does not fail the sync.
                        if (imagenTerapeuta != null && !imagenTerapeuta.exists()) {
                            String urlImagen = Constantes.URL_UPLOAD_FILES + t.imagen;
                            descargarArchivo(urlImagen, imagenTerapeuta);
                        }
                    }  //fin del for

                    // Equal sizes mean no extra local ids. Example: local {1,2,5} with remote
                    // [1,2] leaves a map of size 3 and a list of size 2, so id 5 is deleted; local
                    // {1,2} with remote [1,2,3] adds 3, both sizes are 3 and the scan is skipped.
                    if (listaTerapeutasLocal.size() != idsRemotos.size()) {             //si hay mas en la lista local que remotos
                        for (Integer idTemp : listaTerapeutasLocal.keySet()) {
                            if (!idsRemotos.contains(idTemp)) {           //este ter local no existe entre los remotos
                                Terapeuta tTemp = listaTerapeutasLocal.get(idTemp);
                                db.eliminarTerapeuta(idTemp);
                                // In this branch the image of a removed therapist is deleted
                                // whatever its name.
                                File fImagen = archivoEnAlmacenamiento(tTemp.imagen);
                                if (fImagen != null && fImagen.exists()) {
                                    fImagen.delete();
                                }
                            }
                        }
                    }  //fin del if
                } else {                                        //se elimina todos si hay algun local
                    // An empty therapist array means the server lists none, so every local row is
                    // removed; images named fisiomer.jpg or sucursal_fisiomer.jpg, ignoring case,
                    // are kept on disk.
                    if (listaTerapeutasLocal.size() > 0) {
                        Set<Integer> idsLocales = listaTerapeutasLocal.keySet();
                        for (Integer idLocal : idsLocales) {
                            db.eliminarTerapeuta(idLocal);
                            Terapeuta tTemp = listaTerapeutasLocal.get(idLocal);
                            File fImagen = archivoEnAlmacenamiento(tTemp.imagen);
                            if (fImagen != null && fImagen.exists()) {
                                if (!(tTemp.imagen.equalsIgnoreCase("fisiomer.jpg")
                                        || tTemp.imagen.equalsIgnoreCase("sucursal_fisiomer.jpg"))) {
                                    fImagen.delete();
                                }
                            }
                        }
                    }
                }
                // The map is no longer needed once therapists are reconciled.
                listaTerapeutasLocal.clear();
                /**************** SUCURSALES *************************************/
                Map<Integer, Sucursal> listaSucursalesLocal = db.obtenerTodosSucursales();
                // Branches follow the same id-keyed insert, update and delete scheme as
                // therapists.
                if (sucursales.length() > 0) {        //si hay sucursales para actualizar
                    List<Integer> idsRemotos = new ArrayList<Integer>();
                    for (int i = 0; i < sucursales.length(); i++) {
                        JSONObject suc = sucursales.getJSONObject(i);
                        Sucursal s = new Sucursal(suc.getInt("id"),
                                suc.getString("nombre"),
                                suc.getString("direccion"),
                                suc.getString("horario"),
                                suc.getString("telefono"),
                                suc.getInt("disponible") == 1,
                                suc.getString("imagen"),
                                suc.getString("fecha"));
                        idsRemotos.add(s.id);
                        Sucursal sLocal = listaSucursalesLocal.get(s.id);
                        if (sLocal == null) {
                            db.agregarSucursal(s);
                            listaSucursalesLocal.put(s.id, s);
                        } else {
                            if (!s.fecha.equals(sLocal.fecha)) {
                                db.actualizarSucursal(s);
                            }
                        }
                        //verifico si la imagen de sucursal existe en el almacenamiento
                        File portadaSucursal = archivoEnAlmacenamiento(s.imagen);
                        // As with therapists, a cover image is downloaded only when no file with
                        // that name exists yet, and download failures are ignored.
                        if (portadaSucursal != null && !portadaSucursal.exists()) {
                            String urlImagen = Constantes.URL_UPLOAD_FILES + s.imagen;
                            descargarArchivo(urlImagen, portadaSucursal);
                        }

                    }  //fin del for

                    // Here the images of removed branches are deleted unless they are named
                    // fisiomer.jpg or sucursal_fisiomer.jpg, ignoring case.
                    if (listaSucursalesLocal.size() != idsRemotos.size()) {             //si hay mas en la lista local que remotos
                        for (Integer idTemp : listaSucursalesLocal.keySet()) {
                            if (!idsRemotos.contains(idTemp)) {           //este suc local no existe entre los remotos
                                db.eliminarSucursal(idTemp);
                                Sucursal sTemp = listaSucursalesLocal.get(idTemp);
                                File sImagen = archivoEnAlmacenamiento(sTemp.imagen);
                                if (sImagen != null && sImagen.exists()) {
                                    if (!(sTemp.imagen.equalsIgnoreCase("fisiomer.jpg")
                                            || sTemp.imagen.equalsIgnoreCase("sucursal_fisiomer.jpg"))) {
                                        sImagen.delete();
                                    }
                                }
                            }
                        }
                    }  //fin del if
                } else {                                        //se elimina todos si hay algun local
                    if (listaSucursalesLocal.size() > 0) {
                        Set<Integer> idsLocales = listaSucursalesLocal.keySet();
                        for (Integer idLocal : idsLocales) {
                            db.eliminarSucursal(idLocal);
                            Sucursal sTemp = listaSucursalesLocal.get(idLocal);
                            File sImagen = archivoEnAlmacenamiento(sTemp.imagen);
                            // When the branch array is empty, any existing image of a local branch
                            // is deleted, with no exception for particular names.
                            if (sImagen != null && sImagen.exists()) {
                                sImagen.delete();
                            }
                        }
                    }
                }
                listaSucursalesLocal.clear();
                /**************** HORARIO TERAPEUTA *************************************/
                Map<String, HorarioTerapeuta> listaHorariosTerapeutaLocal = db.obtenerTodosHorariosTerapeuta();
                // Schedules have no single id; they are keyed by a composite string built from
                // branch, therapist and shift.
                if (horarios.length() > 0) {        //si hay horarios para actualizar
                    List<String> idsRemotos = new ArrayList<String>();
                    for (int i = 0; i < horarios.length(); i++) {
                        JSONObject hor = horarios.getJSONObject(i);
                        HorarioTerapeuta h = new HorarioTerapeuta(hor.getInt("sucursal"),
                                hor.getInt("terapeuta"),
                                hor.getInt("esHorarioGeneral") == 1,
                                hor.getString("horarioGeneral"),
                                hor.getString("hDomingo"),
                                hor.getString("hLunes"),
                                hor.getString("hMartes"),
                                hor.getString("hMiercoles"),
                                hor.getString("hJueves"),
                                hor.getString("hViernes"),
                                hor.getString("hSabado"),
                                hor.getString("turno"),
                                hor.getInt("aceptaValoracion") == 1,
                                hor.getInt("aceptaTratamiento") == 1,
                                hor.getString("duracionValoracion"),
                                hor.getString("duracionTratamiento"),
                                hor.getInt("maxValoracion"),
                                hor.getInt("maxTratamiento"),
                                hor.getString("tiempoAnticipacion"),
                                hor.getInt("terapiasEnTraslape") == 1,
                                hor.getString("fecha"));
                        // Example: sucursal 3, terapeuta 7 and turno "M" give the key "3,7,M".
                        // Lookups match only if obtenerTodosHorariosTerapeuta builds its keys in
                        // the same format.
                        String hid = h.sucursal + "," + h.terapeuta + "," + h.turno;
                        idsRemotos.add(hid);
                        HorarioTerapeuta horLocal = listaHorariosTerapeutaLocal.get(hid);
                        if (horLocal == null) {
                            db.agregarHorario(h);
                            listaHorariosTerapeutaLocal.put(hid, h);
                        } else {
                            if (!h.fecha.equals(horLocal.fecha)) {
                                db.actualizarHorarioTerapeuta(h);
                            }
                        }
                    }  //fin del for

                    if (listaHorariosTerapeutaLocal.size() != idsRemotos.size()) {             //si hay mas en la lista local que remotos
                        for (String idTempS : listaHorariosTerapeutaLocal.keySet()) {
                            if (!idsRemotos.contains(idTempS)) {           //este horario local no existe entre los remotos
                                // The key is split back into branch id, therapist id and shift to
                                // call the three-argument delete.
                                String[] idsS = idTempS.split(",");
                                db.eliminarHorarioTerapeuta(Integer.parseInt(idsS[0]),
                                        Integer.parseInt(idsS[1]), idsS[2]);
                            }
                        }
                    }  //fin del if
                } else {                                        //se elimina todos si hay algun local
                    // Keys are split the same way when every local schedule is removed.
                    if (listaHorariosTerapeutaLocal.size() > 0) {
                        Set<String> idsLocales = listaHorariosTerapeutaLocal.keySet();
                        for (String idsLocal : idsLocales) {
                            String[] idsS = idsLocal.split(",");
                            db.eliminarHorarioTerapeuta(Integer.parseInt(idsS[0]),
                                    Integer.parseInt(idsS[1]), idsS[2]);
                        }
                    }
                }
                listaHorariosTerapeutaLocal.clear();
                /**************** DIAS INHABILES *************************************/
                Map<Integer, DiaInhabil> listaDiasInhabilesLocal = db.obtenerTodosDiasInhabiles();
                // Non-working days are keyed by id, but changes are detected through
                // fechaActualizado rather than fecha.
                if (diasinhabiles.length() > 0) {        //si hay diasinhabiles para actualizar
                    List<Integer> idsRemotos = new ArrayList<Integer>();
                    for (int i = 0; i < diasinhabiles.length(); i++) {
                        JSONObject d = diasinhabiles.getJSONObject(i);
                        DiaInhabil dia = new DiaInhabil(d.getInt("id"),
                                d.getInt("esDiaUnico") == 1,
                                d.getString("fechaInicio"),
                                d.getString("fechaFin"),
                                d.getString("motivo"),
                                d.getString("sucursales"),
                                d.getString("terapeutas"),
                                d.getString("fechaActualizado"));
                        idsRemotos.add(dia.id);
                        DiaInhabil dLocal = listaDiasInhabilesLocal.get(dia.id);
                        if (dLocal == null) {
                            db.agregarDiaInhabil(dia);
                            listaDiasInhabilesLocal.put(dia.id, dia);
                        } else {
                            if (!dia.fecha_actualizado.equals(dLocal.fecha_actualizado)) {
                                db.actualizarDiaInhabil(dia);
                            }
                        }
                    }  //fin del for

                    if (listaDiasInhabilesLocal.size() != idsRemotos.size()) {             //si hay mas en la lista local que remotos
                        for (Integer idTemp : listaDiasInhabilesLocal.keySet()) {
                            if (!idsRemotos.contains(idTemp)) {           //este dia local no existe entre los remotos
                                db.eliminarDiaInhabil(idTemp);
                            }
                        }
                    }  //fin del if
                } else {                                        //se elimina todos si hay algun local
                    // There is no size guard here; an empty local set simply runs the loop zero
                    // times.
                    Set<Integer> idsLocales = listaDiasInhabilesLocal.keySet();
                    for (Integer idLocal : idsLocales) {
                        db.eliminarDiaInhabil(idLocal);
                    }
                }
                listaDiasInhabilesLocal.clear();

                /**************** SERVICIOS *************************************/
                Map<Integer, Servicio> listaServiciosLocal = db.obtenerTodosServicios();
                // Services use the same id-keyed scheme, with extra logging of each insert, update
                // and delete.
                if (servicios.length() > 0) {        //si hay servicios para actualizar
                    Log.d(SyncService.class.getName(), "se recibieron " + servicios.length() + " registros");
                    List<Integer> idsRemotos = new ArrayList<>();
                    for (int i = 0; i < servicios.length(); i++) {
                        JSONObject s = servicios.getJSONObject(i);
                        Servicio serv = new Servicio(s.getInt("id"),
                                s.getString("nombre"),
                                s.getString("descripcion"),
                                s.getString("duracion"),
                                s.getString("categoria"),
                                s.getString("fecha"));
                        idsRemotos.add(serv.id);
                        Servicio sLocal = listaServiciosLocal.get(serv.id);
                        if (sLocal == null) {
                            Log.d(SyncService.class.getName(), "contando un servicio no existe con id: " + serv.id);
                            // res is the value agregarServicio returns, and it is only logged.
                            long res = db.agregarServicio(serv);
                            listaServiciosLocal.put(serv.id, serv);
                            Log.d(SyncService.class.getName(), "se agrego un serv con _id: " + res);
                        } else {
                            if (!serv.fecha.equals(sLocal.fecha)) {
                                Log.d(SyncService.class.getName(), "actualizando servicio existente con id:" + serv.id);
                                db.actualizarServicio(serv);
                            }
                        }
                    }  //fin del for

                    // The same size comparison as for therapists skips the delete scan when no
                    // local service is left over.
                    if (listaServiciosLocal.size() != idsRemotos.size()) {             //si hay mas en la lista local que remotos
                        for (Integer idTemp : listaServiciosLocal.keySet()) {
                            if (!idsRemotos.contains(idTemp)) {           //este servicio local no existe entre los remotos
                                Log.d(SyncService.class.getName(), "elimnando servicio con id:" + idTemp);
                                db.eliminarServicio(idTemp);
                            }
                        }
                    }  //fin del if
                } else {                                        //se elimina todos si hay algun local
                    Set<Integer> idsLocales = listaServiciosLocal.keySet();
                    Log.d(SyncService.class.getName(), "elimnando todos los servicios:");
                    for (Integer idLocal : idsLocales) {
                        db.eliminarServicio(idLocal);
                    }
                }
                listaServiciosLocal.clear();
                /**************** HORARIOS SERVICIOS *************************************/
                Map<String, HorarioServicio> listaHorariosServiciosLocal = db.obtenerTodosHorariosServicios();
                // Service schedules are keyed by the string "servicio,sucursal", for example "4,2"
                // for service 4 at branch 2.
                if (horariosservicios.length() > 0) {        //si hay horariosservicios para actualizar
                    List<String> idsRemotos = new ArrayList<String>();
                    for (int i = 0; i < horariosservicios.length(); i++) {
                        JSONObject hs = horariosservicios.getJSONObject(i);
                        HorarioServicio hso = new HorarioServicio(hs.getInt("servicio"),
                                hs.getInt("sucursal"),
                                hs.getInt("esHorarioGeneral") == 1,
                                hs.getString("horarioGeneral"),
                                hs.getString("hDomingo"),
                                hs.getString("hLunes"),
                                hs.getString("hMartes"),
                                hs.getString("hMiercoles"),
                                hs.getString("hJueves"),
                                hs.getString("hViernes"),
                                hs.getString("hSabado"),
                                hs.getInt("maxSimultaneo"),
                                hs.getString("tiempoAnticipacion"),
                                hs.getString("fecha"));
                        String tmpId = hso.servicio + "," + hso.sucursal;
                        idsRemotos.add(tmpId);
                        HorarioServicio hsLocal = listaHorariosServiciosLocal.get(tmpId);
                        if (hsLocal == null) {
                            db.agregarHorarioServicio(hso);
                            listaHorariosServiciosLocal.put(tmpId, hso);
                        } else {
                            if (!hso.fecha.equals(hsLocal.fecha)) {
                                db.actualizarHorarioServicio(hso);
                            }
                        }
                    }  //fin del for

                    if (listaHorariosServiciosLocal.size() != idsRemotos.size()) {             //si hay mas en la lista local que remotos
                        for (String idTempS : listaHorariosServiciosLocal.keySet()) {
                            if (!idsRemotos.contains(idTempS)) {           //este horario local no existe entre los remotos
                                // The delete takes its arguments from the map value's fields
                                // rather than by splitting the key.
                                HorarioServicio hs = listaHorariosServiciosLocal.get(idTempS);
                                db.eliminarHorarioServicio(hs.servicio, hs.sucursal);
                            }
                        }
                    }  //fin del if
                } else {                                        //se elimina todos si hay algun local
                    // An empty remote array removes every local service schedule, using the fields
                    // stored in each map value.
                    for (String idLocal : listaHorariosServiciosLocal.keySet()) {
                        HorarioServicio hs = listaHorariosServiciosLocal.get(idLocal);
                        db.eliminarHorarioServicio(hs.servicio, hs.sucursal);
                    }
                }
            } else {
                // A false "estado" leaves every table untouched.
                resultado = false;
                Log.d(SyncService.class.getName(), "Estado recibido es false");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(SyncService.class.getName(), "Error en la actualizacion local de la db");
            resultado = false;
        }
        return resultado;
    }

    /**
     * Resolves a server-supplied file name under Utilidades.storageDir() and returns it only if
     * its canonical path stays inside that directory; a name such as "../x.jpg" resolves outside,
     * is logged and yields null. An empty name also yields null, because it resolves to the
     * directory itself, whose path has no trailing separator.
     */
    private File archivoEnAlmacenamiento(String nombre) {
        File base = new File(Utilidades.storageDir(), "");
        File archivo = new File(Utilidades.storageDir(), nombre);
        try {
            String rutaBase = base.getCanonicalPath();
            // The trailing separator stops a sibling directory whose name merely begins with the
            // same text from passing the prefix test.
            if (!rutaBase.endsWith(File.separator)) rutaBase += File.separator;
            if (archivo.getCanonicalPath().startsWith(rutaBase)) return archivo;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(SyncService.class.getName(), "Nombre de archivo no valido: " + nombre);
        return null;
    }

    /**
     * Streams urlDescarga into archivo and returns 0 when the file already exists, -1 on a non-200
     * HTTP response, -2 on any exception, and otherwise tamanoArchivo.
     */
    public int descargarArchivo(String urlDescarga, File archivo) {
        // Returns before any connection is opened, so existing files cost no network request.
        if (archivo.exists()) return 0;
        int count, tamanoArchivo = 0;
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection conexion = null;
        try {
            URL url = new URL(urlDescarga);
            conexion = (HttpURLConnection) url.openConnection();
            conexion.connect();
            // espera respuesta del server
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(SyncService.class.getName(), "Server returned HTTP " + conexion.getResponseCode()
                        + " " + conexion.getResponseMessage());
                return -1;
            }
            // tamaño (longitud) del archivo
            conexion.getContentLength();
            //flujo de entrada para leer los datos
            input = conexion.getInputStream();
            //salida en el archivo
            output = new FileOutputStream(archivo);
            // The 4096-byte buffer is filled by read, which returns -1 at end of stream; only the
            // count bytes actually read are written each time.
            byte data[] = new byte[4096];
            long total = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
        } catch (Exception ex) {
            // getMessage() can be null for some exceptions. A partly written file is removed, so
            // the next sync downloads it again.
            Log.d(SyncService.class.getName(), "" + ex.getMessage());
            archivo.delete();
            return -2;
        } finally {
            // Output is closed before input, and a failure to close is printed and ignored, so it
            // never changes the return value.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
                ignored.printStackTrace();
            }

            // Runs on every path, including the early -1 return and the exception path.
            if (conexion != null)
                conexion.disconnect();
        }
        // The shown code leaves tamanoArchivo at 0, so a finished download and an already present
        // file both return 0.
        return tamanoArchivo;
    }

}
