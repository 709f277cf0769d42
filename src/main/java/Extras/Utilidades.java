/*
 * Static helpers shared across the app: dialog builders that report taps through
 * DialogMessageListener, a Volley error-to-message mapping, string formatting and hashing, form
 * validators, and SharedPreferences bookkeeping. Three pairs of methods share timestamp files. In
 * each pair, an actualizar... writer records the current time and a matching seDebe... reader
 * decides whether enough hours have passed, so the writer must run after each refresh for the
 * reader to stop returning true. The logged-in user is saved, read back and cleared through one
 * "usuarioActual" preferences file, where a stored id of 0 means no session. Image helpers resolve
 * a folder under the public Pictures directory and write bitmaps there as JPEG.
 */
package Extras;

import Adaptador.DialogMessageListener;

import Entidad.Usuario;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melroto.agendafisiomer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utilidades {
    /**
     * Widens the dialog to the full screen width and keeps its height fitted to its content.
     * Copying the current attributes first keeps gravity, flags and other settings that a fresh
     * LayoutParams would reset.
     */
    public static void maximizarDialogo(Dialog dialog){
        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

    }

    /**
     * Maps a Volley failure to a Spanish user message by its runtime type. NoConnectionError is
     * tested before NetworkError because it is a subclass of it and would otherwise get the
     * generic network text. Null gives "Error desconocido", and any type not listed, such as a
     * plain VolleyError, falls through to an empty string, so callers should be ready to show
     * nothing.
     */
    public static final String parsearError(VolleyError error){
        String strError = "";
        if(error == null)
            strError = "Error desconocido";
        else if(error instanceof NoConnectionError)
            strError = "No se pudo hacer la conexion";
        else if(error instanceof AuthFailureError)
            strError = "Error en el servidor";
        else if(error instanceof ServerError)
            strError = "Verifica la disponibilidad del servidor";
        else if(error instanceof NetworkError)
            strError = "Error en la red";
        else if(error instanceof ParseError)
            strError = "Error al enviar los datos o leer la respuesta";
        else if(error instanceof TimeoutError)
            strError = "El tiempo de espera de respuesta se agotó";

        return strError;
    }


    /**
     * Builds a new es_ES locale on each call; obtenerLocaleSeleccionado delegates here.
     */
    public static Locale obtenerLocaleEspanol(){
        return new Locale("es", "ES");
    }


    /**
     * Returns the device's current default time zone rather than a fixed zone id, so results
     * follow the phone's settings.
     */
    public static TimeZone obtenerTimeZoneMerida(){
        return TimeZone.getDefault();
    }


    /**
     * Shows a one-button information dialog; the button dismisses it and then calls
     * listener.onPositiveButton with 0. The listener is dereferenced on tap without a check, so it
     * must be non-null. When esCancelable is true, cancelling closes the dialog without any
     * listener call.
     */
    public static void mostrarDialogoMensajeSimple(String titulo, String mensaje, boolean esCancelable, String btnUnico, Activity activity, final DialogMessageListener listener){
        new AlertDialog.Builder(activity)
            .setTitle(titulo)
            .setIcon(R.drawable.ic_info_black_24dp)
            .setMessage(mensaje)
            .setCancelable(esCancelable)
            .setPositiveButton(btnUnico, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onPositiveButton(0);
                }
            })
            .show();
    }

    /**
     * Two-button confirmation: positive reports onPositiveButton(0) and negative reports
     * onNegativeButton, each after dismissing. Cancelling, when allowed, triggers neither
     * callback.
     */
    public static void mostrarDialogoMensaje(String titulo, String mensaje, boolean esCancelable, String btnPositivo, String btnNegativo, Activity activity, final DialogMessageListener listener){
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setCancelable(esCancelable)
                .setPositiveButton(btnPositivo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onPositiveButton(0);
                    }
                })
                .setNegativeButton(btnNegativo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onNegativeButton();
                    }
                })
                .show();
    }

    /**
     * Shows opciones as a tappable list through the support-library AlertDialog. Tapping an item
     * dismisses the dialog and passes that item's zero-based index to onPositiveButton, so a
     * listener shared with the other dialogs receives 0 both for the first option and for a plain
     * positive button. A null opciones array throws in the loop.
     */
    public static void mostrarDialogoListaOpciones(String titulo, String[] opciones, boolean esCancelable, String btnNegativo, Activity activity, final DialogMessageListener listener){
        android.support.v7.app.AlertDialog.Builder builderSingle = new android.support.v7.app.AlertDialog.Builder(activity);
        builderSingle.setTitle(titulo);
        // select_dialog_item is the platform's row layout for list dialogs; items are added in
        // array order so the index passed back matches the position in opciones.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item);
        for (int i = 0; i < opciones.length; i++)
            arrayAdapter.add(opciones[i]);

        builderSingle.setNegativeButton(
                btnNegativo,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onNegativeButton();
                    }
                });

        // Here "which" is the position of the tapped row in arrayAdapter, not a button constant.
        builderSingle.setAdapter(
                arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onPositiveButton(which);
                    }
                });

        builderSingle.setCancelable(esCancelable);
        builderSingle.show();
    }

    /**
     * Single point that decides the app's locale; it always answers the es_ES locale from
     * obtenerLocaleEspanol.
     */
    public static Locale obtenerLocaleSeleccionado(){
        return obtenerLocaleEspanol();
    }


    /**
     * Concatena parametros a una URL
     * La url debe llevar un formato valido para concatenacion de parametros, ejem: http://sitio.example/controller/action
     */
    public static String concatenearSimpleParametroGet(String url, String nombreParam, String param){
        // Appends exactly one parameter, always adds "?", and does no URL encoding. For example,
        // ("base", "id", "5") gives "base?id=5", and a value containing "&" or spaces goes out
        // raw.
        return url + "?" + nombreParam + "=" + param;
    }

    public static String concatenarParametrosGet(String url, HashMap<String, String> parametros){
        return "";
    }


    /**
     * Case conversion follows the device's default locale; a null str throws NullPointerException.
     */
    public static String Upper(String str) {
        return str.toUpperCase();
    }

    /**
     * Same locale and null rules as Upper.
     */
    public static String Lower(String str) {
        return str.toLowerCase();
    }

    // Convierte la primera letra de cada palabra en mayusculas
    public static String Capitalize(String str) {
        // Splitting on a single space keeps empty tokens for runs of spaces, and each of them
        // still gets a space appended, so "ana  maria" becomes "Ana  Maria" with the double space
        // kept. Only the first character of each word is raised and the rest is left as is, so
        // "mARIA" becomes "MARIA".
        String[] tokens = str.trim().split(" ");
        String strCap = "";
        for (String s : tokens) {
            if (s.length() > 1)
                strCap += Upper("" + s.charAt(0)) + s.substring(1);
            else
                strCap += Upper(s);
            strCap += " ";
        }
        // The loop leaves one trailing space, which trim removes; an empty or blank input yields
        // "".
        return strCap.trim();
    }



    /**
     * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, or "" if the
     * algorithm or charset is unavailable. A null text throws before hashing.
     */
    public static String MD5(String text) {
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number so no minus sign appears, but
            // toString(16) drops leading zero digits. A digest whose first byte is 0x0a prints as
            // 31 characters, and the loop below restores the leading "0".
            String hash = new BigInteger(1, md.digest()).toString(16);
            while (hash.length() < 32){
                hash = "0"+hash;
            }
            return hash;
        }catch ( NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }



    // VALIDACIONES

    public static boolean esNombreValido(String nombre){
        // Any name with at least one non-whitespace character passes; null throws.
        return nombre.trim().length() > 0;
    }

    /**
     * Accepts any string Integer.parseInt can read, including negative numbers and "0". Null,
     * empty, decimal or out-of-int-range input is caught and gives false.
     */
    public static boolean esEdadValida(String edad){
        boolean retorno = true;
        try {
            Integer.parseInt(edad);
        }catch (Exception ex){
            retorno = false;
        }

        return retorno;
    }

    /**
     * At least one of the two gender flags must be set; both true also passes.
     */
    public static boolean esGeneroValido(boolean esHombre, boolean esMujer){
        return esHombre || esMujer;

    }

    public static boolean esUsuarioValido(String usuario){
        // Comparing with a whitespace-stripped copy rejects any space, tab or newline anywhere, so
        // once that check passes the trims below change nothing.
        String tmpUsuario = usuario.replaceAll("\\s+", "");

        // Short-circuit order matters: the length checks reject "" before charAt(0) would throw.
        // For example, "ana1" passes with 4 characters and a leading letter, while "1ana" and "an"
        // fail.
        return  tmpUsuario.equals(usuario) &&
                usuario.trim().length() >= 4 &&
                usuario.trim().length() <= 15 &&
                Character.isLetter(usuario.charAt(0));
    }

    public static boolean esCorreoValido(String correo){
        // Null and "" are rejected before matching because Pattern.matcher throws on null;
        // otherwise the whole string must match Android's email pattern.
        if (TextUtils.isEmpty(correo)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(correo).matches();
        }
    }

    public static boolean esContrasenaValida(String pass){
        // Only length is checked: eight or more characters of any kind.
        return !TextUtils.isEmpty(pass) && pass.length() >= 8;
    }


    /**
     * Requires strictly fewer than 30 characters; empty passes and null throws.
     */
    public static boolean esOcupacioValida(String ocupacion){
        return ocupacion.length() < 30;
    }

    /**
     * Requires strictly fewer than 20 characters, with no check on which characters they are;
     * empty passes.
     */
    public static boolean esTelefonoValido(String telefono){
        return telefono.length() < 20;
    }


    /**
     * Runs every check instead of stopping at the first, so the message lists all problems. It
     * returns null when everything passes, otherwise the header plus one line per failure, and
     * callers should test for null to mean valid.
     */
    public static String validarDatosPacienteNuevoRegistro(String nombre, boolean genero_esHombre, boolean genero_esMujer, String correo, String contrasena, String repetirContrasena){
        String retorno = null;
        boolean errores = false;
        String tmpErrores = "Algunos valores no son válidos\n";

        if(!esNombreValido(nombre)){
            errores = true;
            tmpErrores = tmpErrores + "- Nombre no válido";
        }
        if(!esGeneroValido(genero_esHombre, genero_esMujer)){
            errores = true;
            tmpErrores = tmpErrores + "\n- Género no seleccionado";
        }
        if(!esCorreoValido(correo)){
            errores = true;
            tmpErrores = tmpErrores + "\n- Correo no válido";
        }
        if(!esContrasenaValida(contrasena)){
            errores = true;
            tmpErrores = tmpErrores + "\n- Contraseña no válida (mínimo 8 caractéres)";
        }
        // Exact, case-sensitive comparison of the two password fields.
        if(!contrasena.equals(repetirContrasena)){
            errores = true;
            tmpErrores = tmpErrores + "\nLas contraseñas no coinciden";
        }

        if(errores)
            retorno = tmpErrores;

        return retorno;
    }

    /**
     * Records now in the "fechaProximaCita" file along with accRapido. Passing true makes
     * seDebeRecargarUltimaCita keep answering true regardless of elapsed time. commit writes
     * synchronously, so an immediate read sees the new values.
     */
    public static void actualizarEstadoMostarUltimaCita(Context context, Boolean accRapido){
        Date nuevaFecha = new Date(System.currentTimeMillis());
        Log.d(Utilidades.class.getName(), "nueva fecha proxima cita: "+nuevaFecha.getTime());
        String nombrePreferencia = "fechaProximaCita";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("siguienteFecha", nuevaFecha.getTime());
        editor.putBoolean("siguienteFechaAccRapido", accRapido);
        editor.commit();
    }

    /**
     * Answers true when no time is stored, when the stored accRapido flag is true or absent (it
     * defaults to true), or when at least 72 whole hours lie between the stored time and now.
     */
    public static boolean seDebeRecargarUltimaCita(Context context){
        String nombrePreferencia = "fechaProximaCita";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        if(preferences == null){
            Log.d(Utilidades.class.getName(), "preferences es null");
            return true;
        }else {
            long ultimaFecha = preferences.getLong("siguienteFecha", 0);
            Boolean accRapido = preferences.getBoolean("siguienteFechaAccRapido", true);
            if (ultimaFecha == 0 || accRapido) {
                Log.d(Utilidades.class.getName(), "preferences es null");
                return true;
            }
            else {
                // Math.abs makes a stored time in the future count the same as one in the past.
                // convert truncates, so 71 h 59 min counts as 71 and the result stays false until
                // the 72nd hour completes.
                long diffHoras = TimeUnit.HOURS.convert(Math.abs(System.currentTimeMillis() - ultimaFecha), TimeUnit.MILLISECONDS);
                Log.d(Utilidades.class.getName(), "cita proxima... ultima: " + ultimaFecha + ", hoy: " + System.currentTimeMillis() + ", horas: " + diffHoras);
                if (diffHoras >= 72)
                    return true;
                else
                    return false;
            }
        }
    }

    /**
     * Stores now under "ultimaFecha" in "fechaSync"; seDebeActualizarDB measures elapsed time from
     * this value.
     */
    public static void actualizarFechaActualizacionDB(Context context){
        Date nuevaFecha = new Date(System.currentTimeMillis());
        Log.d(Utilidades.class.getName(), "nueva fecha: "+nuevaFecha.getTime());
        String nombrePreferencia = "fechaSync";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("ultimaFecha", nuevaFecha.getTime());
        editor.commit();
    }

    /**
     * True when nothing is stored or when 72 or more whole hours have passed since
     * actualizarFechaActualizacionDB last ran. For example, a time stored 3 days 1 hour ago gives
     * 73 and true, and one stored 2 days 23 hours ago gives 71 and false.
     */
    public static boolean seDebeActualizarDB(Context context){
        String nombrePreferencia = "fechaSync";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        if(preferences == null){
            Log.d(Utilidades.class.getName(), "preferences es null");
            return true;
        }else {
            long ultimaFecha = preferences.getLong("ultimaFecha", 0);
            if (ultimaFecha == 0) {
                Log.d(Utilidades.class.getName(), "preferences es null");
                return true;
            }
            else {
                Date fechaUltima = new Date(ultimaFecha);
                Date hoy = new Date(System.currentTimeMillis());
                long diffHoras = TimeUnit.HOURS.convert(Math.abs(hoy.getTime() - fechaUltima.getTime()), TimeUnit.MILLISECONDS);
                Log.d(Utilidades.class.getName(), "ultima: " + ultimaFecha + ", hoy: " + hoy.getTime() + ", horas: " + diffHoras);
                if (diffHoras >= 72)
                    return true;
                else
                    return false;
            }
        }
    }

    //Actualizar las notificaciones
    public static void actualizarFechaActualizacionNotificacion(Context context){
        // Writes to its own file, "fechaSyncNotificaciones", so it never touches the DB or citas
        // timestamps.
        Date nuevaFecha = new Date(System.currentTimeMillis());
        Log.d(Utilidades.class.getName(), "nueva fecha: "+nuevaFecha.getTime());
        String nombrePreferencia = "fechaSyncNotificaciones";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("ultimaFechaNot", nuevaFecha.getTime());

        editor.commit();
    }

    /**
     * Same scheme as seDebeActualizarDB but with a 6-hour window: 5 h 59 min truncates to 5 and
     * returns false, while 6 h returns true.
     */
    public static boolean seDebeSolicitarNotificaciones(Context context){
        String nombrePreferencia = "fechaSyncNotificaciones";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        if(preferences == null){
            Log.d(Utilidades.class.getName(), "preferences es null");
            return true;
        }else {
            long ultimaFecha = preferences.getLong("ultimaFechaNot", 0);

            if (ultimaFecha == 0) {
                Log.d(Utilidades.class.getName(), "preferences es null");
                return true;
            }
            else {
                Date fechaUltima = new Date(ultimaFecha);
                Date hoy = new Date(System.currentTimeMillis());
                long diffHoras = TimeUnit.HOURS.convert(Math.abs(hoy.getTime() - fechaUltima.getTime()), TimeUnit.MILLISECONDS);
                Log.d(Utilidades.class.getName(), "ultima: " + ultimaFecha + ", hoy: " + hoy.getTime() + ", horas: " + diffHoras);
                if (diffHoras >= 6)
                    return true;
                else
                    return false;
            }
        }
    }




    /**
     * Persists every Usuario field under fixed keys in "usuarioActual", overwriting the previous
     * session; a null user clears the file instead. obtenerUsuarioLogeado reads the same key
     * names, so renaming a key here requires changing it there too.
     */
    public static void asignarUsuarioLogeado(Usuario p, Context context){
        if(p == null) {
            Utilidades.terminarSesionUsuario(context);
            return;
        }
        String nombrePreferencia = "usuarioActual";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("id", p.id);
        editor.putString("nombre", p.nombre);
        editor.putString("correo", p.correo);
        editor.putString("contrasena", p.contrasena);
        editor.putString("claveApi", p.claveApi);
        editor.putInt("edad", p.edad);
        editor.putString("ocupacion", p.ocupacion);
        editor.putString("telefono", p.telefono);
        editor.putInt("genero", p.genero);
        editor.putBoolean("activo", p.activo);
        editor.putBoolean("esContrasenaTemporal", p.esContrasenaTemporal);
        editor.putString("usuario", p.usuario);
        editor.putString("fechaRegistro", p.fechaRegistro);
        editor.putString("fechaActualizacion", p.fechaActualizacion);
        editor.putString("fechaExpiracionContrasena", p.fechaExpiracionContrasena);
        editor.commit();
    }


    /**
     * Rebuilds a Usuario from "usuarioActual" and uses defaults for missing keys.
     * esContrasenaTemporal defaults to true, and every other field defaults to zero, false or "".
     */
    public static Usuario obtenerUsuarioLogeado(Context context){
        Usuario p = null;
        String nombrePreferencia = "usuarioActual";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        if(preferences == null){
            return null;
        }else{
            p = new Usuario();
            p.id = preferences.getInt("id", 0);
            p.nombre = preferences.getString("nombre", "");
            p.correo = preferences.getString("correo", "");
            p.contrasena = preferences.getString("contrasena", "");
            p.claveApi = preferences.getString("claveApi", "");
            p.genero = preferences.getInt("genero", 0);
            p.usuario = preferences.getString("usuario", "");
            p.edad = preferences.getInt("edad", 0);
            p.activo = preferences.getBoolean("activo", false);
            p.esContrasenaTemporal = preferences.getBoolean("esContrasenaTemporal", true);
            p.ocupacion = preferences.getString("ocupacion", "");
            p.telefono = preferences.getString("telefono", "");
            p.fechaRegistro = preferences.getString("fechaRegistro", "");
            p.fechaActualizacion = preferences.getString("fechaActualizacion", "");
            p.fechaExpiracionContrasena = preferences.getString("fechaExpiracionContrasena", "");

            // An id of 0 means no logged-in user, so null is returned. That id can be stored, or
            // it can come from the default after terminarSesionUsuario cleared the file, so a user
            // saved with id 0 also reads back as null.
            if(p.id == 0)
                p = null;
        }

        return p;
    }


    /**
     * Clears every key in "usuarioActual", so obtenerUsuarioLogeado returns null afterwards; the
     * sync timestamp files are untouched.
     */
    public static void terminarSesionUsuario(Context context){
        String nombrePreferencia = "usuarioActual";
        SharedPreferences preferences = context.getSharedPreferences(nombrePreferencia, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
    }


    /**
     * Name of the folder that storageDir creates under the shared Pictures directory.
     */
    public static final String IMAGE_DIRECTORY_NAME = "AGENDA FISIOMER";

    /**
     * Devuelve el directorio donde se guardan las imagenes en el Dispositivo
     */
    public static final File storageDir(){
        // Resolves the folder inside the shared external Pictures directory.
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                IMAGE_DIRECTORY_NAME);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // A failed mkdirs is only logged and the File is still returned, so a later write into
            // it fails there, for example as false from guardarBitmap.
            if (! mediaStorageDir.mkdirs()){
                Log.d(Utilidades.class.getName(), "error al crear el directorio para las imagenes");
            }
        }

        return mediaStorageDir;
    }


    public static String urlImagen(String filename){
        // Appends filename to Constantes.URL_UPLOAD_FILES as given, with no separator added and no
        // encoding.
        return Constantes.URL_UPLOAD_FILES + filename;
    }


    /**
     * Writes bm to archivo as JPEG at quality 90, replacing any existing file, and returns the
     * result of compress itself. Exceptions while opening or compressing, such as a missing
     * directory or a null bitmap, give false.
     */
    public static boolean guardarBitmap(Bitmap bm , File archivo){
        boolean retorno = true;

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(archivo);
            retorno = bm.compress(Bitmap.CompressFormat.JPEG, 90, out);

        } catch (Exception e) {
            e.printStackTrace();
            retorno = false;
        } finally {
            // The stream is closed whether or not compression succeeded. An IOException on close
            // is only printed and leaves the result unchanged, while any other exception marks the
            // save as failed and logs the path.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                retorno = false;
                Log.e("namefile", archivo.getAbsolutePath());
            }
        }

        return retorno;
    }



}
