/*
 * Shows a static guide screen from the activity_convoguide layout with the title bar removed;
 * requestWindowFeature comes before setContentView, as Android requires.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class ConvoGuideActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_convoguide);
    }
}
