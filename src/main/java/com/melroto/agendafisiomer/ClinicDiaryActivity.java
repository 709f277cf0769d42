/*
 * Shows the logged-in user's appointments as cards, filling a shared list from the local database
 * and then syncing it with the server. The first window focus change starts LoadDataCitaTask,
 * whose onPostExecute fills lcitas, the same list object the adapter renders, and, if no sync has
 * succeeded yet, starts a silent remote sync. A sync that reports changed ids clears the list and
 * the loaded flag and loads again. Tapping a card opens CiteActivity for a result that replaces
 * that row, and cancelled rows offer a delete button that removes the appointment from the
 * database and from the list.
 */
package com.melroto.agendafisiomer;

import Adaptador.OnVolleyCitaResponseListener;

import Conexion.SolicitudesRemotas;

import Entidad.Cita;
import Entidad.Usuario;

import Extras.FechaForm;
import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClinicDiaryActivity extends AppCompatActivity {

    Context context;
    /**
     * Shared by reference with the adapter, so the loader, the sync and the result handler all
     * edit it in place and then notify the adapter instead of replacing it.
     */
    List<Cita> lcitas;
    /**
     * Set to true in onPostExecute whether the load worked or failed, and cleared only when a sync
     * reports changed ids, so focus changes trigger at most one load between those points.
     */
    boolean datosCargados = false;
    CitaItemAdapter adapter;
    RecyclerView rv;
    /**
     * Taken once in onCreate, so whether a card counts as on time is judged against when the
     * activity was created, not when the row is bound.
     */
    Calendar cHoy;
    Usuario usuario;

    final static int CODIGO_SOLICITUD_POSIBLES_CAMBIOS = 1;

    /**
     * Covers both the menu sync and the automatic one started after the first load, and is reset
     * on success and on error.
     */
    boolean syncManualEnProceso = false;
    long ultimaSincronizacionManual = 0;
    /**
     * Set on the first successful sync, so a reload triggered by that sync does not start yet
     * another one from onPostExecute.
     */
    boolean actualizadoRemotamente = false;

    /**
     * Callbacks the adapter invokes with the bound cita and the position it had when the row was
     * bound.
     */
    private interface OnCitaClickListener{
        void onClick(Cita cita, int position);
        void onClickEliminar(Cita cita, int position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_diary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regresar();
            }
        });

        /*Prepara la barra del titulo de la activity*/
        toolbar.setSubtitle("Lista de tus citas");

        cHoy = Calendar.getInstance();

        context = getBaseContext();
        usuario = Utilidades.obtenerUsuarioLogeado(context);

        rv = findViewById(R.id.rv_lista_citas);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        lcitas = new ArrayList<>();
        adapter = new CitaItemAdapter(lcitas);

        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);

        // The listener is set here before any row can be bound, so the adapter's click handlers
        // always find it.
        adapter.setOnCitaClickListener(new OnCitaClickListener() {
            @Override
            public void onClick(Cita cita, int position) {
                Intent intent = new Intent (ClinicDiaryActivity.this,CiteActivity.class);
                // The position travels with the cita so onActivityResult can find which row to
                // replace.
                intent.putExtra("cita", cita);
                intent.putExtra("position", position);
                intent.putExtra("nuevo", false);
                startActivityForResult(intent,CODIGO_SOLICITUD_POSIBLES_CAMBIOS);
            }

            @Override
            public void onClickEliminar(Cita cita, int position) {
                DBHelper db = new DBHelper(context);
                // A positive result is taken as a successful delete, and only then is the row
                // removed from the list.
                long res = db.eliminarCita(cita.id);
                db.close();
                if(res>0){
                    // Removing the row shifts every later row up by one. removeAt rebinds those
                    // rows so their click handlers get the new positions.
                    adapter.removeAt(position);
                    Toast.makeText(context,"Cita eliminada",Toast.LENGTH_SHORT).show();
                    Utilidades.actualizarEstadoMostarUltimaCita(context,true);
                }else{
                    Toast.makeText(context,"Error al intentar eliminar la cita",Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed(){
        regresar();
    }

    private void regresar(){
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int idAccion = item.getItemId();
        if (idAccion == R.id.action_sincronizacion_manual) {

            // A tap while any sync is still running only shows a wait message and does not start a
            // second request.
            if (syncManualEnProceso == false) {
                Toast.makeText(context, "Actualizando tus citas. Espere por favor", Toast.LENGTH_SHORT).show();
                iniciarProcesoRemotoActualizacion(true);
                result = true;
            } else {
                Toast.makeText(context, "Espere por favor", Toast.LENGTH_SHORT).show();
                result = true;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // Focus changes fire both when focus is gained and when it is lost. The flag limits
        // loading to the first one until a sync clears it.
        if(!datosCargados){
            iniciarCarga();
        }
    }

    private void iniciarCarga(){
        if(!datosCargados) {
            Log.d(ClinicDiaryActivity.class.getName(),"cargando datos nuevamente");
            LoadDataCitaTask loadDataCitaTask = new LoadDataCitaTask();
            loadDataCitaTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Guarda el estado de la actividad.
        bundle.putBoolean("datosCargados", datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);
        // The list is not saved, so the loaded flag holds only while the new list has rows.
        datosCargados = bundle.getBoolean("datosCargados") && lcitas.size() > 0;
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CODIGO_SOLICITUD_POSIBLES_CAMBIOS) {
            if(resultCode == RESULT_OK){
                // The extras are the ones CiteActivity sends back, the same cita and position keys
                // this activity put in the intent.
                int pos = data.getIntExtra("position",-1);
                Cita mcita = (Cita)data.getSerializableExtra("cita");
                // A position of -1 means the extra was missing.
                // A sync may have reloaded the list meanwhile, so the row must still be this cita.
                if(pos>=0 && pos<lcitas.size() && mcita!=null && lcitas.get(pos).id == mcita.id){
                    // The edited cita replaces the old object at that row, and only that row is
                    // redrawn.
                    lcitas.set(pos,mcita);
                    adapter.notifyItemChanged(pos);
                    Toast.makeText(context,"Cita actualizada",Toast.LENGTH_SHORT).show();
                    Utilidades.actualizarEstadoMostarUltimaCita(context,true);
                }else{
                    Toast.makeText(context,"No fue posible actualizar la cita",Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * mostrarFinalizacion is true for the menu sync, which shows a summary toast, and false for
     * the automatic sync after loading.
     */
    private void iniciarProcesoRemotoActualizacion(final boolean mostrarFinalizacion) {
        syncManualEnProceso = true;
        SolicitudesRemotas.sincronizarCitasUsuario(usuario.id, getApplicationContext(), new OnVolleyCitaResponseListener() {
            @Override
            public void onSuccess(List<Integer> ids, boolean todosEliminados) {
                actualizadoRemotamente = true;
                if(mostrarFinalizacion) {
                    Toast.makeText(context, "Datos actualizados. "+ (ids.size()==0?" Ningún cambio encontrado":"Algunas citas presentaron cambios") , Toast.LENGTH_SHORT).show();
                }
                Log.d(ClinicDiaryActivity.class.getName(),"total citas actualizadas: "+ids.size());
                Log.d(ClinicDiaryActivity.class.getName(),"total citas todas elimnadas: "+todosEliminados);
                // Example: if the server reports ids [3, 7], the flag is cleared and the list
                // emptied before loading again from the database. That reload does not sync again
                // because actualizadoRemotamente is already true.
                if(ids.size()>0){
                    datosCargados = false;
                    lcitas.clear();
                    adapter.notifyDataSetChanged();
                    iniciarCarga();
                }else if(todosEliminados) {
                    lcitas.clear();
                    adapter.notifyDataSetChanged();
                }
                //punta de cita en principal
                Utilidades.actualizarEstadoMostarUltimaCita(context, true);
                syncManualEnProceso = false;
            }

            @Override
            public void onError() {
                // Resetting the flag on error lets the user retry from the menu.
                syncManualEnProceso = false;
                Utilidades.actualizarEstadoMostarUltimaCita(context, true);
                Toast.makeText(context, "Error al intentar conectarse a internet para descargar ultimos datos de las citas", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Loads the user's appointments from the local database off the main thread; on success
     * onPostExecute puts them in the list the adapter shows. It returns 0 on success and 1 if
     * anything throws.
     */
    private class LoadDataCitaTask extends AsyncTask<Void,Void,Integer> {
        /**
         * Filled on the background thread and read in onPostExecute on the main thread. It is read
         * only when retorno is 0, so a failed load leaves the shown list untouched.
         */
        private List<Cita> cargadas = new ArrayList<>();
        protected Integer doInBackground(Void... progress) {
            Integer retorno = 0;
            try {
                DBHelper dbHelper = new DBHelper(context);
                cargadas = dbHelper.obtenerCitasPorUsuario(usuario.id);
                // The count and the id loop below only write to the log and do not affect what is
                // shown.
                Log.d(ClinicDiaryActivity.class.getName(),"total citas: "+dbHelper.obtenerConteoCitas());
                for(Cita cc:cargadas){
                    Log.d(ClinicDiaryActivity.class.getName(),"total citas: id: "+cc.id);
                }
                dbHelper.close();
            }catch (Exception ex){
                ex.printStackTrace();
                retorno = 1;
            }
            return retorno;
        }

        protected void onPostExecute(Integer retorno) {
            super.onPostExecute(retorno);
            // Marked as loaded even on failure, so later focus changes do not retry the load.
            datosCargados = true;
            if(retorno==0){
                // The contents are replaced rather than the list reassigned, because the adapter
                // holds this same list instance.
                lcitas.clear();
                lcitas.addAll(cargadas);
                adapter.notifyDataSetChanged();

                if(lcitas.size()==0){
                    Toast.makeText(context, "Aún no has realizado ninguna cita", Toast.LENGTH_LONG).show();
                }

                // The first successful local load starts a silent sync. Once a sync has succeeded,
                // later reloads skip it.
                if(!actualizadoRemotamente) {
                    iniciarProcesoRemotoActualizacion(false);
                }

            }else{

                Toast.makeText(context,"Ocurrió un error al cargar la lista de citas.", Toast.LENGTH_LONG).show();

            }
        }

    }


    /**
     * Adpatador que funciona para poner la lista de citas en la lista
     *
     */
    private class CitaItemAdapter extends RecyclerView.Adapter<CitaItemAdapter.CitaItemHolder> {
        /**
         * The same object as the activity's lcitas, so changes made there show up here after a
         * notify call.
         */
        List<Cita> citas;
        OnCitaClickListener listener;

        public CitaItemAdapter(List<Cita> citas){
            this.citas = citas;
        }

        public void setOnCitaClickListener(OnCitaClickListener listener){
            this.listener = listener;
        }

        @Override
        public CitaItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_cita_item,parent,false);
            return new CitaItemHolder(v);
        }

        @Override
        public void onBindViewHolder(CitaItemHolder holder, final int position) {
            // Both click handlers capture this cita and position. The position stays valid until
            // the row is rebound, which removeAt forces for shifted rows.
            final Cita cita = citas.get(position);
            Calendar ccita = cita.getFechaCita();
            holder.tvServicio.setText(Utilidades.Capitalize(cita.descripcion));
            holder.tvFecha.setText(FechaForm.parsearFechaCompletaForma(ccita));
            holder.tvHora.setText(FechaForm.horaFormal12(cita.getHoraCita(),true));

            cita.estado.toLowerCase();

            // La cita sigue a tiempo si su fecha aun no ha pasado
            boolean aTiempo = (ccita.getTimeInMillis() - cHoy.getTimeInMillis()) > 0;

            // The state is turned into a color resource id, which both colors the card and,
            // through the switch below, picks the status text.
            Integer color = cita.obtenerColorEstado();
            holder.vBarraEstado.setBackgroundColor(ContextCompat.getColor(context,color));
            holder.tvCuadroEstado.setTextColor(ContextCompat.getColor(context,color));
            // Holders are recycled, so the delete button is hidden on every bind and shown again
            // only for cancelled citas.
            holder.btnEliminarCancelado.setVisibility(View.GONE);

            switch(color){
                case R.color.cita_cancelado:{
                    // A cancelled cita whose date has passed shows the expiry text instead of the
                    // cancelled label. Either way it can be deleted.
                    holder.tvCuadroEstado.setText(aTiempo?"Cancelado":"La fecha ha vencido");
                    holder.btnEliminarCancelado.setVisibility(View.VISIBLE);
                }break;
                case R.color.cita_en_agenda:{
                    holder.tvCuadroEstado.setText("En agenda " + (aTiempo ? " - A tiempo" : " - La fecha ha vencido"));
                }break;
                case R.color.cita_finalizado:{
                    holder.tvCuadroEstado.setText("Finalizado");
                }break;
                case R.color.cita_modificado:{
                    holder.tvCuadroEstado.setText("Modificado " + (aTiempo ? " - A tiempo" : " - La fecha ha vencido"));
                }break;
                // Any color id not matched above gets the unknown-state label and keeps the delete
                // button hidden.
                default:holder.tvCuadroEstado.setText("Estado desconocido");break;
            }

            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(cita,position);
                }
            };

            View.OnClickListener list2 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClickEliminar(cita,position);
                }
            };

            holder.cv.setOnClickListener(list);
            holder.btnEliminarCancelado.setOnClickListener(list2);


        }

        @Override
        public int getItemCount() {
            return citas.size();
        }

        /**
         * Example: removing row 2 of 5 leaves 4 items. notifyItemRemoved animates the removal, and
         * notifyItemRangeChanged rebinds from row 2 so the rows that moved up get their new
         * positions.
         */
        public void removeAt(int position){
            citas.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position,citas.size());
        }


        /**
         * Looks up each card's views once, so a recycled holder only has its text, colors and
         * listeners reset in onBindViewHolder.
         */
        public class CitaItemHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView tvServicio;
            TextView tvFecha;
            TextView tvHora;
            TextView tvCuadroEstado;
            View vBarraEstado;
            ImageButton btnEliminarCancelado;

            public CitaItemHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.cv_cita);
                tvServicio = itemView.findViewById(R.id.tv_nombre_servicio);
                tvFecha = itemView.findViewById(R.id.tv_fecha_cita);
                tvHora = itemView.findViewById(R.id.tv_hora_cita);
                tvCuadroEstado = itemView.findViewById(R.id.tv_cuadro_status);
                vBarraEstado = itemView.findViewById(R.id.v_barra_status);
                btnEliminarCancelado = itemView.findViewById(R.id.btn_eliminar_cancelado);
            }
        }
    }


}
