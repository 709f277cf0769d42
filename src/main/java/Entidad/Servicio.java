/*
 * Holds a service record whose duration is a time string converted to minutes or seconds through
 * FechaForm. An ASCII-only form of the name is available, and the names of the branches that offer
 * the service come from the local database on each request.
 */
package Entidad;

import Extras.FechaForm;

import Modelo.DBHelper;

import android.content.Context;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.List;

public class Servicio implements Serializable {

    public int id;
    public String nombre;
    public String descripcion;
    public String duracion;

    public String categoria;
    public String fecha;

    public Servicio(int id, String nombre, String descripcion, String duracion, String categoria, String fecha) {
        this.id = id;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.duracion = duracion;
        this.categoria = categoria;
        this.fecha = fecha;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * every non-ASCII character, so "Valoración" becomes "Valoracion" and characters with no ASCII
     * base are removed entirely.
     */
    public String obtenerNombreNOUTF(){
        return Normalizer.normalize(nombre, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    public int obtenerDuracionMinutos(){
        return FechaForm.convertirMinutos(duracion);
    }

    public int obtenerDuracionSegundos(){
        return FechaForm.convertirSegundos(duracion);
    }

    /**
     * Nothing is cached: each call opens a DBHelper, queries by this service's id and closes the
     * helper again.
     */
    public List<String> obtenerNombresSucursales(Context context){
        DBHelper db = new DBHelper(context);
        List<String> lista = db.obtenerNombreSucursalesPorServicio(id);
        db.close();
        return lista;
    }
}
