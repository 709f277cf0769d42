/*
 * Maps the usuario table between SQLite rows and Usuario objects. UsuarioEntry holds the fifteen
 * column names plus _ID, and queryCreateUsuario creates the table with defaults for the optional
 * fields. obtenerObjeto turns the current cursor row into a Usuario, and generarContent turns a
 * Usuario into ContentValues for insert or update. Both converters must list the same columns in
 * step with the create statement and with the Usuario fields they read and fill.
 */
package Modelo;

import Entidad.Usuario;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class UsuarioContract {

    /**
     * _ID from BaseColumns is the local autoincrement key. ID is a separate identifier with its
     * own UNIQUE constraint, so one table carries two different ids.
     */
    public static abstract class UsuarioEntry implements  BaseColumns {
        public static final String NOMBRE_TABLA = "usuario";
        public static final String ID ="id";
        public static final String NOMBRE ="nombre";
        public static final String EDAD="edad";
        public static final String OCUPACION="ocupacion";
        public static final String USUARIO="usuario";
        public static final String CORREO="correo";
        public static final String CONTRASENA="contrasena";
        public static final String CLAVE_API="clave_api";
        public static final String TELEFONO="telefono";
        public static final String GENERO="genero";
        public static final String ACTIVO="activo";
        /**
         * The stored column name is the camel-case string itself, unlike the snake-case names
         * around it.
         */
        public static final String ES_CONTRASENA_TEMPORAL ="esContrasenaTemporal";
        public static final String FECHA_REGISTRO="fecha_registro";
        public static final String FECHA_ACTUALIZACION="fecha_actualizacion";
        public static final String FECHA_EXPIRACION_CONTRASENA="fecha_expiracion_contrasena";
    }

    /**
     * Only ID, CORREO, CONTRASENA and CLAVE_API are NOT NULL. An insert that omits the others gets
     * edad 0, empty text, genero 1, and activo and esContrasenaTemporal as integer 0. The three
     * date columns are plain TEXT with no default.
     */
    public static final String  queryCreateUsuario="CREATE TABLE "+UsuarioEntry.NOMBRE_TABLA+" ( "+
            UsuarioEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            UsuarioEntry.ID +" INTEGER NOT NULL, "+
            UsuarioEntry.NOMBRE +" TEXT, "+
            UsuarioEntry.EDAD+" INTEGER DEFAULT 0, "+
            UsuarioEntry.OCUPACION+" TEXT DEFAULT '', "+
            UsuarioEntry.USUARIO+" TEXT DEFAULT '', "+
            UsuarioEntry.CORREO+" TEXT NOT NULL, "+
            UsuarioEntry.CONTRASENA +" TEXT NOT NULL, "+
            UsuarioEntry.CLAVE_API +" TEXT NOT NULL, "+
            UsuarioEntry.TELEFONO+" TEXT DEFAULT '', "+
            UsuarioEntry.GENERO+" INTEGER DEFAULT 1, "+
            UsuarioEntry.ACTIVO+" BOOLEAN DEFAULT 0, "+
            UsuarioEntry.ES_CONTRASENA_TEMPORAL+" BOOLEAN DEFAULT 0, "+
            UsuarioEntry.FECHA_REGISTRO+" TEXT, "+
            UsuarioEntry.FECHA_ACTUALIZACION+" TEXT, "+
            UsuarioEntry.FECHA_EXPIRACION_CONTRASENA+" TEXT, "+
            "UNIQUE (" + UsuarioEntry.ID + "));";

    /**
     * Requires a cursor already positioned on a row. If any of the fifteen reads throws, the stack
     * trace is printed and null is returned instead of a partly built user.
     */
    public static Usuario obtenerObjeto(Cursor c){
        Usuario usuario=null;
        try {
            // Values go to the Usuario constructor by position, so this argument order must match
            // its parameter order exactly.
            usuario = new Usuario(
                    c.getInt(c.getColumnIndex(UsuarioContract.UsuarioEntry.ID)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.NOMBRE)),
                    c.getInt(c.getColumnIndex(UsuarioContract.UsuarioEntry.EDAD)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.OCUPACION)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.USUARIO)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.CORREO)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.CONTRASENA)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.CLAVE_API)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.TELEFONO)),
                    c.getInt(c.getColumnIndex(UsuarioContract.UsuarioEntry.GENERO)),
                    c.getInt(c.getColumnIndex(UsuarioContract.UsuarioEntry.ACTIVO)) == 1,
                    c.getInt(c.getColumnIndex(UsuarioContract.UsuarioEntry.ES_CONTRASENA_TEMPORAL)) == 1,
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.FECHA_REGISTRO)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.FECHA_ACTUALIZACION)),
                    c.getString(c.getColumnIndex(UsuarioContract.UsuarioEntry.FECHA_EXPIRACION_CONTRASENA))
            );
        }catch(Exception e){e.printStackTrace();}
        return usuario;
    }

    /**
     * Puts every column except _ID from u, which must not be null. The booleans are stored by
     * SQLite as 1 or 0, matching the == 1 test when reading.
     */
    public static ContentValues generarContent(String[] exclude, Usuario u){
        ContentValues cv= new ContentValues();
        cv.put(UsuarioEntry.ID,u.id);
        cv.put(UsuarioEntry.NOMBRE,u.nombre);
        cv.put(UsuarioEntry.EDAD,u.edad);
        cv.put(UsuarioEntry.OCUPACION,u.ocupacion);
        cv.put(UsuarioEntry.USUARIO,u.usuario);
        cv.put(UsuarioEntry.CORREO,u.correo);
        cv.put(UsuarioEntry.CONTRASENA,u.contrasena);
        cv.put(UsuarioEntry.CLAVE_API,u.claveApi);
        cv.put(UsuarioEntry.TELEFONO,u.telefono);
        cv.put(UsuarioEntry.GENERO,u.genero);
        cv.put(UsuarioEntry.ACTIVO,u.activo);
        cv.put(UsuarioEntry.ES_CONTRASENA_TEMPORAL,u.esContrasenaTemporal);
        cv.put(UsuarioEntry.FECHA_REGISTRO,u.fechaRegistro);
        cv.put(UsuarioEntry.FECHA_ACTUALIZACION,u.fechaActualizacion);
        cv.put(UsuarioEntry.FECHA_EXPIRACION_CONTRASENA,u.fechaExpiracionContrasena);

        // Excluded keys are removed after all are put. For example, exclude {"contrasena",
        // "clave_api"} yields thirteen values for an update that leaves those two columns
        // unchanged. A null or empty array keeps all fifteen.
        if(exclude!=null && exclude.length>0)
            for (int i=0;i<exclude.length;i++){
                cv.remove(exclude[i]);
            }
        return cv;
    }
}
