/*
 * Holds one therapist's working schedule at one branch and answers whether a given moment can take
 * an appointment. A schedule is either one general range, used for every day, or one range per
 * weekday, each a "start,end" string with "HH:MM:SS" times, where an empty string means no hours
 * that day. obtenerHorarioDia picks the range for a Calendar's weekday. estaEnHorario combines
 * that range with an appointment duration and the lead time to decide whether the appointment
 * still fits. The lead time is kept as a string and parsed lazily into two cached ints that share
 * the tiempoParseado flag.
 */
package Entidad;

import Extras.FechaForm;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class HorarioTerapeuta  implements Serializable {

    /**
     * Cached hours and minutes of the lead time; they hold real values only once tiempoParseado is
     * true, so read them through obtenerHorasAnticipacion and obtenerMinutosAnticipacion.
     */
    private int horasAnticipacion=0;
    private int minutosAnticipacion=0;

    /**
     * Set by parsearTiempoAnticipacion or asignarAnticipacion; assigning tiempo_anticipacion
     * directly after that leaves the cached ints stale, while asignarAnticipacion updates the
     * string and both ints together.
     */
    boolean tiempoParseado=false;

    public int sucursal;
    public int terapeuta;

    /**
     * When true, obtenerHorarioDia returns horarioGeneral for every day, and esHorarioTerapeuta
     * treats the schedule as covering Monday to Friday only.
     */
    public boolean esHorarioGeneral;
    public String horarioGeneral;
    /**
     * Per-day ranges, read only when esHorarioGeneral is false; a non-empty string means the
     * therapist works that day.
     */
    public String hDomingo;
    public String hLunes;
    public String hMartes;
    public String hMiercoles;
    public String hJueves;
    public String hViernes;
    public String hSabado;

    public String turno;

    public boolean aceptaValoracion;
    public boolean aceptaTratamiento;
    /**
     * Durations as "HH:MM:SS", split on ':' into three numbers by callers such as estaEnHorario.
     */
    public String duracionValoracion;
    public String duracionTratamiento;

    public int maxValoracion;
    public int maxTratamiento;

    public boolean terapiasEnTraslape;
    /**
     * Lead time as "HH:MM:SS"; only the hours and minutes parts are read by
     * parsearTiempoAnticipacion.
     */
    public String tiempo_anticipacion;

    public String fecha;

    /**
     * Defaults: ids of -1, a general schedule with empty ranges, 45-minute durations and a
     * 30-minute lead time.
     */
    public HorarioTerapeuta (){
        sucursal=-1;
        terapeuta=-1;
        esHorarioGeneral=true;
        horarioGeneral="";
        hDomingo="";
        hLunes="";
        hMartes="";
        hMiercoles="";
        hJueves="";
        hViernes="";
        hSabado="";
        turno="";
        aceptaValoracion=false;
        aceptaTratamiento=false;
        duracionValoracion="00:45:00";
        duracionTratamiento="00:45:00";
        maxValoracion=0;
        maxTratamiento=0;
        terapiasEnTraslape=false;
        tiempo_anticipacion="00:30:00";
        fecha="";
    }

    /**
     * Note the argument order: tiempo_anticipacion comes before terapiasEnTraslape. tiempoParseado
     * stays false, so the lead time is parsed on first use.
     */
    public HorarioTerapeuta(int sucursal, int terapeuta, boolean esHorarioGeneral, String horarioGeneral, String hDomingo,
                            String hLunes, String hMartes, String hMiercoles, String hJueves, String hViernes, String hSabado,
                            String turno, boolean aceptaValoracion, boolean aceptaTratamiento, String duracionValoracion,
                            String duracionTratamiento, int maxValoracion, int maxTratamiento,
                            String tiempo_anticipacion, boolean terapiasEnTraslape, String fecha) {
        this.sucursal = sucursal;
        this.terapeuta = terapeuta;
        this.esHorarioGeneral = esHorarioGeneral;
        this.horarioGeneral = horarioGeneral;
        this.hDomingo = hDomingo;
        this.hLunes = hLunes;
        this.hMartes = hMartes;
        this.hMiercoles = hMiercoles;
        this.hJueves = hJueves;
        this.hViernes = hViernes;
        this.hSabado = hSabado;
        this.turno = turno;
        this.aceptaValoracion = aceptaValoracion;
        this.aceptaTratamiento = aceptaTratamiento;
        this.duracionValoracion = duracionValoracion;
        this.duracionTratamiento = duracionTratamiento;
        this.maxValoracion = maxValoracion;
        this.maxTratamiento = maxTratamiento;
        this.tiempo_anticipacion =tiempo_anticipacion;
        this.terapiasEnTraslape = terapiasEnTraslape;
        this.fecha = fecha;
    }

    /**
     * Trims the Sunday string, so a string of only spaces counts as no hours here, unlike in
     * esHabil, which checks length alone.
     */
    public boolean esDomingo(){
        return !esHorarioGeneral && hDomingo.trim().length()>0;
    }

    public boolean esSabado(){
        return !esHorarioGeneral && hSabado.trim().length()>0;
    }

    /**
     * For a general schedule Monday to Friday is workable without looking at horarioGeneral, while
     * Saturday and Sunday fall into the switch and depend on hSabado and hDomingo. For a per-day
     * schedule each day depends on its own string being non-empty.
     */
    public boolean esHabil(Calendar c){
        boolean retorno=true;

        int dw=c.get(Calendar.DAY_OF_WEEK);

        if(!esHorarioGeneral || dw==Calendar.SUNDAY || dw == Calendar.SATURDAY){
            retorno=false;
            switch(dw){
                case Calendar.SUNDAY:
                    if(hDomingo.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
                case Calendar.MONDAY:
                    if(hLunes.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
                case Calendar.TUESDAY:
                    if(hMartes.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if(hMiercoles.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
                case Calendar.THURSDAY:
                    if(hJueves.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
                case Calendar.FRIDAY:
                    if(hViernes.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
                case Calendar.SATURDAY:
                    if(hSabado.length()>0){
                        retorno=true;
                    }else{
                        retorno=false;
                    }
                    break;
            }
        }

        return retorno;
    }

    /**
     * Checks only the time left before the range's end, not the start: it needs end minus the
     * current time of day to be at least duration plus lead time. For example, with an end of
     * 18:00:00, a time of 17:00:00, a duration of 00:45:00 and a 30-minute lead, one hour remains
     * but 75 minutes are needed, so the result is false.
     */
    public boolean estaEnHorario(Calendar c, String duracion){
        boolean retorno;

        try{
            String hh = obtenerHorarioDia(c);

            // Without exactly one start and one end the result is false; a null day string throws
            // here and ends up false through the catch.
            if(!hh.trim().isEmpty() && hh.contains(",") && hh.length()>=3){
                String[] strIniFin = hh.split(",");
                if(strIniFin.length != 2){
                    retorno=false;
                }else{

                    String[] strFin = strIniFin[1].split(":");
                    String[] strDur = duracion.split(":");

                    long secCFin = FechaForm.horaASegundos(
                            Integer.parseInt(strFin[0]),
                            Integer.parseInt(strFin[1]),
                            Integer.parseInt(strFin[2])
                    );

                    long secCC = FechaForm.horaASegundos(
                            FechaForm.getHours(c,24),
                            FechaForm.getMinutes(c),
                            FechaForm.getSeconds(c)
                    );

                    long secCD = FechaForm.horaASegundos(
                            Integer.parseInt(strDur[0]),
                            Integer.parseInt(strDur[1]),
                            Integer.parseInt(strDur[2])
                    );

                    // Lead time converted to seconds, parsing tiempo_anticipacion first if needed.
                    long antic = obtenerHorasAnticipacion()*60*60+obtenerMinutosAnticipacion()*60;

                    retorno = ((secCFin - secCC) >= (secCD+antic));
                }

            }else{
                retorno=false;
            }


        }catch (Exception ex){
            // Any malformed time string, such as a missing ':' part or a non-numeric part, lands
            // here and yields false instead of propagating.
            ex.printStackTrace();
            retorno = false;
        }

        return retorno;
    }

    /**
     * Returns true if any schedule in the list accepts the requested kind of appointment and
     * covers c's weekday; an empty list gives false. A general schedule returns true at once on a
     * weekday and counts as not covering weekends, whatever hSabado and hDomingo hold. A per-day
     * schedule covers the day when that day's string is non-empty.
     */
    public static boolean esHorarioTerapeuta(Calendar c, List<HorarioTerapeuta> horarios, boolean esValoracion) {
        boolean retorno = false;

        if (horarios.size() != 0) {
            retorno = true;

            for (HorarioTerapeuta h : horarios) {
                // A schedule that rejects this appointment kind sets false and the loop moves on
                // to the next one.
                if ((esValoracion && !h.aceptaValoracion) || (!esValoracion && !h.aceptaTratamiento)) {
                    retorno = false;
                } else {
                    int dw = c.get(Calendar.DAY_OF_WEEK);

                    if (h.esHorarioGeneral) {
                        if (dw != Calendar.SATURDAY && dw != Calendar.SUNDAY) {
                            return true;
                        } else {
                            retorno=false;
                        }
                    }else{
                        switch (dw) {
                            case Calendar.SUNDAY:
                                if (h.hDomingo.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                            case Calendar.MONDAY:
                                if (h.hLunes.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                            case Calendar.TUESDAY:
                                if (h.hMartes.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                            case Calendar.WEDNESDAY:
                                if (h.hMiercoles.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                            case Calendar.THURSDAY:
                                if (h.hJueves.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                            case Calendar.FRIDAY:
                                if (h.hViernes.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                            case Calendar.SATURDAY:
                                if (h.hSabado.length() != 0) {
                                    retorno = true;
                                } else {
                                    retorno = false;
                                }
                                break;
                        }
                    }
                }

                // Stop at the first covering schedule so a later non-matching one cannot reset the
                // result to false.
                if(retorno){
                    break;
                }
            }

        }

        return retorno;
    }

    /**
     * Splits on ',' and formats both ends with FechaForm.horaFormal12, joined by " - "; input
     * without exactly two parts comes back unchanged.
     */
    public static String htIntervaloFormal(String hini_hfin){
        String[] hintervalo = hini_hfin.split(",");
        return (hintervalo.length == 2) ? FechaForm.horaFormal12(hintervalo[0],true)+
                " - "+ FechaForm.horaFormal12(hintervalo[1],true): hini_hfin;
    }

    public String duracionFormalValoracion(){
        return FechaForm.duracionFormal12(this.duracionValoracion);
    }

    public String duracionFormalTratamiento(){
        return FechaForm.duracionFormal12(this.duracionTratamiento);
    }

    /**
     * Returns null only when the selected field itself is null, since the switch handles every
     * DAY_OF_WEEK value.
     */
    public String obtenerHorarioDia (Calendar c){
        String horario =null;
        if(esHorarioGeneral) {
            horario = this.horarioGeneral;
        } else {

            int dw=c.get(Calendar.DAY_OF_WEEK);

            switch(dw){
                case Calendar.SUNDAY:
                    horario =  hDomingo;
                    break;
                case Calendar.MONDAY:
                    horario =  hLunes;
                    break;
                case Calendar.TUESDAY:
                    horario =  hMartes;
                    break;
                case Calendar.WEDNESDAY:
                    horario =  hMiercoles;
                    break;
                case Calendar.THURSDAY:
                    horario =  hJueves;
                    break;
                case Calendar.FRIDAY:
                    horario =  hViernes;
                    break;
                case Calendar.SATURDAY:
                    horario =  hSabado;
                    break;
            }
        }
        return horario;
    }

    /**
     * False when either schedule has no range for c's day; otherwise true only when
     * FechaForm.esIntervaloHoraMenor(dtA, dtB) returns exactly 1.
     */
    public static boolean esAMayorB(HorarioTerapeuta A, HorarioTerapeuta B, Calendar c){
        boolean retorno = true;
        String dtA = A.obtenerHorarioDia(c);
        String dtB = B.obtenerHorarioDia(c);

        if(dtA == null || dtB == null){
            retorno = false;
        }else if (FechaForm.esIntervaloHoraMenor(dtA,dtB) != 1){
            retorno = false;
        }

        return retorno;
    }

    /**
     * A string without ':' or with non-numeric parts throws before the flag is set, so the
     * exception reaches the caller and the next call tries again.
     */
    private void parsearTiempoAnticipacion(){
        String[] ta = tiempo_anticipacion.split(":");
        horasAnticipacion = Integer.parseInt(ta[0]);
        minutosAnticipacion = Integer.parseInt(ta[1]);
        tiempoParseado=true;
    }

    public int obtenerHorasAnticipacion(){
        if(!tiempoParseado){
            parsearTiempoAnticipacion();
        }
        return horasAnticipacion;
    }

    public int obtenerMinutosAnticipacion(){
        if(!tiempoParseado){
            parsearTiempoAnticipacion();
        }
        return minutosAnticipacion;
    }

    /**
     * Rebuilds the string as zero-padded "HH:MM:00", so (1, 5) gives "01:05:00", and marks the
     * ints as current so no later parse overwrites them.
     */
    public void asignarAnticipacion(int horas, int minutos){
        this.horasAnticipacion=horas;
        this.minutosAnticipacion = minutos;

        tiempo_anticipacion = FechaForm.paddingLeftChar('0',horas,2)+":"+FechaForm.paddingLeftChar('0',minutos,2)+":00";
        tiempoParseado=true;
    }

}
