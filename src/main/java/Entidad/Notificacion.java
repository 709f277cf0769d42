/*
 * Holds a notification sent by a therapist to a user, with a numeric type code. The static map and
 * its two helpers convert between type codes and names: "general", "oferta" and "anuncio" map to
 * 0, 1 and 2. Any code without a map entry, including 3 and the default -1, is described as
 * "Desconocido".
 */
package Entidad;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Notificacion implements Serializable {

    /**
     * Public and mutable, so entries added or changed here affect every later
     * obtenerDescripcionTipo call.
     */
    public static Map<Integer, String> strTipo = new HashMap<>();
    static {
        strTipo.put(0,"General");
        strTipo.put(1,"Oferta");
        strTipo.put(2,"Anuncio");
    }

    /**
     * Case-insensitive, so "OFERTA" gives 1, while an unknown name such as "promo" gives 3, which
     * has no map entry. A null argument throws NullPointerException.
     */
    public static int encontrarTipo (String v){
        return (v.equalsIgnoreCase("general"))? 0 :
               (v.equalsIgnoreCase("oferta"))? 1 :
               (v.equalsIgnoreCase("anuncio"))? 2 : 3;
    }

    public static String obtenerDescripcionTipo(int v){
        String value = strTipo.get(v);
        if(value == null){
            value = "Desconocido";
        }
        return value;
    }

    public int id;
    public int terapeuta;
    public int usuario;
    public String titulo;
    public String mensaje;
    public String imagen;
    public String fecha;
    public String fechaActualizado;
    public String fecha_expiracion;
    public int tipo;

    public String nombreTerapeuta;
    public String nombreUsuario;
    public String correoUsuario;

    /**
     * -1 in the ids and type marks them as unset; the display names get placeholder values.
     */
    public Notificacion() {
        this.id = -1;
        this.terapeuta = -1;
        this.usuario = -1;
        this.titulo = "";
        this.mensaje = "";
        this.imagen = "";
        this.fecha = "";
        this.fechaActualizado = "";
        this.fecha_expiracion="";
        this.tipo=-1;

        nombreTerapeuta="Clinova";
        nombreUsuario="Usuario Clinova";
        correoUsuario="sin_correo";
    }

    /**
     * Unlike the no-argument constructor, this one leaves correoUsuario null.
     */
    public Notificacion (int id,
                            int terapeuta,
                            int usuario,
                            String titulo,
                            String mensaje,
                            String imagen,
                            String fecha,
                            String fechaActualizado,
                            String fecha_expiracion,
                            int tipo)
    {
        this.id = id;
        this.terapeuta = terapeuta;
        this.usuario = usuario;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.imagen = imagen;
        this.fecha = fecha;
        this.fechaActualizado = fechaActualizado;
        this.fecha_expiracion = fecha_expiracion;
        this.tipo=tipo;

        nombreTerapeuta="Clinova";
        nombreUsuario="Usuario Clinova";
    }
}
