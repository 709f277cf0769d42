/*
 * Maps the SQLite table servicio to and from Servicio objects. ServicioEntry names the columns,
 * and HorarioServicioContract also reads those names for its foreign key. generarContent turns a
 * Servicio into a ContentValues row, and generarObjeto reads the current Cursor row back into one.
 */
package Modelo;

import Entidad.Servicio;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class ServicioContract {
    public static abstract class ServicioEntry implements BaseColumns {
        public static final String NOMBRE_TABLA = "servicio";
        public static final String ID = "id";
        public static final String NOMBRE = "nombre";
        public static final String DESCRIPCION = "descripcion";
        public static final String DURACION = "duracion";
        public static final String CATEGORIA = "categoria";
        public static final String FECHA = "fecha";
    }

    /**
     * CREATE TABLE statement. All six data columns are NOT NULL with no defaults, so each must be
     * supplied on insert. Unlike the cita and notificacion tables, id carries no UNIQUE constraint
     * here, so inserting the same servicio twice stores two rows. duracion is stored as text.
     */
    public static final String queryCreateServicio = "CREATE TABLE " + ServicioContract.ServicioEntry.NOMBRE_TABLA +
            " ( " +
            ServicioEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ServicioEntry.ID + " INTEGER NOT NULL, " +
            ServicioEntry.NOMBRE + " TEXT NOT NULL, " +
            ServicioEntry.DESCRIPCION + " TEXT NOT NULL, " +
            ServicioEntry.DURACION + " TEXT NOT NULL, " +
            ServicioEntry.CATEGORIA + " TEXT NOT NULL, " +
            ServicioEntry.FECHA + " TEXT NOT NULL" +
            ");";

    /**
     * Puts 6 values, one for every column except _ID, then removes each name in
     * nombresColumnasEliminar. A null or empty array keeps all 6. Removing any of them leaves a
     * row that cannot be inserted, because every column is NOT NULL.
     */
    public static ContentValues generarContent(String[] nombresColumnasEliminar,
                                               Servicio servicio) {

        ContentValues row = new ContentValues();

        row.put(ServicioEntry.ID, servicio.id);
        row.put(ServicioEntry.NOMBRE, servicio.nombre);
        row.put(ServicioEntry.DESCRIPCION, servicio.descripcion);
        row.put(ServicioEntry.DURACION, servicio.duracion);
        row.put(ServicioEntry.CATEGORIA, servicio.categoria);
        row.put(ServicioEntry.FECHA, servicio.fecha);


        if ((nombresColumnasEliminar != null) && (nombresColumnasEliminar.length > 0)) {
            for (int i = 0; i < nombresColumnasEliminar.length; i++) {
                row.remove(nombresColumnasEliminar[i]);
            }
        }
        return row;
    }

    /**
     * Reads the cursor's current row, which the caller must have positioned. _ID is not read. Any
     * exception is printed and null is returned in place of a Servicio.
     */
    public static Servicio generarObjeto(Cursor cursor) {
        Servicio e = null;
        try {
            e = new Servicio(
                    cursor.getInt(cursor.getColumnIndex(ServicioContract.ServicioEntry.ID)),
                    cursor.getString(cursor.getColumnIndex(ServicioContract.ServicioEntry.NOMBRE)),
                    cursor.getString(cursor.getColumnIndex(ServicioContract.ServicioEntry.DESCRIPCION)),
                    cursor.getString(cursor.getColumnIndex(ServicioContract.ServicioEntry.DURACION)),
                    cursor.getString(cursor.getColumnIndex(ServicioContract.ServicioEntry.CATEGORIA)),
                    cursor.getString(cursor.getColumnIndex(ServicioContract.ServicioEntry.FECHA))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }
}
