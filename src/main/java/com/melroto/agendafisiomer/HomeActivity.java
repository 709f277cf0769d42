/*
 * Home screen that shows the user's next appointment from the local database, checks a remote
 * service for unseen notifications, and opens the booking flows for therapy and recovery services.
 * onCreate binds the views and click listeners, and onResume then runs the two refreshes.
 * ObtenerSigCitaTask writes the proximaCita and sucursal fields and passes a result code to
 * listarDatosProximaCita. The notification request fills idsNotificacionesProximas through
 * descartarExistentes, and mostrarBotonNotificacion shows the count and may start the bell
 * animation. The flags mostrado, notificacionesVistas and proximaCitaMostrada are kept across
 * recreation so that work already done is skipped, and onActivityResult handles what the profile,
 * appointment and notification screens send back, by request code.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Conexion.SolicitudesRemotas;

import Entidad.Cita;
import Entidad.Notificacion;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Usuario;

import Extras.Constantes;
import Extras.FechaForm;
import Extras.Utilidades;
import Extras.VolleyResponseListener;

import Modelo.DBHelper;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * La finalidad de esta vista es informar sobre la próxima cita agendada, el método que se
 * llama para refrescar la informacion de una cita siempre es ObtenerSigCitaTask. Se avisa sobre la
 * cita más reciente y en base a esta el usuario selecciona el siguiente paso.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer root, also used as the anchor view for the booking-limit Snackbar.
     */
    DrawerLayout drawer;
    /**
     * Shown in place of the bell button while the notification count request is pending.
     */
    ProgressBar progressBarNotifcaciones;
    /**
     * Taken from the "usuario" intent extra, and replaced by the stored logged-in user after a
     * profile edit returns RESULT_OK.
     */
    Usuario usuario;
    Context context;


    //Toolbar, Botones, views, etc
    TextView tvNombreUsuarioMenu, tvNombreUsuario, tvDireccionSucursal, tvFechaCita, tvHoraCita,
            tvSucursalCita, tvMensajeNoHayCitas;
    /**
     * vNuevaTerapia and vNuevaRecuperacion start booking, and btnInfoTerapia and
     * btnInfoRecuperacion open full-screen information dialogs.
     */
    Button btnMensajePerfil, btnNotificaciones, vNuevaTerapia, vNuevaRecuperacion,
            btnInfoTerapia, btnInfoRecuperacion;

    /**
     * btnVerProximaNota opens CiteActivity for proximaCita and is disabled whenever no appointment
     * is listed.
     */
    ImageButton btnCerrarMensajePerfil, btnVerProximaNota;
    /**
     * vContenedorProximaCita wraps the whole appointment card, and vContenedorInfoProximaCita
     * holds only the detail rows that are hidden when there is no appointment.
     */
    View vInfoPerfilIncompleto, vContenedorInfoProximaCita, vContenedorProximaCita;
    //Lista
    List<Integer> idsNotificacionesProximas = new ArrayList<>();
    /**
     * Kept as a field so the subtitle can be updated with the new name after a profile edit.
     */
    Toolbar toolbar;

    //Modelos
    Cita proximaCita = null;
    /**
     * Branch of proximaCita, looked up by the background task; when it is null the card shows
     * placeholder name and address text.
     */
    Sucursal sucursal = null;

    //Status
    boolean proximaCitaMostrada = false, registroNuevo = false,
            mostrado = false, notificacionesVistas = false, botonPulsado = false;

    //Conocer cuando se solicitan los cambios en un perfil
    final static int CLAVE_SOLICITUD_CAMBIOS_PERFIL = 1;

    //Conocer cuando ha editado una nota o visto las notificaciones
    final static int CODIGO_POSIBLES_CAMBIOS_PROX_CITA = 2, CODIGO_NOTIFICACIONES_VISTAS = 3;

    //TIEMPO SINCRONIZACION
    long ultimaSincronizacionManual = 0;


    /**
     * Steps run in this order: layout and drawer setup, the intent extras, view lookups,
     * listeners, then onboarding for new registrations. Data loading waits for onResume, so the
     * views must all be bound before it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Header at index 0 holds the user name shown inside the drawer.
        View header = navigationView.getHeaderView(0);

        //Obtener informacion previa
        context = getApplicationContext();
        // The caller must pass a Usuario under "usuario", because the subtitle below reads its
        // name with no null check.
        usuario = (Usuario) getIntent().getSerializableExtra("usuario");
        // Defaults to false; when true, OnBoardingActivity is started at the end of onCreate, on
        // top of this screen.
        registroNuevo = getIntent().getBooleanExtra("registroNuevo", false);

        toolbar.setSubtitle(usuario.nombre);

        //1.Obtener views contenidos vista
        btnMensajePerfil = findViewById(R.id.btn_llenar_perfil_incompleto);
        btnCerrarMensajePerfil = findViewById(R.id.btn_cerrar_info_perfil_incompleto);
        vInfoPerfilIncompleto = findViewById(R.id.contenedor_mensaje_perfil_incompleto);
        tvNombreUsuario = findViewById(R.id.tv_nombre_usuario);
        btnNotificaciones = findViewById(R.id.btn_notificaciones);
        progressBarNotifcaciones = findViewById(R.id.progressbar_notifications);

        vContenedorProximaCita = findViewById(R.id.v_contenedor_proxima_cita);
        vContenedorInfoProximaCita = findViewById(R.id.v_contenedor_info_proxima_cita);

        btnVerProximaNota = findViewById(R.id.btn_editar_ver_proxima_cita);
        tvMensajeNoHayCitas = findViewById(R.id.tv_no_hay_cita);
        tvFechaCita = findViewById(R.id.tv_fecha_cita);
        tvHoraCita = findViewById(R.id.tv_hora_cita);
        tvSucursalCita = findViewById(R.id.tv_sucursal_cita);
        tvDireccionSucursal = findViewById(R.id.tv_direccion_sucursal);

        tvNombreUsuarioMenu = header.findViewById(R.id.tv_nombre_usuario_menu);

        vNuevaTerapia = findViewById(R.id.btn_abrir_opciones_terapia);
        vNuevaRecuperacion = findViewById(R.id.btn_abrir_opciones_recuperacion);

        btnInfoTerapia = findViewById(R.id.btn_mas_info_terapia);
        btnInfoRecuperacion = findViewById(R.id.btn_mas_info_recuperacion);


        //2.Asignar valores
        if (usuario != null) {
            // Placeholder text until mostrarBotonNotificacion replaces it with the result of the
            // notification check.
            tvNombreUsuario.setText("Verificando notificaciones ...!");
            tvNombreUsuarioMenu.setText(Utilidades.Capitalize(usuario.nombre));
        }



        //3. Asignar listeners
        btnMensajePerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iniciarVistaPerfil();
            }
        });

        btnCerrarMensajePerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animacionMensajePerfilIncompleto(false);
            }
        });

        btnInfoTerapia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarDialogoInfoTerapia();
            }
        });

        btnInfoRecuperacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarDialogoInfoRecuperacion();
            }
        });

        btnNotificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting this flag ends the loop in iniciarAnimacionBtn on its next tick, so
                // tapping the bell stops the blinking.
                botonPulsado = true;
               // A non-empty list means descartarExistentes found ids not yet stored locally, so
               // those ids are sent to EmergentNotificationActivity as an ArrayList extra.
               if(idsNotificacionesProximas.size() > 0 ){
                   ArrayList<Integer> idsNots = new ArrayList<>(idsNotificacionesProximas);
                   Intent intent = new Intent(HomeActivity.this, EmergentNotificationActivity.class);
                   intent.putIntegerArrayListExtra("listaIds", idsNots);

                   // A RESULT_OK comes back under CODIGO_NOTIFICACIONES_VISTAS, and
                   // onActivityResult then clears the list and resets the counter text.
                   startActivityForResult(intent, CODIGO_NOTIFICACIONES_VISTAS);
               } else {
                   // Index 0 repeats the server check and index 1 opens the notification history;
                   // the callback below branches on that index.
                   String[] opciones  = {"Verificar existencia de nuevas notificaciones", "Ver notificaciones previas"};
                   Utilidades.mostrarDialogoListaOpciones("Opciones", opciones, true, "Cerrar",
                           HomeActivity.this, new DialogMessageListener() {
                               @Override
                               public void onPositiveButton(int itemSeleccionado) {
                                   if (itemSeleccionado == 0){
                                       // The flag must be cleared first, because
                                       // mostrarAnimacionNotificaciones sends no request while
                                       // notificacionesVistas is true.
                                       notificacionesVistas = false;
                                       mostrarInfoNotificaciones();
                                   } else {
                                       abrirIntentNotificaciones();
                                   }
                               }

                               @Override
                               public void onNegativeButton() {

                               }
                           });

               }
            }
        });

        vNuevaTerapia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts today's appointments in the local database before the service picker
                // opens; the recovery button below uses the same check.
                if (aunPuedeAgendar()){
                    abrirDialogoSeleccionServicio();
                } else {
                    Snackbar.make(drawer, "No puedes agendar más de 3 citas por día", Snackbar.LENGTH_LONG).show();
                }

            }
        });

        vNuevaRecuperacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aunPuedeAgendar()){
                    abrirDialogoSeleccionRecuperacion();
                } else {
                    Snackbar.make(drawer, "No puedes agendar más de 3 citas por día", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        btnVerProximaNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // proximaCita is null when the task found no appointment; the button is also
                // disabled in that case by listarDatosProximaCita.
                if (proximaCita != null) {
                    Intent intent = new Intent(HomeActivity.this, CiteActivity.class);
                    intent.putExtra("cita", proximaCita);
                    intent.putExtra("nuevo", false);
                    // CiteActivity may return an edited or removed appointment, which
                    // onActivityResult writes back into proximaCita.
                    startActivityForResult(intent, CODIGO_POSIBLES_CAMBIOS_PROX_CITA);
                }
            }
        });

        if (registroNuevo){
            Intent intent = new Intent(this, OnBoardingActivity.class);
            startActivity(intent);
        }

        Footer footer = new Footer(this);
        footer.agregarListeners();
    }

    /**
     * Only these three flags are saved. After recreation they keep the one-time profile check, the
     * notification request and the appointment load from running again.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("mostrado", mostrado);
        bundle.putBoolean("notificaciones", notificacionesVistas);
        bundle.putBoolean("proximaCitaMostrada", proximaCitaMostrada);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        mostrado = bundle.getBoolean("mostrado");
        notificacionesVistas = bundle.getBoolean("notificaciones");
        proximaCitaMostrada = bundle.getBoolean("proximaCitaMostrada");
    }

    /**
     * Triggers a sync only when Utilidades reports the local data as outdated, and even then only
     * under the throttle in intentarSincronizacion. Both refreshes below are guarded by flags, so
     * a plain resume after a first successful load repeats neither.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(Utilidades.seDebeActualizarDB(context)){
            intentarSincronizacion();
        }

        mostrarProximaCita();
        mostrarInfoNotificaciones();
    }

    /**
     * Entry point used by onResume and by the "check again" option; any flag reset has to happen
     * before the call.
     */
    private void  mostrarInfoNotificaciones(){
        mostrarAnimacionNotificaciones();
    }

    /**
     * The first focus gain per instance checks the profile and, for a temporary password, shows
     * the expiry dialog. mostrado is set before the checks, so they never run twice, and it is
     * also restored from the saved state.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!mostrado){
            mostrado = true;
            if(usuario!= null) {
                verificarPerfilIncompleto();
                if (usuario.esContrasenaTemporal){
                    mostrarDialogoMensajeTemporal();
                }
            }
        }
    }

    /**
     * Swaps the button for the progress bar and asks the server for the user's notification total;
     * both callbacks end in mostrarBotonNotificacion.
     */
    private void mostrarAnimacionNotificaciones(){

        if(!notificacionesVistas){
            progressBarNotifcaciones.setVisibility(View.VISIBLE);
            btnNotificaciones.setVisibility(View.INVISIBLE);

            SolicitudesRemotas.obtenerTotalNotificacionesGenerales(usuario.id,
                    getApplicationContext(),new VolleyResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Stays 0 when "estado" is false or parsing throws, so a bad response
                            // shows as no new notifications.
                            int tnot = 0;
                            try {
                                if (response.getBoolean("estado")){
                                    JSONObject extra = response.getJSONObject("extra");
                                    tnot = extra.getInt("total_notificaciones");
                                    if (tnot > 0) {
                                        JSONArray ids_notificaciones = extra.getJSONArray("ids_notificaciones");
                                        // The server total is replaced by the number of ids not
                                        // already stored locally with the same update date.
                                        tnot = descartarExistentes(ids_notificaciones);
                                    }
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                            mostrarBotonNotificacion(tnot);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            error.printStackTrace();
                            mostrarBotonNotificacion(0);
                        }
                    });

        }
    }

    /**
     * Marks the check as done on both the success and the error path, so later resumes do not
     * query again until the flag is cleared.
     */
    private void mostrarBotonNotificacion(int totalNotificaciones){
        Log.d("notifica", totalNotificaciones + " total notificaciones encontradas ############");
        notificacionesVistas = true;
        String s =  totalNotificaciones > 0 ? "Tienes nuevas notificaciones" : "Sin nuevas notificaciones";
        tvNombreUsuario.setText(s);
        // The count is shown as the button text, for example "2"; after the notification screen
        // returns it becomes "+0".
        btnNotificaciones.setText("" + (totalNotificaciones));
        progressBarNotifcaciones.setVisibility(View.INVISIBLE);
        btnNotificaciones.setVisibility(View.VISIBLE);
        if (totalNotificaciones > 0) {
            // Blinks the bell for up to 10 seconds only when there is something new.
            iniciarAnimacionBtn(10);
        }
    }

    /**
     * Each tick sleeps 500 ms, then posts one icon change. With totalSegundos 10 that gives up to
     * 20 ticks, alternating drawable1 and drawable2 starting with drawable1.
     */
    private void iniciarAnimacionBtn(final int totalSegundos){
        final Drawable drawable1 = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_notifications_white_24dp);
        final Drawable drawable2 = ContextCompat.getDrawable(getBaseContext(), R.drawable.ic_notifications_active_white_24dp);
        // Sleeping happens off the UI thread, and every view change is posted back with
        // runOnUiThread. A tap on the bell stops this run only.
        botonPulsado = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int tiempo  = 0;
                    boolean campanaNormal = true;
                    // Stops on a tap, or when tiempo reaches totalSegundos * 1000; for 10 seconds
                    // that is after tiempo reaches 10000.
                    while(!botonPulsado && tiempo < (totalSegundos * 1000)){
                    Thread.sleep(500);
                    if (campanaNormal){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnNotificaciones.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null,null);
                            }
                        });
                    } else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnNotificaciones.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null,null);
                            }
                        });
                    }
                    // Each tick flips campanaNormal to alternate the two bell icons.
                    campanaNormal = !campanaNormal;
                    tiempo += 500;
                }

                    // Runs after the loop ends, by tap or by timeout, so the bell always finishes
                    // on the normal icon.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnNotificaciones.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null,null);
                        }
                    });

                finalize();
                    Thread.interrupted();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                catch (Throwable throwable){
                    throwable.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * The profile counts as incomplete when telefono or ocupacion is empty or edad is 0. telefono
     * and ocupacion must be non-null, since equals is called on them.
     */
    private void verificarPerfilIncompleto() {
        if (usuario.telefono.equals("") || usuario.ocupacion.equals("") || usuario.edad == 0) {
            //Mostrar view emergente perfil incompleto
            animacionMensajePerfilIncompleto(true);
        } else {
            vInfoPerfilIncompleto.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the banner at once; false slides it up by its own height and sets it GONE only
     * when the animation ends.
     */
    private void animacionMensajePerfilIncompleto(boolean esEntrada) {
        if (esEntrada) {
            vInfoPerfilIncompleto.setVisibility(View.VISIBLE);
        } else {
            vInfoPerfilIncompleto.setVisibility(View.VISIBLE);
            vInfoPerfilIncompleto.animate()
                    .translationY(-vInfoPerfilIncompleto.getHeight())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE removes the banner from the layout after the slide, so it no
                            // longer takes space.
                            vInfoPerfilIncompleto.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    }

    /**
     * An open drawer is closed first; otherwise the task goes to the background instead of
     * finishing, so this screen stays alive under its state flags.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and handled by onBackPressed. Other keys go to the default
        // handling.
        boolean consumido = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                consumido = super.onKeyDown(keyCode, event);
                break;
        }

        return consumido;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Ends the session through Utilidades, then starts StartActivity with NEW_TASK and
        // CLEAR_TASK, so this activity is removed from the back stack.
        if (id == R.id.nav_terminar_sesion) {
            Utilidades.terminarSesionUsuario(getBaseContext());
            Intent intent = new Intent(this, StartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);

        } else if (id == R.id.nav_perfil) {
            iniciarVistaPerfil();
        } else if (id == R.id.nav_terapeutas) {
            Intent intent = new Intent(this, TeamFisiomerActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_sucursales) {
            Intent intent = new Intent(this, AllClinicsActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_servicios) {
            Intent intent = new Intent(this, AllServicesActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_agenda_completa) {
            // Cleared so the next onResume reloads the appointment from the database after the
            // full diary may have changed it.
            proximaCitaMostrada = false;
            Intent intent = new Intent(this, ClinicDiaryActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(this, ShareAppActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_diasinhabiles) {
            Intent intent = new Intent(this, InhabilDaysActivity.class);
            startActivity(intent);

        } else if (id == R.id.nav_notificaciones) {
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);

        } else {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }

        // Every item is reported as handled, including the fallback branch that only closes the
        // drawer.
        return true;
    }

    private void iniciarVistaPerfil(){
        Intent intent = new Intent(this, PerfilActivity.class);
        // A RESULT_OK reloads the logged-in user and refreshes the names shown in
        // onActivityResult.
        startActivityForResult(intent, CLAVE_SOLICITUD_CAMBIOS_PERFIL);
    }

    private void abrirDialogoSeleccionServicio(){
        abrirDialogoServicio("terapia");
    }

    public void abrirDialogoSeleccionRecuperacion(){
        abrirDialogoServicio("recuperacion");
    }

    /**
     * Reads the services of one category from the local database and shows their capitalized
     * names. The chosen index maps back into the same list, which is passed with the category to
     * SelectClinicActivity. With no services, a dialog offers a sync instead.
     */
    private void abrirDialogoServicio(final String categoria){
        DBHelper db = new DBHelper(context);
        final List<Servicio> servicios = db.obtenerServiciosPorCategoria(categoria);

        // The total across all categories is only logged; it does not affect which dialog is
        // shown.
        int totalServs = db.obtenerConteoServicios();
        db.close();
        Log.d("agenda", "total servicios " + categoria + ": " + totalServs);
        if (servicios.size() > 0){
            String[] nombresServicios = new String[servicios.size()];
            for (int i = 0; i < servicios.size(); i++){
                nombresServicios[i] = Utilidades.Capitalize(servicios.get(i).nombre);
            }

            Utilidades.mostrarDialogoListaOpciones("Seleccionar un servicio", nombresServicios,
                    true, "Cancelar", HomeActivity.this, new DialogMessageListener() {
                        @Override
                        public void onPositiveButton(int opcionSeleccionada) {
                            // Names were built in list order, so the dialog index points to the
                            // matching Servicio.
                            Servicio servicioSeleccionado = servicios.get(opcionSeleccionada);
                            Intent intent = new Intent(HomeActivity.this, SelectClinicActivity.class);
                            intent.putExtra("categoria", categoria);
                            intent.putExtra("servicio", servicioSeleccionado);
                            startActivity(intent);
                            //Animacion
                            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_out_left);
                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });

        } else {
            Utilidades.mostrarDialogoMensajeSimple("Información",
                    "No existen servicios disponibles en la categoría "+
                                    (categoria.equals("terapia") ? "Terapia" : "Recuperación") +
                            ".\nEs probable que este problema se resuelva actualizando los horarios e información en general de Fisiomer",
                    true, "Actualizar ahora", HomeActivity.this, new DialogMessageListener() {
                        @Override
                        public void onPositiveButton(int opcionSeleccionada) {
                           // Calls the sync directly, without the five-minute limit that
                           // intentarSincronizacion applies.
                           SolicitudesRemotas.sincronizacionAutomatica(context);
                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean consumido;
        int id = item.getItemId();

        // The action-bar sync goes through the same throttle as the automatic check in onResume.
        if (id == R.id.action_sincronizacion_manual){
            intentarSincronizacion();
            consumido = true;
        } else {
            consumido = super.onOptionsItemSelected(item);
        }

        return consumido;
    }

    /**
     * Syncs only when no sync has run yet in this instance, or when more than 5 whole minutes have
     * passed since the last one. The conversion truncates, so a gap of 5 min 59 s gives 5 and is
     * skipped, while 6 min gives 6 and runs. Math.abs makes a clock moved backwards count as
     * elapsed time.
     */
    private void intentarSincronizacion(){
        long tiempoA = System.currentTimeMillis();
        if(ultimaSincronizacionManual == 0 ||
                TimeUnit.MINUTES.convert(Math.abs(tiempoA - ultimaSincronizacionManual), TimeUnit.MILLISECONDS) > 5){
            Toast.makeText(context, "Sincronización manual en proceso..", Toast.LENGTH_SHORT).show();
            ultimaSincronizacionManual = tiempoA;
            SolicitudesRemotas.sincronizacionAutomatica(getApplicationContext());
        }
    }

    /**
     * Handles the three request codes only on RESULT_OK; cancelled results and unknown codes
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == CLAVE_SOLICITUD_CAMBIOS_PERFIL && resultCode == RESULT_OK){
            Toast.makeText(context,"Cambios guardados", Toast.LENGTH_SHORT).show();
            // Reloads the user from stored session data, so the drawer name and subtitle match
            // what PerfilActivity saved.
            usuario = Utilidades.obtenerUsuarioLogeado(context);
            tvNombreUsuarioMenu.setText(Utilidades.Capitalize(usuario.nombre));
            toolbar.setSubtitle(usuario.nombre);
        }
        else if(requestCode == CODIGO_POSIBLES_CAMBIOS_PROX_CITA && resultCode == RESULT_OK){
            // data must be non-null with RESULT_OK. A null "cita" is shown as no appointment, and
            // sucursal keeps the value from the last task run.
            proximaCita = (Cita) data.getSerializableExtra("cita");
            listarDatosProximaCita(proximaCita != null,null);
        }
        else if(requestCode == CODIGO_NOTIFICACIONES_VISTAS && resultCode == RESULT_OK){
            // Cleared so the next bell tap opens the options dialog instead of the same
            // notifications again.
            btnNotificaciones.setText("+0");
            idsNotificacionesProximas.clear();
        }
    }

    /**
     * Loads when nothing has been shown yet, or when Utilidades reports that the last appointment
     * must be reloaded.
     */
    private void mostrarProximaCita(){
        //Mostrar proxima cita
        if(!proximaCitaMostrada || Utilidades.seDebeRecargarUltimaCita(context)) {
            //Obtener proxima cita
            ObtenerSigCitaTask obtenerSigCitaTask = new ObtenerSigCitaTask();
            // The user id becomes params[0] in doInBackground.
            obtenerSigCitaTask.execute(usuario.id);

        }
    }

    /**
     * Este metodo se llama desde ObtenerSigCitaTask cuando se haya terminado de obtener la informacion de una cita
     * @param result true si se obtuvo la proxima cita
     * @param error mensaje de error a mostrar, o null
     */
    private void listarDatosProximaCita(boolean result, String error){
        // Set even on error or when there is no appointment, so later resumes do not retry unless
        // the flag is cleared or a reload is requested.
        proximaCitaMostrada = true;
        if (result && proximaCita != null) {

            // Date of the appointment, used both for the text and for the check against the
            // current time.
            Calendar c = proximaCita.getFechaCita();

            String nombreSucursal = sucursal != null ? sucursal.nombre : "Sucursal";
            String direccionSuc = sucursal != null ? sucursal.direccion : "Dirección desconocida";

            String dia = FechaForm.getDayStringInformal(c);
            //Indicar si la fecha de la cita ya vencio
                String s = c.getTimeInMillis() < System.currentTimeMillis() ?
                    ", La fecha ha vencido" : "";
            // For example, an appointment one hour in the past gets ", La fecha ha vencido"
            // appended after the formatted date.
            tvFechaCita.setText(dia + " " + FechaForm.parsearFechaCompletaForma(c) + s);
            tvHoraCita.setText(FechaForm.horaFormal12(proximaCita.getHoraCita(), true));
            tvSucursalCita.setText(Utilidades.Capitalize(nombreSucursal));
            tvDireccionSucursal.setText(direccionSuc);

            // The appointment supplies a color resource id that depends on its state, and it is
            // resolved here for the date text.
            int color = proximaCita.obtenerColorEstado();
            tvFechaCita.setTextColor(ContextCompat.getColor(context, color));

            tvMensajeNoHayCitas.setVisibility(View.GONE);
            tvFechaCita.setVisibility(View.VISIBLE);
            tvHoraCita.setVisibility(View.VISIBLE);
            tvSucursalCita.setVisibility(View.VISIBLE);
            tvDireccionSucursal.setVisibility(View.VISIBLE);

            vContenedorInfoProximaCita.setVisibility(View.VISIBLE);
            vContenedorProximaCita.setVisibility(View.VISIBLE);

            btnVerProximaNota.setEnabled(true);

        } else {
            //Error o no hay citas
            if (error != null){
                // An error hides the whole card and shows a Toast. With no error and no
                // appointment, the card stays visible with only the "no appointment" message.
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                vContenedorProximaCita.setVisibility(View.GONE);
            } else {
                vContenedorProximaCita.setVisibility(View.VISIBLE);
                vContenedorInfoProximaCita.setVisibility(View.GONE);
                tvMensajeNoHayCitas.setVisibility(View.VISIBLE);
            }

            // Disabled in both failure cases, so the edit button cannot open CiteActivity without
            // an appointment.
            btnVerProximaNota.setEnabled(false);

        }
    }

    /**
     * Task para obtener lo datos de la siguiente cita desde la bd local al entrar a esta vista
     */
    public class ObtenerSigCitaTask  extends AsyncTask<Integer, Void, Integer> {

        /**
         * Runs on a worker thread and writes the outer proximaCita and sucursal fields, which
         * onPostExecute then reads on the UI thread through listarDatosProximaCita. Any exception
         * gives code 1, a null appointment gives 2, and 0 means found.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            Integer idUsuario = params[0];
            Integer result = 0;

            try {
                DBHelper db = new DBHelper(context);
                proximaCita = db.obtenerProximaCita(idUsuario);
                db.close();

                if (proximaCita == null) {
                    result = 2;

                } else {
                    // The branch is looked up only when an appointment exists; otherwise sucursal
                    // keeps its previous value.
                    sucursal = db.obtenerSucursal(proximaCita.sucursal);
                }
                db.close();

            } catch (Exception ex) {
                result = 1;
                ex.printStackTrace();
            }
            return result;
        }
       //0.Todo ok
       //1.Error
       //2.No hay citas

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Each code maps to one call to listarDatosProximaCita; any other value would leave
            // the card unchanged.
            switch (integer){
                case 0:
                    Log.d(HomeActivity.class.getName(), "########## -> Proxima cita ok");
                    listarDatosProximaCita(true,null);
                    break;
                case 1:
                    listarDatosProximaCita(false,"Ocurrió un error al intentar obtener la próxima cita");
                    break;
                case 2:
                    Log.d(HomeActivity.class.getName(), "########## -> Proxima cita NO ok");
                    listarDatosProximaCita(false,null);
                    break;
            }
        }
    }

    /**
     * Converts the server-format expiry date into display text. "Actualizar ahora" opens
     * PerfilActivity without a request code, so the user is not reloaded when it returns.
     */
    private void mostrarDialogoMensajeTemporal(){
        String mensaje = "La contraseña ha sido reiniciada. Esta nueva contraseña expirará en " +
                FechaForm.parsearFechaHoraFormal(FechaForm.convertirACalendarDeServidor(usuario.fechaExpiracionContrasena)) +
                ". Actualiza tu contraseña para que no tenga una fecha de expiración";
                Utilidades.mostrarDialogoMensaje("Información", mensaje,false, "Actualizar ahora",
                        "Omitir", this, new DialogMessageListener() {
            @Override
            public void onPositiveButton(int opcionSeleccionada) {
                Intent intent = new Intent(HomeActivity.this, PerfilActivity.class);
                startActivity(intent);
            }
            @Override
            public void onNegativeButton() { }
        });
    }



    /**
     * Clears the list, then adds every server id that is missing from the local map or whose
     * stored fechaActualizado differs from "f", ignoring case. For example, server ids 4 with "a"
     * and 7 with "b", with only 4 stored locally with "a", leave [7] and return 1. If parsing
     * throws partway, the ids added so far are kept and counted.
     */
    private int descartarExistentes(JSONArray ids){
        idsNotificacionesProximas.clear();
        DBHelper db = new DBHelper(context);
        try {
            Map<Integer, Notificacion> notificationMap = db.obtenerTodasNotificaciones();
            Log.d("total notificaciones", notificationMap.size() + " existentes");

            for (int i = 0; i < ids.length(); i++){
                JSONObject ob = ids.getJSONObject(i);
                Integer id = ob.getInt("id");
                String f = ob.getString("f");

                Notificacion not = notificationMap.get(id);

                if (not == null) {
                    idsNotificacionesProximas.add(id);

                } else if(!not.fechaActualizado.equalsIgnoreCase(f)) {
                    idsNotificacionesProximas.add(id);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        db.close();
        return idsNotificacionesProximas.size();
    }

    private void abrirIntentNotificaciones(){
        Intent intent = new Intent(this, NotificationActivity.class);
        startActivity(intent);
    }

    /**
     * Compares today's appointment count in the local database with Constantes.MAX_CITAS_POR_DIA;
     * reaching that count blocks booking.
     */
    private boolean aunPuedeAgendar(){
        DBHelper db = new DBHelper(context);
        int totalCitasHoy = db.obtenerCitasAgendadasHoy(usuario.id);
        db.close();

        return totalCitasHoy < Constantes.MAX_CITAS_POR_DIA;
    }

    private void mostrarDialogoInfoTerapia(){
        abrirDialogo(R.layout.dialog_info_terapia);
    }

    private void mostrarDialogoInfoRecuperacion(){
        abrirDialogo(R.layout.dialogo_info_recuperacion);
    }

    /**
     * The given layout must contain btn_cerrar_dialogo, since the close listener is attached to it
     * without a null check.
     */
    private void abrirDialogo(int resourceLayout){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(resourceLayout);
        Utilidades.maximizarDialogo(dialog);

        Button btnCerrar = dialog.findViewById(R.id.btn_cerrar_dialogo);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


}
