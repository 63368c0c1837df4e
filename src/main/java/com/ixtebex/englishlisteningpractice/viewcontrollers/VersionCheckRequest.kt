package com.ixtebex.englishlisteningpractice.viewcontrollers

import com.android.volley.Request
import com.android.volley.Response
import app.network.StringRequest

/**
 * POSTs to the version tracking URL with no body; the answer holds the current version ("Ver").
 */
internal class VersionCheckRequest(url: String, listener: Response.Listener<String>,
                                   errorListener: Response.ErrorListener) : StringRequest(
    Request.Method.POST,
    url, listener, errorListener
)
