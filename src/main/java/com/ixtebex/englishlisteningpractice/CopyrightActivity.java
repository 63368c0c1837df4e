package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CopyrightActivity extends Activity {
    private void loadCopyrightText(){
        String cr_text = AppUtils.readAsset(this, "copyrights/copyrightsinfo.html");
        TextView content_view = (TextView)findViewById(R.id.txtContent);
        // Html.fromHtml turns the markup into styled spans; only the tags it supports are styled.
        content_view.setText(Html.fromHtml(cr_text));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_copyright);

        AppUtils.setup();
        loadCopyrightText();
    }
    public void returnMain_Click(View v){
        Intent mainIntent = new Intent(this,MainActivity.class);
        startActivity(mainIntent);
        // finish removes this screen so pressing Back on the main screen does not return here.
        finish();
    }
}
