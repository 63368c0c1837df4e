package com.ixtebex.englishlisteningpractice

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

// The message text of a conversation bubble (row_message).
class MyTextView(context: Context, attrs: AttributeSet?) :
    TextView(context, attrs)
