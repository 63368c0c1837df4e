/*
 * Empties the quiz activity's reward label when run as a posted task.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

class ClearRewardTextTask(private val vc: PhrasalVerbQuizVC) : Runnable {
    override fun run() {
        vc.rewardText.text = ""
    }
}
