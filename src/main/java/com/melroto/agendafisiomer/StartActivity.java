/*
 * Drives the login screen. On creation it applies the selected locale, asks for the
 * external-storage write permission and wires up the form. If a user is already saved as logged
 * in, it goes straight to the data-update check. Otherwise the password is hashed with
 * Utilidades.MD5 and checked by the server. A connectivity failure or an unreadable reply makes it
 * check the local database instead. Before HomeActivity opens, the code may download general data
 * and hand it to SyncService, whose result returns through onReceiveResult. The verificando flag,
 * changed only through progressBar, blocks a second submission while a check is running.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Conexion.SolicitudesRemotas;

import Entidad.Usuario;

import Extras.SyncResultReceiver;
import Extras.Utilidades;
import Extras.VolleyResponseListener;
import Extras.screenHelp;

import Modelo.DBHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements SyncResultReceiver.Receiver {
    EditText txtCorreoLogin;
    EditText txtContrasenaLogin;
    View vContFormLogin;
    View vContProgressbar;
    TextView tvInfoProgressbar;
    Context context;
    /**
     * Created anew for each successful download in solicitarSincronizacion; it routes the
     * SyncService result back to this activity's onReceiveResult.
     */
    private SyncResultReceiver syncResultReceiver;

    /**
     * True exactly while the progress panel is shown; verificarCredenciales returns early while it
     * is set, so a double tap or the Go key cannot start two checks.
     */
    boolean verificando = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The database, the remote requests and the toasts receive the application context, while
        // dialogs receive the activity itself.
        context = getApplicationContext();
        asignarLocalidad();
        solicitarPermisosEscritura();

        txtCorreoLogin = findViewById(R.id.txt_correo_paciente_login);
        txtContrasenaLogin = findViewById(R.id.txt_contrasena_paciente_login);

        vContFormLogin = findViewById(R.id.vContFormLogin);
        vContProgressbar = findViewById(R.id.vContProgressbar);
        tvInfoProgressbar = findViewById(R.id.tvInfoProgress);

        Button btnIniciarSesion = findViewById(R.id.btn_verificar_credenciales_login);

        txtContrasenaLogin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Go action on the password field submits; returning false for
                // any other action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    verificarCredenciales();
                    handled = true;
                }
                return handled;
            }
        });

        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verificarCredenciales();
            }
        });

        Button btnRegistrar = findViewById(R.id.btnAbrirFormularioRegistro);
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentRegistro = new Intent(StartActivity.this, RegistroActivity.class);
                startActivity(intentRegistro);
            }
        });
        Button btnRecuperar = findViewById(R.id.btnAbrirFormularioRecuperacionContrasenia);
        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentRecuperacionPass = new Intent(StartActivity.this, RecuperarContraseniaActivity.class);
                startActivity(intentRecuperacionPass);
            }
        });

        // Runs last, after every view is bound, because both of its outcomes use the progress
        // panel or open HomeActivity.
        verificarExistenciaSesion();
    }

    private void verificarCredenciales(){
        screenHelp.ocultarTeclado(StartActivity.this);
        // The keyboard is hidden before this guard, so a repeated tap during a running check still
        // dismisses it.
        if(verificando) return;

        final String correo = txtCorreoLogin.getText().toString();
        String contrasenia = txtContrasenaLogin.getText().toString();

        // The identifier passes if it is a well-formed email or is accepted by
        // Utilidades.esUsuarioValido; a blank value or one failing both checks marks the email
        // field. Only one field error is shown per attempt, and the email field is checked first.
        if(correo.trim().isEmpty() || (!(Patterns.EMAIL_ADDRESS.matcher(correo).matches()) && !(Utilidades.esUsuarioValido(correo)))){
            txtCorreoLogin.setError("Correo o usuario no válido");
            txtCorreoLogin.requestFocus();
        }

        else if(contrasenia.length() < 8){
            // Length is counted on the plain text before hashing: seven characters are rejected,
            // eight go on.
            txtContrasenaLogin.setError("Contraseña no válida. Mínimo 8 caracteres");
            txtContrasenaLogin.requestFocus();
        }

        else {
            // Only this hash is sent to the server, and the same hash is what the local lookup
            // compares on fallback.
            final String md5Contrasenia = Utilidades.MD5(contrasenia);

            progressBar(true, "Verificando credenciales, espere por favor...");
/******** VERIFICANDO CREDENCIALES REMOTAMENTE **********/
            SolicitudesRemotas.verificarCredencialesRemotas(context, correo, md5Contrasenia, new VolleyResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        // When estado is true, the user in extra becomes the logged-in user and
                        // goes straight to abrirPrincipal with esLocal false. It is then written
                        // to the local database, and this path makes no data-update check.
                        if(response.getBoolean("estado")){
                            Usuario usuario = Usuario.parsearJSON(response.getJSONObject("extra"));
                            Utilidades.asignarUsuarioLogeado(usuario, context);
                            abrirPrincipal(usuario, false);
                        }
                        else{
                            // Hiding the progress panel also clears verificando, so the form
                            // accepts a new attempt once the server's error text is shown.
                            progressBar(false, null);
                            mensaje("Incorrecto", response.getString("error"));
                        }
                    }

                    catch (JSONException e) {
                        e.printStackTrace();
                        // A reply missing estado, extra or error, or with values of the wrong
                        // type, is handled like an unreachable server and checked against local
                        // data.
                        verificarLocalmente(correo, md5Contrasenia);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    error.printStackTrace();
                    // Only timeout, no-connection and network errors fall back to local data; any
                    // other Volley error, such as a server error response, ends with a retry
                    // message.
                    if(seDebeVerificarLocal(error)) verificarLocalmente(correo, md5Contrasenia);
                    else {
                        progressBar(false, null);
                        mensaje("Error", "Ocurrió un error al intentar verificar tus credenciales. Intenta nuevamente por favor");
                    }
                }
            });
