/*
 * Shows one notification received as a serialized extra and lets the user delete it once it has
 * expired. On the first window focus, cargarDatos fills the views, loading the image from local
 * storage or, if absent, downloading and caching it. It also decides from the expiry date whether
 * the delete button is shown. A confirmed delete removes the database row and the image file, sets
 * eliminado, and returns through regresar. regresar then hands the original list position back as
 * RESULT_OK so the list screen can drop that row.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Entidad.Notificacion;
import Entidad.Terapeuta;
import Entidad.Usuario;

import Extras.Constantes;
import Extras.FechaForm;
import Extras.Utilidades;

import Modelo.DBHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.Calendar;

public class NotificationDetailActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView tvTitulo, tvFechaTipo, tvPara, tvDe, tvMensaje, tvFechaExpira, tvFechaActualizado;
    ImageView imagen;
    ImageButton btnEliminar;
    Notificacion notificacion;
    Usuario usuario;
    Calendar cExpira, cActualizado;
    Context context;
    /**
     * Set only after a confirmed delete; regresar reads it to decide whether to report a result.
     */
    boolean eliminado = false;
    boolean datosCargados = false;
    /**
     * Set by cargarDatos from the expiry date and checked again when the delete button is clicked.
     */
    boolean sePuedeEliminar = false;
    /**
     * List position received from the caller, -1 if absent, and echoed back unchanged after a
     * deletion.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regresar();
            }
        });
        context = getApplicationContext();
        usuario = Utilidades.obtenerUsuarioLogeado(context);
        // Both the extra and its date fields are used without null checks, so the caller must
        // always supply a notification.
        notificacion = (Notificacion)getIntent().getSerializableExtra("notificacion");
        position = getIntent().getIntExtra("position",-1);

        imagen = findViewById(R.id.imagen_notificacion);
        btnEliminar = findViewById(R.id.btn_eliminar_notificacion_expirada);

        tvTitulo = findViewById(R.id.tv_titulo_notificacion);
        tvFechaTipo = findViewById(R.id.tv_fecha_tipo_notificacion);
        tvPara = findViewById(R.id.tv_notificacion_para);
        tvDe = findViewById(R.id.tv_notificacion_de);
        tvMensaje = findViewById(R.id.tv_descripcion_notificacion);
        tvFechaExpira = findViewById(R.id.tv_fecha_expiracion_notificacion);
        tvFechaActualizado = findViewById(R.id.tv_fecha_actualizacion_notificacion);

        cExpira = FechaForm.convertirACalendarDeServidor(notificacion.fecha_expiracion);
        cActualizado = FechaForm.convertirACalendarDeServidor(notificacion.fechaActualizado);

        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting needs both the expiry check from cargarDatos and a positive answer in
                // the confirmation dialog.
                if(sePuedeEliminar)
                    Utilidades.mostrarDialogoMensaje("Confirmación", "¿Desea eliminar esta notificación ya expirada?, Oprima Aceptar para continuar", true, "Aceptar", "Cancelar", NotificationDetailActivity.this, new DialogMessageListener() {
                        @Override
                        public void onPositiveButton(int which) {
                            // The file name is captured before the row is deleted so the cached
                            // image can be removed afterwards.
                            String oldFile = notificacion.imagen;
                            DBHelper db = new DBHelper(context);
                            db.eliminarNotificacion(notificacion.id);
                            db.close();
                            // The image is removed only after the row is deleted. Setting
                            // eliminado before regresar makes the list screen receive the
                            // position.
                            intentarEliminarImagen(new File(Utilidades.storageDir(),oldFile));
                            eliminado = true;
                            regresar();
                        }

                        @Override
                        public void onNegativeButton() {

                        }
                    });
                else
                    Toast.makeText(context,"Error al intentar eliminar esta notificación",Toast.LENGTH_SHORT).show();
            }
        });
        // Opens the cached image file in an external viewer, and only if the file exists locally.
        imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File f = new File(Utilidades.storageDir(),notificacion.imagen);
                if(f.exists()){
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(f);
                    intent.setDataAndType(uri, "image/*");
                    startActivity(intent);
                }
                else
                    Toast.makeText(context,"No se ha encontrado la imagen",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        regresar();
    }

    /**
     * Both the toolbar arrow and the back key end here, so the result is always set before finish
     * when a delete happened.
     */
    private void regresar() {
        if(eliminado){
            // The launching intent is reused as the result, and its position extra is overwritten
            // with the stored value.
            Intent intent = getIntent();
            intent.putExtra("position",position);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fills the views on the first focus only; later focus changes keep the views as they are.
        if ((!datosCargados)){
            datosCargados = true;
            cargarDatos();
        }
    }

    private void cargarDatos() {
        final File flImagen = new File(Utilidades.storageDir(),this.notificacion.imagen);

        // Visibility is reset first because the empty-name branch below hides the image view.
        imagen.setVisibility(View.VISIBLE);
        // A cached file is shown from disk; otherwise a non-empty name is downloaded from the
        // upload URL plus the name, and an empty name hides the image.
        if(flImagen.isFile()){
            Glide
                    .with(context)
                    .load(flImagen)
                    .centerCrop()
                    .into(imagen);
        }
        else
        if(!notificacion.imagen.isEmpty()){
            //intentar descargar la imagen
            Glide
                    .with(context)
                    .load(Constantes.URL_UPLOAD_FILES+"" + notificacion.imagen)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(imagen) {
                        // The downloaded bitmap is saved under the same name in the storage
                        // directory, so the next opening finds it as a local file. A failed save
                        // is only logged, and the bitmap is still shown.
                        @Override protected void setResource(Bitmap resource) {
                            try {
                                Utilidades.guardarBitmap(resource,new File(Utilidades.storageDir(),NotificationDetailActivity.this.notificacion.imagen));
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                            imagen.setImageBitmap(resource);
                        }
                    });

        }
        else{
            imagen.setVisibility(View.GONE);
        }

        tvTitulo.setText(Utilidades.Capitalize(notificacion.titulo));
        toolbar.setSubtitle(Utilidades.Capitalize(notificacion.titulo));

        tvFechaTipo.setText("Expira " + FechaForm.parsearFechaHoraFormal(FechaForm.convertirACalendarDeServidor(notificacion.fecha_expiracion)) + " | en Categoria " + Notificacion.obtenerDescripcionTipo(notificacion.tipo));
        // A usuario value of 1 marks a general notification; any other value shows the logged-in
        // user's name.
        tvPara.setText((notificacion.usuario == 1)?"General":Utilidades.Capitalize(usuario.nombre));
        tvMensaje.setText(notificacion.mensaje);

        // Terapeuta 1 gets a fixed sender label; any other id is looked up in the local database
        // for the name.
        if(notificacion.terapeuta == 1)
            tvDe.setText("Clinica Team");
        else{
            DBHelper db = new DBHelper(context);
            Terapeuta t = db.obtenerTerapeuta(notificacion.terapeuta);
            db.close();
            tvDe.setText(Utilidades.Capitalize(t.nombre));
        }
        tvFechaExpira.setText(FechaForm.parsearFechaHoraFormal(cExpira));
        tvFechaActualizado.setText(FechaForm.parsearFechaHoraFormal(cActualizado));
        // The notification counts as expired when its expiry time is earlier than now in the
        // selected locale's calendar. Only then is the delete button shown and enabled.
        if(cExpira.getTimeInMillis()<Calendar.getInstance(Utilidades.obtenerLocaleSeleccionado()).getTimeInMillis()){
            btnEliminar.setVisibility(View.VISIBLE);
            sePuedeEliminar = true;
        }
        else {
            sePuedeEliminar = false;
            btnEliminar.setVisibility(View.GONE);
        }

    }

    /**
     * Deletes the cached image unless it is missing or has one of two fixed shared file names.
     * Errors are logged and ignored, so a failed file removal never stops the return to the list.
     */
    private void intentarEliminarImagen(File f){
        if (f.exists()) {
            try {
                String fname = f.getName();
                if(!(fname.equalsIgnoreCase("fisiomer.jpg")||fname.equalsIgnoreCase("sucursal_fisiomer.jpg")))
                    f.delete();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
