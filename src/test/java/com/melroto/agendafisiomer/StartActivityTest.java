/*
 * Checks that verifying an empty login form puts the "Correo o usuario no válido" error on the
 * email field.
 */
package com.melroto.agendafisiomer;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void correoVacioMuestraErrorEnElCampo() {
        // Nothing is typed, so the email field is empty when the button is clicked.
        StartActivity activity = Robolectric.setupActivity(StartActivity.class);
        ((Button) activity.findViewById(R.id.btn_verificar_credenciales_login)).performClick();
        EditText correo = activity.findViewById(R.id.txt_correo_paciente_login);
        assertEquals("Correo o usuario no válido", correo.getError().toString());
    }
}
