/*
 * Represents a candidate appointment slot while available times are being built up. The
 * constructor splits a combined "date time" value when fechaIncluida is set and otherwise keeps
 * only the hour, leaving fecha empty. incluye decides whether two slots collide: first by overlap
 * of their minute ranges, then by rules about which services may share time. esFechaAMenorIgualB
 * orders two slots by date, and the last methods format the slot for display.
 */
package Entidad;

import Extras.FechaForm;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Esta clase mantiene los horarios disponibles por ir dándose para su posterior revisión.
 */
public class HorarioCita implements Serializable {
    public boolean fechaIncluida; //Si la hora de inicio recibida incluye también la fecha
    public String fecha;
    public String horaInicio;
    public String duracion;
    public int servicio;
    public boolean esSeleccionado;
    private boolean disponible;
    public String turno;
    public boolean vencido; //False por defecto
    public HorarioCita(String horaInicio, String duracion, int servicio, boolean fechaIncluida, String turno){
        this.fechaIncluida = fechaIncluida;
        if( this.fechaIncluida ){
            // Expects exactly "date time" separated by one space; a value with no space throws
            // ArrayIndexOutOfBoundsException.
            String[] divs = horaInicio.split(" ");
            this.fecha = divs[0];
            this.horaInicio = divs[1];
        } else {
            this.fecha = "";
            this.horaInicio = horaInicio;
        }

        this.duracion = duracion;
        this.servicio = servicio;
        this.esSeleccionado = false;
        this.disponible = true;
        this.turno = turno;
        this.vencido = false;
    }

    public String fechaCita(){
        return this.fecha + " " + this.horaInicio;
    }

    public void asignarDisponibilidad(boolean b){
        this.disponible = b;
    }

    public boolean estaDisponible(){
        return this.disponible;
    }

    public boolean incluye(HorarioCita B, boolean esTerapia, int servicio, boolean aceptaTraslape){
        boolean retorno = false;
        long AIni, AFin, BIni, BFin;
        //Convertir a minutos "ini" y "fin" de la intersección
        AIni = FechaForm.convertirMinutos(this.horaInicio); //Formato: 00:00:00 (de mayor a menor)
        // Ranges are in minutes from the hour text, e.g. "09:00:00" with duration "00:30:00" gives
        // [540, 570].
        AFin = AIni + FechaForm.convertirMinutos(this.duracion);
        BIni = FechaForm.convertirMinutos(B.horaInicio);
        BFin = BIni + FechaForm.convertirMinutos(B.duracion);

        //[AIni,AFin] = [1,2]; [BIni,BFin] = [1,2]
        if( (AIni == BIni) || (AFin == BFin) ){
            retorno = true;
        } else if( (AIni > BIni && AFin < BFin) || (BIni > AIni && BFin < AFin) ){
            retorno = true;
        } else if( (AIni > BIni && AIni < BFin) || (BIni > AIni && BIni < AFin) ){
            retorno = true;
        } else if( (AFin > BIni && AFin < BFin) || (BFin > AIni && BFin < AFin) ){
            retorno = true;
        }

		/*Nota: sólo los servicios de terapia 1 y 2 funcionan en simultáneo (es decir, en conjunto)
		*/
        if( retorno ){
            if( esTerapia ){
                if( aceptaTraslape ){
                    if( this.servicio == servicio ) retorno = true; else retorno = false;
                } else {
                    if( this.servicio == 1 || this.servicio == 2 ){
                        retorno = true;
                    } else {
                        retorno = false;
                    }
                }
            } else {
                if( this.servicio == servicio ) retorno = true; else retorno = false;
            }
        }

        return retorno;
    }

    /**
     * Returns false whenever either slot lacks a date. Otherwise it returns false only if B's date
     * is at least one second earlier than A's, e.g. A 2018-02-03 and B 2018-02-02 give a
     * difference of -86400000 ms, so false.
     */
    public static boolean esFechaAMenorIgualB(HorarioCita A, HorarioCita B){
        boolean retorno = true;
        if( A.fechaIncluida && B.fechaIncluida ){
            int errorMinimo = 1000;
            Calendar cA = FechaForm.convertirACalendarDeServidorSimple(A.fecha);
            Calendar cB = FechaForm.convertirACalendarDeServidorSimple(B.fecha);
            long dif = cB.getTimeInMillis() - cA.getTimeInMillis();
            if( dif < 0 && Math.abs(dif) >=  errorMinimo ) retorno = false;
        } else {
            retorno = false;
        }

        return retorno;
    }

    /** Métodos para generar la fecha en formato "LEGIBLE" mostrable en el usuario */
    public String obtenerDuracionFormal(){ return FechaForm.duracionFormal12(this.duracion); }
    public String obtenerFechaFormal(){ return FechaForm.parsearFechaCompletaForma(FechaForm.convertirACalendarDeServidorSimple(this.fecha)); }
    public String obtenerHoraInicialFormal(){ return FechaForm.horaFormal12(this.horaInicio, true); }
    /**
     * The end time is computed as start plus duration, since no end is stored.
     */
    public String obtenerHoraFinalFormal(){ return FechaForm.horaFormal12(FechaForm.agregarDuracion(this.horaInicio, this.duracion), true); }
}
