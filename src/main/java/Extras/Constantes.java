/*
 * Holds the app's fixed values: time offsets in several units, row limits, the key names used for
 * patient and sync fields, and server endpoint URLs. Every endpoint is built by string
 * concatenation from URL_SERVER, which in turn comes from URL_ROOT_SERVER. These are static
 * initializers that run in textual order when the class first loads. Because the endpoints refer
 * to Constantes.URL_SERVER by its qualified name, moving one above URL_SERVER would still compile,
 * but it would read null at that point.
 */
package Extras;

public class Constantes
{
    /**
     * These three values describe the same span in different units: 1800 s = 1,800,000 ms = 30
     * min. Changing one without the others makes them disagree.
     */
    public final static int TIEMPO_ANTICIPACION_SECONDS = 1800;
    public final static int TIEMPO_ANTICIPACION_MILISECONDS = 1800000;
    public final static int TIEMPO_ANTICIPACION_MINUTES = 30;
    /**
     * 60*60*1000 = 3,600,000 ms, which is one hour.
     */
    public final static int TIEMPO_ANTICIPACION_MODIFICACION_MILISEGUNDOS=60*60*1000;
    /**
     * The Java system property "agendafisiomer.servidor", when given, replaces the server's root URL.
     */
    public final static String URL_ROOT_SERVER=System.getProperty("agendafisiomer.servidor", "https://www.clinica-demo.example/service/");
    /**
     * URL_ROOT_SERVER comes from a system property that is read once, when the class loads. The
     * property must be set before Constantes is first touched, or the default root is kept for the
     * life of the JVM.
     */
    public final static String URL_SERVER=URL_ROOT_SERVER+"usercalendar/";
    public static final String URL_AGENDAR_NUEVA_CITA=Constantes.URL_SERVER+"cita/agregar.php";
    public static final String URL_OBTENER_FECHAS_NO_DISPONIBLES_CITAS=Constantes.URL_SERVER+"cita/obtener.php";
    public static final String URL_ACTUALIZAR_PACIENTE=Constantes.URL_SERVER+"usuario/actualizar.php";
    public static final String URL_SINCRONIZAR_AGENDA=Constantes.URL_SERVER+"cita/sincronizar.php";
    public static final String URL_ACTUALIZAR_CITA=Constantes.URL_SERVER+"cita/actualizar.php";
    public static final String URL_SYNC_DATOS=Constantes.URL_SERVER+"sync.php";



    public static final int FRECUENCIA_DIAS_ACTUALIZACION_DB=3;
    public static final int MAX_CITAS_POR_DIA=3;


    public static final String URL_SOLICITAR_DIAS_INHABILES=Constantes.URL_SERVER+"diainhabil/obtener.php";
    public static final String URL_CANCELAR_CITA=Constantes.URL_SERVER+"cita/cancelar.php";

    public static final String KEY_SET_USUARIO_LOGEADO ="usuarioActual";


    /**
     * Each value below is the field name looked up for a patient attribute. Renaming a value means
     * data written under the old name no longer matches.
     */
    public static final String KEY_ID_PACIENTE ="id";
    public static final String KEY_NOMBRE_PACIENTE="nombre";
    public static final String KEY_CONTRASENA_PACIENTE="contrasena";
    public static final String KEY_USUARIO_PACIENTE="usuario";
    public static final String KEY_CORREO_PACIENTE="correo";
    public static final String KEY_TELEFONO_PACIENTE="telefono";
    public static final String KEY_GENERO_PACIENTE="genero";
    public static final String KEY_OCUPACION_PACIENTE="ocupacion";
    public static final String KEY_EDAD_PACIENTE="edad";
    public static final String KEY_FECHA_SINCRONIZACION_DB="fechaSync";
    public static final String KEY_FECHA_ACTUALIZACION_PACIENTE="fechaActualizacion";
    public static final String KEY_FECHA_REGISTRO_PACIENTE="fechaRegistro";
    public static final String KEY_CLAVEAPI_PACIENTE="claveApi";

    public static final String KEY_ACTIVO_PACIENTE="activo";
    public static final String KEY_VALOR_FECHA_ACTUALIZACION_DB="ultimaFecha";
    public static final String KEY_VALOR_FECHA_PROXIMA_CITA_DB="siguienteFecha";
    public static final String KEY_VALOR_ACCRAPIDO_PROXIMA_CITA_DB="siguienteFechaAccRapido";
    public static final String KEY_FECHA_PROXIMA_CITA_DB="fechaProximaCita";
    public static final String KEY_FECHA_ACTUALIZACION_NOTIFICACIONES="fechaSyncNotificaciones";
    public static final String KEY_VALOR_FECHA_ACTUALIZACION_NOTIFICACIONES="ultimaFechaNot";
    public static final String KEY_FECHA_EXPIRACION_CONTRASENA_PACIENTE="fechaExpiracionContrasena";
    public static final String KEY_ES_CONTRASENA_TEMPORAL_PACIENTE="esContrasenaTemporal";

    /**
     * This and the next constant resolve to the same URL, URL_SERVER + "uploads/".
     */
    public final static String URL_UPLOAD_FILES=Constantes.URL_SERVER+"uploads/";
    public static final String URL_OBTENER_IMAGEN_NOTIFICACIONES=Constantes.URL_SERVER+"uploads/";
    public static final String URL_OBTENER_TOTAL_NOTIFICACIONES_GENERALES=Constantes.URL_SERVER+"notificacion/obtenertotalgeneral.php";
    public static final String URL_OBTENER_PROXIMAS_NOTIFICACIONES=Constantes.URL_SERVER+"notificacion/obtener.php";
    public static final String URL_INICIAR_SESION_PACIENTE=Constantes.URL_SERVER+"usuario/iniciar.php";
    public static final String URL_RECUPERAR_CONTRASENA_PACIENTE=Constantes.URL_SERVER+"usuario/recuperarContrasena.php";
    public static final String URL_REGISTRAR_NUEVO_PACIENTE=Constantes.URL_SERVER+"usuario/registrar.php";


}
