package com.ixtebex.englishlisteningpractice

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

// The message text of a conversation bubble (row_message).
class MyTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextView(context, attrs, defStyleAttr)
