/*
 * Lets the user pick a therapist at a chosen branch for a service, then hands the choice on to the
 * date-selection screen. onCreate reads the "categoria", "servicio" and "sucursal" extras, loads
 * the branch's schedules and binds an adapter to a list that starts empty. The first window-focus
 * change starts LoadTherapistBackTask, which reads the branch's therapists off the main thread and
 * keeps those matching the service. Its onPostExecute fills the shared list and enables the skip
 * button. Tapping a row, or the skip button, which picks a random loaded therapist, leads to
 * proseguirAgendadoCita.
 */
package com.melroto.agendafisiomer;

import Adaptador.ListTherapistAdapter;
import Adaptador.OnTerapeutaClickListener;

import Entidad.HorarioTerapeuta;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;

import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SelectTherapisActivity extends AppCompatActivity {


        Context context;
        RecyclerView rv;
        List<Terapeuta> terapeutaList;
        ListTherapistAdapter adapter;
        Button btnOmitirSeleccion;
        String categoria = null;
        Servicio servicio;
        Sucursal s = null;
        /**
         * Holds the running or last load task; onWindowFocusChanged checks its status so only one
         * load runs at a time, and detenerProcesos cancels it.
         */
        LoadTherapistBackTask loader = null;
        /**
         * Becomes true only when a load ends with result 0, or when restored with a non-empty
         * list; while false, each focus change may start a new load, which is how a failed load
         * gets retried.
         */
        boolean datosCargados = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_therapis);



        /****************************************************************************************
         * *************************** Initializing Toolbar **************************
         ***************************************************************************************/

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }


        // Catching back button on Toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




        /***************************************************************************************
         * Aqui capturaremos detalles como la sucursal elegida por el usuariopara filtrar los terapeutas de ella
         * 1. ID SUCURSAL
         *****************************************************************************************/

            categoria = getIntent().getStringExtra("categoria");
            servicio = (Servicio) getIntent().getSerializableExtra("servicio");
            s = (Sucursal) getIntent().getSerializableExtra("sucursal");
            btnOmitirSeleccion = findViewById(R.id.btn_omitir_seleccion_terapeuta);

                // Only the "terapia" category shows the step subtitle and keeps the skip button
                // visible; any other value hides the button.
                if (categoria.equals("terapia")){
                    toolbar.setSubtitle("Paso 2. Selecciona un terapeuta");
                }else{
                    btnOmitirSeleccion.setVisibility(View.GONE);
                }


              // The button stays disabled until onPostExecute enables it after a successful load,
              // so the random pick only runs once the loaded rows are already in terapeutaList.
              btnOmitirSeleccion.setEnabled(false);




        context = getApplicationContext();
        rv = findViewById(R.id.rv_terapeutas);
        // Shared by the adapter, the skip button and the background task; it stays empty until
        // onPostExecute adds the filtered rows, so the first layout shows no rows.
        terapeutaList = new ArrayList<>();

        

        /********************************************************************************************************
         * Recuperamos los horarios all based on THE SELECTED BRANCH'S ID
         *********************************************************************************************/
            List<HorarioTerapeuta> horarios = new ArrayList<>();
            // Schedules load synchronously here, before the adapter exists, because the adapter
            // takes them as a constructor argument; only the therapists load in the background.
            DBHelper db = new DBHelper(context);
            horarios.addAll(db.obtenerHorariosTerapeutaPorSucursal(s.id));
            db.close();
        /******************************************* FIN ***********************************************************/




        // El ultimo parametro indica si la sucursal es la de ID 1
        adapter = new ListTherapistAdapter(context,terapeutaList,horarios,s.id,s.id == 1);
        LinearLayoutManager llm = new LinearLayoutManager(this);

        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);


        // On Terapeuta Click Listeneer ###################################
        adapter.setOnTerapeutaClickListener(new OnTerapeutaClickListener() {
            @Override
            public void onClick(Terapeuta t, int posicion) {
                // The tapped row's therapist goes straight on; the position is not used.
                proseguirAgendadoCita(t);

            }
        });


        // Omitir SELECCION BUTTON
        btnOmitirSeleccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (terapeutaList.size()>0) {
                    Random rand = new Random();
                    int min = 0;
                    int max = terapeutaList.size() - 1;


                    // nextInt(max - min + 1) returns 0..max, so with min 0 the index covers the
                    // whole list; for example 3 therapists give max 2 and an index of 0, 1 or 2.
                    int indexTerSel = rand.nextInt(max - min + 1) + min;

                    if (indexTerSel>=0 && indexTerSel< terapeutaList.size()){


                        Terapeuta tSel = terapeutaList.get(indexTerSel);

                        proseguirAgendadoCita(tSel);
                    }else{
                        Toast.makeText(context, "Intenta nuevamente por favor", Toast.LENGTH_SHORT).show();

                    }
                }else{
                    // Reached when the load matched no therapist of the branch for this service.
                    Toast.makeText(context, "La Sucursal "+ Utilidades.Capitalize(s.nombre) +" seleccionada no tiene Terapeutas para este servicio", Toast.LENGTH_SHORT).show();

                }

            }
        });

        // END LISTENER

    }





    /*******************************************************************************************
     * Pasa al siguiente paso con el terapeuta seleccionado
     **********************************************************************************************/
    private void proseguirAgendadoCita(Terapeuta tSeleccionado) {



        // --------------------------- Programacion for the next activity
        Intent intent = new Intent (SelectTherapisActivity.this, SelectDateCiteActivity.class);
        // Forwards the same category, service and branch this screen received, plus the chosen
        // therapist, so the next screen gets the full selection.
        intent.putExtra("categoria", categoria);
        intent.putExtra("servicio", servicio);
        intent.putExtra("terapeuta", tSeleccionado);
        intent.putExtra("sucursal", s);
        startActivity(intent);
        // Called right after startActivity so the slide-in from the right applies to this
        // transition.
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
    }





    /*#################################################################################################
     *  LOAD THERAPIST DATA IN BACKGROUND
    *####################################################################################################*/


    private class LoadTherapistBackTask extends AsyncTask<Void, Void, Integer>{
        /**
         * Filled on the background thread and read only in onPostExecute, which copies it into
         * terapeutaList on the main thread.
         */
        private final List<Terapeuta> cargados = new ArrayList<>();

        @Override

        protected Integer doInBackground(Void... params) {
            // Result codes read by onPostExecute: 0 when loaded, even with no matches; 1 when the
            // branch count is not positive; -1 when any exception is thrown.
            Integer retorno = 0;

            try {

                DBHelper db = new DBHelper(context);

                // When this count is zero or less, the list query is skipped and the result
                // becomes 1.
                int totalReal = db.obtenerTotalTerapeutasPorSucursal(s.id);
                if (totalReal>0){

                    List<Terapeuta> terTmp = db.obtenerTerapeutasPorSucursal(s.id);


                    String nombreServ= servicio.obtenerNombreNOUTF();
                    Log.d(SelectTherapisActivity.class.getName(), "nombre: "+ nombreServ);

                    // The service name picks the filter, ignoring case: "valoracion" keeps
                    // therapists with davaloracion, "tratamiento" keeps those with datratamiento,
                    // and any other name keeps none yet still returns 0.
                    boolean esValoracion = nombreServ.equalsIgnoreCase("valoracion");
                    boolean esTratamiento = nombreServ.equalsIgnoreCase("tratamiento");
                    Log.d(SelectTherapisActivity.class.getName(), "valoracion: "+esValoracion +", tratamiento: "+ esTratamiento);


                for(Terapeuta t: terTmp){

                    Log.d(SelectTherapisActivity.class.getName(), "t "+t.nombre + " valoracion: " + t.davaloracion + ", tratamiento: "+ t.datratamiento);


                    // For a "valoracion" service, a therapist with davaloracion false falls to the
                    // else branch, where esTratamiento is false, so it is dropped.
                    if (esValoracion && t.davaloracion){
                        // The rows go to the adapter's list in onPostExecute, on the main thread.
                        cargados.add(t);
                    }else {
                        if (esTratamiento && t.datratamiento) {
                            cargados.add(t);

                        }
                    }
                }


                }else{
                    Log.d(DBHelper.class.getName(), "Lista vacia");
                    retorno = 1;
                }

                db.close();

            }catch (Exception ex){
                ex.printStackTrace();
                // Any exception from the queries or the filtering maps to -1, which hides the skip
                // button and shows an error toast.
                retorno = -1;
            }


            return retorno;
        }

        @Override

        protected void onPostExecute(Integer result) {

            // On 0 the flag is set, the rows are shown and the skip button is enabled even if no
            // therapist matched; the skip handler then reports the empty branch.
            if (result==0) {
                datosCargados = true;
                terapeutaList.addAll(cargados);
                adapter.notifyDataSetChanged();
					               btnOmitirSeleccion.setEnabled(true);

            }else{
                // Both -1 and 1 hide the skip button and leave datosCargados false, so a later
                // focus change loads again.
                if (result == -1){
                    Toast.makeText(context, "Error al cargar la lista de terapeutas", Toast.LENGTH_SHORT).show();
					                   btnOmitirSeleccion.setVisibility(View.GONE);
                }else{
                    if (result == 1){
					                        btnOmitirSeleccion.setVisibility(View.GONE);
                        Toast.makeText(context, "La sucursal seleccionada no tiene terapeutas disponibles", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
    /*############################## END LoadTherapistBTASK ##################################*/




    /*************************************
     * Carga los terapeutas al cambiar el foco de la ventana mientras no esten cargados
     *******************************************************************/



    @Override

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining and losing focus both fire this, so the status check keeps a second task from
        // starting while one is pending or running; a finished task is replaced by a new one, as
        // an AsyncTask instance can execute only once.
        if(!datosCargados && (loader == null || loader.getStatus() == AsyncTask.Status.FINISHED)){
            loader = new LoadTherapistBackTask();
            loader.execute();
        }

    }


    @Override
    public void onBackPressed(){
        // Cancels an unfinished load before leaving; a cancelled AsyncTask skips onPostExecute, so
        // no rows or toasts arrive after back is pressed.
        detenerProcesos();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // The flag is read back in onRestoreInstanceState, which runs after onCreate. The list is
        // not saved, so the flag holds only while the new list has rows.
        bundle.putBoolean("datosCargados",datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
            // onCreate has just built terapeutaList, and loading starts only on window focus, so
            // the list is still empty here and the flag comes out false; the load then runs again
            // on the next focus change.
            datosCargados=  bundle.getBoolean("datosCargados") && terapeutaList.size()>0;
    }

    private void detenerProcesos() {
        // Once data is loaded the task has already finished, so there is nothing to cancel.
        if (!datosCargados) {
            if (loader != null) {
                loader.cancel(true);
            }
        }
    }




}
