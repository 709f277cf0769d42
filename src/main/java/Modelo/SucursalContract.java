/*
 * Maps the sucursal table between SQLite rows and Sucursal objects. SucursalEntry names the
 * columns, queryCreateSucursal builds the table from those names, generarObjeto reads one cursor
 * row and generarContent builds ContentValues for writing. Both converters use the same names, so
 * a new column must be added to all three.
 */
package Modelo;

import Entidad.Sucursal;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class SucursalContract {

    /**
     * BaseColumns adds _ID, the local autoincrement key; ID is a separate identifier kept unique
     * by the table constraint.
     */
    public static abstract class SucursalEntry implements  BaseColumns {
        public static final String NOMBRE_TABLA = "sucursal";
        public static final String ID ="id";
        public static final String NOMBRE="nombre";
        public static final String DIRECCION="direccion";
        public static final String HORARIO="horario";
        public static final String TELEFONO="telefono";
        public static final String DISPONIBLE="disponible";
        public static final String IMAGEN="imagen";
        public static final String FECHA="fecha";

    }

    /**
     * SQLite stores BOOLEAN as an integer, so DISPONIBLE defaults to 1 when an insert omits it. A
     * second row with an existing ID fails the UNIQUE constraint.
     */
    public static final String  queryCreateSucursal="CREATE TABLE " +SucursalContract.SucursalEntry.NOMBRE_TABLA +" (" +
            SucursalEntry._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
            SucursalEntry.ID +" INTEGER NOT NULL, " +
            SucursalEntry.NOMBRE +" TEXT NOT NULL, " +
            SucursalEntry.DIRECCION+" TEXT, " +
            SucursalEntry.HORARIO +" TEXT, " +
            SucursalEntry.TELEFONO + " TEXT, " +
            SucursalEntry.DISPONIBLE+ " BOOLEAN DEFAULT 1, " +
            SucursalEntry.IMAGEN+" TEXT DEFAULT '', " +
            SucursalEntry.FECHA +" TEXT, " +
            " UNIQUE("+SucursalEntry.ID+")"+
            ");";

    /**
     * Reads the row the cursor is already on. Any exception, such as a missing column, is printed
     * and the method returns null.
     */
    public static Sucursal generarObjeto(Cursor c){
        Sucursal usuario=null;
        // The arguments are passed by position, so their order must match the Sucursal
        // constructor's parameters.
        try {
            usuario = new Sucursal(
                    c.getInt(c.getColumnIndex(SucursalContract.SucursalEntry.ID)),
                    c.getString(c.getColumnIndex(SucursalContract.SucursalEntry.NOMBRE)),
                    c.getString(c.getColumnIndex(SucursalContract.SucursalEntry.DIRECCION)),
                    c.getString(c.getColumnIndex(SucursalContract.SucursalEntry.HORARIO)),
                    c.getString(c.getColumnIndex(SucursalContract.SucursalEntry.TELEFONO)),
                    c.getInt(c.getColumnIndex(SucursalContract.SucursalEntry.DISPONIBLE)) == 1,
                    c.getString(c.getColumnIndex(SucursalContract.SucursalEntry.IMAGEN)),
                    c.getString(c.getColumnIndex(SucursalContract.SucursalEntry.FECHA))
            );
        }catch(Exception e){e.printStackTrace();}
        return usuario;
    }

    /**
     * Example: exclude {"id"} drops that key and leaves seven columns for an update. A null or
     * empty exclude keeps all eight, _ID is never set, and s must be non-null.
     */
    public static ContentValues generarContent(String[] exclude, Sucursal s){
        ContentValues cv= new ContentValues();
        cv.put(SucursalEntry.ID,s.id);
        cv.put(SucursalEntry.NOMBRE,s.nombre);
        cv.put(SucursalEntry.DIRECCION,s.direccion);
        cv.put(SucursalEntry.HORARIO,s.horario);
        cv.put(SucursalEntry.TELEFONO,s.telefono);
        cv.put(SucursalEntry.DISPONIBLE,s.disponible);
        cv.put(SucursalEntry.IMAGEN,s.imagen);
        cv.put(SucursalEntry.FECHA,s.fecha);
        if(exclude!=null && exclude.length>0)
            for (int i=0;i<exclude.length;i++){
                cv.remove(exclude[i]);
            }
        return cv;
    }
}
