/*
 * Holds one appointment slot as separate text parts: date, start time, end time and duration. The
 * Calendars for start and end are built from those parts on first request and cached per instance.
 * obtenerStrFechaInicio joins date and start time into the "date time" key that
 * FechasCitaNoDisponible.existe looks up. The remaining methods format the values for display
 * through FechaForm.
 */
package Entidad;

import Extras.FechaForm;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Clase que contiene la fecha y hora de una cita
 */
public class Horario implements Serializable {
    //Duración se almacena en STR
    public String fecha, horaInicio, horaFin, duracion;

    public Horario(String fecha, String horaInicio, String horaFin, String duracion){
        this.fecha = fecha;
        this.horaInicio = horaInicio;
        this.horaFin = horaFin;
        this.duracion = duracion;
    }

    public String getHoraInicialF12(){
        return FechaForm.horaFormal12(this.horaInicio, true);
    }

    public String getHoraFinalF12(){
        return FechaForm.horaFormal12(this.horaFin, true);
    }

    public String getDuracion(){
        return FechaForm.duracionFormal12(this.duracion);
    }

    /**
     * Caches filled on first use; changing fecha or the hour fields afterwards does not rebuild
     * them.
     */
    private Calendar fInicio = null;
    private Calendar fFin = null;

    public Calendar generarFInicio(){
        if( this.fInicio == null ){
            String[] f = this.fecha.split("-");
            String[] h = this.horaInicio.split(":");
            fInicio = Calendar.getInstance(); //0->ano, 1->mes, 2->dia
            // The month part of fecha is passed to Calendar.set unchanged, so it is read as
            // zero-based (January is 0); generarFFin and obtenerFechaFormatoMYSQL rely on that
            // same convention.
            fInicio.set(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(h[0]), Integer.parseInt(h[1]), Integer.parseInt(h[2]));
        }
        return fInicio;
    }

    public Calendar generarFFin(){
        if( this.fFin == null ){
            String[] f = this.fecha.split("-");
            String[] h = this.horaFin.split(":");
            fFin = Calendar.getInstance(); //0->ano, 1->mes, 2->dia
            fFin.set(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(h[0]), Integer.parseInt(h[1]), Integer.parseInt(h[2]));
        }
        return fFin;
    }

    public String obtenerStrFechaInicio(){
        return this.fecha + ' ' + this.horaInicio;
    }

    public String obtenerStrFechaFin(){
        return this.fecha + ' ' + this.horaFin;
    }

    public String obtenerFechaFormal(){
        return FechaForm.parsearFechaCompletaForma( this.generarFInicio() );
    }

    public String obtenerFechaFormatoMYSQL(){
        String[] el = this.fecha.split("-");
        // Adds one to turn the zero-based month into the calendar month and pads it to two digits,
        // e.g. "2018-1-05" with start "08:30:00" gives "2018-02-05 08:30:00"; the day is copied
        // without padding.
        return el[0] + "-" + FechaForm.paddingLeftChar('0', Integer.parseInt(el[1])+1, 2) + "-" + el[2] + " " + this.horaInicio;
    }
}
