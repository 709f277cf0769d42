package com.melroto.agendafisiomer;

import Adaptador.OnSyncCitaEnded;

import Entidad.Cita;

import Modelo.DBHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncCitasTask extends AsyncTask<Void, Void, Integer> {
    Context context;
    JSONObject response;
    int idUsuario;
    /**
     * Ids touched by the run: inserted or updated ids are added as they are, cancelled ones are
     * added negated.
     */
    List<Integer> idsModificados;
    OnSyncCitaEnded listener;
    /**
     * Set to true only when the reply's list is empty while local appointments exist.
     */
    Boolean todosEliminados = false;

    public SyncCitasTask(Context context, JSONObject response, int idUsuario) {
        this.context = context;
        this.response = response;
        this.idUsuario = idUsuario;
        this.idsModificados = new ArrayList<>();
    }

    public void setOnSyncCitaListener(OnSyncCitaEnded listener){
        this.listener = listener;
    }

    private void actualizarDatos(){
        DBHelper db = new DBHelper(context);
        // All local appointments of the user are read once up front; the matching and the
        // cancellation pass use this snapshot, so rows inserted during this run are not in it.
        List<Cita> citasLocales = db.obtenerCitasPorUsuario(idUsuario);

        Log.d(ClinicDiaryActivity.class.getName(),"total citas locales:" + citasLocales.size());
        List<Integer> idsRemotos = new ArrayList<>();

        try{
            // When estado is false, nothing is changed and the run still reports success with an
            // empty id list.
            if(response.getBoolean("estado")){
                JSONArray jscitas = response.getJSONArray("extra");

                if(jscitas.length() > 0) {
                    for (int i = 0; i < jscitas.length(); i++) {
                        JSONObject jsoDatos = jscitas.getJSONObject(i);

                        String fechaActualizacion = jsoDatos.getString("fechaActualizacion");
                        int id = jsoDatos.getInt("id");
                        // Every remote id is recorded before matching, so the cancellation pass
                        // below can tell which local rows the server still lists.
                        idsRemotos.add(id);

                        if(citasLocales.size() > 0){
                            Cita ultimacita = null;
                            boolean encontrado = false;
                            // Linear search of the snapshot; the break stops at the first matching
                            // id.
                            for(int ii = 0; ii < citasLocales.size(); ii++){
                                Cita cita = citasLocales.get(ii);
                                ultimacita = cita;
                                if(cita.id == id){
                                    encontrado = true;
                                    //Si la fecha es distinta, se actualiza
                                    if(!cita.fecha_actualizacion.equals(fechaActualizacion)){
                                        cita.terapeuta = jsoDatos.getInt("terapeuta");
                                        cita.terapeuta_original =  jsoDatos.getInt("terapeutaOriginal");
                                        cita.fecha_cita =  jsoDatos.getString("fechaCita");
                                        cita.duracion = jsoDatos.getString("duracion");
                                        cita.estado = jsoDatos.getString("estado");
                                        cita.fecha_actualizacion = jsoDatos.getString("fechaActualizacion");
                                        idsModificados.add(id);
                                        db.actualizarCita(cita);
                                    }
                                    break;
                                }
                            }

                            Log.d(ClinicDiaryActivity.class.getName(),"total citas: valor booleano: " + encontrado);
                            if(!encontrado){
                                Log.d(ClinicDiaryActivity.class.getName(),"total citas: NO encontrada: " + id + " agregar");
                                // A missing or mistyped key in the reply throws here and aborts
                                // the whole run, which is then reported through onError.
                                Cita nuevaCita = new Cita(id, jsoDatos.getInt("usuario"), jsoDatos.getString("nombrePaciente"), jsoDatos.getString("tipo"), jsoDatos.getInt("sucursal"), jsoDatos.getString("fechaCita"), jsoDatos.getString("duracion"), jsoDatos.getString("descripcion"), jsoDatos.getInt("servicio"), jsoDatos.getString("fecha"), jsoDatos.getString("nota"), jsoDatos.getInt("terapeuta"), jsoDatos.getInt("terapeutaOriginal"), jsoDatos.getString("estado"), jsoDatos.getString("fechaActualizacion"));
                                db.agregarCita(nuevaCita);
                                idsModificados.add(nuevaCita.id);
                            }
                            else{
                                Log.d(ClinicDiaryActivity.class.getName(),"total citas: encontrada: " + ultimacita.id);
                            }
                        }
                        else{
                            Cita nuevaCita = new Cita(jsoDatos.getInt("id"), jsoDatos.getInt("usuario"), jsoDatos.getString("nombrePaciente"), jsoDatos.getString("tipo"), jsoDatos.getInt("sucursal"), jsoDatos.getString("fechaCita"), jsoDatos.getString("duracion"), jsoDatos.getString("descripcion"), jsoDatos.getInt("servicio"), jsoDatos.getString("fecha"), jsoDatos.getString("nota"), jsoDatos.getInt("terapeuta"), jsoDatos.getInt("terapeutaOriginal"), jsoDatos.getString("estado"), jsoDatos.getString("fechaActualizacion"));
                            db.agregarCita(nuevaCita);
                            idsModificados.add(nuevaCita.id);
                        }
                    }

                    if(citasLocales.size() > 0){
                        for(Cita cita : citasLocales){
                            int idLocal = cita.id;
                            // Appointments already cancelled locally are skipped. For example,
                            // with local ids 4 and 7 and only remote id 4, just 7 is cancelled and
                            // -7 is added.
                            if(!idsRemotos.contains(idLocal) && !cita.estado.equals("cancelado")){
                                //Cancelar en locales la cita que ya no existe en el servidor
                                cita.estado = "cancelado";
                                db.actualizarCita(cita);
                                idsModificados.add(-idLocal);
                            }
                        }
                    }
                }
                else{
                    // With an empty remote list, every active local appointment is set to
                    // cancelled without being recorded, while appointments already cancelled are
                    // added negated.
                    idsModificados.clear();
                    if(citasLocales.size() > 0){ // Cancelar todas las citas locales si no se encuentra ningún dato en el servidor
                        todosEliminados = true;
                        for(Cita cita : citasLocales){
                            if(!cita.estado.equals("cancelado")){
                                cita.estado = "cancelado";
                                db.actualizarCita(cita);
                            }
                            else idsModificados.add(-cita.id);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            // The helper is closed before the wrapped exception is rethrown; doInBackground
            // catches it and returns 1.
            db.close();
            throw new RuntimeException(e);
        }
        db.close();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Integer retorno = 0;
        try {
            actualizarDatos();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            retorno = 1;
        }
        return retorno;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // 0 is the only success code, because doInBackground returns 1 for any exception.
        if(integer == 0){
            listener.onSuccess(idsModificados, todosEliminados);
        }
        else{
            listener.onError();
        }
    }
}
