/*
 * Shows one service passed in the "servicio" extra: its icon, name, category, session length and
 * description, and below them the branches that offer it. onCreate reads the branches from
 * DBHelper synchronously before binding any view. SucAdapter then renders that fixed list, each
 * row showing the branch's stored picture or a default logo.
 */
package com.melroto.agendafisiomer;

import Entidad.Servicio;
import Entidad.Sucursal;

import Extras.FechaForm;
import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServiceDetailActivity extends AppCompatActivity {

    TextView tvNombre,tvCategoria,tvDuracion, tvDescripcion, tvEtiquetaSucursales;
    ImageView imagen;
    Context context;
    Servicio servicio;
    RecyclerView rv;
    /**
     * Filled once in onCreate before the adapter is set, and read by SucAdapter for both its count
     * and its rows.
     */
    List<Sucursal> sucursales;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_detail);

        /****************************************************************************************
         * *************************** Initializing Toolbar **************************
         ***************************************************************************************/
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() !=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Catching back button on Toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = getBaseContext();
        servicio = (Servicio) getIntent().getSerializableExtra("servicio");


        sucursales = new ArrayList<>();
        DBHelper db = new DBHelper(context);

            // Ids 1 and 2 take obtenerSucursalesPorOrdenId, which receives no service id, so their
            // list does not depend on the service; every other id queries by servicio.id.
            if (servicio.id ==1 || servicio.id ==2){
                sucursales.addAll(db.obtenerSucursalesPorOrdenId());
            }else {
                sucursales.addAll(db.obtenerSucursalesPorServicio(servicio.id));
            }


        db.close();




        imagen = findViewById(R.id.image_servicio);
        tvNombre = findViewById(R.id.tv_nombre_servicio);
        tvCategoria = findViewById(R.id.tv_categoria_servicio);
        tvDuracion = findViewById(R.id.tv_duracion_aproximada_sesion);
        tvDescripcion = findViewById(R.id.tv_descripcion_servicio);
        rv = findViewById(R.id.rv_lista_sucursales_disponibles);
        tvEtiquetaSucursales = findViewById(R.id.tv_etiqueta_sucursales);

        // An empty result leaves the RecyclerView with no rows and replaces the section label with
        // a notice.
        if (sucursales.size()==0){
            tvEtiquetaSucursales.setText("Actualmente ese servicio no se ofrece en ninguna sucursal. Comunícate a Fisiomer para más información");

        }

        // Changin icons
        int  idResource = 0 ;

        // Ids 1 to 5 map to their own drawable; any other id falls back to the valoracion icon,
        // the same one as id 1.
        switch (servicio.id){
            case 1: idResource = R.drawable.valoracion;
                break;
            case 2: idResource = R.drawable.tratamiento;
                break;
            case 3: idResource = R.drawable.masaje;
                break;
            case 4: idResource = R.drawable.hiperbarica;
                break;
            case 5: idResource = R.drawable.presoterapia;
                break;
            default: idResource = R.drawable.valoracion;



        }

        Glide.with(context).load(idResource).centerCrop().into(imagen);

        tvNombre.setText(Utilidades.Capitalize(servicio.nombre));
        tvCategoria.setText(Utilidades.Capitalize(servicio.categoria));

        // Any exception while formatting the duration swaps in a fallback text instead of ending
        // onCreate.
        try {
            tvDuracion.setText("Apróximadamente "+FechaForm.duracionFormal12(servicio.duracion) + " por sesión");


        }catch (Exception ex){
            ex.printStackTrace();
            tvDuracion.setText("Duración no disponible por el momento");
        }
        // A description that is only whitespace counts as empty and shows the placeholder;
        // otherwise the untrimmed text is shown.
        tvDescripcion.setText(   servicio.descripcion.trim().isEmpty()  ? "Sin descripción por el momento" : servicio.descripcion  );

        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        SucAdapter adapter = new SucAdapter();
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);


    }

    /**
     * Adapter over the activity's sucursales list, using the activity's context for Glide.
     */
    private class  SucAdapter extends RecyclerView.Adapter<SucAdapter.SHolder>{


        @Override
        public SucAdapter.SHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_item_servicio,parent,false));
        }

        @Override
        public void onBindViewHolder(SucAdapter.SHolder holder, int position) {

            Sucursal s = sucursales.get(position);
            // The branch image is looked up by file name under Utilidades.storageDir(); when no
            // such file exists, the bundled small logo is loaded instead.
            File imagen = new File(Utilidades.storageDir(),s.imagen);

            if (imagen.exists()){
                Glide.with(context).load(imagen).centerCrop().into(holder.portada);
            }else{
                Glide.with(context).load(R.drawable.logopequeno).centerCrop().into(holder.portada);

            }

            holder.tvNombre.setText(Utilidades.Capitalize(s.nombre));


        }

        @Override
        public int getItemCount() {
            return sucursales.size();
        }


        /**
         * The row layout reuses the ids image_servicio and tv_nombre_servicio; they are looked up
         * inside itemView, so they resolve to the row's views, not to the activity's header.
         */
        class SHolder extends RecyclerView.ViewHolder{

            ImageView portada;
            TextView tvNombre;

            public SHolder(View itemView) {
                super(itemView);

                portada = itemView.findViewById(R.id.image_servicio);
                tvNombre = itemView.findViewById(R.id.tv_nombre_servicio);


            }
        }
    }
}
