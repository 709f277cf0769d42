/*
 * Represents one appointment whose start is kept as the server text fecha_cita ("YYYY-MM-DD
 * HH:MM:SS"), from which a Calendar is parsed lazily through FechaForm and cached.
 * modificarFechaCita replaces the text and refreshes that cache together. The related therapist,
 * branch, user and service are looked up by id through a DBHelper passed in, and the static
 * colorEstado table turns the status text into a color resource for display.
 */
package Entidad;

import Extras.FechaForm;

import Modelo.DBHelper;

import com.melroto.agendafisiomer.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Cita implements Serializable {
    /**
     * Static and shared by every instance; keys must match estado exactly, so "Cancelado" or
     * "cancelado " finds no entry.
     */
    public static Map<String, Integer> colorEstado = new HashMap<String, Integer>();

    static {
        colorEstado.put("en agenda", R.color.cita_en_agenda);
        colorEstado.put("modificado", R.color.cita_modificado);
        colorEstado.put("finalizado", R.color.cita_finalizado);
        colorEstado.put("cancelado", R.color.cita_cancelado);
    }

    public int id;
    public int usuario;
    public String nombrePaciente;
    public String tipo;
    public int  sucursal;
    public String fecha_cita;   //Guarda la fecha y la hora de inicio de la cita
    public String descripcion;
    public int servicio;
    public String fecha;
    public String nota;
    public int terapeuta;
    public int terapeuta_original;
    public String duracion;
    public String estado;
    public String fecha_actualizacion;

    /**
     * Cache for getFechaCita; assigning fecha_cita directly leaves it holding the old date, so
     * change the date through modificarFechaCita.
     */
    private Calendar fechaCalendario = null;

    //Creación de una cita
    public Cita(int id, int usuario, String nombrePaciente, String tipo, int sucursal, String fecha_cita, String duracion, String descripcion, int servicio, String fecha, String nota,
                int terapeuta, int terapeuta_original, String estado, String fecha_actualizacion){
        this.id = id;
        this.usuario = usuario;
        this.nombrePaciente = nombrePaciente;
        this.tipo = tipo;
        this.sucursal = sucursal;
        this.fecha_cita = fecha_cita;
        this.descripcion = descripcion;
        this.servicio = servicio;
        this.fecha = fecha;
        this.nota = nota;
        this.terapeuta = terapeuta;
        this.terapeuta_original = terapeuta_original;
        this.duracion = duracion;
        this.estado = estado;
        this.fecha_actualizacion = fecha_actualizacion;
    }

    public void modificarFechaCita(String nuevaFecha, String duracion){
        //El formato es "YYYY-MM-DD HH:MM:SS" (ya viene en ese formato desde el servidor MySQL)
        this.fecha_cita = nuevaFecha;
        this.duracion = duracion;
        // Reparsed eagerly because a stale cache would make getFechaCita and fechaFormal keep
        // returning the previous date.
        this.fechaCalendario = FechaForm.convertirACalendarDeServidor(this.fecha_cita);
    }

    public Terapeuta obtenerTerapeuta(DBHelper db){
        // An id of zero or below means none is assigned, so null is returned without querying; the
        // same rule applies to the three lookups below.
        return (this.terapeuta > 0) ? db.obtenerTerapeuta(this.terapeuta) : null;
    }

    public Terapeuta obtenerTerapeutaOriginal(DBHelper db){
        return (this.terapeuta_original > 0) ? db.obtenerTerapeuta(this.terapeuta_original) : null;
    }

    public Sucursal obtenerSucursal(DBHelper db){
        return (this.sucursal > 0) ? db.obtenerSucursal(this.sucursal)  : null;
    }

    public Usuario obtenerUsuario(DBHelper db){
        return (this.usuario > 0) ? db.obtenerUsuario(this.usuario) : null;
    }

    /**
     * Parsed only on the first call and reused afterwards.
     */
    public Calendar getFechaCita(){
        if( this.fechaCalendario == null ) this.fechaCalendario = FechaForm.convertirACalendarDeServidor(this.fecha_cita);
        return this.fechaCalendario;
    }

    public String fechaFormal(){
        return FechaForm.parsearFechaCompletaForma(this.getFechaCita());
    }

    public String getHoraCita(){
        // Takes the text after the first space, e.g. "2018-02-02 08:30:00" gives "08:30:00"; a
        // value with no space throws ArrayIndexOutOfBoundsException.
        return this.fecha_cita.split(" ")[1];
    }

    public String obtenerHoraFormal12(){
        return FechaForm.horaFormal12(this.getHoraCita(), true);
    }

    public Integer obtenerColorEstado(){
        // A null or unlisted estado gets no map entry, so the neutral divider color is returned
        // instead of null.
        Integer color = colorEstado.get(this.estado);
        if( color == null )
            color = R.color.divider;
        return color;
    }

    public Servicio obtenerServicio(DBHelper db){
        // Whether the lookup runs depends on descripcion being non-empty, not on the servicio id.
        return ( this.descripcion.length() > 0 ) ? db.obtenerServicio(this.servicio)  : null;
    }
}
