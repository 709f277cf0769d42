/*
 * Shows the therapist team as a list of cards with circular photos and opens a detail screen for
 * the therapist whose card is tapped. onCreate sets up the toolbar and a RecyclerView whose
 * adapter shares the activity's terapeutas list, which starts empty. loadDataTask is started from
 * onWindowFocusChanged and reads the rows from DBHelper on a background thread into its own
 * buffer; its onPostExecute then appends them to the shared list on the main thread and refreshes
 * the adapter. datosCargados records a successful load, is saved with the instance state and stops
 * further loads, and onBackPressed cancels a load that has not yet succeeded.
 */
package com.melroto.agendafisiomer;

import Adaptador.OnTerapeutaClickListener;

import Entidad.Terapeuta;

import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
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
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TeamFisiomerActivity extends AppCompatActivity {

    Context context;
    Toolbar toolbar;
    List<Terapeuta> terapeutas;
    ListTerapeutasAdapter adapter;
    RecyclerView rv;
    /**
     * Becomes true only when a load returns 0; it gates new loads in onWindowFocusChanged and the
     * cancel in onBackPressed.
     */
    boolean datosCargados = false;
    loadDataTask loadDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_fisiomer);

        toolbar = findViewById(R.id.toolbar);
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
        toolbar.setSubtitle("Conócenos");

        terapeutas = new ArrayList<>();
        // The application context, not the activity, is what the adapter, Glide and DBHelper
        // receive.
        context = getApplicationContext();
        LinearLayoutManager llm = new LinearLayoutManager(context);
        rv = findViewById(R.id.rv_terapeutas);
        rv.setLayoutManager(llm);
        // The adapter keeps the same list object as terapeutas, so the addAll in onPostExecute
        // reaches it without passing a new list.
        adapter = new ListTerapeutasAdapter(context,terapeutas);
        rv.setAdapter(adapter);
        // The card click handlers built in onBindViewHolder call this listener directly, so it is
        // set here before any row can be bound.
        adapter.setOnTerapeutaClickListener(new OnTerapeutaClickListener() {
            @Override
            public void onClick(Terapeuta t, int posicion) {
                Intent intent = new Intent(TeamFisiomerActivity.this,TherapistDetailActivity.class);
                // TherapistDetailActivity reads this extra back with getSerializableExtra under
                // the same "terapeuta" key.
                intent.putExtra("terapeuta",t);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean v){
        super.onWindowFocusChanged(v);
        // This runs on every focus gain and loss, and datosCargados becomes true only on result 0,
        // so until a load succeeds each focus change with no task running starts one.
        if(!datosCargados && (loadDataTask == null || loadDataTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Example: the first focus gain starts a task; if it returns 1 because the table is
            // empty, the flag stays false and the task is FINISHED, so the next focus change
            // queries the database again.
            loadDataTask = new loadDataTask();
            loadDataTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // The list itself is not saved, so a restored activity loads it again on focus.
        bundle.putBoolean("datosCargados",datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
        // After recreation onCreate has built a new empty list, so this evaluates to false even
        // when the saved flag was true, and the next focus gain reloads.
        datosCargados = bundle.getBoolean("datosCargados") && terapeutas.size()>0;
    }

    @Override
    public void onBackPressed(){
        // cancel(true) may interrupt the background thread, and doInBackground also checks
        // isCancelled between rows; a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so its buffered rows never reach the list.
        if(loadDataTask!=null && !datosCargados){
            loadDataTask.cancel(true);
        }
        super.onBackPressed();
    }

    /**
     * Binds each Terapeuta to a card showing the capitalised name and a circular photo, and
     * forwards card taps to the listener set by the activity.
     */
    public class ListTerapeutasAdapter extends RecyclerView.Adapter<ListTerapeutasAdapter.LTHolder>{

        private List<Terapeuta> terapeutas;
        Context context;

        public ListTerapeutasAdapter(Context context, List<Terapeuta> lista){
            terapeutas = lista;
            this.context = context;
        }

        OnTerapeutaClickListener listener;
        public void setOnTerapeutaClickListener(OnTerapeutaClickListener listener){
            this.listener = listener;
        }

        @Override
        public LTHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_terapeutas_simple_rv,parent,false);
            return new LTHolder(v);
        }

        @Override
        public void onBindViewHolder(LTHolder holder,int position){
            // Copied into finals so the click handler created below can capture the row and the
            // position it had when bound.
            final int pos = position;
            final Terapeuta t = terapeutas.get(position);
            holder.tvNombre.setText(Utilidades.Capitalize(t.nombre));
            // The photo is looked up by the file name stored in t.imagen inside the app's storage
            // directory.
            File imagen = new File(Utilidades.storageDir(),t.imagen);
            if(imagen.exists()){
                // The photo is decoded as a center-cropped bitmap, and setResource wraps it in a
                // RoundedBitmapDrawable made circular instead of showing the bitmap as is.
                Glide.with(context)
                        .load(imagen)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(holder.imagen){

                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(),resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.imagen.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }else{
                // Clearing first cancels any Glide request still pending for this recycled
                // ImageView, so another row's photo cannot later replace the default logo.
                Glide.clear(holder.imagen);
                holder.imagen.setImageResource(R.drawable.logopequeno);
            }
            // Each bind installs a new handler, replacing the one a recycled card had for its
            // previous row.
            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(t,pos);
                }
            };
            holder.cv.setOnClickListener(list);
        }

        @Override
        public int getItemCount(){
            return terapeutas.size();
        }

        /**
         * Looks up the card's views once, when its layout is inflated, so binding only sets their
         * content.
         */
        public class LTHolder extends RecyclerView.ViewHolder{

            CardView cv;
            ImageView imagen;
            TextView tvNombre;

            public LTHolder(View itemView){
                super(itemView);
                cv = itemView.findViewById(R.id.cv);
                tvNombre = itemView.findViewById(R.id.tv_nombre_terapeuta);
                imagen = itemView.findViewById(R.id.image_terapeuta);
            }
        }
    }

    /**
     * Result codes read by onPostExecute: 0 means rows were loaded, 1 means the query returned
     * none, -1 means cancelled or an exception was thrown.
     */
    public class loadDataTask extends AsyncTask<Void,Integer,Integer>{
        private final List<Terapeuta> cargados = new ArrayList<>();

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays 0 unless the query is empty, the task is cancelled mid-loop or an exception is
            // caught.
            Integer retorno = 0;
            try{
                DBHelper db = new DBHelper(context);
                List<Terapeuta> listap = db.obtenerTerapeutasOrdenId();
                if(listap.size()>0) {
                    for (Terapeuta tt : listap) {
                        // Cancellation is checked between items; a cancelled load reports -1 and
                        // its rows are dropped.
                        if(isCancelled()){ // Si se cancelo el proceso rompemos el ciclo y salida de la funcion
                            retorno = -1;
                            break;
                        }
                        // The rows go to the adapter's list in onPostExecute, on the main thread.
                        cargados.add(tt);
                    }
                } else{
                    retorno = 1;    // SI NO LOS ENCONTRO SE RETORNA 1
                }
                db.close();
            }catch (Exception e){
                retorno = -1;
            }
            return retorno;
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            adapter.notifyItemInserted(values[0]);
        }

        @Override
        protected void onPostExecute(Integer integer){
            super.onPostExecute(integer);
            // Example: five rows give the subtitle "5 Terapeutas en el equipo Vitalmov"; on 1 only
            // the toast appears and the flag stays false, so a later focus change tries again.
            if(integer==0) {
                datosCargados = true;
                terapeutas.addAll(cargados);
                adapter.notifyDataSetChanged();
                toolbar.setSubtitle(terapeutas.size()+" Terapeutas en el equipo Vitalmov");
            }else if(integer==1){
                Toast.makeText(context,"No existen terapeutas disponibles",Toast.LENGTH_SHORT).show();
            }else if(integer==-1){
                // Also reached through the catch block; keeping the flag false lets the next focus
                // change start another load.
                datosCargados = false;
                Toast.makeText(context,"Error al cargar la lista de terapeutas",Toast.LENGTH_SHORT).show();
            }

        }
    }
}
