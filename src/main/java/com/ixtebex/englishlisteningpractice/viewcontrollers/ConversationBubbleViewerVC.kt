package com.ixtebex.englishlisteningpractice.viewcontrollers

import app.chat.ToggleListener

class ConversationBubbleViewerVC {
    internal class ToggleCallbacks {
        class BubbleResultCallback(private val vc: ConversationBubbleViewerVC) :
            ToggleListener {

            /**
             * Only checking loads the vocabulary. Unchecking does nothing.
             */
            override fun onToggle(checked: Boolean) {
                if (checked) {
                    vc.loadVocabulary()
                }
            }
        }
    }
}
