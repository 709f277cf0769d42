/*
 * Maps the SQLite table cita to and from Cita objects. CitaEntry names the table and its columns,
 * and queryCreateCita builds the CREATE TABLE statement from those names. generarContent flattens
 * a Cita into a ContentValues row, and generarObjeto rebuilds a Cita from the row a Cursor points
 * at. The schema and both conversions read the same constants, so changing a column name in
 * CitaEntry changes all three together.
 */
package Modelo;

import Entidad.Cita;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class CitaContract {
    /**
     * Column names for cita. _ID comes from BaseColumns and is the local autoincrement key, while
     * ID is a separate column holding the appointment's own id.
     */
    public static abstract class CitaEntry implements BaseColumns {
        public static final String NOMBRE_TABLA = "cita";
        public static final String ID = "id";
        public static final String USUARIO = "usuario";
        public static final String NOMBRE_PACIENTE = "nombre_paciente";
        public static final String TIPO = "tipo";
        public static final String SUCURSAL = "sucursal";
        public static final String FECHA_CITA = "fecha_cita";
        public static final String DESCRIPCION = "descripcion";
        public static final String SERVICIO = "servicio";
        public static final String DURACION = "duracion";
        public static final String FECHA = "fecha";
        public static final String NOTA = "nota";
        public static final String TERAPEUTA_ORIGINAL = "terapeuta";
        public static final String TERAPEUTA = "terapeuta_original";
        public static final String ESTADO = "estado";
        public static final String FECHA_ACTUALIZACION = "fecha_actualizacion";
    }

    /**
     * CREATE TABLE statement for cita. UNIQUE(id) makes a second insert with an id already stored
     * fail under default conflict handling. Besides _ID, only servicio and the two therapist
     * columns have defaults, so they are the only columns an insert may leave out. Leaving out any
     * other column breaks its NOT NULL constraint and the insert fails.
     */
    public static final String queryCreateCita = "CREATE TABLE " + CitaEntry.NOMBRE_TABLA +
            " (" +
            CitaEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CitaEntry.ID + " INTEGER NOT NULL, " +
            CitaEntry.USUARIO + " INTEGER NOT NULL, " +
            CitaEntry.NOMBRE_PACIENTE + " TEXT NOT NULL, " +
            CitaEntry.TIPO + " TEXT NOT NULL, " +
            CitaEntry.SUCURSAL + " INTEGER NOT NULL, " +
            CitaEntry.FECHA_CITA + " TEXT NOT NULL, " +
            CitaEntry.DESCRIPCION + " TEXT NOT NULL, " +
            CitaEntry.SERVICIO + " INTEGER NOT NULL DEFAULT 0, " +
            CitaEntry.DURACION + " TEXT NOT NULL, " +
            CitaEntry.FECHA + " TEXT NOT NULL, " +
            CitaEntry.NOTA + " TEXT NOT NULL, " +
            CitaEntry.TERAPEUTA + " INTEGER DEFAULT 1, " +
            CitaEntry.TERAPEUTA_ORIGINAL + " INTEGER DEFAULT 1, " +
            CitaEntry.ESTADO + " TEXT NOT NULL, " +
            CitaEntry.FECHA_ACTUALIZACION + " TEXT NOT NULL, " +
            " UNIQUE(" + CitaEntry.ID + ")" +
            ");";

    /**
     * Puts 15 values, one for every column except _ID, which SQLite assigns. Each name in
     * nombresColumnasEliminar is then removed, and names not in the row are ignored. A null or
     * empty array keeps all 15. For example, passing {CitaEntry.SERVICIO} leaves 14 values, and
     * inserting that row stores servicio as its default 0.
     */
    public static ContentValues generarContent(String[] nombresColumnasEliminar,
                                               Cita cita) {

        ContentValues row = new ContentValues();

        row.put(CitaEntry.ID, cita.id);
        row.put(CitaEntry.USUARIO, cita.usuario);
        row.put(CitaEntry.NOMBRE_PACIENTE, cita.nombrePaciente);
        row.put(CitaEntry.TIPO, cita.tipo);
        row.put(CitaEntry.SUCURSAL, cita.sucursal);
        row.put(CitaEntry.FECHA_CITA, cita.fecha_cita);
        row.put(CitaEntry.DURACION, cita.duracion);
        row.put(CitaEntry.DESCRIPCION, cita.descripcion);
        row.put(CitaEntry.SERVICIO, cita.servicio);
        row.put(CitaEntry.FECHA, cita.fecha);
        row.put(CitaEntry.NOTA, cita.nota);
        row.put(CitaEntry.TERAPEUTA, cita.terapeuta);
        row.put(CitaEntry.TERAPEUTA_ORIGINAL, cita.terapeuta_original);
        row.put(CitaEntry.ESTADO, cita.estado);
        row.put(CitaEntry.FECHA_ACTUALIZACION, cita.fecha_actualizacion);


        if ((nombresColumnasEliminar != null) && (nombresColumnasEliminar.length > 0)) {
            for (int i = 0; i < nombresColumnasEliminar.length; i++) {
                row.remove(nombresColumnasEliminar[i]);
            }
        }
        return row;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must first move the cursor onto a
     * row. The arguments are positional and must follow the order of the Cita constructor's
     * parameters. Any exception while reading, such as one caused by a column the cursor does not
     * contain, is printed and null is returned, so callers must check for null.
     */
    public static Cita generarObjeto(Cursor cursor) {
        Cita e = null;
        try {
            e = new Cita(
                    cursor.getInt(cursor.getColumnIndex(CitaEntry.ID)),
                    cursor.getInt(cursor.getColumnIndex(CitaEntry.USUARIO)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.NOMBRE_PACIENTE)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.TIPO)),
                    cursor.getInt(cursor.getColumnIndex(CitaEntry.SUCURSAL)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.FECHA_CITA)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.DURACION)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.DESCRIPCION)),
                    cursor.getInt(cursor.getColumnIndex(CitaEntry.SERVICIO)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.FECHA)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.NOTA)),
                    cursor.getInt(cursor.getColumnIndex(CitaEntry.TERAPEUTA)),
                    cursor.getInt(cursor.getColumnIndex(CitaEntry.TERAPEUTA_ORIGINAL)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.ESTADO)),
                    cursor.getString(cursor.getColumnIndex(CitaEntry.FECHA_ACTUALIZACION))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }
}
