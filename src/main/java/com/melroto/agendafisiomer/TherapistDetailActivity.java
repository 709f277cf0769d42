/*
 * Shows one therapist's profile: the name in a collapsing toolbar, a header photo, the description
 * and a list of that therapist's schedules per branch. The Terapeuta arrives as an intent extra
 * from the team list, and onCreate fills the header from it synchronously. On the first window
 * focus CargarDatosTask reads the therapist's branch names and schedules from DBHelper in the
 * background, replacing the nombresSucursal map and buffering the schedules. Its onPostExecute
 * appends them to the horarios list shared with CargarHorariosAdapter, which formats each schedule
 * with the branch names from that map. Because the task field is never reset, at most one load
 * runs per activity instance.
 */
package com.melroto.agendafisiomer;

import Entidad.HorarioTerapeuta;
import Entidad.Terapeuta;

import Extras.FechaForm;
import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TherapistDetailActivity extends AppCompatActivity {

    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbarLayout;
    ImageView imageToolbar;
    Context context;
    TextView tvDescripcion;
    RecyclerView rv;
    Terapeuta terapeuta;
    List<HorarioTerapeuta> horarios;
    boolean datosCargados = false;
    CargarDatosTask cargarDatosTask = null;
    CargarHorariosAdapter adapter;
    /**
     * Maps branch id to branch name; it starts empty, is replaced by the task's query result and
     * is read by onBindViewHolder for each row.
     */
    public Map<Integer,String> nombresSucursal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_therapist_detail);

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

        nombresSucursal = new HashMap<>();

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        imageToolbar = findViewById(R.id.image_toolbar);
        context = getApplicationContext();
        rv = findViewById(R.id.rv_horarios_terapeuta);
        tvDescripcion = findViewById(R.id.tv_descripcion_terapeuta);
        horarios = new ArrayList<>();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);
        adapter = new CargarHorariosAdapter(horarios);
        rv.setAdapter(adapter);

        // If the extra is missing the result is null, and if the cast throws the field is set to
        // null; either way the header is left unfilled.
        try{
            terapeuta = (Terapeuta)getIntent().getSerializableExtra("terapeuta");
        }catch (Exception e){
            terapeuta = null;
        }

        if(terapeuta!=null){
            collapsingToolbarLayout.setTitle(Utilidades.Capitalize(terapeuta.nombre));
            File imagen = new File(Utilidades.storageDir(),terapeuta.imagen);
            if(imagen.exists()){
                Glide.with(context)
                        .load(imagen)
                        .centerCrop()
                        .into(imageToolbar);
            }
            tvDescripcion.setText(terapeuta.descripcion);
        }

        // Tapping the header photo hands the image file to any app that can view images, and does
        // nothing when the file does not exist.
        imageToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fportada = new File(Utilidades.storageDir(),terapeuta.imagen);
                if (fportada.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(fportada);
                    intent.setDataAndType(uri,"image/*");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        detenerProcesos();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("datosCargados",datosCargados);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
        // The schedules are not saved, so a recreated screen loads them again.
        datosCargados = bundle.getBoolean("datosCargados") && horarios.size()>0;
    }

    private void detenerProcesos(){
        // Only a load that has not succeeded is cancelled; a cancelled task skips onPostExecute,
        // so nothing is added to the list.
        if(!datosCargados && cargarDatosTask!=null){
            cargarDatosTask.cancel(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean v){
        super.onWindowFocusChanged(v);
        // Unlike the team list, this checks only that no task was ever created, so a result of 1
        // or -1 is not retried until the activity is recreated.
        if(!datosCargados && cargarDatosTask==null){
            cargarDatosTask = new CargarDatosTask();
            cargarDatosTask.execute();
        }
    }

    public class CargarDatosTask extends AsyncTask<Void,Void,Integer>{
        private final List<HorarioTerapeuta> cargados = new ArrayList<>();

        @Override
        protected Integer doInBackground(Void... params) {
            Integer retorno = 0;
            try{
                DBHelper db = new DBHelper(context);
                // Both queries are keyed by the therapist's id; the returned map replaces the
                // empty one created in onCreate.
                nombresSucursal = db.obtenerIdsNombresSucursalesPorTerapeuta(terapeuta.id);
                List<HorarioTerapeuta> htmp= db.obtenerHorariosTerapeuta(terapeuta.id);
                // Both results must be non-empty: a therapist with schedules but no branch names
                // also gets result 1 and the "no schedules" toast.
                if(htmp.size()>0 && nombresSucursal.size()>0) {
                    Log.d(TherapistDetailActivity.class.getName(),"total nombres: "+nombresSucursal.size()+", total horarios: "+htmp.size());
                    for (HorarioTerapeuta ht : htmp) {
                        // Logs each schedule's branch id and whether the map has a name for it,
                        // before the cancellation check.
                        Log.d(TherapistDetailActivity.class.getName(),"htp.sucursal: "+ht.sucursal+", nombre: "+((nombresSucursal.get(ht.sucursal)!=null) ? nombresSucursal.get(ht.sucursal) : "No existe"));
                        if (isCancelled()) { // Si se cancelo el proceso rompemos el ciclo y salida de la funcion
                            retorno = -1;
                            break;
                        }
                        cargados.add(ht);
                    }
                }else {
                    retorno = 1;
                }
                db.close();
            }catch (Exception e){
                e.printStackTrace();
                retorno = -1;
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(Integer integer){
            super.onPostExecute(integer);
            // Case 0 appends the buffered schedules and refreshes the list; default covers -1 from
            // either the cancel check or the catch block.
            switch (integer){
                case 0:
                    datosCargados = true;
                    horarios.addAll(cargados);
                    adapter.notifyDataSetChanged();
                    break;

                case 1:
                    Toast.makeText(context,"Este terapeuta no tiene horarios disponibles",Toast.LENGTH_SHORT).show();
                    break;

                default:
                    Toast.makeText(context,"Error al cargar los datos",Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }


    /**
     * Renders each HorarioTerapeuta as a card with branch name, capitalised shift and a multi-line
     * schedule text.
     */
    public class CargarHorariosAdapter extends RecyclerView.Adapter<CargarHorariosAdapter.CDHolder>{

        private List<HorarioTerapeuta> horarios;

        public CargarHorariosAdapter(List<HorarioTerapeuta> horarios){
            this.horarios = horarios;
        }

        @Override
        public CDHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_horario_terapeuta,parent,false);
            return new CDHolder(v);
        }

        @Override
        public int getItemCount(){
            return horarios.size();
        }

        @Override
        public void onBindViewHolder(CDHolder holder,int position){
            HorarioTerapeuta h = horarios.get(position);
            // A branch id missing from the map is shown as "Desconocido".
            holder.tvNombreSucursal.setText((nombresSucursal.get(h.sucursal)!=null) ? nombresSucursal.get(h.sucursal) : "Desconocido");
            holder.turno.setText(Utilidades.Capitalize(h.turno));
            String str;
            // A general schedule gives a single interval line; otherwise one line is added per
            // weekday whose string is non-blank, Sunday through Saturday. Example: only hLunes and
            // hViernes set gives "Horarios", then a Lunes line, then a Viernes line; with no day
            // set the text is just "Horarios". Each day string must be non-null, since trim is
            // called on it.
            if(h.esHorarioGeneral){
                str = "Horario General\nde "+ FechaForm.parsearIntervaloTiempo(h.horarioGeneral);
            }else {
                str = "Horarios";
                if(h.hDomingo.trim().length()>0){
                    str += "\nDomingo de "+FechaForm.parsearIntervaloTiempo(h.hDomingo);
                }
                if(h.hLunes.trim().length()>0){
                    str+="\nLunes de "+FechaForm.parsearIntervaloTiempo(h.hLunes);
                }
                if(h.hMartes.trim().length()>0){
                    str+="\nMartes de "+FechaForm.parsearIntervaloTiempo(h.hMartes);
                }
                if(h.hMiercoles.trim().length()>0){
                    str+="\nMiércoles de "+FechaForm.parsearIntervaloTiempo(h.hMiercoles);
                }
                if(h.hJueves.trim().length()>0){
                    str+="\nJueves de "+FechaForm.parsearIntervaloTiempo(h.hJueves);
                }
                if(h.hViernes.trim().length()>0){
                    str+="\nViernes de "+FechaForm.parsearIntervaloTiempo(h.hViernes);
                }
                if(h.hSabado.trim().length()>0){
                    str+="\nSábado de "+FechaForm.parsearIntervaloTiempo(h.hSabado);
                }
            }
            holder.tvHorario.setText(str);
        }

        /**
         * Looks up the card's views once per inflated layout; binding only sets the three text
         * fields.
         */
        public class CDHolder extends RecyclerView.ViewHolder{

            CardView cv;
            TextView tvNombreSucursal;
            TextView turno;
            TextView tvHorario;

            public CDHolder(View itemView){
                super(itemView);
                cv = itemView.findViewById(R.id.cv_horario_terapeuta);
                tvNombreSucursal = itemView.findViewById(R.id.tv_nombre_sucursal);
                turno = itemView.findViewById(R.id.tv_turno);
                tvHorario = itemView.findViewById(R.id.tv_dias_horas_terapeuta_sucursal);
            }
        }
    }
}
