/*
 * Owns one Volley request queue that callers feed with requests, and decodes byte arrays as UTF-8
 * text.
 */
package com.daldazo.VWConnect.Services.Http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;

public class HttpManager {

    private RequestQueue mRequestQueue;

    public HttpManager(Context context) {
        // The application context keeps the queue from holding on to whichever Activity created
        // it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public static String byteArrayToString(byte[] data) {
        return new String(data, Charset.forName("UTF-8"));
    }
}
