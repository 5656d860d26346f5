/*
 * Sends a subscription ID and purchase token as POST form fields to a fixed purchase-expiration
 * endpoint through a Volley queue, and passes the server's data field to a caller-supplied
 * callback. The response is parsed as JSON. Only when its result field reads true is data stored
 * in the static field and handed on; otherwise the object is logged. Use the Context constructor,
 * because the no-argument one leaves the queue null.
 */
package com.ixvovio;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

    JSONObject jsonObject;
    private RequestQueue queue;
    private Context ctx;
    public VolleyCallBack callBack;

    /**
     * Static, so the last successful data value is shared by all instances and stays readable
     * through getData after the request object is gone.
     */
    public static String data;
    private static int numberOfRequestsToMake = 1;

    public ApiRequest() {
    }

    public static String getData() {
        return data;
    }

    public static int getNumberOfRequestsToMake() {
        return numberOfRequestsToMake;
    }

    public interface VolleyCallBack {
        void onSuccessResponse(String date) throws JSONException;

    }

    public ApiRequest(Context ctx) {
        this.ctx = ctx;
        this.queue = Volley.newRequestQueue(ctx);
    }

    public void requestApi(final String subsId, final String purchaseToken) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://assets.vendor-site.example/vendor.audioeditor.free/purchase.expiration/",
                response -> {
                    try {
                        jsonObject = new JSONObject(response);
                        // If the result or data key is missing, getString throws JSONException.
                        // The catch below prints it, and the callback is not called.
                        if (jsonObject.getString("result").equals("true")) {
                            data = jsonObject.getString("data");
                            Log.e("data", String.valueOf(data));
                            // callBack must be assigned before the response arrives, since it is
                            // called here without a check.
                            callBack.onSuccessResponse(data);
                        } else {
                            Log.e("RequestError", String.valueOf(jsonObject));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.e("error", String.valueOf(error))
        ) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the request body and sends these pairs as form
                // fields. The values are the arguments captured from requestApi.
                Map<String, String> params = new HashMap<>();
                params.put("subsId", subsId);
                params.put("purchaseToken", purchaseToken);
                return params;
            }
        };
        queue.add(stringRequest);

    }
}
