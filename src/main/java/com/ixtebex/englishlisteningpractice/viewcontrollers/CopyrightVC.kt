package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.chat.AppSettings
import com.ixtebex.englishlisteningpractice.R

class CopyrightVC : AppCompatActivity(), View.OnClickListener {
    /**
     * Assigned in onCreate before loadCopyrightText runs. The !! in that method relies on this
     * order.
     */
    private var copyrightText: TextView? = null

    private fun loadCopyrightText() {

        // Load the HTML copyright text
        val text = AppSettings.readAssetText(this, "copyrights/copyrightsinfo.html")
        // Html.fromHtml turns the asset's markup into styled text rather than showing the raw
        // tags.
        copyrightText!!.text = Html.fromHtml(text)
        return
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.relBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avc_copyright)
        window.statusBarColor = Color.parseColor("#65B7F5")


        val titleTxt = findViewById<TextView>(R.id.txtNavTitle)
        titleTxt.text = "Copyright"

        val relBack = findViewById<RelativeLayout>(R.id.relBack)
        relBack.setOnClickListener(this)

        copyrightText = findViewById<TextView>(R.id.txtContent)

        loadCopyrightText()
    }
}
