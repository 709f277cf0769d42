/*
 * Lists the clinics (sucursales) in a grid, limited to those that have schedules for the chosen
 * category and service, and passes the tapped clinic to the next booking step. The "categoria" and
 * "servicio" intent extras drive both the filter and which screen comes next. LlenarRVTask reads
 * the local database off the main thread and hands its results to the adapter's list in
 * onPostExecute. Loading starts on a window-focus change, is guarded by datosCargados and the
 * task's status, and is cancelled on back while still pending.
 */
package com.melroto.agendafisiomer;

import Adaptador.ListSucursalAdapter;
import Adaptador.OnSucursalClickListener;

import Entidad.HorarioServicio;
import Entidad.HorarioTerapeuta;
import Entidad.Servicio;
import Entidad.Sucursal;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectClinicActivity extends AppCompatActivity {
    LlenarRVTask llenarRVTask = null;
    Servicio servicio = null;
    String categoria;
    Context context;
    RecyclerView rv;
    GridLayoutManager glm;
    ListSucursalAdapter adapter;
    List<Sucursal> sucursales;
    /**
     * Set to true after the task finishes, even when no clinic qualified, so a focus change does
     * not start another load.
     */
    boolean datosCargados = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        categoria = getIntent().getStringExtra("categoria");
        servicio = (Servicio) getIntent().getSerializableExtra("servicio");
        toolbar.setSubtitle("Paso 1. Selecciona una clínica");
        sucursales = new ArrayList<>();
        context = getApplicationContext();
        rv = findViewById(R.id.rv);
        glm = new GridLayoutManager(this, 2);
        // The first grid item spans both columns as a header and every other item takes one
        // column.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 ? 2 : 1;
            }
        });
        rv.setLayoutManager(glm);
        adapter = new ListSucursalAdapter(sucursales, getApplicationContext());
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        adapter.setOnSucursalClickLsitener(new OnSucursalClickListener() {
            @Override
            public void onClick(Sucursal s, int position) {
                // A case-insensitive "terapia" category goes on to choosing a therapist; any other
                // category goes straight to choosing a date.
                if(categoria.equalsIgnoreCase("terapia")){
                    Intent intent = new Intent(SelectClinicActivity.this, SelectTherapisActivity.class);
                    intent.putExtra("categoria", categoria);
                    intent.putExtra("servicio", servicio);
                    intent.putExtra("sucursal", s);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                } else {
                    Intent intent = new Intent(SelectClinicActivity.this, SelectDateCiteTwoActivity.class);
                    intent.putExtra("categoria", categoria);
                    intent.putExtra("servicio", servicio);
                    intent.putExtra("sucursal", s);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes fire both on gaining and losing focus; the status check keeps two loads
        // from running at once.
        if(!datosCargados && (llenarRVTask == null || llenarRVTask.getStatus() == AsyncTask.Status.FINISHED)){
            llenarRVTask = new LlenarRVTask();
            llenarRVTask.execute();
        }
    }

    @Override
    public void onBackPressed() {
        detenerProcesos();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("datosCargados", datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The list is not saved, so a recreated screen loads it again.
        datosCargados = bundle.getBoolean("datosCargados") && sucursales.size() > 0;
    }

    private void detenerProcesos(){
        // Only a load that has not finished yet is cancelled. A cancelled AsyncTask skips
        // onPostExecute, so nothing is added to the list.
        if(!datosCargados){
            if(llenarRVTask != null)
                llenarRVTask.cancel(true);
        }
    }

    public class LlenarRVTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread and copied into sucursales only in onPostExecute, so the
         * adapter's list is changed only on the UI thread.
         */
        private final List<Sucursal> cargadas = new ArrayList<>();
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean retorno= false;
            try{
                DBHelper db = new DBHelper(context);
                List<Sucursal> sucs = db.obtenerSucursalesPorOrdenId();
                // The result is true only if at least one clinic was added; a cancellation found
                // in the loop forces it back to false.
                if(categoria.equalsIgnoreCase("terapia")){
                    Map<String, HorarioTerapeuta> horariosTerapeuta = db.obtenerTodosHorariosTerapeuta();
                    Set<String> idsOnly = horariosTerapeuta.keySet();
                    if(sucs.size() > 0 && horariosTerapeuta.size() > 0){
                        retorno = false;
                        for(Sucursal s: sucs){
                            if(isCancelled()){ retorno = false; break; }
                            for(String strKey: idsOnly){
                                // Therapist schedule keys start with the clinic id and a comma, so
                                // clinic 3 matches "3,12" but not "31,5" or "13,12". The first
                                // match adds the clinic once.
                                if(strKey.startsWith(s.id + ",")){
                                    cargadas.add(s);
                                    retorno = true;
                                    break; //salimos de las ids
                                }
                            }
                        }
                    }
                } else {
                    Map<String, HorarioServicio> horariosServicio = db.obtenerTodosHorariosServicios();
                    int servicioId = servicio.id;
                    if(sucs.size() > 0 && horariosServicio.size() > 0){
                        retorno = false;
                        for(Sucursal s: sucs){
                            if(isCancelled()){ retorno = false; break; }
                            // Service schedules are keyed "servicioId,sucursalId"; service 5 at
                            // clinic 2 is looked up as "5,2".
                            HorarioServicio hsTmp = horariosServicio.get(servicioId +"," + s.id);
                            if(hsTmp != null){
                                cargadas.add(s);
                                retorno = true;
                            } else {
                                Log.d("agenda", "se prueba con "+ servicioId + "," + s.id);
                            }
                        }
                    }
                }
                db.close();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Marks the load as done before checking the result, so a failed or empty load is not
            // retried while this screen stays open.
            datosCargados = true;
            sucursales.addAll(cargadas);
            if(!aBoolean){
                Toast.makeText(context, "No se pudo obtener la lista de sucursales Vitalia. Intente más tarde", Toast.LENGTH_LONG).show();
            } else {
                // With exactly two clinics the header rule would put the first at full width and
                // the second alone at half width; making every item span 2 stacks both at full
                // width.
                if(sucursales.size() == 2){
                    glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return 2;
                        }
                    });
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
