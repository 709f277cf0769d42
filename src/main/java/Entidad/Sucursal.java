/*
 * Holds a branch record and lazily loads the names of its therapists and services from the local
 * database. Each list is fetched once per instance on the first call and then cached, so later
 * calls return the same list and ignore their Context argument.
 */
package Entidad;

import Modelo.DBHelper;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sucursal implements Serializable{

    public int id;
    public String nombre;
    public String direccion;
    public String horario;
    public String telefono;
    public boolean disponible;
    public String imagen;
    public String fecha;

    /**
     * null means not loaded yet; the getters fill these on first use.
     */
    private List<String> terapeutas = null;
    private List<String> servicios = null;

    public Sucursal(int id, String nombre, String direccion, String horario, String telefono, boolean disponible, String imagen, String fecha) {
        this.id = id;
        this.nombre = nombre;
        this.direccion = direccion;
        this.horario = horario;
        this.telefono = telefono;
        this.disponible = disponible;
        this.imagen = imagen;
        this.fecha = fecha;
    }

    /**
     * The empty list is assigned before the query, so if DBHelper throws, that empty list stays
     * cached and later calls do not retry the database.
     */
    public List<String> obtenerListaTerapeutas(Context context){
        if(terapeutas == null){
            terapeutas = new ArrayList<>();
            try{
                DBHelper db = new DBHelper(context);
                terapeutas = db.obtenerNombresTerapeutasPorSucursal(this.id);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        return terapeutas;
    }

    /**
     * Same load-once pattern as obtenerListaTerapeutas, keyed by this branch's id.
     */
    public List<String> obtenerListaServicios(Context context){
        if(servicios == null){
            servicios = new ArrayList<>();
            try{
                DBHelper db = new DBHelper(context);
                servicios = db.obtenerNombreServiciosPorSucursal(id);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return servicios;
    }

    /**
     * Placeholder branch with id 0 and fixed text values, marked unavailable.
     */
    public static Sucursal obtenerInstanciaGenerica(){
        return new Sucursal(0, "Desconocido", "No disponible", "No disponible", "No disponible", false, "sucursal_fisiomer.jpg", "Fecha no disponible");
    }
}
