/*
 * Lists closed days stored in the local database, shows each one's state against today along with
 * branch and therapist names, and lets the user delete expired entries or pull a fresh list from
 * the server. onCreate loads id-to-name maps once and builds the adapter over the shared dias
 * list; the first window focus starts a background load that refills that same list. The sync menu
 * action requests remote days, hands them to DiaInhabilSync, and reloads from the database when it
 * succeeds. Deleting removes the row from the database first and then from the list by position.
 */
package com.melroto.agendafisiomer;

import Conexion.DiaInhabilSync;
import Conexion.SolicitudesRemotas;

import Entidad.DiaInhabil;

import Extras.FechaForm;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class InhabilDaysActivity extends AppCompatActivity{

    /**
     * Set on the first window focus so the load runs once per instance; it is saved and restored
     * across recreation.
     */
    boolean datosCargados =false;
    Context context;

    RecyclerView rv;
    AdapterIDays adapter;
    Toolbar toolbar;

    /**
     * The same list object is held by the adapter, so it is only ever cleared and refilled in
     * place.
     */
    List<DiaInhabil> dias;
    /**
     * Id-to-name maps read once in onCreate; ids missing from them are skipped when building a
     * row's text.
     */
    Map<Integer,String> sucursales;
    Map<Integer,String> terapeutas;

    /**
     * Keeps the first load silent; later loads, such as after a sync, show a count or error toast.
     */
    boolean primeraVez=true;
    /**
     * Time in milliseconds of the last manual sync started; 0 means none yet.
     */
    long ultimaSincronizacionManual=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inhabil_days);

        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The application context serves for database access, toasts and the adapter's color
        // lookups.
        context=getApplicationContext();
        rv=findViewById(R.id.rv_lista_diasinhabiles);

        dias=new ArrayList<>();
        //SE OBTIENEN LAS SUCURSALES Y TERAPEUTAS PARA QUE APAREZCAN EN NOMBRE Y NO SUS IDENTIFICADORES
        DBHelper db=new DBHelper(context);
        sucursales=db.obtenerNombresSucursales();
        terapeutas=db.obtenerNombresTerapeutas();
        db.close();

        // The database row is deleted before the list entry, so a crash between them leaves the
        // row gone and a reload shows the true state.
        adapter=new AdapterIDays(dias, context, sucursales, terapeutas, new onDiaInhabilListener() {
            @Override
            public void onClickDelete(DiaInhabil dia,int position) {
                DBHelper db=new DBHelper(context);
                db.eliminarDiaInhabil(dia.id);
                db.close();
                adapter.removeAt(position);
                Toast.makeText(context,"Eliminado de la lista",Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayoutManager llm=new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // onWindowFocusChanged fires on every gain and loss of focus; the flag turns it into a
        // one-time trigger that waits until the window is shown.
        if(!datosCargados){
            datosCargados =true;
            cargarDatos();
        }

    }

    private void cargarDatos(){
        new LoadDataTask().execute();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so only
     * onPostExecute touches dias, the adapter and the toolbar.
     */
    private class LoadDataTask extends AsyncTask<Void,Void,Integer>{
        private List<DiaInhabil> cargados = new ArrayList<>();

        @Override
        protected Integer doInBackground(Void... voids) {

            // 0 means the list loaded and 1 means an exception was caught. The days are read here
            // and put in dias in onPostExecute, on the main thread; on failure dias ends up empty.
            Integer retorno=0;

            try{

                DBHelper db=new DBHelper(context);
                cargados = db.obtenerDiasInhabiles();
                db.close();

            }catch (Exception ex){
                ex.printStackTrace();
                retorno=1;
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(Integer retorno) {
            super.onPostExecute(retorno);
            // clear plus addAll keeps the adapter's list reference valid instead of swapping in a
            // new list.
            dias.clear();
            dias.addAll(cargados);
            adapter.notifyDataSetChanged();
            toolbar.setSubtitle(dias.size() + " fechas encontradas");
            //esto para que no se muestre un mensaje a cada rato
            if(!primeraVez){
                Toast.makeText(context, retorno == 0 ? dias.size() + " días inhábiles encontrados" : "Ocurrió un error al listar los días. Intente nuevamente", Toast.LENGTH_SHORT).show();
            }
            primeraVez=false;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        bundle.putBoolean("datosCargados", datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
        // The days are not saved, so a recreated screen loads them again.
        datosCargados=bundle.getBoolean("datosCargados") && dias.size()>0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true consumes the sync item; other items, such as the home arrow, go to the
        // superclass.
        boolean retorno=true;

        if(item.getItemId()==R.id.action_sincronizacion_manual){
            intentarSincronizacion();
        }
        else{
            retorno=super.onOptionsItemSelected(item);
        }

        return retorno;
    }

    private void intentarSincronizacion(){

        long tiempoA= System.currentTimeMillis();

        // convert truncates to whole minutes, so more than 5 means at least 6; e.g. 5 min 59 s
        // converts to 5 and the tap is ignored with no message. Math.abs keeps a clock set
        // backwards from producing a negative gap.
        if(ultimaSincronizacionManual==0 || TimeUnit.MINUTES.convert(Math.abs(tiempoA-ultimaSincronizacionManual), TimeUnit.MILLISECONDS)>5){
            Toast.makeText(context,"Sincronización manual en proceso..",Toast.LENGTH_SHORT).show();
            // The stamp is set before the request, so even a failed request blocks another manual
            // sync for that window.
            ultimaSincronizacionManual=tiempoA;
            solicitarDiasInhabilesRemotos();
        }
    }

    private void solicitarDiasInhabilesRemotos(){

        SolicitudesRemotas.obtenerDiasInhabiles(context, new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The response must hold boolean "estado", then array "extra" on success or
                    // string "error" otherwise; a missing key throws JSONException, which the
                    // catch below only logs.
                    if (response.getBoolean("estado")) {
                        JSONArray lista = response.getJSONArray("extra");

                        DiaInhabilSync diaInhabilSync = new DiaInhabilSync(lista,context);
                        diaInhabilSync.setListener(new DiaInhabilSync.DiaInhabilSynListener(){
                            @Override
                            public void onSuccess(int total) {
                                // Reloading after the sync makes the list show what the sync
                                // stored; since primeraVez is already false, a count toast
                                // appears.
                                cargarDatos();
                            }

                            @Override
                            public void onError(String mensaje) {
                                Toast.makeText(context, "Ocurrió un error. " + mensaje, Toast.LENGTH_SHORT).show();
                            }
                        });
                        diaInhabilSync.execute();

                    }
                    else{
                        Toast.makeText(context, response.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(error!=null){
                    error.printStackTrace();
                }
                // parsearError is called even when error is null.
                Toast.makeText(context,"Ocurrió un error, Intente nuevamente . "+Utilidades.parsearError(error),Toast.LENGTH_SHORT).show();
            }
        });

    }

    /******* CLASE PARA ADAPTAR LAS FECHAS INHABILES AL RECYCLERVIEW Y MANEJAR CLICKS **************/

    private class AdapterIDays extends RecyclerView.Adapter<AdapterIDays.DiaHolder>{

        Context context;
        List<DiaInhabil> dias;
        Map<Integer,String> sSucursales;
        Map<Integer,String> sTerapeutas;
        onDiaInhabilListener listener;

        public AdapterIDays(List<DiaInhabil> dias, Context context, Map<Integer,String> suc, Map<Integer,String> ters, onDiaInhabilListener listener){
            this.dias=dias;
            this.context=context;
            sSucursales=suc;
            sTerapeutas=ters;
            this.listener=listener;
        }

        /**
         * Removing an item shifts the later ones down, so notifyItemRangeChanged rebinds them and
         * their click listeners capture the new positions; e.g. removing index 1 of 5 rebinds from
         * index 1 onward.
         */
        public void removeAt(int position){
            dias.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position,dias.size());
        }

        @Override
        public DiaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.cv_diainhabil_item,parent,false);
            return new DiaHolder(view);
        }

        @Override
        public void onBindViewHolder(DiaHolder holder, int position) {

            final DiaInhabil dia=dias.get(position);

            String strDiaInhabil, strEstado;
            boolean mostrarBotonEliminacion=false;
            int colorEstado;
            // hoy uses the time zone and locale returned by Utilidades, so states are judged in
            // that zone rather than the device's.
            Calendar hoy= Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(), Utilidades.obtenerLocaleSeleccionado());

            if(dia.es_dia_unico){
                Calendar cini=dia.generarCalendarIni();
                strDiaInhabil= FechaForm.parsearFechaFormal(cini);
                // The same-date check comes first, so a single day still reads as today even after
                // its stored time has passed; otherwise a later instant means upcoming and an
                // earlier one expired.
                if(FechaForm.esMismaFecha(hoy,cini)){
                    colorEstado=R.color.colorDangerDark;
                    strEstado="Hoy es día inhábil";
                }
                else if(cini.getTimeInMillis()>hoy.getTimeInMillis()){
                    colorEstado=R.color.colorSuccessDark;
                    strEstado="Fecha Próxima";
                }
                else{
                    colorEstado=R.color.colorPrimaryDark;
                    strEstado="La Fecha ha expirado";
                    mostrarBotonEliminacion=true;
                }
            }
            else{
                strDiaInhabil="del día "+ FechaForm.parsearFechaCompletaForma(dia.generarCalendarIni())+" al día "+FechaForm.parsearFechaCompletaForma(dia.generarCalendarFin());

                Calendar cini=dia.generarCalendarIni();
                Calendar cfin=dia.generarCalendarFin();

                // Both ends are inclusive and compared as full timestamps, so the time of day held
                // in the end calendar decides when a range turns expired.
                if( (hoy.getTimeInMillis() >= cini.getTimeInMillis() ) && (hoy.getTimeInMillis() <= cfin.getTimeInMillis() ) ){
                    colorEstado=R.color.colorDangerDark;
                    strEstado="Hoy es inhábil";
                }
                else if(hoy.getTimeInMillis()<cini.getTimeInMillis()){
                    colorEstado=R.color.colorSuccessDark;
                    strEstado="Fecha Próxima";
                }
                else{
                    colorEstado=R.color.colorPrimaryDark;
                    strEstado="La Fecha ha expirado";
                    mostrarBotonEliminacion=true;
                }

            }

            holder.tvFechaInhabil.setText(strDiaInhabil);
            holder.tvEstado.setText(strEstado);
            holder.tvEstado.setTextColor(ContextCompat.getColor(context,colorEstado));
            // The reason is trimmed only for the emptiness test; the untrimmed text is what is
            // shown.
            holder.tvMotivo.setText(!dia.motivo.trim().isEmpty() ? dia.motivo: "Motivo no especificado");

            //AGREGANDO LOS NOMBRES DE SUCURSALES Y TERAPEUTAS CORRESPONDIENTES A SU VISTA
            String sucursales="";
            // The field holds comma-separated numeric ids; each token goes through
            // Integer.parseInt, so it must be digits only, without spaces.
            if(!dia.sucursales.isEmpty()){
                String[] splited = dia.sucursales.split(",");
                // split drops trailing empty strings, so a value made only of commas, e.g. ",",
                // gives length 0 and shows "No disponible".
                if(splited.length>0){
                    for (String sId : splited) {
                        String tmpSuc = sSucursales.get(Integer.parseInt(sId));
                        if (tmpSuc != null) {
                            // One name per line; if no id matches the map, the text stays empty
                            // while the label stays visible.
                            sucursales += tmpSuc+"\n";
                        }
                    }
                }
                else{
                    sucursales="No disponible";
                }
                holder.tvSucursales.setText(sucursales);
                holder.tvSucursales.setVisibility(View.VISIBLE);
                holder.tvEtiquetaSucursales.setVisibility(View.VISIBLE);
            }
            else{
                holder.tvSucursales.setVisibility(View.GONE);
                holder.tvEtiquetaSucursales.setVisibility(View.GONE);
            }

            String terapeutas="";
            if(!dia.terapeutas.trim().isEmpty()){
                String[] splited = dia.terapeutas.split(",");
                if(splited.length>0) {
                    for (String tId : splited) {
                        String tmpTer = sTerapeutas.get(Integer.parseInt(tId));
                        if (tmpTer != null) {
                            terapeutas += tmpTer+"\n";
                        }
                    }
                }
                else{
                    terapeutas="No disponible";
                }
                holder.tvTerapeutas.setText(terapeutas);
                holder.tvTerapeutas.setVisibility(View.VISIBLE);
                holder.tvEtiquetaTerapeutas.setVisibility(View.VISIBLE);
            }
            else{
                holder.tvTerapeutas.setVisibility(View.GONE);
                holder.tvEtiquetaTerapeutas.setVisibility(View.GONE);
            }

            // Only expired entries get a delete button; the listener is set on every bind because
            // holders are recycled between rows.
            if(mostrarBotonEliminacion){
                holder.btnEliminar.setVisibility(View.VISIBLE);
                holder.btnEliminar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the one captured at bind time and is correct only because
                        // removeAt rebinds the rows after the removed one.
                        listener.onClickDelete(dia,position);
                    }
                });
            }
            else{
                holder.btnEliminar.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return dias.size();
        }

        /**
         * Caches the item's child views once per inflated layout so binding does no lookups.
         */
        class DiaHolder extends RecyclerView.ViewHolder{

            TextView tvFechaInhabil;
            ImageButton btnEliminar;
            TextView tvEstado,tvMotivo,tvSucursales,tvTerapeutas,tvEtiquetaSucursales,tvEtiquetaTerapeutas;

            public DiaHolder(View itemView) {
                super(itemView);
                tvFechaInhabil=itemView.findViewById(R.id.tv_fecha_inhabil);
                btnEliminar=itemView.findViewById(R.id.btn_eliminar_diainhabil_expirado);
                tvEstado=itemView.findViewById(R.id.tv_estado_dia_inhabil);
                tvMotivo=itemView.findViewById(R.id.tv_motivo_diainhabil);
                tvSucursales=itemView.findViewById(R.id.tv_sucursales_diasinhabiles);
                tvEtiquetaSucursales=itemView.findViewById(R.id.tv_etiqueta_sucursales_diasinhbailes);
                tvTerapeutas=itemView.findViewById(R.id.tv_terapeutas_diasinhabiles);
                tvEtiquetaTerapeutas=itemView.findViewById(R.id.tv_etiqueta_terapeutas_diasinhbailes);
            }

        }

    }

    /************************* INTERFAZ LISTENER PARA MANEJAR CLICKS DE ADAPTADOR RECYCLERVIEW ***************/
    private interface onDiaInhabilListener{
        /**
         * Lets the adapter hand deletions to the activity, which owns the database work.
         */
        void onClickDelete(DiaInhabil dia,int position);
    }

}
