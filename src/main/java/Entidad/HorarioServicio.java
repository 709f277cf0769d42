/*
 * Describes when one service is offered at one branch. The schedule is either a single general
 * schedule or one text per weekday, each as "start,end" times such as "08:00:00,14:00:00", with an
 * empty text meaning no service that day. obtenerHorario picks the text that applies to a date,
 * and esHabil, estaEntreHorario and esAMayorB are built on that choice. The static
 * esHorarioServicio checks a whole list of schedules. The advance time tiempo_anticipacion
 * ("HH:MM:SS") is parsed into hours and minutes on first use, and estaEntreHorario uses it to
 * reserve time before the closing hour.
 */
package Entidad;

import Extras.FechaForm;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class HorarioServicio implements Serializable {
    public int sucursal;
    public int servicio;
    public boolean esHorarioGeneral;
    public String horarioGeneral;
    public String hDomingo;
    public String hLunes;
    public String hMartes;
    public String hMiercoles;
    public String hJueves;
    public String hViernes;
    public String hSabado;
    public int maxSimultaneo;
    public String tiempo_anticipacion;
    public String fecha;

    /**
     * Defaults describe an empty per-day schedule with no open day, one simultaneous appointment
     * and 30 minutes of advance time.
     */
    public HorarioServicio(){
        this.sucursal = -1;
        this.servicio = -1;
        this.esHorarioGeneral = false;
        this.horarioGeneral = "";
        this.hDomingo = "";
        this.hLunes = "";
        this.hMartes = "";
        this.hMiercoles = "";
        this.hJueves = "";
        this.hViernes = "";
        this.hSabado = "";
        this.maxSimultaneo = 1;
        this.tiempo_anticipacion = "00:30:00";
        this.fecha = "";
    }

    /**
     * The parameters start with servicio and then sucursal, the reverse of the field order, so
     * swapping them at a call site goes unnoticed because both are int.
     */
    public HorarioServicio(int servicio, int sucursal, boolean esHorarioGeneral, String horarioGeneral, String hDomingo, String hLunes, String hMartes, String hMiercoles, String hJueves, String hViernes, String hSabado, int maxSimultaneo, String tiempo_anticipacion, String fecha){
        this.sucursal = sucursal;
        this.servicio = servicio;
        this.esHorarioGeneral = esHorarioGeneral;
        this.horarioGeneral = horarioGeneral;
        this.hDomingo = hDomingo;
        this.hLunes = hLunes;
        this.hMartes = hMartes;
        this.hMiercoles = hMiercoles;
        this.hJueves = hJueves;
        this.hViernes = hViernes;
        this.hSabado = hSabado;
        this.maxSimultaneo = maxSimultaneo;
        this.tiempo_anticipacion = tiempo_anticipacion;
        this.fecha = fecha;
    }


    public boolean esDomingo(){
        // True only for a per-day schedule whose Sunday text is not blank; a general schedule
        // always gives false here.
        return ( this.esHorarioGeneral == false ) && ( this.hDomingo.trim().length() > 0 );
    }

    public boolean esSabado(){
        return ( this.esHorarioGeneral == false ) && ( this.hSabado.trim().length() > 0 );
    }

    /**
     * Devuelve el horario (no completo) en tipo "Cadena" de un objeto de tipo "HorarioServicio"
     * Cuando se encuentra un hoario por día de semana vacío, se devuelve un vacio ""
     * @param c : fecha cuyo día de la semana se consulta
     * @return horario del día de la semana, o el horario general
     */
    public String obtenerHorario(Calendar c){
        // With a general schedule the weekday is ignored and horarioGeneral is returned for every
        // date, weekends included.
        if( this.esHorarioGeneral == false ){
            int dw = c.get(Calendar.DAY_OF_WEEK);
            switch(dw){
                case Calendar.SUNDAY: return this.hDomingo;
                case Calendar.MONDAY: return this.hLunes;
                case Calendar.TUESDAY: return this.hMartes;
                case Calendar.WEDNESDAY: return this.hMiercoles;
                case Calendar.THURSDAY: return this.hJueves;
                case Calendar.FRIDAY: return this.hViernes;
                case Calendar.SATURDAY: return this.hSabado;
            }
        }

        return this.horarioGeneral;
    }

    /**
     * Recibe los horarios de HorarioServicio completo y valida si la fecha dada tiene horario de servicio
     * @param c , fecha a validar
     * @param horarios , lista de horarios servicio
     * @return true si algún horario tiene servicio en el día de la semana de la fecha
     */
    public static boolean esHorarioServicio(Calendar c, List<HorarioServicio> horarios){
        // An empty list means no service.
        boolean retorno = false;
        if(horarios.size() == 0) return retorno;
        retorno = true;

        // The loop stops at the first schedule that serves the weekday of c, and any schedule that
        // does not sets false and moves on. The result is therefore true if and only if some entry
        // serves that day, where a general entry counts only Monday to Friday. For example, on a
        // Saturday with [general, per-day with hSabado "09:00:00,13:00:00"], the first entry sets
        // false and the second sets true.
        for( HorarioServicio  h : horarios){
            int dw = c.get(Calendar.DAY_OF_WEEK);
            if( h.esHorarioGeneral ){
                if( dw == Calendar.SATURDAY || dw == Calendar.SUNDAY ){
                    //Los sábados y domingos no se tiene horario
                    retorno = false;
                    continue;
                } else {
                    retorno = true;
                    break;
                }
            } else {
                switch(dw){
                    case Calendar.SUNDAY:
                        // The break after the switch only leaves the switch; the loop itself is
                        // ended by the break that follows it, and only after a non-empty day.
                        if(h.hDomingo.length() != 0) retorno = true;
                        else { retorno = false; continue; }
                        break;
                    case Calendar.MONDAY:
                        if( h.hLunes.length() != 0 ) retorno = true;
                        else { retorno = false; continue; }
                        break;
                    case Calendar.TUESDAY:
                        if( h.hMartes.length() != 0 ) retorno = true;
                        else { retorno = false; continue; }
                        break;
                    case Calendar.WEDNESDAY:
                        if( h.hMiercoles.length() != 0 ) retorno = true;
                        else { retorno = false; continue; }
                        break;
                    case Calendar.THURSDAY:
                        if( h.hJueves.length() != 0 ) retorno = true;
                        else { retorno = false; continue; }
                        break;
                    case Calendar.FRIDAY:
                        if( h.hViernes.length() != 0 ) retorno = true;
                        else { retorno = false; continue; }
                        break;
                    case Calendar.SATURDAY:
                        if( h.hSabado.length() != 0 ) retorno = true;
                        else { retorno = false; continue; }
                        break;
                }
                break;
            }
        }
        return retorno;
    }

    /**
     * Verifica que la fecha que se está recibiendo sea horario hábil
     * */
    public boolean esHabil(Calendar c) {
        boolean retorno = true;
        int dw = c.get(Calendar.DAY_OF_WEEK);
        // A general schedule on a weekday is workable at once. On weekends, and for every day of a
        // per-day schedule, the matching day text decides. Unlike esHorarioServicio, a general
        // schedule on a weekend can still count as workable if hSabado or hDomingo is non-empty.
        // Texts are checked with length(), so whitespace counts as content.
        if (this.esHorarioGeneral == false || (dw == Calendar.SUNDAY || dw == Calendar.SATURDAY)) {
            retorno = false;
            switch (dw) {
                case Calendar.SUNDAY:
                    if (this.hDomingo.length() > 0) retorno = true;
                    else retorno = false;
                    break;
                case Calendar.MONDAY:
                    if (this.hLunes.length() > 0) retorno = true;
                    else retorno = false;
                    break;
                case Calendar.TUESDAY:
                    if (this.hMartes.length() > 0) retorno = true;
                    else retorno = false;
                    break;
                case Calendar.WEDNESDAY:
                    if (this.hMiercoles.length() > 0) retorno = true;
                    else retorno = false;
                    break;
                case Calendar.THURSDAY:
                    if (this.hJueves.length() > 0) retorno = true;
                    else retorno = false;
                    break;
                case Calendar.FRIDAY:
                    if (this.hViernes.length() > 0) retorno = true;
                    else retorno = false;
                    break;
                case Calendar.SATURDAY:
                    if (this.hSabado.length() > 0) retorno = true;
                    else retorno = false;
                    break;
            }
        }

        return retorno;
    }

    public boolean estaEntreHorario(Calendar c, String duracion){
        boolean retorno = false;
        String hh = this.obtenerHorario(c);
        // Any text without exactly one comma-separated start and end is treated as not within the
        // schedule.
        if( hh.trim().isEmpty()) return retorno;
        if( ! hh.contains(",") ) return retorno;
        if(hh.trim().length() < 3) return retorno;
        String[] strIniFin = hh.split(",");
        if( strIniFin.length != 2 ) return retorno;
        String[] strFin = strIniFin[1].split(":");
        String[] strDur = duracion.split(":");
        // Only the closing time is compared, as seconds of the day. For the window
        // "08:00:00,14:00:00", c at 13:00, duration 00:30:00 and advance 00:30:00, the check is
        // 50400 - 46800 = 3600 against 1800 + 1800, which gives true. At 13:01 the difference is
        // 3540, which gives false. The opening time is not checked.
        long secCFin = FechaForm.horaASegundos(Integer.parseInt(strFin[0]), Integer.parseInt(strFin[1]), Integer.parseInt(strFin[2]) );
        long secCC = FechaForm.horaASegundos(FechaForm.getHours(c, 24), FechaForm.getMinutes(c), FechaForm.getSeconds(c) );
        long secCD = FechaForm.horaASegundos(Integer.parseInt(strDur[0]), Integer.parseInt(strDur[1]), Integer.parseInt(strDur[2]) );
        //Agregar el tiempo de anticipación de este horario
        long antic = (this.obtenerHorasAnticipacion() * 60 * 60) + (this.obtenerMinutosAnticipacion() * 60);

        if( secCFin - secCC >= secCD + antic )
            return true;

        return false;
    }

    /**
     * Averigua si el valor 'A' de tipo [HorarioServicio] es mayor al horario 'B' de tipo [HorarioServicio]
     * pero justo en el mismo día.
     * Entradas:
     *     c: es un día de la semana
     *     A: Horario A
     *     B: Horario B
     */
    public static boolean esAMayorB(HorarioServicio A, HorarioServicio B, Calendar c){
        boolean retorno = true;
        //Verificar si la fecha en el día a comprobar sólo es mayor al horario (en ese día) a validar
        String dtA = A.obtenerHorario(c);
        String dtB = B.obtenerHorario(c);
        if( dtA == null || dtB == null ) return false;
        // Returns true only when FechaForm.esIntervaloHoraMenor returns exactly 1 for A's and B's
        // texts for the weekday of c.
        if( FechaForm.esIntervaloHoraMenor(dtA, dtB) != 1 ) retorno = false;

        return retorno;
    }

    private int horasAnticipacion = 0;
    private int minutosAnticipacion = 0;
    /**
     * Once set, tiempo_anticipacion is no longer read, so later direct writes to that field do not
     * change the hours and minutes returned; use asignarAnticipacion instead.
     */
    boolean tiempoParseado = false;
    private void parsearTiempoAnticipacion(){
        // Takes only the first two parts, e.g. "01:15:00" gives 1 hour and 15 minutes; a value
        // without a colon throws when parsed.
        String[] ta = this.tiempo_anticipacion.split(":");
        this.horasAnticipacion = Integer.parseInt(ta[0]);
        this.minutosAnticipacion = Integer.parseInt(ta[1]);
        this.tiempoParseado = true;
    }

    public int obtenerHorasAnticipacion(){
        if( this.tiempoParseado == false ) this.parsearTiempoAnticipacion();
        return this.horasAnticipacion;
    }

    public int obtenerMinutosAnticipacion(){
        if( this.tiempoParseado == false ) this.parsearTiempoAnticipacion();
        return this.minutosAnticipacion;
    }

    public void asignarAnticipacion(int horas, int minutos){
        this.horasAnticipacion = horas;
        this.minutosAnticipacion = minutos;
        // Keeps the text and the parsed values in step, e.g. (1, 5) is stored as "01:05:00", and
        // sets the flag so the text is not parsed again.
        this.tiempo_anticipacion = FechaForm.paddingLeftChar('0', horas, 2) + ":" + FechaForm.paddingLeftChar('0', minutos, 2) + ":00";
        this.tiempoParseado = true;
    }
}