/******** CONCLUSIÓN VERIFICACIÓN REMOTA **********/

        }
    }

    private void mensaje(String titulo, String mensaje){
        // Single-button dialog whose callbacks do nothing, so closing it just returns to the form.
        Utilidades.mostrarDialogoMensajeSimple(titulo, mensaje, true, "Cerrar", StartActivity.this, new DialogMessageListener() {
            @Override
            public void onPositiveButton(int id) {}

            @Override
            public void onNegativeButton() {}
        });
    }

/******** VERIFICANDO CREDENCIALES LOCALMENTE **********/
    private void verificarLocalmente(String correo, String md5Contrasenia){
        // Looks up a user saved by an earlier server login with the same identifier and hash; the
        // helper is closed before any navigation.
        DBHelper db = new DBHelper(context);
        Usuario u = db.verificarCredencialesUsuarioLocal(correo, md5Contrasenia);
        db.close();
        // A null result means no stored match; the form comes back with a short toast rather than
        // a dialog.
        if(u == null){
            progressBar(false, null);
            Toast.makeText(context, "Credenciales incorrectas", Toast.LENGTH_SHORT).show();
        }
        else {
            Utilidades.asignarUsuarioLogeado(u, context);
            // Local logins pass esLocal true, so abrirPrincipal leaves the stored user untouched.
            verificarNecesidadActualizacionYRedirigir(u, true);
        }
    }

    private boolean seDebeVerificarLocal(VolleyError error){
        return error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError;
    }
