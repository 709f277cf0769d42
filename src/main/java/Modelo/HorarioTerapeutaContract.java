/*
 * Maps the SQLite table horarioterapeuta, a therapist's weekly schedule at a branch, to and from
 * HorarioTerapeuta objects. HorarioTerapeutaEntry names the columns, and
 * queryCreateHorarioTerapeuta builds the table with cascading references to sucursal and
 * terapeuta. generarContent turns a HorarioTerapeuta into a ContentValues row, and obtenerObjeto
 * reads the current Cursor row back into one. The reader is named obtenerObjeto rather than
 * generarObjeto, so callers written against the sibling contracts need the different name.
 */
package Modelo;

import Entidad.HorarioTerapeuta;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class HorarioTerapeutaContract {
    /**
     * Column names. The per-day columns run from h_domingo (Sunday) to h_sabado (Saturday).
     * Valoracion and tratamiento each get a matching trio of acceptance flag, duration and
     * maximum.
     */
    public static abstract class HorarioTerapeutaEntry implements BaseColumns {
        public static final String NOMBRE_TABLA = "horarioterapeuta";
        public static final String SUCURSAL = "sucursal";
        public static final String TERAPEUTA = "terapeuta";
        public static final String ES_HORARIO_GENERAL = "es_horario_general";
        public static final String HORARIO_GENERAL = "horario_general";
        public static final String HDOMINGO = "h_domingo";
        public static final String HLUNES = "h_lunes";
        public static final String HMARTES = "h_martes";
        public static final String HMIERCOLES = "h_miercoles";
        public static final String HJUEVES = "h_jueves";
        public static final String HVIERNES = "h_viernes";
        public static final String HSABADO = "h_sabado";
        public static final String TURNO = "turno";
        public static final String ACEPTA_VALORACION = "aceptaValoracion";
        public static final String ACEPTA_TRATAMIENTO = "aceptaTratamiento";
        public static final String DURACION_VALORACION = "duracionValoracion";
        public static final String DURACION_TRATAMIENTO = "duracionTratamiento";
        public static final String MAX_VALORACION = "maxValoracion";
        public static final String MAX_TRATAMIENTO = "maxTratamiento";
        public static final String TIEMPO_ANTICIPACION = "tiempoAnticipacion";
        public static final String TERAPIAS_EN_TRASLAPE = "terapiasEnTraslape";
        public static final String FECHA = "fecha";
    }

    /**
     * CREATE TABLE statement. sucursal and terapeuta are the only NOT NULL columns, and both
     * cascade on delete where SQLite foreign-key enforcement is on. Every other column may be
     * null, so a schedule can be stored with any day or duration missing. The acceptance flags and
     * terapiasEnTraslape default to 0, and both maximums default to 1. These defaults apply only
     * when the column is left out of the insert; explicitly putting null stores NULL. There is no
     * UNIQUE constraint, so repeated inserts add rows.
     */
    public static final String queryCreateHorarioTerapeuta = "CREATE TABLE " + HorarioTerapeutaEntry.NOMBRE_TABLA +
            " (" +
            HorarioTerapeutaEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            HorarioTerapeutaEntry.SUCURSAL + " INTEGER NOT NULL REFERENCES " +
                "sucursal(id) ON DELETE CASCADE, " +
            HorarioTerapeutaEntry.TERAPEUTA + " INTEGER NOT NULL REFERENCES " +
            "terapeuta(id) ON DELETE CASCADE, " +
            HorarioTerapeutaEntry.ES_HORARIO_GENERAL + " BOOLEAN, " +
            HorarioTerapeutaEntry.HORARIO_GENERAL + " TEXT, " +
            HorarioTerapeutaEntry.HDOMINGO + " TEXT, " +
            HorarioTerapeutaEntry.HLUNES + " TEXT, " +
            HorarioTerapeutaEntry.HMARTES + " TEXT, " +
            HorarioTerapeutaEntry.HMIERCOLES + " TEXT, " +
            HorarioTerapeutaEntry.HJUEVES + " TEXT, " +
            HorarioTerapeutaEntry.HVIERNES + " TEXT, " +
            HorarioTerapeutaEntry.HSABADO + " TEXT, " +
            HorarioTerapeutaEntry.TURNO + " TEXT, " +
            HorarioTerapeutaEntry.ACEPTA_VALORACION + " BOOLEAN DEFAULT 0, " +
            HorarioTerapeutaEntry.ACEPTA_TRATAMIENTO + " BOOLEAN DEFAULT 0, " +
            HorarioTerapeutaEntry.DURACION_VALORACION + " TEXT, " +
            HorarioTerapeutaEntry.DURACION_TRATAMIENTO + " TEXT, " +
            HorarioTerapeutaEntry.MAX_VALORACION + " INTEGER DEFAULT 1, " +
            HorarioTerapeutaEntry.MAX_TRATAMIENTO + " INTEGER DEFAULT 1, " +
            HorarioTerapeutaEntry.TIEMPO_ANTICIPACION + " TEXT, " +
            HorarioTerapeutaEntry.TERAPIAS_EN_TRASLAPE + " BOOLEAN DEFAULT 0, " +
            HorarioTerapeutaEntry.FECHA + " TEXT" +
            "); ";

    /**
     * Puts 21 values, one for every column except _ID, then removes each name in
     * nombresColumnasEliminar; a null or empty array keeps all 21. For example, removing
     * ACEPTA_VALORACION leaves 20 values. The insert then stores 0 there, and obtenerObjeto reads
     * it back as false.
     */
    public static ContentValues generarContent(String[] nombresColumnasEliminar,
                                               HorarioTerapeuta horarioTerapeuta) {

        ContentValues row = new ContentValues();

        row.put(HorarioTerapeutaEntry.SUCURSAL, horarioTerapeuta.sucursal);
        row.put(HorarioTerapeutaEntry.TERAPEUTA, horarioTerapeuta.terapeuta);
        row.put(HorarioTerapeutaEntry.ES_HORARIO_GENERAL, horarioTerapeuta.esHorarioGeneral);
        row.put(HorarioTerapeutaEntry.HORARIO_GENERAL, horarioTerapeuta.horarioGeneral);
        row.put(HorarioTerapeutaEntry.HDOMINGO, horarioTerapeuta.hDomingo);
        row.put(HorarioTerapeutaEntry.HLUNES, horarioTerapeuta.hLunes);
        row.put(HorarioTerapeutaEntry.HMARTES, horarioTerapeuta.hMartes);
        row.put(HorarioTerapeutaEntry.HMIERCOLES, horarioTerapeuta.hMiercoles);
        row.put(HorarioTerapeutaEntry.HJUEVES, horarioTerapeuta.hJueves);
        row.put(HorarioTerapeutaEntry.HVIERNES, horarioTerapeuta.hViernes);
        row.put(HorarioTerapeutaEntry.HSABADO, horarioTerapeuta.hSabado);
        row.put(HorarioTerapeutaEntry.TURNO, horarioTerapeuta.turno);
        row.put(HorarioTerapeutaEntry.ACEPTA_VALORACION, horarioTerapeuta.aceptaValoracion);
        row.put(HorarioTerapeutaEntry.ACEPTA_TRATAMIENTO, horarioTerapeuta.aceptaTratamiento);
        row.put(HorarioTerapeutaEntry.DURACION_VALORACION, horarioTerapeuta.duracionValoracion);
        row.put(HorarioTerapeutaEntry.DURACION_TRATAMIENTO, horarioTerapeuta.duracionTratamiento);
        row.put(HorarioTerapeutaEntry.MAX_VALORACION, horarioTerapeuta.maxValoracion);
        row.put(HorarioTerapeutaEntry.MAX_TRATAMIENTO, horarioTerapeuta.maxTratamiento);
        row.put(HorarioTerapeutaEntry.TIEMPO_ANTICIPACION, horarioTerapeuta.tiempo_anticipacion);
        row.put(HorarioTerapeutaEntry.TERAPIAS_EN_TRASLAPE, horarioTerapeuta.terapiasEnTraslape);
        row.put(HorarioTerapeutaEntry.FECHA, horarioTerapeuta.fecha);


        if ((nombresColumnasEliminar != null) && (nombresColumnasEliminar.length > 0)) {
            for (int i = 0; i < nombresColumnasEliminar.length; i++) {
                row.remove(nombresColumnasEliminar[i]);
            }
        }
        return row;
    }

    /**
     * Reads the cursor's current row, which the caller must have positioned. Four columns are
     * turned into booleans by comparing the stored integer to 1: es_horario_general,
     * aceptaValoracion, aceptaTratamiento and terapiasEnTraslape. Any other value gives false. The
     * positional arguments must follow the HorarioTerapeuta constructor's parameter order. _ID is
     * not read. On any exception the stack trace is printed and null is returned, so callers must
     * check for null before using the result.
     */
    public static HorarioTerapeuta obtenerObjeto(Cursor cursor) {
        HorarioTerapeuta e = null;
        try {
            e = new HorarioTerapeuta(
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.SUCURSAL)),
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.TERAPEUTA)),
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.ES_HORARIO_GENERAL)) == 1,
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HORARIO_GENERAL)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HDOMINGO)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HLUNES)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HMARTES)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HMIERCOLES)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HJUEVES)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HVIERNES)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.HSABADO)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.TURNO)),
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.ACEPTA_VALORACION)) == 1,
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.ACEPTA_TRATAMIENTO)) == 1,
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.DURACION_VALORACION)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.DURACION_TRATAMIENTO)),
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.MAX_VALORACION)),
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.MAX_TRATAMIENTO)),
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.TIEMPO_ANTICIPACION)),
                    cursor.getInt(cursor.getColumnIndex(HorarioTerapeutaEntry.TERAPIAS_EN_TRASLAPE)) == 1,
                    cursor.getString(cursor.getColumnIndex(HorarioTerapeutaEntry.FECHA))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }
}
