/*
 * Redeclares the same two callbacks as OnSyncCitaEnded, adding no new methods.
 */
package Adaptador;

import java.util.List;

/**
 * Cita Response listener
 */
public interface OnVolleyCitaResponseListener extends OnSyncCitaEnded
{
    void onSuccess(List<Integer> ignorados, boolean quitar);
    void onError();
}
