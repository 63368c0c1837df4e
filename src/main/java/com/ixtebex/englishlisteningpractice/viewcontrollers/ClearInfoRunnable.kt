/*
 * Empties the quiz's info label when run as a posted Runnable.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

class ClearInfoRunnable(private val activity: SentenceQuizVC) : Runnable {

    override fun run() {
        activity.infoText.setText("")
    }
}
