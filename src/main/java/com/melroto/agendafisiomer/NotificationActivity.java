/*
 * Lists the logged-in user's saved notifications and lets the user open one in a detail screen. On
 * the first window focus, on any change of either filter checkbox, and on the sync menu item,
 * cargarDatos starts a LoadDataTask. The task reads every notification for the user from the local
 * database, keeps those that match the two checkboxes, and copies them into the list shared with
 * the adapter. Tapping a row starts the detail screen for a result. If that screen reports a
 * deletion, the row at the returned position is removed from the adapter without a reload.
 */
package com.melroto.agendafisiomer;

import Adaptador.NotificacionAdapter;

import Entidad.Notificacion;
import Entidad.Usuario;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class NotificationActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView rv;
    Context context;
    NotificacionAdapter adapter;
    CheckBox chGenerales, chMios;
    List<Notificacion> notificaciones;
    Usuario usuario;
    ProgressBar progressBar;
    boolean datosCargados = false;
    /**
     * Request code that ties the detail screen launched from a row click to the check in
     * onActivityResult.
     */
    private final int CODIGO_POSIBLE_ELIMINACION = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        toolbar = findViewById(R.id.toolbar);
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
        context = getApplicationContext();
        rv = findViewById(R.id.rv_lista_notificaciones);
        chGenerales = findViewById(R.id.checkbox_solo_notificaciones_generales);
        chMios = findViewById(R.id.checkbox_solo_notificaciones_mias);
        progressBar = findViewById(R.id.progressbar_notificaciones);
        notificaciones = new ArrayList<>();
        // The logged-in user supplies the id used both for the database query and for the "mine"
        // filter in doInBackground.
        usuario = Utilidades.obtenerUsuarioLogeado(context);
        // The adapter holds this same list instance. The loader clears it and refills it in
        // onPostExecute, on the main thread, so the adapter sees new rows after
        // notifyDataSetChanged.
        adapter = new NotificacionAdapter(notificaciones,context,usuario, new NotificacionAdapter.onNotificacionListener() {
            @Override
            public void onClick(Notificacion not, int position) {
                Intent intent = new Intent(NotificationActivity.this,NotificationDetailActivity.class);
                intent.putExtra("notificacion",not);
                intent.putExtra("position", position);

                NotificationActivity.this.startActivityForResult(intent, CODIGO_POSIBLE_ELIMINACION);
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        // Each toggle of either checkbox starts a new load, so unchecking and rechecking quickly
        // can leave several tasks running at once.
        chMios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cargarDatos();
            }
        });
        chGenerales.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cargarDatos();
            }
        });
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus triggers the initial load. The flag keeps later focus gains, such as
        // returning from the detail screen, from reloading the list.
        if ((!datosCargados)){
            datosCargados = true;
            cargarDatos();
        }
    }
    /**
     * The checkbox states are read here, on the main thread, and passed to the task in order:
     * general first, mine second.
     */
    private void cargarDatos() {
        progressBar.setVisibility(View.VISIBLE);
        toolbar.setSubtitle("Obteniendo");
        LoadDataTask loadDataTask = new LoadDataTask();
        loadDataTask.execute(chGenerales.isChecked(),chMios.isChecked());
    }
    private class LoadDataTask extends AsyncTask<Boolean,Void,Integer>{
        /**
         * Each task collects into its own list, so the background threads of concurrent loads
         * never write into the same collection.
         */
        private final List<Notificacion> cargadas = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, emptying the shared list so rows from
            // the previous load are dropped.
            notificaciones.clear();
        }
        @Override
        protected Integer doInBackground(Boolean... params) {
            Integer ret = 0;
            boolean siGenerales, siMios;
            try{
                siGenerales = params[0];
                siMios = params[1];
                DBHelper db = new DBHelper(context);
                List<Notificacion>tmp = db.obtenerListaNotificaciones(usuario.id);
                Log.d("total notificaciones", "" + tmp.size() + " encontrados");
                // Filter example for user id 7 with rows whose usuario values are 1, 7 and 1: both
                // boxes checked gives all 3; only general gives 2; only mine gives 1; neither
                // gives none.
                if(siGenerales && siMios)
                    cargadas.addAll(tmp);
                else
                    for(Notificacion ntmp : tmp){
                        // A general row is one whose usuario is 1. The continue keeps it from
                        // being added a second time by the "mine" test.
                        if(siGenerales)
                            if(ntmp.usuario == 1){
                                cargadas.add(ntmp);
                                continue;
                            }
                        // A row counts as the user's own when its usuario equals the logged-in
                        // user's id.
                        if(siMios)
                            if(ntmp.usuario == usuario.id)
                                cargadas.add(ntmp);
                    }

                db.close();
            }catch(Exception ex){
                ex.printStackTrace();
                ret = 1;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A load that ends later than another replaces its rows instead of adding to them.
            notificaciones.clear();
            notificaciones.addAll(cargadas);
            // On failure the subtitle keeps showing "Obteniendo" and only a toast reports the
            // error, although the progress bar is still hidden and the list is refreshed.
            if(integer == 0)
                toolbar.setSubtitle(notificaciones.size() + " notificaciones guardadas");
            else
                Toast.makeText(context,"Error al obtener la lista de notificaciones",Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sync, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean usado = false;
        int id = item.getItemId();


        // The manual sync item only reruns the local load. Any other item falls through to the
        // superclass, and the return value says whether the item was handled.
        if (id == R.id.action_sincronizacion_manual) {
            cargarDatos();
            usado = true;
        }
        return usado || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result from the detail screen with RESULT_OK means the notification was deleted
        // there. Back navigation without a deletion finishes without setting a result.
        if(requestCode == CODIGO_POSIBLE_ELIMINACION)
            if(resultCode == RESULT_OK) {
                int pos = data.getIntExtra("position", -1);
                // A missing extra yields -1, so nothing is removed when no position came back.
                if (pos >= 0) {
                    adapter.removeAt(pos);
                    Toast.makeText(context, "Notificación removida de la lista", Toast.LENGTH_SHORT).show();
                }
            }
    }
}
