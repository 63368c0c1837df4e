/*
 * Sends the leaderboard query as a Volley POST whose form fields are read from the activity
 * whenever getParams is called: the stored user id, the stored score and the current page.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import com.android.volley.Request
import com.android.volley.Response
import app.network.StringRequest
import app.chat.UserPrefsKt.getScore
import app.chat.UserPrefsKt.getUserId

internal class ScoreRequest(url: String, private val vc: LeaderboardVC, listener: Response.Listener<String>,
                            errorListener: Response.ErrorListener) : StringRequest(
    Request.Method.POST,
    url, listener, errorListener
) {
    /**
     * page is read here rather than passed in, so it holds whatever LeaderboardVC set before
     * queueing the request.
     */
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["userid"] = getUserId(vc).toString()
        params["score"] = getScore(vc).toString()
        params["page"] = vc.page.toString()
        return params
    }

    override fun getHeaders(): Map<String, String> {
        val params = HashMap<String, String>()
        params["User-Agent"] = "Mozilla/5.0"
        return params
    }

}
