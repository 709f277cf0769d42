/*
 * Asks the server to send a password-recovery email for an address the user types. validarYGuardar
 * checks the address format, switches the screen into a busy state and calls SolicitudesRemotas.
 * On success a dialog confirms the request and its button closes the screen. Every failure goes
 * through mostrarDialogoMensajeError, which clears the busy state and offers a retry. The
 * recuperando flag, set and cleared by progressBar, stops back and up navigation from leaving
 * while a request is running.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Conexion.SolicitudesRemotas;

import Extras.Utilidades;
import Extras.VolleyResponseListener;
import Extras.screenHelp;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public class RecuperarContraseniaActivity extends AppCompatActivity {
    EditText txtCorreoRecuperacion;
    Button btnRecuperar;
    ProgressBar progressBar;
    Context context;
    /**
     * True while a recovery request is running; regresar refuses to close the screen while it is
     * set.
     */
    boolean recuperando = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_contrasenia);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle("Recuperación de contraseña");
        }
        context = getApplicationContext();
        txtCorreoRecuperacion = findViewById(R.id.txtCorreoRecuperacionContrasenia);
        btnRecuperar = findViewById(R.id.btnRecuperarContrasenia);
        progressBar = findViewById(R.id.progressBar);

        txtCorreoRecuperacion.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's GO action starts the same request as the button; other actions
                // are left to the default handling.
                if(actionId == EditorInfo.IME_ACTION_GO){
                    validarYGuardar();
                    return true;
                }
                return false;
            }
        });
        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        if (item.getItemId() == android.R.id.home) {
            regresar();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shared by the back key and the toolbar home button, so both are blocked in the same way
     * while a request is running.
     */
    private void regresar(){
        if(recuperando) Toast.makeText(context, "Espere por favor...", Toast.LENGTH_SHORT).show();
        else finish();
    }

    private void validarYGuardar(){
        screenHelp.ocultarTeclado(this);
        String correo = txtCorreoRecuperacion.getText().toString();
        // The address must be non-empty and match Android's EMAIL_ADDRESS pattern; otherwise only
        // a field error is shown and nothing is sent.
        if(!correo.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(correo).matches()){
            // Disables the field and the button, so the UI cannot send a second request until the
            // busy state is cleared.
            progressBar(true);
            SolicitudesRemotas.solicitarRecuperacionContrasenaRemoto(context, correo, new VolleyResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        if(response.getBoolean("estado")){
                            // The busy state is cleared before the dialog is shown. The dialog is
                            // built as not cancelable, so the user leaves only through its button.
                            progressBar(false);

                            Utilidades.mostrarDialogoMensajeSimple("Mensaje", "El proceso de recuperación se ha realizado correctamente.\nRecibirás en tu correo una contraseña temporal válida por los siguientes 5 días. Recuerda cambiarla lo antes posible", false, "Finalizar", RecuperarContraseniaActivity.this, new DialogMessageListener() {
                                @Override
                                public void onPositiveButton(int which) {
                                    // Clearing the flag again before regresar makes sure it
                                    // finishes the activity instead of showing the wait toast.
                                    recuperando = false;
                                    regresar();
                                }
                                @Override public void onNegativeButton() {}
                            });
                        }else{
                            mostrarDialogoMensajeError("Error en el servidor:\n"+response.getString("error"));
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        mostrarDialogoMensajeError("Ocurrió un error al leer la respuesta del servidor. Intenta nuevamente");
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    mostrarDialogoMensajeError("Ocurrió un error.\n"+Utilidades.parsearError(error));
                }
            });
        }else{
            txtCorreoRecuperacion.setError("Correo no válido");
        }
    }

    /**
     * Switches between the busy state (spinner visible, inputs disabled, "Recuperando..." label)
     * and the idle state, and keeps recuperando in step with it.
     */
    private void progressBar(boolean mostrar){
        if(mostrar){
            progressBar.setVisibility(View.VISIBLE);
            txtCorreoRecuperacion.setEnabled(false);
            btnRecuperar.setEnabled(false);
            btnRecuperar.setText("Recuperando...");
            recuperando = true;
        }else{
            progressBar.setVisibility(View.INVISIBLE);
            txtCorreoRecuperacion.setEnabled(true);
            btnRecuperar.setEnabled(true);
            btnRecuperar.setText("Recuperar Contraseña");
            recuperando = false;
        }
    }

    private void mostrarDialogoMensajeError(String mensaje){
        // Clearing the busy state first re-enables the form. "Reintentar" then runs
        // validarYGuardar again with the current field text, while "Cancelar" just leaves the form
        // editable.
        progressBar(false);
        Utilidades.mostrarDialogoMensaje("Error", mensaje, true, "Reintentar", "Cancelar", RecuperarContraseniaActivity.this, new DialogMessageListener() {
            @Override
            public void onPositiveButton(int which) {
                validarYGuardar();
            }
            @Override
            public void onNegativeButton() {}
        });
    }
}
