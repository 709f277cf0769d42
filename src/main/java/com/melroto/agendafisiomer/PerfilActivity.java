/*
 * Lets the logged-in user edit their profile and, optionally, their password. onCreate wires the
 * views and fills the form from the user returned by Utilidades.obtenerUsuarioLogeado. It also
 * shows a warning when that user's password is temporary. Pressing save runs
 * procesarIntentoGuardado, which validates through validarCampos and sends the data with
 * SolicitudesRemotas. On a successful response, actualizarDatosLocales rebuilds the user from the
 * server reply, stores it in DBHelper and as the logged-in user, then finishes with RESULT_OK. The
 * field p holds the loaded user and is read by both the checkbox listener and the save path.
 */
package com.melroto.agendafisiomer;

import Conexion.SolicitudesRemotas;

import Entidad.Usuario;

import Extras.FechaForm;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PerfilActivity extends AppCompatActivity {
    LinearLayout layout;
    EditText txtNombre, txtEdad, txtOcupacion, txtTelefono, txtContrasena, txtRepetirContrasena, txtUsuario, txtCorreo;
    RadioButton rHombre, rMujer;
    ImageButton btnInfoCorreo, btnInfoUsuario;
    View vInfoCorreo, vInfoUsuario, vContenedorFormContrasena;
    CheckBox chModificarContrasena;
    TextView tvMensajeContrasenaTemporal, tvRestanteContrasenaTemporal;

    Button btnGuardar;
    ProgressDialog progressDialog;
    Context context;
    /**
     * Assigned near the end of onCreate, after the listeners are registered; the checkbox listener
     * reads p.esContrasenaTemporal, so p must be set before the first setChecked call that fires
     * it.
     */
    Usuario p;

    /**
     * Each flag is true while its hint is visible, so only one hide callback is pending per hint
     * at a time.
     */
    boolean mostrandoInfoCorreo = false, mostrandoInfoUsuario = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        layout = findViewById(R.id.layout);
        context = getBaseContext();
        txtNombre = findViewById(R.id.txt_nombre_paciente);
        txtEdad = findViewById(R.id.txt_edad_paciente);
        txtOcupacion = findViewById(R.id.txt_ocupacion_paciente);
        txtTelefono = findViewById(R.id.txt_telefono_paciente);
        txtCorreo = findViewById(R.id.txt_correo_paciente);
        txtUsuario = findViewById(R.id.txt_usuario_paciente);
        txtContrasena = findViewById(R.id.txt_nueva_contrasena_paciente);
        txtRepetirContrasena = findViewById(R.id.txt_repetir_nueva_contrasena_paciente);
        rHombre = findViewById(R.id.radio_hombre);
        rMujer = findViewById(R.id.radio_mujer);
        btnGuardar = findViewById(R.id.btn_guardar_cambios_perfil_paciente);

        chModificarContrasena = findViewById(R.id.checkbox_cambiar_contrasena);
        btnInfoCorreo = findViewById(R.id.btn_info_correo);
        btnInfoUsuario = findViewById(R.id.btn_info_usuario);
        vInfoCorreo = findViewById(R.id.tv_info_correo);
        vInfoUsuario = findViewById(R.id.tv_info_usuario);
        vContenedorFormContrasena = findViewById(R.id.contenedor_form_contrasena);

        tvMensajeContrasenaTemporal = findViewById(R.id.tv_mensaje_contrasena_temporal);
        tvRestanteContrasenaTemporal = findViewById(R.id.tv_restante_contrasena_temporal);

        btnInfoCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while the hint is showing are ignored; the first tap shows it and schedules
                // it to hide 10000 ms (10 s) later, then clears the flag.
                if(!mostrandoInfoCorreo){
                    mostrandoInfoCorreo = true;
                    vInfoCorreo.setVisibility(View.VISIBLE);
                    vInfoCorreo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mostrandoInfoCorreo = false;
                            vInfoCorreo.setVisibility(View.GONE);
                        }
                    }, 10000);
                }
            }
        });
        btnInfoUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mostrandoInfoUsuario) {
                    mostrandoInfoUsuario = true;
                    vInfoUsuario.setVisibility(View.VISIBLE);
                    vInfoUsuario.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mostrandoInfoUsuario = false;
                            vInfoUsuario.setVisibility(View.GONE);
                        }
                    }, 10000);
                }
            }
        });

        chModificarContrasena.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // With a temporary password the box cannot be unchecked: unchecking calls
                // setChecked(true), which fires this listener again with b true, and that call
                // does nothing here. The password form stays visible because onCreate already
                // showed it.
                if(p.esContrasenaTemporal){
                    if(!b){
                        chModificarContrasena.setChecked(true);
                    }
                }else{
                    // For a normal password, the checkbox alone controls whether the new-password
                    // fields are shown.
                    if(b) {
                        vContenedorFormContrasena.setVisibility(View.VISIBLE);
                    }else {
                        vContenedorFormContrasena.setVisibility(View.GONE);
                    }
                }
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                procesarIntentoGuardado();
            }
        });

        // Loaded only after all listeners exist, so the setChecked(true) below already sees a
        // non-null p when it triggers the checkbox listener.
        p = Utilidades.obtenerUsuarioLogeado(context);
        txtNombre.setText(p.nombre);
        // An age of 0 leaves the field empty instead of showing "0"; for example 34 becomes "34".
        txtEdad.setText(p.edad == 0?"":""+p.edad);
        // Gender code 1 checks the male radio and 2 the female one; any other value leaves both
        // unchecked.
        rHombre.setChecked(p.genero == 1);
        rMujer.setChecked(p.genero == 2);
        txtOcupacion.setText(p.ocupacion);
        txtTelefono.setText(p.telefono);
        txtCorreo.setText(p.correo);
        txtUsuario.setText(p.usuario);
        // The expiry comes from the server's date string, while "today" is built with the time
        // zone and locale supplied by Utilidades, so the two can be compared in milliseconds
        // below.
        Calendar cFechaExp = FechaForm.convertirACalendarDeServidor(p.fechaExpiracionContrasena);
        Calendar cHoy = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(), Utilidades.obtenerLocaleSeleccionado());

        Log.d("esContrasenaTemporal", "-----------------Valor: "+p.esContrasenaTemporal);
        if(p.esContrasenaTemporal){
            chModificarContrasena.setChecked(true);
            tvMensajeContrasenaTemporal.setVisibility(View.VISIBLE);
            tvRestanteContrasenaTemporal.setVisibility(View.VISIBLE);
            vContenedorFormContrasena.setVisibility(View.VISIBLE);
            // If the expiry is still in the future, the remaining deadline is shown; otherwise the
            // expired message is shown in the danger colour.
            if(cHoy.getTimeInMillis() < cFechaExp.getTimeInMillis()){
                tvRestanteContrasenaTemporal.setText("La contraseña expirará en "+FechaForm.parsearFechaHoraFormal(cFechaExp)+". Actualiza inmediatamente tu contraseña en este mismo formulario");
            }else{
                tvRestanteContrasenaTemporal.setText("Esta contraseña expiró el día "+FechaForm.parsearFechaCompletaForma(cFechaExp)+". Deberas volver a solicitar el reinicio de tu contraseña.");
                tvRestanteContrasenaTemporal.setTextColor(ContextCompat.getColor(context, R.color.colorDangerDark));
            }
        }else{
            tvMensajeContrasenaTemporal.setVisibility(View.GONE);
            tvRestanteContrasenaTemporal.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every field, validates them together and, only if all pass, shows the blocking
     * progress dialog and starts the remote save. The dialog is dismissed on each error path or in
     * actualizarDatosLocales.
     */
    private void procesarIntentoGuardado(){
        // The name is capitalized before validation, so the capitalized form is both checked and
        // sent.
        final String strNombre = Utilidades.Capitalize(txtNombre.getText().toString());
        final String strEdad = txtEdad.getText().toString();
        final String strOcupacion = txtOcupacion.getText().toString();
        final String strTelefono = txtTelefono.getText().toString();
        final boolean generoHombre = rHombre.isChecked();
        final boolean generoMujer = rMujer.isChecked();

        final String strCorreo = txtCorreo.getText().toString();
        final String strUsuario = txtUsuario.getText().toString();
        final boolean cambiarContrasenas = chModificarContrasena.isChecked();
        final String strContrasena = txtContrasena.getText().toString();
        final String strRepetirContrasena = txtRepetirContrasena.getText().toString();

        boolean datosValido = validarCampos(strNombre, strEdad, strOcupacion, strTelefono, generoHombre, generoMujer, strCorreo, strUsuario, cambiarContrasenas, strContrasena, strRepetirContrasena);
        if(datosValido){
            progressDialog.setMessage("Actualizando tus datos");
            progressDialog.setTitle("Guardando");
            progressDialog.show();
            // When the password is not being changed, the stored p.contrasena is sent unchanged;
            // otherwise the MD5 of the new text is sent.
            final String contrasenaGuardar = cambiarContrasenas?Utilidades.MD5(strContrasena):p.contrasena;
            final String passFinal = contrasenaGuardar;
            // Gender is sent only as the generoHombre boolean.
            SolicitudesRemotas.iniciarProcesoGuardadoLocalYRemoto(strNombre, strEdad, strOcupacion, strTelefono, generoHombre, strCorreo, strUsuario, contrasenaGuardar, getApplicationContext(), new VolleyResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // "estado" true passes the "extra" object on for local storage and keeps
                        // the dialog up until that finishes. False dismisses it, logs "error" and
                        // shows the server's "mensaje".
                        if (response.getBoolean("estado")) {
                            actualizarDatosLocales(passFinal, response.getJSONObject("extra"));
                        } else {
                            progressDialog.dismiss();
                            Log.d(PerfilActivity.class.getName(), response.getString("error"));
                            Toast.makeText(context, response.getString("mensaje"), Toast.LENGTH_SHORT).show();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(context, "Error en la respuesta recibida. Intenta nuevamente", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    progressDialog.dismiss();
                    if (error != null) error.printStackTrace();
                    Toast.makeText(context, "Error desconocido. Intenta nuevamente. "+ Utilidades.parsearError(error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Checks every field in a fixed order and marks each failing one with setError. Focus goes
     * only to the first failure, because requestFocus is guarded by !errores. Example: name valid,
     * age and phone invalid, so both show errors and focus lands on txtEdad. Returns true only if
     * nothing failed.
     */
    private boolean validarCampos(String nombre, String edad, String ocupaciom, String telefono, boolean esHombre, boolean esMujer, String correo, String usuario, boolean cambiarContrasenas, String contrasena, String repetirContrasena){
        boolean resultado = false;
        boolean errores = false;
        if(!Utilidades.esNombreValido(nombre)){
            errores = true;
            txtNombre.requestFocus();
            txtNombre.setError("El nombre no es válido");
        }
        if(!Utilidades.esEdadValida(edad)){
            if(!errores) txtEdad.requestFocus();
            txtEdad.setError("La edad no es válida");
            errores = true;
        }
        if(!Utilidades.esOcupacioValida(ocupaciom)){
            if(!errores) txtOcupacion.requestFocus();
            txtOcupacion.setError("La ocupación no es válida");
            errores = true;
        }
        if(!Utilidades.esTelefonoValido(telefono)){
            if(!errores) txtTelefono.requestFocus();
            txtTelefono.setError("El teléfono no es válido");
            errores = true;
        }
        // Gender has no text field to carry an error, so a toast is used, and only when it is the
        // first failure.
        if(!Utilidades.esGeneroValido(esHombre, esMujer)){
            if(!errores) Toast.makeText(context, "Selecciona un genero", Toast.LENGTH_SHORT).show();
            errores = true;
        }
        if(!Utilidades.esCorreoValido(correo)){
            if(!errores) txtCorreo.requestFocus();
            txtCorreo.setError("El correo no es válido");
            errores = true;
        }
        if(!Utilidades.esUsuarioValido(usuario)){
            if(!errores) txtUsuario.requestFocus();
            txtUsuario.setError("El usuario no es válido. Mínimo 4 caractéres, máximo 15, sin espacios.");
            errores = true;
        }

        // Password rules apply only when the change box is checked. The match between both fields
        // is tested only once the new password itself passes esContrasenaValida.
        if(cambiarContrasenas){
            if(!Utilidades.esContrasenaValida(contrasena)){
                if(!errores) txtContrasena.requestFocus();
                txtContrasena.setError("La contraseña no es válida. 8 caractéres minimos");
                errores = true;
            }else if(!contrasena.equals(repetirContrasena)){
                if(!errores) txtContrasena.requestFocus();
                txtContrasena.setError("Las contraseñas no coinciden");
                txtRepetirContrasena.setError("Las contraseñas no coiniciden");
                errores = true;
            }
        }

        if(!errores){
            resultado = true;
        }
        return resultado;
    }

    /**
     * Builds a Usuario from the server's copy of the saved data, turning the 1/0 values of activo
     * and esContrasenaTemporal into booleans. It then writes that user to the local database and
     * sets it as the logged-in user. A JSONException skips the database write.
     */
    private void actualizarDatosLocales(String passMD5, JSONObject datos){
        Usuario usuario = null;
        try {
            usuario = new Usuario(datos.getInt("id"), datos.getString("nombre"), datos.getInt("edad"), datos.getString("ocupacion"), datos.getString("usuario"),
                    datos.getString("correo"), datos.getString("contrasena"), datos.getString("claveApi"), datos.getString("telefono"),
                    datos.getInt("genero"), datos.getInt("activo") == 1, datos.getInt("esContrasenaTemporal") == 1, datos.getString("fechaRegistro"),
                    datos.getString("fechaActualizacion"), datos.getString("fechaExpiracionContrasena"));

            DBHelper db = new DBHelper(this);
            db.actualizarUsuario(usuario);
            db.close();
        }catch(JSONException e){
            e.printStackTrace();
        }
        Utilidades.asignarUsuarioLogeado(usuario, context);

        progressDialog.dismiss();
        // Hands the launching intent back with RESULT_OK and closes the screen.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
