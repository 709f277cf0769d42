package Entidad;

import Extras.Utilidades;

import Modelo.DBHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * A single non-working day or a range of them. fecha_inicio and fecha_fin are read as
 * "yyyy-MM-dd", split on "-".
 */
public class DiaInhabil implements Serializable {
    public int id;
    public boolean es_dia_unico;
    public String fecha_inicio;
    public String fecha_fin;
    public String motivo;
    public String sucursales;
    public String terapeutas;
    public String fecha_actualizado;

    public DiaInhabil(){
        // With these defaults the date methods throw NumberFormatException, since "" splits into
        // one empty part.
        this.id = -1;
        this.es_dia_unico = false;
        this.fecha_inicio = "";
        this.fecha_fin = "";
        this.motivo = "";
        this.sucursales = "";
        this.terapeutas = "";
        this.fecha_actualizado = "";
    }

    public DiaInhabil(int id, boolean es_dia_unico, String fecha_inicio, String fecha_fin, String motivo, String sucursales, String terapeutas, String fecha_actualizado){
        this.id = id;
        this.es_dia_unico = es_dia_unico;
        this.fecha_inicio = fecha_inicio;
        this.fecha_fin = fecha_fin;
        this.motivo = motivo;
        this.sucursales = sucursales;
        this.terapeutas = terapeutas;
        this.fecha_actualizado = fecha_actualizado;
    }

    /**
     * Involucra el mes "-1" de este día inhábil
     * Entradas: valor de los campos de "ano" (aaaa), mes (mm) y dia (dd)
     * Objetivo: devolver un objeto "Calendar" inicializado en hora "00:00:00")
     * Ejemplo: aaaa=2018, mm=02, dd=12, devuelve una instancia de "Calendar" como "2018-february-12 00:00:00"
     */
    public Calendar generarCalendarIni(){
        // Calendar.set with six fields leaves MILLISECOND as it was, so the instant carries the
        // current milliseconds.
        Calendar c = Calendar.getInstance(Utilidades.obtenerLocaleSeleccionado());
        this.inicializarParseFechaInhabil();
        c.set(Integer.parseInt(this.parsedDate[0]), Integer.parseInt(this.parsedDate[1]) - 1, Integer.parseInt(this.parsedDate[2]), 0, 0, 0);
        return c;
    }

    /**
     * Involucra el mes "-1" de este día inhábil
     * Entradas: valor de los campos de "ano" (aaaa), mes (mm) y dia (dd)
     * Objetivo: devolver un objeto "Calendar" inicializado en hora "23:59:59"
     * Ejemplo: aaaa=2018, mm=02, dd=12, devuelve una instancia de "Calendar" como "2018-february-12 23:59:59"
     */
    public Calendar generarCalendarFin(){
        Calendar c = Calendar.getInstance(Utilidades.obtenerLocaleSeleccionado());
        this.inicializarParseFechaInhabil();
        c.set(Integer.parseInt(this.parsedDateFin[0]), Integer.parseInt(this.parsedDateFin[1]) - 1, Integer.parseInt(this.parsedDateFin[2]), 23, 59, 59);
        return c;
    }


    /**
     * Siempre devuelve null
     * @param db : Instancia de la clase "DBHelper"
     */
    public Sucursal obtenerSucursal(DBHelper db){
        return null;
    }





    private String[] parsedDate = null; //Partes (año, mes, día) de "fecha_inicio"
    private String[] parsedDateFin = null; //Partes (año, mes, día) de "fecha_fin"
    private void inicializarParseFechaInhabil(){
        // Both dates are split once and kept. Later changes to fecha_inicio or fecha_fin are not
        // seen after the first call.
        if( this.parsedDate == null || this.parsedDateFin == null ){
            this.parsedDate = this.fecha_inicio.split("-");
            this.parsedDateFin = this.fecha_fin.split("-");
        }
    }

    public int obtenerDia(){
        this.inicializarParseFechaInhabil();
        return Integer.parseInt(this.parsedDate[2]);
    }

    public int obtenerMes(){
        this.inicializarParseFechaInhabil();
        return Integer.parseInt(this.parsedDate[1]);
    }

    public int obtenerAno(){
        this.inicializarParseFechaInhabil();
        return Integer.parseInt(this.parsedDate[0]);
    }

    /**
     * An empty list always gives false.
     */
    public static boolean esDiaInhabil(Calendar c, List<DiaInhabil> dias){
        if( dias.size() == 0 )
            return false;

        //True si la fecha es un día inhábil único o cae dentro de un rango de días inhábiles
        boolean retorno = false;
        for( DiaInhabil it : dias ){
            int dd=c.get(Calendar.DAY_OF_MONTH);
            int mm=c.get(Calendar.MONTH) + 1; //El nivel correspondiente a Enero es el número 0
            int yy=c.get(Calendar.YEAR);
            if( it.es_dia_unico ){
                // A single day matches on day, month and year fields only, whatever the time of c.
                if(  dd == it.obtenerDia() && mm == it.obtenerMes() && yy == it.obtenerAno() ) return true;
            } else {
                //Verificar si el Horario dado (expresado en formato de CALENDARIO)  es un Día Inhábil para "No" agregar citas
                Calendar cIni = it.generarCalendarIni();
                Calendar cFin = it.generarCalendarFin();
                // The start is inclusive and the end exclusive. The end is fecha_fin at 23:59:59,
                // so a range "2018-02-12" to "2018-02-14" covers the 12th through almost all of
                // the 14th.
                if( c.getTimeInMillis() >= cIni.getTimeInMillis() && c.getTimeInMillis() < cFin.getTimeInMillis() ){
                    return true;
                }
            }
        }

        // Only reached when no entry matched, so this is always false.
        return retorno;
    }


}
