/*
 * Lists therapists as cards showing name, description, a circular photo and their shift in one
 * branch, and passes taps to an OnTerapeutaClickListener. Each row's shift is found by scanning
 * the schedule list for an entry whose branch matches idSucursal and whose therapist matches the
 * row's id. The first match wins. When resaltarPrimero is true, the first row gets a light cyan
 * background and every other row stays transparent.
 */
package Adaptador;

import Entidad.HorarioTerapeuta;
import Entidad.Terapeuta;

import Extras.Utilidades;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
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
import java.util.Iterator;
import java.util.List;

/**
 * Lista los terapeutas con su turno en la sucursal
 */

public class ListTherapistAdapter extends RecyclerView.Adapter<ListTherapistAdapter.TherapistHolder>
{
    List<Terapeuta> terapeutas = null;
    Context context;
    /**
     * May hold entries for many branches and therapists. Each row filters it in onBindViewHolder.
     */
    List<HorarioTerapeuta> horarios;
    OnTerapeutaClickListener listener;
    /**
     * Branch whose shift is shown. Schedule entries for other branches are ignored.
     */
    int idSucursal;
    /**
     * When true, only position 0 is highlighted.
     */
    boolean resaltarPrimero = false;

    public ListTherapistAdapter(Context context, List<Terapeuta> terapeutas, List<HorarioTerapeuta> horarios, int idSucursal, boolean resaltarPrimero)
    {
        this.terapeutas = terapeutas;
        this.context = context;
        this.horarios = horarios;
        this.idSucursal = idSucursal;
        this.resaltarPrimero = resaltarPrimero;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public TherapistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_terapeutas_rv, parent, false);
        return new TherapistHolder(v);
    }

    @Override
    public void onBindViewHolder(final TherapistHolder holder, int position) {
        final Terapeuta t = terapeutas.get(position);

        holder.tvNombre.setText(Utilidades.Capitalize(t.nombre));
        holder.tvDescripcion.setText(t.descripcion);

        // The file name is resolved under the app storage directory. If the file is missing, the
        // plain placeholder is shown without rounding.
        File imagen = new File(Utilidades.storageDir(), t.imagen);
        if (imagen.exists())
        {
            // Loaded as a bitmap so setResource can wrap it in a RoundedBitmapDrawable.
            // setCircular(true) then clips the image to a circle.
            Glide.with(context)
                    .load(imagen)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(holder.imImagen) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.imImagen.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
        else
        {
            // Clearing cancels any pending load on this recycled view, so an earlier therapist's
            // photo can't arrive after the placeholder.
            Glide.clear(holder.imImagen);
            holder.imImagen.setImageResource(R.drawable.logopequeno);
        }

        // Copied into a final local so the anonymous listener can capture the bind-time position.
        final int rv_position = position;
        View.OnClickListener list = new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                listener.onClick(t, rv_position);
            }
        };
        holder.cv.setOnClickListener(list);

        // Default shown when no entry matches, including when horarios is empty.
        String turno = "TURNO NO DISPONIBLE";

        if (horarios.size() > 0)
        {
            // Example: with idSucursal 3 and therapist id 7, an entry (sucursal 2, terapeuta 7,
            // "mañana") is skipped. Then (3, 7, "tarde") gives "TARDE" and the loop stops, so any
            // later (3, 7) entry is ignored.
            for (HorarioTerapeuta ht : horarios)
                if (ht.sucursal == idSucursal && ht.terapeuta == t.id)
                {
                    turno = ht.turno.toUpperCase();
                    break;
                }
        }
        holder.tvTurno.setText(turno);
        // Both branches set a color because holders are recycled. Without the else, a view that
        // showed row 0 would keep the highlight at another position.
        if (resaltarPrimero && position == 0)
            holder.vContenedor.setBackgroundColor(Color.rgb(204, 255, 255));
        else
            holder.vContenedor.setBackgroundColor(Color.TRANSPARENT);
    }

    public OnTerapeutaClickListener getOnTerapeutaClickListener() {
        return listener;
    }

    public void setOnTerapeutaClickListener(OnTerapeutaClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return terapeutas.size();
    }

    /**
     * Caches the card's views. The adapter reads them on every bind.
     */
    public class TherapistHolder extends RecyclerView.ViewHolder
    {
        CardView cv;
        TextView tvNombre;
        TextView tvDescripcion;
        ImageView imImagen;
        TextView tvTurno;
        View vContenedor;

        public TherapistHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            tvNombre = itemView.findViewById(R.id.tv_nombre_terapeuta);
            tvDescripcion =itemView.findViewById(R.id.tv_descripcion_terapeuta);
            imImagen = itemView.findViewById(R.id.image_terapeuta);
            tvTurno = itemView.findViewById(R.id.tv_turno_terapeuta);
            vContenedor = itemView.findViewById(R.id.contenedor_terapeuta);
        }
    }

}
