/*
 * Shows one branch (a Sucursal passed in the intent extra "sucursal"): its cover image, name,
 * address, hours and phones, plus two scrolling lists of therapists and services read from
 * DBHelper. The two inner adapters read the activity's listaTerapeutas and listaServicios fields
 * directly, so both lists are filled before the adapters are attached. Tapping the cover opens it
 * in an external image viewer. The map button and the call text pass the branch id to Footer; the
 * call first asks for confirmation. All of this setup runs only when the extra is present.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;

import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClinicDetailActivity extends AppCompatActivity {

    RecyclerView rvServicios, rvTerapeutas;
    Toolbar toolbar;
    ImageView imagePortada;
    TextView tvNombreSucursal, tvTelefonos, tvHorarios, tvDireccion, tvRoleBtnLlamar,
    tvTituloServicio, tvTituloTerapeuta;
    ImageButton btnMapa;

    List<Terapeuta> listaTerapeutas;
    List<Servicio> listaServicios;
    Sucursal sucursal;
    ServsAdapter adapterServicios;
    TersAdapter adapterTerapeutas;
    /**
     * Base context is used for Glide loads, DBHelper and resource lookups in the adapters.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_detail);
       toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // The toolbar's up arrow simply closes this screen, returning to whatever launched it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClinicDetailActivity.this.finish();
            }
        });

        context = getBaseContext();

        rvTerapeutas = findViewById(R.id.rv_terapeutas);
        rvServicios = findViewById(R.id.rv_servicios);

        imagePortada = findViewById(R.id.image_portada_sucursal);


        tvNombreSucursal = findViewById(R.id.tv_nombre_sucursal);
        tvTelefonos = findViewById(R.id.tv_telefonos_sucursal);
        tvHorarios = findViewById(R.id.tv_horario_sucursal);
        tvDireccion = findViewById(R.id.tv_direccion_sucursal);
        btnMapa = findViewById(R.id.btn_mapa_sucursal);
        tvTituloServicio = findViewById(R.id.tv_titulo_servicios);
        tvTituloTerapeuta = findViewById(R.id.tv_titulo_terapeutas);
        tvRoleBtnLlamar = findViewById(R.id.tv_btn_llamar);

        // When the extra is missing, the block below is skipped: the views keep their layout
        // defaults and no listeners or adapters are set.
        sucursal = (Sucursal) getIntent().getSerializableExtra("sucursal");
        if (sucursal != null) {
            // The file is final so the cover click listener can check it again later; if the image
            // file is absent, the layout's default image stays.
            final File portada = new File(Utilidades.storageDir(), sucursal.imagen);
            if (portada.exists()) {
                Glide.with(context).load(portada).centerCrop().into(imagePortada);
            }
            tvNombreSucursal.setText(Utilidades.Capitalize(sucursal.nombre));
            tvDireccion.setText(sucursal.direccion);
            tvHorarios.setText(sucursal.horario);
            // Each comma-separated number goes on its own line, e.g. "555,666" becomes "555\n666".
            String[] tels = sucursal.telefono.split(",");
            // This placeholder stays when the text is empty or holds nothing but commas.
            String strTels = "No disponible";
            // The isEmpty test is needed because "".split(",") gives one empty element, so the
            // length check alone would not catch an empty field.
            if (tels.length > 0 && !sucursal.telefono.isEmpty()) {
                strTels = "";
                for (int i = 0; i < tels.length; i++) {
                    strTels += tels[i] + (i < tels.length - 1 ? "\n" : "");
                }
            }
            tvTelefonos.setText(strTels);

            listaServicios = new ArrayList<>();
            listaTerapeutas = new ArrayList<>();

            DBHelper db = new DBHelper(context);
            listaTerapeutas.addAll(db.obtenerTerapeutasPorSucursal(sucursal.id));
            // Services 1 and 2 are always added first, ahead of the branch's own services.
            listaServicios.add(db.obtenerServicio(1));
            listaServicios.add(db.obtenerServicio(2));
            listaServicios.addAll(db.obtenerServiciosPorSucursal(sucursal.id));
            // The helper is closed only after every read; the lists already hold the results the
            // adapters use.
            db.close();


            // The section titles switch to a "none available" message when a list comes back
            // empty.
            if (listaTerapeutas.size() > 0) {
                tvTituloTerapeuta.setText("Terapeutas en " + sucursal.nombre);
            } else {
                tvTituloTerapeuta.setText("Actualmente " + sucursal.nombre + " no cuenta con terapeutas disponibles");
            }
            if (listaServicios.size() > 0) {
                tvTituloServicio.setText("Servicios en " + sucursal.nombre);
            } else {
                tvTituloServicio.setText("Actualmente " + sucursal.nombre + " no cuenta con servicios disponibles");
            }

            // Each RecyclerView gets its own LayoutManager because one manager can be attached to
            // only one RecyclerView.
            LinearLayoutManager llm = new LinearLayoutManager(this);
            LinearLayoutManager llm2 = new LinearLayoutManager(this);
            rvTerapeutas.setLayoutManager(llm);
            rvServicios.setLayoutManager(llm2);

            adapterServicios = new ServsAdapter();
            adapterTerapeutas = new TersAdapter();
            rvTerapeutas.setAdapter(adapterTerapeutas);
            rvServicios.setAdapter(adapterServicios);

            imagePortada.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Existence is checked again at tap time, so a missing file makes the tap do
                    // nothing.
                    if(portada.exists()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The viewer receives a file URI with a generic image MIME type, so the
                        // system picks the app.
                        Uri uri = Uri.fromFile(portada);
                        intent.setDataAndType(uri, "image/*");
                        startActivity(intent);
                    }
                }
            });


            btnMapa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Footer receives the branch id and this activity to start the map procedure.
                    Footer.iniciarProcedimientoMapa(sucursal.id, ClinicDetailActivity.this);
                }
            });

            tvRoleBtnLlamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A yes/cancel dialog comes first; only the positive button starts the call,
                    // and cancelling does nothing.
                    Utilidades.mostrarDialogoMensaje("Opción", "¿Desea iniciar una llamada a la sucursal " + Utilidades.Capitalize(sucursal.nombre) + "?", true, "Si, Llamar", "Cancelar", ClinicDetailActivity.this, new DialogMessageListener() {
                        @Override
                        public void onPositiveButton(int i) {
                            Footer.iniciarProcedimientoLlamada(sucursal.id, ClinicDetailActivity.this);
                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });
                }
            });
        }
    }

    /**
     * Binds each therapist's capitalised name and a circular photo loaded from the storage
     * directory, falling back to the small logo.
     */
    private class TersAdapter extends RecyclerView.Adapter<TersAdapter.THolder> {

        public TersAdapter() {

        }

        @Override
        public THolder onCreateViewHolder(ViewGroup i, int viewType) {
            View itemView = LayoutInflater.from(i.getContext())
                    .inflate(R.layout.simple_item_terapeuta, i, false);
            return new THolder(itemView);
        }

        @Override
        public void onBindViewHolder(final THolder holder,int i) {
            // Position i indexes listaTerapeutas directly, matching the count from getItemCount.
            Terapeuta t = listaTerapeutas.get(i);
            final File imagen = new File(Utilidades.storageDir(), t.imagen);
            holder.tvNombre.setText(Utilidades.Capitalize(t.nombre));
            // The else branch matters for recycled holders: without it, a therapist with no photo
            // would show the previous occupant's image.
            if (imagen.exists()) {
                // asBitmap makes Glide deliver a Bitmap, which setResource wraps in a circular
                // RoundedBitmapDrawable instead of setting it as is.
                Glide.with(context).load(imagen).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.imagen) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        holder.imagen.setImageDrawable(circularBitmapDrawable);
                    }
                });
            } else
                holder.imagen.setImageResource(R.drawable.logopequeno);
        }

        @Override
        public int getItemCount() {
            // The count follows the activity's list, which is fixed once onCreate has filled it.
            return listaTerapeutas.size();
        }

        /**
         * Holds the two views looked up once per inflated row, so binding does not search the
         * layout again.
         */
        class THolder extends RecyclerView.ViewHolder {
            ImageView imagen;
            TextView tvNombre;

            public THolder(View itemView) {
                super(itemView);
                imagen = itemView.findViewById(R.id.image_terapeuta);
                tvNombre = itemView.findViewById(R.id.tv_nombre_terapeuta);
            }
        }
    }

    /**
     * Binds each service's capitalised name and a circular icon chosen from its id.
     */
    private class ServsAdapter extends RecyclerView.Adapter<ServsAdapter.SHolder> {

        public ServsAdapter() {

        }

        @Override
        public SHolder onCreateViewHolder(ViewGroup i, int viewType) {
            View itemView = LayoutInflater.from(i.getContext())
                    .inflate(R.layout.simple_item_servicio, i, false);
            return new SHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final SHolder holder,int i) {
            Servicio s = listaServicios.get(i);
            // Ids outside 1 to 5 keep this logo; e.g. id 3 maps to the masaje drawable, while id 7
            // stays on logopequeno.
            int idResource = R.drawable.logopequeno;
            holder.tvNombre.setText(Utilidades.Capitalize(s.nombre));
            switch (s.id){
                case 1:
                    idResource = R.drawable.valoracion;
                    break;
                case 2:
                    idResource = R.drawable.tratamiento;
                    break;
                case 3:
                    idResource = R.drawable.masaje;
                    break;
                case 4:
                    idResource = R.drawable.hiperbarica;
                    break;
                case 5:
                    idResource = R.drawable.presoterapia;
                    break;
            }
            // The chosen drawable resource goes through Glide the same way as the therapist
            // photos, so both lists show circular images.
            Glide.with(context).load(idResource).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.imagen) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    holder.imagen.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        @Override
        public int getItemCount() {
            return listaServicios.size();
        }

        /**
         * Holds the service row's image and name views, found once when the row is inflated.
         */
        class SHolder extends RecyclerView.ViewHolder {
            ImageView imagen;
            TextView tvNombre;

            public SHolder(View itemView) {
                super(itemView);
                imagen = itemView.findViewById(R.id.image_servicio);
                tvNombre = itemView.findViewById(R.id.tv_nombre_servicio);
            }
        }
    }
}
