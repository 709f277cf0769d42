/*
 * Keeps a local SQLite copy of the clinic's users, therapists, branches, schedules, appointments,
 * non-working days, services and notifications, and exposes typed queries and CRUD operations over
 * them. Each method opens the database through SQLiteOpenHelper, runs one statement, and turns
 * cursor rows into entity objects through the matching *Contract helper (generarObjeto or
 * obtenerObjeto for reads, generarContent for writes). Rows are found by the table's id column, or
 * by composite keys such as sucursal, terapeuta and turno for therapist schedules; the
 * autoincrement _id column is never used as a lookup key. The first call to getReadableDatabase or
 * getWritableDatabase creates or upgrades the schema, so nothing here needs explicit setup beyond
 * constructing the helper.
 */
package Modelo;

import Entidad.Cita;
import Entidad.DiaInhabil;
import Entidad.HorarioServicio;
import Entidad.HorarioTerapeuta;
import Entidad.Notificacion;
import Entidad.Servicio;
import Entidad.Sucursal;
import Entidad.Terapeuta;
import Entidad.Usuario;

import Extras.FechaForm;
import Extras.Utilidades;
import Extras.screenHelp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every column index read by position in this class (0 for _id, 1 for id, 12 for turno) depends on
 * the column order of the CREATE TABLE statements in onCreate, so reordering columns there changes
 * what those reads return.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper uses this file name to create or find the database in the app's private
     * database directory.
     */
    private static final String DB_NAME = "fisiomer.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops and recreates every table, so all locally stored rows are lost.
     */
    private static final int DB_VERSION = 9;

    /**
     * The null cursor factory makes SQLite use its default Cursor implementation; the database
     * file is not opened until the first get*Database call.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Runs once when the database file does not exist yet. Most tables carry a local _id plus an
     * id column; usuario, terapeuta, sucursal, dia_inhabil, cita and notificacion declare
     * UNIQUE(id), so a second insert with the same id fails and SQLiteDatabase.insert returns -1
     * instead of adding a row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //UNIQUE es evitar los duplicados
        db.execSQL("CREATE TABLE usuario ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, nombre TEXT, edad INTEGER DEFAULT 0, ocupacion TEXT DEFAULT '', usuario TEXT DEFAULT '', correo TEXT NOT NULL, contrasena TEXT NOT NULL, clave_api TEXT NOT NULL, telefono TEXT DEFAULT '', genero INTEGER DEFAULT 1, activo BOOLEAN DEFAULT 0, esContrasenaTemporal BOOLEAN DEFAULT 0, fecha_registro TEXT, fecha_actualizacion TEXT, fecha_expiracion_contrasena TEXT, UNIQUE (id));");
        db.execSQL("CREATE TABLE terapeuta (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, nombre TEXT NOT NULL, descripcion TEXT NOT NULL, imagen TEXT NOT NULL, disponibilidad BOOLEAN NOT NULL DEFAULT 1, davaloracion BOOLEAN NOT NULL DEFAULT 0, datratamiento BOOLEAN NOT NULL DEFAULT 1, fecha TEXT NOT NULL,  UNIQUE (id));");
        db.execSQL("CREATE TABLE sucursal (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, nombre TEXT NOT NULL, direccion TEXT, horario TEXT, telefono TEXT, disponible BOOLEAN DEFAULT 1, imagen TEXT DEFAULT '', fecha TEXT,  UNIQUE(id));");
        // No UNIQUE constraint here: the sucursal, terapeuta and turno triple that the read,
        // update and delete methods treat as the key is not enforced by the schema, so two inserts
        // of the same triple leave two rows.
        db.execSQL("CREATE TABLE horarioterapeuta (_id INTEGER PRIMARY KEY AUTOINCREMENT, sucursal INTEGER NOT NULL REFERENCES sucursal(id) ON DELETE CASCADE, terapeuta INTEGER NOT NULL REFERENCES terapeuta(id) ON DELETE CASCADE, es_horario_general BOOLEAN, horario_general TEXT, h_domingo TEXT, h_lunes TEXT, h_martes TEXT, h_miercoles TEXT, h_jueves TEXT, h_viernes TEXT, h_sabado TEXT, turno TEXT, aceptaValoracion BOOLEAN DEFAULT 0, aceptaTratamiento BOOLEAN DEFAULT 0, duracionValoracion TEXT, duracionTratamiento TEXT, maxValoracion INTEGER DEFAULT 1, maxTratamiento INTEGER DEFAULT 1, tiempoAnticipacion TEXT, terapiasEnTraslape BOOLEAN DEFAULT 0, fecha TEXT); ");
        db.execSQL("CREATE TABLE dia_inhabil (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, esDiaUnico BOOLEAN DEFAULT 1,fechaInicio TEXT NOT NULL, fechaFin TEXT NOT NULL, motivo TEXT, sucursales TEXT, terapeutas TEXT, fecha_actualizado TEXT,  UNIQUE(id));");
        db.execSQL("CREATE TABLE cita (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, usuario INTEGER NOT NULL, nombre_paciente TEXT NOT NULL, tipo TEXT NOT NULL, sucursal INTEGER NOT NULL, fecha_cita TEXT NOT NULL, descripcion TEXT NOT NULL, servicio INTEGER NOT NULL DEFAULT 0, duracion TEXT NOT NULL, fecha TEXT NOT NULL, nota TEXT NOT NULL, terapeuta_original INTEGER DEFAULT 1, terapeuta INTEGER DEFAULT 1, estado TEXT NOT NULL, fecha_actualizacion TEXT NOT NULL,  UNIQUE(id));");
        // servicio has no UNIQUE(id), so inserting the same service id twice stores two rows;
        // obtenerTodosServicios then keeps only the last one read for that id.
        db.execSQL("CREATE TABLE servicio ( _id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL, nombre TEXT NOT NULL, descripcion TEXT NOT NULL, duracion TEXT NOT NULL, categoria TEXT NOT NULL, fecha TEXT NOT NULL);");
        // Rows are addressed by the servicio and sucursal pair, and the foreign keys point at the
        // id columns of servicio and sucursal, not at their _id columns.
        db.execSQL("CREATE TABLE horarioservicio ( _id INTEGER PRIMARY KEY AUTOINCREMENT, servicio INTEGER NOT NULL REFERENCES servicio(id) ON DELETE CASCADE, sucursal INTEGER NOT NULL REFERENCES sucursal(id) ON DELETE CASCADE, esHorarioGeneral BOOLEAN, horarioGeneral TEXT NOT NULL, hDomingo TEXT NOT NULL, hLunes TEXT NOT NULL, hMartes TEXT NOT NULL, hMiercoles TEXT NOT NULL, hJueves TEXT NOT NULL, hViernes TEXT NOT NULL, hSabado TEXT NOT NULL, maxSimultaneo INTEGER DEFAULT 1, tiempoAnticipacion TEXT, fecha TEXT NOT NULL); ");
        db.execSQL("CREATE TABLE notificacion( _id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOR NULL, terapeuta INTEGER NOT NULL, usuario INTEGER NOT NULL, titulo TEXT NOT NULL, mensaje TEXT NOT NULL, imagen TEXT NOT NULL, fecha TEXT NOT NULL, fechaActualizado TEXT NOT NULL, fechaExpiracion TEXT NOT NULL, tipo INTEGER NOT NULL,  UNIQUE(id));");
    }

    /**
     * Ignores oldVersion and newVersion and rebuilds the schema from scratch, so any version bump
     * discards every row, including the local usuario record.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS cita");
        db.execSQL("DROP TABLE IF EXISTS dia_inhabil");
        db.execSQL("DROP TABLE IF EXISTS horarioterapeuta");
        db.execSQL("DROP TABLE IF EXISTS sucursal");
        db.execSQL("DROP TABLE IF EXISTS terapeuta");
        db.execSQL("DROP TABLE IF EXISTS usuario");
        db.execSQL("DROP TABLE IF EXISTS servicio");
        db.execSQL("DROP TABLE IF EXISTS horarioservicio");
        db.execSQL("DROP TABLE IF EXISTS notificacion");
        // Recreating the tables right after dropping them leaves the database with the same schema
        // a fresh install would get.
        onCreate(db);
    }

    //Obtener nombres de sucursal por servicio
    public List<String> obtenerNombreSucursalesPorServicio(int id) {
        // The unqualified names resolve because only horarioservicio has a sucursal column and
        // only sucursal has id; GROUP BY nombre collapses branches that share a name into one
        // result row.
        String query = "SELECT sucursal.nombre FROM sucursal JOIN horarioservicio ON sucursal=id WHERE servicio=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + id});

        List<String> nombres = new ArrayList<>();
        // An empty result leaves moveToFirst false, so the loop is skipped and an empty list is
        // returned rather than null.
        if (c != null && c.moveToFirst()) {
            do {
                nombres.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener sucursales por servicio
    public List<Sucursal> obtenerSucursalesPorServicio(int id) {
        // With sucursal.* and GROUP BY nombre, two branches with the same name yield one Sucursal,
        // and SQLite takes its other columns from one of the grouped rows.
        String query = "SELECT sucursal.* FROM sucursal JOIN horarioservicio ON sucursal=id WHERE servicio=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + id});

        List<Sucursal> sucursales = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                sucursales.add(SucursalContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return sucursales;
    }
    //Obtener nombre de sucursales por ID
    public Map<Integer, String> obtenerNombresSucursales() {
        // Keys come from column 0 (id) and values from column 1 (nombre); an empty table gives an
        // empty map.
        String query = "select id,nombre from sucursal;";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, null);

        Map<Integer, String> nombres = new HashMap<>();
        if (c != null && c.moveToFirst()) {
            do {
                nombres.put(c.getInt(0), c.getString(1));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener nombres de servicios por sucursal
    public List<String> obtenerNombreServiciosPorSucursal(int sucursal) {
        // Mirrors obtenerNombreServiciosPorSucursal's join from the service side: servicio comes
        // only from horarioservicio and id only from servicio, so a service scheduled several
        // times at the branch is listed once.
        String query = "SELECT servicio.nombre FROM servicio JOIN horarioservicio ON servicio=id WHERE sucursal=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + sucursal});

        List<String> nombres = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                nombres.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener servicios por sucursal
    public List<Servicio> obtenerServiciosPorSucursal(int sucursal) {
        // GROUP BY nombre means services sharing a name appear as a single Servicio built from one
        // of their rows.
        String query = "SELECT servicio.*  FROM servicio JOIN horarioservicio ON servicio=id WHERE sucursal=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + sucursal});

        List<Servicio> servicios = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                servicios.add(ServicioContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return servicios;
    }
    //Obtener nombres de terapeutas por ID
    public Map<Integer, String> obtenerNombresTerapeutas() {
        // Same id-to-name shape as obtenerNombresSucursales, used for therapists.
        String query = "select id,nombre from terapeuta;";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, null);
        Map<Integer, String> nombres = new HashMap<>();
        if (c != null && c.moveToFirst()) {
            do {
                nombres.put(c.getInt(0), c.getString(1));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener nombres de sucursales por terapeutas
    public Map<Integer, String> obtenerIdsNombresSucursalesPorTerapeuta(int terapeuta) {
        // A therapist with several turnos at one branch produces several horarioterapeuta rows,
        // which GROUP BY nombre reduces to one id and name entry per branch name.
        String query = "SELECT sucursal.id,sucursal.nombre FROM sucursal JOIN horarioterapeuta ON sucursal=id WHERE terapeuta=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + terapeuta});

        Map<Integer, String> nombres = new HashMap<>();
        if (c != null && c.moveToFirst()) {
            do {
                nombres.put(c.getInt(0), c.getString(1));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    /**
     * Same join and grouping as the map version above, returning only names in the order SQLite
     * emits the groups.
     */
    public List<String> obtenerNombresSucursalesPorTerapeuta(int terapeuta) {
        String query = "SELECT sucursal.nombre FROM sucursal JOIN horarioterapeuta ON sucursal=id WHERE terapeuta=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + terapeuta});

        List<String> nombres = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                nombres.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener nombres de terapeutas por sucursal
    public Map<Integer, String> obtenerIdNombreTerapeutaPorSucursal(int sucursal) {
        // The SELECT puts nombre in column 0 and id in column 1, the reverse of the other
        // id-to-name queries, which is why the put below reads getInt(1) as the key.
        String query = "SELECT terapeuta.nombre,terapeuta.id FROM terapeuta JOIN horarioterapeuta ON terapeuta=id WHERE sucursal=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"" + sucursal});

        Map<Integer, String> nombres = new HashMap<>();
        if (c != null && c.moveToFirst()) {
            do {
                // Key is the therapist id, value the name; swapping the indexes would try to read
                // the name text as an int.
                nombres.put(c.getInt(1), c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener nombres de terapeutas por sucursal
    public List<String> obtenerNombresTerapeutasPorSucursal(int sucursal) {
        String query = "SELECT terapeuta.nombre FROM terapeuta JOIN horarioterapeuta ON terapeuta=id WHERE sucursal=? GROUP BY nombre;";
        Log.d(DBHelper.class.getName(), query);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"" + sucursal});

        List<String> nombres = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                nombres.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();
        return nombres;
    }
    //Obtener total de terapeutas en una sucursal
    public int obtenerTotalTerapeutasPorSucursal(int sucursalId) {
        String htn = "horarioterapeuta";
        // COUNT(DISTINCT terapeuta) counts each therapist once however many schedule rows they
        // have: therapist 5 with a morning and an evening turno at branch 2, plus therapist 7 with
        // one turno, gives 2, not 3.
        String query = "SELECT COUNT(DISTINCT terapeuta) FROM " + htn + " WHERE sucursal=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, new String[]{"" + sucursalId});
        // An aggregate query without GROUP BY always returns exactly one row, so moveToFirst needs
        // no check here; a branch with no schedules returns 0.
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;

    }

    /**
     * METODOS PARA OBTENER ELEMENTOS: TERAPEUTAS .
     */
    //Obtener objetos de terapeutas por sucursal
    public List<Terapeuta> obtenerTerapeutasPorSucursal(int sucursalId) {
        String tn = "terapeuta";
        String htn = "horarioterapeuta";
        String sucursalTerapeuta = htn + ".sucursal";
        String idTerapeuta = tn + ".id";
        String idTerapeutaHorario = htn + ".terapeuta";
        // Built as SELECT terapeuta.* FROM terapeuta JOIN horarioterapeuta ON
        // terapeuta.id=horarioterapeuta.terapeuta WHERE horarioterapeuta.sucursal=? GROUP BY
        // horarioterapeuta.terapeuta, so each therapist appears once even with several turnos at
        // the branch.
        String query = "SELECT " + tn + ".* FROM " + tn + " JOIN " + htn + " ON " + idTerapeuta + "=" + idTerapeutaHorario + " WHERE " + sucursalTerapeuta + "=? GROUP BY " + idTerapeutaHorario + ";";
        Log.d(DBHelper.class.getName(), query + ", ID: " + sucursalId);
        List<Terapeuta> lista = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(query, new String[]{"" + sucursalId});
        if (c.moveToFirst()) {
            do {
                lista.add(TerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Obtener objetos de HorariosServicio por Servicio y sucursal
    public List<HorarioServicio> obtenerHorariosServicioPorSucursal(int idServicio, int idSucursal) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Both ids are passed as bound arguments; a service may have more than one schedule row
        // per branch because the schema does not make the pair unique, so a list is returned.
        String seleccion = "servicio=? AND sucursal=? ";
        String[] argumentos = new String[]{"" + idServicio, "" + idSucursal};

        List<HorarioServicio> horariosServicio = new ArrayList<>();
        Cursor c = db.query("horarioservicio", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                horariosServicio.add(HorarioServicioContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return horariosServicio;
    }
    //Obtener objetos de HorariosTerapeuta  por Terapeuta y sucursal
    public List<HorarioTerapeuta> obtenerHorariosTerapeutaSucursal(int idTerapeuta, int idSucursal) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Returns every turno the therapist has at that branch, one HorarioTerapeuta per row, or
        // an empty list.
        String seleccion = "terapeuta=? AND sucursal=? ";
        String[] argumentos = new String[]{"" + idTerapeuta, "" + idSucursal};

        List<HorarioTerapeuta> horariosTerapeuta = new ArrayList<>();
        Cursor c = db.query("horarioterapeuta", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                horariosTerapeuta.add(HorarioTerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return horariosTerapeuta;
    }
    //Obtener objetos de HorariosTerapeuta por Terapeuta
    public List<HorarioTerapeuta> obtenerHorariosTerapeuta(int idTerapeuta) {

        SQLiteDatabase db = this.getReadableDatabase();
        // Covers all branches the therapist works at, not just one.
        String seleccion = "terapeuta=?";
        String[] argumentos = new String[]{"" + idTerapeuta};

        List<HorarioTerapeuta> horariosTerapeuta = new ArrayList<>();
        Cursor c = db.query("horarioterapeuta", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                horariosTerapeuta.add(HorarioTerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return horariosTerapeuta;
    }

    /** Métodos CRUD para la tabla Usuario  */

    //Crear
    public long agregarUsuario(Usuario usuario) {
        // Passing null as the first argument to generarContent is how every insert in this class
        // builds its values, in contrast with the updates, which pass their key column names.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = UsuarioContract.generarContent(null, usuario);
        // Returns the new row's _id, or -1 if the insert fails, for example when a user with the
        // same id already exists under UNIQUE(id).
        return db.insert("usuario", null, values);
    }
    //Leer Usuario
    public Usuario obtenerUsuario(int id) {
        Usuario usuario = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String seleccion = "id=?";
        String[] argumentos = new String[]{String.valueOf(id)};

        Cursor c = db.query("usuario", null, seleccion, argumentos, null, null, null);

        // Only the first matching row is turned into a Usuario; null is returned when no row has
        // that id.
        if (c != null && c.moveToFirst()) {
            usuario = UsuarioContract.obtenerObjeto(c);
        }
        c.close();
        return usuario;
    }
    //Verificar el usuario en base al correo y contraseña
    public Usuario verificarCredencialesUsuarioLocal(String correo, String contrasena) {
        Usuario usuario = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Both values are bound and compared exactly with SQLite's default case-sensitive text
        // comparison, so a correo differing only in letter case does not match; no match returns
        // null.
        String seleccion = "correo=? AND contrasena=?";
        String[] argumentos = new String[]{correo, contrasena};

        Cursor c = db.query("usuario", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            usuario = UsuarioContract.obtenerObjeto(c);
        }
        c.close();
        return usuario;
    }
    //Listar todos los Usuarios
    public List<Usuario> obtenerTodosUsuarios() {

        List<Usuario> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Reads every row in whatever order SQLite returns them, since no ORDER BY is given.
        Cursor c = db.query("usuario", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                lista.add(UsuarioContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de usuarios
    public int obtenerConteoUsuarios() {
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) always yields one row, so the unchecked moveToFirst is fine and an empty table
        // gives 0.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM usuario", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }

    //Actualizar
    public int actualizarUsuario(Usuario usuario) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The key column name is passed to generarContent, and the same id value selects the row
        // in the WHERE clause below.
        ContentValues values = UsuarioContract.generarContent(new String[]{"id"}, usuario);

        // Returns the number of rows changed; 0 means no stored user had this id and nothing was
        // written.
        return db.update("usuario", values,
                "id = ?",
                new String[]{String.valueOf(usuario.id)});
    }
    //Borrar
    //asegurate de larifar si no habra riesgos borrar el usuario
    public int eliminarUsuario(int id) {
        // Returns how many rows were removed, 0 when the id is not present.
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete("usuario",
                "id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Métodos CRUD para la tabla Terapeuta
     */
    //Crear
    public long agregarTerapeuta(Terapeuta terapeuta) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Fails with -1 when the therapist's id already exists, because terapeuta declares
        // UNIQUE(id).
        ContentValues values = TerapeutaContract.generarContent(null, terapeuta);
        return db.insert("terapeuta", null, values);
    }
    //Leer Terapeuta
    public Terapeuta obtenerTerapeuta(int id) {
        Terapeuta terapeuta = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String seleccion = "id=?";
        String[] argumentos = new String[]{String.valueOf(id)};

        Cursor c = db.query("terapeuta", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            terapeuta = TerapeutaContract.obtenerObjeto(c);
        }
        c.close();
        return terapeuta;
    }
    //Listar todos los Terapeuta odenador por id
    public List<Terapeuta> obtenerTerapeutasOrdenId() {

        List<Terapeuta> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Orders by the id column, not by the local _id, so the list follows the ids stored with
        // each therapist.
        Cursor c = db.query("terapeuta", null, null, null, null, null, "id ASC");

        if (c.moveToFirst()) {
            do {
                lista.add(TerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Listar todos los Terapeuta odenador por nombre
    public List<Terapeuta> obtenerTerapeutasOrdenNombre() {

        List<Terapeuta> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Sorting on nombre uses SQLite's default binary text order, so uppercase initials sort
        // before lowercase ones.
        Cursor c = db.query("terapeuta", null, null, null, null, null, "nombre ASC");

        if (c.moveToFirst()) {
            do {
                lista.add(TerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Listar todos los terapeutas por id
    public Map<Integer, Terapeuta> obtenerTodosTerapeutas() {

        Map<Integer, Terapeuta> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Keys come from column 1, which is id in the terapeuta table, so the map is looked up by
        // therapist id.
        Cursor c = db.query("terapeuta", null, null, null, null, null, "nombre ASC");

        if (c.moveToFirst()) {
            do {
                lista.put(c.getInt(1), TerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de terapeutas
    public int obtenerConteoTerapeutas() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM terapeuta", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarTerapeuta(Terapeuta terapeuta) {
        SQLiteDatabase db = this.getWritableDatabase();

        // The key column name is passed to generarContent and the row is matched on terapeuta.id
        // below; returns 0 if no such therapist is stored.
        ContentValues values = TerapeutaContract.generarContent(new String[]{"id"}, terapeuta);

        return db.update("terapeuta", values,
                "id = ?",
                new String[]{String.valueOf(terapeuta.id)});
    }
    //Borrar
    public int eliminarTerapeuta(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by id and returns the number of rows removed.
        return db.delete("terapeuta",
                "id = ?",
                new String[]{String.valueOf(id)});

    }


    /**
     * Métodos requeridos para la administración de HorarioTerapeuta
     */
    //Crear
    public long agregarHorario(HorarioTerapeuta horarioTerapeuta) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Nothing stops a second row with the same sucursal, terapeuta and turno from being
        // inserted, since the table has no UNIQUE constraint.
        ContentValues values = HorarioTerapeutaContract.generarContent(null, horarioTerapeuta);
        return db.insert("horarioterapeuta", null, values);
    }
    //Leer
    public HorarioTerapeuta obtenerHorarioTerapeuta(int sucursal, int terapeuta, String turno) {
        HorarioTerapeuta horarioTerapeuta = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // turno is compared as text, so the value must match what was stored exactly; if several
        // rows share the triple, only the first is returned.
        String seleccion = "sucursal=? AND terapeuta=? AND turno=? ";
        String[] argumentos = new String[]{String.valueOf(sucursal), String.valueOf(terapeuta), turno};

        Cursor c = db.query("horarioterapeuta", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            horarioTerapeuta = HorarioTerapeutaContract.obtenerObjeto(c);
        }
        c.close();
        return horarioTerapeuta;
    }
    //Listar todos los horarios de una sucursal
    public List<HorarioTerapeuta> obtenerHorariosTerapeutaPorSucursal(int idSucursal) {

        List<HorarioTerapeuta> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Returns the schedules of all therapists at the branch, one entry per row, including
        // several turnos of the same therapist.
        Cursor c = db.query("horarioterapeuta", null, "sucursal=?", new String[]{"" + idSucursal}, null, null, null);

        if (c.moveToFirst()) {
            do {
                lista.add(HorarioTerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Listar todos los horarios por clave "sucursal,terapeuta,turno"
    public Map<String, HorarioTerapeuta> obtenerTodosHorariosTerapeuta() {

        Map<String, HorarioTerapeuta> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("horarioterapeuta", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // Columns 1, 2 and 12 of horarioterapeuta are sucursal, terapeuta and turno, so
                // sucursal 2, terapeuta 5 and turno t give the key "2,5,t"; a later row with the
                // same triple overwrites the earlier entry.
                lista.put(c.getInt(1) + "," + c.getInt(2) + "," + c.getString(12), HorarioTerapeutaContract.obtenerObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de los horario terapeuta
    public int obtenerConteoHorarioTerapeutas() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts schedule rows, not therapists: one therapist with two turnos adds 2.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM horarioterapeuta", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarHorarioTerapeuta(HorarioTerapeuta horarioTerapeuta) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The sucursal, terapeuta and turno triple identifies the row, so those three values must
        // already match a stored schedule for the update to change anything.
        String whereClause = "sucursal = ? AND terapeuta=? AND turno = ? ";
        // The three key column names are passed to generarContent, matching the three values used
        // in the WHERE clause.
        ContentValues values = HorarioTerapeutaContract.generarContent(new String[]{"sucursal", "terapeuta", "turno"}, horarioTerapeuta);
        return db.update("horarioterapeuta", values, whereClause, new String[]{String.valueOf(horarioTerapeuta.sucursal), String.valueOf(horarioTerapeuta.terapeuta), horarioTerapeuta.turno});
    }
    //Eliminar
    public int eliminarHorarioTerapeuta(int sucursal, int terapeuta, String turno) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with this triple, which can be more than one because the schema allows
        // duplicates; the count removed is returned.
        String whereClause = "sucursal = ? AND terapeuta=? AND turno = ? ";
        String[] params = new String[]{"" + sucursal, "" + terapeuta, turno};
        return db.delete("horarioterapeuta", whereClause, params);

    }

    /**
     * Métodos requeridos para la administración de las sucursales
     */

    //Crear
    public long agregarSucursal(Sucursal sucursal) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Fails with -1 if a branch with the same id exists, under sucursal's UNIQUE(id).
        ContentValues values = SucursalContract.generarContent(null, sucursal);
        return db.insert("sucursal", null, values);
    }
    //Leer
    public Sucursal obtenerSucursal(int id) {
        Sucursal sucursal = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String seleccion = "id = ? ";
        String[] argumentos = new String[]{String.valueOf(id)};

        Cursor c = db.query("sucursal", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            // Only the first row is used; with UNIQUE(id) there can be at most one.
            sucursal = SucursalContract.generarObjeto(c);
        }
        c.close();
        return sucursal;
    }
    //Listar todas las sucursales por id
    public Map<Integer, Sucursal> obtenerTodosSucursales() {

        Map<Integer, Sucursal> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("sucursal", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // Column 1 is sucursal.id, so entries are keyed by branch id.
                lista.put(c.getInt(1), SucursalContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Lista todos los objetos sucursales desde id menor al mayor
    public List<Sucursal> obtenerSucursalesPorOrdenId() {
        List<Sucursal> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Sorts by the id column in ascending order, giving a stable list order for display.
        Cursor c = db.query("sucursal", null, null, null, null, null, "id asc");

        if (c.moveToFirst()) {
            do {
                lista.add(SucursalContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de las sucursales
    public int obtenerConteoSucursales() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sucursal", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarSucursal(Sucursal sucursal) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = ? ";
        ContentValues values = SucursalContract.generarContent(new String[]{"id"}, sucursal);
        // Matches on sucursal.id and returns the number of rows updated, 0 when the branch is not
        // stored.
        return db.update("sucursal", values, whereClause, new String[]{"" + sucursal.id});
    }
    //Eliminar
    public int eliminarSucursal(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = ? ";
        String[] params = new String[]{"" + id};

        // Returns the number of branches removed for this id.
        return db.delete("sucursal", whereClause, params);
    }

    /**
     * Métodos requeridos para la administración de las citas
     */

    //Crear
    public long agregarCita(Cita cita) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Fails with -1 when an appointment with the same id is already stored, because cita
        // declares UNIQUE(id).
        ContentValues values = CitaContract.generarContent(null, cita);

        return db.insert("cita", null, values);
    }
    /**
     * Returns the earliest appointment of the user that starts at or after the current moment and
     * is neither cancelled nor finished, or null if there is none.
     */
    public Cita obtenerProximaCita(int idUsuario){

        // The Calendar uses the selected locale for its fields, and the SimpleDateFormat below
        // uses the device's default time zone when turning the current time into text.
        Calendar cAhora= Calendar.getInstance(Utilidades.obtenerLocaleSeleccionado());
        // The pattern produces text like "yyyy-MM-dd HH:mm:ss", the form SQLite's Datetime()
        // accepts, so the bound parameter can be compared with Datetime(fecha_cita).
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String to_date=sdf.format(cAhora.getTime());

        Cita cProxima=null;
        SQLiteDatabase db = this.getReadableDatabase();

        // Datetime() returns NULL for text it cannot parse, so a cita whose fecha_cita is not in a
        // recognised date format never passes the >= test; LIMIT 1 with ascending order keeps only
        // the nearest one.
        String query="SELECT * FROM cita WHERE Datetime(fecha_cita)>= Datetime(?) AND estado!='cancelado' AND estado!='finalizado' and usuario=? ORDER BY Datetime(fecha_cita) ASC LIMIT 1;";

        Cursor c = db.rawQuery(query, new String[]{to_date,""+idUsuario});

        if (c != null && c.moveToFirst()) {
            cProxima = CitaContract.generarObjeto(c);
        }

        c.close();
        return cProxima;

    }
    //Leer
    public Cita obtenerCita(int id) {
        // Single appointment by id, or null when absent.
        Cita cita = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String seleccion = "id = ? ";
        String[] argumentos = new String[]{String.valueOf(id)};

        Cursor c = db.query("cita", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            cita = CitaContract.generarObjeto(c);
        }
        c.close();
        return cita;
    }
    /**
     * Counts the user's appointment rows whose fecha column falls on today's date in the Mérida
     * time zone; fecha_cita is not used here.
     */
    public int obtenerCitasAgendadasHoy(int idUsuario){
        // The Calendar is created in the Mérida time zone, so "today" follows that zone even when
        // the device is set to another one.
        Calendar choy= Calendar.getInstance(Utilidades.obtenerTimeZoneMerida(),Utilidades.obtenerLocaleSeleccionado());
        String fIni= FechaForm.obtenerFormatoSQLParaServidorSimple(choy);
        // The day text from FechaForm gets " 23:59:59" for the upper bound, and the next line adds
        // " 00:00:00" for the lower one, so a day string D gives the range "D 00:00:00" to "D
        // 23:59:59" with both ends inclusive.
        String fFin=fIni+" 23:59:59";
        fIni+=" 00:00:00";

        // Datetime(fecha) yields text in the form YYYY-MM-DD HH:MM:SS and is compared with the
        // bounds as text, so this only counts correctly when the bounds use that same form.
        String query="select count(*) from cita where usuario=? and Datetime(fecha)>=? and Datetime(fecha)<=?;";
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args={""+idUsuario,fIni,fFin};
        Cursor c = db.rawQuery(query, args);

        int total=0;
        // A COUNT query returns one row, so total normally comes from it; the 0 default covers a
        // cursor with no rows.
        if (c != null && c.moveToFirst()) {
             total=c.getInt(0);
        }
        c.close();
        return total;

    }
    /**
     * Counts the user's appointments whose fecha_cita lies between fIni and fFin, both inclusive;
     * the caller must pass both bounds as YYYY-MM-DD HH:MM:SS text, because they are compared as
     * text with Datetime(fecha_cita).
     */
    public int obtenerCitasIntervalFechasUsuario(int idUsuario,String fIni,String fFin){

        String query="select count(*) from cita where usuario=? and Datetime(fecha_cita)>=? and Datetime(fecha_cita)<=?;";
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args={""+idUsuario,fIni,fFin};
        Cursor c = db.rawQuery(query, args);

        int total=0;
        if (c != null && c.moveToFirst()) {
            total=c.getInt(0);
        }
        c.close();
        return total;

    }
    //Listar todos las citas por id
    public Map<Integer, Cita> obtenerTodasCitas() {

        Map<Integer, Cita> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("cita", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // Column 1 is cita.id, so the map is keyed by appointment id.
                lista.put(c.getInt(1), CitaContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Listar todos las citas por usuario
    public List<Cita> obtenerCitasPorUsuario(int idUsuario) {

        List<Cita> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String seleccion = "usuario=? ";
        String[] argumentos = new String[]{"" + idUsuario};
        // Orders by the parsed appointment time, latest first; rows whose fecha_cita Datetime()
        // cannot parse give NULL and therefore sort last in this descending order.
        Cursor c = db.query("cita", null, seleccion, argumentos, null, null, "Datetime(fecha_cita) DESC");

        if (c.moveToFirst()) {
            do {
                lista.add(CitaContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de los citas
    public int obtenerConteoCitas() {
        SQLiteDatabase db = this.getReadableDatabase();
        // COUNT(*) over all users' appointments, not just one user's.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM cita", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarCita(Cita cita) {
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "id = ? ";

        // The id key name is passed to generarContent and the row is matched on cita.id below;
        // returns 0 if the appointment is not stored locally.
        ContentValues values = CitaContract.generarContent(new String[]{"id"}, cita);

        return db.update("cita", values, whereClause, new String[]{"" + cita.id});
    }
    //Eliminar
    public int eliminarCita(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = ? ";
        String[] params = new String[]{"" + id};
            // Returns the number of rows removed, 0 when the id is not found.
            return db.delete("cita", whereClause, params);

    }


    /**
     * Métodos requeridos para la administración de los dias inhabiles
     */

    //Crear
    public long agregarDiaInhabil(DiaInhabil diaInhabil) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A second insert with the same id fails with -1 because dia_inhabil declares UNIQUE(id).
        ContentValues values = DiaInhabilContract.generarContent(null, diaInhabil);
        return db.insert("dia_inhabil", null, values);
    }
    //Leer
    public DiaInhabil obtenerDiaInhabil(int id) {
        DiaInhabil diaInhabil = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String seleccion = "id = ? ";
        String[] argumentos = new String[]{String.valueOf(id)};

        Cursor c = db.query("dia_inhabil", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            // UNIQUE(id) guarantees at most one matching row.
            diaInhabil = DiaInhabilContract.generarObjeto(c);
        }
        c.close();
        return diaInhabil;
    }


    //Obtener todos los días inhábiles
    public List<DiaInhabil> obtenerDiasInhabiles() {

        List<DiaInhabil> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Date(fechaInicio) sorts by the start date only, ignoring any time part; a start value
        // Date() cannot parse becomes NULL and sorts first in ascending order.
        Cursor c = db.query("dia_inhabil", null, null, null, null, null, "Date(fechaInicio) ASC");

        if (c.moveToFirst()) {
            do {
                lista.add(DiaInhabilContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Listar todos los dias inhábiles por id
    public Map<Integer, DiaInhabil> obtenerTodosDiasInhabiles() {

        Map<Integer, DiaInhabil> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("dia_inhabil", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // Column 1 is dia_inhabil.id, so entries are keyed by their id.
                lista.put(c.getInt(1), DiaInhabilContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de los Dias Inhabiles
    public int obtenerConteoDiaInhabil() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts every non-working-day row, whether it covers one day or a range.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM dia_inhabil", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarDiaInhabil(DiaInhabil diaInhabil) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = ? ";
        // Matches on dia_inhabil.id after passing the key name to generarContent; returns 0 when
        // no row has that id.
        ContentValues values = DiaInhabilContract.generarContent(new String[]{"id"}, diaInhabil);
        return db.update("dia_inhabil", values, whereClause, new String[]{"" + diaInhabil.id});
    }
    //Eliminar
    public int eliminarDiaInhabil(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "id = ? ";

        // Returns the number of rows removed for that id.
        return db.delete("dia_inhabil", whereClause, new String[]{"" + id});
    }

    /**
     * Métodos requeridos para la administración de los Servicios
     */
    //Crear
    public long agregarServicio(Servicio servicio) {
        SQLiteDatabase db = this.getWritableDatabase();
        // servicio has no UNIQUE(id), so inserting a service already present adds a second row
        // rather than failing.
        ContentValues values = ServicioContract.generarContent(null, servicio);
        return db.insert("servicio", null, values);
    }
    //Leer
    public Servicio obtenerServicio(int id) {
        Servicio servicio = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String seleccion = "id = ? ";
        String[] argumentos = new String[]{String.valueOf(id)};

        // If duplicate ids exist, only the first row returned is used.
        Cursor c = db.query("servicio", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            servicio = ServicioContract.generarObjeto(c);
        }
        c.close();
        return servicio;
    }
    //Listar todos los servicios por id
    public Map<Integer, Servicio> obtenerTodosServicios() {

        Map<Integer, Servicio> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("servicio", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // Logs each service's categoria before it is stored, looking up the column by name
                // rather than position.
                Log.d(DBHelper.class.getName(),c.getString(c.getColumnIndex("categoria")));
                // Column 1 is servicio.id; with duplicate ids the last row read replaces earlier
                // ones in the map.
                lista.put(c.getInt(1), ServicioContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //Listar todos los servicios ordenados por categoria
    public List<Servicio> obtenerServiciosOrdenadosPorCategoria() {

        List<Servicio> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Sorts by categoria in descending text order, so services with the same categoria stay
        // next to each other.
        Cursor c = db.query("servicio", null, null, null, null, null, "categoria DESC");

        if (c.moveToFirst()) {
            do {
                lista.add(ServicioContract.generarObjeto(c));
            } while (c.moveToNext());
        }

        c.close();
        return lista;
    }
    //obtiene el total de los servicios
    public int obtenerConteoServicios() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows, so duplicated service ids are each counted.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM servicio", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarServicio(Servicio servicio) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "id = ? ";
        ContentValues values = ServicioContract.generarContent(new String[]{"id"}, servicio);
        // Updates every row with this id, so duplicates are all changed and the return value can
        // exceed 1.
        return db.update("servicio", values, whereClause, new String[]{"" + servicio.id});
    }
    //Eliminar
    public int eliminarServicio(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "id = ? ";

        // Removes every row carrying this id and returns how many were deleted.
        return db.delete("servicio", whereClause, new String[]{"" + id});
    }
    //Obtener Servicios por categoria(string)
    public List<Servicio> obtenerServiciosPorCategoria(String categoria){
        List<Servicio> lista=new ArrayList<>();

        SQLiteDatabase db=getReadableDatabase();

        // The categoria must match exactly, with case-sensitive text comparison; no match gives an
        // empty list.
        Cursor c=db.query("servicio",null,"categoria=?",new String[]{categoria},null,null,null);

        if(c.moveToFirst()){
            do{
                lista.add(ServicioContract.generarObjeto(c));
            }while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    /**
     * Métodos requeridos para la administración de los horarios de servicios
     */
    //Crear
    public long agregarHorarioServicio(HorarioServicio horarioServicio) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Builds the values with a null first argument like the other inserts; the schema does not
        // stop a duplicate servicio and sucursal pair.
        ContentValues values = HorarioServicioContract.generarContent(null, horarioServicio);

        return db.insert("horarioservicio", null, values);
    }
    //Leer
    public HorarioServicio obtenerHorarioServicio(int servicioId, int sucursalId) {
        HorarioServicio horarioServicio = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // If more than one row has this servicio and sucursal pair, only the first is returned;
        // none gives null.
        String seleccion = "servicio = ? AND sucursal = ? ";
        String[] argumentos = new String[]{String.valueOf(servicioId), String.valueOf(sucursalId)};

        Cursor c = db.query("horarioservicio", null, seleccion, argumentos, null, null, null);

        if (c != null && c.moveToFirst()) {
            horarioServicio = HorarioServicioContract.generarObjeto(c);
        }
        c.close();
        return horarioServicio;
    }
    //Listar todos los horarios por clave "servicio,sucursal"
    public Map<String, HorarioServicio> obtenerTodosHorariosServicios() {

        Map<String, HorarioServicio> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("horarioservicio", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // The key joins the servicio and sucursal ids read by column name, so service 4 at
                // branch 2 gives "4,2"; a later row with the same pair overwrites the earlier one.
                lista.put(c.getInt(c.getColumnIndex("servicio")) + "," + c.getInt(c.getColumnIndex("sucursal")), HorarioServicioContract.generarObjeto(c));
            } while (c.moveToNext());
        }
        c.close();
        return lista;
    }
    //obtiene el total de los servicio sucursal
    public int obtenerConteoHorariosServicio() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts schedule rows, one per stored servicio and sucursal row.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM horarioservicio", null);
        c.moveToFirst();
        int total = c.getInt(0);
        c.close();
        return total;
    }
    //Actualizar
    public int actualizarHorarioServicio(HorarioServicio horarioServicio) {
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "servicio = ?  AND sucursal = ?";

        // The pair of key column names is passed to generarContent, and the same two values
        // identify the row in the WHERE clause.
        ContentValues values = HorarioServicioContract.generarContent(new String[]{"servicio", "sucursal"}, horarioServicio);

        // Changes every row with this servicio and sucursal pair and returns how many were
        // updated.
        return db.update("horarioservicio", values, whereClause, new String[]{"" + horarioServicio.servicio, "" + horarioServicio.sucursal});
    }
    //Eliminar
    public int eliminarHorarioServicio(int servicioId, int sucursalId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = "servicio = ? AND sucursal = ? ";
        String[] params = new String[]{"" + servicioId, "" + sucursalId};

        // Returns the number of schedule rows removed for the pair.
        return db.delete("horarioservicio", whereClause, params);
    }

    /**
     * Métodos requeridos para la administración de las notificaciones
     */
    public Map<Integer, Notificacion> obtenerTodasNotificaciones() {
        Map<Integer, Notificacion> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("notificacion", null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {

                // Looks the id column up by name, so the key does not depend on column position;
                // with UNIQUE(id) each notification has its own key.
                lista.put(c.getInt(c.getColumnIndex("id")), NotificacionContract.generarObjeto(c));

            } while (c.moveToNext());
        }

        c.close();
        return lista;
    }
    //Notificaciones del usuario y las generales (usuario=1)
    public Map<Integer, Notificacion> obtenerNotificaciones(int idUsuario) {
        Map<Integer, Notificacion> lista = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // The OR usuario=1 term is written into the selection, so only the user id is a bound
        // argument; if idUsuario is itself 1 the result is just those rows.
        Cursor c = db.query("notificacion", null, "usuario=? OR usuario=1", new String[]{"" + idUsuario}, null, null, null);

        if (c.moveToFirst()) {
            do {

                lista.put(c.getInt(c.getColumnIndex("id")), NotificacionContract.generarObjeto(c));

            } while (c.moveToNext());
        }

        c.close();
        return lista;
    }
    /**
     * Matches on notificacion.id and returns the number of rows updated, 0 when the notification
     * is not stored.
     */
    public int actualizarNotificacion(Notificacion notificacion) {
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "id = ?";

        ContentValues values = NotificacionContract.generarContent(new String[]{"id"}, notificacion);

        return db.update("notificacion", values, whereClause, new String[]{"" + notificacion.id});
    }
    /**
     * Fails with -1 when a notification with the same id already exists under UNIQUE(id).
     */
    public long agregarNotificacion(Notificacion notificacion) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = NotificacionContract.generarContent(null, notificacion);
        return db.insert("notificacion", null, values);
    }

    /**
     * Returns the number of notifications removed for this id.
     */
    public int eliminarNotificacion(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        String whereClause = "id = ?";

        return db.delete("notificacion", whereClause, new String[]{"" + id});
    }
    /**
     * Same selection as obtenerNotificaciones but returns a list that keeps the query's order
     * instead of a map keyed by id.
     */
    public List<Notificacion> obtenerListaNotificaciones(int idUsuario) {
        List<Notificacion> lista = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Sorted by expiration time, soonest first; rows whose fechaExpiracion Datetime() cannot
        // parse give NULL and come first in this ascending order.
        Cursor c = db.query("notificacion", null, "usuario=? OR usuario=1", new String[]{"" + idUsuario}, null, null, "Datetime(fechaExpiracion) ASC");

        if (c.moveToFirst()) {
            do {

                lista.add(NotificacionContract.generarObjeto(c));

            } while (c.moveToNext());
        }

        c.close();
        return lista;
    }
}
