/*
 * Shows every service in a scrolling card list and opens a detail screen for the tapped one.
 * onCreate builds the toolbar, the list and its adapter, and the first window-focus change starts
 * LoadDataTask. The task reads services ordered by category on a background thread, then fills the
 * shared list and refreshes the adapter on the main thread. datosCargados stops reloading after a
 * successful load, and pressing back cancels a load still in progress.
 */
package com.melroto.agendafisiomer;

import Entidad.Servicio;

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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class AllServicesActivity extends AppCompatActivity {

    /**
     * The application context serves the database helper, the toasts and Glide.
     */
    Context context;
    Toolbar toolbar;
    RecyclerView rv;

    List<Servicio> servicioList;
    CargarServiciosAdapter adapter;

    /**
     * Only one task at a time. datosCargados becomes true only in onPostExecute after a non-empty
     * load.
     */
    LoadDataTask loadDataTask=null;
    boolean datosCargados=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_services);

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

        rv=findViewById(R.id.rv_services);
        // The adapter holds this same list object. LoadDataTask reads the rows on its worker thread
        // and adds them to it in onPostExecute, on the main thread, where the adapter is notified.
        servicioList=new ArrayList<>();
        adapter = new CargarServiciosAdapter(context,servicioList);
        LinearLayoutManager llm= new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        rv.setAdapter(adapter);
        adapter.setOnServicioClickListener(new OnServicioClickListener() {
            @Override
            public void onClick(Servicio s, int position) {
                // The Servicio travels as an Intent extra, so it must be Serializable or
                // Parcelable for putExtra.
                Intent intent = new Intent(AllServicesActivity.this,ServiceDetailActivity.class);
                intent.putExtra("servicio",s);
                startActivity(intent);
            }
        });
    }

    /**
     * Fires on every focus gain and loss. A new task starts only while nothing has loaded and no
     * task is pending or running. After a result of 1 or -1, the next focus change retries.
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
        datosCargados=bundle.getBoolean("datosCargados") && servicioList.size()>0;
    }

    @Override
    public void onBackPressed(){
        if(loadDataTask != null && !datosCargados)
            loadDataTask.cancel(true);
        super.onBackPressed();
    }


    /**
     * Returns 0 when rows were copied, 1 when the query returned none and -1 when an exception was
     * thrown. A null list also reaches the catch and gives -1.
     */
    public class LoadDataTask extends AsyncTask<Void,Void,Integer> {
        /**
         * Written only on the worker thread and handed over in onPostExecute, so the adapter's
         * list changes only on the main thread.
         */
        private final List<Servicio> cargados = new ArrayList<>();

        @Override
        protected Integer doInBackground(Void... params) {
            Integer retorno = 0;
            try {
                DBHelper db = new DBHelper(context);
                // The category order from the query becomes the display order.
                List<Servicio> lserv= db.obtenerServiciosOrdenadosPorCategoria();

                if(lserv.size()>0){
                    for(Servicio serv: lserv){
                        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
                        // rows read so far are dropped and this -1 never shows the error toast.
                        if(isCancelled()) {
                            retorno=-1;
                            break;
                        }
                        cargados.add(serv);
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
                    servicioList.addAll(cargados);
                    adapter.notifyDataSetChanged();
                    toolbar.setSubtitle(servicioList.size()+" Servicios en Clinova");

                    break;
                case 1:
                    Toast.makeText(context,"No existen servicios",Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                default:
                    Toast.makeText(context,"Error al cargar la lista de servicios",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Adapter-to-activity callback with the tapped service and its bound position.
     */
    public interface OnServicioClickListener {
        void onClick(Servicio servicio,int position);
    }

    /**
     * Shares the activity's list object instead of copying it, so additions appear after
     * notifyDataSetChanged.
     */
    public class CargarServiciosAdapter extends RecyclerView.Adapter<CargarServiciosAdapter.CSHolder> {
        private Context context;
        private List<Servicio> servicios;

        private OnServicioClickListener listener;

        public CargarServiciosAdapter(Context context , List<Servicio> servicios){
            this.context=context;
            this.servicios=servicios;
        }


        public class CSHolder extends RecyclerView.ViewHolder{
            CardView cv;
            TextView tvNombre,tvCategoria;
            ImageView imagen;

            public CSHolder(View itemView) {
                super(itemView);
                cv=itemView.findViewById(R.id.cv);
                tvNombre=itemView.findViewById(R.id.tv_nombre_servicio);
                tvCategoria=itemView.findViewById(R.id.tv_categoria_servicio);
                imagen=itemView.findViewById(R.id.image_servicio);
            }
        }

        public void setOnServicioClickListener(OnServicioClickListener listener){
            this.listener=listener;
        }

        @Override
        public CSHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.card_services_rv,parent,false);
            return new CSHolder(v);
        }

        @Override
        public void onBindViewHolder(CSHolder holder, int position) {
            final Servicio s=servicios.get(position);
            holder.tvNombre.setText(Utilidades.Capitalize(s.nombre));
            holder.tvCategoria.setText(Utilidades.Capitalize(s.categoria));

            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Needs the listener set first, as onCreate does. The position is the one from
                    // this bind.
                    listener.onClick(s,position);
                }
            };

            holder.cv.setOnClickListener(list);

            // Imagen de la tarjeta según el id del servicio
            int imagen = R.drawable.fisiomer;
            switch (s.id) {
                case 1: {
                    imagen = R.drawable.valoracion;
                    break;
                }
                case 2: {
                    imagen = R.drawable.tratamiento;
                    break;
                }
                case 3: {
                    imagen = R.drawable.masaje;
                    break;
                }
                case 4: {
                    imagen = R.drawable.hiperbarica;
                    break;
                }
                case 5: {
                    imagen = R.drawable.presoterapia;
                    break;
                }
            }
            // Glide loads the drawable resource and crops it to fill the image view.
            Glide.with(context).load(imagen).centerCrop().into(holder.imagen);

        }



        @Override
        public int getItemCount() {
            return servicios.size();
        }
    }
}
