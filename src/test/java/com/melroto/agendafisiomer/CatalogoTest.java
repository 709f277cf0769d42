/*
 * Robolectric tests that drive the catalog screens against the test server in Clinica.SERVIDOR.
 * Before each test, Clinica.reiniciar runs and a HomeActivity comes from Clinica.homeConCatalogo.
 * Each test opens a screen from the navigation menu and waits for its list to fill. It then checks
 * that a recreated activity reaches the same count and follows a click into the detail screen.
 * Tests that expect outside apps first register fake activities with matching intent filters, so
 * an implicit startActivity has a target, and the started intent is read back through the activity
 * shadow.
 */
package com.melroto.agendafisiomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import Extras.Utilidades;
import Modelo.DBHelper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogoTest {
    /**
     * The Robolectric application context, used for DBHelper and for the package manager shadow.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void iniciar() throws Exception {
        Clinica.reiniciar();
        home = Clinica.homeConCatalogo();
    }

    /**
     * Picks a menu entry on home and returns the activity that this opened, typed as clase.
     */
    private <T extends Activity> T desdeMenu(int opcion, Class<T> clase) {
        Clinica.menu(home, opcion);
        return Clinica.abrir(home, clase);
    }

    /** The host's part: an installed app that answers the intent. */
    private void instalar(String paquete, String accion, String esquema, String tipo) throws Exception {
        ComponentName c = new ComponentName(paquete, paquete + ".Principal");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The component is registered first because Robolectric's addIntentFilterForActivity
        // rejects an unknown activity.
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(accion);
        // CATEGORY_DEFAULT is needed because implicit startActivity intents only match filters
        // that declare it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Scheme and type are each optional: a dial or map filter passes a scheme, and an email
        // filter passes only "text/plain".
        if (esquema != null) f.addDataScheme(esquema);
        if (tipo != null) f.addDataType(tipo);
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void serviciosYSuDetalle() {
        AllServicesActivity servicios = desdeMenu(R.id.nav_servicios, AllServicesActivity.class);
        RecyclerView rv = servicios.findViewById(R.id.rv_services);
        // The count is polled because the list fills after setup. Five services are expected.
        Clinica.esperar(() -> rv.getAdapter().getItemCount() == 5);
        // The recreated activity must reach the same five rows, so a reload neither duplicates nor
        // loses entries.
        RecyclerView otra = Clinica.recrear(servicios).findViewById(R.id.rv_services);
        Clinica.esperar(() -> otra.getAdapter().getItemCount() == 5);
        View masaje = Clinica.fila(rv, "Masaje", R.id.tv_nombre_servicio);
        assertEquals("Recuperacion", Clinica.texto(masaje, R.id.tv_categoria_servicio));
        // The row's image must be loaded before the click.
        Clinica.esperar(() -> ((ImageView) masaje.findViewById(R.id.image_servicio)).getDrawable() != null);
        masaje.performClick();
        ServiceDetailActivity detalle = Clinica.abrir(servicios, ServiceDetailActivity.class);
        View raiz = detalle.getWindow().getDecorView();
        assertEquals("Masaje de recuperación muscular.", Clinica.texto(raiz, R.id.tv_descripcion_servicio));
        // Only the prefix is checked, because the rest depends on the service's duration.
        assertTrue(Clinica.texto(raiz, R.id.tv_duracion_aproximada_sesion).startsWith("Apróximadamente "));
        RecyclerView sucursales = detalle.findViewById(R.id.rv_lista_sucursales_disponibles);
        // Masaje is offered at two branches, listed in this order.
        assertEquals(2, sucursales.getAdapter().getItemCount());
        assertEquals("Clinica Central", Clinica.texto(Clinica.item(sucursales, 0), R.id.tv_nombre_servicio));
        assertEquals("Clinica Recovery", Clinica.texto(Clinica.item(sucursales, 1), R.id.tv_nombre_servicio));
    }

    @Test
    public void sucursalesConDetalleLlamadaYMapa() throws Exception {
        // The dialer and maps apps are registered before the screen opens so that both buttons
        // resolve.
        instalar("com.ejemplo.telefono", Intent.ACTION_DIAL, "tel", null);
        instalar("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo", null);
        AllClinicsActivity sucursales = desdeMenu(R.id.nav_sucursales, AllClinicsActivity.class);
        RecyclerView rv = sucursales.findViewById(R.id.rv_clinics);
        Clinica.esperar(() -> rv.getAdapter().getItemCount() == 3);
        RecyclerView otra = Clinica.recrear(sucursales).findViewById(R.id.rv_clinics);
        Clinica.esperar(() -> otra.getAdapter().getItemCount() == 3);
        View central = Clinica.fila(rv, "Clinica Central", R.id.tv_nombre_sucursal);
        Clinica.esperar(() -> ((ImageView) central.findViewById(R.id.image_sucursal)).getDrawable() != null);
        central.performClick();
        ClinicDetailActivity detalle = Clinica.abrir(sucursales, ClinicDetailActivity.class);
        View raiz = detalle.getWindow().getDecorView();
        // The branch's phone numbers are joined with a newline.
        assertEquals("5550000001\n5550000011", Clinica.texto(raiz, R.id.tv_telefonos_sucursal));
        assertEquals("Lunes a sábado de 7:00 a 21:00", Clinica.texto(raiz, R.id.tv_horario_sucursal));
        assertEquals(2, ((RecyclerView) detalle.findViewById(R.id.rv_terapeutas)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) detalle.findViewById(R.id.rv_servicios)).getAdapter().getItemCount());

        // The call button shows a confirmation dialog. Only its positive button starts the dial
        // intent, and that intent uses the first number.
        detalle.findViewById(R.id.tv_btn_llamar).performClick();
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        Intent llamada = shadowOf(detalle).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:5550000001", llamada.getDataString());
        detalle.findViewById(R.id.btn_mapa_sucursal).performClick();
        Intent mapa = shadowOf(detalle).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // Only the geo scheme is checked, not the coordinates.
        assertTrue(mapa.getDataString().startsWith("geo:"));
    }

    @Test
    public void terapeutasConSusHorarios() throws Exception {
        TeamFisiomerActivity equipo = desdeMenu(R.id.nav_terapeutas, TeamFisiomerActivity.class);
        RecyclerView rv = equipo.findViewById(R.id.rv_terapeutas);
        Clinica.esperar(() -> rv.getAdapter().getItemCount() > 0);
        int total = rv.getAdapter().getItemCount();
        RecyclerView otra = Clinica.recrear(equipo).findViewById(R.id.rv_terapeutas);
        // Waiting for at least total, then sleeping and draining the main looper, lets any late
        // additions arrive. The equality check below then catches a recreated list that grew past
        // the original count.
        Clinica.esperar(() -> otra.getAdapter().getItemCount() >= total);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(total, otra.getAdapter().getItemCount());
        View carlos = Clinica.fila(rv, "Carlos Ruiz", R.id.tv_nombre_terapeuta);
        Clinica.esperar(() -> ((ImageView) carlos.findViewById(R.id.image_terapeuta)).getDrawable() != null);
        carlos.performClick();
        TherapistDetailActivity detalle = Clinica.abrir(equipo, TherapistDetailActivity.class);
        assertEquals("Fisioterapeuta en lesiones de columna.", Clinica.texto(detalle.getWindow().getDecorView(), R.id.tv_descripcion_terapeuta));
        RecyclerView horarios = detalle.findViewById(R.id.rv_horarios_terapeuta);
        Clinica.esperar(() -> horarios.getAdapter().getItemCount() == 2);
        RecyclerView otros = Clinica.recrear(detalle).findViewById(R.id.rv_horarios_terapeuta);
        Clinica.esperar(() -> otros.getAdapter().getItemCount() == 2);
        assertEquals("clinica central", Clinica.texto(Clinica.item(horarios, 0), R.id.tv_nombre_sucursal).toLowerCase());
        assertTrue(Clinica.texto(Clinica.item(horarios, 1), R.id.tv_dias_horas_terapeuta_sucursal).length() > 0);
        Clinica.filaReusadaSinFoto(rv, R.id.image_terapeuta);
    }

    @Test
    public void diasInhabilesSeSincronizanYLosVencidosSeQuitan() {
        InhabilDaysActivity dias = desdeMenu(R.id.nav_diasinhabiles, InhabilDaysActivity.class);
        RecyclerView rv = dias.findViewById(R.id.rv_lista_diasinhabiles);
        Clinica.esperar(() -> rv.getAdapter().getItemCount() == 3);
        RecyclerView otra = Clinica.recrear(dias).findViewById(R.id.rv_lista_diasinhabiles);
        Clinica.esperar(() -> otra.getAdapter().getItemCount() == 3);
        // With the three server days loaded, Año nuevo shows as upcoming and Navidad as expired.
        assertEquals("Fecha Próxima", Clinica.texto(Clinica.fila(rv, "Año nuevo", R.id.tv_motivo_diainhabil), R.id.tv_estado_dia_inhabil));
        View navidad = Clinica.fila(rv, "Navidad", R.id.tv_motivo_diainhabil);
        assertEquals("La Fecha ha expirado", Clinica.texto(navidad, R.id.tv_estado_dia_inhabil));

        // Server changes made before the manual sync. Per the assertions below, ids 1, 2 and 3 sit
        // at indices 0 to 2, so remove(1) drops id 2 and get(1) then returns id 3.
        Clinica.SERVIDOR.tabla("diasinhabiles").remove(1);
        JsonObject anoNuevo = Clinica.SERVIDOR.tabla("diasinhabiles").get(1).getAsJsonObject();
        anoNuevo.addProperty("motivo", "Año nuevo 2030");
        // The new fechaActualizado is what makes DiaInhabilSync rewrite id 3; a changed motivo
        // alone would not trigger an update.
        anoNuevo.addProperty("fechaActualizado", "2026-12-01 10:00:00");
        // deepCopy makes id 4 a separate object, so editing it leaves id 3 unchanged.
        JsonObject nuevo = anoNuevo.deepCopy();
        nuevo.addProperty("id", 4);
        nuevo.addProperty("fechaInicio", "2030-05-01");
        nuevo.addProperty("fechaFin", "2030-05-01");
        nuevo.addProperty("motivo", "Día del trabajo");
        Clinica.SERVIDOR.tabla("diasinhabiles").add(nuevo);
        // The manual-sync menu item is fed straight to onOptionsItemSelected, with no real menu
        // involved.
        dias.onOptionsItemSelected(new RoboMenuItem(R.id.action_sincronizacion_manual));
        // 3 = 3 − 1 + 1, the size of the array sent after one removal and one addition.
        Clinica.esperar(() -> "3 días inhábiles encontrados".equals(ShadowToast.getTextOfLatestToast()));
        DBHelper db = new DBHelper(app);
        // Id 2 is gone because the sync deletes local ids the server no longer sends.
        assertEquals(null, db.obtenerDiaInhabil(2));
        assertEquals("Año nuevo 2030", db.obtenerDiaInhabil(3).motivo);
        assertEquals("Día del trabajo", db.obtenerDiaInhabil(4).motivo);

        // Deleting the expired Navidad row removes it from the list and removes id 1 from the
        // database.
        Clinica.fila(rv, "Navidad", R.id.tv_motivo_diainhabil).findViewById(R.id.btn_eliminar_diainhabil_expirado).performClick();
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(null, db.obtenerDiaInhabil(1));
        db.close();
    }

    @Test
    public void contactoDelPieDeHomeYDeLaCita() throws Exception {
        instalar("com.ejemplo.correo", Intent.ACTION_SEND, null, "text/plain");
        instalar("com.google.android.apps.maps", Intent.ACTION_VIEW, "geo", null);
        home.findViewById(R.id.tv_correo_fisiomer).performClick();
        Intent selector = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        // The email intent sits inside the chooser as EXTRA_INTENT.
        assertEquals("contacto@clinica.example", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With checkActivities(true), an unresolved startActivity throws instead of being
        // recorded. The first Recovery tap, made before any dialer is registered, must therefore
        // record nothing.
        shadowOf(home.getApplication()).checkActivities(true);
        home.findViewById(R.id.v_fisiomer_recovery).performClick();
        Clinica.elegir(0);
        assertNull(shadowOf(home).getNextStartedActivity());
        instalar("com.ejemplo.telefono", Intent.ACTION_DIAL, "tel", null);
        home.findViewById(R.id.v_fisiomer_recovery).performClick();
        Clinica.elegir(0);
        // Once a dialer exists, option 0 of the Recovery prompt dials that branch's number.
        assertEquals("tel:5550000002", shadowOf(home).getNextStartedActivity().getDataString());
        home.findViewById(R.id.v_fisiomer_sport).performClick();
        Clinica.elegir(1);
        // Option 1 of the Sport prompt opens maps, with the package set explicitly and the branch
        // name in the URI.
        Intent mapa = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", mapa.getPackage());
        assertTrue(mapa.getDataString().contains("Sport"));

        DBHelper db = new DBHelper(app);
        // The activity is built directly with the extras categoria, servicio and sucursal, the
        // last two loaded from the local database by id 1.
        Intent intent = new Intent(app, CompleteCiteActivity.class).putExtra("categoria", "terapia")
                .putExtra("servicio", db.obtenerServicio(1)).putExtra("sucursal", db.obtenerSucursal(1));
        db.close();
        CompleteCiteActivity completar = Robolectric.buildActivity(CompleteCiteActivity.class, intent).setup().get();
        completar.findViewById(R.id.v_fisiomer_central).performClick();
        Clinica.elegir(0);
        assertEquals("tel:5550000001", shadowOf(completar).getNextStartedActivity().getDataString());
    }

    @Test
    public void imagenCortadaNoQuedaEnElAlmacenamiento() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getLocalPort.
        ServerSocket servidor = new ServerSocket(0);
        new Thread(() -> {
            try (Socket s = servidor.accept()) {
                s.getInputStream().read(new byte[2048]);
                // The reply promises 100 bytes but sends only 10. After 200 ms, setSoLinger(true,
                // 0) turns the close into a reset, so the download ends early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
                Thread.sleep(200);
                s.setSoLinger(true, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        File archivo = new File(Utilidades.storageDir(), "cortada.png");
        // The test expects -2 for this cut transfer, and the partial file must not be left in
        // storage.
        assertEquals(-2, new SyncService().descargarArchivo("http://127.0.0.1:" + servidor.getLocalPort() + "/cortada.png", archivo));
        assertFalse(archivo.exists());
        servidor.close();
    }

    @Test
    public void compartirLaApp() {
        // Sharing is reached through the navigation menu like the other screens.
        Clinica.menu(home, R.id.nav_share);
        ShareAppActivity compartir = Clinica.abrir(home, ShareAppActivity.class);
        Intent selector = shadowOf(compartir).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent texto = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(texto);
        assertEquals("Agenda Fisiomer", texto.getStringExtra(Intent.EXTRA_TEXT));
        // The activity finishes right after it starts the chooser.
        assertTrue(compartir.isFinishing());
    }
}
