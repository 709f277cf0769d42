package Adaptador;

import java.util.List;

/**
 * Objecto para cuando la tarea de sincronizar citas terminó.
 */
public interface OnSyncCitaEnded
{
    /**
     * Called on success with the ignorados list and the quitar flag.
     */
    void onSuccess(List<Integer> ignorados, boolean quitar);
    void onError();
}
