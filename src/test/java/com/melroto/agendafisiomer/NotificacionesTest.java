/*
 * Robolectric tests of the notification bell and the screens it leads to. Each test starts from
 * Clinica.reiniciar and a HomeActivity from Clinica.homeConCatalogo. The bell's text counts new
 * notifications, based on the id and update date the server lists for each unexpired notification
 * of the user or of everyone. Opening the bell loads those notifications into
 * EmergentNotificationActivity and saves them in the local database. Later tests change a server
 * row's fechaActualizado to make a notification count as new again, or change a local row's expiry
 * to make one expire. Results from finished activities are passed to the caller by hand with
 * receiveResult.
 */
package com.melroto.agendafisiomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import Entidad.Notificacion;
import Extras.Utilidades;
import Modelo.DBHelper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set anew before each test. The tests that log in again work on the new HomeActivity instead.
     */
    private HomeActivity home;

    @Before
    public void iniciar() throws Exception {
        Clinica.reiniciar();
        home = Clinica.homeConCatalogo();
    }

    /**
     * Each call looks the bell up again and waits until it is visible, so it can also be used
     * after the notification screens return to home.
     */
    private Button campana() {
        Button b = home.findViewById(R.id.btn_notificaciones);
        Clinica.esperar(() -> b.getVisibility() == View.VISIBLE);
        return b;
    }

    /** Taps the bell with new notifications and waits for the list that the server sent. */
    private EmergentNotificationActivity verNuevas() {
        // The 3 is the user's own unexpired notifications plus the general ones (usuario 1) in the
        // server's data.
        assertEquals("3", campana().getText().toString());
        campana().performClick();
        EmergentNotificationActivity nuevas = Clinica.abrir(home, EmergentNotificationActivity.class);
        // The list fills only after the server replies, hence the wait on its size.
        Clinica.esperar(() -> nuevas.notificaciones.size() == 3);
        return nuevas;
    }

    @Test
    public void nuevasNotificacionesSeGuardanYDejanDeContar() {
        // While there is something new, the home header text announces it.
        assertEquals("Tienes nuevas notificaciones", Clinica.texto(home.getWindow().getDecorView(), R.id.tv_nombre_usuario));
        Clinica.esperar(() -> campana().getCompoundDrawables()[0] != null);
        EmergentNotificationActivity nuevas = verNuevas();
        RecyclerView rv = nuevas.findViewById(R.id.rv_lista_notificaciones_emergentes);
        // A general notification shows "General" as its recipient and its category after the date.
        // One addressed to the user shows the user's name instead.
        View aviso = Clinica.fila(rv, "Horario De Fin De Año", R.id.tv_titulo_notificacion);
        assertEquals("General", Clinica.texto(aviso, R.id.tv_notificacion_para));
        assertTrue(Clinica.texto(aviso, R.id.tv_fecha_tipo_notificacion).endsWith(" | en Categoria Anuncio"));
        assertEquals("Ana López", Clinica.texto(Clinica.fila(rv, "Ejercicios En Casa", R.id.tv_titulo_notificacion), R.id.tv_notificacion_para));
        // The notification image is downloaded to storage in the background, so the test waits for
        // a non-empty file.
        Clinica.esperar(() -> new File(Utilidades.storageDir(), "aviso1.png").length() > 0);
        DBHelper db = new DBHelper(app);
        // Viewing the new notifications saves all three locally.
        assertEquals(3, db.obtenerTodasNotificaciones().size());
        db.close();

        // Back produces a result, which is handed to home. After that the bell reads "+0": the
        // three are no longer counted as new.
        nuevas.onBackPressed();
        shadowOf(home).receiveResult(new Intent(home, EmergentNotificationActivity.class), Activity.RESULT_OK, shadowOf(nuevas).getResultIntent());
        assertEquals("+0", campana().getText().toString());
        // Tapping the bell again and choosing option 0 brings the text to "0" and the header to
        // "Sin nuevas notificaciones".
        campana().performClick();
        Clinica.elegir(0);
        Clinica.esperar(() -> "0".equals(campana().getText().toString()));
        assertEquals("Sin nuevas notificaciones", Clinica.texto(home.getWindow().getDecorView(), R.id.tv_nombre_usuario));
    }

    /**
     * Waits until the bell's left drawable exists and was created from the active-notifications
     * icon.
     */
    private void esperarCampanaActiva() {
        Clinica.esperar(() -> campana().getCompoundDrawables()[0] != null
                && shadowOf(campana().getCompoundDrawables()[0]).getCreatedFromResId() == R.drawable.ic_notifications_active_white_24dp);
    }

    @Test
    public void laCampanaSeAnimaOtraVezYNoDevuelveElAvisoDePerfil() throws Exception {
        // The profile banner is hidden by hand so the later focus change can be checked not to
        // bring it back.
        View perfil = home.findViewById(R.id.contenedor_mensaje_perfil_incompleto);
        perfil.setVisibility(View.GONE);
        esperarCampanaActiva();
        EmergentNotificationActivity nuevas = verNuevas();
        // The pause lets time pass before home regains focus, and the banner must still be GONE
        // afterwards.
        Thread.sleep(700);
        home.onWindowFocusChanged(true);
        assertEquals(View.GONE, perfil.getVisibility());

        nuevas.onBackPressed();
        shadowOf(home).receiveResult(new Intent(home, EmergentNotificationActivity.class), Activity.RESULT_OK, shadowOf(nuevas).getResultIntent());
        // A new fechaActualizado on the second server row changes the date listed for that id.
        // After option 0 the bell therefore turns active again.
        Clinica.SERVIDOR.tabla("notificaciones").get(1).getAsJsonObject().addProperty("fechaActualizado", "2026-12-01 08:00:00");
        campana().performClick();
        Clinica.elegir(0);
        esperarCampanaActiva();
    }

    @Test
    public void guardadasSeFiltranPorGeneralesYMias() {
        EmergentNotificationActivity nuevas = verNuevas();
        nuevas.onBackPressed();
        shadowOf(home).receiveResult(new Intent(home, EmergentNotificationActivity.class), Activity.RESULT_OK, shadowOf(nuevas).getResultIntent());
        campana().performClick();
        // Option 1 opens the saved list, NotificationActivity, which holds the same 3
        // notifications.
        Clinica.elegir(1);
        NotificationActivity guardadas = Clinica.abrir(home, NotificationActivity.class);
        Clinica.esperar(() -> guardadas.notificaciones.size() == 3);
        // A width above 0 shows the filter checkbox is laid out, not only present.
        assertTrue(guardadas.findViewById(R.id.checkbox_solo_notificaciones_mias).getWidth() > 0);
        // The filters are driven through the checkbox and checked by the count in the action bar
        // subtitle. It reads 2 after the click and 3 after the three setChecked calls. Once
        // generales is cleared it reads 1, and that one notification has terapeuta 2.
        guardadas.findViewById(R.id.checkbox_solo_notificaciones_mias).performClick();
        Clinica.esperar(() -> "2 notificaciones guardadas".equals(String.valueOf(guardadas.getSupportActionBar().getSubtitle())));
        ((CheckBox) guardadas.findViewById(R.id.checkbox_solo_notificaciones_mias)).setChecked(true);
        ((CheckBox) guardadas.findViewById(R.id.checkbox_solo_notificaciones_mias)).setChecked(false);
        ((CheckBox) guardadas.findViewById(R.id.checkbox_solo_notificaciones_mias)).setChecked(true);
        Clinica.esperar(() -> "3 notificaciones guardadas".equals(String.valueOf(guardadas.getSupportActionBar().getSubtitle())));
        ((CheckBox) guardadas.findViewById(R.id.checkbox_solo_notificaciones_generales)).setChecked(false);
        Clinica.esperar(() -> "1 notificaciones guardadas".equals(String.valueOf(guardadas.getSupportActionBar().getSubtitle())));
        assertEquals(2, guardadas.notificaciones.get(0).terapeuta);
    }

    @Test
    public void detalleMuestraImagenRemitenteYBorraLasVencidas() {
        verNuevas();
        DBHelper db = new DBHelper(app);
        // Index 2 is the row later opened as "Paquete De Masajes". Its expiry is moved into the
        // past and written back, so the detail screen treats it as expired.
        Notificacion vencida = db.obtenerTodasNotificaciones().get(2);
        vencida.fecha_expiracion = "2026-01-31 23:59:59";
        db.actualizarNotificacion(vencida);
        Clinica.menu(home, R.id.nav_notificaciones);
        NotificationActivity guardadas = Clinica.abrir(home, NotificationActivity.class);
        Clinica.esperar(() -> guardadas.notificaciones.size() == 3);
        RecyclerView rv = guardadas.findViewById(R.id.rv_lista_notificaciones);

        // An unexpired notification shows sender and recipient and hides the delete button, and
        // its image is saved as aviso3.png.
        Clinica.fila(rv, "Ejercicios En Casa", R.id.tv_titulo_notificacion).performClick();
        NotificationDetailActivity detalle = Clinica.abrir(guardadas, NotificationDetailActivity.class);
        View raiz = detalle.getWindow().getDecorView();
        assertEquals("Laura Méndez", Clinica.texto(raiz, R.id.tv_notificacion_de));
        assertEquals("Ana López", Clinica.texto(raiz, R.id.tv_notificacion_para));
        assertEquals(View.GONE, detalle.findViewById(R.id.btn_eliminar_notificacion_expirada).getVisibility());
        Clinica.esperar(() -> new File(Utilidades.storageDir(), "aviso3.png").length() > 0);

        // The expired notification has no image in either the list or the detail screen, names
        // "Clinica Team" as sender, and shows the delete button.
        View sinImagen = Clinica.fila(rv, "Paquete De Masajes", R.id.tv_titulo_notificacion);
        assertEquals(View.GONE, sinImagen.findViewById(R.id.imagen_notificacion).getVisibility());
        sinImagen.performClick();
        NotificationDetailActivity otra = Clinica.abrir(guardadas, NotificationDetailActivity.class);
        assertEquals(View.GONE, otra.findViewById(R.id.imagen_notificacion).getVisibility());
        assertEquals("Clinica Team", Clinica.texto(otra.getWindow().getDecorView(), R.id.tv_notificacion_de));
        // Confirming the delete finishes the detail screen. Passing its result to the saved list
        // leaves 2 rows, and DBHelper's result now holds null at index 2.
        otra.findViewById(R.id.btn_eliminar_notificacion_expirada).performClick();
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        assertTrue(otra.isFinishing());
        shadowOf(guardadas).receiveResult(new Intent(guardadas, NotificationDetailActivity.class), Activity.RESULT_OK, shadowOf(otra).getResultIntent());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertNull(db.obtenerTodasNotificaciones().get(2));
        db.close();
    }

    @Test
    public void sinServidorOfreceReintentar() throws Exception {
        // The 3 is read while the server is up. After apagar, opening the bell gets no list and
        // offers a "Reintentar" dialog.
        assertEquals("3", campana().getText().toString());
        Clinica.apagar();
        campana().performClick();
        EmergentNotificationActivity nuevas = Clinica.abrir(home, EmergentNotificationActivity.class);
        Clinica.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Reintentar".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(0, nuevas.notificaciones.size());
        // Losing and regaining window focus must not show the dialog again. The shown dialogs are
        // counted before, the main looper is drained after a pause, and the count must be
        // unchanged.
        int dialogos = ShadowDialog.getShownDialogs().size();
        nuevas.onWindowFocusChanged(false);
        nuevas.onWindowFocusChanged(true);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
        // With the server back, the positive button retries and the three notifications load.
        Clinica.encender();
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        Clinica.esperar(() -> nuevas.notificaciones.size() == 3);
    }

    @Test
    public void unaNotificacionCambiadaCuentaDeNuevoYSeActualiza() {
        EmergentNotificationActivity nuevas = verNuevas();
        nuevas.onBackPressed();
        // Changes the second server row's title and update date, then logs in again. The bell
        // counts only that notification as new (1), and the list opened from it holds just that
        // one.
        com.google.gson.JsonObject paquete = Clinica.SERVIDOR.tabla("notificaciones").get(1).getAsJsonObject();
        paquete.addProperty("titulo", "paquete de masajes ampliado");
        paquete.addProperty("fechaActualizado", "2026-12-01 08:00:00");
        HomeActivity otra = Clinica.iniciarSesion();
        Button b = otra.findViewById(R.id.btn_notificaciones);
        Clinica.esperar(() -> "1".equals(b.getText().toString()));
        b.performClick();
        EmergentNotificationActivity cambiada = Clinica.abrir(otra, EmergentNotificationActivity.class);
        Clinica.esperar(() -> cambiada.notificaciones.size() == 1);
        // The changed notification updates the local row in place: there are still 3 rows, and the
        // same row carries the new title and date.
        DBHelper db = new DBHelper(app);
        assertEquals(3, db.obtenerTodasNotificaciones().size());
        assertEquals("paquete de masajes ampliado", db.obtenerTodasNotificaciones().get(2).titulo);
        assertEquals("2026-12-01 08:00:00", db.obtenerTodasNotificaciones().get(2).fechaActualizado);
        db.close();
    }
}
