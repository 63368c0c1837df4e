/*
 * Keeps a static reference to itself, set in onCreate, and one Volley queue that is built from the
 * application context the first time it is asked for.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The application: holds the Volley request queue that every screen's requests go through. */
public class MyApplication extends Application {

    public static MyApplication instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return instance;
    }

    /**
     * Created on the first call and reused afterwards, so every caller shares one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // The tag lets Volley cancel these requests later with cancelAll(tag).
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
