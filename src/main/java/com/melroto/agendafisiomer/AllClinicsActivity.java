/*
 * Shows every branch in a scrolling card list and opens a detail screen for the tapped one.
 * onCreate builds the toolbar, the list and its adapter, and the first window-focus change starts
 * LoadDataTask. The task reads the branches on a background thread and, back on the main thread,
 * fills the shared list and refreshes the adapter. datosCargados stops repeat loads once a load
 * has succeeded, and pressing back cancels a load still running.
 */
package com.melroto.agendafisiomer;

import Entidad.Sucursal;

import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllClinicsActivity extends AppCompatActivity {

    /**
     * The application context is used for the database, the toasts and Glide, so none of them hold
     * on to this activity.
     */
    Context context;
    Toolbar toolbar;
    RecyclerView rv;

    List<Sucursal> sucursalList;
    CargarSucursalesAdapter adapter;

    /**
     * At most one task runs at a time. datosCargados turns true only after a successful load, in
     * onPostExecute.
     */
    LoadDataTask loadDataTask=null;
    boolean datosCargados=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_clinics);

        toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context=getApplicationContext();

        rv=findViewById(R.id.rv_clinics);
        // The adapter holds this same list object. LoadDataTask reads the rows on its worker thread
        // and adds them to it in onPostExecute, on the main thread, where the adapter is notified.
        sucursalList=new ArrayList<>();
        adapter = new CargarSucursalesAdapter(context,sucursalList);
        LinearLayoutManager llm= new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        adapter.setOnSucursalClickListener(new OnSucursalClickListener2() {
            @Override
            public void onClick(Sucursal s, int position) {
                // The Sucursal is passed as an Intent extra, so it must be Serializable or
                // Parcelable for putExtra to accept it.
                Intent intent = new Intent(AllClinicsActivity.this,ClinicDetailActivity.class);
                intent.putExtra("sucursal",s);
                startActivity(intent);
            }
        });
    }

    /**
     * Focus changes fire on every gain and loss of focus. The guard starts a new task only when
     * none has succeeded and no task is pending or running. An empty or failed load leaves
     * datosCargados false, so the next focus change tries again.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        if(!datosCargados && (loadDataTask == null || loadDataTask.getStatus() == AsyncTask.Status.FINISHED)){
            loadDataTask=new LoadDataTask();
            loadDataTask.execute();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("datosCargados",datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
        // The list itself is not saved, so a recreated screen loads it again.
        datosCargados=bundle.getBoolean("datosCargados") && sucursalList.size()>0;
    }

    @Override
    public void onBackPressed(){
        if(loadDataTask != null && !datosCargados)
            loadDataTask.cancel(true);
        super.onBackPressed();
    }


    /**
     * Returns 0 when rows were copied into cargados, 1 when the query returned no rows and -1 on a
     * thrown exception. A null list also ends in the catch.
     */
    public class LoadDataTask extends AsyncTask<Void,Void,Integer> {
        /**
         * Filled only on the worker thread and read in onPostExecute, so the adapter's list is
         * never changed off the main thread.
         */
        private final List<Sucursal> cargados = new ArrayList<>();

        @Override
        protected Integer doInBackground(Void... params) {
            Integer retorno = 0;
            try {
                DBHelper db = new DBHelper(context);
                // Rows come back in the order the query gives them, and that order is kept in the
                // list.
                List<Sucursal> sucs= db.obtenerSucursalesPorOrdenId();

                if(sucs.size()>0){
                    for(Sucursal s: sucs){
                        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
                        // rows read so far are dropped and this -1 never shows the error toast.
                        if(isCancelled()) {
                            retorno=-1;
                            break;
                        }
                        cargados.add(s);
                    }
                }else retorno=1;

                db.close();
            }catch(Exception e){
                e.printStackTrace();
                retorno=-1;
            }
            return retorno;

        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            switch(result){
                case 0:
                    datosCargados=true;
                    sucursalList.addAll(cargados);
                    adapter.notifyDataSetChanged();
                    toolbar.setSubtitle(sucursalList.size()+" Sucursales Clinova");

                    break;
                case 1:
                    Toast.makeText(context,"No existen sucursales",Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                default:
                    Toast.makeText(context,"Error al cargar la lista de sucursales",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }


    /**
     * Callback from the adapter to the activity, carrying the tapped branch and the adapter
     * position it was bound at.
     */
    private interface OnSucursalClickListener2 {
        void onClick(Sucursal sucursal, int position);
    }


    /**
     * Displays the list it was given, without copying it, so changes the activity makes show up
     * after notifyDataSetChanged.
     */
    public class CargarSucursalesAdapter extends RecyclerView.Adapter<CargarSucursalesAdapter.CSHolder> {
        private Context context;
        private List<Sucursal> sucursales;

        private OnSucursalClickListener2 listener;

        public CargarSucursalesAdapter(Context context, List<Sucursal> sucursales) {
            this.context = context;
            this.sucursales = sucursales;
        }


        public class CSHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView tvNombre, tvDireccion;
            ImageView portada;
            ImageButton btnAbrirMapa;

            public CSHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.cv);
                tvNombre = itemView.findViewById(R.id.tv_nombre_sucursal);
                tvDireccion = itemView.findViewById(R.id.tv_direccion_sucursal);
                portada = itemView.findViewById(R.id.image_sucursal);
                btnAbrirMapa = itemView.findViewById(R.id.btn_abrir_mapa_sucursal);
            }
        }

        public void setOnSucursalClickListener(OnSucursalClickListener2 listener) {
            this.listener = listener;
        }

        @Override
        public CSHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.card_sucursal_completo_rv, parent, false);
            return new CSHolder(v);
        }

        @Override
        public void onBindViewHolder(CSHolder holder, int position) {
            final Sucursal s = sucursales.get(position);
            holder.tvNombre.setText(Utilidades.Capitalize(s.nombre));
            holder.tvDireccion.setText(s.direccion);

            // La portada se muestra solo si la imagen ya está en el almacenamiento local
            File portada=new File(Utilidades.storageDir(),s.imagen);

            if(portada.exists()){
                holder.portada.setVisibility(View.VISIBLE);
                Glide.with(context).load(portada).centerCrop().into(holder.portada);
            }else holder.portada.setVisibility(View.GONE);
            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener must be set before the first tap, as onCreate does. The position is
                    // the one captured at bind time.
                    listener.onClick(s, position);
                }
            };

            holder.cv.setOnClickListener(list);
            holder.btnAbrirMapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes only the branch id and this activity to Footer's map procedure.
                    Footer.iniciarProcedimientoMapa(s.id, AllClinicsActivity.this);
                }
            });
        }

        @Override
        public int getItemCount() {
            return sucursales.size();
        }
    }
}
