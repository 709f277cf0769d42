/*
 * Callback for an asynchronous image download: it receives the bitmap on success or the Volley
 * error otherwise.
 */
package Extras;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;

public interface VolleyImageResponseListener {

    public void onSuccess(Bitmap bitmapArchivoRecuperado);

    public void onError(VolleyError error);

}
