package com.melroto.agendafisiomer;

import Conexion.SolicitudesRemotas;

import Entidad.DiaInhabil;
import Entidad.HorarioCita;
import Entidad.HorarioTerapeuta;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;
import Entidad.Usuario;

import Extras.FechaForm;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Third step of booking: picks a date and a slot for the chosen service, branch and optional
 * therapist. With "existente" set, it hands the chosen slot back to the caller instead of moving
 * on.
 */
public class SelectDateCiteActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{

    View btnSeleccionarFecha;
    TextView tvMensajeCarga, tvFechaSeleccionada, tvInfoSucursalTerapeuta;
    RecyclerView rvHoariosDisponibles;
    View progressBar;

    Context context;

    Calendar cUltimo;
    List<HorarioTerapeuta> horarioTerapeuta;
    List<DiaInhabil> diasInhabiles;
    List<HorarioCita> horariosDisponibles, horariosNoDisponibles;
    List<Calendar> CDiasNoDisponibles;
    List<String> StrCDiasNoDisponibles;

    CargarHorariosDisponiblesAdapter adapter;
    DatePickerDialog datePickerDialog;
    Sucursal sucursal = null;
    Terapeuta terapeuta = null;
    Usuario usuario = null;
    String categoria = null;
    Servicio servicio = null;

    /**
     * Set only at the very end of initParteDos; while it is false, a focus change starts the load
     * again unless one is running (cargando, cleared when a load fails).
     */
    boolean configuracionCargada = false;
    boolean cargando = false;

    /**
     * The scan of unavailable days covers today plus 30 days (31 dates), and the picker allows 30
     * days after its minimum date.
     */
    static final int MAX_DAY_RANGE = 30;
    private final int colorDiaCorrecto = R.color.colorPrimary;
    private final int colorDiaIncorrecto = R.color.colorDangerDark;
    View vContMsjDiasInHabiles;
    Button btnMostrarListaDiasInhabiles;


    ArrayAdapter<String> arrayAdapter = null;

    boolean esTerapia = false;
    boolean citaExistente = false;
    Calendar cFechaExistente = null;

