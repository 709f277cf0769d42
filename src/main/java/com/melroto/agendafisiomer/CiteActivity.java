/*
 * Shows one appointment (Cita) received in the launching intent and lets the user cancel it or
 * move it to another time slot while it is open and far enough ahead. onCreate reads the extras
 * and wires the listeners. The read-only views are filled by iniciarlizarCamposLectura on the
 * first window focus, and again after each successful remote change. An edit goes out to a
 * date-selection screen and comes back through onActivityResult with a HorarioCita. It is
 * confirmed in a dialog, sent through SolicitudesRemotas and, on success, written to the local
 * database through DBHelper. The aTiempoModificar flag, recomputed before each action, gates both
 * edit and cancel, and citaModificada decides whether the changed cita is returned to the caller.
 */
package com.melroto.agendafisiomer;

import Conexion.SolicitudesRemotas;

import Entidad.Cita;
import Entidad.HorarioCita;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;
import Entidad.Usuario;

import Extras.Constantes;
import Extras.FechaForm;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;

import org.json.JSONObject;

public class CiteActivity extends AppCompatActivity {
    /**
     * The appointment on screen, taken from the intent in onCreate or from saved state on
     * recreation; cancel and update change it in place.
     */
    Cita cita = null;
    /**
     * Index supplied by the caller, sent back unchanged with a modified cita so the caller can
     * match it to its entry; -1 when the extra is absent.
     */
    int position = -1;

    View mainCont;

    /**
     * True when the screen opens right after booking; in that case leaving goes to HomeActivity
     * with a cleared task instead of returning a result.
     */
    boolean esNuevaCita = false;
    /**
     * Starts true for existing appointments and false for new ones, and becomes true once the
     * calendar dialog has been shown.
     */
    boolean dialogoInicialMostrado = false;

    TextView tvEstadoActual;


    TextView tvCategoria;
    TextView tvNombreServicio;
    TextView tvFechaSeleccionCita;
    TextView tvHoraSeleccionCita;
    TextView tvDuracionCita;

    ImageView imagenSucursal;
    TextView tvNombreSucursal;
    TextView tvDireccionSucursal;

    TextView tvInfoTerapeutaReasignado;
    View vContenedorDatosTerapeuta;
    ImageView imagenTerapeuta;
    TextView tvNombreTerapeuta;
    TextView tvNombrePaciente;

    TextView tvNotaCita;
    Button btnAgregarACalendario;
    Context context;

    ImageButton btnEditarHorario;



    ProgressDialog progressDialog;
    /**
     * Result of the last verificarSiExisteTiempoModificacion call; the edit button's visibility
     * and both the edit and cancel click handlers read it.
     */
    boolean aTiempoModificar = false;

    /**
     * Set at the end of iniciarlizarCamposLectura so that later focus changes do not reload the
     * views.
     */
    boolean datosCargados = false;

