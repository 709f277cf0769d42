/*
 * Maps the SQLite table dia_inhabil to and from DiaInhabil objects. DiaInhabilEntry holds the
 * column names, and queryCreateDiaInhabil builds the table from them. generarContent turns a
 * DiaInhabil into a ContentValues row, and generarObjeto turns the current Cursor row back into a
 * DiaInhabil, with both using the same constants.
 */
package Modelo;

import Entidad.DiaInhabil;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class DiaInhabilContract {
    public static abstract class DiaInhabilEntry implements BaseColumns {
        public static final String NOMBRE_TABLA = "dia_inhabil";
        public static final String ID = "id";
        public static final String ES_DIA_UNICO = "esDiaUnico";
        public static final String FECHA_INICIO = "fechaInicio";
        public static final String FECHA_FIN = "fechaFin";
        public static final String MOTIVO = "motivo";
        public static final String SUCURSALES = "sucursales";
        public static final String TERAPEUTAS = "terapeutas";
        public static final String FECHA_ACTUALIZADO = "fecha_actualizado";
    }

    /**
     * CREATE TABLE statement. id is UNIQUE, so an insert repeating a stored id is rejected.
     * esDiaUnico defaults to 1, so a row inserted without it reads back as true. fechaInicio and
     * fechaFin are required, while motivo, sucursales, terapeutas and fecha_actualizado may be
     * null.
     */
    public static final String queryCreateDiaInhabil = "CREATE TABLE " + DiaInhabilEntry.NOMBRE_TABLA +
            " (" +
            DiaInhabilEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DiaInhabilEntry.ID + " INTEGER NOT NULL, " +
            DiaInhabilEntry.ES_DIA_UNICO + " BOOLEAN DEFAULT 1," +
            DiaInhabilEntry.FECHA_INICIO + " TEXT NOT NULL, " +
            DiaInhabilEntry.FECHA_FIN + " TEXT NOT NULL, " +
            DiaInhabilEntry.MOTIVO + " TEXT, " +
            DiaInhabilEntry.SUCURSALES + " TEXT, " +
            DiaInhabilEntry.TERAPEUTAS + " TEXT, " +
            DiaInhabilEntry.FECHA_ACTUALIZADO + " TEXT, " +
            " UNIQUE(" + DiaInhabilEntry.ID + ")" +
            ");";

    /**
     * Puts 8 values, one for every column except _ID, which SQLite assigns. It then removes each
     * name listed in nombresColumnasEliminar. A null or empty array keeps all 8, and removing
     * ES_DIA_UNICO lets the column default of 1 apply on insert.
     */
    public static ContentValues generarContent(String[] nombresColumnasEliminar,
                                               DiaInhabil diaInhabil) {

        ContentValues row = new ContentValues();

        row.put(DiaInhabilEntry.ID, diaInhabil.id);
        row.put(DiaInhabilEntry.ES_DIA_UNICO, diaInhabil.es_dia_unico);
        row.put(DiaInhabilEntry.FECHA_INICIO, diaInhabil.fecha_inicio);
        row.put(DiaInhabilEntry.FECHA_FIN, diaInhabil.fecha_fin);
        row.put(DiaInhabilEntry.MOTIVO, diaInhabil.motivo);
        row.put(DiaInhabilEntry.SUCURSALES, diaInhabil.sucursales);
        row.put(DiaInhabilEntry.TERAPEUTAS, diaInhabil.terapeutas);
        row.put(DiaInhabilEntry.FECHA_ACTUALIZADO, diaInhabil.fecha_actualizado);


        if ((nombresColumnasEliminar != null) && (nombresColumnasEliminar.length > 0)) {
            for (int i = 0; i < nombresColumnasEliminar.length; i++) {
                row.remove(nombresColumnasEliminar[i]);
            }
        }
        return row;
    }

    /**
     * Reads the cursor's current row, which the caller must have positioned. esDiaUnico is stored
     * as an integer and becomes true only when it equals 1. Nullable text columns come back as
     * null strings. Any exception is printed and null is returned instead of a DiaInhabil.
     */
    public static DiaInhabil generarObjeto(Cursor cursor) {
        DiaInhabil e = null;
        try {
            e = new DiaInhabil(
                    cursor.getInt(cursor.getColumnIndex(DiaInhabilEntry.ID)),
                    cursor.getInt(cursor.getColumnIndex(DiaInhabilEntry.ES_DIA_UNICO)) == 1,
                    cursor.getString(cursor.getColumnIndex(DiaInhabilEntry.FECHA_INICIO)),
                    cursor.getString(cursor.getColumnIndex(DiaInhabilEntry.FECHA_FIN)),
                    cursor.getString(cursor.getColumnIndex(DiaInhabilEntry.MOTIVO)),
                    cursor.getString(cursor.getColumnIndex(DiaInhabilEntry.SUCURSALES)),
                    cursor.getString(cursor.getColumnIndex(DiaInhabilEntry.TERAPEUTAS)),
                    cursor.getString(cursor.getColumnIndex(DiaInhabilEntry.FECHA_ACTUALIZADO))
            );
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }
}
