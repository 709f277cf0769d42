/*
 * Maps the SQLite table notificacion to and from Notificacion objects. NotificacionEntry names the
 * table and columns, and queryCreateNotificacion builds the table from them. generarContent turns
 * a Notificacion into a ContentValues row, and generarObjeto reads the current Cursor row back
 * into one. The schema and both conversions share the same constants.
 */
package Modelo;

import Entidad.Notificacion;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class NotificacionContract {
    /**
     * Column names. ID is the notification's own id, kept apart from the local _ID from
     * BaseColumns. terapeuta and usuario are stored as plain integers with no foreign-key link.
     */
    public static abstract class NotificacionEntry implements BaseColumns {
        public static final String NOMBRE_TABLA = "notificacion";
        public static final String ID = "id";
        public static final String TERAPEUTA = "terapeuta";
        public static final String USUARIO = "usuario";
        public static final String TITULO = "titulo";
        public static final String MENSAJE = "mensaje";
        public static final String IMAGEN = "imagen";
        public static final String FECHA = "fecha";
        public static final String FECHA_ACTUALIZADO = "fechaActualizado";
        public static final String FECHA_EXPIRACION = "fechaExpiracion";
        public static final String TIPO = "tipo";
    }

    /**
     * CREATE TABLE statement. UNIQUE(id) rejects an insert whose id is already stored. terapeuta
     * through tipo are all NOT NULL with no defaults, so a row missing any of them, including an
     * imagen of null, cannot be inserted. tipo is an integer, not text.
     */
    public static final String queryCreateNotificacion = "CREATE TABLE " + NotificacionEntry.NOMBRE_TABLA +
            "( " +
            NotificacionEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            NotificacionEntry.ID + " INTEGER NOR NULL, " +
            NotificacionEntry.TERAPEUTA + " INTEGER NOT NULL, " +
            NotificacionEntry.USUARIO + " INTEGER NOT NULL, " +
            NotificacionEntry.TITULO + " TEXT NOT NULL, " +
            NotificacionEntry.MENSAJE + " TEXT NOT NULL, " +
            NotificacionEntry.IMAGEN + " TEXT NOT NULL, " +
            NotificacionEntry.FECHA + " TEXT NOT NULL, " +
            NotificacionEntry.FECHA_ACTUALIZADO + " TEXT NOT NULL, " +
            NotificacionEntry.FECHA_EXPIRACION + " TEXT NOT NULL, " +
            NotificacionEntry.TIPO + " INTEGER NOT NULL, " +
            " UNIQUE(" + NotificacionEntry.ID + ")" +
            ");";

    /**
     * Puts 10 values, one for every column except _ID, which SQLite assigns. It then removes each
     * name listed in nombresColumnasEliminar, and names not in the row are ignored. A null or
     * empty array keeps all 10, so the row can be inserted whole.
     */
    public static ContentValues generarContent(String[] nombresColumnasEliminar,
                                               Notificacion notificacion) {

        ContentValues row = new ContentValues();

        row.put(NotificacionEntry.ID, notificacion.id);
        row.put(NotificacionEntry.TERAPEUTA, notificacion.terapeuta);
        row.put(NotificacionEntry.USUARIO, notificacion.usuario);
        row.put(NotificacionEntry.TITULO, notificacion.titulo);
        row.put(NotificacionEntry.MENSAJE, notificacion.mensaje);
        row.put(NotificacionEntry.IMAGEN, notificacion.imagen);
        row.put(NotificacionEntry.FECHA, notificacion.fecha);
        row.put(NotificacionEntry.FECHA_ACTUALIZADO, notificacion.fechaActualizado);
        row.put(NotificacionEntry.FECHA_EXPIRACION, notificacion.fecha_expiracion);
        row.put(NotificacionEntry.TIPO, notificacion.tipo);


        if ((nombresColumnasEliminar != null) && (nombresColumnasEliminar.length > 0)) {
            for (int i = 0; i < nombresColumnasEliminar.length; i++) {
                row.remove(nombresColumnasEliminar[i]);
            }
        }
        return row;
    }

    /**
     * Reads the cursor's current row, which the caller must have positioned. The positional
     * arguments must follow the Notificacion constructor's parameter order. Any exception while
     * reading, such as one caused by a missing column, is printed and null is returned, so callers
     * must check for null.
     */
    public static Notificacion generarObjeto(Cursor cursor) {
        Notificacion e = null;
        try {
            e = new Notificacion(
                    cursor.getInt(cursor.getColumnIndex(NotificacionEntry.ID)),
                    cursor.getInt(cursor.getColumnIndex(NotificacionEntry.TERAPEUTA)),
                    cursor.getInt(cursor.getColumnIndex(NotificacionEntry.USUARIO)),
                    cursor.getString(cursor.getColumnIndex(NotificacionEntry.TITULO)),
                    cursor.getString(cursor.getColumnIndex(NotificacionEntry.MENSAJE)),
                    cursor.getString(cursor.getColumnIndex(NotificacionEntry.IMAGEN)),
                    cursor.getString(cursor.getColumnIndex(NotificacionEntry.FECHA)),
                    cursor.getString(cursor.getColumnIndex(NotificacionEntry.FECHA_ACTUALIZADO)),
                    cursor.getString(cursor.getColumnIndex(NotificacionEntry.FECHA_EXPIRACION)),
                    cursor.getInt(cursor.getColumnIndex(NotificacionEntry.TIPO))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }
}
