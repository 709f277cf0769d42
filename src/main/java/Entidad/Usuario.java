/*
 * Holds a user account, built either field by field or from a JSON object with parsearJSON. The
 * two constructors that take a name pass it through Utilidades.Capitalize before storing it.
 * primerNombre derives the first word of that stored name.
 */
package Entidad;

import Extras.Utilidades;

import java.io.Serializable;

import org.json.JSONObject;

public class Usuario implements Serializable {
    public String nombre;
    public String correo;
    public int edad;
    public int genero;
    public String contrasena;
    public String ocupacion;
    public String telefono;
    public String claveApi;
    public String usuario;
    /**
     * Only the date fields have initializers, so the no-argument and four-argument constructors
     * leave them as "" and leave id at 0.
     */
    public String fechaRegistro="";
    public String fechaActualizacion="";
    public String fechaExpiracionContrasena="";
    public boolean activo;
    public boolean esContrasenaTemporal;
    public int id;

    public Usuario (){
        this.nombre = "";
        this.correo = "";
        this.edad = 0;
        this.genero = 0;
        this.contrasena = "";
        this.ocupacion = "";
        this.telefono = "";
        this.claveApi = "";
        this.usuario = "";
        this.activo = false;
        this.esContrasenaTemporal=false;
    }

    public Usuario(int id, String nombre, int edad, String ocupacion, String usuario, String correo, String contrasena, String claveApi, String telefono, int genero, boolean activo,boolean esContrasenaTemporal, String fechaRegistro, String fechaActualizacion, String fechaExpiracionContrasena) {
        this.id = id;
        this.nombre = Utilidades.Capitalize(nombre);
        this.correo = correo;
        this.edad = edad;
        this.genero = genero;
        this.contrasena = contrasena;
        this.ocupacion = ocupacion;
        this.telefono = telefono;
        this.claveApi = claveApi;
        this.usuario = usuario;
        this.activo = activo;
        this.fechaRegistro = fechaRegistro;
        this.fechaActualizacion = fechaActualizacion;
        this.fechaExpiracionContrasena=fechaExpiracionContrasena;
        this.esContrasenaTemporal=esContrasenaTemporal;
    }

    /**
     * genero is unboxed on assignment, so a null Integer throws NullPointerException.
     */
    public Usuario(String nombre, String correo, String contrasena, Integer genero) {
        this.nombre = Utilidades.Capitalize(nombre);
        this.correo = correo;
        this.edad = 0;
        this.genero = genero;
        this.contrasena = contrasena;
        this.ocupacion = "";
        this.telefono = "";
        this.claveApi = "";
        this.usuario = "";
        this.activo = false;
        this.esContrasenaTemporal=false;
    }

    /**
     * Splits on single spaces, so "Ana María" gives "Ana", but a leading space gives "" as the
     * first token. A name made only of spaces splits into zero tokens and takes the early return.
     */
    public String primerNombre(){
        String retorno = "";
        String[] tokens = nombre.split(" ");
        if(tokens.length == 0)
            return retorno;

        retorno = tokens[0];
        return retorno;
    }

    /**
     * Every key must be present with the right type, or the JSONException is caught and null is
     * returned, so callers must check for null. activo and esContrasenaTemporal come as integers,
     * where 1 means true and any other value false.
     */
    public static Usuario parsearJSON(JSONObject datos){
        Usuario u=null;

        try{ u = new Usuario(
                datos.getInt("id"),
                datos.getString("nombre"),
                datos.getInt("edad"),
                datos.getString("ocupacion"),
                datos.getString("usuario"),
                datos.getString("correo"),
                datos.getString("contrasena"),
                datos.getString("claveApi"),
                datos.getString("telefono"),
                datos.getInt("genero"),
                datos.getInt("activo")==1,
                datos.getInt("esContrasenaTemporal")==1,
                datos.getString("fechaRegistro"),
                datos.getString("fechaActualizacion"),
                datos.getString("fechaExpiracionContrasena")
            );
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return u;
    }

}
