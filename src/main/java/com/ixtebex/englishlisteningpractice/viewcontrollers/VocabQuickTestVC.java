/*
 * Runs a timed two-phase vocabulary quiz. In phase one each word is shown with two candidate
 * meanings; in phase two each meaning is shown with two candidate words; a summary then lists the
 * words missed in either phase. onCreate (for a positive session id) and restartTest build both
 * question lists up front, then call showNextQuestion, which goes through all phase-one questions
 * before the phase-two ones and starts the QuestionTimer for each. A tap goes through onClick to a
 * check method, which colors the choices and sets answerSubmitted. The timer's next tick, or its
 * finish, disables the choices, waits 1.2 seconds and advances, so the click handlers and the
 * timer callbacks share the phase, index and flag fields.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtebex.englishlisteningpractice.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.chat.AnswerSet;
import app.chat.AppSettings;
import app.vocab.VocabWord;

public final class VocabQuickTestVC extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set true only by a correct tap. The timer reads it so that it highlights the correct choice
     * only when the user missed it.
     */
    private boolean answerCorrect;

    /**
     * Polled by QuestionTimer.onTick. The tap itself does not advance the quiz; the next tick, at
     * most about 50 ms later, cancels the timer and schedules the next question.
     */
    private boolean answerSubmitted;

    private QuestionTimer countDownTimer;

    /**
     * Each question gets 3000 ms. This is also the timer bar's max, so the bar's progress reads
     * directly as milliseconds left.
     */
    private final long timerMillis = 3000;

    private ProgressBar questionBar, timerBar;

    private ViewFlipper viewFlipper;

    private TextView summaryText, wordText, answerText1, answerText2;

    private RelativeLayout meaningLayout1, meaningLayout2;

    /**
     * vocabWords holds the session's words and their per-phase learned flags. distractorPool
     * supplies the wrong option for each question.
     */
    private ArrayList<VocabWord> vocabWords, distractorPool;

    private int sessionId, topicId;

    private ArrayList<AnswerSet> phaseOneQuestions, phaseTwoQuestions;

    /**
     * Set to 1 while word-to-meaning questions are shown and 2 for meaning-to-word questions. It
     * stays 0 if no questions were ever loaded, and onClick then ignores answer taps.
     */
    private int phase;

    /**
     * Starts at -1 so that the first increment in showNextQuestion lands on index 0.
     */
    private int phaseOneIndex = -1;

    private int phaseTwoIndex = -1;

    /**
     * Counts down one question. onCreate creates it with a 50 ms tick, and showNextQuestion
     * restarts it for each question.
     */
    private final class QuestionTimer extends CountDownTimer {
        public QuestionTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Clears the green and red backgrounds, re-enables both choices and shows the next
         * question or the summary.
         */
        private final void advanceAfterPhaseOne(VocabQuickTestVC activity) {
            activity.resetAnswerBackgrounds();
            activity.showNextQuestion();
        }

        /**
         * Performs the same steps as advanceAfterPhaseOne; it is scheduled from onTick after a
         * submitted answer.
         */
        private final void advanceAfterPhaseTwo(VocabQuickTestVC activity) {
            activity.resetAnswerBackgrounds();
            activity.showNextQuestion();
        }

        @Override
        public void onFinish() {
            // Reached when the countdown runs out. The bar is zeroed here because the last tick
            // may have left it slightly above zero.
            timerBar.setProgress(0);
            VocabQuickTestVC.this.countDownTimer.cancel();
            setAnswersEnabled(false);
            // On a timeout or a wrong answer, the correct choice is turned green so the user sees
            // it before the quiz moves on.
            if (!answerCorrect) {
                if (phase == 1) {
                    markPhaseOneAnswer();
                } else if (phase == 2) {
                    markPhaseTwoAnswer();
                }
            }
            // The 1.2 s delay keeps the coloring visible before the backgrounds reset.
            new Handler().postDelayed(() -> advanceAfterPhaseOne(VocabQuickTestVC.this), 1200L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The tick value maps straight onto the bar because the bar's max equals timerMillis;
            // for example, 1500 ms left shows the bar half full.
            timerBar.setProgress(Math.round(millisUntilFinished));
            // Cancelling here stops further ticks, so the advance is scheduled once per answered
            // question.
            if (answerSubmitted) {
                VocabQuickTestVC.this.countDownTimer.cancel();
                setAnswersEnabled(false);
                if (!answerCorrect) {
                    if (phase == 1) {
                        markPhaseOneAnswer();
                    } else if (phase == 2) {
                        markPhaseTwoAnswer();
                    }
                }
                new Handler().postDelayed(() -> advanceAfterPhaseTwo(VocabQuickTestVC.this), 1200L);
            }
        }
    }

    /**
     * The lower choice uses a drawable with rounded bottom corners, unlike the upper one.
     * Re-enabling both choices lets the check methods' isEnabled guard accept taps again.
     */
    private final void resetAnswerBackgrounds() {
        meaningLayout1.setBackgroundResource(R.drawable.btn_answer);
        meaningLayout2.setBackgroundResource(R.drawable.btn_answer_round_bottom);
        setAnswersEnabled(true);
    }

    /**
     * Called from the retry button on the summary page. It flips back to the quiz page, draws a
     * new distractor pool and reshuffles the same words. Clearing both learned flags means every
     * word is asked again in both phases.
     */
    private final void restartTest() {
        viewFlipper.setDisplayedChild(0);
        this.distractorPool = AppSettings.INSTANCE.getFixedDb().getRandomDefinitions(topicId);
        Collections.shuffle(vocabWords);
        Iterator<VocabWord> it = vocabWords.iterator();
        while (it.hasNext()) {
            VocabWord next = it.next();
            next.setPhaseOneLearned(false);
            next.setPhaseTwoLearned(false);
        }
        // There are two questions per word, one per phase. For example, 10 words give a max of 20,
        // the highest count countLearnedWords can return.
        questionBar.setMax(vocabWords.size() * 2);
        questionBar.setProgress(0);
        timerBar.setMax(Math.round(timerMillis));
        timerBar.setProgress(0);
        // The lists are built only after the flags are cleared, so each list holds one question
        // per word.
        buildPhaseOneQuestions();
        buildPhaseTwoQuestions();
        phase = 1;
        phaseOneIndex = -1;
        phaseTwoIndex = -1;
        answerCorrect = false;
        answerSubmitted = false;
        showNextQuestion();
    }

    /**
     * Compares each shown choice with the expected meaning, ignoring case, and turns the first
     * match green. If both texts equal the meaning, only the top choice is marked.
     */
    private final void markPhaseOneAnswer() {
        String topAnswer = answerText1.getText().toString();
        if (topAnswer.equalsIgnoreCase(phaseOneQuestions.get(phaseOneIndex).getVocab().getMeaning())) {
            meaningLayout1.setBackgroundColor(Color.rgb(149, 250, 145));
            return;
        }
        String bottomAnswer = answerText2.getText().toString();
        if (bottomAnswer.equalsIgnoreCase(phaseOneQuestions.get(phaseOneIndex).getVocab().getMeaning())) {
            meaningLayout2.setBackgroundResource(R.drawable.btn_correct_answer_round_bottom);
        }
    }

    /**
     * Does the same as markPhaseOneAnswer, but the expected answer is the word rather than its
     * meaning.
     */
    private final void markPhaseTwoAnswer() {
        String topAnswer = answerText1.getText().toString();
        if (topAnswer.equalsIgnoreCase(phaseTwoQuestions.get(phaseTwoIndex).getVocab().getWord())) {
            meaningLayout1.setBackgroundColor(Color.rgb(149, 250, 145));
            return;
        }
        String bottomAnswer = answerText2.getText().toString();
        if (bottomAnswer.equalsIgnoreCase(phaseTwoQuestions.get(phaseTwoIndex).getVocab().getWord())) {
            meaningLayout2.setBackgroundResource(R.drawable.btn_correct_answer_round_bottom);
        }
    }

    /**
     * An empty string from collectWrongWords means every word was learned in both phases, so the
     * congratulation text replaces the list.
     */
    private final void showSummary() {
        String wrongWords = collectWrongWords();
        String message = "GOOD\n\nThese are the words you have not remembered.\n\n" + wrongWords + "\n\nLet's try again.";
        if (wrongWords.equalsIgnoreCase("")) {
            message = "AWESOME\n\nYou remembered all words.";
        }
        summaryText.setText(message);
    }

    /**
     * Called only after a correct tap. It sets the learned flag for the current phase, then
     * recounts all flags to move the question bar.
     */
    private final void recordAnswerProgress() {
        if (phase == 1) {
            phaseOneQuestions.get(phaseOneIndex).getVocab().setPhaseOneLearned(true);
        } else if (phase == 2) {
            phaseTwoQuestions.get(phaseTwoIndex).getVocab().setPhaseTwoLearned(true);
        }
        questionBar.setProgress(countLearnedWords());
    }

    /**
     * The isEnabled guard ignores taps once an answer has been given, until resetAnswerBackgrounds
     * re-enables the choices. isBottomAnswer selects the rounded-bottom drawable for the lower
     * choice.
     */
    private final void checkPhaseOneAnswer(TextView clickedAnswer, RelativeLayout answerLayout, boolean isBottomAnswer) {
        if (clickedAnswer.isEnabled()) {
            answerSubmitted = true;
            String clickedText = clickedAnswer.getText().toString();
            if (clickedText.equalsIgnoreCase(phaseOneQuestions.get(phaseOneIndex).getVocab().getMeaning())) {
                if (!isBottomAnswer) {
                    answerLayout.setBackgroundColor(Color.rgb(149, 250, 145));
                } else {
                    answerLayout.setBackgroundResource(R.drawable.btn_correct_answer_round_bottom);
                }
                answerCorrect = true;
                recordAnswerProgress();
            } else {
                // On a wrong tap the tapped choice turns light red, then markPhaseOneAnswer turns
                // the correct one green.
                answerCorrect = false;
                answerLayout.setBackgroundColor(Color.rgb(255, 195, 186));
                markPhaseOneAnswer();
            }
            setAnswersEnabled(false);
        }
    }

    /**
     * Works like checkPhaseOneAnswer, with the word as the expected answer. A wrong tap here
     * applies the rounded-bottom wrong drawable to either choice.
     */
    private final void checkPhaseTwoAnswer(TextView clickedAnswer, RelativeLayout answerLayout, boolean isBottomAnswer) {
        if (clickedAnswer.isEnabled()) {
            answerSubmitted = true;
            String clickedText = clickedAnswer.getText().toString();
            if (clickedText.equalsIgnoreCase(phaseTwoQuestions.get(phaseTwoIndex).getVocab().getWord())) {
                if (!isBottomAnswer) {
                    answerLayout.setBackgroundColor(Color.rgb(149, 250, 145));
                } else {
                    answerLayout.setBackgroundResource(R.drawable.btn_correct_answer_round_bottom);
                }
                answerCorrect = true;
                recordAnswerProgress();
            } else {
                answerCorrect = false;
                answerLayout.setBackgroundResource(R.drawable.btn_wrong_answer_round_bottom);
                markPhaseTwoAnswer();
            }
            setAnswersEnabled(false);
        }
    }

    /**
     * Builds one question for each word not yet learned in phase one. The options are the word's
     * meaning plus the meaning of the first entry, in a freshly shuffled distractor pool, whose
     * word differs from it. Both options and the question order are then shuffled.
     */
    private final void buildPhaseOneQuestions() {
        phaseOneQuestions = new ArrayList<>();
        Iterator<VocabWord> it = vocabWords.iterator();
        while (it.hasNext()) {
            VocabWord v = it.next();
            if (!v.isPhaseOneLearned()) {
                ArrayList<String> answers = new ArrayList<>();
                answers.add(v.getMeaning());
                // The pool is reshuffled for every word, so the distractor usually differs from
                // question to question.
                Collections.shuffle(distractorPool);
                Iterator<VocabWord> it2 = distractorPool.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    VocabWord alternative = it2.next();
                    if (!alternative.getWord().equalsIgnoreCase(v.getWord())) {
                        answers.add(alternative.getMeaning());
                        break;
                    }
                }
                Collections.shuffle(answers);
                AnswerSet question = new AnswerSet(v, answers);
                phaseOneQuestions.add(question);
            }
        }
        Collections.shuffle(phaseOneQuestions);
    }

    /**
     * Builds the phase-two questions. It picks the first pool entry whose meaning differs, so a
     * word with the same meaning is never offered as the wrong option.
     */
    private final void buildPhaseTwoQuestions() {
        phaseTwoQuestions = new ArrayList<>();
        Iterator<VocabWord> it = vocabWords.iterator();
        while (it.hasNext()) {
            VocabWord v = it.next();
            if (!v.isPhaseTwoLearned()) {
                ArrayList<String> answers = new ArrayList<>();
                answers.add(v.getWord());
                Collections.shuffle(distractorPool);
                Iterator<VocabWord> it2 = distractorPool.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    VocabWord alternative = it2.next();
                    if (!alternative.getMeaning().equalsIgnoreCase(v.getMeaning())) {
                        answers.add(alternative.getWord());
                        break;
                    }
                }
                Collections.shuffle(answers);
                AnswerSet question = new AnswerSet(v, answers);
                phaseTwoQuestions.add(question);
            }
        }
        Collections.shuffle(phaseTwoQuestions);
    }

    /**
     * Lists each word that still has either learned flag false. A spelling that appears more than
     * once in vocabWords is listed only once.
     */
    private final String collectWrongWords() {
        String wrongWords = "";
        ArrayList<String> seenWords = new ArrayList<>();
        Iterator<VocabWord> it = vocabWords.iterator();
        while (it.hasNext()) {
            VocabWord v = it.next();
            if (!v.isPhaseOneLearned() || !v.isPhaseTwoLearned()) {
                if (!seenWords.contains(v.getWord())) {
                    seenWords.add(v.getWord());
                }
            }
        }
        if (seenWords.size() > 0) {
            Iterator<String> it2 = seenWords.iterator();
            while (it2.hasNext()) {
                // For example, "cat" and "dog" build "cat, dog, ". Trimming and dropping the last
                // character then give "cat, dog".
                wrongWords = wrongWords + it2.next() + ", ";
            }
            // Trim, then drop the trailing comma of the joined list
            String trimmed = wrongWords.trim();
            return trimmed.substring(0, trimmed.length() - 1);
        }
        // Returns an empty string when nothing was missed; showSummary tests for that.
        return wrongWords;
    }

    /**
     * Counts the phase-one and phase-two flags separately, so a word learned in both phases counts
     * twice. The result ranges from 0 to twice the word count.
     */
    private final int countLearnedWords() {
        int learnedCount = 0;
        Iterator<VocabWord> it = vocabWords.iterator();
        while (it.hasNext()) {
            VocabWord v = it.next();
            if (v.isPhaseOneLearned()) {
                learnedCount++;
            }
        }
        Iterator<VocabWord> it2 = vocabWords.iterator();
        while (it2.hasNext()) {
            VocabWord v2 = it2.next();
            if (v2.isPhaseTwoLearned()) {
                learnedCount++;
            }
        }
        return learnedCount;
    }

    /**
     * Advances through phase one, then phase two, then shows the summary. Comparing against size
     * minus one also skips an empty list. For example, with 3 phase-one questions the index goes
     * from -1 to 0, 1 and 2; at 2 the test fails and phase two starts.
     */
    private final void showNextQuestion() {
        if (phaseOneIndex < phaseOneQuestions.size() - 1) {
            phase = 1;
            phaseOneIndex++;
            answerCorrect = false;
            answerSubmitted = false;
            AnswerSet question = phaseOneQuestions.get(phaseOneIndex);
            wordText.setText(question.getVocab().getWord());
            answerText1.setText(question.getAnswers().get(0));
            answerText2.setText(question.getAnswers().get(1));
        } else {
            if (phaseTwoIndex < phaseTwoQuestions.size() - 1) {
                phase = 2;
                phaseTwoIndex++;
                answerCorrect = false;
                answerSubmitted = false;
                AnswerSet question2 = phaseTwoQuestions.get(phaseTwoIndex);
                wordText.setText(question2.getVocab().getMeaning());
                answerText1.setText(question2.getAnswers().get(0));
                answerText2.setText(question2.getAnswers().get(1));
            } else {
                // On the summary path the timer is stopped, and the method returns before the
                // timer can be restarted.
                countDownTimer.cancel();
                showSummary();
                viewFlipper.setDisplayedChild(1);
                return;
            }
        }
        // The bar is refilled before the countdown starts, so it does not show the previous
        // question's remaining time.
        timerBar.setProgress(timerBar.getMax());
        countDownTimer.start();
    }

    /**
     * Disables only the text views, and the check methods test exactly this state. The layouts
     * stay clickable, but their taps hit the same guard.
     */
    private final void setAnswersEnabled(boolean enabled) {
        answerText1.setEnabled(enabled);
        answerText2.setEnabled(enabled);
    }

    private final void closeScreen() {
        finish();
    }

    /**
     * A tap on a choice's layout or on its text view is routed to the same check, so the whole row
     * answers the question.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                closeScreen();
                break;
            case R.id.btn_retry:
                restartTest();
                break;
            case R.id.relBack:
                finish();
                break;
            case R.id.rel_meaning_1:
            case R.id.text_answer1:
                if (phase == 1) {
                    checkPhaseOneAnswer(answerText1, meaningLayout1, false);
                    break;
                } else if (phase == 2) {
                    checkPhaseTwoAnswer(answerText1, meaningLayout1, false);
                    break;
                } else {
                    break;
                }
            case R.id.rel_meaning_2:
            case R.id.text_answer2:
                if (phase == 1) {
                    checkPhaseOneAnswer(answerText2, meaningLayout2, true);
                    break;
                } else if (phase == 2) {
                    checkPhaseTwoAnswer(answerText2, meaningLayout2, true);
                    break;
                } else {
                    break;
                }
        }
    }

    /**
     * Reads the session id and topic from the intent extras, and loads questions only when the
     * session id is positive. The setup repeats restartTest's steps, but the words come from
     * getLearningProgress and their stored flags are not cleared, so a word already learned in a
     * phase gets no question in that phase.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_vocab_quick_test);
        getWindow().setStatusBarColor(Color.parseColor("#65B7F5"));
        ((TextView) findViewById(R.id.txtNavTitle)).setText("Quick Test");
        findViewById(R.id.relBack).setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        sessionId = extras.getInt("session_id");
        topicId = getIntent().getExtras().getInt("topic");
        AppSettings.INSTANCE.initDynamicDb(this);
        viewFlipper = findViewById(R.id.viewflipper);
        summaryText = findViewById(R.id.text_summary_info);
        timerBar = findViewById(R.id.progressBar);
        questionBar = findViewById(R.id.progressBar1);
        wordText = findViewById(R.id.text_word);
        answerText1 = findViewById(R.id.text_answer1);
        answerText2 = findViewById(R.id.text_answer2);
        meaningLayout1 = findViewById(R.id.rel_meaning_1);
        meaningLayout2 = findViewById(R.id.rel_meaning_2);
        answerText1.setOnClickListener(this);
        meaningLayout1.setOnClickListener(this);
        answerText2.setOnClickListener(this);
        meaningLayout2.setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_retry).setOnClickListener(this);
        // Created before the setup below, because showNextQuestion starts it.
        countDownTimer = new QuestionTimer(timerMillis, 50);
        if (sessionId > 0) {
            viewFlipper.setDisplayedChild(0);
            distractorPool = AppSettings.INSTANCE.getFixedDb().getRandomDefinitions(topicId);
            vocabWords = AppSettings.INSTANCE.getFixedDb().getLearningProgress(sessionId);
            Collections.shuffle(vocabWords);
            questionBar.setMax(vocabWords.size() * 2);
            questionBar.setProgress(0);
            timerBar.setMax(Math.round(timerMillis));
            timerBar.setProgress(0);
            buildPhaseOneQuestions();
            buildPhaseTwoQuestions();
            phase = 1;
            phaseOneIndex = -1;
            phaseTwoIndex = -1;
            answerCorrect = false;
            answerSubmitted = false;
            showNextQuestion();
        }
    }
}
