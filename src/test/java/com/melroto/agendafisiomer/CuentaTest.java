/*
 * Robolectric tests of the account screens: login by email or by username, rejected credentials, a
 * session already stored at start, login with the server off, registration followed by the
 * introduction pages, password recovery, profile editing, logout and a profile save the server
 * refuses. Each test drives the real activities by finding views, typing text and clicking. It
 * then checks the outcome in up to three places: the session read through Utilidades, the local
 * database through DBHelper, and the server's tables read through Clinica.SERVIDOR. servidor runs
 * Clinica.reiniciar before every test, and several tests change server rows through SERVIDOR.tabla
 * to steer what the app receives next.
 */
package com.melroto.agendafisiomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import Entidad.Usuario;
import Extras.Utilidades;
import Modelo.DBHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {
    /**
     * The application context is the one the activities use, so Utilidades and DBHelper opened
     * with it see the same stored session and the same database the screens wrote.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so every test begins from the state Clinica.reiniciar sets up,
     * whatever an earlier test logged in, registered or changed on the server.
     */
    @Before
    public void servidor() throws Exception {
        Clinica.reiniciar();
    }

    /**
     * Reads a view's text as a String; the cast throws ClassCastException if the id is not a
     * TextView or subclass.
     */
    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /**
     * Replies from the server arrive after the click returns, so this passes Clinica.esperar a
     * condition that the most recent AlertDialog exists and is showing, and then returns that
     * dialog.
     */
    private static AlertDialog dialogo() {
        Clinica.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void iniciarSesionPorCorreoOUsuarioGuardaLaSesionYSincroniza() {
        // The drawer header shows the logged-in user's name, and the stored session holds the same
        // email the test typed.
        HomeActivity home = Clinica.iniciarSesion();
        assertEquals("Ana López", texto(home, R.id.tv_nombre_usuario_menu).trim());
        assertEquals(Clinica.CORREO, Utilidades.obtenerUsuarioLogeado(app).correo);
        // The catalog arrives after login, so the sync is run before any local count is read.
        Clinica.ejecutarSync();
        DBHelper db = new DBHelper(app);
        // There are six counts, one for each of the six tables that the server's sync.php reply
        // copies, and their values follow the rows in the server's data.
        assertEquals(5, db.obtenerConteoServicios());
        assertEquals(3, db.obtenerConteoSucursales());
        assertEquals(4, db.obtenerConteoTerapeutas());
        assertEquals(5, db.obtenerConteoHorarioTerapeutas());
        assertEquals(5, db.obtenerConteoHorariosServicio());
        assertEquals(3, db.obtenerConteoDiaInhabil());
        db.close();

        // Logging out first makes the second login go through StartActivity again. "analopez" is
        // the username: the server's iniciarSesion accepts an exact match on usuario as well as a
        // case-insensitive match on correo.
        Utilidades.terminarSesionUsuario(app);
        HomeActivity porUsuario = Clinica.abrir(Clinica.escribirCredenciales("analopez", Clinica.CONTRASENA), HomeActivity.class);
        assertEquals("Ana López", porUsuario.getSupportActionBar().getSubtitle().toString().trim());
    }

    @Test
    public void credencialesNoValidasNoEntran() {
        // These are format checks only. The first value is neither a valid email nor a valid
        // username. The second password has 5 characters, under the minimum of 8 named in the
        // message.
        StartActivity start = Clinica.escribirCredenciales("no es correo", Clinica.CONTRASENA);
        assertEquals("Correo o usuario no válido", ((EditText) start.findViewById(R.id.txt_correo_paciente_login)).getError().toString());
        start = Clinica.escribirCredenciales(Clinica.CORREO, "corta");
        assertEquals("Contraseña no válida. Mínimo 8 caracteres", ((EditText) start.findViewById(R.id.txt_contrasena_paciente_login)).getError().toString());

        // A well-formed but wrong password reaches the server, whose iniciarSesion answers fallo
        // with exactly this message. The app shows it under its own title "Incorrecto", stores no
        // session and keeps the login form visible.
        start = Clinica.escribirCredenciales(Clinica.CORREO, "otraClave99");
        AlertDialog d = dialogo();
        assertEquals("Incorrecto", shadowOf(d).getTitle().toString());
        assertEquals("Correo, usuario o contraseña incorrectos", shadowOf(d).getMessage().toString());
        assertNull(Utilidades.obtenerUsuarioLogeado(app));
        assertEquals(View.VISIBLE, start.findViewById(R.id.vContFormLogin).getVisibility());
    }

    @Test
    public void sesionGuardadaSincronizaAlIniciarYDesdeElMenu() throws Exception {
        // Turns the first server user row into a Usuario through its JSON text and stores it as
        // the session, so StartActivity starts as if a previous login had saved it.
        Usuario ana = Usuario.parsearJSON(new JSONObject(Clinica.SERVIDOR.tabla("usuarios").get(0).toString()));
        Utilidades.asignarUsuarioLogeado(ana, app);
        // With a session present, StartActivity runs the sync and moves on to HomeActivity with no
        // login form.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        Clinica.ejecutarSync();
        HomeActivity home = Clinica.abrir(start, HomeActivity.class);
        DBHelper db = new DBHelper(app);
        assertEquals(5, db.obtenerConteoServicios());
        // The sync also downloads images into Utilidades.storageDir. File.length is 0 for a
        // missing file, so a length above 0 shows each file was written.
        assertTrue(new File(Utilidades.storageDir(), "terapeuta2.png").length() > 0);
        assertTrue(new File(Utilidades.storageDir(), "sucursal3.png").length() > 0);

        // Removes the fifth of the five servicios rows on the server. The manual sync from the
        // menu then takes the local count from 5 to 4, so a sync also drops rows the server no
        // longer returns.
        Clinica.SERVIDOR.tabla("servicios").remove(4);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_sincronizacion_manual));
        Clinica.ejecutarSync();
        assertEquals(4, db.obtenerConteoServicios());
        db.close();
    }

    @Test
    public void sinServidorEntraConLaCopiaLocalYGuardaLaSesion() throws Exception {
        // This first login, made while the server is up, leaves the local copy that the offline
        // logins below are checked against.
        Clinica.iniciarSesion();
        Utilidades.terminarSesionUsuario(app);
        Clinica.apagar();

        // With the server off, a wrong password is refused locally by a toast instead of the
        // server's dialog, and no session is saved.
        Clinica.escribirCredenciales(Clinica.CORREO, "otraClave99");
        Clinica.esperar(() -> "Credenciales incorrectas".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Utilidades.obtenerUsuarioLogeado(app));

        // The right password still logs in offline, and the profile screen shows the email from
        // the saved session.
        HomeActivity home = Clinica.abrir(Clinica.escribirCredenciales(Clinica.CORREO, Clinica.CONTRASENA), HomeActivity.class);
        assertEquals(Clinica.CORREO, Utilidades.obtenerUsuarioLogeado(app).correo);
        Clinica.menu(home, R.id.nav_perfil);
        PerfilActivity perfil = Clinica.abrir(home, PerfilActivity.class);
        assertEquals(Clinica.CORREO, texto(perfil, R.id.txt_correo_paciente));
    }

    @Test
    public void registroValidaCreaAlPacienteSincronizaYMuestraLaIntroduccion() {
        // Registration is reached from the start screen's button and opens RegistroActivity.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.btnAbrirFormularioRegistro).performClick();
        RegistroActivity registro = Clinica.abrir(start, RegistroActivity.class);
        View registrar = registro.findViewById(R.id.btnRegistrar);

        // Each click below fixes one more field, so the assertions follow the order in which the
        // form is checked. The order is name, then gender (reported by a toast rather than a field
        // error), email, password length, and finally the repeated password.
        registrar.performClick();
        assertEquals("Nombre no válido", ((EditText) registro.findViewById(R.id.txtNombreUsuario)).getError().toString());
        escribir(registro, R.id.txtNombreUsuario, "Pedro Gómez");
        registrar.performClick();
        assertEquals("Selecciona tu genero", ShadowToast.getTextOfLatestToast());
        ((RadioButton) registro.findViewById(R.id.radioHombre)).setChecked(true);
        escribir(registro, R.id.txtCorreoUsuario, "pedro@");
        registrar.performClick();
        assertEquals("Correo no válido", ((EditText) registro.findViewById(R.id.txtCorreoUsuario)).getError().toString());
        escribir(registro, R.id.txtCorreoUsuario, Clinica.CORREO);
        escribir(registro, R.id.txtContrasenia, "corta");
        registrar.performClick();
        assertEquals("Contraseña no válida, mínimo 8 caracteres", ((EditText) registro.findViewById(R.id.txtContrasenia)).getError().toString());
        escribir(registro, R.id.txtContrasenia, "pedro2026");
        escribir(registro, R.id.txtRepetirContrasenia, "pedro2027");
        registrar.performClick();
        assertEquals("Las contraseñas no coinciden", ((EditText) registro.findViewById(R.id.txtRepetirContrasenia)).getError().toString());

        // With every field valid, the request reaches the server using the seeded user's email.
        // registrar answers with its duplicate message, which the app shows after an "Error: "
        // prefix, and the negative button closes the dialog so the form can be edited again.
        escribir(registro, R.id.txtRepetirContrasenia, "pedro2026");
        registrar.performClick();
        AlertDialog d = dialogo();
        assertEquals("Error: El correo ana@paciente.example ya está registrado", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A new email succeeds. The server's user table grows from its 1 seeded row to 2, the
        // session switches to the new patient, and the catalog syncs with the same 5 services.
        escribir(registro, R.id.txtCorreoUsuario, "pedro@paciente.example");
        registrar.performClick();
        Clinica.ejecutarSync();
        HomeActivity home = Clinica.abrir(registro, HomeActivity.class);
        assertEquals("pedro@paciente.example", Utilidades.obtenerUsuarioLogeado(app).correo);
        assertEquals(2, Clinica.SERVIDOR.tabla("usuarios").size());
        DBHelper db = new DBHelper(app);
        assertEquals(5, db.obtenerConteoServicios());
        db.close();

        // After registration, HomeActivity opens OnBoardingActivity. The pager has 8 pages: seven
        // clicks of btn_siguiente move to items 1 through 7, and the eighth click, made on the
        // last page, finishes the activity instead of moving.
        OnBoardingActivity intro = Clinica.abrir(home, OnBoardingActivity.class);
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(8, pager.getAdapter().getCount());
        for (int i = 1; i < 8; i++) {
            intro.findViewById(R.id.btn_siguiente).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        assertFalse(intro.isFinishing());
        intro.findViewById(R.id.btn_siguiente).performClick();
        assertTrue(intro.isFinishing());

        // A second introduction finishes at once from its first page when btn_omitir is pressed.
        OnBoardingActivity otra = Robolectric.setupActivity(OnBoardingActivity.class);
        otra.findViewById(R.id.btn_omitir).performClick();
        assertTrue(otra.isFinishing());
    }

    @Test
    public void recuperarContrasenaDaUnaTemporalQueExpira() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(R.id.btnAbrirFormularioRecuperacionContrasenia).performClick();
        RecuperarContraseniaActivity recuperar = Clinica.abrir(start, RecuperarContraseniaActivity.class);
        // Recovery accepts only an email, so a username-like value that the login form would
        // accept gets the "Correo no válido" error here.
        escribir(recuperar, R.id.txtCorreoRecuperacionContrasenia, "ana.paciente");
        recuperar.findViewById(R.id.btnRecuperarContrasenia).performClick();
        assertEquals("Correo no válido", ((EditText) recuperar.findViewById(R.id.txtCorreoRecuperacionContrasenia)).getError().toString());

        escribir(recuperar, R.id.txtCorreoRecuperacionContrasenia, Clinica.CORREO);
        recuperar.findViewById(R.id.btnRecuperarContrasenia).performClick();
        assertEquals("Mensaje", shadowOf(dialogo()).getTitle().toString());
        // The server's recuperar records the mail text in correos. The regex keeps the token after
        // "temporal es: ": (?s) lets .* cross the newlines, and \S+ stops at the newline before
        // the expiry line.
        String correo = Clinica.SERVIDOR.correos.get(0);
        String temporal = correo.replaceAll("(?s).*temporal es: (\\S+).*", "$1");

        // Logging in with the temporary password opens a dialog giving the time left until the
        // expiry, which the server set 5 days ahead. The profile then shows the remaining time and
        // opens with the change-password box already checked.
        HomeActivity home = Clinica.abrir(Clinica.escribirCredenciales(Clinica.CORREO, temporal), HomeActivity.class);
        AlertDialog aviso = dialogo();
        assertTrue(shadowOf(aviso).getMessage().toString().startsWith("La contraseña ha sido reiniciada. Esta nueva contraseña expirará en "));
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PerfilActivity perfil = Clinica.abrir(home, PerfilActivity.class);
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.tv_restante_contrasena_temporal).getVisibility());
        assertTrue(texto(perfil, R.id.tv_restante_contrasena_temporal).startsWith("La contraseña expirará en "));
        assertTrue(((CheckBox) perfil.findViewById(R.id.checkbox_cambiar_contrasena)).isChecked());
    }

    @Test
    public void perfilValidaGuardaEnServidorBaseYSesion() {
        HomeActivity home = Clinica.iniciarSesion();
        // The seeded user's profile is incomplete on first login, so home shows the banner whose
        // button opens PerfilActivity.
        assertEquals(View.VISIBLE, home.findViewById(R.id.contenedor_mensaje_perfil_incompleto).getVisibility());
        home.findViewById(R.id.btn_llenar_perfil_incompleto).performClick();
        PerfilActivity perfil = Clinica.abrir(home, PerfilActivity.class);
        View guardar = perfil.findViewById(R.id.btn_guardar_cambios_perfil_paciente);

        // Two invalid fields are saved together, a non-numeric age and a username containing a
        // space, and both get an error from one click. Only the age message is compared exactly.
        escribir(perfil, R.id.txt_edad_paciente, "treinta");
        escribir(perfil, R.id.txt_usuario_paciente, "ana lopez");
        guardar.performClick();
        assertEquals("La edad no es válida", ((EditText) perfil.findViewById(R.id.txt_edad_paciente)).getError().toString());
        assertNotNull(((EditText) perfil.findViewById(R.id.txt_usuario_paciente)).getError());
        escribir(perfil, R.id.txt_edad_paciente, "34");
        escribir(perfil, R.id.txt_usuario_paciente, "analopez");
        escribir(perfil, R.id.txt_ocupacion_paciente, "Maestra");
        escribir(perfil, R.id.txt_telefono_paciente, "5551234567");
        // Ticking the box lets a new password be entered. When the two entries differ, the error
        // goes on the first password field, not the repeat field.
        perfil.findViewById(R.id.checkbox_cambiar_contrasena).performClick();
        escribir(perfil, R.id.txt_nueva_contrasena_paciente, "nuevaClave1");
        escribir(perfil, R.id.txt_repetir_nueva_contrasena_paciente, "nuevaClave2");
        guardar.performClick();
        assertEquals("Las contraseñas no coinciden", ((EditText) perfil.findViewById(R.id.txt_nueva_contrasena_paciente)).getError().toString());
        escribir(perfil, R.id.txt_repetir_nueva_contrasena_paciente, "nuevaClave1");
        guardar.performClick();
        // The save waits on the server's reply, so the test waits until PerfilActivity finishes.
        Clinica.esperar(perfil::isFinishing);

        // The server's actualizarUsuario stores the contrasena it is sent as it is, so finding the
        // MD5 of the new password there shows the app sends the hash. The same hash, the new age
        // and the occupation are also found in the session and in the local user row.
        String md5 = Utilidades.MD5("nuevaClave1");
        assertEquals(md5, Clinica.SERVIDOR.tabla("usuarios").get(0).getAsJsonObject().get("contrasena").getAsString());
        assertEquals(34, Utilidades.obtenerUsuarioLogeado(app).edad);
        DBHelper db = new DBHelper(app);
        assertEquals("Maestra", db.obtenerUsuario(2).ocupacion);
        assertEquals(md5, db.obtenerUsuario(2).contrasena);
        db.close();
        // Hands home the RESULT_OK result of PerfilActivity directly, and home answers it with the
        // "Cambios guardados" toast.
        shadowOf(home).receiveResult(new Intent(home, PerfilActivity.class), Activity.RESULT_OK, new Intent());
        assertEquals("Cambios guardados", ShadowToast.getTextOfLatestToast());

        // Logging in again by username with the new password shows the server kept both changes.
        // With age, occupation and phone now filled, the incomplete-profile banner stays GONE.
        Utilidades.terminarSesionUsuario(app);
        HomeActivity otraVez = Clinica.abrir(Clinica.escribirCredenciales("analopez", "nuevaClave1"), HomeActivity.class);
        assertEquals(View.GONE, otraVez.findViewById(R.id.contenedor_mensaje_perfil_incompleto).getVisibility());
    }

    @Test
    public void cerrarSesionDesdeElMenuVuelveAlInicio() {
        HomeActivity home = Clinica.iniciarSesion();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation so that the back key has something to close.
        // Because it closes the drawer, the task is not moved to the back.
        drawer.openDrawer(GravityCompat.START, false);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shadowOf(home).isTaskMovedToBack());
        // Logging out from the menu clears the stored session and returns to StartActivity with
        // the login form showing.
        Clinica.menu(home, R.id.nav_terminar_sesion);
        assertNull(Utilidades.obtenerUsuarioLogeado(app));
        StartActivity start = Clinica.abrir(home, StartActivity.class);
        assertEquals(View.VISIBLE, start.findViewById(R.id.vContFormLogin).getVisibility());
    }

    @Test
    public void perfilRechazadoPorElServidorNoCambiaNada() {
        HomeActivity home = Clinica.iniciarSesion();
        home.findViewById(R.id.btn_llenar_perfil_incompleto).performClick();
        PerfilActivity perfil = Clinica.abrir(home, PerfilActivity.class);
        // Giving the seeded user a different claveApi on the server makes actualizarUsuario's key
        // check fail. It then answers with the mensaje "No se pudieron guardar los cambios", which
        // the app shows as a toast.
        Clinica.SERVIDOR.tabla("usuarios").get(0).getAsJsonObject().addProperty("claveApi", "otra");
        escribir(perfil, R.id.txt_edad_paciente, "34");
        perfil.findViewById(R.id.btn_guardar_cambios_perfil_paciente).performClick();
        Clinica.esperar(() -> "No se pudieron guardar los cambios".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open, and the age stays 0 in both the session and the
        // server row. Nothing is written on either side unless the server accepts the change.
        assertFalse(perfil.isFinishing());
        assertEquals(0, Utilidades.obtenerUsuarioLogeado(app).edad);
        assertEquals(0, Clinica.SERVIDOR.tabla("usuarios").get(0).getAsJsonObject().get("edad").getAsInt());
    }
}
