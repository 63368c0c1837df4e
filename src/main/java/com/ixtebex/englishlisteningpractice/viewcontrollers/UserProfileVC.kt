/*
 * An activity that lets the user set a display name and pick one of 25 bundled avatar images. Both
 * are stored through the UserPrefsKt helpers and posted to a server with Volley. Pressing accept
 * checks that the trimmed name is 3 to 20 characters long, then calls submitName. submitName picks
 * an edit or a create endpoint depending on whether a stored user id is positive. Tapping an
 * avatar saves it locally and uploads it only once an id exists. Both uploads share isSubmitting,
 * so only one request of either kind runs at a time. While it runs, the accept button shows the
 * processing background.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.volley.Request
import com.android.volley.Response
import app.network.StringRequest
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.englishlisteningpractice.MyApplication
import com.ixtebex.englishlisteningpractice.R

import app.chat.GlideHelper
import app.chat.NamedImage
import app.chat.UserPrefsKt.getScore
import app.chat.UserPrefsKt.getUserAvatar
import app.chat.UserPrefsKt.getUserId
import app.chat.UserPrefsKt.getUserName
import app.chat.UserPrefsKt.saveUserAvatar
import app.chat.UserPrefsKt.saveUserId
import app.chat.UserPrefsKt.saveUserName

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserProfileVC : AppCompatActivity(), View.OnClickListener {

    private lateinit var statusText: TextView
    private lateinit var usernameInput: EditText
    private lateinit var acceptButton: ImageButton
    private lateinit var avatarGrid: GridView
    private var avatarAdapter: AvatarAdapter? = null
    /**
     * Shared by submitName and uploadAvatar. It is set before a request is queued and cleared on
     * every success, parse-failure, error and exception path. A tap while any request is in flight
     * is ignored, including an avatar tap during a name upload.
     */
    private var isSubmitting = false

    /**
     * Volley asks for getParams when it builds the body, so the name, score and avatar are read at
     * send time, not when this object is constructed.
     */
    private class UsernameUploadRequest(
        url: String,
        private val vc: UserProfileVC,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> = hashMapOf("User-Agent" to "Mozilla/5.0")

        override fun getParams(): MutableMap<String, String> {
            val params = hashMapOf<String, String>()
            // The userid field is sent only when the stored id is positive. A new user with id 0
            // posts without it, and the server reply then supplies the id.
            if (getUserId(vc) > 0) {
                params["userid"] = getUserId(vc).toString()
            }
            // The trim removes leading and trailing characters at or below space, control
            // characters included, the same way onClick validates. For example, "  Ann\t" is sent
            // as "Ann".
            params["username"] = vc.usernameInput.text.toString().trim { it <= ' ' }
            params["score"] = getScore(vc).toString()
            // Sends the locally stored avatar, so an account created later still carries an avatar
            // picked before the id existed.
            params["avatar"] = getUserAvatar(vc)
            return params
        }
    }

    private fun submitName() {
        try {
            // Returns before the flag is touched. If building or queuing the request throws, the
            // outer catch clears the flag again.
            if (isSubmitting) return
            isSubmitting = true
            acceptButton.setBackgroundResource(R.drawable.processing)
            val url = if (getUserId(this) > 0) "https://server.example/ek/edit_elas_user.php" else "https://server.example/ek/new_elas_user.php"
            val request = UsernameUploadRequest(
                url,
                this,
                Response.Listener<String> { response ->
                    try {
                        // The reply must be a JSON array whose first element is an object. A
                        // non-array or empty reply throws JSONException and lands in the red error
                        // branch without saving anything.
                        val jsonResponse = JSONArray(response).getJSONObject(0)
                        // The server id is saved only when none is stored yet, so an existing id
                        // is never overwritten by an edit reply.
                        if (getUserId(this) == 0) {
                            saveUserId(this, jsonResponse.getInt("userid"))
                        }
                        // The name is saved locally only after the server accepts it. It is read
                        // from the field as it is when the response arrives.
                        saveUserName(this, usernameInput.text.toString().trim { it <= ' ' })
                        statusText.text = "Successfully. You can change your name."
                        statusText.setTextColor(Color.rgb(65, 174, 101))
                        isSubmitting = false
                    } catch (e: JSONException) {
                        statusText.setTextColor(Color.rgb(195, 21, 28))
                        statusText.text = "Error. Please check your internet connection."
                        isSubmitting = false
                    } finally {
                        // The finally block restores the button and clears the flag after both
                        // success and parse failure, so the screen cannot stay locked in
                        // processing.
                        acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                        isSubmitting = false
                    }
                },
                Response.ErrorListener {
                    // On a network or HTTP failure nothing is saved locally, and the stored name
                    // keeps its previous value.
                    statusText.setTextColor(Color.rgb(195, 21, 28))
                    statusText.text = "Error. Please check your internet connection."
                    isSubmitting = false
                    acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                }
            )
            // The same request tag is used for both create and edit. If instance is null, the !!
            // throws and the outer catch only clears the flag.
            MyApplication.instance!!.addToRequestQueue(request, "new_user")
        } catch (e: Exception) {
            isSubmitting = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_userprofile)
        window.statusBarColor = android.graphics.Color.parseColor("#65B7F5")
        findViewById<TextView>(R.id.txtNavTitle).text = "Profile"
        findViewById<RelativeLayout>(R.id.relBack).setOnClickListener(this)
        statusText = findViewById(R.id.info)
        usernameInput = findViewById(R.id.username)
        acceptButton = findViewById(R.id.accept)
        avatarGrid = findViewById(R.id.gridView)
        acceptButton.setOnClickListener(this)

        // Both touch handlers hide the keyboard but return false, so the touch is not consumed and
        // clicks on cards and grid items still fire.
        findViewById<CardView>(R.id.relTopics).setOnTouchListener { v, e -> hideKeyboardOnTouch(v, e) }
        avatarGrid.setOnTouchListener { v, e -> hideKeyboardOnGridTouch(v, e) }
        usernameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit
            // Any edit replaces the status with the red length hint, including a previous success
            // message.
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                statusText.setTextColor(Color.rgb(195, 21, 28))
                statusText.text = "Length between 3 and 20."
            }
            override fun afterTextChanged(s: Editable) = Unit
        })
        // A stored name is prefilled only if it has at least 3 characters. The watcher is already
        // attached at this point, so this setText also shows the length hint.
        if (getUserName(this).length >= 3) {
            usernameInput.setText(getUserName(this))
        }

        avatarAdapter = AvatarAdapter(this, R.layout.row_grid_avatar, buildAvatarList())
        avatarGrid.adapter = avatarAdapter
        // This is the grid-level item click. Each row's image also has its own listener in the
        // adapter that runs the same selection, so taps on the image go through that path instead.
        avatarGrid.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            selectAvatar(position)
            avatarAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Sends only the id and the avatar name. selectAvatar calls this only when the id is positive,
     * so userid is normally present.
     */
    private class AvatarUploadRequest(
        url: String,
        private val vc: UserProfileVC,
        private val avatar: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getHeaders(): MutableMap<String, String> = hashMapOf("User-Agent" to "Mozilla/5.0")

        override fun getParams(): MutableMap<String, String> {
            val params = hashMapOf<String, String>()
            if (getUserId(vc) > 0) {
                params["userid"] = getUserId(vc).toString()
            }
            params["useravatar"] = avatar
            return params
        }
    }

    private fun uploadAvatar(avatar: String) {
        try {
            // If a name upload is in flight, this returns at once. The avatar then stays saved
            // locally without being uploaded.
            if (isSubmitting) return
            isSubmitting = true
            acceptButton.setBackgroundResource(R.drawable.processing)
            val request = AvatarUploadRequest(
                "https://server.example/ek/edit_elas_avatar.php",
                this,
                avatar,
                Response.Listener<String> { response ->
                    try {
                        val jsonResponse = JSONArray(response).getJSONObject(0)
                        // This branch only runs when the id is 0, and selectAvatar never reaches
                        // this upload in that case.
                        if (getUserId(this) == 0) {
                            saveUserId(this, jsonResponse.getInt("userid"))
                        }
                        // The avatar was already saved by selectAvatar. Saving it again here just
                        // confirms the same value after the server succeeds.
                        saveUserAvatar(this, avatar)
                        statusText.text = "Done."
                        statusText.setTextColor(Color.rgb(65, 174, 101))
                        isSubmitting = false
                    } catch (e: JSONException) {
                        statusText.setTextColor(Color.rgb(195, 21, 28))
                        statusText.text = "Error. Please check your internet connection."
                        isSubmitting = false
                    } finally {
                        acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                        isSubmitting = false
                    }
                },
                Response.ErrorListener {
                    statusText.setTextColor(Color.rgb(195, 21, 28))
                    statusText.text = "Error. Please check your internet connection."
                    isSubmitting = false
                    acceptButton.setBackgroundResource(R.drawable.acceptbutton)
                }
            )
            MyApplication.instance!!.addToRequestQueue(request, "change_avatar")
        } catch (e: Exception) {
            isSubmitting = false
        }
    }

    private fun selectAvatar(position: Int) {
        // The position indexes the list from buildAvatarList. onCreate sets the adapter before the
        // grid can deliver any click, so the !! calls do not fail from ordering.
        val selected = avatarAdapter!!.getItem(position)!!
        // The avatar is saved locally before any upload and whatever its outcome. Without an id,
        // it reaches the server only later, through UsernameUploadRequest's avatar field.
        saveUserAvatar(this, selected.name)
        if (getUserId(this) > 0) {
            uploadAvatar(selected.name)
        }
    }

    /**
     * Each entry is used two ways. getView loads the asset images/avatars/<imageName>.png, while
     * the saved and compared value is the entry's name. Reordering the list changes which position
     * maps to which avatar.
     */
    private fun buildAvatarList(): ArrayList<NamedImage> {
        val list = arrayListOf<NamedImage>()
        list.add(NamedImage("avatar 1", "avatar_1"))
        list.add(NamedImage("avatar 2", "avatar_2"))
        list.add(NamedImage("avatar 3", "avatar_3"))
        list.add(NamedImage("avatar 4", "avatar_4"))
        list.add(NamedImage("avatar 5", "avatar_5"))
        list.add(NamedImage("avatar 6", "avatar_6"))
        list.add(NamedImage("avatar 7", "avatar_7"))
        list.add(NamedImage("avatar 8", "avatar_8"))
        list.add(NamedImage("avatar 9", "avatar_9"))
        list.add(NamedImage("avatar 10", "avatar_10"))
        list.add(NamedImage("avatar 11", "avatar_11"))
        list.add(NamedImage("avatar 12", "avatar_12"))
        list.add(NamedImage("avatar 13", "avatar_13"))
        list.add(NamedImage("avatar 14", "avatar_14"))
        list.add(NamedImage("avatar 15", "avatar_15"))
        list.add(NamedImage("avatar 16", "avatar_16"))
        list.add(NamedImage("avatar 17", "avatar_17"))
        list.add(NamedImage("avatar 18", "avatar_18"))
        list.add(NamedImage("avatar 19", "avatar_19"))
        list.add(NamedImage("avatar 20", "avatar_20"))
        list.add(NamedImage("avatar 21", "avatar_21"))
        list.add(NamedImage("avatar 22", "avatar_22"))
        list.add(NamedImage("avatar 23", "avatar_23"))
        list.add(NamedImage("avatar 24", "avatar_24"))
        list.add(NamedImage("avatar 25", "avatar_25"))
        return list
    }

    /**
     * Declared inner so its click handler can call the activity's selectAvatar and reach
     * avatarAdapter.
     */
    inner class AvatarAdapter(
        context: Context,
        private val layoutResourceId: Int,
        private val items: ArrayList<NamedImage>
    ) : ArrayAdapter<NamedImage>(context, layoutResourceId, items) {

        /**
         * The view's tag holds the row position written in getView. notifyDataSetChanged rebinds
         * every row so the selection marker moves. Then the tapped image pulses, with repeat set
         * to 2 and a duration of 200 ms.
         */
        private val itemClickListener = View.OnClickListener { view ->
            selectAvatar(view.tag as Int)
            avatarAdapter?.notifyDataSetChanged()
            YoYo.with(Techniques.Pulse)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateInterpolator())
                .delay(0L)
                .duration(200L)
                .repeat(2)
                .onEnd { }
                .playOn(view)
        }

        override fun getView(position: Int, convertViewArg: View?, parent: ViewGroup): View {
            var convertView = convertViewArg
            // A new row is inflated and given a holder only when there is no view to recycle. A
            // recycled row reuses the holder stored in its tag, with its click listener already
            // attached.
            val row = if (convertView == null) {
                convertView = (context as Activity).layoutInflater.inflate(layoutResourceId, parent, false)
                ViewHolder().apply {
                    avatarView = convertView!!.findViewById(R.id.image)
                    avatarView.setMaxHeight(100)
                    avatarView.setMaxWidth(100)
                    selectedView = convertView.findViewById(R.id.userSelected)
                    avatarView.setOnClickListener(itemClickListener)
                    convertView.tag = this
                }
            } else {
                convertView.tag as ViewHolder
            }
            val item = items[position]
            // The position is rewritten on every bind, so a recycled image reports its current
            // position rather than the one it was first inflated for.
            row.avatarView.tag = position
            // The image is loaded from app assets, resized to 180x180. The loading drawable serves
            // as both the placeholder and the error image.
            GlideHelper.getGlideManager(this@UserProfileVC)
                .load(Uri.parse("file:///android_asset/images/avatars/${item.imageName}.png"))
                .apply(RequestOptions().placeholder(R.drawable.loading).error(R.drawable.loading).override(180, 180))
                .into(row.avatarView)
            // The marker is hidden first because a recycled row may still show the marker from its
            // previous position. Only a case-insensitive match with the stored avatar makes it
            // visible.
            row.selectedView?.visibility = View.INVISIBLE
            if (item.name.equals(getUserAvatar(this@UserProfileVC), ignoreCase = true)) {
                row.selectedView?.visibility = View.VISIBLE
            }
            // convertView is non-null here on both branches: it is either inflated above or passed
            // in.
            return convertView!!
        }
    }

    /**
     * Cached in each row view's tag so getView skips findViewById on reuse. selectedView is
     * nullable, so the layout may lack the marker.
     */
    class ViewHolder {
        lateinit var avatarView: ImageView
        var selectedView: ImageView? = null
    }

    /**
     * Any failure to reach the input method service is swallowed. Returning false lets the touch
     * continue to the card.
     */
    private fun hideKeyboardOnTouch(view: View, motionEvent: MotionEvent?): Boolean {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ignored: Exception) {
        }
        return false
    }

    /**
     * Same as hideKeyboardOnTouch but attached to the grid. Returning false keeps grid item and
     * image clicks working.
     */
    private fun hideKeyboardOnGridTouch(view: View, motionEvent: MotionEvent?): Boolean {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        } catch (ignored: Exception) {
        }
        return false
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.accept -> {
                // Both bounds are checked on the trimmed text, as getParams sends it. For example,
                // "ab  " trims to 2 characters and is rejected, and 21 characters is rejected, so
                // no request is made.
                if (usernameInput.text.toString().trim { it <= ' ' }.length < 3 || usernameInput.text.toString().trim { it <= ' ' }.length > 20) {
                    statusText.setTextColor(Color.rgb(195, 21, 28))
                    statusText.text = "Length of name must be between 3 and 20."
                    return
                }
                submitName()
            }
            // The back area only closes the activity. An upload still in the request queue may
            // deliver its callbacks after this.
            R.id.relBack -> finish()
            else -> Unit
        }
    }
}
