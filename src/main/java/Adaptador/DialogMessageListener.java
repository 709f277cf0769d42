package Adaptador;

/**
 * Dialogo con alerta, con dos botones SI / NO
 */

public interface DialogMessageListener
{
    /**
     * Called for the SI button; what option means is set by the caller.
     */
    void onPositiveButton(int option);
    void onNegativeButton();
}
