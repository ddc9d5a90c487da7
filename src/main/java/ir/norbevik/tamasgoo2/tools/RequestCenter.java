package ir.norbevik.tamasgoo2.tools;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import ir.norbevik.tamasgoo2.R;

/**
 * Posts a form to the server (solver_server when set, else the "server" setting) at
 * &lt;server&gt;&lt;action&gt; and answers on the main thread.
 */
public class RequestCenter {

    public interface onResult {
        void response(String body, String solver_server);

        // error_code: 0 no connection (refused, timed out, no network), 1 the server answered
        // with an error status, 2 anything else
        void error(VolleyError error, int error_code);
    }

    private static RequestQueue queue;

    private Context context;
    public String solver_server;

    public RequestCenter(Context context) {
        this.context = context;
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void send(final HashMap<String, String> params, String action, final onResult cb) {
        final String server = solver_server != null ? solver_server
                : Settings.getString("server", context.getString(R.string.server));

        StringRequest request = new StringRequest(Request.Method.POST, server + action,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String body) {
                        cb.response(body, server);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int code = 2;
                        if (error.networkResponse != null)
                            code = 1;
                        else if (error instanceof NetworkError || error instanceof TimeoutError)
                            code = 0;
                        cb.error(error, code);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // get_tts polls the same address; never answer from Volley's cache
        request.setShouldCache(false);
        queue.add(request);
    }
}
