/*
 * Runs patient sign-up: validates the form, sends the new user to the server, and on success
 * stores the returned user locally, marks it as the logged-in user, optionally syncs the general
 * data, and then opens HomeActivity. The guardando flag is set and cleared only by progressBar.
 * While it is set, back navigation and new submissions are blocked. A failed request shows a retry
 * dialog that re-runs validarYGuardar, so the fields are read and checked again rather than
 * resending the earlier Usuario. Every successful registration ends in abrirInicio, whether or not
 * the sync runs or succeeds.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Conexion.SolicitudesRemotas;

import Entidad.Usuario;

import Extras.SyncResultReceiver;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class RegistroActivity extends AppCompatActivity {
    EditText txtNombre, txtCorreo, txtContrasenia, txtRepetirContrasenia;
    RadioButton rbHombre, rbMujer;
    View vContForm, vContProgress;
    ScrollView scrollView;
    TextView tvInfoProgress;
    ProgressBar progressBar;
    Button btnRegistrar;
    Context context;
    /**
     * True from the moment the request is sent until an error path calls progressBar(false); on
     * success it stays true because the activity finishes instead.
     */
    boolean guardando = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        if(getSupportActionBar()!= null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Ingresa tus datos");
        }
        context = getApplicationContext();
        txtNombre = findViewById(R.id.txtNombreUsuario);
        txtCorreo = findViewById(R.id.txtCorreoUsuario);
        txtContrasenia = findViewById(R.id.txtContrasenia);
        txtRepetirContrasenia = findViewById(R.id.txtRepetirContrasenia);
        rbHombre = findViewById(R.id.radioHombre);
        rbMujer = findViewById(R.id.radioMujer);
        vContForm = findViewById(R.id.vContForm);
        vContProgress = findViewById(R.id.vContProgressbar);
        scrollView = findViewById(R.id.scrollView);
        tvInfoProgress = findViewById(R.id.tvInfoProgress);
        progressBar = findViewById(R.id.progressBar);
        btnRegistrar = findViewById(R.id.btnRegistrar);
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validarYGuardar();
            }
        });
    }

    @Override
    public void onBackPressed() {
        regresar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow is handled here; it shares the in-progress guard with the
        // hardware back button.
        boolean retorno = false;
        if(item.getItemId() == android.R.id.home){
            regresar();
            retorno = true;
        } else {
            retorno = super.onOptionsItemSelected(item);
        }
        return retorno;
    }

    private void regresar(){
        if(guardando){
            Toast.makeText(context, "Registro en proceso", Toast.LENGTH_SHORT).show();
        } else {
            // Calls the superclass directly, because calling this class's onBackPressed would come
            // straight back to regresar.
            super.onBackPressed();
        }
    }

    /**
     * The checks run in a fixed order and only the first failure is reported; for example, an
     * empty name with no gender chosen shows only the name error. Taps while a request is pending
     * are ignored.
     */
    private void validarYGuardar() {
        if (!guardando) {
            String nombre = txtNombre.getText().toString();
            String correo = txtCorreo.getText().toString();
            String contrasenia = txtContrasenia.getText().toString();
            String repetirContrasenia = txtRepetirContrasenia.getText().toString();
            boolean esHombre = rbHombre.isChecked();
            boolean esMujer = rbMujer.isChecked();
            if (nombre.trim().isEmpty()) {
                txtNombre.setError("Nombre no válido");
                txtNombre.requestFocus();
            } else if (!esHombre && !esMujer) {
                Toast.makeText(context, "Selecciona tu genero", Toast.LENGTH_SHORT).show();
            } else if (correo.trim().isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
                txtCorreo.setError("Correo no válido");
                txtCorreo.requestFocus();
            } else if (!contrasenia.trim().equals(contrasenia) || contrasenia.length() < 8) {
                txtContrasenia.setError("Contraseña no válida, mínimo 8 caracteres");
                txtContrasenia.requestFocus();
            } else if (!repetirContrasenia.equals(contrasenia)) {
                txtContrasenia.setError("Las contraseñas no coinciden");
                txtRepetirContrasenia.setError("Las contraseñas no coinciden");
                txtRepetirContrasenia.requestFocus();
            } else {
                // Gender is sent as 1 for man and 2 for woman; by this point one of the two is
                // known to be checked. Only the MD5 output of the password goes into the Usuario.
                final Usuario usuarioNuevo = new Usuario(nombre, correo, Utilidades.MD5(contrasenia), esHombre ? 1 : 2);
                progressBar(true);
                SolicitudesRemotas.registrarPacienteRemoto(context, usuarioNuevo, new VolleyResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A false "estado" takes the server's "error" text. A missing key or a
                            // bad "extra" object throws, so the catch below shows the generic
                            // server message instead.
                            if(response.getBoolean("estado")){
                                JSONObject datos = response.getJSONObject("extra");
                                Usuario u = Usuario.parsearJSON(datos);
                                String msjResp = "Registro exitoso. ";
                                if(response.has("correoEnviado") && response.getBoolean("correoEnviado")){
                                    msjResp += "Es probable que recibas un correo informativo";
                                }
                                // The user is saved locally and set as logged in before the sync
                                // step, so a failed sync does not undo the registration.
                                DBHelper db = new DBHelper(context);
                                db.agregarUsuario(u);
                                db.close();
                                Utilidades.asignarUsuarioLogeado(u, context);
                                verificarSincronizacion(u);
                            } else {
                                progressBar(false);
                                mostrarMensajeReintento("Error: " + response.getString("error"));
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            progressBar(false);
                            mostrarMensajeReintento("Ocurrió un error en el servidor. Si este error continua, comunícate a la sucursal de vitalia");
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        progressBar(false);
                        error.printStackTrace();
                        mostrarMensajeReintento("Error. " + Utilidades.parsearError(error));
                    }
                });
            }
        }
    }

    /**
     * Swaps the form for the progress view and keeps guardando in step with what is visible.
     */
    private void progressBar(boolean mostrar){
        if(mostrar){
            vContForm.setVisibility(View.GONE);
            vContProgress.setVisibility(View.VISIBLE);
            guardando = true;
        } else {
            vContForm.setVisibility(View.VISIBLE);
            vContProgress.setVisibility(View.GONE);
            // After an error the form comes back scrolled to the bottom with focus on the register
            // button, ready for another try.
            scrollView.scrollTo(0, scrollView.getBottom());
            btnRegistrar.requestFocus();
            guardando = false;
        }
    }

    private void mostrarMensajeReintento(String error){
        // "Reintentar" re-validates the current field values; "Cancelar" does nothing and leaves
        // the form on screen.
        Utilidades.mostrarDialogoMensaje("Error", error, true, "Reintentar", "Cancelar",
                RegistroActivity.this, new DialogMessageListener() {
            @Override
            public void onPositiveButton(int which) {
                validarYGuardar();
            }

            @Override
            public void onNegativeButton() {}
        });
    }
    
    private void verificarSincronizacion(final Usuario nuevoUsuario){
        // When Utilidades.seDebeActualizarDB is false, the download is skipped and the home screen
        // opens at once.
        if(Utilidades.seDebeActualizarDB(context)){
            tvInfoProgress.setText("Registro exitoso. \nDescargando horarios e información general de Vitalia");
            SolicitudesRemotas.SincronizarDatosPrincipales(getApplicationContext(), new VolleyResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // A Handler made with no arguments is bound to the looper of the thread
                    // running this callback, so onReceiveResult is delivered there.
                    SyncResultReceiver syncResultReceiver = new SyncResultReceiver(new Handler());
                    syncResultReceiver.setReceiver(new SyncResultReceiver.Receiver() {
                        @Override
                        public void onReceiveResult(int resultCode, Bundle resultData) {
                            // Whatever the service reports, the user still moves on to the home
                            // screen; only the toast text differs.
                            if(resultCode == SyncService.STATUS_FINISHED){
                                Toast.makeText(context, "Actualización correcta!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Error, se intentará más tarde", Toast.LENGTH_SHORT).show();
                            }
                            abrirInicio(nuevoUsuario);
                        }
                    });
                    // The downloaded JSON travels to SyncService as a string extra, together with
                    // the receiver that reports back when it is done.
                    Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), SyncService.class);
                    intent.putExtra("data", response.toString());
                    intent.putExtra("receiver", syncResultReceiver);
                    startService(intent);
                }

                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    // A failed download is not fatal: the user is told it will be retried later
                    // and moves on anyway.
                    Toast.makeText(context, "Error, se intentará más tarde", Toast.LENGTH_SHORT).show();
                    abrirInicio(nuevoUsuario);
                }
            });
        } else {
            abrirInicio(nuevoUsuario);
        }
    }

    private void abrirInicio(Usuario usuario){
        // Passes the user and a "registroNuevo" flag to HomeActivity. finish() removes this screen
        // from the back stack, so going back from home does not return to the form.
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("usuario", usuario);
        intent.putExtra("registroNuevo", true);
        startActivity(intent);
        finish();
    }
}
