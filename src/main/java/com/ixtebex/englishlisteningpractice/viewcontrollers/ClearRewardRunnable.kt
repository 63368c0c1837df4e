/*
 * Empties the quiz's reward label when run as a posted Runnable.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

class ClearRewardRunnable(private val activity: SentenceQuizVC) : Runnable {

    override fun run() {
        activity.rewardText.setText("")
    }
}
