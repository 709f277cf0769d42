/*
 * Maps the SQLite table horarioservicio, a per-branch weekly schedule for a service, to and from
 * HorarioServicio objects. HorarioServicioEntry names the columns, and queryCreateHorarioServicio
 * builds the table from them, linking it to the servicio table through ServicioContract's
 * constants. generarContent turns a HorarioServicio into a ContentValues row, and generarObjeto
 * reads the current Cursor row back into one. The servicio table must exist before this one is
 * created, because this one references it.
 */
package Modelo;

import Entidad.HorarioServicio;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class HorarioServicioContract {
    /**
     * Column names. This table has no id column of its own, so rows differ only by the local _ID.
     * The seven per-day columns run from hDomingo (Sunday) to hSabado (Saturday).
     */
    public static abstract class HorarioServicioEntry implements BaseColumns {
        public static final String NOMBRE_TABLA = "horarioservicio";
        public static final String SERVICIO = "servicio";
        public static final String SUCURSAL = "sucursal";
        public static final String ES_HORARIO_GENERAL = "esHorarioGeneral";
        public static final String HORARIO_GENERAL = "horarioGeneral";
        public static final String HDOMINGO = "hDomingo";
        public static final String HLUNES = "hLunes";
        public static final String HMARTES = "hMartes";
        public static final String HMIERCOLES = "hMiercoles";
        public static final String HJUEVES = "hJueves";
        public static final String HVIERNES = "hViernes";
        public static final String HSABADO = "hSabado";
        public static final String MAX_SIMULTANEO = "maxSimultaneo";
        public static final String TIEMPO_ANTICIPACION = "tiempoAnticipacion";
        public static final String FECHA = "fecha";
    }

    /**
     * CREATE TABLE statement. servicio and sucursal reference the servicio and sucursal tables
     * with ON DELETE CASCADE, which SQLite applies only on connections with foreign-key
     * enforcement turned on; with it on, deleting a referenced row deletes its schedules. There is
     * no UNIQUE constraint, so inserting the same schedule twice stores two rows. horarioGeneral,
     * all seven day columns and fecha are NOT NULL with no default, so each must be supplied even
     * when esHorarioGeneral is false.
     */
    public static final String queryCreateHorarioServicio = "CREATE TABLE " + HorarioServicioEntry.NOMBRE_TABLA +
            " ( " +
            HorarioServicioEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            HorarioServicioEntry.SERVICIO + " INTEGER NOT NULL REFERENCES " +
            ServicioContract.ServicioEntry.NOMBRE_TABLA + "(" + ServicioContract.ServicioEntry.ID + ") ON DELETE CASCADE, " +
            HorarioServicioEntry.SUCURSAL + " INTEGER NOT NULL REFERENCES " +
            "sucursal(id) ON DELETE CASCADE, " +
            HorarioServicioEntry.ES_HORARIO_GENERAL + " BOOLEAN, " +
            HorarioServicioEntry.HORARIO_GENERAL + " TEXT NOT NULL, " +
            HorarioServicioEntry.HDOMINGO + " TEXT NOT NULL, " +
            HorarioServicioEntry.HLUNES + " TEXT NOT NULL, " +
            HorarioServicioEntry.HMARTES + " TEXT NOT NULL, " +
            HorarioServicioEntry.HMIERCOLES + " TEXT NOT NULL, " +
            HorarioServicioEntry.HJUEVES + " TEXT NOT NULL, " +
            HorarioServicioEntry.HVIERNES + " TEXT NOT NULL, " +
            HorarioServicioEntry.HSABADO + " TEXT NOT NULL, " +
            HorarioServicioEntry.MAX_SIMULTANEO + " INTEGER DEFAULT 1, " +
            HorarioServicioEntry.TIEMPO_ANTICIPACION + " TEXT, " +
            HorarioServicioEntry.FECHA + " TEXT NOT NULL" +
            "); ";

    /**
     * Puts 14 values, one for every column except _ID, then removes each name in
     * nombresColumnasEliminar; a null or empty array keeps all 14. For example, removing
     * MAX_SIMULTANEO leaves 13 values, and the insert stores maxSimultaneo as 1. Removing HLUNES
     * instead makes the insert fail on its NOT NULL constraint.
     */
    public static ContentValues generarContent(String[] nombresColumnasEliminar,
                                               HorarioServicio horarioServicio) {

        ContentValues row = new ContentValues();

        row.put(HorarioServicioEntry.SERVICIO, horarioServicio.servicio);
        row.put(HorarioServicioEntry.SUCURSAL, horarioServicio.sucursal);
        row.put(HorarioServicioEntry.ES_HORARIO_GENERAL, horarioServicio.esHorarioGeneral);
        row.put(HorarioServicioEntry.HORARIO_GENERAL, horarioServicio.horarioGeneral);
        row.put(HorarioServicioEntry.HDOMINGO, horarioServicio.hDomingo);
        row.put(HorarioServicioEntry.HLUNES, horarioServicio.hLunes);
        row.put(HorarioServicioEntry.HMARTES, horarioServicio.hMartes);
        row.put(HorarioServicioEntry.HMIERCOLES, horarioServicio.hMiercoles);
        row.put(HorarioServicioEntry.HJUEVES, horarioServicio.hJueves);
        row.put(HorarioServicioEntry.HVIERNES, horarioServicio.hViernes);
        row.put(HorarioServicioEntry.HSABADO, horarioServicio.hSabado);
        row.put(HorarioServicioEntry.MAX_SIMULTANEO, horarioServicio.maxSimultaneo);
        row.put(HorarioServicioEntry.TIEMPO_ANTICIPACION, horarioServicio.tiempo_anticipacion);
        row.put(HorarioServicioEntry.FECHA, horarioServicio.fecha);


        if ((nombresColumnasEliminar != null) && (nombresColumnasEliminar.length > 0)) {
            for (int i = 0; i < nombresColumnasEliminar.length; i++) {
                row.remove(nombresColumnasEliminar[i]);
            }
        }
        return row;
    }

    /**
     * Reads the cursor's current row, which the caller must have positioned. esHorarioGeneral
     * becomes true only when the stored integer equals 1. _ID is not read, so the object carries
     * no local key. Any exception, such as one caused by a column the cursor does not contain, is
     * printed and null is returned.
     */
    public static HorarioServicio generarObjeto(Cursor cursor) {
        HorarioServicio e = null;
        try {
            e = new HorarioServicio(
                    cursor.getInt(cursor.getColumnIndex(HorarioServicioEntry.SERVICIO)),
                    cursor.getInt(cursor.getColumnIndex(HorarioServicioEntry.SUCURSAL)),
                    cursor.getInt(cursor.getColumnIndex(HorarioServicioEntry.ES_HORARIO_GENERAL)) == 1,
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HORARIO_GENERAL)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HDOMINGO)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HLUNES)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HMARTES)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HMIERCOLES)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HJUEVES)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HVIERNES)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.HSABADO)),
                    cursor.getInt(cursor.getColumnIndex(HorarioServicioEntry.MAX_SIMULTANEO)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.TIEMPO_ANTICIPACION)),
                    cursor.getString(cursor.getColumnIndex(HorarioServicioEntry.FECHA))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }
}
