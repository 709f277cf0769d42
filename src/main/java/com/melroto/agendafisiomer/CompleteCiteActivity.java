/*
 * Shows an appointment picked on earlier screens (category, service, branch, therapist and time
 * slot, read from the launching Intent), lets the user set the patient name and a note, and books
 * it on the server after a confirmation dialog. inicializarCampos fills the labels on the first
 * window focus change. That step is guarded by datosCargados, which is saved and restored across
 * recreation together with esTerapia. intentarAgendarNota sends SolicitudesRemotas.agendarCita,
 * stores the returned appointment through DBHelper and opens CiteActivity with it, while
 * intentandoAgendar and the disabled confirm button block a second request in the meantime.
 */
package com.melroto.agendafisiomer;

import Conexion.SolicitudesRemotas;

import Entidad.Cita;
import Entidad.HorarioCita;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;
import Entidad.Usuario;

import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;

import org.json.JSONObject;

public class CompleteCiteActivity extends AppCompatActivity
{
    TextView tvCategoria, tvNombreServicio, tvFechaSeleccionCita, tvHoraSeleccionCita, tvDuracionCita;
    TextView tvNombreSucursal, tvDireccionSucursal, tvNombreTerapeuta, tvDescripcionTerapeuta;
    ImageView imagenSucursal, imagenTerapeuta;
    EditText txtNombrePaciente, txtNotaCita;
    CheckBox chConsultaUsuario;
    Button btnConfirmarCita;
    /**
     * Application context set in onCreate; Glide, toasts, DBHelper and the request use it, while
     * the dialogs take the activity itself.
     */
    Context context=null;
    Usuario usuario;
    ProgressDialog progressBar;
    String categoria=null;
    Servicio servicio=null;
    Sucursal sucursal=null;
    Terapeuta terapeuta=null;
    HorarioCita horario=null;
    /**
     * Set true at the end of inicializarCampos; while it is false, every window focus change fills
     * the labels again.
     */
    boolean datosCargados=false;
    /**
     * Computed in onCreate and restored on recreation; it chooses between the therapist's card and
     * the generic logo card, and decides which therapist id is sent.
     */
    boolean esTerapia=true;
    /**
     * Guards against a second booking request; it is cleared only on the failure paths, so after a
     * successful booking it stays set.
     */
    boolean intentandoAgendar=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_cite);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setSubtitle("Confirmar datos seleccionados");

        context = getApplicationContext();
        Intent intent=getIntent();
        categoria=intent.getStringExtra("categoria");
        servicio= (Servicio) intent.getSerializableExtra("servicio");
        sucursal= (Sucursal) intent.getSerializableExtra("sucursal");
        terapeuta= (Terapeuta) intent.getSerializableExtra("terapeuta");
        horario= (HorarioCita) intent.getSerializableExtra("horario");
        // The user's nombre is the fallback patient name and the user's id is sent as the booking
        // owner.
        usuario= Utilidades.obtenerUsuarioLogeado(context);

        Log.d("nuloooo", "Categoria es null: "+(categoria==null?"SI":"NO"));

        // True only when a therapist was passed and the category is "terapia" in any letter case.
        // The null check comes first, so a missing therapist gives false without reading
        // categoria. For example, "Terapia" with a therapist gives true, and "recuperacion" with
        // one gives false.
        esTerapia= !(terapeuta==null || !categoria.equalsIgnoreCase("terapia"));

        tvCategoria= findViewById(R.id.tv_categoria_servicio);
        tvNombreServicio= findViewById(R.id.tv_nombre_servicio);
        tvFechaSeleccionCita= findViewById(R.id.tv_fecha_cita);
        tvHoraSeleccionCita= findViewById(R.id.tv_hora_cita);
        tvDuracionCita= findViewById(R.id.tv_duracion_cita);

        imagenSucursal= findViewById(R.id.image_sucursal);
        tvNombreSucursal= findViewById(R.id.tv_nombre_sucursal);
        tvDireccionSucursal= findViewById(R.id.tv_direccion_sucursal);

        imagenTerapeuta= findViewById(R.id.image_terapeuta);
        tvNombreTerapeuta= findViewById(R.id.tv_nombre_terapeuta);
        tvDescripcionTerapeuta= findViewById(R.id.tv_descripcion_terapeuta);

        chConsultaUsuario= findViewById(R.id.ch_consulta_usuario);
        txtNombrePaciente= findViewById(R.id.txt_nombre_paciente);
        txtNotaCita= findViewById(R.id.txt_nota_cita);
        btnConfirmarCita= findViewById(R.id.btn_confirmar_agendar_cita);

        // Not cancelable, so it stays on screen until one of the booking callbacks dismisses it.
        progressBar= new ProgressDialog(this);
        progressBar.setIndeterminate(true);
        progressBar.setTitle("Agendando cita");
        progressBar.setMessage("Espere a la confirmación de guardado por favor");
        progressBar.setCancelable(false);

        // Checking copies the user's own name into the patient field and locks it; unchecking
        // unlocks the field but keeps whatever text is there.
        chConsultaUsuario.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    txtNombrePaciente.setText(usuario.nombre);
                txtNombrePaciente.setEnabled(!isChecked);
            }
        });

        btnConfirmarCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank patient name falls back to the user's name before the summary is built,
                // and intentarAgendarNota later reads the same field, so the summary and the
                // request carry the same name.
                if (txtNombrePaciente.getText().toString().trim().length() == 0)
                    txtNombrePaciente.setText(usuario.nombre);
                String strNota=txtNotaCita.getText().toString().trim();
                String msjInfo="Solicitud de "+tvCategoria.getText().toString()+
                        " para el paciente "+txtNombrePaciente.getText().toString()+"\n";
                msjInfo+="Detalles: \nSucursal: "+tvNombreSucursal.getText().toString()+"\n";
                if (esTerapia)
                    msjInfo+="Terapeuta: "+tvNombreTerapeuta.getText().toString()+"\n";
                msjInfo+="Fecha: "+tvFechaSeleccionCita.getText().toString()+"\n";
                msjInfo+="Hora: "+tvHoraSeleccionCita.getText().toString()+"\n";
                // The note text itself is not shown; a non-empty note only adds the marker "+1
                // Nota".
                if (strNota.length()>0)
                    msjInfo+="+1 Nota";
                msjInfo+="\nSelecciona Aceptar para agendar la(el) "+tvNombreServicio.getText().toString()+" solicitada(o)";

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(CompleteCiteActivity.this);
                builderSingle.setTitle("Confirmación");
                builderSingle.setMessage(msjInfo);
                builderSingle.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Accepting closes the dialog, shows the blocking progress dialog, then starts the
                // request; every branch of the callbacks closes the progress dialog again.
                builderSingle.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressBar.show();
                        intentarAgendarNota();
                    }
                });
                builderSingle.show();
            }
        });

        Footer footer=new Footer(this);
        footer.agregarListeners();
    }

    /**
     * inicializarCampos runs on every focus change until it has finished once; after a restore it
     * runs again if the labels came back empty.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!datosCargados)
        {
            inicializarCampos();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the two flags are saved; the Intent extras are read again in onCreate.
        super.onSaveInstanceState(outState);
        outState.putBoolean("datosCargados", datosCargados);
        outState.putBoolean("esTerapia", esTerapia);
    }

    /**
     * The labels don't keep their text across recreation, so datosCargados holds only while they
     * show it, and inicializarCampos fills them again; the patient name field keeps its own text.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        datosCargados=savedInstanceState.getBoolean("datosCargados") && tvCategoria.getText().length()>0;
        esTerapia=savedInstanceState.getBoolean("esTerapia");
    }

    private void inicializarCampos()
    {
        if (categoria==null)
            Log.d("nuloooo","categoria es nulo");
        if (servicio==null)
            Log.d("nuloooo","servicio es nulo");
        if (horario==null)
            Log.d("nuloooo","horario es nulo");
        tvCategoria.setText(Utilidades.Capitalize(categoria));
        tvNombreServicio.setText(Utilidades.Capitalize(servicio.nombre));
        tvFechaSeleccionCita.setText(horario.obtenerFechaFormal());
        tvHoraSeleccionCita.setText(horario.obtenerHoraInicialFormal());
        tvDuracionCita.setText(horario.obtenerDuracionFormal());

        // The branch picture is looked up by sucursal.imagen under Utilidades.storageDir(); if the
        // file is missing, the view keeps its layout image and nothing is fetched here.
        File portadaSucursal=new File(Utilidades.storageDir(),sucursal.imagen);
        if (portadaSucursal.exists()) {
            // Glide decodes the file as a center-cropped bitmap, and setResource wraps it in a
            // circular RoundedBitmapDrawable instead of setting the plain bitmap.
            Glide.with(context).load(portadaSucursal).asBitmap().centerCrop().into(
                    new BitmapImageViewTarget(imagenSucursal) {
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

        // Without a therapist, the card shows the app logo, the fixed name "Fisiomer" and an empty
        // description.
        if (esTerapia)
        {
            File fimagenTerapeuta=new File(Utilidades.storageDir(),terapeuta.imagen);
            if (fimagenTerapeuta.exists())
            {
                Glide.with(context).load(fimagenTerapeuta).asBitmap().centerCrop().into(
                        new BitmapImageViewTarget(imagenTerapeuta) {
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
            tvDescripcionTerapeuta.setText(terapeuta.descripcion);
        }
        else
        {
            imagenTerapeuta.setImageResource(R.drawable.logopequeno);
            tvNombreTerapeuta.setText("Fisiomer");
            tvDescripcionTerapeuta.setText("");
        }

        // Only fills an empty field, so a name that was typed, or kept by the EditText across
        // recreation, is not overwritten.
        if (txtNombrePaciente.getText().toString().trim().length() == 0)
            txtNombrePaciente.setText(usuario.nombre);
        datosCargados=true;
    }

    /**
     * Copies every request field into final locals up front; the response callback uses the same
     * values to build the stored Cita.
     */
    private void intentarAgendarNota()
    {
        // A call made while a request is pending does nothing.
        if (!intentandoAgendar)
        {
            intentandoAgendar = true;
            btnConfirmarCita.setEnabled(false);
            final int idUsuario=usuario.id;
            final String nombrePaciente = txtNombrePaciente.getText().toString();
            final String tipo, tipoCita;
            // tipo follows categoria alone, not esTerapia: "terapia" in any letter case gives
            // "terapia", and any other category gives "recuperacion".
            if (categoria.equalsIgnoreCase("terapia"))
            {
                tipo = "terapia";
                tipoCita = tipo;
            }
            else
            {
                tipo = "recuperacion";
                tipoCita = tipo;
            }
            final int idSucursal = sucursal.id;
            final String fechaCita = horario.fechaCita();
            final String duracion = horario.duracion;
            final String descripcion = servicio.nombre;
            final int servicioId = servicio.id;
            // The note is trimmed and may be empty.
            final String nota = txtNotaCita.getText().toString().trim();
            // Bookings outside therapy always send the fixed id 1 as the therapist.
            // The same id fills both therapist fields of the locally stored Cita.
            final int idTerapeuta = esTerapia ? terapeuta.id : 1;

            // The request also sends horario.turno; the callback runs after the request completes
            // and reads the locals above, so it sees the values that were sent.
            SolicitudesRemotas.agendarCita(idUsuario, nombrePaciente, tipoCita, idSucursal, fechaCita, duracion, descripcion,
                    servicioId, nota, idTerapeuta, horario.turno, getApplicationContext(), new VolleyResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // The server's boolean "estado" decides success; on success its
                                // "extra" object must carry id, estado and fecha.
                                if (response.getBoolean("estado")) {
                                    Utilidades.actualizarEstadoMostarUltimaCita(context, true);
                                    Toast.makeText(context, "Se ha agendado tu cita.", Toast.LENGTH_LONG).show();
                                    JSONObject datos = response.getJSONObject("extra");

                                    final int id = datos.getInt("id"); //El id solo se tiene despues de subir la cita
                                    final String estado = datos.getString("estado");
                                    final String fechaRegistro = datos.getString("fecha");
                                    // The server's fecha fills both the registration-date argument
                                    // and the last argument.
                                    Cita nuevaCita = new Cita(id, idUsuario, nombrePaciente, tipo, idSucursal, fechaCita,
                                            duracion, descripcion, servicioId, fechaRegistro, nota, idTerapeuta,
                                            idTerapeuta, estado, fechaRegistro);
                                    DBHelper db = new DBHelper(context);
                                    // The insert result is only logged; navigation goes on
                                    // whatever it returns.
                                    long res = db.agregarCita(nuevaCita);
                                    db.close();
                                    Log.d(ClinicDiaryActivity.class.getName(), "se inserto: " + res);

                                    progressBar.dismiss();
                                    // Opens CiteActivity with the new Cita and "nuevo" set to
                                    // true. This screen is not finished and intentandoAgendar
                                    // stays true, so it cannot book again.
                                    Intent intent = new Intent(CompleteCiteActivity.this, CiteActivity.class);
                                    intent.putExtra("cita", nuevaCita);
                                    intent.putExtra("nuevo", true);
                                    startActivity(intent);
                                } else {
                                    // The server refused: its "mensaje" is shown and its "error"
                                    // is logged; if either key is missing, getString throws and
                                    // the catch below takes over.
                                    btnConfirmarCita.setEnabled(true);
                                    Toast.makeText(context, response.getString("mensaje"), Toast.LENGTH_LONG).show();
                                    Log.e(CompleteCiteActivity.class.getName(), response.getString("error"));
                                    progressBar.dismiss();
                                    intentandoAgendar=false;
                                }
                            } catch (Exception ex) {
                                btnConfirmarCita.setEnabled(true);
                                ex.printStackTrace();
                                Toast.makeText(context, "Ocurrió un error al solicitar la respuesta de confirmación. " +
                                        "Intenta más tarde", Toast.LENGTH_LONG).show();
                                progressBar.dismiss();
                                intentandoAgendar=false;
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            progressBar.dismiss();
                            if (error != null)
                                error.printStackTrace();
                            Toast.makeText(context, "Ha ocurrido un error intentando agendar la cita. " +
                                    "Intenta más tarde", Toast.LENGTH_LONG).show();
                            btnConfirmarCita.setEnabled(true);
                            intentandoAgendar=false;
                        }
                    });
        }
    }
}
