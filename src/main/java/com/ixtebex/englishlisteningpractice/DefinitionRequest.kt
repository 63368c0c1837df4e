/*
 * Builds a Volley form POST that sends the dialog's current word as parameter "w", trimmed and
 * lowercased with the default locale, along with a fixed User-Agent header.
 */
package com.ixtebex.englishlisteningpractice

import com.android.volley.Request
import com.android.volley.Response
import app.network.StringRequest
import java.util.Locale

class DefinitionRequest(url: String,
                        private val dialog: WordMeaningDialog2,
                        listener: Response.Listener<String>?,
                        errorListener: Response.ErrorListener?) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getHeaders(): Map<String, String> {
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "Mozilla/5.0"
        return headers
    }
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        // The word is read from the dialog when Volley builds the body, not when the request is
        // constructed, so the dialog's word must be non-null by then or the !! throws.
        var keyword = dialog.word!!.trim { it <= ' ' }.lowercase(Locale.getDefault())
        params["w"] = keyword
        return params
    }
}
