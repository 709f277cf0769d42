package com.melroto.agendafisiomer;

import Conexion.SolicitudesRemotas;

import Entidad.DiaInhabil;
import Entidad.HorarioCita;
import Entidad.HorarioServicio;
import Entidad.Servicio;
import Entidad.Sucursal;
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

public class SelectDateCiteTwoActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener{
    Context context;
    View btnSeleccionarFecha;
    TextView tvFechaSeleccionada,tvMensajeCarga, tvInfoSucursalTerapeuta;
    View progressBar;
    RecyclerView rvHoariosDisponibles;
    CargarHorariosDisponiblesAdapter adapter;
    DatePickerDialog datePickerDialog;


    View vContMsjDiasInHabiles;
    Button btnMostrarListaDiasInhabiles;

    List<HorarioServicio> horarioServicio;
    List<DiaInhabil> diasInhabiles;

    List<HorarioCita> horariosDisponibles;
    List<HorarioCita> horariosNoDisponibles;

    List<Calendar> CDiasNoDisponibles;
    List<String> StrCDiasNoDisponibles;

    Calendar cUltimo;
    static final int MAX_DAY_RANGE=30;

    Sucursal sucursal=null;
    Usuario usuario=null;
    String categoria=null;
    Servicio servicio=null;
    boolean configuracionCargada=false;
    // True while a load runs; a failed load clears it so that the next focus change loads again.
    boolean cargando=false;

    private final int colorDiaCorrecto=R.color.colorPrimary;
    private final int colorDiaIncorrecto=R.color.colorDangerDark;

    boolean citaExistente=false;
    Calendar cFechaExistente=null;

