package Entidad;

import Extras.FechaForm;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Almacena las fechas que existen en la BD y no se pueden agregar de nuevo
 * Lleva en fechas sólo AAAA-MM-DD HH:MM:SS
 */

public class FechasCitaNoDisponible {
    /**
     * The three lists are parallel. Index i in fechasCompletas, fechasFormateadas and duracion
     * describes the same appointment.
     */
    private List<String> fechasCompletas;
    private List<Calendar> fechasFormateadas;
    private List<String> duracion;
    private SimpleDateFormat sdf;
    public FechasCitaNoDisponible(){
        this.fechasCompletas = new ArrayList<String>();
        this.fechasFormateadas = new ArrayList<Calendar>();
        this.duracion = new ArrayList<String>();
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public FechasCitaNoDisponible(List<String> fechas, List<String> duracion){
        // The caller's lists are kept by reference, so agregarFecha appends to them.
        this.fechasCompletas = fechas;
        this.fechasFormateadas = new ArrayList<Calendar>();
        this.duracion = duracion;
        this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.formatearFechas();
    }

    public void agregarFecha(String fecha, String strDuracion){
        try{
            Log.d("agenda" ,"fecha es: " + fecha);
            // The conversion runs before any list is modified, so an exception from it leaves the
            // three lists the same length.
            this.fechasFormateadas.add(FechaForm.convertirACalendarDeServidor(fecha));
            this.duracion.add(strDuracion);
            this.fechasCompletas.add(fecha);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }



    private void formatearFechas(){
        if( this.fechasCompletas.size() > 0 ){
            for( int i = 0; i< this.fechasCompletas.size(); i++){
                String strFecha = this.fechasCompletas.get(i);
                try{
                    //Preparar fechas para agregarlas
                    Calendar c = Calendar.getInstance();
                    c.setTime(this.sdf.parse(strFecha));
                    this.fechasFormateadas.add(c);
                }catch(ParseException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public int totalFechas(){
        return this.fechasCompletas.size();
    }

    public boolean existe(Horario h){
        // Exact string match against "fecha horaInicio". Both sides need identical formatting,
        // e.g. "2018-02-02 08:30:00".
        return this.fechasCompletas.contains(h.obtenerStrFechaInicio());
    }

    /**
     * Obtiene la fecha + duracion en la BD de la posición pasada
     * Ejemplo 1: (posición: 2, fecha: 2018-02-02 08:30:00, duracion: 00:30:00)  ->  devuelve "2018-02-02 09:00:00"
     * Ejemplo 2: (posición: 3, fecha: 2018-02-02 11:30:00, duracion: 00:30:00)  ->  devuelve "2018-02-02 12:00:00"
     * @param indice : posición a buscar en las listas dadas
     * @return Cadena en formato (yyyy-MM-dd HH:mm:ss)
     */
    public String obtenerIntervalo(int indice){
        Calendar c = (Calendar) this.fechasFormateadas.get(indice).clone();
        int minutos = FechaForm.convertirMinutos(this.duracion.get(indice));
        c.add(Calendar.MINUTE, minutos);
        return FechaForm.obtenerFormatoSQL(c);
    }

    /**
     * Busca todas las fechas que se encuentren entre el rango y las devuelve en formato
     * @param ini : fecha inicial
     * @param fin : fecha final de intervalo
     * @param separador : caracter a colocar entre los intervalos detectados (ej: " - ")
     * @return Ejemplos: {"8:45", "-", "9:00", "9:00", "-", "9:15", "10:00", "-" "10:15"} = [{8:45 - 9:00}, {9:00 - 9:15}, {10:00 - 10:15}]
     */
    public List<String> estadoExistenciaEnIntervalo(Calendar ini, Calendar fin, String separador){
        List<String> hdisp = new ArrayList<String>();
        for( int i = 0; i < this.fechasCompletas.size(); i++ ){
            Calendar ctmp = this.fechasFormateadas.get(i);
            // Only entries on the same date as ini whose start lies in [ini, fin) are listed.
            // Their end may fall after fin.
            if( FechaForm.esMismaFecha(ctmp, ini) && FechaForm.totalSegundos(ctmp) >= FechaForm.totalSegundos(ini) && FechaForm.totalSegundos(ctmp) < FechaForm.totalSegundos(fin)){
                hdisp.add(FechaForm.obtenerHoraDosP(ctmp));
                hdisp.add(separador);
                Calendar ctmp2 = Calendar.getInstance();
                int minutos = FechaForm.convertirMinutos(this.duracion.get(i));
                // The arithmetic is int. For example, 30 minutes gives 1,800,000 ms.
                ctmp2.setTimeInMillis(ctmp.getTimeInMillis() + minutos * 60 * 1000 );
                hdisp.add(FechaForm.obtenerHoraDosP(ctmp2));
            }
        }

        return hdisp;
    }

}
