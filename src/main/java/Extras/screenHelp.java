package Extras;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Ayudas para la pantalla.
 */
public class screenHelp {

    /**
     * Oculta el teclado de la vista que tiene el foco, si alguna lo tiene.
     */
    public static void ocultarTeclado(Activity activity) {
        View vista = activity.getCurrentFocus();
        if (vista != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        }
    }
}