    String TAG = SelectDateCiteActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date_cite);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //---------obteniendo datos pasados en el intent y otras instrucciones----------------
        context = getApplicationContext();
        categoria = getIntent().getStringExtra("categoria");
        servicio= (Servicio)getIntent().getSerializableExtra("servicio");
        sucursal = (Sucursal)getIntent().getSerializableExtra("sucursal");
        terapeuta= (Terapeuta)getIntent().getSerializableExtra("terapeuta");
        citaExistente = getIntent().getBooleanExtra("existente", false);
        toolbar.setSubtitle("Paso 3. Selecciona día y hora");
        if(citaExistente){
            toolbar.setSubtitle("Modificar cita");
            cFechaExistente = (Calendar) getIntent().getSerializableExtra("fecha");
        }
        usuario = Utilidades.obtenerUsuarioLogeado(context);

        // Without a therapist the flow is not a therapy. The null is replaced by a Terapeuta with
        // id 0 so its id and name can still be read; id 0 is sent to the server and used in the
        // non-working day match.
        esTerapia = terapeuta != null;
        if(!esTerapia) terapeuta = new Terapeuta(0);

        //---------Obteniendo referencias de componentes de interfaz--------------------------------
        rvHoariosDisponibles = findViewById(R.id.rv_lista_horarios_disponibles);
        btnSeleccionarFecha = findViewById(R.id.v_fecha_cita);
        tvMensajeCarga = findViewById(R.id.tv_mensaje_horarios_disponibles);
        progressBar = findViewById(R.id.progress_bar_loading_horarios_disponibles);
        tvFechaSeleccionada = findViewById(R.id.tv_fecha_cita);
        vContMsjDiasInHabiles = findViewById(R.id.v_contenedor_msj_dias_inhabiles);
        btnMostrarListaDiasInhabiles = findViewById(R.id.btn_mostrar_fechas_inhabiles);
        tvInfoSucursalTerapeuta = findViewById(R.id.tv_info_sucursal_terapeuta);

        //------------Configurando componentes de interfaz---------------------------------------
        horarioTerapeuta = new ArrayList<>();
        diasInhabiles = new ArrayList<>();
        horariosDisponibles = new ArrayList<>();
        horariosNoDisponibles = new ArrayList<>();
        CDiasNoDisponibles = new ArrayList<>();
        StrCDiasNoDisponibles = new ArrayList<>();


        adapter = new CargarHorariosDisponiblesAdapter(horariosDisponibles);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvHoariosDisponibles.setLayoutManager(llm);
        rvHoariosDisponibles.setAdapter(adapter);

        // The servicio and sucursal extras must be present; terapeuta is never null after the
        // previous step.
        tvInfoSucursalTerapeuta.setText(Utilidades.Capitalize(servicio.nombre) + " > "
            + Utilidades.Capitalize(sucursal.nombre) + " > "+Utilidades.Capitalize(terapeuta.nombre));
        adapter.setOnHorarioDisponibleSelected(new OnHorarioDisponibleSelected() {
            @Override
            public void onClick(HorarioCita h, int position) {
                // When editing an existing appointment, the chosen slot returns to the caller on
                // the received intent under "nuevoHorario".
                if(citaExistente){
                    Intent intent = getIntent();
                    intent.putExtra("nuevoHorario", h);
                    setResult(RESULT_OK, intent);
                    finish();
                }else {
                    Intent intent = new Intent(SelectDateCiteActivity.this, CompleteCiteActivity.class);
                    intent.putExtra("categoria", categoria);
                    intent.putExtra("servicio", servicio);
                    intent.putExtra("sucursal", sucursal);
                    intent.putExtra("terapeuta", terapeuta);
                    intent.putExtra("horario", h);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                }
            }

        });


        //--------------------------configurando componentes de interfaz--------------------------
        tvMensajeCarga.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // The date button stays hidden until initParteDos creates datePickerDialog, which is null
        // before then.
        btnSeleccionarFecha.setVisibility(View.INVISIBLE);
        rvHoariosDisponibles.setVisibility(View.GONE);

        btnSeleccionarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog.show();
            }
        });


        btnMostrarListaDiasInhabiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens while no unavailable day was found.
                if(CDiasNoDisponibles.size() > 0){

                    //Creando el AlerDialog..
                    if(arrayAdapter == null){
                        // Built once from CDiasNoDisponibles and reused on later clicks.
                        arrayAdapter = new ArrayAdapter<String>(SelectDateCiteActivity.this, android.R.layout.select_dialog_item);
                        for(Calendar dnd : CDiasNoDisponibles){
                            arrayAdapter.add(FechaForm.parsearFechaCompletaForma(dnd));
                        }
                    }

                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(SelectDateCiteActivity.this);
                    builderSingle.setTitle("Días no disponibles");

                    builderSingle.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builderSingle.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which also indexes StrCDiasNoDisponibles. Both lists get one entry
                            // per unavailable day, because esFechaDisponible only returns 0, 2 or
                            // 3.
                            Toast.makeText(context, StrCDiasNoDisponibles.get(which), Toast.LENGTH_SHORT).show();
                        }
                    });

                    builderSingle.show();
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // Only the load flag is saved; the lists, cUltimo and the dialog are not.
        bundle.putBoolean("configuracionCargada", configuracionCargada);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
        // The lists and the picker are rebuilt only by a load, so the flag holds only with a picker.
        configuracionCargada = bundle.getBoolean("configuracionCargada") && datePickerDialog != null;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        //obteniendo el calendario seleccionaado..
        Calendar c = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar, and the current time of day is kept.
        // cUltimo must be assigned before listing, because slot generation and ordering read
        // cUltimo rather than c.
        c.set(year, monthOfYear, dayOfMonth);

        //verificando si el dia seleccionado está disponible o no (para resaltarlo en el textview resultante)..
        int result = esFechaDisponible(c);

        //asignando la fecha como ultima fecha seleccionada
        cUltimo = c;

        //asignando la fecha al label de fecha.. con los cambios en relacion a la disponibilidad
        asignarFechaLabel(cUltimo);

        //lista los horarios disponibles por fecha, ademas de indicar si todo lo anterior fue exitoso
        listarHorariosDisponibles(cUltimo, result != 0);

        //if result === 0 no hace nada.. si es 2 o 3, debemos avisar!
        if(result != 0){
            // Any nonzero code marks the day as bad, which empties the slot list; codes other than
            // 2 and 3 never occur.
            switch (result){
                case 2:
                    Toast.makeText(context, "El día es inhabil en la sucursal o para el terapeuta seleccionado", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(context, "El día no es laboral para el terapeuta seleccionado", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change until initParteDos sets configuracionCargada, unless a load is
        // running; the lists of a failed load are cleared first. The load order
        // is local schedules and non-working days, then remote bookings, ParsearFechasTask,
        // InicializarListasTask and finally initParteDos. Every later availability check needs the
        // earlier lists filled.
        if(!configuracionCargada && !cargando) {
            cargando = true;
            horarioTerapeuta.clear();
            diasInhabiles.clear();
            horariosNoDisponibles.clear();
            CDiasNoDisponibles.clear();
            StrCDiasNoDisponibles.clear();
            //cargando los horarios del terapeuta y los días inhabiles, aqui se cargan las listas..
            CargarHorariosYDiasInhabiles loaderTask = new CargarHorariosYDiasInhabiles();
            progressBar.setVisibility(View.VISIBLE);
            tvMensajeCarga.setText("Obteniendo horarios disponibles");
            tvMensajeCarga.setVisibility(View.VISIBLE);
            loaderTask.execute();
        }
    }

    public void notificarError(){
        cargando = false;
        progressBar.setVisibility(View.INVISIBLE);
        tvMensajeCarga.setText("Algunos datos no se han cargado bien. Verifica tu conexión a internet");
        Toast.makeText(context, "Algunos datos no se han cargado bien. Verifica tu conexión a internet", Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the progress bar and shows the message with a connection hint; the next focus change
     * loads again.
     */
    public void notificarError(String error){
        cargando = false;
        progressBar.setVisibility(View.INVISIBLE);
        tvMensajeCarga.setText(error+". Verifica tu conexión a internet");
        Toast.makeText(context, error+". Verifica tu conexión a internet", Toast.LENGTH_LONG).show();
    }

    private void asignarFechaLabel(Calendar c){
        String pref = FechaForm.getDayStringInformal(c)+"\n"+FechaForm.parsearFechaCompletaForma(c);
        tvFechaSeleccionada.setText(pref);
    }


    /**
     * Obtiene el codigo del erro si es que la fecha no está disponible
     * @param c
     * @return el código del error, siendo 0: no error, 2: fecha
     * que corresponde a un día inhabil, 3: fecha que coincide con un horario fuera del horario.
     */
    public int esFechaDisponible(Calendar c){
        // A non-working day takes precedence, so such a date returns 2 even when it is also
        // outside working hours.
        int retorno = 0;

        //verificando si corresponde a un día inhabil..
        if(DiaInhabil.esDiaInhabil(c, diasInhabiles)){
            retorno = 2;
        }else {

                //el servicio 1 corresponde a valoración
                boolean esValoracion = true;
                if (servicio.id != 1){
                    esValoracion = false;
                }


                // Valoración hours are checked for service id 1; every other id checks treatment
                // hours.
                if (!HorarioTerapeuta.esHorarioTerapeuta(c, horarioTerapeuta, esValoracion)) retorno = 3;

        }

        return retorno;
    }

    public void cargarFechasNoDisponiblesRemotas(){
        // terapeuta.id is 0 when no therapist was passed.
        int terapeutaId = terapeuta.id;
        int sucursalId = sucursal.id;
        int servicioId = servicio.id;
        SolicitudesRemotas.obtenerFechasCitas(getApplicationContext(), terapeutaId, sucursalId, servicioId, new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // A missing key or a non-boolean "estado" throws and ends in the generic
                    // error.
                    if(response.getBoolean("estado")){
                        //obteniendo la lista de fechas no háviles para el terapeuta..
                        /**
                         * estructura: {"estado":boolean, "error":String, "extra":JSONArray}
                         * lo que nos interesa del JSONarray entregado por el servidor...
                         */
                        ParsearFechasTask loaderRemoteDates = new ParsearFechasTask();
                        loaderRemoteDates.execute(response.getJSONArray("extra"));
                    }else{
                        //ocurrio un error en el server....
                        notificarError(response.getString("error"));
                    }
                }catch (Exception ex){ex.printStackTrace();notificarError();}
            }

            @Override
            public void onError(VolleyError error) {
                if(error != null) error.printStackTrace();
                notificarError();
            }
        });
    }

    //funcion que parsea las fechas obtenidas y las almacena en la lista de fechas no h[abiles] para el terapeuta
    public class ParsearFechasTask extends AsyncTask<JSONArray, Void, Integer>{

        /**
         * Each entry needs fechaCita, duracion and servicio. The first bad entry stops parsing
         * with -1, and entries parsed before it stay in horariosNoDisponibles.
         */
        @Override
        protected Integer doInBackground(JSONArray... params) {

            Integer retorno = 0;
            try {
                JSONArray fechas = params[0];
                if(fechas.length() > 0){
                    for(int i=0; i<fechas.length(); i++){
                        JSONObject hc = fechas.getJSONObject(i);
                        horariosNoDisponibles.add(new HorarioCita(
                                hc.getString("fechaCita"),
                                hc.getString("duracion"),
                                hc.getInt("servicio"),
                                true,
                                "completo"
                        ));
                    }
                }
            }catch (Exception ex){ex.printStackTrace(); retorno = -1;}

            return retorno;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Only a full parse continues to initParteUno; any other result stops the load with an
            // error message.
            if(integer == 0){
                //si los horarios se cargaron exitosamente, inicializar el datepicker y su accesorio..
                initParteUno();
            }else{
                notificarError();
            }
        }
    }

    //carga de la base local los horarios del terapeuta en la sucursal y los días inhabiles que le corresponden
    public class CargarHorariosYDiasInhabiles extends AsyncTask<Void, Void, Integer> {

        /**
         * Returns 0 when done, 1 when the database has no schedule for this therapist and branch,
         * and -1 on any exception.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            Integer retorno = 0; //0 todo ok, 1 el terapeuta no tiene horarios, -1 error
            try {
                DBHelper db = new DBHelper(context);
                List<HorarioTerapeuta> lhtTmp = db.obtenerHorariosTerapeutaSucursal(terapeuta.id, sucursal.id);
                if(lhtTmp.size() > 0){
                    for(HorarioTerapeuta ht : lhtTmp){
                        //solo los horarios que aceptan el servicio seleccionado (1 valoración, 2 tratamiento)
                        if(ht.aceptaValoracion && servicio.id == 1 || ht.aceptaTratamiento && servicio.id == 2){
                            // && binds tighter than ||, so the rule is (aceptaValoracion with
                            // service 1) or (aceptaTratamiento with service 2); any other service
                            // id keeps no schedule.
                            horarioTerapeuta.add(ht);
                        }
                    }
                }else{
                    // Only an empty result from the database gives 1. Schedules that exist but
                    // accept none of the selected service still return 0 and leave
                    // horarioTerapeuta empty.
                    retorno = 1;
                }

                Map<Integer, DiaInhabil> map = db.obtenerTodosDiasInhabiles();
                if(map.size() > 0){
                    Set<Integer> ids = map.keySet();
                    for(Integer id : ids){
                        DiaInhabil diTmp = map.get(id);

                        //el día aplica si incluye a la sucursal o al terapeuta seleccionado
                        boolean pasoVerificacionSucursal = false;
                        // Id lists are comma-separated strings compared as text with the id. "1,4"
                        // matches branch 4, but an id with surrounding spaces does not match. An
                        // empty list never matches.
                        if(diTmp.sucursales.length() > 0){
                            String[] idSucs = diTmp.sucursales.split(",");
                            if(idSucs.length > 0){
                                for(int i=0; i<idSucs.length; i++){
                                    if(idSucs[i].equalsIgnoreCase(""+sucursal.id)) pasoVerificacionSucursal = true;
                                }
                            }
                        }

                        boolean pasoVerificacionTerapeuta = false;
                        if(diTmp.terapeutas.length() > 0){
                            String[] idTers = diTmp.terapeutas.split(",");
                            if(idTers.length > 0){
                                for(int i=0; i<idTers.length; i++){
                                    if(idTers[i].equalsIgnoreCase(""+terapeuta.id)) pasoVerificacionTerapeuta = true;
                                }
                            }
                        }

                        // A day applies when either the branch or the therapist is listed.
                        if(pasoVerificacionSucursal || pasoVerificacionTerapeuta){
                            diasInhabiles.add(diTmp);
                            Log.d("agenda diainhabil", diTmp.id+" seleccionado");
                        }
                    }
                }
                db.close();
            }catch (Exception ex){ex.printStackTrace(); retorno = -1;}

            return retorno;
        }

        @Override
        protected void onPostExecute(Integer retorno) {
            super.onPostExecute(retorno);
            // Remote bookings are fetched only after the local lists are in memory.
            if(retorno == 0){
                cargarFechasNoDisponiblesRemotas();
            }else if(retorno == 1){
                notificarError();
            }else{
                cargando = false;
                progressBar.setVisibility(View.INVISIBLE);
                tvMensajeCarga.setText("Error al cargar los horarios del terapeuta. Intenta nuevamente");
                Toast.makeText(context, "Error al cargar los horarios del terapeuta. Intenta nuevamente", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void initParteUno(){
        //se configuran las listas de la clase con los datos obtenidos en el thread anterior...
        InicializarListasTask listasTask = new InicializarListasTask();
        listasTask.execute();
    }

    /**
     * Fills CDiasNoDisponibles and StrCDiasNoDisponibles and picks the first available date into
     * cUltimo.
     */
    public class InicializarListasTask extends AsyncTask<Void, Void, Integer>{

        boolean mostrarCuadroFechasNoDisponibles = false;

        @Override
        protected Integer doInBackground(Void... params) {
            Integer retorno = 1;

            // When loading is already done, this returns 1, so onPostExecute skips initParteDos.
            if(!configuracionCargada){
                int di = diasInhabiles.size();
                int ht = horarioTerapeuta.size();
                int fc = horariosNoDisponibles.size();

                Log.d("agenda", "totales, diasinhabiles: "+di+", horariosterapeuta: "+ht+", fechasCitas: "+fc);

                //------Construyendo la lista de fechas no disponibles
                Calendar dia = Calendar.getInstance(
                        Utilidades.obtenerTimeZoneMerida(),
                        Utilidades.obtenerLocaleSeleccionado());

                String capTerN = Utilidades.Capitalize(terapeuta.nombre);
                int i = 0;
                int ret = 0; //0:fecha disponible, 2: fecha inhabil por dia inhabil,
                // 3: fecha inhabil por fuera del horario laboral

                for(i=0; i<=MAX_DAY_RANGE;i++){
                    ret = esFechaDisponible(dia);
                    if(ret != 0){
                        //entonces es un día no disponible...
                        //debemos filtrar según el codigo de error (en ret)..
                        Log.d("agenda", "Dia no disponible encontrado "+FechaForm.parsearFechaHoraFormal(dia));
                        // Cloned because dia keeps advancing; storing dia itself would make every
                        // entry the last date.
                        Calendar cldia = (Calendar)dia.clone();
                        CDiasNoDisponibles.add(cldia);
                        if(ret == 2){
                            StrCDiasNoDisponibles.add(FechaForm.obtenerNombreDia(dia)+" no es hábil para la sucursal o el terapeuta seleccionado");
                        }else if(ret == 3){
                            StrCDiasNoDisponibles.add(FechaForm.obtenerNombreDia(dia)+" no es día laboral para el terapeuta "+capTerN);
                        }
                    }
                    dia.add(Calendar.DATE, 1); //incrementando el día que se chocará...
                }


                //----------------obteniendo la fecha mas cercana disponible------
                Calendar cInicial = Calendar.getInstance(
                        Utilidades.obtenerTimeZoneMerida(),
                        Utilidades.obtenerLocaleSeleccionado());
                if(citaExistente && cFechaExistente != null){
                    // Only year, month and day are replaced; the time of day stays the current
                    // one.
                    cInicial.set(
                            FechaForm.getYearNumber(cFechaExistente),
                            FechaForm.getMonthNumber(cFechaExistente),
                            FechaForm.getDayNumber(cFechaExistente)
                    );
                }

                //revisando si la fecha inicial está dentro de su horario o no
                boolean esEntre = false;
                for(i=0; i<horarioTerapeuta.size(); i++){
                    if(horarioTerapeuta.get(i).estaEnHorario(cInicial, servicio.duracion)){
                        esEntre = true;
                        break;
                    }
                }
                // When no schedule accepts the initial moment with the service duration, the
                // search starts on the next day.
                if(!esEntre) cInicial.add(Calendar.DATE, 1);

                //configurando la fecha cInicial como una fecha disponible (comprobando huecos en el spinner de cDias no disponibles)...

                if(CDiasNoDisponibles.size() > 0){
                    // With unavailable days, the search makes at most as many one-day steps as
                    // there are such days.
                    mostrarCuadroFechasNoDisponibles = true;
                    for(i=0; i<CDiasNoDisponibles.size(); i++){
                        if(esFechaDisponible(cInicial) == 0){
                            Log.d("agenda", "Fecha inicial encontrada con i="+i);
                            break;
                        }
                        Log.e("agenda","fInicial Aun no encontrado: ");
                        cInicial.add(Calendar.DATE, 1); //incrementando el día para evaluar...
                    }
                }else{
                    int count = 0;
                    // Without unavailable days, the search takes up to 31 one-day steps.
                    while(esFechaDisponible(cInicial) != 0 && count<=MAX_DAY_RANGE){
                        Log.e("agenda","fInicial Aun no encontrado: "+count);
                        cInicial.add(Calendar.DATE, 1); //incrementando el día para evaluar...
                        count++;
                    }
                    Log.d("agenda", "Iteraciones para encontrar fInicial: "+count);
                }

                Log.d("agenda", "fecha inicial es, "+FechaForm.parsearFechaFormal(cInicial));
                cUltimo = cInicial; //asignando la fecha inicial encontrada como última
                retorno = 0;
            }

            return retorno;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The notice shows only when unavailable days were found and some non-working day
            // applies.
            if(mostrarCuadroFechasNoDisponibles && diasInhabiles.size() > 0){
                vContMsjDiasInHabiles.setVisibility(View.VISIBLE);
            }

            if(integer == 0){
                initParteDos();
            }
        }
    }

    private void initParteDos(){
        datePickerDialog = new DatePickerDialog(this, this
                , FechaForm.getYearNumber(cUltimo)
                , FechaForm.getMonthNumber(cUltimo)
                , FechaForm.getDayNumber(cUltimo));
        Log.d("agenda", "datepickerdialog inicializado");
        //seleccionando una fecha minima
        Calendar choy = Calendar.getInstance(
                Utilidades.obtenerTimeZoneMerida(),
                Utilidades.obtenerLocaleSeleccionado());

        // The minimum date is the later of now and cUltimo, so days before the first available one
        // cannot be picked. The maximum is that minimum plus 30 days. Example: cUltimo three days
        // ahead gives day 3 to day 33.
        if(!FechaForm.esMismaFecha(choy, cUltimo)){
            //fecha inicial y fecha ultimo son diferentes; mantendremos el rango desde el 1ro hasta el ultimo
            //asi que verificamos cual es el menor, y ese será el rango mínimo.. :D
            if(choy.getTimeInMillis() < cUltimo.getTimeInMillis()) choy.setTimeInMillis(cUltimo.getTimeInMillis());
        }else{
            choy.setTimeInMillis(cUltimo.getTimeInMillis());
        }

        datePickerDialog.getDatePicker().setMinDate(choy.getTimeInMillis());
        Log.d("agenda", "datepickerdialog con fecha minima puesto!");

        //seleccionando una fecha maxima
        choy.add(Calendar.DATE, MAX_DAY_RANGE);
        datePickerDialog.getDatePicker().setMaxDate(choy.getTimeInMillis());
        Log.d("agenda", "datepickerdialog con fecha maxima puesto!");
        datePickerDialog.setTitle("Selecciona la fecha de tu cita");
        Log.d("agenda", "datepickerdialog con titulo");

        //configurando el label de fecha seleccionada..
        asignarFechaLabel(cUltimo);
        progressBar.setVisibility(View.INVISIBLE);
        btnSeleccionarFecha.setVisibility(View.VISIBLE);

        listarHorariosDisponibles(cUltimo, false);
        rvHoariosDisponibles.setVisibility(View.VISIBLE);

        // Set last, so a failure at any earlier step leaves the flag false.
        configuracionCargada = true;
    }

    /**
     * Realiza el listado de los horarios disponibles según la fecha especifica, utilizando la tarea generarListaHorariosDisponibles.
     */
    private void listarHorariosDisponibles(Calendar c, boolean isBadDay){

        tvMensajeCarga.setText("Cargando horarios disponibles");
        progressBar.setVisibility(View.VISIBLE);

        //invocando el thread que reemplaza la funcion de listar...
        generarListaHorariosDisponibles cargador = new generarListaHorariosDisponibles(c, isBadDay);
        cargador.execute();
    }


    /**
     * Return codes: 0 for slots listed, 1 for no schedule, 2 for a bad day.
     */
    public class generarListaHorariosDisponibles extends AsyncTask<Void, Void, Integer>{
        final List<HorarioCita> generados = new ArrayList<>();
        Calendar c;
        boolean isBadDay;
        public generarListaHorariosDisponibles(Calendar c, boolean isBadDay){
            this.c = c;
            this.isBadDay = isBadDay;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int ultimoTamano = horariosDisponibles.size();
            // Clearing and notifying on the UI thread before the background fill keeps the
            // RecyclerView from reading positions that no longer exist.
            horariosDisponibles.clear();
            if(ultimoTamano > 0)
                adapter.notifyItemRangeRemoved(0, ultimoTamano);

            if(!isBadDay){
                btnSeleccionarFecha.setBackgroundColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaCorrecto));
                tvMensajeCarga.setTextColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaCorrecto));
            }else{
                Log.d("agenda", "Entra aqui------");
                btnSeleccionarFecha.setBackgroundColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaIncorrecto));
                tvMensajeCarga.setTextColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaIncorrecto));
                tvMensajeCarga.setText("No existen horarios disponibles para esta fecha");
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer retorno = 0; //0 todo ok, 1 no hay hortarios disponibles para el dia, 2 dia incorrecto
            if(!isBadDay){
                List<HorarioTerapeuta> horariosDisp = new ArrayList<>();
                int i,j;
                // The sort works on a copy, so horarioTerapeuta keeps its order.
                horariosDisp.addAll(horarioTerapeuta); //copiando la lista en una nueva..


                if(horariosDisp.size() > 0 ){
                    //ordenando la lista "de los que tienen menor hora de inicio del día hasta los que tengan mayor hora"..

                    if(horariosDisp.size() > 1){
                        //empezando el algoritmo de ordenamiento por burbuja
                        for (i = 0; i < horariosDisp.size() - 1; i++)
                            for (j = 0; j < horariosDisp.size() - 1 - i; j++){
                                //realizar la comparación sobre los elementos j y j+1..
                                HorarioTerapeuta htTmp1 = horariosDisp.get(j);
                                // Swaps when the first starts later on the date in cUltimo,
                                // leaving the list in ascending order of start hour.
                                HorarioTerapeuta htTmp2 = horariosDisp.get(j+1);

                                //verificando cual el >= otro..
                                if(HorarioTerapeuta.esAMayorB(htTmp1, htTmp2, cUltimo)){
                                    //entonces intercambiamos..
                                    horariosDisp.set(j, htTmp2);
                                    horariosDisp.set(j + 1, htTmp1);
                                }
                            }
                    }

                    //------ok, ya se obtuvo la lista ligeramente ordenada..
                    //ahora solo a iterar sobre la lista de horarios y asignar las horas por cada una..
                    if(horariosDisp.size() > 0){
                        for(HorarioTerapeuta ht : horariosDisp){
                            asignarHorariosDisponiblesPorHT(ht, sucursal, terapeuta, servicio, generados);
                        }
                    }else{
                        // no hay horarios disponibles para la fecha que se coloco..
                        retorno = 1;
                    }
                }else{
                    retorno = 1;
                }
            }else { //no es un día correcto
                retorno = 2;
            }


            return retorno;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The slots built in the background replace the list here, on the main thread, so a
            // listing for an earlier date leaves none behind. Code 2 keeps the message set in
            // onPreExecute.
            horariosDisponibles.clear();
            horariosDisponibles.addAll(generados);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);

            if(integer == 0){
                tvMensajeCarga.setText("Selecciona un horario disponible para tu consulta");
                tvMensajeCarga.setTextColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaCorrecto));
            }else if(integer == 1){
                tvMensajeCarga.setText("Este día ya no cuenta con horarios disponibles para citas. Verifica con otra fecha por favor");
                tvMensajeCarga.setTextColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaIncorrecto));
                btnSeleccionarFecha.setBackgroundColor(ContextCompat.getColor(SelectDateCiteActivity.this.context, colorDiaIncorrecto));
            }
        }
    }

    /**
     * Builds the bookable slots of one schedule for the date in cUltimo, not for the calendar
     * given to the task, so cUltimo must be set before any listing starts. Candidates begin at the
     * schedule's start hour and step forward toward its end hour. Only available, non-expired
     * candidates are appended to destino.
     */
    private void asignarHorariosDisponiblesPorHT(HorarioTerapeuta ht, Sucursal su, Terapeuta tr, Servicio se, List<HorarioCita> destino) {

        /**
         * ahora se obtienen los horarios disponibles siguiendo algunas reglas
         * - los horarios deben estar dentro del rango de trabajo del terapeuta
         * - los horarios se generan con el tiempo predefinido en el horario del terapeuta
         * - los horarios deben describir exactamente la duración del servicio (30mints, 45 mints, 60 mints.. etc)
         * - los horarios deben cubrir todo el rango de horas del horario de trabajo del terapeuta
         */

        //obteniendo los atributos de ht para el día de la semana correspondiente a la fecha..
        String[] hif = ht.obtenerHorarioDia(cUltimo).split(",");
        // An empty day string means the shift does not work that day: it adds no slots.
        if(hif.length < 2) return;
        String hIni = hif[0];
        String hFin = hif[1];

        //configurando la duración a asignar..
        String duracion;
        if(se.id == 1) duracion = ht.duracionValoracion;
        else duracion = ht.duracionTratamiento;


        //tiempo de anticipación requerido para agendar..
        long TIEMPO_ANTICIPACION_SC_MILISECONDS = ht.obtenerHorasAnticipacion()*60*60*1000 + ht.obtenerMinutosAnticipacion()*60*1000;
        // The lead time above is in milliseconds; for 2 hours and 30 minutes it is 2*60*60*1000 +
        // 30*60*1000 = 9,000,000 ms.
        Calendar cAhora = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(), Utilidades.obtenerLocaleSeleccionado());
        long mlAhora = cAhora.getTimeInMillis();


        //inicializando el calendario cTmp según la hora inicial del día..
        Calendar cTmp = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(), Utilidades.obtenerLocaleSeleccionado());
        cTmp.setTimeInMillis(cUltimo.getTimeInMillis());
        cTmp = FechaForm.inicializarHorario(cTmp, hIni);

        Calendar cTmpFin = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(), Utilidades.obtenerLocaleSeleccionado());
        cTmpFin.setTimeInMillis(cUltimo.getTimeInMillis());
        cTmpFin = FechaForm.inicializarHorario(cTmpFin, hFin);


        //inicializar el bucle iterador desde la fInicial a la fFinal...
        //la manera de iterar, es incrementar cada cal tmp, de acuerdo al tiempo que toma el servicio..
        //de la siguiente manera: (pasando a minutos, y los sumaré)

        int totalMinutosDuracion = FechaForm.convertirMinutos(duracion);
        // A do-while, so at least one candidate is always built, even when the start hour is not
        // before the end hour. The next candidate is tried only while it starts more than one
        // second before the end hour. For 9:00 to 11:00 in 30-minute steps the candidates are
        // 9:00, 9:30, 10:00 and 10:30. existentes is always called with true as its second
        // argument here, so the strict comparison honouring terapiasEnTraslape applies.
        do {
            //crear el objeto HorarioCita que se utiliza para comparar si existe o no la hora que se crea con las demás..
            HorarioCita horarioCita = new HorarioCita(
                    FechaForm.obtenerFormatosSQLParaServidor(cTmp),
                    duracion,
                    se.id,
                    true, //agregarlo porque sino no se comparará con la nueva hora..
                    ht.turno);

            //comprobar si ya existe una cita para este mismo horario..
            CitaExistenteDuracion ced = existentes(horarioCita, true, ht.terapiasEnTraslape);


            //calculando si la hora está vencida..
            //$calculada = $T-$SA =$dif; if($dif < $ms2+$ms3+$ms4) dia invalido, $ms2 = horas*60*60*1000, $ms3=minutos*60*1000
            boolean vencido = false;
            // A candidate closer to now than the lead time is expired; a start already in the past
            // gives a negative difference and is always expired.
            if( (cTmp.getTimeInMillis()-mlAhora) < TIEMPO_ANTICIPACION_SC_MILISECONDS) vencido = true;


            //calcular si se incrementa o no..
            boolean agregar = true;
            // Stepping when the candidate overlaps bookings. Below the service's maximum, the slot
            // is offered and the step is the service duration. At the maximum with overlap
            // allowed, the slot is dropped but the step stays the service duration. Without
            // overlap, the step is the longest overlapping booking's duration. Example: 30-minute
            // slots from 9:00, a 60-minute booking at 9:00 and a maximum of 1 without overlap
            // reject 9:00 and make 10:00 the next candidate.
            if(ced.existe){
                agregar = false; //volviendo a colocarlo como no agregar..
                //verificar si entre las demás terapias hay un hueco..
                if(se.id == 1){
                    //es valoración
                    if(ced.total < ht.maxValoracion){
                        //aceptamos la terapia al traslape...
                        agregar = true;
                        cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                    }else{
                        //la cita tiene el total de las citas existente, ya no se debe aumentar..
                        if(ht.terapiasEnTraslape){
                            //ignorando el conflicto, ya que cuenta con traslapes
                            cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                        }else{
                            //la cita no cuenta con terapias en traslape, así que se debe explicar hasta
                            //el final..
                            int totalTmp = FechaForm.convertirMinutos(ced.duracion);
                            // The jump is measured from the candidate's start, not from the
                            // booking's start.
                            cTmp.add(Calendar.MINUTE, totalTmp);
                        }
                    }
                }else{
                    //es tratamiento, verificar con el total de traslapes de tratamiento.
                    if(ced.total < ht.maxTratamiento){
                        //aceptamos la terapia al traslape...
                        agregar = true;
                        cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                    }else{
                        //la cita tiene el total de las citas existente, ya no se debe aumentar..
                        if(ht.terapiasEnTraslape){
                            //ignorando el conflicto, ya que cuenta con traslapes
                            cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                        }else{
                            //la cita no cuenta con terapias en traslape, así que se debe explicar hasta
                            //el final..
                            int totalTmp = FechaForm.convertirMinutos(ced.duracion);
                            cTmp.add(Calendar.MINUTE, totalTmp);
                        }
                    }


                }
            }else{
                // No conflict: advance by the service duration.
                cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
            }

            //acatando el vencimiento de la hora..
            horarioCita.vencido = vencido;
            if(agregar && !vencido){
                horarioCita.asignarDisponibilidad(true);
            }else {
                horarioCita.asignarDisponibilidad(false);
            }


            if(horarioCita.estaDisponible()){
                destino.add(horarioCita);
            }

            //se suma 1 segundo para no generar un horario extra al llegar a la hora final
        }while(cTmp.getTimeInMillis()+1000 < cTmpFin.getTimeInMillis());
    }

    /**
     * Result of existentes: whether the candidate overlaps bookings, how many it overlaps, and the
     * duration and start of the longest one.
     */
    private class CitaExistenteDuracion{
        boolean existe;
        int total;
        String duracion, inicio;
        public CitaExistenteDuracion(boolean existe, int total, String duracion, String inicio) {
            this.existe = existe;
            this.total = total;
            this.duracion = duracion;
            this.inicio = inicio;
        }
    }

    //se retorna la duración del horario no disponible, que puede ser mayor a la que se envía;
    //por ejemplo.. se desea agregar una duración de 30 mínts(1 cita), sin embargo la otra duración existente
    //puede ser de 45 mints o 60mints (más de 1 cita)...
    private CitaExistenteDuracion existentes(HorarioCita hc, boolean esTerapia, boolean aceptaTraslape){
        // Compares the candidate with every booked slot of the same date. total counts all
        // overlaps; with several, the reported duration and start belong to the longest one.
        // Example: overlaps of 30 and 60 minutes give total 2 and duration 60.
        CitaExistenteDuracion retorno;
        // No bookings: no conflict, total 0, and empty duration and start.
        if(horariosNoDisponibles.isEmpty()){
            retorno = new CitaExistenteDuracion(false, 0, "", "");
        }else{
            int totalExistente = 0;
            boolean existe = false;
            List<String> duraciones = new ArrayList<>();
            List<String> inicios = new ArrayList<>();
            String duracion = "";
            String inicio = "";
            for(HorarioCita hcND : horariosNoDisponibles){
                // Only bookings whose date string equals the candidate's are compared.
                if(hcND.fecha.equals(hc.fecha)){
                    Log.d("horas", "--------------- Comparando "+hc.horaInicio+" vs "+hcND.horaInicio+"   ----------------");
                    if(esTerapia){
                        //si son terapias, entonces si se utilizan estas variables..
                        //verificar si la hora entrante está dentro de esta hora q se está haciendo
                        //la comparación compleja..
                        boolean inc = hcND.incluye(hc, true, hc.servicio, aceptaTraslape);
                        if(inc) {existe = true; duraciones.add(hcND.duracion); inicios.add(hcND.horaInicio); totalExistente++;}
                    }else{
                        //si son las horas del central, entonces no es tan estricto sobre el número de citas..
                        boolean inc = hcND.incluye(hc, false, hc.servicio, false);
                        if(inc) {existe = true; duraciones.add(hcND.duracion); inicios.add(hcND.horaInicio); totalExistente++;}
                    }
                }
            }

            if(existe){
                duracion = duraciones.get(0); //por defecto..
                inicio = inicios.get(0);
                // duraciones and inicios are appended together, so the index from
                // indexMayorDuracion points to the same booking in both.
                if(totalExistente > 1){
                    //hay más de una cita, se toma la de duración mayor..
                    int idx = FechaForm.indexMayorDuracion(duraciones);
                    duracion = duraciones.get(idx);
                    inicio = inicios.get(idx);
                }
            }

            retorno = new CitaExistenteDuracion(existe, totalExistente, duracion, inicio);
        }
        return retorno;
    }

    private class CargarHorariosDisponiblesAdapter extends RecyclerView.Adapter<CargarHorariosDisponiblesAdapter.CHDHolder>{

        List<HorarioCita> horariosDisponibles;
        OnHorarioDisponibleSelected listener;

        /**
         * Holds the activity's own list, so the activity's clear and add are exactly what the
         * adapter shows.
         */
        public CargarHorariosDisponiblesAdapter(List<HorarioCita> horarios){
            horariosDisponibles = horarios;
        }

        public void setOnHorarioDisponibleSelected(OnHorarioDisponibleSelected listener){
            this.listener = listener;
        }

        @Override
        public CHDHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_horario_cita_disponible, parent, false);
            return new CHDHolder(v);
        }

        @Override
        public void onBindViewHolder(CHDHolder holder, int position) {

            final HorarioCita h = horariosDisponibles.get(position);

            String str = "     Inicia:    "+h.obtenerHoraInicialFormal();
            holder.tvHorario.setText(str);
            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires a listener; the one set in onCreate is present for every click.
                    listener.onClick(h, position);
                }
            };
            holder.cv.setOnClickListener(list);
        }

        @Override
        public int getItemCount() {
            return horariosDisponibles.size();
        }

        public class CHDHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView tvHorario;
            public CHDHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.cv_horario_cita_disponible);
                tvHorario = itemView.findViewById(R.id.tv_horario);
            }
        }
    }

    public interface OnHorarioDisponibleSelected{
        public void onClick(HorarioCita h, int position);
    }
}
