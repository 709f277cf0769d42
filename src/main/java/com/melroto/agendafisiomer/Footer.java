/*
 * Attaches click handlers to a footer's email text and to three branch views that it looks up in a
 * host Activity. The constructor finds the views by id, so the activity's content view must be set
 * first, and agregarListeners must then be called to wire the taps. An email tap opens a chooser
 * for a send intent, or shows a toast when no app can take it. A branch tap maps the branch key to
 * option 1, 2 or 3 and shows a two-item dialog, whose choice routes to the static dial or map
 * helper for that option.
 */
package com.melroto.agendafisiomer;

import Adaptador.DialogMessageListener;

import Extras.Utilidades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Clase para agregar listeners al footer
 */

public class Footer {

    /**
     * Host screen, used for view lookups, launching intents and as context for dialogs and toasts.
     */
    Activity activity;
    TextView tvCorreo;
    View vFisiomerCentral,vFisiomerRecovery,vFisiomerSport;

    /**
     * The layout already set on act must contain these ids; a missing one leaves its field null
     * and agregarListeners then throws NullPointerException.
     */
    public Footer(Activity act){

        activity=act;
        tvCorreo=activity.findViewById(R.id.tv_correo_fisiomer);
        vFisiomerCentral=activity.findViewById(R.id.v_fisiomer_central);
        vFisiomerRecovery=activity.findViewById(R.id.v_fisiomer_recovery);
        vFisiomerSport=activity.findViewById(R.id.v_fisiomer_sport);

    }

    /**
     * Each string passed below is the branch key that opcionesSucursal turns into an option number
     * and also shows, capitalized, in the dialog title.
     */
    public void agregarListeners(){

        tvCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iniciarIntentCorreo(activity);
            }
        });

        vFisiomerCentral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcionesSucursal("central");
            }
        });

        vFisiomerRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcionesSucursal("recovery");
            }
        });

        vFisiomerSport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opcionesSucursal("sport");
            }
        });

    }

    /**
     * metodo para iniciar el intent que mostrará las aplicaciones con la que puede enviar un correo
     */

    public static void iniciarIntentCorreo(Activity activity){

        Intent emailIntent=new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL takes an array of recipients; subject and body are left for the user to fill
        // in.
        emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"contacto@clinica.example"});

        // resolveActivity returns null when no installed app handles the intent; calling
        // startActivity then would throw ActivityNotFoundException, hence the toast instead.
        if(emailIntent.resolveActivity(activity.getPackageManager())!=null){
            activity.startActivity(Intent.createChooser(emailIntent, "Enviar correo"));
        }
        else{
            Toast.makeText(activity,"No tienes ninguna aplicación disponible para correo",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * metodo para mostrar las opciones de llamada o mapa de una sucursal
     */

    private void opcionesSucursal(String sucursal){

        // Only "central" and "recovery" are matched; any other key falls to 3, e.g. "sport" gives
        // 3, and this number picks the phone and map entry in the static helpers.
        final int opcion = sucursal.equals("central") ? 1 : sucursal.equals("recovery") ? 2 : 3;

        String titulo="Opciones para Clinica " + Utilidades.Capitalize(sucursal);
        String[] items={"Llamar","Ver Mapa"};
        String negativo="Cerrar";
        Utilidades.mostrarDialogoListaOpciones(titulo, items, true, negativo, activity, new DialogMessageListener() {
            @Override
            public void onPositiveButton(int indice) {
                // Index 0 is "Llamar" in items; any other index opens the map.
                if(indice==0){
                    iniciarProcedimientoLlamada(opcion,activity);
                }
                else{
                    iniciarProcedimientoMapa(opcion,activity);
                }
            }
            // Closing the dialog needs no action.
            @Override
            public void onNegativeButton() {

            }
        });

    }

    public static void iniciarProcedimientoLlamada(int opcion, Activity activity) {

        String numero;

        // Options 1 and 2 have their own entry; every other value, including 3, uses the last one.
        if(opcion==1){
            numero = "tel:5550000001";
        }
        else if(opcion==2){
            numero = "tel:5550000002";
        }
        else{
            numero = "tel:5550000003";
        }

        Uri call = Uri.parse(numero);
        // ACTION_DIAL only opens the dialer with the number filled in and never places the call.
        // Without a dialer app, as on a tablet, the tap does nothing, as with the map.
        Intent intent = new Intent(Intent.ACTION_DIAL, call);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public static void iniciarProcedimientoMapa(int opcion, Activity activity){

        Uri gmmIntentUri;

        if(opcion==1){
            // A geo URI with 0,0 and a q parameter asks the map app to search the given
            // coordinates, with the text in parentheses as the pin label.
            gmmIntentUri = Uri.parse("geo:0,0?q=10.000001,-20.000001(Clinica Central)");
        }
        else if(opcion==2){
            gmmIntentUri = Uri.parse("geo:0,0?q=10.000002,-20.000002(Clinica Recovery Center)");
        }
        else{
            gmmIntentUri = Uri.parse("geo:0,0?q=10.000003,-20.000003(Clinica Sport Center)");
        }

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Fixing the package means that if that app is missing, resolveActivity returns null and
        // the tap silently does nothing, with no toast.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        }

    }

}
