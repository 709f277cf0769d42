/*
 * Static helpers that convert between Calendars and the string shapes used here. These shapes are
 * "HH:MM:SS" times and durations, "HH:MM:SS,HH:MM:SS" intervals, and "YYYY-MM-DD[ HH:MM:SS]"
 * server dates. Other helpers render Spanish labels such as "Hoy" or "1 hora, 30 mins". Most
 * builders (inicializarHorario, convertirACalendarDeServidorSimple, agregarDuracion) create
 * Calendars in the time zone and locale that Utilidades supplies. convertirACalendarDeServidor
 * uses the JVM defaults instead. Zero-padded output goes through paddingLeftChar. The class keeps
 * no state, so the methods can be called in any order.
 */
package Extras;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FechaForm
{
    /**
     * Seconds are dropped: "01:30:45" gives 60 + 30 = 90. Input without exactly three colon parts
     * returns 0. A non-numeric part throws NumberFormatException.
     */
    public static int convertirMinutos(String duracion)
    {
        String[] elems=duracion.split(":");
        if(elems.length==3)
        {
            return (Integer.parseInt(elems[0])*60) + Integer.parseInt(elems[1]);
        }
        return 0;
    }
    /**
     * Example: "01:30:15" gives 3600 + 1800 + 15 = 5415. Input without exactly three parts returns
     * 0.
     */
    public static int convertirSegundos(String duracion)
    {
        String[] elems=duracion.split(":");
        if(elems.length==3)
        {
            return (Integer.parseInt(elems[0])*60*60) +
                   (Integer.parseInt(elems[1])*60) +
                   (Integer.parseInt(elems[2]));
        }
        return 0;
    }
    /**
     * Only the year, month and day are taken from fecha; the milliseconds are set to 0. Returns
     * null unless hora has three parts.
     */
    public static Calendar inicializarHorario(Calendar fecha,String hora)
    {
        String elems[]=hora.split(":");
        if(elems.length!=3)
        {
            return null;
        }
        // Year, month and day are read from fecha in fecha's own zone and copied as plain numbers
        // into a calendar in the Utilidades zone. The same wall-clock date is kept, not the same
        // instant.
        Calendar ret=Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),Utilidades.obtenerLocaleSeleccionado());
        ret.set(getYearNumber(fecha),getMonthNumber(fecha),getDayNumber(fecha),
                Integer.parseInt(elems[0]),Integer.parseInt(elems[1]),Integer.parseInt(elems[2]));
        ret.set(Calendar.MILLISECOND, 0);
        return ret;
    }
    /**
     * Only the start time of each comma-separated interval is compared. It returns 1 when c1
     * starts at or after c2, and 0 otherwise. For example, "09:00:00,…" vs "08:30:00,…" compares
     * 32400 with 30600 and returns 1. Any parse failure, including a missing part, is caught and
     * gives -1.
     */
    public static int esIntervaloHoraMenor(String c1, String c2)
    {
        try
        {
            String[] intervaloC1=c1.split(",");
            String[] intervaloC2=c2.split(",");
            String[] sC1=intervaloC1[0].split(":");
            String[] sC2=intervaloC2[0].split(":");
            long secC1=horaASegundos(Integer.parseInt(sC1[0]),Integer.parseInt(sC1[1]),Integer.parseInt(sC1[2]));
            long secC2=horaASegundos(Integer.parseInt(sC2[0]),Integer.parseInt(sC2[1]),Integer.parseInt(sC2[2]));
            return secC1>=secC2?1:0;
        }
        catch(Exception e)
        {
        }
        return -1;
    }
    public static long horaASegundos(int hh,int mm, int ss)
    {
        // The sum is computed in int and then widened to long.
        return (hh*60*60)+(mm*60)+(ss);
    }
    public static String obtenerFechaGuion(Calendar c)
    {
        // Calendar.MONTH counts from 0, so 1 is added: month field 2 prints as "03".
        return (c.get(Calendar.YEAR) + "-" +
               paddingLeftChar('0',(c.get(Calendar.MONTH)+1),2) + "-" +
               paddingLeftChar('0',c.get(Calendar.DAY_OF_MONTH),2));
    }
    public static String obtenerHoraDosP(Calendar c)
    {
        return paddingLeftChar('0',c.get(Calendar.HOUR_OF_DAY),2) + ":" +
               paddingLeftChar('0',c.get(Calendar.MINUTE),2) + ":" +
               paddingLeftChar('0',c.get(Calendar.SECOND),2);
    }
    public static String parsearFechaHoraFormal(Calendar c)
    {
        return parsearFechaFormal(c) + " " + horaFormal12(c);
    }
    public static String parsearFechaFormal(Calendar c)
    {
        // DateFormat formats the instant in the JVM default zone, not in c's zone. Near midnight,
        // a calendar in another zone can therefore print a different day. The locale is also the
        // JVM default, not the one from Utilidades.
        DateFormat df= DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        return df.format(c.getTime());
    }
    public static String parsearFechaCompletaForma(Calendar fecha)
    {
        return Utilidades.Capitalize(fecha.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())) + " " + parsearFechaFormal(fecha);
    }
    public static String obtenerNombreDia(Calendar fecha)
    {
        return Utilidades.Capitalize(fecha.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
    }
    /**
     * Strips leading copies of c: "05" becomes "5". If every character equals c, the loop never
     * breaks and the input comes back unchanged, so "00" stays "00".
     */
    public static String noPaddingStart(String elem,char c)
    {
        char[] chars = elem.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != c) {
                elem=elem.substring(i);
                break;
            }
        }
        return elem;
    }
    /**
     * Both dates are moved to midnight before they are subtracted, so the time of day does not
     * matter. Integer division turns a one-day gap of 86,400,000 ms into 1, which gives "Mañana".
     * Past dates and anything three or more days ahead give "El día". Only the prefix is returned,
     * not the date itself.
     */
    public static String getDayStringInformal(Calendar ct)
    {
        Calendar cHoy=FechaForm.inicializarHorario(Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),Utilidades.obtenerLocaleSeleccionado()), "00:00:00");
        Calendar c=FechaForm.inicializarHorario(ct, "00:00:00");
        String pref;
        long diffDays=(c.getTimeInMillis()-cHoy.getTimeInMillis())/(24*60*60*1000);
        if (diffDays == 0) {
            pref = "Hoy";
        } else if (diffDays == 1) {
            pref = "Mañana";
        } else if (diffDays == 2) {
            pref = "Pasado mañana";
        } else {
            pref = "El día";
        }
        return pref;
    }
    /**
     * Seconds are ignored. "01:30:00" gives "1 hora, 30 mins", "00:45:00" gives "45 minutos", and
     * "00:00:30" gives an empty string. Input without three parts is returned as-is.
     */
    public static String duracionFormal12(String d)
    {
        String[] elems=d.split(":");
        if(elems.length==3)
        {
            String res="";
            if(!elems[0].equals("00"))
            {
                res+=noPaddingStart(elems[0],'0') + " hora";
                if(!elems[1].equals("00"))
                {
                    res+=", " + elems[1] + " mins";
                }
            }
            else
            {
                if(!elems[1].equals("00"))
                {
                    res+=elems[1] + " minutos";
                }
            }
            d=res;
        }
        return d;
    }
    public static String horaFormal12(Calendar c)
    {
        int ho=FechaForm.getHours(c,24);
        int hh=FechaForm.getHours(c,12);
        // Midnight and noon are shown as 12
        if(ho==0)
        {
            hh=12;
        }
        if(ho==12)
        {
            hh=12;
        }
        // Example: 13:05 gives HOUR 1, so the result is "01:05 pm".
        int mm=FechaForm.getMinutes(c);
        return paddingLeftChar('0',hh,2) + ":" + paddingLeftChar('0',mm,2) + " " + ((ho < 12) ? "am" : "pm");
    }
    /**
     * padding only controls zero-filling of the hour. "13:05:00" gives "1:05 pm" without padding
     * and "01:05 pm" with it. Hour "00" prints as 0, because parsearValorDosCifrasTiempo reduces
     * only hours above 12.
     */
    public static String horaFormal12(String hora,boolean padding)
    {
        String[] hms1=hora.split(":");
        String resultado=hora;
        String parteHH;
        if(hms1.length==3)
        {
            if(!padding)
            {
                resultado=parsearValorDosCifrasTiempo(hms1[0],12);
            }
            else
            {
                parteHH=parsearValorDosCifrasTiempo(hms1[0],12);
                parteHH=paddingLeftChar('0',Integer.parseInt(parteHH),2);
                resultado=parteHH;
            }
            resultado+=":";
            resultado+=hms1[1];
            resultado+=(Integer.parseInt(hms1[0])<12)?" am":" pm";
        }
        return resultado;
    }
    /**
     * "09:00:00,13:30:00" becomes "9 am a 1:30 pm", and minutes of "00" are omitted. If either
     * side lacks three parts, resultado still equals in, so the input comes back unchanged.
     */
    public static String parsearIntervaloTiempo(String in)
    {
        String resultado=in;
        String[] intervalo=in.split(",");
        String[] hms1;
        String[] hms2;
        if(intervalo.length==2)
        {
            hms1=intervalo[0].split(":");
            hms2=intervalo[1].split(":");
            if(hms1.length==3&&hms2.length==3)
            {
                resultado=parsearValorDosCifrasTiempo(hms1[0],12);

                resultado+=(hms1[1].equals("00"))?"":":"+hms1[1];
                resultado+=(Integer.parseInt(hms1[0])<12)?" am":" pm";
                resultado+= " a ";
                resultado+=parsearValorDosCifrasTiempo(hms2[0],12);
                resultado+=(hms2[1].equals("00"))?"":":"+hms2[1];

                resultado+=(Integer.parseInt(hms2[0])<12)?" am":" pm";
            }
            in=resultado;
        }
        return in;
    }

    public static String obtenerDDMMYYYYFecha(Calendar c)
    {
        return paddingLeftChar('0',c.get(Calendar.DAY_OF_MONTH),2) + "/" +
                paddingLeftChar('0',c.get(Calendar.MONTH) + 1,2) + "/" +
                c.get(Calendar.YEAR);
    }

    /**
     * c is inserted as a format flag, so ('0', 7, 2) builds "%02d" and yields "07". Wider values
     * are not truncated: 123 stays "123".
     */
    public static String paddingLeftChar(char c, int value,int padding)
    {
        return String.format("%" + c + padding + "d", value);
    }
    /**
     * Only format 12 with a value above 12 is reduced, so "13" becomes "1" while "12" stays "12".
     * Parsing through int drops leading zeros, so "09" becomes "9". Non-numeric input is returned
     * unchanged.
     */
    public static String parsearValorDosCifrasTiempo(String in, int format)
    {
        try
        {
            int v=Integer.parseInt(in);
            if(format==12&&v>12)
            {
                v=v%12;
            }
            in=String.valueOf(v);
        }
        catch(Exception ignored)
        {}
        return in;
    }
    public static int getDayNumber(Calendar c)
    {
        return c.get(Calendar.DATE);
    }
    public static int getMonthNumber(Calendar c)
    {
        return c.get(Calendar.MONTH);
    }
    public static int getYearNumber(Calendar c)
    {
        return c.get(Calendar.YEAR);
    }

    // opt: 12 or 24 hour format
    public static int getHours(Calendar c,int opt)
    {
        if(opt==12)
        {
            return c.get(Calendar.HOUR);
        }
        else if(opt==24)
        {
            return c.get(Calendar.HOUR_OF_DAY);
        }
        else
        {
            // Any opt other than 12 or 24 returns -1.
            return -1;
        }
    }
    public static int getMinutes(Calendar c)
    {
        return c.get(Calendar.MINUTE);
    }

    public static int getSeconds(Calendar c)
    {
        return c.get(Calendar.SECOND);
    }

    /**
     * Produces "YYYY-MM-DD HH:MM:SS" with a 24-hour clock. obtenerFormatosSQLParaServidor builds
     * exactly the same string.
     */
    public static String obtenerFormatoSQL(Calendar c)
    {
        String year=getYearNumber(c)+"-";
        String month=paddingLeftChar('0',getMonthNumber(c)+1,2)+"-";
        String day=paddingLeftChar('0',getDayNumber(c),2)+" ";
        String hours=paddingLeftChar('0',getHours(c,24),2)+":";
        String minutos=paddingLeftChar('0',getMinutes(c),2)+":";
        String seconds=paddingLeftChar('0',getSeconds(c),2);
        return year+month+day+hours+minutos+seconds;
    }
    public static String obtenerFormatosSQLParaServidor(Calendar c)
    {
        String year=getYearNumber(c)+"-";
        String month=paddingLeftChar('0',getMonthNumber(c)+1,2)+"-";
        String day=paddingLeftChar('0',getDayNumber(c),2)+" ";
        String hours=paddingLeftChar('0',getHours(c,24),2)+":";
        String minutos=paddingLeftChar('0',getMinutes(c),2)+":";
        String seconds=paddingLeftChar('0',getSeconds(c),2);
        return year+month+day+hours+minutos+seconds;
    }
    public static String obtenerFormatoSQLParaServidorSimple(Calendar c)
    {
        String year=getYearNumber(c)+"-";
        String month=paddingLeftChar('0',getMonthNumber(c)+1,2)+"-";
        String day=paddingLeftChar('0',getDayNumber(c),2);
        return year+month+day;
    }
    /**
     * Expects "YYYY-MM-DD HH:MM:SS". A missing time part throws ArrayIndexOutOfBoundsException.
     * The calendar uses the JVM default zone and locale, and its milliseconds keep the current
     * value because they are not cleared.
     */
    public static Calendar convertirACalendarDeServidor(String fecha)
    {
        String[] div=fecha.split(" ");
        String[] fv=div[0].split("-");
        String[] tv=div[1].split(":");
        Calendar c=Calendar.getInstance();
        c.set(Integer.parseInt(fv[0]),
              Integer.parseInt(fv[1])-1,
              Integer.parseInt(fv[2]),
              Integer.parseInt(tv[0]),
              Integer.parseInt(tv[1]),
              Integer.parseInt(tv[2]));
        return c;
    }

    public static Calendar convertirACalendarDeServidorSimple(String fecha)
    {
        String[] ff=fecha.split("-");
        // The time is set to 00:00:00, but the milliseconds are left as they were when the
        // instance was created.
        Calendar c=Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),Utilidades.obtenerLocaleSeleccionado());
        c.set(Integer.parseInt(ff[0]),
              Integer.parseInt(ff[1])-1,
              Integer.parseInt(ff[2]), 0,0,0);

        return c;
    }
    /**
     * Returns seconds since midnight: 13:05:10 gives 46800 + 300 + 10 = 47110.
     */
    public static long totalSegundos(Calendar c)
    {
       return (getHours(c,24)*60*60)
                            +
               (getMinutes(c)*60)
                            +
               getSeconds(c);
    }
    /**
     * Any tipo other than 'h' or 'm' is treated as seconds. There is no carry into the next unit:
     * (90, 'm') gives "00:90:00".
     */
    public static String convertiAHHMMSS(int total,char tipo/*h,m,s*/)
    {
        return (tipo=='h'?(paddingLeftChar('0',total,2) + ":00:00") :
               (tipo=='m')?("00:" + paddingLeftChar('0',total,2) + ":00"):
               ("00:00:" + paddingLeftChar('0',total,2)));
    }
    /**
     * Each calendar's fields are read in its own zone, so two calendars for the same instant in
     * different zones can differ.
     */
    public static boolean esMismaFecha(Calendar c1, Calendar c2)
    {
        return (getYearNumber(c1)==getYearNumber(c2))&&((getMonthNumber(c1)==getMonthNumber(c2))
                &&(getDayNumber(c1)==getDayNumber(c2)));
    }
    public static String agregarDuracion(String hora,String duracion)
    {
        String[] hms=hora.split(":");
        String[] dd=duracion.split(":");
        // Today's date in the Utilidades zone is used only as a base for the time. Since only the
        // time is returned, the result wraps past midnight: "23:30:00" plus "01:00:00" gives
        // "00:30:00".
        Calendar c= Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),Utilidades.obtenerLocaleSeleccionado());
        c.set(getYearNumber(c),getMonthNumber(c),getDayNumber(c),
              Integer.parseInt(hms[0]),Integer.parseInt(hms[1]),Integer.parseInt(hms[2]));
        int hh,mm,ss;
        hh=Integer.parseInt(dd[0]);
        mm=Integer.parseInt(dd[1]);
        ss=Integer.parseInt(dd[2]);
        // Parts that are zero or negative are skipped, so a duration can only move the time
        // forward.
        if(hh>0)
        {
            c.add(Calendar.HOUR,hh);
        }
        if(mm>0)
        {
            c.add(Calendar.MINUTE,mm);
        }
        if(ss>0)
        {
            c.add(Calendar.SECOND,ss);
        }
        hh=getHours(c,24);
        mm=getMinutes(c);
        ss=getSeconds(c);
        return paddingLeftChar('0',hh,2) + ":" +
               paddingLeftChar('0',mm,2) + ":" +
               paddingLeftChar('0',ss,2);
    }
    /**
     * Durations are compared in whole minutes, and the strict > keeps the first of equal maxima.
     * ["00:30:00", "01:00:00", "01:00:00"] gives 1. An empty list gives 0.
     */
    public static int indexMayorDuracion(List<String> duraciones)
    {
        int index=0;
        if(duraciones.size()>0)
        {
            int duracionIni=convertirMinutos(duraciones.get(0));
            int tmpDur;
            int j = 0;
            for(String dur:duraciones)
            {
                tmpDur=convertirMinutos(dur);
                if(tmpDur>duracionIni)
                {
                    index=j;
                    duracionIni=tmpDur;
                }
                j++;
            }
        }
        return index;
    }
}
