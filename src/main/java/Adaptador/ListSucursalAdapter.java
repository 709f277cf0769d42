/*
 * Shows branches as cards in a RecyclerView, each with its capitalized name and a cover image, and
 * passes taps to an OnSucursalClickListener. The list and context come from the constructor. The
 * listener is set separately through setOnSucursalClickLsitener and must be set before any card is
 * tapped, because the click handler calls it directly.
 */
package Adaptador;

import Entidad.Sucursal;

import Extras.Utilidades;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melroto.agendafisiomer.R;

import java.io.File;
import java.util.List;

/**
 * Lista sucursales
 */
public class ListSucursalAdapter extends RecyclerView.Adapter<ListSucursalAdapter.SucursalHolder>
{

    /**
     * Held by reference. getItemCount and onBindViewHolder read it directly, so caller changes
     * appear only after a notify call.
     */
    List<Sucursal> sucursales;
    Context context;
    /**
     * Null until setOnSucursalClickLsitener is called.
     */
    OnSucursalClickListener listener;

    public ListSucursalAdapter(List<Sucursal> sucursales, Context context)
    {
        this.sucursales = sucursales;
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public SucursalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. The parent is passed so
        // the card root's layout params are applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_sucursales_rv, parent, false);
        return new SucursalHolder(v);
    }

    @Override
    public void onBindViewHolder(SucursalHolder holder, int position) {
        // Final so the click listener below captures this row's branch.
        final Sucursal sucursal = sucursales.get(position);
        holder.tvNombre.setText(Utilidades.Capitalize(sucursal.nombre));
        // The image name is resolved under the app storage directory; if that file is missing,
        // the placeholder is shown.
        File portada = new File(Utilidades.storageDir(),sucursal.imagen);
        // Glide loads asynchronously. On a recycled holder, clearing in the else branch cancels a
        // pending load that could otherwise replace the placeholder.
        if (portada.exists()) Glide.with(context).load(portada).centerCrop().into(holder.imImagen);
        else {
            Glide.clear(holder.imImagen);
            holder.imImagen.setImageResource(R.drawable.logopequeno);
        }
        View.OnClickListener list = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reports the branch and the position it had when this row was bound.
                listener.onClick(sucursal, position);
            }
        };
        holder.vContenedor.setOnClickListener(list);
    }

    @Override
    public int getItemCount() {
        return sucursales.size();
    }

    public OnSucursalClickListener getOnSucursalClickListener()
    {
        return listener;
    }

    /**
     * Replaces any earlier listener. Rows that are already bound also use the new one, since the
     * click handler reads the field at tap time.
     */
    public void setOnSucursalClickLsitener(OnSucursalClickListener listener){
        this.listener = listener;
    }


    /**
     * Looks up each card's views once per created view, so binding doesn't repeat findViewById.
     */
    public static class SucursalHolder extends RecyclerView.ViewHolder
    {
        CardView cv;
        ImageView imImagen;
        TextView tvNombre;
        View vContenedor;

        public SucursalHolder(View itemView) {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            imImagen = itemView.findViewById(R.id.image_sucursal);
            tvNombre = itemView.findViewById(R.id.tv_nombre_sucursal);
            vContenedor = itemView.findViewById(R.id.contenedor_datos_simples_sucursal);
        }
    }
}
