/*
 * Runnable that empties a HangmanVC's reward text once run.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

internal class ClearRewardTextRunnable(private val vc: HangmanVC) : Runnable {
    override fun run() {
        HangmanVC.getRewardText(this.vc).text = ""
    }
}
