/*
 * Shows the user's notifications as cards with an image, title, expiry date and category,
 * recipient label and message, and reports taps through the onNotificacionListener passed to the
 * constructor. An image is read from local storage when the file exists. Otherwise, if an image
 * name is set, it is downloaded from the upload URL and saved locally so later binds find the
 * file. removeAt lets the caller drop a row and refresh the positions that follow it.
 */
package Adaptador;

import Entidad.Notificacion;
import Entidad.Usuario;

import Extras.Constantes;
import Extras.FechaForm;
import Extras.Utilidades;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melroto.agendafisiomer.R;

import java.io.File;
import java.util.List;

/**
 * Muestra la lista de notificaciones del usuario.
 */

public class NotificacionAdapter extends RecyclerView.Adapter<NotificacionAdapter.NotHolder> {

    /**
     * Held by reference. removeAt mutates it in place.
     */
    List<Notificacion> lista;
    Context context;
    onNotificacionListener listener;
    /**
     * Used only for the recipient label on notifications that aren't marked general.
     */
    Usuario usuario;

    public NotificacionAdapter(List<Notificacion> lista, Context context, Usuario usuario, onNotificacionListener listener) {
        this.lista = lista;
        this.context = context;
        this.listener = listener;
        this.usuario = usuario;
    }

   /**
    * The list is changed before notifying. The range change rebinds rows from position on, so
    * click listeners, which capture the position at bind time, get their new indexes. Example:
    * after removing index 2, the former index 3 is rebound and reports 2.
    */
   public void removeAt(int position)
    {
        lista.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, lista.size());
    }

    @Override
    public NotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cv_notificacion_item, parent, false);
        return new NotHolder(view);
    }

    @Override
    public void onBindViewHolder(final NotHolder holder, final int position) {

      final Notificacion not = lista.get(position);

        File imagen = new File(Utilidades.storageDir(), not.imagen);
        // Reset to visible first, because a recycled holder may have been hidden by an earlier row
        // that had no image.
        holder.image.setVisibility(View.VISIBLE);

      if (imagen.isFile())
      {
          Glide.with(context).load(imagen).centerCrop().into(holder.image);
      } else if (!not.imagen.isEmpty())
        {
            // Descarga la imagen y la guarda en local para las siguientes veces
            Glide.with(context).load(Constantes.URL_UPLOAD_FILES + not.imagen).asBitmap().centerCrop().into(new BitmapImageViewTarget(holder.image){
                // A failure to save is only logged. The downloaded bitmap is still shown.
                @Override
                protected void setResource(Bitmap resource) {
                    try{Utilidades.guardarBitmap(resource, new File(Utilidades.storageDir(), not.imagen) );}
                    catch (Exception ex){ex.printStackTrace();}
                    holder.image.setImageBitmap(resource);
                }
            });
      }
        else
            holder.image.setVisibility(View.GONE);
        holder.tvTitulo.setText(Utilidades.Capitalize(not.titulo));
        // The server date is converted to a Calendar and then formatted. The category text comes
        // from the tipo code.
        holder.tvFechaTipo.setText("Expira " + (FechaForm.parsearFechaHoraFormal(FechaForm.convertirACalendarDeServidor(not.fecha_expiracion)) + " | en Categoria " + Notificacion.obtenerDescripcionTipo(not.tipo)));
        // A usuario value of 1 is labeled General. Any other value shows the current user's name.
        holder.tvPara.setText(not.usuario == 1 ? "General":Utilidades.Capitalize(usuario.nombre));
        holder.tvMensaje.setText(not.mensaje);

        holder.vContenedor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bind-time position. It stays current after removeAt because later rows are
                // rebound.
                listener.onClick(not, position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

      class NotHolder extends RecyclerView.ViewHolder {

        View vContenedor;
        ImageView image;
        TextView tvTitulo;
        TextView tvFechaTipo;
        TextView tvPara;
        TextView tvMensaje;

        public NotHolder(View itemView) {
            super(itemView);

            vContenedor = itemView.findViewById(R.id.v_contenedor_notificacion);
            image = itemView.findViewById(R.id.imagen_notificacion);
            tvTitulo = itemView.findViewById(R.id.tv_titulo_notificacion);
            tvFechaTipo = itemView.findViewById(R.id.tv_fecha_tipo_notificacion);
            tvPara = itemView.findViewById(R.id.tv_notificacion_para);
            tvMensaje = itemView.findViewById(R.id.tv_descripcion_notificacion);
        }
    }


    /**
     * Receives the tapped notification and its row index.
     */
    public interface onNotificacionListener {
        void onClick(Notificacion not, int rv_position);
    }

}