    ArrayAdapter<String>arrayAdapter=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date_cite_two);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setSubtitle("Paso 2. Selecciona día y hora");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        context = getApplicationContext();

        categoria = getIntent().getStringExtra("categoria");
        servicio = (Servicio) getIntent().getSerializableExtra("servicio");
        sucursal = (Sucursal) getIntent().getSerializableExtra("sucursal");

        citaExistente = getIntent().getBooleanExtra("existente",false);

        usuario = Utilidades.obtenerUsuarioLogeado(context);

        if(citaExistente){
            toolbar.setSubtitle("Modificar cita");
            cFechaExistente = (Calendar) getIntent().getSerializableExtra("fecha");
        }

        Log.d("nuloooo","Categoria es null: "+((categoria==null)?"SI":"NO"));

        rvHoariosDisponibles = findViewById(R.id.rv_lista_horarios_disponibles);
        btnSeleccionarFecha = findViewById(R.id.v_fecha_cita);
        tvMensajeCarga = findViewById(R.id.tv_mensaje_horarios_disponibles);

        progressBar = findViewById(R.id.progress_bar_loading_horarios_disponibles);
        tvFechaSeleccionada = findViewById(R.id.tv_fecha_cita);

        vContMsjDiasInHabiles = findViewById(R.id.v_contenedor_msj_dias_inhabiles);
        btnMostrarListaDiasInhabiles = findViewById(R.id.btn_mostrar_fechas_inhabiles);

        tvInfoSucursalTerapeuta = findViewById(R.id.tv_info_sucursal_terapeuta);


        horarioServicio = new ArrayList<HorarioServicio>();
        diasInhabiles = new ArrayList<DiaInhabil>();

        horariosDisponibles = new ArrayList<HorarioCita>();
        horariosNoDisponibles = new ArrayList<HorarioCita>();

        CDiasNoDisponibles = new ArrayList<Calendar>();
        StrCDiasNoDisponibles = new ArrayList<>();

        adapter = new CargarHorariosDisponiblesAdapter(horariosDisponibles);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rvHoariosDisponibles.setLayoutManager(llm);
        rvHoariosDisponibles.setAdapter(adapter);

        // servicio and sucursal are required extras; both are dereferenced here without a check.
        String CapSer = Utilidades.Capitalize(servicio.nombre);
        String CapSuc = Utilidades.Capitalize(sucursal.nombre);
        String CapTer = Utilidades.Capitalize("Equipo Central");
        tvInfoSucursalTerapeuta.setText(CapSer+" > "+CapSuc+" > "+CapTer);

        //Aqui se manejó el evento de hacer click en alguno de los horarios,
        adapter.setOnHorarioDisponibleSelected(new OnHorarioDisponibleSelected() {
            @Override
            public void onClick(HorarioCita hc, int position) {
                // When changing an existing appointment, the chosen slot is returned in
                // "nuevoHorario" on the received intent. Otherwise the selection is passed forward
                // to CompleteCiteActivity.
                if(citaExistente){
                    Intent intent = getIntent();
                    intent.putExtra("nuevoHorario",hc);
                    setResult(RESULT_OK,intent);
                    finish();
                }else {
                    Intent intent = new Intent(SelectDateCiteTwoActivity.this, CompleteCiteActivity.class);
                    intent.putExtra("categoria", categoria);
                    intent.putExtra("servicio", servicio);
                    intent.putExtra("sucursal", sucursal);
                    intent.putExtra("horario", hc);
                    startActivity(intent);
                    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                }
            }
        });

        tvMensajeCarga.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Stays hidden until initParteDos has created datePickerDialog, which the click handler
        // shows without a null check.
        btnSeleccionarFecha.setVisibility(View.INVISIBLE);
        rvHoariosDisponibles.setVisibility(View.GONE);
        //Boton para llamar al calendario y dar click al dia deseado
        btnSeleccionarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });
        btnMostrarListaDiasInhabiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when there are no unavailable days. The adapter is built once and
                // reused on later clicks.
                if(CDiasNoDisponibles.size()>0){
                    if(arrayAdapter==null) {
                        // Dialogs use the activity as context, while Toasts use the application
                        // context stored in context.
                        arrayAdapter = new ArrayAdapter<String>(SelectDateCiteTwoActivity.this, android.R.layout.select_dialog_item);
                        for(Calendar dnd: CDiasNoDisponibles){
                            arrayAdapter.add(FechaForm.parsearFechaCompletaForma(dnd));
                        }
                    }
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(SelectDateCiteTwoActivity.this);
                    builderSingle.setTitle("Días no disponibles");

                    builderSingle.setNegativeButton("Cerrar",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builderSingle.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(context,StrCDiasNoDisponibles.get(which),Toast.LENGTH_SHORT).show();
                        }
                    });
                    builderSingle.show();
                }
            }
        });

    }
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        //Guardar si la configuración ya fue cargada
        bundle.putBoolean("configuracionCargada",configuracionCargada);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        //Recuperar el estado de la instancia mas reciente
        configuracionCargada = bundle.getBoolean("configuracionCargada") && datePickerDialog != null;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Month is zero-based in both DatePicker and Calendar, so it passes straight through. The
        // hour and minute of the current moment are kept, in the default time zone rather than the
        // Mérida zone used elsewhere.
        c.set(year,monthOfYear,dayOfMonth);
        int result = esFechaDisponible(c);
        // cUltimo must be set before listarHorariosDisponibles runs, because the slot generator
        // and the schedule sort read cUltimo rather than the Calendar passed to the task.
        cUltimo = c;
        asignarFechaLabel(cUltimo);
        listarHorariosDisponibles(cUltimo,result!=0);
        if(result!=0){
            switch(result){
                case 2: {
                    Toast.makeText(context,"El día es inhabil en la sucursal o para el terapeuta seleccionado",Toast.LENGTH_LONG).show();
                }break;
                case 3: {
                    Toast.makeText(context,"El servicio no se ofrece en el día y sucursal seleccionadas",Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //Primero se cargan las instancias y recursos necesarios, antes de todo proceso
        if(!configuracionCargada && !cargando) {
            cargando=true;
            horarioServicio.clear();
            diasInhabiles.clear();
            horariosNoDisponibles.clear();
            CDiasNoDisponibles.clear();
            StrCDiasNoDisponibles.clear();
            CargarHorariosYDiasInhabiles loaderTask = new CargarHorariosYDiasInhabiles();
            progressBar.setVisibility(View.VISIBLE);
            tvMensajeCarga.setText("Obteniendo horarios disponibles");
            tvMensajeCarga.setVisibility(View.VISIBLE);
            loaderTask.execute();
        }
    }
    /**
     * Leaves the loading message visible with the progress bar hidden; the next focus change loads
     * again.
     */
    public void notificarError(){
        cargando=false;
        progressBar.setVisibility(View.INVISIBLE);
        tvMensajeCarga.setText("Algunos datos no se han cargado bien. Verifica tu conexión a internet");
        Toast.makeText(context,"Algunos datos no se han cargado bien. Verifica tu conexión a internet",Toast.LENGTH_LONG).show();
    }
    public void notificarError(String error){
        cargando=false;
        progressBar.setVisibility(View.INVISIBLE);
        tvMensajeCarga.setText(error+". Verifica tu conexión a internet");
        Toast.makeText(context,error+". Verifica tu conexión a internet",Toast.LENGTH_LONG).show();
    }
    //Operaciones con el componente grafico calendar
    //Siempre en base a la seleccion de fecha del usuario
    private void asignarFechaLabel(Calendar c){
        String pref = FechaForm.getDayStringInformal(c)+"\n"+FechaForm.parsearFechaCompletaForma(c);
        tvFechaSeleccionada.setText(pref);
    }

    public int esFechaDisponible(Calendar c){
        ///Evaluar si el día seleccionado es válido
        // 2 si el día es inhabil
        // 3 si el día seleccionado no se ofrece el servicio en esta sucursal
        // 0 si puede contar con servicio en la sucursal en el día
        int retorno = 0;
        // Non-working days are checked first, so a day that is both non-working and outside the
        // service schedule reports 2.
        if(DiaInhabil.esDiaInhabil(c,diasInhabiles)){
            retorno=2;
        }else if(!HorarioServicio.esHorarioServicio(c,horarioServicio)){
            retorno = 3;
        }

        return retorno;
    }
    public void cargarFechasNoDisponiblesRemotas() {
        //Antes que nada se procede a cargar desde el servidor remoto las citas ya creadas, para direrenciar de los horarios disponibles
        //Por sucursal, servicio y sobre todo terapeuta
        int id_terapeuta = 1;
        int id_sucursal = sucursal.id;
        int id_servicio = servicio.id;

        SolicitudesRemotas.obtenerFechasCitas(getApplicationContext(),id_terapeuta,id_sucursal,id_servicio,new VolleyResponseListener(){
            @Override
            public void onResponse(JSONObject response) {
                try{
                    boolean estado = response.getBoolean("estado");
                    // "estado" true carries the appointments in "extra"; false carries a message
                    // in "error". Any JSON exception falls back to the generic notice.
                    if(estado){
                        //Aqui debemos parsear las citas
                        ParsearFechasTask loaderRemoteDates = new ParsearFechasTask();
                        loaderRemoteDates.execute(
                                response.getJSONArray("extra"));
                    }else{
                        //Aqui hay que parsear el mensaje y mostrar el error
                        notificarError(response.getString("error"));
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                    notificarError();
                }
            }
            @Override
            public void onError(VolleyError error) {
                if(error!=null) {
                    error.printStackTrace();
                }
                notificarError();
            }
        });
    }
    public void initParteUno(){
        //Inicializar otras listas de forma paralela
        InicializarListasTask listasTask = new InicializarListasTask();
        listasTask.execute();
    }
    public void initParteDos() {

        //Los recursos ya fueron cargados, falta terminar de crear la interfaz gráfica

        //Calendario gráfico para seleccionar fecha
        datePickerDialog = new DatePickerDialog(this,this,
                FechaForm.getYearNumber(cUltimo),
                FechaForm.getMonthNumber(cUltimo),
                FechaForm.getDayNumber(cUltimo));
        Log.d("agenda","datepickerdialog inicializado");
        //El calendario de selección manejará una sola fecha, la cual caerá entre hoy y máximo 30 dias
        Calendar choy = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),
                Utilidades.obtenerLocaleSeleccionado());
        //Si choy y cultimo es igual, se respeta, pero si no, se coloca el
        //valor con mayor timestamp
        if(FechaForm.esMismaFecha(choy,cUltimo)){
            //La fecha mas actual disponible, es la misma a hoy
            choy.setTimeInMillis(cUltimo.getTimeInMillis());
        }else if(choy.getTimeInMillis()<cUltimo.getTimeInMillis()){
            //La fecha mas actual se mantiene al ultimo dia modificado (por la verificación de si hoy
            //tiene horarios disponibles o si ya se pasó la fecha para hacer presente en el servidor
            choy.setTimeInMillis(cUltimo.getTimeInMillis());
        }
        // The minimum date is the later of today and cUltimo, and the maximum is that minimum plus
        // MAX_DAY_RANGE days. For example, if cUltimo is three days ahead, the picker spans day+3
        // to day+33.
        datePickerDialog.getDatePicker().setMinDate(choy.getTimeInMillis());
        Log.d("agenda","datepickerdialog con fecha minima puesto!");
        choy.add(Calendar.DATE,MAX_DAY_RANGE);
        datePickerDialog.getDatePicker().setMaxDate(choy.getTimeInMillis());
        Log.d("agenda","datepickerdialog con fecha maxima puesto!");
        datePickerDialog.setTitle("Selecciona la fecha de tu cita");
        Log.d("agenda","datepickerdialog con titulo");

        asignarFechaLabel(cUltimo);
        progressBar.setVisibility(View.INVISIBLE);

        btnSeleccionarFecha.setVisibility(View.VISIBLE);

        listarHorariosDisponibles(cUltimo,false);
        rvHoariosDisponibles.setVisibility(View.VISIBLE);

        configuracionCargada=true;
    }
    //Operaciones de control con RecyclerView
    private void listarHorariosDisponibles(Calendar c, boolean isBadDay){
        tvMensajeCarga.setText("Cargando horarios disponibles");

        progressBar.setVisibility(View.VISIBLE);
        generarListaHorariosDisponibles cargador = new generarListaHorariosDisponibles(c,isBadDay);
        cargador.execute();
    }
    private void asignarHorariosDisponiblesPorHS(HorarioServicio hs, Sucursal su, Servicio se, List<HorarioCita> destino){
        String [] hif = hs.obtenerHorario(cUltimo).split(",");
        // An empty day string means no service that day: this schedule adds no slots.
        if(hif.length < 2) return;
        String hIni = hif[0];
        String hFin = hif[1];
        //Duración del tipo de servicio seleccionado
        String duracion = se.duracion;
        // Advance notice in milliseconds, for example 2 h 30 min = 2*3,600,000 + 30*60,000 =
        // 9,000,000 ms.
        long TIEMPO_ANTICIPACION_SC_MILISECONDS =    (hs.obtenerHorasAnticipacion()*60*60*1000)+
                (hs.obtenerMinutosAnticipacion()*60*1000);

        Calendar cAhora = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),
                Utilidades.obtenerLocaleSeleccionado());
        long mlAhora = cAhora.getTimeInMillis();

        Calendar cTmp = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),
                Utilidades.obtenerLocaleSeleccionado());
        cTmp.setTimeInMillis(cUltimo.getTimeInMillis());
        cTmp = FechaForm.inicializarHorario(cTmp,hIni);
        //Este cFin se generaliza porque puede que en el mismo día se encuentren
        //otras instancias de HorarioServicio para el servicio, sucursal y terapeuta
        Calendar cTmpFin = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),
                Utilidades.obtenerLocaleSeleccionado());
        cTmpFin.setTimeInMillis(cUltimo.getTimeInMillis());
        cTmpFin = FechaForm.inicializarHorario(cTmpFin,hFin);
        //Arrancar desde el inico del horario y terminar una vez alcanzado el final
        //Los minutos que se requiere a adelantar el indice de escaneo
        int totalMinutosDuracion = FechaForm.convertirMinutos(duracion);
        do{
            //Se verifica si dentro del horario ya hay citas a esa hora y cuantas,
            //y se avanza en bloques del tamaño de la duracion de la cita que se quiere hacer
            HorarioCita horarioCita = new HorarioCita(FechaForm.obtenerFormatosSQLParaServidor(cTmp), duracion,se.id, true,"completo");

                //ver si hay existentes en ese horario, y si hay, contar cuantas
                CitaExistenteDuracion ced = this.existentes(horarioCita,false,false);
                //ced.existe SI EXISTEN OTRAS CITAS EN EL HORARIO A CIERTA HORA

                boolean vencido = false;
                // The difference is negative for slots already in the past, so those are marked
                // vencido as well as slots inside the advance-notice window.
                if((cTmp.getTimeInMillis()-mlAhora)<TIEMPO_ANTICIPACION_SC_MILISECONDS)
                    vencido = true;
                boolean agregar = true;
                // The start is advanced by the service duration in every branch. Only availability
                // depends on the count: a slot stays bookable while fewer than maxSimultaneo
                // existing appointments overlap it.
                if(ced.existe){
                    agregar = false;
                  //Hubo otras citas en esatas horas, pero pueden compartir el mismo horario del servicio
                  if(ced.total<hs.maxSimultaneo){
                      agregar = true;
                      cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                  }else{
                      cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                  }
                }else{
                    //Pasar con seguridad al bloque de tiempo sig.
                    cTmp.add(Calendar.MINUTE, totalMinutosDuracion);
                }
                //Este campo también se usará para informar al usuario
                //de que el horario de la cita ya ha pasado
                //y por lo tanto es imposible que la cita sea vigente
                horarioCita.vencido = vencido;
                if(agregar && !vencido) {
                    horarioCita.asignarDisponibilidad(true);
                }else{
                    horarioCita.asignarDisponibilidad(false);
                }

                //Se agrega el horario a la lista de disponibles
                if (horarioCita.estaDisponible()) {
                    destino.add(horarioCita);
                }

        }while((cTmp.getTimeInMillis()+1000)<cTmpFin.getTimeInMillis());
    }
    /**
     * horariosNoDisponibles is filled by ParsearFechasTask before this runs. Appointments are
     * matched by equal fecha and then by incluye. The only caller passes false, false.
     */
    private CitaExistenteDuracion existentes(HorarioCita hc, boolean esTerapia,boolean aceptaTraslape){
        if(horariosNoDisponibles.isEmpty()){
            //Si no hay horarios ocupados, simplemente ya no hay
            //ningun registro y se está en areat libre para dar una cita
            return new CitaExistenteDuracion(false,0,"","");
        }
        //se toman las citas registradas y se verifica por cada una
        //Variable de retorno en caso de cumplir condiciones de que no tiene choques
        int totalExistente = 0;
        boolean existe = false;
        List<String> duraciones = new ArrayList<String>();
        List<String> inicios = new ArrayList<String>();
        String duracion = "";
        String inicio = "";
        for(HorarioCita hcND : horariosNoDisponibles){
            if(hcND.fecha.equals(hc.fecha)) {
                Log.d("horas","--------------- Comparando "+hc.horaInicio+" vs "+hcND.horaInicio+"   ----------------");
                if(esTerapia){
                    boolean inc = hcND.incluye(hc,true,hc.servicio,aceptaTraslape);
                    if(inc) {
                        existe = true;
                        duraciones.add(hcND.duracion);
                        inicios.add(hcND.horaInicio);
                        totalExistente++;
                    }
                }else{
                    boolean inc = hcND.incluye(hc,false,hc.servicio,false);
                    if(inc) {
                        existe = true;
                        duraciones.add(hcND.duracion);
                        inicios.add(hcND.horaInicio);
                        totalExistente++;
                    }
                }
            }
        }
        // When several appointments overlap, the one chosen by FechaForm.indexMayorDuracion
        // supplies the duration and start, but total counts all of them.
        if(existe){
            duracion = duraciones.get(0);
            inicio = inicios.get(0);
            if(totalExistente>1){
                int idx = FechaForm.indexMayorDuracion(duraciones);
                duracion = duraciones.get(idx);
                inicio = inicios.get(idx);
            }
        }
        return new CitaExistenteDuracion(existe,totalExistente,duracion,inicio);
    }

    /* Interfaz para manejar la selección de un horario disponible de la lista */

    public interface OnHorarioDisponibleSelected{
        void onClick(HorarioCita horarioCita, int position);
    }
    private class CargarHorariosDisponiblesAdapter extends RecyclerView.Adapter<CargarHorariosDisponiblesAdapter.CHDHolder>{
        List<HorarioCita> horariosDisponibles;
        OnHorarioDisponibleSelected listener;
        public CargarHorariosDisponiblesAdapter(List<HorarioCita> horarios){
            this.horariosDisponibles = horarios;
        }
        public void setOnHorarioDisponibleSelected(OnHorarioDisponibleSelected listener){
            this.listener = listener;
        }
        @Override
        public CHDHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_horario_cita_disponible,viewGroup,false);
            return new CHDHolder(v);
        }

        @Override
        public void onBindViewHolder(CHDHolder holder, final int i) {
            final HorarioCita h = horariosDisponibles.get(i);
            String str = "     Inicia:    "+h.obtenerHoraInicialFormal();
            holder.tvHorario.setText(str);
            View.OnClickListener list = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fails with a NullPointerException if no listener was set; onCreate sets one
                    // before any slot is listed.
                    listener.onClick(h,i);
                }
            };
            holder.cv.setOnClickListener(list);
        }

        @Override
        public int getItemCount() {
            return horariosDisponibles.size();
        }

        public class CHDHolder extends RecyclerView.ViewHolder{
            TextView tvHorario;
            CardView cv;
            public CHDHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.cv_horario_cita_disponible);
                tvHorario = itemView.findViewById(R.id.tv_horario);
            }
        }
    }


    /**
     * Result of existentes: whether any appointment overlaps, how many, and the duration and start
     * of the longest one.
     */
    private class CitaExistenteDuracion{
        boolean existe;
        int total;
        String duracion;
        String inicio;
        public CitaExistenteDuracion(boolean existe, int total, String duracion, String inicio){
            this.existe = existe;
            this.total = total;
            this.duracion=duracion;
            this.inicio=inicio;
        }
    }

    /* Valores para el siguiente método
     * 0 = ya se realizó la carga de los hoariosDisponible
     * 1 = no hay horarios disponibles para la fecha
     * 2 = el día seleccionado no es válido
     * */

    public class generarListaHorariosDisponibles extends AsyncTask<Void,Void,Integer>{

        final List<HorarioCita> generados = new ArrayList<>();
        Calendar c;
        boolean isBadDay;

        public generarListaHorariosDisponibles(Calendar c, boolean isBadDay){
            this.c=c;
            this.isBadDay=isBadDay;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The adapter holds this same list instance, so it is cleared and the removal reported
            // before onPostExecute refills it.
            int ultimoTamano = horariosDisponibles.size();
            horariosDisponibles.clear();

            if(ultimoTamano>0){
                adapter.notifyItemRangeRemoved(0,ultimoTamano);
            }
            //Ya está limpio. Se procede a cargar la configuración previamente autorizada

            if(!isBadDay){
                btnSeleccionarFecha.setBackgroundColor(ContextCompat.getColor(context,colorDiaCorrecto));
                tvMensajeCarga.setTextColor(ContextCompat.getColor(context,colorDiaCorrecto));
            }else {
                Log.d("agenda","Entra aqui------");
                btnSeleccionarFecha.setBackgroundColor(ContextCompat.getColor(context,colorDiaIncorrecto));
                tvMensajeCarga.setTextColor(ContextCompat.getColor(context,colorDiaIncorrecto));
                tvMensajeCarga.setText("No existen horarios disponibles para esta fecha");
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 0 means slots were generated, 1 means there are no service schedules, and 2 means a
            // bad day. onPostExecute only handles 0 and 1; the message for 2 is already set in
            // onPreExecute.
            Integer retorno = 0;
            //Se cargan los horarios disponibles como tal en el día
            if(!isBadDay) {
             //Copia de los horarios, se puede reordenar sin afectar la lista original
                List<HorarioServicio> horariosDisp = new ArrayList<>();
                horariosDisp.addAll(horarioServicio);
                if (horariosDisp.size() > 0) {

                    //Poner los horarios en orden con método burbuja
                    if (horariosDisp.size() > 1) {
                        for (int i = 0; i < horariosDisp.size() - 1; i++) {
                            for (int j = 0; j < horariosDisp.size() - 1 - i; j++) {
                                HorarioServicio htSmp1 = horariosDisp.get(j);
                                HorarioServicio htSmp2 = horariosDisp.get(j + 1);
                                if (HorarioServicio.esAMayorB(htSmp1, htSmp2, cUltimo)) {
                                    //Se intercambian los horarios
                                    horariosDisp.set(j, htSmp2);
                                    horariosDisp.set(j + 1, htSmp1);
                                }
                            }
                        }
                    }
                    if (horariosDisp.size() > 0) {
                        //Al final se crea la lista de horarios disponibles
                        for (HorarioServicio hs : horariosDisp) {
                            asignarHorariosDisponiblesPorHS(hs, sucursal, servicio, generados);
                        }
                    } else {
                        retorno = 1;
                    }
                } else {
                    retorno = 1;
                }
            }else{
                retorno = 2;
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            horariosDisponibles.clear();
            horariosDisponibles.addAll(generados);
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            if(integer==0){
                tvMensajeCarga.setText("Selecciona un horario disponible para tu consulta");
                tvMensajeCarga.setTextColor(ContextCompat.getColor(context,colorDiaCorrecto));
            }else if(integer==1){
                tvMensajeCarga.setText("Este día ya no cuenta con horarios disponibles para citas. Verifica con otra fecha por favor");
                tvMensajeCarga.setTextColor(ContextCompat.getColor(context,colorDiaIncorrecto));
                btnSeleccionarFecha.setBackgroundColor(ContextCompat.getColor(context,colorDiaIncorrecto));
            }
        }

    }
    /* Esta clase inicializa otros componentes que requieren de los días no disponibles
      * Establece los días que NO SON disponibles y la fecha inicial del calendario
      * */
    public class InicializarListasTask extends AsyncTask<Void,Void,Integer>{
        boolean mostrarCuadroFechasNoDisponibles=false;
        @Override
        protected Integer doInBackground(Void... params) {
            //En caso de poder ejecutarse al primera vez, estos dos List se usan para almacenar los días
            //Que no puedan contar con servicio en el día seleccionado
            Integer retorno = 1;

            // When configuracionCargada is already true, this returns 1 and onPostExecute skips
            // initParteDos.
            if(!configuracionCargada) {
                int di = diasInhabiles.size();
                int ht = horarioServicio.size();
                int fc = horariosNoDisponibles.size();

                Log.d("agenda", "totales, diasinhabiles: " + di + ", horariosservicios: " + ht + ", fechasCitas: " + fc);

                Calendar dia = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),
                        Utilidades.obtenerLocaleSeleccionado());
                String capServN = Utilidades.Capitalize(servicio.nombre);
                //Recolectar los días no disponibles dentro del rango
                for (int i = 0; i <= MAX_DAY_RANGE; i++) {
                    int ret = esFechaDisponible(dia);
                    if(ret != 0){
                        Log.d("agenda","Dia no disponible encontrado "+ FechaForm.parsearFechaHoraFormal(dia));
                        //Agregar fecha al Calendar completo
                        Calendar cldia = (Calendar) dia.clone();
                        // CDiasNoDisponibles and StrCDiasNoDisponibles grow together here.
                        // esFechaDisponible only returns 0, 2 or 3, so both lists stay aligned by
                        // index, and the dialog's Toast relies on that when it reads
                        // StrCDiasNoDisponibles.get(which).
                        CDiasNoDisponibles.add(cldia);
                        //Agregar un aviso por que el dia no estaba disponible
                        if(ret==2){
                            StrCDiasNoDisponibles.add(FechaForm.obtenerNombreDia(dia)+" no es hábil para la sucursal o el terapeuta seleccionado");
                        }else if(ret==3) {
                            StrCDiasNoDisponibles.add(FechaForm.obtenerNombreDia(dia)+" no es día laboral para el servicio "+capServN);
                        }
                    }
                    dia.add(Calendar.DATE, 1);
                }
                Calendar cInicial = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),
                        Utilidades.obtenerLocaleSeleccionado());
                if(citaExistente){
                    if(cFechaExistente!=null) {
                        cInicial.set(FechaForm.getYearNumber(cFechaExistente), FechaForm.getMonthNumber(cFechaExistente), FechaForm.getDayNumber(cFechaExistente));
                    }
                }
                //Si el día actual es laboral y el servicio se ofrece
                //SIEMPRE Y CUANDO la fecha admita aún horarios disponibles
                boolean esEntre = false;
                for (int i = 0; i < horarioServicio.size(); i++) {
                    HorarioServicio hsT = horarioServicio.get(i);
                    if (hsT.estaEntreHorario(cInicial, servicio.duracion)) {
                        esEntre = true;
                        break;
                    }
                }
                // If no schedule contains cInicial for the service duration, the start moves to
                // the next day before the availability scan.
                if (!esEntre) {
                    cInicial.add(Calendar.DATE, 1);
                }
                if (CDiasNoDisponibles.size() > 0) {
                    //Hay días existentes en que habrá problemas con el día inicial, verificación mas estricta
                    mostrarCuadroFechasNoDisponibles=true;
                    // In this branch at most CDiasNoDisponibles.size() days are skipped while
                    // searching for the first available date.
                    for (int i = 0; i < CDiasNoDisponibles.size(); i++) {
                        //Si la fecha cumple, entonces se queda, sino, se pasa al dia siguiente
                        if (esFechaDisponible(cInicial) == 0) {
                            Log.d("agenda", "Fecha inicial encontrada con i=" + i);
                            break;
                        } else {
                            Log.e("agenda", "fInicial Aun no encontrado: ");
                            cInicial.add(Calendar.DATE, 1);
                        }
                    }
                } else {
                    int count = 0;
                    //No hay fecha inicial existente que pudiera dar problemas, ahora se debe encontrar
                    //la fecha mas cercana, disponible, de hoy en adelante
                    while (esFechaDisponible(cInicial) != 0 && count <= MAX_DAY_RANGE) {
                        Log.e("agenda", "fInicial Aun no encontrado: " + count);
                        cInicial.add(Calendar.DATE, 1);
                        count++;
                    }
                    Log.d("agenda", "Iteraciones para encontrar fInicial: " + count);
                }
                Log.d("agenda", "fecha inicial es, " + FechaForm.parsearFechaFormal(cInicial));
                //En este punto se encontró la mejor fecha inicial
                cUltimo=cInicial;
                retorno=0;
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The notice appears only when some day in range is unavailable and at least one
            // non-working day applies to this branch or therapist.
            if(mostrarCuadroFechasNoDisponibles && diasInhabiles.size()>0) {
                vContMsjDiasInHabiles.setVisibility(View.VISIBLE);
            }

            if(integer==0){
                initParteDos();
            }
        }
    }

    public class ParsearFechasTask extends AsyncTask<JSONArray,Void,Integer>{
        @Override
        protected Integer doInBackground(JSONArray... params) {
            Integer retorno = 0;
            try {
                // Every entry needs fechaCita, duracion and servicio. A missing field returns -1,
                // and entries added before it stay in horariosNoDisponibles.
                JSONArray fechas = params[0];
                if(fechas.length()>0){
                    for(int i = 0;i < fechas.length();i++){
                        JSONObject hc = fechas.getJSONObject(i);
                        horariosNoDisponibles.add(new HorarioCita(
                                hc.getString("fechaCita"),
                                hc.getString("duracion"),
                                hc.getInt("servicio"),
                                true,"completo"));
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
                retorno = -1;
            }
            return retorno;
        }
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Only a fully parsed response continues the chain to initParteUno.
            if(integer==0){
                initParteUno();
            }else{
                notificarError();
            }
        }
    }
    /* Esta clase carga en un hilo paralelo los horarios del servicio y los días inhabiles
    * desde la base local, y después inicia la carga remota de las citas existentes*/
    public class CargarHorariosYDiasInhabiles extends AsyncTask<Void,Void,Integer>{

        @Override
        protected Integer doInBackground(Void... voids) {
            Integer retorno = 0;
            try {
                DBHelper db = new DBHelper(context);

                //Se cargan horarios servicio para la sucursal y el servicio seleccionados
                List<HorarioServicio> lhtTmp = db.obtenerHorariosServicioPorSucursal(servicio.id, sucursal.id);


                if (lhtTmp.size() > 0) {
                    //Agregar horarios al ArrayList principal
                    for (HorarioServicio hs : lhtTmp) {
                        horarioServicio.add(hs);
                    }
                } else {
                    // With no schedules the result is 1 and onPostExecute stops the chain,
                    // although non-working days are still read below.
                    retorno = 1;
                    //No hay horarios a los que se tenga acceso
                }
                //Se cargan días inhabiles

                Map<Integer, DiaInhabil> map = db.obtenerTodosDiasInhabiles();
                if (map.size() > 0) {
                    Set<Integer> ids = map.keySet();
                    for (Integer id : ids) {
                        DiaInhabil diTmp = map.get(id);
                        boolean pasoVerificacionSucursal = false;
                        if (diTmp.sucursales.length() > 0) {
                            // Branch ids are compared as untrimmed comma-separated tokens, so an
                            // empty list or spaced tokens never match.
                            String[] idSucs = diTmp.sucursales.split(",");
                            if (idSucs.length > 0) {
                                for (int i = 0; i < idSucs.length; i++) {
                                    if (idSucs[i].equalsIgnoreCase("" + sucursal.id)) {
                                        //La sucursal seleccionada está en la lista del día inhabil
                                        pasoVerificacionSucursal = true;
                                    }
                                }
                            }
                        }
                        boolean pasoVerificacionTerapeuta = false;
                        //Por ahora se verifica solo contra el terapeuta base (id 1)

                        if (diTmp.terapeutas.length() > 0) {
                            String[] idTers = diTmp.terapeutas.split(",");
                            if (idTers.length > 0) {
                                for (int i = 0; i < idTers.length; i++) {
                                    if (idTers[i].equalsIgnoreCase("" + 1)) {
                                        pasoVerificacionTerapeuta = true;
                                    }
                                }
                            }
                        }
                        // A non-working day applies if it names the selected branch or therapist
                        // 1; either match is enough.
                        if (pasoVerificacionSucursal || pasoVerificacionTerapeuta)
                            diasInhabiles.add(diTmp);
                    }
                }
                db.close();
            }catch(Exception ex){
                ex.printStackTrace();
                retorno = -1;
            }
            return retorno;
        }

        @Override
        protected void onPostExecute(Integer retorno) {
            super.onPostExecute(retorno);
            //Iniciar la carga con el segundo task, que trabaja con recursos remotos
            if(retorno==0) {
                cargarFechasNoDisponiblesRemotas();
            }else if(retorno==1){
                notificarError();
            }else{
                cargando=false;
                progressBar.setVisibility(View.INVISIBLE);
                tvMensajeCarga.setText("Error al cargar los horarios del terapeuta. Intenta nuevamente");
                Toast.makeText(context,"Error al cargar los horarios del terapeuta. Intenta nuevamente",Toast.LENGTH_LONG).show();
            }
        }
    }
}
