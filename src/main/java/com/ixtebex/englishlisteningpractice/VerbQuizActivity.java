/*
 * Runs a four-choice quiz over irregular verbs: onCreate loads the verb list, shuffles it, builds
 * an index array and shows the first question, whose meaning is displayed while the matching word
 * and three other verbs fill the buttons in a random arrangement. Each answer button's tag marks
 * it correct ("1") or not ("0"), and answer_click reads that tag to score, color and lock the
 * buttons until the next-question click. questions, order and questionIndex are shared state:
 * after the last question the list is reshuffled and the index restarts, while the score keeps
 * growing. A banner ad is set up last and is passed the activity's pause, resume and destroy
 * calls.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;

public class VerbQuizActivity extends Activity {

	private TextView meaningsText;
    private TextView scoreText;
    private TextView quizMeaningText;
    private Button answer1Button;
    private Button answer2Button;
    private Button answer3Button;
    private Button answer4Button;
    private Button nextButton;

	    
	/**
	 * Not cleared when a round ends, so it counts correct answers across all rounds.
	 */
	private int score = 0;
	
	private IrregularVerb currentQuestion;
	private IrregularVerb distractor1;
	private IrregularVerb distractor2;
	private IrregularVerb distractor3;
	private ArrayList<IrregularVerb> questions;
	/**
	 * Holds positions into questions; it is rebuilt as 0..n-1 each time the list is reshuffled so
	 * the positions stay in step with the list.
	 */
	private int[] order;
	private int initialIndex = 0;
	/**
	 * Starts at -1 so the first increment in showNextQuestion lands on 0.
	 */
	private int questionIndex = -1;
	
	private AdView adView;
	
	private void shuffleQuestions() {
		Collections.shuffle(questions);
	}
	
	private void setupAdView() {
		try {
			LinearLayout adContainer = (LinearLayout)this.findViewById(R.id.adViewContainer);
			adView = new AdView(this);
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			// Shows the banner once an ad loads and hides it if loading fails.
			adView.setAdListener(new AdListener() {			
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAdFailedToLoad(int code) {
					adView.setVisibility(View.GONE);				
				}
			});
			adView.setVisibility(View.VISIBLE);
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		catch (java.lang.NoClassDefFoundError x) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
		catch (Exception f) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}
	
	private void resetOrder() {
		// For five verbs this yields {0,1,2,3,4}.
		order = new int[questions.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}
	
	private void showNextQuestion() {
		try {
		questionIndex += 1;
		// Clears the colors and locks left by the previous answer before the new one is shown.
		resetButtonColors();
		enableAnswers();
		nextButton.setVisibility(View.INVISIBLE);
		// Past the end nothing is refilled; answer_click normally resets questionIndex to -1
		// before this point is reached.
		if (questionIndex < this.questions.size()) {
			currentQuestion = this.questions.get(questionIndex);
			pickDistractors();
			
			quizMeaningText.setText(Html.fromHtml(currentQuestion.meaning));
			// Only the values 1 to 4 are handled; for 3 the verb goes on button 3 and distractor2
			// moves to button 1 to fill its place.
			int answerIndex = AppUtils.randomInt(1, 4);
			if (answerIndex==1) {
				answer1Button.setText(currentQuestion.word);
				answer2Button.setText(distractor1.word);
				answer3Button.setText(distractor2.word);
				answer4Button.setText(distractor3.word);
				answer1Button.setTag("1");
				answer2Button.setTag("0");
				answer3Button.setTag("0");
				answer4Button.setTag("0");
			} else if (answerIndex==2) {
				answer2Button.setText(currentQuestion.word);
				answer1Button.setText(distractor1.word);
				answer3Button.setText(distractor2.word);
				answer4Button.setText(distractor3.word);
				answer1Button.setTag("0");
				answer2Button.setTag("1");
				answer3Button.setTag("0");
				answer4Button.setTag("0");
			} else if (answerIndex==3) {
				answer3Button.setText(currentQuestion.word);
				answer2Button.setText(distractor1.word);
				answer1Button.setText(distractor2.word);
				answer4Button.setText(distractor3.word);
				answer1Button.setTag("0");
				answer2Button.setTag("0");
				answer3Button.setTag("1");
				answer4Button.setTag("0");
			} else if (answerIndex==4) {
				answer4Button.setText(currentQuestion.word);
				answer2Button.setText(distractor1.word);
				answer3Button.setText(distractor2.word);
				answer1Button.setText(distractor3.word);
				answer1Button.setTag("0");
				answer2Button.setTag("0");
				answer3Button.setTag("0");
				answer4Button.setTag("1");
			}			
		}
		}
		catch (Exception e){			
		}
	}
	
    private void resetButtonColors() {
    	answer1Button.setBackgroundResource(R.drawable.bluebutton);
    	answer2Button.setBackgroundResource(R.drawable.bluebutton);
    	answer3Button.setBackgroundResource(R.drawable.bluebutton);
    	answer4Button.setBackgroundResource(R.drawable.bluebutton);
    }
    private void highlightCorrectAnswer() {
    	// The single "1" tag set in showNextQuestion marks the right button; the first match wins.
    	if (answer1Button.getTag().toString() == "1") {
    		answer1Button.setBackgroundResource(R.drawable.correctbutton);
    	} else if (answer2Button.getTag().toString() == "1") {
    		answer2Button.setBackgroundResource(R.drawable.correctbutton);
    	} else if (answer3Button.getTag().toString() == "1") {
    		answer3Button.setBackgroundResource(R.drawable.correctbutton);
    	} else if (answer4Button.getTag().toString() == "1") {
    		answer4Button.setBackgroundResource(R.drawable.correctbutton);
    	}
    }
    	
	/* 
	 * Picks three distractors, skipping the current question,
	 * in the order given by the order array
	 * */
	private void pickDistractors() {
		AppUtils.shuffleArray(order, questionIndex);
		int i = 0;
		int p = 0; //pointer
		while (true) {
			// Since order holds positions into questions, skipping questionIndex leaves out the
			// current verb; with order {2,0,3,1,4} and questionIndex 0 the distractors are
			// positions 2, 3 and 1. At least four verbs are needed, otherwise i runs past the end
			// of order.
			if (order[i] != questionIndex) {
				if (p == 0) {
					distractor1 = questions.get(order[i]);
				} else if (p == 1) {
					distractor2 = questions.get(order[i]);
				} else if (p == 2) {
					distractor3 = questions.get(order[i]);
					break;
				}
				p++;
			}
			i++;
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
	
	public void answer_click(View view) {
		// A "1" tag adds a point; otherwise the chosen button turns red and the right one is
		// highlighted.
		if (view.getTag().toString() == "1") {
			score += 1;
			scoreText.setText(Html.fromHtml("<b>Score <font color='Yellow'>" + score + "</font></b>"));
			((Button)view).setBackgroundResource(R.drawable.correctbutton);
		} else {
			((Button)view).setBackgroundResource(R.drawable.wrongbutton);
			highlightCorrectAnswer();
		}
		// Locks the buttons so only one answer counts per question until showNextQuestion enables
		// them again.
		disableAnswers();
		// After the last question the round restarts: index back to -1, list reshuffled and order
		// rebuilt to match it.
		if (questionIndex >= questions.size() -1) {
			questionIndex = -1;
			order = null;
			shuffleQuestions();
			resetOrder();
			nextButton.setVisibility(View.VISIBLE);
		} else 
            nextButton.setVisibility(View.VISIBLE);
	}
	
	public void imgBack_click(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	public void nextquestion_click(View v) {
		showNextQuestion();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_verbquiz);
		
		// AppUtils.init must run before AppUtils.database is read on the next lines.
		AppUtils.reset();
		
		meaningsText = (TextView) findViewById(R.id.txtMeanings);
        scoreText = (TextView) findViewById(R.id.txtScore);
        quizMeaningText = (TextView) findViewById(R.id.txtQuizMeaning);
        answer1Button = (Button) findViewById(R.id.cmdAnswer1);
        answer2Button = (Button) findViewById(R.id.cmdAnswer2);
        answer3Button = (Button) findViewById(R.id.cmdAnswer3);
        answer4Button = (Button) findViewById(R.id.cmdAnswer4);
        nextButton = (Button) findViewById(R.id.cmdNextQuestion);

        AppUtils.init(this);
		questions = AppUtils.database.getVerbs();
		
		//initialize the game
		Collections.shuffle(questions);
		shuffleQuestions();
		resetOrder();
		showNextQuestion();	
		setupAdView();
	}

     
	@Override
	   public void onDestroy() {
	      // adView stays null if setupAdView failed before creating it.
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
