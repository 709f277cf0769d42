/*
 * Callback for a Volley request answered with JSON: it receives the object or the error.
 */
package Extras;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface VolleyResponseListener {

    public void onResponse(JSONObject jsonObject);

    public void onError(VolleyError error);

}
