package com.melroto.agendafisiomer;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bumptech.glide.request.Request;

import Extras.Utilidades;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ServidorClinica;

/**
 * Test helper: the replacement server in stubs/, started once and pointed at by the app's
 * server setting, and the host's part (opening started activities, running SyncService).
 */
public final class Clinica {
    public static final String CORREO = "ana@paciente.example";
    public static final String CONTRASENA = "fisio2026";
    public static final ServidorClinica SERVIDOR = new ServidorClinica(new File("stubs"));
    private static boolean apagado;

    static {
        try {
            SERVIDOR.iniciar(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("agendafisiomer.servidor", SERVIDOR.url());
    }

    private Clinica() {
    }

    /** Fresh server state for each test. */
    public static void reiniciar() throws IOException {
        if (apagado) encender();
        SERVIDOR.cargar();
    }

    /** Stops the server: the app can't reach it until encender(). */
    public static void apagar() {
        SERVIDOR.detener();
        apagado = true;
    }

    public static void encender() throws IOException {
        apagado = false;
        SERVIDOR.iniciar(Integer.parseInt(System.getProperty("agendafisiomer.servidor").replaceAll(".*:(\\d+)/.*", "$1")));
    }

    /** Runs the main looper until the condition holds (replies from the server, AsyncTasks). */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and opens it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        final Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(desde).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        assertTrue(intent[0].getComponent().getClassName(), intent[0].getComponent().getClassName().equals(clase.getName()));
        ActivityController<T> c = Robolectric.buildActivity(clase, intent[0]).setup();
        c.get().onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** The screen rebuilt from its saved state, as after a rotation; focus changes while it loads. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recrear(T a) {
        Bundle estado = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, estado);
        T nueva = (T) Robolectric.buildActivity(a.getClass(), a.getIntent()).setup(estado).get();
        nueva.onWindowFocusChanged(true);
        nueva.onWindowFocusChanged(false);
        nueva.onWindowFocusChanged(true);
        return nueva;
    }

    /** Picks an item of Home's drawer menu. */
    public static void menu(HomeActivity home, int opcion) {
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(opcion));
    }

    /** Runs SyncService on the intent that the app started, as Android would, until it is done. */
    public static void ejecutarSync() {
        final Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        SyncService servicio = Robolectric.buildIntentService(SyncService.class, intent[0]).create().get();
        servicio.onStartCommand(intent[0], 0, 1);
        esperar(() -> shadowOf(servicio).isStoppedBySelf());
    }

    /** The row at the position, laid out once the list has it, as a person would see it. */
    public static View item(RecyclerView rv, int posicion) {
        esperar(() -> rv.getAdapter().getItemCount() > posicion);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        rv.getViewTreeObserver().dispatchOnPreDraw();
        return rv.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /** Row 0, once its photo shows, bound again to item 1 after the picture files are gone: the photo goes. */
    @SuppressWarnings("unchecked")
    public static void filaReusadaSinFoto(RecyclerView rv, int idImagen) {
        item(rv, 1);
        RecyclerView.ViewHolder fila = rv.findViewHolderForAdapterPosition(0);
        ImageView imagen = fila.itemView.findViewById(idImagen);
        esperar(() -> imagen.getTag() instanceof Request && ((Request) imagen.getTag()).isComplete());
        Drawable foto = imagen.getDrawable();
        for (File f : Utilidades.storageDir().listFiles()) f.delete();
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(fila, 1);
        assertNotSame(foto, imagen.getDrawable());
    }

    public static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    /** The row of the list whose TextView idTexto shows the text, ignoring case. */
    public static View fila(RecyclerView rv, String texto, int idTexto) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = item(rv, i);
            if (texto(v, idTexto).equalsIgnoreCase(texto)) return v;
        }
        throw new AssertionError("no se muestra " + texto);
    }

    /** Picks an option of the list dialog that shows. */
    public static void elegir(int opcion) {
        ListView lista = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lista.performItemClick(lista, opcion, opcion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the AlertDialog (support or framework) that shows. */
    public static void pulsarDialogo(int boton) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((d instanceof AlertDialog) ? ((AlertDialog) d).getButton(boton) : ((android.support.v7.app.AlertDialog) d).getButton(boton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether some TextView under the view shows the text. */
    public static boolean muestra(View v, String texto) {
        if (v instanceof TextView && texto.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (muestra(((ViewGroup) v).getChildAt(i), texto)) return true;
            }
        }
        return false;
    }

    /** Logs in from the start screen with the given e-mail or user name. */
    public static StartActivity escribirCredenciales(String correo, String contrasena) {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        ((EditText) start.findViewById(R.id.txt_correo_paciente_login)).setText(correo);
        ((EditText) start.findViewById(R.id.txt_contrasena_paciente_login)).setText(contrasena);
        start.findViewById(R.id.btn_verificar_credenciales_login).performClick();
        return start;
    }

    /** Logs in as the sample patient and opens Home. */
    public static HomeActivity iniciarSesion() {
        return abrir(escribirCredenciales(CORREO, CONTRASENA), HomeActivity.class);
    }

    /** Logs in as the sample patient and runs the sync that Home asks for. */
    public static HomeActivity homeConCatalogo() {
        HomeActivity home = iniciarSesion();
        ejecutarSync();
        return home;
    }
}
