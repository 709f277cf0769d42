/*
 * Maps the terapeuta table between SQLite rows and Terapeuta objects. TerapeutaEntry names the
 * columns, queryCreateTerapeuta creates the table, obtenerObjeto reads one cursor row and
 * generarContent builds ContentValues for writing. Every column except _ID is NOT NULL, so inserts
 * must supply the text fields.
 */
package Modelo;

import Entidad.Terapeuta;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class TerapeutaContract {

    /**
     * _ID from BaseColumns is the local autoincrement key, while ID is a separate identifier that
     * must be unique.
     */
    public abstract static class TerapeutaEntry implements BaseColumns {
        public static final String NOMBRE_TABLA="terapeuta";
        public static final String ID="id";
        public static final String NOMBRE="nombre";
        public static final String DESCRIPCION="descripcion";
        public static final String IMAGEN="imagen";
        public static final String DISPONIBILIDAD="disponibilidad";
        public static final String DAVALORACION ="davaloracion";
        public static final String DATRATAMIENTO ="datratamiento";
        public static final String FECHA="fecha";
    }

    /**
     * The three flags are stored as integers with defaults 1, 0 and 1. A duplicate ID fails the
     * UNIQUE constraint.
     */
    public static final String queryCreateTerapeuta ="CREATE TABLE "+TerapeutaEntry.NOMBRE_TABLA+" ("+
            TerapeutaEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            TerapeutaEntry.ID+" INTEGER NOT NULL, "+
            TerapeutaEntry.NOMBRE+" TEXT NOT NULL, "+
            TerapeutaEntry.DESCRIPCION+" TEXT NOT NULL, "+
            TerapeutaEntry.IMAGEN+" TEXT NOT NULL, "+
            TerapeutaEntry.DISPONIBILIDAD+" BOOLEAN NOT NULL DEFAULT 1, "+
            TerapeutaEntry.DAVALORACION +" BOOLEAN NOT NULL DEFAULT 0, "+
            TerapeutaEntry.DATRATAMIENTO +" BOOLEAN NOT NULL DEFAULT 1, "+
            TerapeutaEntry.FECHA+" TEXT NOT NULL, "+
            " UNIQUE ("+TerapeutaEntry.ID+")"+
            ");";

    /**
     * Needs a cursor already moved to a row. Any exception while reading leaves t null, and
     * nothing is printed, so callers must check for null.
     */
    public static Terapeuta obtenerObjeto(Cursor c){
        Terapeuta t=null;
        try {
            t = new Terapeuta(
                    c.getInt(c.getColumnIndex(TerapeutaEntry.ID)),
                    c.getString(c.getColumnIndex(TerapeutaEntry.NOMBRE)),
                    c.getString(c.getColumnIndex(TerapeutaEntry.DESCRIPCION)),
                    c.getString(c.getColumnIndex(TerapeutaEntry.IMAGEN)),
                    c.getInt(c.getColumnIndex(TerapeutaEntry.DISPONIBILIDAD)) == 1,
                    c.getInt(c.getColumnIndex(TerapeutaEntry.DAVALORACION)) == 1,
                    c.getInt(c.getColumnIndex(TerapeutaEntry.DATRATAMIENTO)) == 1,
                    c.getString(c.getColumnIndex(TerapeutaEntry.FECHA))
            );

        }catch(Exception e){}
        return t;
    }

    /**
     * Removing a NOT NULL column through exclude makes an insert fail, but that can suit an
     * update. Names in exclude that match no key are ignored.
     */
    public static ContentValues generarContent(String[] exclude, Terapeuta t){
        ContentValues cv= new ContentValues();
        cv.put(TerapeutaEntry.ID,t.id);
        cv.put(TerapeutaEntry.NOMBRE,t.nombre);
        cv.put(TerapeutaEntry.DESCRIPCION,t.descripcion);
        cv.put(TerapeutaEntry.IMAGEN,t.imagen);
        cv.put(TerapeutaEntry.DISPONIBILIDAD,t.disponibilidad);
        cv.put(TerapeutaEntry.DAVALORACION,t.davaloracion);
        cv.put(TerapeutaEntry.DATRATAMIENTO,t.datratamiento);
        cv.put(TerapeutaEntry.FECHA, t.fecha);
        if(exclude!=null && exclude.length>0)
            for (int i=0;i<exclude.length;i++){
                cv.remove(exclude[i]);
            }
        return cv;
    }
}
