/*
 * Callback for a tapped therapist, given with its adapter position.
 */
package Adaptador;

import Entidad.Terapeuta;

/**
 * Terapeuta click event
 */

public interface OnTerapeutaClickListener
{
    void onClick(Terapeuta terapeuta, int position);
}