/******** CONCLUSIÓN VERIFICACIÓN LOCAL **********/

    private void verificarExistenciaSesion(){
        // A user saved by Utilidades.asignarUsuarioLogeado on an earlier login skips the form
        // entirely; otherwise progressBar(false) reveals the form.
        Usuario u = Utilidades.obtenerUsuarioLogeado(context);
        if(u != null) verificarNecesidadActualizacionYRedirigir(u, true);
        else progressBar(false, null);
    }

    private void verificarNecesidadActualizacionYRedirigir(final Usuario usuario, final boolean esLocal){
        // Utilidades.seDebeActualizarDB decides whether a data download runs first; both branches
        // end in abrirPrincipal.
        if(Utilidades.seDebeActualizarDB(context)) solicitarSincronizacion(usuario, esLocal);
        else abrirPrincipal(usuario, esLocal);
    }

    private void abrirPrincipal(Usuario uLogueado, boolean esLocal){
        // Reemplazamos el usuario local con nuevo obtenido del servidor, solo si hay actualización en sus datos (solo si logueo por server (todos los buenos casos)).
        // En caso de haberse contectado con los valores que estaban en la DB, no realiza ninguna acción
        if(!esLocal){
            // The server copy replaces the stored user only when fechaActualizacion differs, and
            // is inserted when no user with that id is stored yet.
            DBHelper db = new DBHelper(context);
            Usuario uLoc = db.obtenerUsuario(uLogueado.id);
            if(uLoc != null){
                if(!uLogueado.fechaActualizacion.equals(uLoc.fechaActualizacion)) db.actualizarUsuario(uLogueado);
            }
            else db.agregarUsuario(uLogueado);
            db.close();
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("usuario", uLogueado);
        intent.putExtra("registroNuevo", false);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
    }

    private void progressBar(boolean mostrar, String mensaje){
        // The flag and both panels change together. The message is set only when showing, so
        // hiding keeps the previous text.
        verificando = mostrar;
        if(mostrar){
            vContFormLogin.setVisibility(View.GONE);
            vContProgressbar.setVisibility(View.VISIBLE);
            tvInfoProgressbar.setText(mensaje);
        }
        else{
            vContProgressbar.setVisibility(View.GONE);
            vContFormLogin.setVisibility(View.VISIBLE);
        }
    }

    ////////////////// SINCRONIZACIÓN HORARIOS ///////////////////////
    public void solicitarSincronizacion(final Usuario usuario, final boolean esLocal) {
        progressBar(true, "Descargando horarios e información general de Clinica Terranova");
        // The downloaded JSON goes to SyncService as a string together with the receiver, so it is
        // processed in the service and the outcome comes back through onReceiveResult.
        SolicitudesRemotas.SincronizarDatosPrincipales(getApplicationContext(), new VolleyResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                syncResultReceiver = new SyncResultReceiver(new Handler());
                syncResultReceiver.setReceiver(StartActivity.this);
                Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), SyncService.class);
                intent.putExtra("data", response.toString());
                intent.putExtra("receiver", syncResultReceiver);
                startService(intent);
            }

            @Override
            public void onError(VolleyError error) {
                // A failed download does not block login: HomeActivity opens with whatever data is
                // already stored.
                Toast.makeText(context, "Ocurrió un error. Se intentará más tarde", Toast.LENGTH_SHORT).show();
                abrirPrincipal(usuario, esLocal);
            }
        });
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Every result code, including unlisted ones, ends in abrirPrincipal; only the toast
        // differs.
        switch (resultCode) {
            case SyncService.STATUS_FINISHED:
                Toast.makeText(context, "Datos actualizados!", Toast.LENGTH_SHORT).show();
                break;
            case SyncService.STATUS_ERROR:
                Toast.makeText(context, "Ocurrió un error. Se intentará más tarde", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // The user comes from the bundle SyncService sends back, not from the one given to
        // solicitarSincronizacion. It is passed with esLocal true, so this path never writes it to
        // the database.
        Usuario u = (Usuario)resultData.getSerializable("usuario");
        abrirPrincipal(u, true);
    }
    ////////////////// FIN SINCRONIZACIÓN HORARIOS ///////////////////////

    ////////////////// Utilitarios propios de la Activity ////////////////
    private void asignarLocalidad(){
        Locale spanish = Utilidades.obtenerLocaleSeleccionado();
        // The JVM default locale and the base context's resource configuration are both switched,
        // but only when the default differs from the selected locale.
        if(!Locale.getDefault().equals(spanish)){
            Locale.setDefault(spanish);
            Configuration c = new Configuration(getResources().getConfiguration());
            c.locale = spanish;
            getBaseContext().getResources().updateConfiguration(c, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private void solicitarPermisosEscritura(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // En este caso no se vuelve a solicitar el permiso

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, //Variable de permisos
                                           String permissions[],
                                           int[] grantResults) { //Variable de resultados
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array counts as a denial, as does a denied first entry;
                // Android returns an empty array when the request is interrupted.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Utilidades.mostrarDialogoMensaje("Error de Permiso", "Es probable que si no asignas el permiso solicitado, la App no funcione correctamente. No te preocupes, el permiso es únicamente para almacenar algunas imágenes de la App", false, "Dar Permiso", "Continuar sin el permiso", StartActivity.this, new DialogMessageListener() {
                        @Override
                        public void onPositiveButton(int id) {
                            // Asking again goes through solicitarPermisosEscritura, so if a
                            // rationale is now due, no new request is made and this dialog does
                            // not come back.
                            solicitarPermisosEscritura();
                        }

                        @Override
                        public void onNegativeButton() {
                            Toast.makeText(context, "Permiso de escritura no concedido", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }
    ///////////// Fin utilitarios //////////////////
}
