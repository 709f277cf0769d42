package Adaptador;

import Entidad.Sucursal;

/**
 * Cada evento de dar click en un item de sucursales
 */

public interface OnSucursalClickListener
{
    /**
     * position is the adapter row the sucursal was bound to.
     */
    void onClick(Sucursal sucursal, int position);
}
