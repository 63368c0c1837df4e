/*
 * Runs a timed spelling quiz over shuffled quiz items. Each item shows a pronunciation, and the
 * word's letters appear as shuffled buttons that the learner taps in order. A correct spelling
 * cancels the countdown, scores a point and enables the next button. If the 25-second countdown
 * ends unanswered, moveOnAfterTimeout advances to the next item itself. The next, reset and timer
 * paths share the answered flag, the score, quizIndex and the letter buttons in buttonContainer.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PronunciationQuizActivity extends Activity {
    private ArrayList<QuizItem> quizList;
    private TextView pronounceView;
    private TextView wordView;
    private Button nextButton;
    private Button resetButton;
    private TextView scoreView;
    private FlowLayout buttonContainer;
    private String currentWord;
    private List<String> letters;
    private AdView adView;
    private TextView timeView;
    private boolean answered = false;
    /**
     * Each item gets 25,000 ms, and the time display refreshes every 100 ms.
     */
    private int timerDuration = 25000;
    private int timerTick = 100;
    private PronunciationQuizTimer timer;
    private int quizIndex;
    private int tapCount;
    private int score = 0;

    private class PronunciationQuizTimer extends CountDownTimer {
        public PronunciationQuizTimer(long totalMillis, long interval) {
            super(totalMillis, interval);
        }

        @Override
        public void onFinish() {
            timeView.setText(Html.fromHtml("<b><font color='#ffffff'>Time </font><font color='Yellow'>" + String.valueOf(0) + "</font></b>"));
            // Only an unanswered item is skipped on timeout; a solved one waits for the next
            // button.
            if (!answered) {
                cancel();
                moveOnAfterTimeout();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds by integer division, e.g. 24,950 ms left shows 24.
            timeView.setText(Html.fromHtml("<b><font color='#ffffff'>Time </font><font color='Yellow'>" + String.valueOf(millisUntilFinished / 1000) + "</font></b>"));
        }
    }

    /**
     * Every char, including a space, becomes its own entry, so a repeated letter gets one button
     * per occurrence.
     */
    private List<String> splitLetters(String input) {
        List<String> chars = new ArrayList<>();
        for (char c : input.toCharArray()) {
            chars.add(String.valueOf(c));
        }
        return chars;
    }

    private void updateScore() {
        scoreView.setText(Html.fromHtml("<b><font color='#ffffff'>Score </font><font color='Yellow'>" + String.valueOf(score) + "</font></b>"));
    }

    /**
     * On the last item (index at size - 1 or beyond), the quiz stops with a message and the next
     * button disabled. Otherwise the old buttons are removed before the next item adds its own,
     * and the countdown starts again from the full 25 seconds.
     */
    private void moveOnAfterTimeout() {
        nextButton.setEnabled(true);
        if (quizIndex >= quizList.size() - 1) {
            AppUtils.showMessage(this, "You've completed all quizzes.");
            nextButton.setEnabled(false);
            timer.cancel();
        } else {
            clearButtons();
            loadNextQuiz();
            timer.start();
        }
    }

    private void loadNextQuiz() {
        // The flag is cleared first so a timeout on this new item counts as unanswered.
        answered = false;
        // Advances before the bounds check, so from -1 the first call shows item 0.
        quizIndex++;
        if (quizIndex < quizList.size()) {
            currentWord = quizList.get(quizIndex).word;
            pronounceView.setText(quizList.get(quizIndex).pronunciation);
            wordView.setText("");
            tapCount = 0;
            nextButton.setEnabled(false);
            // Grey marks the next button unavailable until the word is spelled; a correct answer
            // turns it green.
            nextButton.setBackgroundColor(Color.rgb(138, 144, 137));
            resetButton.setEnabled(true);
            if (letters != null) {
                letters.clear();
            }
            showLetterButtons();
        } else {
            AppUtils.showMessage(this, "Awesome! You've completed all quizzes.");
            nextButton.setEnabled(false);
            timer.cancel();
        }
    }

    private void showLetterButtons() {
        try {
            letters = splitLetters(currentWord);
            Collections.shuffle(letters);
            for (int i = 0; i < letters.size(); i++) {
                Button btn = new Button(this);
                // Ids are the shuffled positions 0..n-1; the tag holds the upper-case letter that
                // a tap appends.
                btn.setId(i);
                btn.setTag(letters.get(i).toUpperCase());
                btn.setText(letters.get(i).toUpperCase());
                btn.setTypeface(null, Typeface.BOLD);
                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(2, 2);
                buttonContainer.addView(btn, lp);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Appends this button's letter and disables the button, so each letter is
                        // used once. For "cat", tapping C, A, T gives "CAT".
                        String builtText = wordView.getText().toString() + view.getTag().toString();
                        wordView.setText(builtText);
                        view.setEnabled(false);
                        tapCount++;
                        String typed = wordView.getText().toString().trim().toLowerCase();
                        // Case and outer spaces are ignored, so "CAT" matches "cat". A wrong order
                        // just stays unmatched until reset.
                        if (typed.equalsIgnoreCase(currentWord.toLowerCase().trim())) {
                            // Cancelling stops onFinish from skipping a solved item. Reset is
                            // disabled so the solved word cannot be cleared.
                            timer.cancel();
                            nextButton.setEnabled(true);
                            nextButton.setBackgroundColor(Color.rgb(43, 172, 30));
                            resetButton.setEnabled(false);
                            answered = true;
                            score++;
                            updateScore();
                        }
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    private void clearButtons() {
        buttonContainer.removeAllViews();
    }

    /**
     * The banner starts visible and is hidden if loading fails. The separate NoClassDefFoundError
     * clause also hides it when the ads classes cannot be loaded.
     */
    private void setupAds() {
        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.adViewContainer);
            adView = new AdView(this);
            adView.setAdSize(AdSize.g);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int error) {
                    adView.setVisibility(View.GONE);
                }
            });
            adView.setVisibility(View.VISIBLE);
            container.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } catch (NoClassDefFoundError ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
    }

    public void finish_click(View view) {
        // Default back behaviour, which finishes this screen.
        super.onBackPressed();
    }

    public void goMainClick(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void next_click(View view) {
        // Old buttons must go before loadNextQuiz adds the new set. The timer restarts only while
        // an item is on screen.
        clearButtons();
        loadNextQuiz();
        if (quizIndex < quizList.size()) {
            timer.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pronunciationquiz);

        AppUtils.init();
        buttonContainer = (FlowLayout) findViewById(R.id.buttonContainer);
        wordView = (TextView) findViewById(R.id.txtWord);
        nextButton = (Button) findViewById(R.id.cmdNext);
        resetButton = (Button) findViewById(R.id.cmdReset);
        pronounceView = (TextView) findViewById(R.id.txtPronounce);
        timeView = (TextView) findViewById(R.id.txtTime);
        scoreView = (TextView) findViewById(R.id.txtScore);
        nextButton.setEnabled(false);
        nextButton.setBackgroundColor(Color.rgb(138, 144, 137));
        // Starting at -1 makes the first loadNextQuiz land on item 0.
        quizIndex = -1;
        updateScore();
        AppUtils.loadLessonStore(this);
        quizList = AppUtils.lessonStore.getQuizItems();
        // Shuffling gives a new item order each time the screen opens.
        Collections.shuffle(quizList);
        loadNextQuiz();
        // The timer is created after the first item is shown and started for it here.
        timer = new PronunciationQuizTimer(timerDuration, timerTick);
        timer.start();
        setupAds();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops ticks from writing to the views of a destroyed screen.
        timer.cancel();
        if (adView != null) {
            adView.c();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.b();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.a();
        }
    }

    /**
     * Lets the learner start the word again. The countdown keeps running, so reset does not buy
     * extra time.
     */
    public void reset_click(View view) {
        wordView.setText("");  // Empty the text view
        tapCount = 0;          // Reset the tap count
        // Re-enable All buttons
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            final View child = buttonContainer.getChildAt(i);
            if (child instanceof Button) {
                ((Button) child).setEnabled(true);
            }
        }
    }
}
