/*
 * Runs a timed multiple-choice quiz of sentence-completion questions read from a bundled text
 * file. loadQuestions parses and shuffles the questions. showNextQuestion shows one question and
 * tags the correct answer's button "1" and the others "0", and answer_Click grades a tap by that
 * tag. Each question has a 16-second countdown; on timeout updateNavigation locks the answers and
 * enables the next button. currentIndex, correctCount and the answered flag are shared by these
 * steps. The finish dialog reports correctCount against the number of loaded questions.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class QuizForm extends Activity {
    private ArrayList<QuizQuestion> quizzes;
    private boolean ready;
    private TextView questionView;
    private Button answer1Button;
    private Button answer2Button;
    private Button answer3Button;
    private Button answer4Button;
    private TextView headerView;
    private TextView infoView;
    private QuizQuestion currentQuiz;
    private Button nextButton;
    private int currentIndex;
    private int correctCount;
    private TextView scoreView;
    private AdView adView;
    private TextView timeView;
    private boolean answered = false;
    /**
     * 16,000 ms per question, with the time display refreshed every 100 ms.
     */
    private int timerDuration = 16000;
    private int timerTick = 100;
    private QuizFormTimer timer;

    private class QuizFormTimer extends CountDownTimer {
        public QuizFormTimer(long totalMillis, long interval) {
            super(totalMillis, interval);
        }

        @Override
        public void onFinish() {
            timeView.setText(Html.fromHtml("<b><font color='#ffffff'>Time </font><font color='Yellow'>" + String.valueOf(0) + "</font></b>"));
            if (!answered) {
                cancel();
                updateNavigation();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timeView.setText(Html.fromHtml("<b><font color='#ffffff'>Time </font><font color='Yellow'>" + String.valueOf(millisUntilFinished / 1000) + "</font></b>"));
        }
    }

    /**
     * Each non-blank line is "id|question|a^b^c^d". A trailing "*" marks the correct answer, and a
     * fourth answer of "_" hides the fourth button, e.g. "7|She ___ here.|live^lives*^living^_".
     */
    private void loadQuestions() {
        try {
            quizzes = new ArrayList<>();
            BufferedReader reader = null;
            try {
                AssetManager am = getAssets();
                InputStream is = am.open("quizzes/sentencecompletion.txt");
                reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                while (line != null) {
                    if (line.trim().length() > 0) {
                        // A line with fewer than three fields or four answers, or a non-numeric
                        // id, throws. The outer catch then shows the error message, and the
                        // questions read so far stay unshuffled.
                        String[] parts = line.split("\\|");
                        String question = parts[1].trim();
                        String[] answers = parts[2].trim().split("\\^");
                        quizzes.add(new QuizQuestion(Integer.parseInt(parts[0]), question, answers[0].trim(), answers[1].trim(), answers[2].trim(), answers[3].trim()));
                    }
                    line = reader.readLine();
                }
            } catch (IOException ex) {
            } finally {
                // Closing in finally releases the asset stream even when reading fails.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                    }
                }
            }
            // Shuffling gives a new question order each time the screen opens.
            Collections.shuffle(quizzes);
        } catch (Exception ex) {
            AppUtils.showMessage(this, "Error. Go back and open again.");
        }
    }

    private void updateScore() {
        scoreView.setText(Html.fromHtml("<b><font color='#ffffff'>Score </font><font color='Yellow'>" + String.valueOf(correctCount) + "</font></b>"));
    }

    /**
     * Runs on timeout. It locks the answers; on the last question it shows a completion message
     * and leaves the next button disabled.
     */
    private void updateNavigation() {
        nextButton.setEnabled(true);
        disableAnswers();
        if (currentIndex >= quizzes.size() - 1) {
            AppUtils.showMessage(this, "You've completed all quizzes.");
            nextButton.setEnabled(false);
        }
    }

    private void showNextQuestion() {
        try {
            answered = false;
            // From -1 the first call shows question 0. Past the end, only the colour reset and
            // re-enabled buttons take effect.
            currentIndex++;
            resetAnswerColors();
            enableAnswers();
            if (currentIndex < quizzes.size()) {
                currentQuiz = quizzes.get(currentIndex);
                questionView.setText(Html.fromHtml(currentQuiz.question));
                // The star is removed from the shown text but still read below to place the "1"
                // tag.
                answer1Button.setText(currentQuiz.answer1.replace("*", ""));
                answer2Button.setText(currentQuiz.answer2.replace("*", ""));
                answer3Button.setText(currentQuiz.answer3.replace("*", ""));
                answer4Button.setText(currentQuiz.answer4.replace("*", ""));
                answer1Button.setTag("0");
                answer2Button.setTag("0");
                answer3Button.setTag("0");
                answer4Button.setTag("0");
                // Only the first starred answer gets "1". With no star, every button keeps "0" and
                // no tap counts as correct.
                if (currentQuiz.answer1.endsWith("*")) {
                    answer1Button.setTag("1");
                } else if (currentQuiz.answer2.endsWith("*")) {
                    answer2Button.setTag("1");
                } else if (currentQuiz.answer3.endsWith("*")) {
                    answer3Button.setTag("1");
                } else if (currentQuiz.answer4.endsWith("*")) {
                    answer4Button.setTag("1");
                }
                // "_" marks a question with only three answers
                if (currentQuiz.answer4.equalsIgnoreCase("_")) {
                    answer4Button.setVisibility(View.GONE);
                } else {
                    answer4Button.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
    }

    private void resetAnswerColors() {
        answer1Button.setTextColor(Color.BLACK);
        answer2Button.setTextColor(Color.BLACK);
        answer3Button.setTextColor(Color.BLACK);
        answer4Button.setTextColor(Color.BLACK);
    }

    /**
     * After a wrong tap, finds the button tagged "1" and colours it green.
     */
    private void highlightCorrect() {
        if (answer1Button.getTag().toString() == "1") {
            answer1Button.setTextColor(Color.rgb(18, 140, 12));
        } else if (answer2Button.getTag().toString() == "1") {
            answer2Button.setTextColor(Color.rgb(18, 140, 12));
        } else if (answer3Button.getTag().toString() == "1") {
            answer3Button.setTextColor(Color.rgb(18, 140, 12));
        } else if (answer4Button.getTag().toString() == "1") {
            answer4Button.setTextColor(Color.rgb(18, 140, 12));
        }
    }

    private void disableAnswers() {
        answer1Button.setEnabled(false);
        answer2Button.setEnabled(false);
        answer3Button.setEnabled(false);
        answer4Button.setEnabled(false);
    }

    private void enableAnswers() {
        answer1Button.setEnabled(true);
        answer2Button.setEnabled(true);
        answer3Button.setEnabled(true);
        answer4Button.setEnabled(true);
    }

    private void setupAds() {
        try {
            LinearLayout container = (LinearLayout) findViewById(R.id.adViewContainerMain);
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

    /**
     * Any tap stops the countdown and locks all four answers. A correct tap scores and turns
     * green; a wrong one turns red while the correct button turns green.
     */
    public void answer_Click(View view) {
        timer.cancel();
        nextButton.setEnabled(true);
        if (view.getTag().toString() == "1") {
            correctCount++;
            ((Button) view).setTextColor(Color.rgb(18, 140, 12));
            updateScore();
            // Set only on a correct tap; after a wrong tap the cancelled timer does not reach
            // onFinish either.
            answered = true;
        } else {
            ((Button) view).setTextColor(Color.RED);
            highlightCorrect();
        }
        disableAnswers();
        // On the last question a completion message is shown instead of enabling next.
        if (currentIndex >= quizzes.size() - 1) {
            AppUtils.showMessage(this, "You've completed all quizzes.");
            nextButton.setEnabled(false);
        }
    }

    public void finish_Click(View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(QuizForm.this, GameSelectActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Shows the score over the loaded question count, e.g. "Your score: 7 / 20". Yes opens the
        // game selection screen; No closes the dialog.
        builder.setMessage("Your score: " + String.valueOf(correctCount) + " / " + (quizzes.size()) + "\n\nEnd this test?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
    }

    public void goMainClick(View view) {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void next_Click(View view) {
        // Shows the next question and restarts the countdown from the full 16 seconds. The next
        // button is disabled again until an answer or a timeout.
        if (ready) {
            showNextQuestion();
            timer.start();
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the confirmation dialog. The view argument is not read there, so null
        // is passed.
        finish_Click(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quizform);
        AppUtils.init();
        questionView = (TextView) findViewById(R.id.txtQuiz);
        headerView = (TextView) findViewById(R.id.txtHeader);
        answer1Button = (Button) findViewById(R.id.cmdAnswer1);
        answer2Button = (Button) findViewById(R.id.cmdAnswer2);
        answer3Button = (Button) findViewById(R.id.cmdAnswer3);
        answer4Button = (Button) findViewById(R.id.cmdAnswer4);
        infoView = (TextView) findViewById(R.id.txtInfo);
        nextButton = (Button) findViewById(R.id.cmdFinish);
        scoreView = (TextView) findViewById(R.id.txtScore);
        timeView = (TextView) findViewById(R.id.txtTime);
        // With -1 and 0, the first showNextQuestion shows question 0 and the score reads 0.
        currentIndex = -1;
        correctCount = 0;
        updateScore();
        ready = true;
        infoView.setVisibility(View.GONE);
        loadQuestions();
        showNextQuestion();
        // The timer is created after the first question is on screen and started here for it.
        timer = new QuizFormTimer(timerDuration, timerTick);
        timer.start();
        nextButton.setEnabled(false);
        setupAds();
    }

    @Override
    public void onDestroy() {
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
}