    /**
     * Request code for the date-selection screens, matched again in onActivityResult.
     */
    static final int CODIGO_MODIFICACION_FECHAHORA_CITA = 3;
    /**
     * Set after a successful cancel or update; regresar then returns RESULT_OK carrying the
     * updated cita.
     */
    boolean citaModificada = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                regresar();
            }
        });
        // This context is reused for DBHelper, toasts, Glide and color lookups throughout the
        // class.
        context = getBaseContext();



        // One spinner dialog is shared by the cancel and update requests; each request sets its
        // own title and message before showing it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        mainCont = findViewById(R.id.ll);
        // Later code dereferences cita with no null check, so the launching intent must carry a
        // Cita under "cita".
        cita = (Cita) getIntent().getSerializableExtra("cita");
        position = getIntent().getIntExtra("position",-1);
        esNuevaCita = getIntent().getBooleanExtra("nuevo",false);
        toolbar.setSubtitle(( esNuevaCita ? "Nueva cita agregada" : "Detalles de cita" ));
        dialogoInicialMostrado = !esNuevaCita;




        btnAgregarACalendario = findViewById(R.id.btn_agregar_alerta);

        tvEstadoActual = findViewById(R.id.tv_estado_actual_cita);

        tvCategoria = findViewById(R.id.tv_categoria_servicio);
        tvNombreServicio = findViewById(R.id.tv_nombre_servicio);
        tvFechaSeleccionCita = findViewById(R.id.tv_fecha_cita);
        tvHoraSeleccionCita = findViewById(R.id.tv_hora_cita);
        tvDuracionCita = findViewById(R.id.tv_duracion_cita);


        imagenSucursal = findViewById(R.id.image_sucursal);
        tvNombreSucursal = findViewById(R.id.tv_nombre_sucursal);
        tvDireccionSucursal = findViewById(R.id.tv_direccion_sucursal);

        tvInfoTerapeutaReasignado = findViewById(R.id.tv_info_reasignacion_terapeuta);
        vContenedorDatosTerapeuta = findViewById(R.id.contenedor_datos_terapeuta);
        imagenTerapeuta = findViewById(R.id.image_terapeuta);
        tvNombreTerapeuta = findViewById(R.id.tv_nombre_terapeuta);
        tvNombrePaciente = findViewById(R.id.tv_nombre_paciente);

        tvNotaCita = findViewById(R.id.tv_nota_paciente);
        btnEditarHorario = findViewById(R.id.btn_editar_horario_cita);




        btnAgregarACalendario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mostrarDialogoAgregarAAgendaLocal();
            }
        });
        tvInfoTerapeutaReasignado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cita.getFechaCita().getTimeInMillis() > System.currentTimeMillis()){

                }
            }
        });

        // Computed here so the flag is already set when the first focus-driven load uses it to
        // decide the edit button's visibility.
        verificarSiExisteTiempoModificacion();
        btnEditarHorario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputed on every click because time passes while the screen stays open, so an
                // appointment that was editable on load may now be inside the limit.
                verificarSiExisteTiempoModificacion();
                if (aTiempoModificar){

                    // The branch, service and therapist are looked up locally, and the helper is
                    // closed before the next screen starts.
                    DBHelper db =  new DBHelper(context);
                    Sucursal sucursal = cita.obtenerSucursal(db);
                    Servicio servicio = cita.obtenerServicio(db);
                    Terapeuta terapeuta = cita.obtenerTerapeuta(db);
                    db.close();
                    Intent intent;

                    // "terapia" appointments open SelectDateCiteActivity and also pass the
                    // therapist; every other type opens SelectDateCiteTwoActivity without one.
                    if (cita.tipo.equals("terapia")){
                        intent = new Intent(CiteActivity.this, SelectDateCiteActivity.class);
                        intent.putExtra("terapeuta", terapeuta);
                    }else{
                        intent = new Intent(CiteActivity.this, SelectDateCiteTwoActivity.class);
                    }
                    // Both targets receive the same extras: the flag "existente" set to true, plus
                    // the current category, service, branch and date.
                    intent.putExtra("existente", true);

                    intent.putExtra("categoria", cita.tipo);
                    intent.putExtra("servicio", servicio);
                    intent.putExtra("sucursal", sucursal);
                    intent.putExtra("fecha",cita.getFechaCita());

                    // Only a missing service stops the edit with a toast; a null branch or
                    // therapist is still passed on.
                    if (servicio != null ){
                        startActivityForResult(intent, CODIGO_MODIFICACION_FECHAHORA_CITA);
                    }else{
                        Toast.makeText(context,"Error al intentar obtener datos para modificación",Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        // Tapping the state banner is how a user cancels. It only opens a confirmation dialog, and
        // only the positive button calls procesarCanceladoCita.
        tvEstadoActual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verificarSiExisteTiempoModificacion();
                if (aTiempoModificar){
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(CiteActivity.this);
                    builderSingle.setTitle("Cancelar Cita");
                    builderSingle.setMessage("¿Estas seguro de cancelar esta cita? Esta acción no se podrá deshacer");
                    builderSingle.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.setPositiveButton("Si, cancelar cita", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            procesarCanceladoCita();
                        }
                    });


                    builderSingle.show();
                }
            }
        });

    }
    /**
     * Sends the cancellation with the appointment id and user, and shows the spinner until either
     * callback dismisses it. A true "estado" marks the cita "cancelado", saves it locally, reloads
     * the views and sets citaModificada. A false one shows the server's "error" text, and a parse
     * failure shows a generic message.
     */
    private void procesarCanceladoCita(){
        progressDialog.setTitle("Cancelando");
        progressDialog.setMessage("Solicitando cancelación de la cita y liberando horario. Espere por favor");
        progressDialog.show();
        SolicitudesRemotas.cancelarCita(cita.id, cita.usuario, getApplicationContext() , new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ( response.getBoolean("estado") ){
                        DBHelper dbHelper = new DBHelper(context);
                        cita.estado = "cancelado";
                        dbHelper.actualizarCita(cita);
                        dbHelper.close();
                        // Recomputing before the reload hides the edit button, because a
                        // "cancelado" state always makes the flag false.
                        verificarSiExisteTiempoModificacion();
                        iniciarlizarCamposLectura();
                        citaModificada = true;
                        Toast.makeText(context, "La cita ha sido cancelada", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, response.getString("error"), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception ext){
                    ext.printStackTrace();
                    Toast.makeText(context, "Error al intentar cancelar la cita. Intente más tarde", Toast.LENGTH_LONG).show();
                }
                // Placed after the try/catch so the spinner closes on success, on refusal and on a
                // parse failure alike.
                progressDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                progressDialog.dismiss();
                if (error != null){
                    error.printStackTrace();
                }
                Toast.makeText(context, "Error al intentar cancelar la cita. Intente más tarde", Toast.LENGTH_LONG).show();
            }
        });
    }
    private void verificarSiExisteTiempoModificacion(){
        // Editing and cancelling are allowed only while the state is neither "cancelado" nor
        // "finalizado" and the appointment starts more than one hour (60*60*1000 = 3,600,000 ms)
        // from now. For an appointment at 15:00, a check at 13:59 allows changes, but a check at
        // exactly 14:00 gives a difference of 0 and blocks them.
        aTiempoModificar = !cita.estado.equals("cancelado") && !cita.estado.equals("finalizado") && (cita.getFechaCita().getTimeInMillis()  - (System.currentTimeMillis() + Constantes.TIEMPO_ANTICIPACION_MODIFICACION_MILISEGUNDOS))  > 0;
    }
    @Override
    public void onBackPressed() {
        regresar();
    }

    /**
     * Shared by the toolbar's up arrow and the back key.
     */
    private void regresar(){
        if (esNuevaCita){
            // NEW_TASK together with CLEAR_TASK removes the booking screens behind this one, and
            // HomeActivity receives the logged-in user.
            Intent intent = new Intent(CiteActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Usuario u = Utilidades.obtenerUsuarioLogeado(context);
            intent.putExtra("usuario", u);
            startActivity(intent);
        }else{
            if (citaModificada){
                // The launching intent is reused as the result, with the updated cita and the
                // position written over its extras; without a change the result is left unset.
                Intent intent = getIntent();
                intent.putExtra("cita", cita);
                intent.putExtra("position", position);
                setResult(RESULT_OK, getIntent());
            }
            finish();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Views are filled on the first focus gain rather than in onCreate; datosCargados stops
        // later focus changes, such as those caused by dialogs, from reloading them.
        if (!datosCargados){
            iniciarlizarCamposLectura();
        }

        if (!dialogoInicialMostrado){
        }
    }

    /**
     * The flags and the cita, which an edit or a cancellation changes, are saved. position is read
     * again from the intent when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("esNuevaCita", esNuevaCita);
        outState.putBoolean("dialogoInicialMostrado", dialogoInicialMostrado);
        outState.putBoolean("citaModificada", citaModificada);
        outState.putSerializable("cita", cita);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the restored values replace those just read from the intent and
        // keep any cancel or edit made before recreation.
        super.onRestoreInstanceState(savedInstanceState);
        dialogoInicialMostrado = savedInstanceState.getBoolean("dialogoInicialMostrado");
        esNuevaCita = savedInstanceState.getBoolean("esNuevaCita");
        citaModificada = savedInstanceState.getBoolean("citaModificada");
        cita = (Cita) savedInstanceState.getSerializable("cita");

    }

    /**
     * Fills every read-only view from cita and from local lookups, falling back to generic branch
     * and therapist instances when none is found. The DBHelper opened here is closed at the end.
     */
    public void iniciarlizarCamposLectura(){
        String texto = null;
        boolean esTerapia = cita.tipo.equals("terapia");
        DBHelper db = new DBHelper(context);
        // Color resource id for the current state; the checks below compare it with the cancelado,
        // finalizado, en_agenda and modificado colors to choose the extra banner text.
        Integer idColorEstado  = cita.obtenerColorEstado();


        if (aTiempoModificar){
            btnEditarHorario.setVisibility(View.VISIBLE);
        }else{
            btnEditarHorario.setVisibility(View.GONE);
        }
        texto = "Estado actual: " + Utilidades.Capitalize(cita.estado);
        // A future appointment that is neither cancelled nor finished gets the cancel hint. A past
        // one whose color is en_agenda or modificado gets "La fecha ha vencido". Cancelled and
        // finished appointments get only the state line.
        if ( cita.getFechaCita().getTimeInMillis() > System.currentTimeMillis() && idColorEstado != R.color.cita_cancelado && idColorEstado != R.color.cita_finalizado ){

            texto += "\nSelecciona aquí si deseas cancelar la cita";
        }else{
            if ( (idColorEstado == R.color.cita_en_agenda || idColorEstado == R.color.cita_modificado ) && cita.getFechaCita().getTimeInMillis() <= System.currentTimeMillis() ){
                texto += "\nLa fecha ha vencido";
            }
        }


        verificarExistenciaEnCalendario();

        tvEstadoActual.setText(texto);
        tvEstadoActual.setBackgroundColor(ContextCompat.getColor(context, idColorEstado));

        tvCategoria.setText(Utilidades.Capitalize(cita.tipo));
        tvNombreServicio.setText(Utilidades.Capitalize(cita.descripcion));
        tvFechaSeleccionCita.setText(cita.fechaFormal());


        // fecha_cita must hold a date and a time separated by a space; the second part is
        // formatted as 12-hour time, and a value with no space throws
        // ArrayIndexOutOfBoundsException here.
        String []fecha_hora = cita.fecha_cita.split(" ");

        tvHoraSeleccionCita.setText(FechaForm.horaFormal12(fecha_hora[1], true));
        tvDuracionCita.setText( FechaForm.duracionFormal12(cita.duracion));

        Sucursal sucursal = cita.obtenerSucursal(db);

        if (sucursal == null){
            sucursal = Sucursal.obtenerInstanciaGenerica();
        }

        // Images come from the storage directory under the file name stored on the entity; when
        // that file is absent, the view keeps whatever the layout gave it.
        File imagenDir = Utilidades.storageDir();

        File image = new File(imagenDir, sucursal.imagen);
        if (image.exists()) {
            // Glide decodes the file as a bitmap and center-crops it, and the target override
            // wraps it in a circular RoundedBitmapDrawable before setting it.
            Glide.with(context)
                    .load(image)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imagenSucursal) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            imagenSucursal.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
        tvNombreSucursal.setText(Utilidades.Capitalize(sucursal.nombre));
        tvDireccionSucursal.setText(sucursal.direccion);

        // A therapist different from the original one tints the therapist block and shows the
        // reassignment notice; this method never hides that notice again.
        if ( cita.terapeuta_original != cita.terapeuta){
            vContenedorDatosTerapeuta.setBackgroundColor(ContextCompat.getColor(context, R.color.cita_modificado));
            tvInfoTerapeutaReasignado.setVisibility(View.VISIBLE);
        }

        // Only therapy appointments look up a therapist record; every other type shows the clinic
        // logo and a fixed name.
        if ( esTerapia ){

            Terapeuta terapeuta = cita.obtenerTerapeuta(db);
            if (terapeuta == null){
                terapeuta= Terapeuta.obtenerInstanciaGenerica();
            }

            File image_terapeuta = new File(imagenDir, terapeuta.imagen);
            if (  image_terapeuta.exists() ){
                Glide.with(context)
                        .load(image_terapeuta)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(imagenTerapeuta) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                imagenTerapeuta.setImageDrawable(circularBitmapDrawable);
                            }
                        });
            }

            tvNombreTerapeuta.setText(Utilidades.Capitalize(terapeuta.nombre));

        }else{
            imagenTerapeuta.setImageResource(R.drawable.logopequeno);
            tvNombreTerapeuta.setText("Fisiomer");
        }
        tvNombrePaciente.setText( cita.nombrePaciente);

        // nota must not be null; an empty or whitespace-only note is shown as "Sin notas".
        if (cita.nota.trim().length() > 0){
            tvNotaCita.setText(cita.nota);
        }else{
            tvNotaCita.setText("Sin notas");
        }


        datosCargados = true;

        db.close();
    }

    private void verificarExistenciaEnCalendario() {
    }

    /**
     * Marks the initial dialog as shown and offers a device-calendar reminder, adding a first line
     * when the appointment is new. The positive button only dismisses the dialog and shows a
     * toast.
     */
    private void mostrarDialogoAgregarAAgendaLocal(){

        dialogoInicialMostrado = true;

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(CiteActivity.this);
        builderSingle.setTitle("Agendar en el Dispositivo");
        builderSingle.setMessage( (esNuevaCita ? "Nueva cita agendada en la sucursal.\n" : "") +  "Si deseas añadir un recordatorio en el calendario del dispositivo, oprime Añadir");
        builderSingle.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setPositiveButton("Añadir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Toast.makeText(context, "Se agregará a la agenda del dispositivo movil", Toast.LENGTH_SHORT).show();
            }
        });

        builderSingle.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK for the edit request that carries a non-null "nuevoHorario" opens the
        // confirmation; any other result leaves the appointment as it was.
        if (requestCode == CODIGO_MODIFICACION_FECHAHORA_CITA){
            if (resultCode ==  RESULT_OK){
                HorarioCita nuevaFechaHora =(HorarioCita) data.getSerializableExtra("nuevoHorario");
                if (nuevaFechaHora != null ){
                    mostrarDialogConfirmacionActualizacion(nuevaFechaHora);
                }
            }
        }

    }

    /**
     * Shows the old and new date and time side by side, with the patient name and note prefilled
     * so they can be edited. Accepting passes the trimmed texts to realizarActualizacionCita,
     * while cancelling leaves cita untouched.
     */
    private void mostrarDialogConfirmacionActualizacion(HorarioCita nuevoHorario){
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_actualizar_cita);

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();

        // Copies the window's current attributes first so that only the width and height change.
        lp.copyFrom(window.getAttributes());

        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        dialog.setTitle("Confirmación");

        TextView tvFechaAnterior = dialog.findViewById(R.id.tv_fecha_anterior);
        TextView tvHoraAnterior = dialog.findViewById(R.id.tv_hora_anterior);

        TextView tvNuevaFecha = dialog.findViewById(R.id.tv_nueva_fecha);
        TextView tvNuevaHora = dialog.findViewById(R.id.tv_nueva_hora);

        final EditText txtNombrePaciente = dialog.findViewById(R.id.txt_nombre_paciente);
        final EditText txtNotaCita = dialog.findViewById(R.id.txt_nota_cita);


        Button btnCancelar = dialog.findViewById(R.id.btn_cancelar_modificacion);
        Button btnAceptar = dialog.findViewById(R.id.btn_aceptar_modificacion);

        tvFechaAnterior.setText(cita.fechaFormal());
        tvHoraAnterior.setText(cita.obtenerHoraFormal12());

        tvNuevaFecha.setText(nuevoHorario.obtenerFechaFormal());
        tvNuevaHora.setText(nuevoHorario.obtenerHoraInicialFormal());

        txtNombrePaciente.setText(cita.nombrePaciente);
        txtNotaCita.setText(cita.nota);


        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Toast.makeText(context, "No se realizó ningún cambio", Toast.LENGTH_SHORT).show();
            }
        });
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                realizarActualizacionCita(nuevoHorario, txtNombrePaciente.getText().toString().trim(), txtNotaCita.getText().toString().trim());
            }
        });

        dialog.show();
    }

    /**
     * Writes the new date, duration, name and note into cita before the request, because
     * actualizarCita sends the whole cita object. The old four values are kept and written back on
     * refusal, on a parse exception or on a network error, so the screen and later requests still
     * see the previous appointment.
     */
    private void realizarActualizacionCita(HorarioCita nuevoHorario, String nombrePaciente, String nota){
        progressDialog.setTitle("Actualizando");
        progressDialog.setMessage("Solicitando actualización en el horario de la cita. Espere por favor");
        progressDialog.show();

        final String fechaAntigua = cita.fecha_cita;
        final String duracionAntigua = cita.duracion;
        final String nombrePacienteAntiguo = cita.nombrePaciente;
        final String notaAntigua = cita.nota;

        // Takes both the start and the duration from the chosen slot.
        cita.modificarFechaCita( nuevoHorario.fechaCita() , nuevoHorario.duracion );

        cita.nombrePaciente = nombrePaciente;
        cita.nota = nota;


        SolicitudesRemotas.actualizarCita(cita, getApplicationContext() , new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if ( response.getBoolean("estado") ){
                        // On success the server's "extra" value becomes the update timestamp and
                        // the state becomes "modificado". The row is then rewritten locally before
                        // the flag is recomputed and the views are reloaded.
                        String fechaActualizacion  = response.getString("extra");
                        cita.fecha_actualizacion = fechaActualizacion;
                        cita.estado = "modificado";
                        DBHelper dbHelper = new DBHelper(context);
                        dbHelper.actualizarCita(cita);
                        dbHelper.close();

                        verificarSiExisteTiempoModificacion();
                        iniciarlizarCamposLectura();
                        citaModificada = true;

                    }else{
                        Toast.makeText(context, response.getString("error"), Toast.LENGTH_SHORT).show();
                        // The server refused the change, so the four values saved before the
                        // request are written back onto cita.
                        cita.fecha_cita = fechaAntigua;
                        cita.duracion = duracionAntigua;
                        cita.nombrePaciente = nombrePacienteAntiguo;
                        cita.nota = notaAntigua;
                    }
                    progressDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(context, "Ocurrió un error al intentar actualizar el horario. Intente más tarde", Toast.LENGTH_SHORT).show();

                    cita.fecha_cita = fechaAntigua;
                    cita.duracion = duracionAntigua;
                    cita.nombrePaciente = nombrePacienteAntiguo;
                    cita.nota = notaAntigua;
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if ( error != null ){
                    error.printStackTrace();
                }
                Toast.makeText(context, "Ocurrió un error al intentar actualizar el horario. Intente más tarde", Toast.LENGTH_SHORT).show();

                // The state and update timestamp change only on success, so restoring these four
                // fields is enough to undo the pending edit.
                cita.fecha_cita = fechaAntigua;
                cita.duracion = duracionAntigua;
                cita.nombrePaciente = nombrePacienteAntiguo;
                cita.nota = notaAntigua;
                progressDialog.dismiss();
            }
        });
    }
}
