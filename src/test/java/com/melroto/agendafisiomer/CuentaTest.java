package com.melroto.agendafisiomer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Modelo.DBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

    @Before
    public void servidor() throws Exception {
        Clinica.reiniciar();
    }

    @Test
    public void iniciarSesionAbreHomeYSincronizaElCatalogo() {
        HomeActivity home = Clinica.iniciarSesion();
        assertEquals("Ana López", home.getSupportActionBar().getSubtitle().toString().trim());
        Clinica.ejecutarSync();
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        assertEquals(5, db.obtenerConteoServicios());
        assertEquals(3, db.obtenerConteoSucursales());
        assertEquals(4, db.obtenerConteoTerapeutas());
        assertTrue(db.obtenerConteoHorarioTerapeutas() > 0);
        db.close();
    }
}
