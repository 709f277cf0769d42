/*
 * Robolectric tests that drive the appointment screens end to end against the stub server that
 * Clinica starts. They cover booking from Home, how unavailable days, taken slots and the daily
 * limit are excluded, and offline reloading. They also cover cancelling and rescheduling, and how
 * the local agenda is reconciled with the server's rows. Most tests first call homeConCatalogo,
 * which logs in and runs SyncService so the local DBHelper holds the services, branches and
 * therapists that fechasDe reads. Tests change SERVIDOR.tabla(...) before opening a screen, then
 * pump the main looper with Clinica.esperar until the asynchronous replies land.
 */
package com.melroto.agendafisiomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import Entidad.Cita;
import Entidad.HorarioCita;
import Extras.FechaForm;
import Extras.Utilidades;
import Modelo.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CitasTest {
    /**
     * Application context for building intents and opening DBHelper directly, so a test can seed
     * or inspect the local database beside the screens.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void servidor() throws Exception {
        // Restarts the server if a test left it stopped through apagar, then reloads its tables,
        // so rows one test adds or removes never reach the next.
        Clinica.reiniciar();
    }

    /** From the slot list of a date screen to the new appointment's screen. */
    private static CiteActivity completar(android.app.Activity fechas, String nota) {
        // Taps the first offered slot; item waits until the list has that row, so the date screen
        // need not be fully loaded when this is called.
        Clinica.item(fechas.findViewById(R.id.rv_lista_horarios_disponibles), 0).performClick();
        // abrir fails unless the next activity started by the date screen is CompleteCiteActivity.
        CompleteCiteActivity completar = Clinica.abrir(fechas, CompleteCiteActivity.class);
        ((CheckBox) completar.findViewById(R.id.ch_consulta_usuario)).setChecked(true);
        ((EditText) completar.findViewById(R.id.txt_nota_cita)).setText(nota);
        // Confirming shows a dialog; the booking is only sent once its positive button is pressed.
        completar.findViewById(R.id.btn_confirmar_agendar_cita).performClick();
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        // CiteActivity is started only after the server reply, so abrir waiting for it also waits
        // for the booking.
        CiteActivity cita = Clinica.abrir(completar, CiteActivity.class);
        // The progress dialog must be gone once the appointment screen has opened.
        assertFalse(completar.progressBar.isShowing());
        return cita;
    }

    @Test
    public void agendarTerapiaDesdeHome() {
        HomeActivity home = Clinica.homeConCatalogo();
        home.findViewById(R.id.btn_abrir_opciones_terapia).performClick();
        Clinica.elegir(0);
        SelectClinicActivity clinicas = Clinica.abrir(home, SelectClinicActivity.class);
        // The click goes to the inner data container of the branch row, not to the row itself.
        Clinica.item(clinicas.findViewById(R.id.rv), 0).findViewById(R.id.contenedor_datos_simples_sucursal).performClick();
        SelectTherapisActivity terapeutas = Clinica.abrir(clinicas, SelectTherapisActivity.class);
        // The skip button is only pressed after it becomes enabled, which happens once the
        // therapist screen has loaded.
        Clinica.esperar(() -> terapeutas.findViewById(R.id.btn_omitir_seleccion_terapeuta).isEnabled());
        terapeutas.findViewById(R.id.btn_omitir_seleccion_terapeuta).performClick();
        SelectDateCiteActivity fechas = Clinica.abrir(terapeutas, SelectDateCiteActivity.class);
        // Needs at least two rows. The photo of row 0 must change when that holder is rebound to
        // item 1 after the picture files are deleted.
        Clinica.filaReusadaSinFoto(clinicas.findViewById(R.id.rv), R.id.image_sucursal);
        Clinica.filaReusadaSinFoto(terapeutas.findViewById(R.id.rv_terapeutas), R.id.image_terapeuta);
        // Recreating from saved state must reload the list: the stub data has three branches and
        // two therapists.
        RecyclerView otras = Clinica.recrear(clinicas).findViewById(R.id.rv);
        Clinica.esperar(() -> otras.getAdapter().getItemCount() == 3);
        RecyclerView otros = Clinica.recrear(terapeutas).findViewById(R.id.rv_terapeutas);
        Clinica.esperar(() -> otros.getAdapter().getItemCount() == 2);
        Clinica.esperar(() -> fechas.configuracionCargada);
        SelectDateCiteActivity otrasFechas = Clinica.recrear(fechas);
        Clinica.esperar(() -> otrasFechas.configuracionCargada);
        // A rotated date screen must offer the same number of slots as the original.
        assertEquals(fechas.horariosDisponibles.size(), otrasFechas.horariosDisponibles.size());

        CiteActivity cita = completar(fechas, "Dolor de rodilla");
        assertEquals("Nueva cita agregada", cita.getSupportActionBar().getSubtitle());
        // The row this booking adds is expected at index 0 of the server table.
        JsonObject guardada = Clinica.SERVIDOR.tabla("citas").get(0).getAsJsonObject();
        assertEquals("en agenda", guardada.get("estado").getAsString());
        assertEquals("terapia", guardada.get("tipo").getAsString());
        assertEquals("Dolor de rodilla", guardada.get("nota").getAsString());
        // Branch 1 is the first row picked from the branch list above.
        assertEquals(1, guardada.get("sucursal").getAsInt());

        cita.onBackPressed();
        HomeActivity despues = Clinica.abrir(cita, HomeActivity.class);
        // Home fills the branch of the next appointment asynchronously, so the test waits for any
        // text before comparing the trimmed value.
        Clinica.esperar(() -> ((TextView) despues.findViewById(R.id.tv_sucursal_cita)).getText().length() > 0);
        assertEquals("Clinica Central", ((TextView) despues.findViewById(R.id.tv_sucursal_cita)).getText().toString().trim());
    }

    @Test
    public void agendarRecuperacionDesdeHome() {
        HomeActivity home = Clinica.homeConCatalogo();
        home.findViewById(R.id.btn_abrir_opciones_recuperacion).performClick();
        Clinica.elegir(0);
        SelectClinicActivity clinicas = Clinica.abrir(home, SelectClinicActivity.class);
        Clinica.item(clinicas.findViewById(R.id.rv), 0).findViewById(R.id.contenedor_datos_simples_sucursal).performClick();
        SelectDateCiteTwoActivity fechas = Clinica.abrir(clinicas, SelectDateCiteTwoActivity.class);
        Clinica.esperar(() -> fechas.configuracionCargada);
        SelectDateCiteTwoActivity otrasFechas = Clinica.recrear(fechas);
        Clinica.esperar(() -> otrasFechas.configuracionCargada);
        assertEquals(fechas.horariosDisponibles.size(), otrasFechas.horariosDisponibles.size());

        // An empty note must still be accepted.
        CiteActivity cita = completar(fechas, "");
        assertEquals("Nueva cita agregada", cita.getSupportActionBar().getSubtitle());
        JsonObject guardada = Clinica.SERVIDOR.tabla("citas").get(0).getAsJsonObject();
        assertEquals("recuperacion", guardada.get("tipo").getAsString());
        // The flow never lets the user pick a service or therapist, yet the saved row must carry
        // service 3 and therapist 1.
        assertEquals(3, guardada.get("servicio").getAsInt());
        assertEquals(1, guardada.get("terapeuta").getAsInt());
    }

    private SelectDateCiteActivity fechasDeLaura() {
        // Date screen for therapist 2, used by the tests that book, block or read that therapist's
        // slots.
        return fechasDe(2);
    }

    /**
     * Builds the intent the earlier screens would send, with service 1, branch 1 and the given
     * therapist read from the local database. The catalogue sync must have run first.
     */
    private SelectDateCiteActivity fechasDe(int terapeuta) {
        DBHelper db = new DBHelper(app);
        Intent intent = new Intent(app, SelectDateCiteActivity.class)
                .putExtra("categoria", "terapia").putExtra("servicio", db.obtenerServicio(1))
                .putExtra("sucursal", db.obtenerSucursal(1)).putExtra("terapeuta", db.obtenerTerapeuta(terapeuta));
        // The Serializable entities are already in the intent, so the helper closes before the
        // activity starts.
        db.close();
        SelectDateCiteActivity fechas = Robolectric.buildActivity(SelectDateCiteActivity.class, intent).setup().get();
        // Focus is given as the system would; the screen's loading is tied to it, as
        // sinServidorLasFechasSeCarganAlVolverElFoco relies on.
        fechas.onWindowFocusChanged(true);
        // Waits for both the configuration and at least one slot, so callers can read
        // horariosDisponibles.get(0) at once.
        Clinica.esperar(() -> fechas.configuracionCargada && fechas.horariosDisponibles.size() > 0);
        return fechas;
    }

    /**
     * Adds an appointment for user 2, branch 1, service 1 and therapist 2 straight to the server
     * table, so a screen or sync sees it on its next request.
     */
    private JsonObject citaEnServidor(int id, String fechaCita, String estado) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("usuario", 2);
        c.addProperty("nombrePaciente", "Ana López");
        c.addProperty("tipo", "terapia");
        c.addProperty("sucursal", 1);
        c.addProperty("fechaCita", fechaCita);
        c.addProperty("duracion", "00:45:00");
        c.addProperty("descripcion", "valoración");
        c.addProperty("servicio", 1);
        c.addProperty("fecha", "2026-01-10 10:00:00");
        c.addProperty("nota", "");
        c.addProperty("terapeuta", 2);
        c.addProperty("terapeutaOriginal", 2);
        c.addProperty("estado", estado);
        c.addProperty("fechaActualizacion", "2026-01-10 10:00:00");
        Clinica.SERVIDOR.tabla("citas").add(c);
        return c;
    }

    /**
     * Date `dias` days from today in the default zone, followed by `hora`. Passing " 10:00:00"
     * gives a "yyyy-MM-dd 10:00:00" datetime; passing "" gives the date alone, as unavailable-day
     * ranges use.
     */
    private static String enDias(int dias, String hora) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dias);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + hora;
    }

    @Test
    public void diaInhabilCupoLlenoYTresCitasPorDia() {
        Calendar inhabil = Calendar.getInstance();
        inhabil.add(Calendar.DATE, 2);
        // Copies the first stub unavailable-day row so every field exists, then narrows it to a
        // single day two days ahead for branch "1".
        JsonObject dia = Clinica.SERVIDOR.tabla("diasinhabiles").get(0).deepCopy().getAsJsonObject();
        dia.addProperty("id", 9);
        dia.addProperty("fechaInicio", enDias(2, ""));
        dia.addProperty("fechaFin", enDias(2, ""));
        dia.addProperty("sucursales", "1");
        Clinica.SERVIDOR.tabla("diasinhabiles").add(dia);
        // Home and its sync run only after the extra row is in the table.
        HomeActivity home = Clinica.homeConCatalogo();

        SelectDateCiteActivity fechas = fechasDeLaura();
        fechas.findViewById(R.id.v_fecha_cita).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Selects the unavailable day in the picker that the date field opened.
        picker.updateDate(inhabil.get(Calendar.YEAR), inhabil.get(Calendar.MONTH), inhabil.get(Calendar.DAY_OF_MONTH));
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        assertEquals("El día es inhabil en la sucursal o para el terapeuta seleccionado", ShadowToast.getTextOfLatestToast());
        // After the rejection toast, no slots may remain listed.
        Clinica.esperar(() -> fechas.horariosDisponibles.isEmpty());

        // Takes a free slot from one screen, books it on the server, then checks that a freshly
        // built screen, which reloads from the server, no longer offers it.
        String primera = fechasDeLaura().horariosDisponibles.get(0).fechaCita();
        citaEnServidor(50, primera, "en agenda");
        for (HorarioCita h : fechasDeLaura().horariosDisponibles) assertFalse(primera.equals(h.fechaCita()));

        DBHelper db = new DBHelper(app);
        String ahora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Adds three local appointments on the same day five days ahead, one at a time. After the
        // first and second, the therapy button must still open its options dialog.
        for (int i = 1; i <= 3; i++) {
            db.agregarCita(new Cita(100 + i, 2, "Ana López", "terapia", 1, enDias(5, " 10:00:00"), "00:45:00",
                    "valoración", 1, ahora, "", 2, 2, "en agenda", ahora));
            if (i < 3) {
                home.findViewById(R.id.btn_abrir_opciones_terapia).performClick();
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                // Dismissed so the next getLatestDialog call returns the dialog from the next
                // click.
                ShadowDialog.getLatestDialog().dismiss();
            }
        }
        db.close();
        home.findViewById(R.id.btn_abrir_opciones_terapia).performClick();
        // With three on one day the button shows the limit message somewhere in Home's view tree
        // instead; muestra searches every TextView.
        Clinica.esperar(() -> Clinica.muestra(home.getWindow().getDecorView(), "No puedes agendar más de 3 citas por día"));
    }

    @Test
    public void sinServidorLasFechasSeCarganAlVolverElFoco() throws Exception {
        Clinica.homeConCatalogo();
        SelectDateCiteActivity fechas = fechasDeLaura();
        Clinica.apagar();
        SelectDateCiteActivity otra = Robolectric.buildActivity(SelectDateCiteActivity.class, fechas.getIntent()).setup().get();
        otra.onWindowFocusChanged(true);
        TextView mensaje = otra.findViewById(R.id.tv_mensaje_horarios_disponibles);
        // Offline, the message line ends with the connection hint.
        Clinica.esperar(() -> mensaje.getText().toString().endsWith("Verifica tu conexión a internet"));
        Clinica.encender();
        // After restarting, regaining focus alone must load the slots, matching the count from the
        // online load.
        otra.onWindowFocusChanged(true);
        Clinica.esperar(() -> otra.configuracionCargada);
        assertEquals(fechas.horariosDisponibles.size(), otra.horariosDisponibles.size());
    }

    @Test
    public void ayerNoSeLlamaHoy() {
        // Uses the zone and locale from Utilidades so the one-day shift matches the app's
        // calendar.
        Calendar ayer = Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(), Utilidades.obtenerLocaleSeleccionado());
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        // inicializarHorario must clear milliseconds as well as setting the time.
        assertEquals(0, FechaForm.inicializarHorario(ayer, "00:00:00").get(Calendar.MILLISECOND));
        // Yesterday gets the generic "El día" wording.
        assertEquals("El día", FechaForm.getDayStringInformal(ayer));
    }

    @Test
    public void sabadoConUnTurnoSinHorasListaLosDelOtro() {
        Clinica.homeConCatalogo();
        // Therapist 3, whose Saturday has a shift with no hours, per the test name.
        SelectDateCiteActivity fechas = fechasDe(3);
        Calendar sabado = Calendar.getInstance();
        sabado.add(Calendar.DATE, 2);
        while (sabado.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) sabado.add(Calendar.DATE, 1);
        // onDateSet is called directly with a null picker, skipping the dialog.
        fechas.onDateSet(null, sabado.get(Calendar.YEAR), sabado.get(Calendar.MONTH), sabado.get(Calendar.DAY_OF_MONTH));
        String listo = "Selecciona un horario disponible para tu consulta";
        Clinica.esperar(() -> listo.equals(Clinica.texto(fechas.getWindow().getDecorView(), R.id.tv_mensaje_horarios_disponibles)));
        assertFalse(fechas.horariosDisponibles.isEmpty());
        // substring(11) keeps the "HH:mm:ss" part of "yyyy-MM-dd HH:mm:ss". Zero-padded 24-hour
        // text compares like time, so "09:15:00" < "12:00:00" passes and "12:30:00" fails.
        for (HorarioCita h : fechas.horariosDisponibles) assertTrue(h.fechaCita(), h.fechaCita().substring(11).compareTo("12:00:00") < 0);
    }

    @Test
    public void agendaSincronizaEstadosYQuitaLasCanceladas() {
        // Server holds appointments 1 and 2; local appointment 7 (added below) is absent from it.
        citaEnServidor(1, enDias(3, " 10:00:00"), "en agenda");
        citaEnServidor(2, enDias(4, " 11:00:00"), "modificado");
        HomeActivity home = Clinica.homeConCatalogo();
        DBHelper db = new DBHelper(app);
        db.agregarCita(new Cita(7, 2, "Ana López", "terapia", 1, enDias(6, " 09:00:00"), "00:45:00",
                "valoración", 1, "2026-01-10 10:00:00", "", 2, 2, "en agenda", "2026-01-10 10:00:00"));

        Clinica.menu(home, R.id.nav_agenda_completa);
        ClinicDiaryActivity agenda = Clinica.abrir(home, ClinicDiaryActivity.class);
        RecyclerView lista = agenda.findViewById(R.id.rv_lista_citas);
        // The agenda lists all three, before and after recreation.
        Clinica.esperar(() -> lista.getAdapter().getItemCount() == 3);
        RecyclerView otra = Clinica.recrear(agenda).findViewById(R.id.rv_lista_citas);
        Clinica.esperar(() -> otra.getAdapter().getItemCount() == 3);
        // Server states are copied locally, and the local row missing from the server becomes
        // "cancelado".
        assertEquals("en agenda", db.obtenerCita(1).estado);
        assertEquals("modificado", db.obtenerCita(2).estado);
        assertEquals("cancelado", db.obtenerCita(7).estado);

        int cancelada = -1;
        // Exactly one row may show the delete button; the assert fails if a second one does.
        for (int i = 0; i < 3; i++) {
            View fila = Clinica.item(lista, i);
            if (fila.findViewById(R.id.btn_eliminar_cancelado).getVisibility() == View.VISIBLE) {
                assertEquals(-1, cancelada);
                cancelada = i;
            }
        }
        // Deleting the cancelled row removes it from the list and from the local database.
        Clinica.item(lista, cancelada).findViewById(R.id.btn_eliminar_cancelado).performClick();
        assertEquals(2, lista.getAdapter().getItemCount());
        assertNull(db.obtenerCita(7));
        db.close();
    }

    @Test
    public void cancelarYCambiarUnaCita() {
        citaEnServidor(1, enDias(3, " 10:00:00"), "en agenda");
        citaEnServidor(2, enDias(4, " 11:00:00"), "en agenda");
        HomeActivity home = Clinica.homeConCatalogo();
        Clinica.menu(home, R.id.nav_agenda_completa);
        ClinicDiaryActivity agenda = Clinica.abrir(home, ClinicDiaryActivity.class);
        RecyclerView lista = agenda.findViewById(R.id.rv_lista_citas);
        Clinica.esperar(() -> lista.getAdapter().getItemCount() == 2);
        DBHelper db = new DBHelper(app);

        Clinica.item(lista, 0).performClick();
        CiteActivity cita = Clinica.abrir(agenda, CiteActivity.class);
        int id = cita.cita.id;
        // Tapping the status line asks for confirmation before cancelling.
        cita.findViewById(R.id.tv_estado_actual_cita).performClick();
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        Clinica.esperar(() -> "cancelado".equals(db.obtenerCita(id).estado));
        // get(id - 1) relies on server rows being stored in id order, as inserted above.
        assertEquals("cancelado", Clinica.SERVIDOR.tabla("citas").get(id - 1).getAsJsonObject().get("estado").getAsString());
        TextView estado = cita.findViewById(R.id.tv_estado_actual_cita);
        assertTrue(estado.getText().toString().startsWith("Estado actual: Cancelado"));
        // The status colours must reach a contrast ratio of at least 4.5, the WCAG AA level for
        // normal text.
        assertTrue(ColorUtils.calculateContrast(estado.getCurrentTextColor(), ((ColorDrawable) estado.getBackground()).getColor()) >= 4.5);
        // Even after recreation, going back returns RESULT_OK with the cancelled Cita in the
        // "cita" extra.
        CiteActivity rotada = Clinica.recrear(cita);
        rotada.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(rotada).getResultCode());
        assertEquals("cancelado", ((Cita) shadowOf(rotada).getResultIntent().getSerializableExtra("cita")).estado);

        Clinica.item(lista, 1).performClick();
        CiteActivity otra = Clinica.abrir(agenda, CiteActivity.class);
        int idOtra = otra.cita.id;
        // Editing opens the date screen for a result; picking slot 1 finishes it at once.
        otra.findViewById(R.id.btn_editar_horario_cita).performClick();
        SelectDateCiteActivity fechas = Clinica.abrir(otra, SelectDateCiteActivity.class);
        Clinica.esperar(() -> fechas.configuracionCargada && fechas.horariosDisponibles.size() > 1);
        HorarioCita nueva = fechas.horariosDisponibles.get(1);
        Clinica.item(fechas.findViewById(R.id.rv_lista_horarios_disponibles), 1).performClick();
        assertTrue(fechas.isFinishing());
        // Robolectric does not deliver activity results by itself, so the date screen's result
        // intent is handed back to the appointment screen here.
        shadowOf(otra).receiveResult(shadowOf(otra).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(fechas).getResultIntent());
        // The change is only sent after the modification dialog is accepted.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_aceptar_modificacion).performClick();
        Clinica.esperar(() -> "modificado".equals(db.obtenerCita(idOtra).estado));
        JsonObject enServidor = Clinica.SERVIDOR.tabla("citas").get(idOtra - 1).getAsJsonObject();
        assertEquals("modificado", enServidor.get("estado").getAsString());
        // Server and local database must both store the picked slot's datetime.
        assertEquals(nueva.fechaCita(), enServidor.get("fechaCita").getAsString());
        assertEquals(nueva.fechaCita(), db.obtenerCita(idOtra).fecha_cita);
        db.close();

        otra.onBackPressed();
        // The agenda receives the appointment screen's result and updates the row at the returned
        // position.
        shadowOf(agenda).receiveResult(new Intent(agenda, CiteActivity.class), Activity.RESULT_OK, shadowOf(otra).getResultIntent());
        assertEquals("Cita actualizada", ShadowToast.getTextOfLatestToast());
        assertEquals(nueva.fechaCita(), agenda.lcitas.get(1).fecha_cita);
        // Same result with position 2, past the last index of a two-row list, must give the
        // failure toast.
        Intent fueraDeLista = new Intent(shadowOf(otra).getResultIntent()).putExtra("position", 2);
        shadowOf(agenda).receiveResult(new Intent(agenda, CiteActivity.class), Activity.RESULT_OK, fueraDeLista);
        assertEquals("No fue posible actualizar la cita", ShadowToast.getTextOfLatestToast());
        HomeActivity nuevaHome = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("usuario", Utilidades.obtenerUsuarioLogeado(app))).setup().get();
        // The first appointment is cancelled, so a fresh Home must show the moved one's time in
        // 12-hour form.
        String hora = FechaForm.horaFormal12(nueva.fechaCita().split(" ")[1], true);
        Clinica.esperar(() -> hora.equals(((TextView) nuevaHome.findViewById(R.id.tv_hora_cita)).getText().toString()));
    }

    @Test
    public void agendarRechazadoPorElServidorPermiteReintentar() {
        Clinica.homeConCatalogo();
        SelectDateCiteActivity fechas = fechasDeLaura();
        Clinica.item(fechas.findViewById(R.id.rv_lista_horarios_disponibles), 0).performClick();
        CompleteCiteActivity completar = Clinica.abrir(fechas, CompleteCiteActivity.class);
        ((CheckBox) completar.findViewById(R.id.ch_consulta_usuario)).setChecked(false);
        ((EditText) completar.findViewById(R.id.txt_nombre_paciente)).setText("Luis Pérez");
        // Rotation must keep the shown date and the typed name.
        CompleteCiteActivity rotada = Clinica.recrear(completar);
        assertEquals(Clinica.texto(completar.getWindow().getDecorView(), R.id.tv_fecha_cita), Clinica.texto(rotada.getWindow().getDecorView(), R.id.tv_fecha_cita));
        assertEquals("Luis Pérez", Clinica.texto(rotada.getWindow().getDecorView(), R.id.txt_nombre_paciente));
        // Removing the first user row makes the server reject the booking, per the test name.
        Clinica.SERVIDOR.tabla("usuarios").remove(0);
        completar.findViewById(R.id.btn_confirmar_agendar_cita).performClick();
        Clinica.pulsarDialogo(DialogInterface.BUTTON_POSITIVE);
        // The button becomes enabled again after the failure, so the user can retry; nothing is
        // stored on either side.
        Clinica.esperar(() -> completar.findViewById(R.id.btn_confirmar_agendar_cita).isEnabled());
        assertEquals("No se pudo agendar la cita", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Clinica.SERVIDOR.tabla("citas").size());
        DBHelper db = new DBHelper(app);
        assertEquals(0, db.obtenerConteoCitas());
        db.close();
    }

    @Test
    public void unaCitaIncompletaDelServidorSeAvisaComoError() {
        HomeActivity home = Clinica.homeConCatalogo();
        // A row with only id, user and update time, lacking every other appointment field.
        JsonObject incompleta = new JsonObject();
        incompleta.addProperty("id", 9);
        incompleta.addProperty("usuario", 2);
        incompleta.addProperty("fechaActualizacion", "2026-01-10 10:00:00");
        Clinica.SERVIDOR.tabla("citas").add(incompleta);
        Clinica.menu(home, R.id.nav_agenda_completa);
        Clinica.abrir(home, ClinicDiaryActivity.class);
        // String.valueOf avoids a null while no toast has appeared yet.
        Clinica.esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error al intentar conectarse"));
    }

    @Test
    public void sinCitasEnElServidorLasLocalesQuedanCanceladas() {
        HomeActivity home = Clinica.homeConCatalogo();
        DBHelper db = new DBHelper(app);
        // Two local appointments, one and two days ahead, none on the server.
        for (int id = 1; id <= 2; id++) {
            db.agregarCita(new Cita(id, 2, "Ana López", "terapia", 1, enDias(id, " 09:00:00"), "00:45:00",
                    "valoración", 1, "2026-01-10 10:00:00", "", 2, 2, "en agenda", "2026-01-10 10:00:00"));
        }
        Clinica.menu(home, R.id.nav_agenda_completa);
        ClinicDiaryActivity agenda = Clinica.abrir(home, ClinicDiaryActivity.class);
        // Both become "cancelado" and the agenda list ends empty.
        Clinica.esperar(() -> "cancelado".equals(db.obtenerCita(1).estado) && "cancelado".equals(db.obtenerCita(2).estado));
        Clinica.esperar(() -> agenda.lcitas.isEmpty());
        db.close();
    }
}
