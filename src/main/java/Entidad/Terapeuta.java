/*
 * Holds a therapist record, with flags for whether the therapist gives valuation and treatment
 * appointments. The therapist's schedules and branch names are loaded lazily from the local
 * database by id on first request. After that they are cached on the instance, so later calls
 * return the same lists without another query.
 */
package Entidad;

import Extras.FechaForm;

import Modelo.DBHelper;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Terapeuta implements Serializable {
    public int id;
    public String nombre;
    public String descripcion;
    public String imagen;
    public boolean disponibilidad;
    public String fecha;

    public boolean davaloracion;
    public boolean datratamiento;

    /**
     * null until first loaded; after a failed load they hold an empty list, so the query is not
     * repeated.
     */
    private List<HorarioTerapeuta> horarios = null;
    private List<String> nombreSucursales = null;

    /**
     * Creates a placeholder with empty text and both flags off, stamping fecha with the current
     * time through FechaForm.obtenerFormatoSQL.
     */
    public Terapeuta(int id) {
        this.id = id;
        this.nombre = "";
        this.descripcion = "";
        this.imagen = "";
        this.disponibilidad = false;
        this.fecha = FechaForm.obtenerFormatoSQL(Calendar.getInstance());

        this.davaloracion = false;
        this.datratamiento = false;
    }

    public Terapeuta(int id, String nombre, String descripcion, String imagen, boolean disponibilidad,
                        boolean davaloracion, boolean datratamiento, String fecha){
        this.id = id;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.imagen = imagen;
        this.disponibilidad = disponibilidad;
        this.fecha = fecha;

        this.davaloracion = davaloracion;
        this.datratamiento = datratamiento;
    }

    /**
     * If DBHelper throws, an empty list is cached instead; otherwise whatever
     * obtenerHorariosTerapeuta returns is cached as is.
     */
    public List<HorarioTerapeuta> obtenerHorarios(Context context){
        if(horarios == null){
            try{
                DBHelper dbHelper = new DBHelper(context);
                horarios = dbHelper.obtenerHorariosTerapeuta(id);
            }catch (Exception ex){
                ex.printStackTrace();
                horarios = new ArrayList<>();
            }
        }
        return horarios;
    }

    /**
     * The empty list is set before querying, so a failure leaves it cached and later calls skip
     * the database.
     */
    public List<String> obtnerSucursalesDeTrabajo(Context context){
        if(nombreSucursales == null){
            nombreSucursales = new ArrayList<>();
            try{
                DBHelper dbHelper = new DBHelper(context);
                nombreSucursales = dbHelper.obtenerNombresSucursalesPorTerapeuta(id);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return nombreSucursales;
    }

    /**
     * Placeholder therapist with id 0, unavailable, offering neither appointment kind.
     */
    public static Terapeuta obtenerInstanciaGenerica(){
        return new Terapeuta(0, "Desconocido", "Sin descripcion", "fisiomer.jpg", false,
                false, false, "Fecha Desconocida");
    }
}
