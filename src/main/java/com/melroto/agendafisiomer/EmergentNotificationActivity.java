/*
 * Shows the notifications whose remote ids arrive in the "listaIds" Intent extra, fetching them
 * from the server on the first window focus change. The ids go through
 * SolicitudesRemotas.obtenerNotificaciones, and the returned JSON array goes to NotificacionSync.
 * LoadDataTask then copies its result list into the list that NotificacionAdapter shows. A failed
 * request offers a retry dialog; tapping an item opens NotificationDetailActivity for a result,
 * and a returned position removes that row. Leaving reports RESULT_OK to the caller only once
 * loading has finished.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;
import Adaptador.NotificacionAdapter;

import Conexion.NotificacionSync;
import Conexion.SolicitudesRemotas;

import Entidad.Notificacion;
import Entidad.Usuario;

import Extras.Utilidades;
import Extras.VolleyResponseListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmergentNotificationActivity extends AppCompatActivity {
    RecyclerView rv;
    /**
     * The adapter holds this same list object; LoadDataTask clears and refills it on the main
     * thread and then notifies the adapter.
     */
    List<Notificacion> notificaciones = new ArrayList<>();
    NotificacionAdapter adapter;
    Context context ;
    ArrayList<Integer> idsRemotos;
    /**
     * Set true in both NotificacionSync callbacks, success or error; it decides whether regresar
     * sets a result.
     */
    boolean datosCargados = false;
    /**
     * Set when the first load starts and never cleared, so later focus changes start nothing.
     */
    boolean cargaIniciada = false;
    ProgressBar imagenBack;
    Usuario usuario;
    Toolbar toolbar;
    /**
     * Request code for the detail screen; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private final int CODIGO_POSIBLE_ELIMINACION = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergent_notification);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regresar();
            }
        });

        context = getApplicationContext();
        rv = findViewById(R.id.rv_lista_notificaciones_emergentes);
        idsRemotos = getIntent().getIntegerArrayListExtra("listaIds");
        imagenBack = findViewById(R.id.progressbar_notificaciones);
        usuario=Utilidades.obtenerUsuarioLogeado(context);
        adapter = new NotificacionAdapter(notificaciones, context,
                usuario, new NotificacionAdapter.onNotificacionListener() {
            @Override
            public void onClick(Notificacion not, int position) {
                Intent intent = new Intent(EmergentNotificationActivity.this, NotificationDetailActivity.class);
                intent.putExtra("notificacion", not);
                intent.putExtra("position", position);
                startActivityForResult(intent, CODIGO_POSIBLE_ELIMINACION);
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
    }

    @Override
    public void onBackPressed()
    {
        regresar();
    }

    /**
     * Both the toolbar arrow and the back key end here. If no load has finished, no result is set,
     * and the caller gets the default canceled result.
     */
    private void regresar()
    {
        if (datosCargados)
            setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Loads on the first focus change only; after a failure the retry dialog asks again.
        // datosCargados is set to true only in the NotificacionSync callbacks.
        if (!datosCargados && !cargaIniciada)
        {
            cargaIniciada = true;
            imagenBack.setVisibility(View.VISIBLE);
            cargarDatos();
        }
    }

    private void cargarDatos()
    {
        // Reads the logged-in user again rather than using the field.
        Usuario usuario = Utilidades.obtenerUsuarioLogeado(context);
        String idsNot = null;
        // Joins the ids with '.' and cuts the trailing one: [5, 9, 12] builds "5.9.12." and
        // becomes "5.9.12". With no ids, idsNot stays null and null is sent.
        if (idsRemotos.size() > 0) {
            idsNot = "";
            for (Integer id : idsRemotos)
                idsNot += id + ".";

            idsNot = idsNot.substring(0, idsNot.lastIndexOf('.'));
        }
        int idUsuario=usuario.id;

        SolicitudesRemotas.obtenerNotificaciones(idUsuario, idsNot, context, new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An "estado" of false shows the server's "error", hides the spinner and
                    // offers a retry; a missing key throws into the catch, which does the same
                    // without the toast.
                    if (response.getBoolean("estado")) {
                        JSONArray extras = response.getJSONArray("extra");
                        procesarArrayRespuesta(extras);
                    } else {
                        Toast.makeText(EmergentNotificationActivity.this.context, response.getString("error"), Toast.LENGTH_SHORT).show();
                        imagenBack.setVisibility(View.GONE);
                        mostrarMensajeErrorReintento();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    imagenBack.setVisibility(View.GONE);
                    mostrarMensajeErrorReintento();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (error != null)
                    error.printStackTrace();
                imagenBack.setVisibility(View.GONE);
                mostrarMensajeErrorReintento();
            }
        });
    }

    private void mostrarMensajeErrorReintento()
    {
        // Retrying calls cargarDatos directly, so the spinner hidden before the dialog is not
        // shown again. Cancelar leaves through regresar, and since datosCargados is still false,
        // no result is set.
        Utilidades.mostrarDialogoMensaje("Reintentar",
                "Ocurrió un error al intentar solicitar las últimas notificaciones.", false,
                "ReIntentar", "Cancelar", this, new DialogMessageListener() {
                    @Override
                    public void onPositiveButton(int which) {
                        datosCargados=false;
                        cargarDatos();
                    }

                    @Override
                    public void onNegativeButton()
                    {
                        regresar();
                    }
                });
    }

    private void procesarArrayRespuesta(JSONArray lista) {
        // NotificacionSync runs through execute() and answers through the listener set next; both
        // callbacks mark the load as finished and hide the spinner.
        NotificacionSync notificacionSync = new NotificacionSync(context, lista, true, usuario);
        notificacionSync.setListener(new NotificacionSync.onNotificacionSyncListener() {
            @Override
            public void onError(String error) {
                Toast.makeText(context, "Ocurrió un error al obtener el listado de nuevas notificaciones. " +
                        error, Toast.LENGTH_LONG).show();
                datosCargados = true;
                imagenBack.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(List<Notificacion> lista) {
                // An empty result only shows a toast and leaves the list as it was.
                if (lista.size() > 0)
                {
                    iniciarLlenadoAdapter2T(lista);
                }
                else
                {
                    Toast.makeText(context, "No se obtuvo ninguna lista de nuevas notificaciones",
                            Toast.LENGTH_LONG).show();
                }
                datosCargados = true;
                imagenBack.setVisibility(View.GONE);
            }
        });
        notificacionSync.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // data carries the row index under "position"; -1, the default when the key is absent,
        // removes nothing.
        if (requestCode == CODIGO_POSIBLE_ELIMINACION && resultCode == Activity.RESULT_OK)
        {
            int pos = data.getIntExtra("position", -1);
            if (pos >= 0) {
                adapter.removeAt(pos);
                Toast.makeText(context, "Notificación removida del listado", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Hands the list to LoadDataTask only when it has items; otherwise it just shows a toast.
     */
    private void iniciarLlenadoAdapter2T(List<Notificacion> lista2) {
        if (lista2.size() > 0) {
            LoadDataTask loadDataTask = new LoadDataTask();
            loadDataTask.execute(lista2);
        } else
        {
            Toast.makeText(context, "No se encontraron notificaciones nuevas", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * onPreExecute clears the shown list on the main thread, and doInBackground copies the input
     * into its private list. onPostExecute then appends that list to the shared one and notifies
     * the adapter on the main thread. A result of 0 means success, and 1 means the copy failed.
     */
    private class LoadDataTask extends AsyncTask<List<Notificacion>, Void, Integer> {
        private final List<Notificacion> cargadas = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificaciones.clear();
        }

        @Override
        protected Integer doInBackground(List<Notificacion>... params) {
            Integer res = 0;

            try {
                cargadas.addAll(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                res = 1;
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (integer == 0) {
                notificaciones.addAll(cargadas);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, "Ocurrió un error al mostrar el listado de notificaciones", Toast.LENGTH_SHORT).show();
            }

            // The subtitle counts whatever the shared list holds, so after a failed copy it reads
            // 0, because onPreExecute already cleared it.
            toolbar.setSubtitle(notificaciones.size() + " nuevas notificaciones");
        }
    }
}
