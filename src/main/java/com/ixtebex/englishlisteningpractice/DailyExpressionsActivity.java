/*
 * Lets the user study expressions in three tabs held in a ViewFlipper: a random browser, a
 * searchable list, and a multiple-choice quiz that shows a meaning and asks for the matching
 * phrase. onCreate loads all expressions and makes one shuffled copy for browsing and another for
 * the quiz. It fills the search list, then opens either the browser or the quiz depending on the
 * ShowQuiz extra. The mode field records the current tab, and the tab handlers step the flipper
 * from it, so mode must always match the child shown. Quiz state lives in quizOrder, quizIndex,
 * the order array and the answer buttons' tags, where tag 1 marks the correct button.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;

public class DailyExpressionsActivity extends Activity  {
	/**
	 * Adapter currently bound to the search list; a new one replaces it on every refresh.
	 */
	private ExpressionAdapter adapter;
	private ViewFlipper flipper;
	private Button randomButton;
	private Button listButton;
	private Button quizButton;
	private TextView titleView;
	private TextView meaningsView;
	private TextView examplesView;
	private EditText searchBox;
	private ListView searchList;
	/**
	 * Full set in load order; filterExpressions returns this same list when the filter is blank.
	 */
	private ArrayList<Expression> allExpressions;
	/**
	 * Shuffled copy that the browser tab walks through by position; next and previous wrap around
	 * at both ends.
	 */
	private ArrayList<Expression> randomOrder;
	/**
	 * Shuffled copy asked in order by the quiz; quizIndex points into it, and it is reshuffled in
	 * place after the last question.
	 */
	private ArrayList<Expression> quizOrder;
	/**
	 * Holds the indices 0 to quizOrder.size()-1; pickOptions shuffles it to draw the wrong
	 * answers.
	 */
	private int[] order;
	private Expression currentQuiz;
	/**
	 * Starts at -1 because nextQuestion increments before reading, so the first question uses
	 * index 0.
	 */
	private int quizIndex=-1;
	private int score=0;
	private TextView quizMeaningView;
	private Button answerButton1;
	private Button answerButton2;
	private Button answerButton3;
	private Button answerButton4;
	private Button nextQuestionButton;
	private int mode=0; // 0 = Random, 1 = List, 2 = Quiz
	/**
	 * Index into randomOrder of the expression shown in the browser tab.
	 */
	private int position=0; // Position in Expression List
	/**
	 * The three wrong answers that pickOptions picks for the current question.
	 */
	private Expression optionA;
	private Expression optionB;
	private Expression optionC;
	private AdView adView;
	
	/**
	 * Linear search of randomOrder by id; returns 0 when nothing matches, so an unknown id lands
	 * on the first expression.
	 */
	private int indexOfExpression(int pId) {
		int result = 0;
		for (int i=0; i<randomOrder.size(); i++) {
			if (randomOrder.get(i).id == pId) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Case-insensitive substring match on the phrase, using the trimmed filter. For example, "
	 * Break " keeps "Lucky break" and "Break a leg". A blank filter returns allExpressions itself,
	 * not a copy.
	 */
	private ArrayList<Expression> filterExpressions(String pFilter) {
		ArrayList<Expression> result;
		if (pFilter.trim().equals("")) {
			result = allExpressions;
		}
		else {
			result = new ArrayList<Expression>();
			for (Expression e : allExpressions) {
				if (e.phrase.toLowerCase().contains(pFilter.trim().toLowerCase())) {
					result.add(e);		
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies allExpressions only on the first call, then shuffles the copy in place, so later
	 * calls reshuffle quizOrder without touching allExpressions.
	 */
	private void shuffleQuizOrder() {
		if (quizOrder == null) {
			quizOrder = (ArrayList<Expression>) allExpressions.clone();
		}
		Collections.shuffle(quizOrder);		
	}
	
	private void showExpression(Expression pExpression) {
		titleView.setText(pExpression.phrase);
		meaningsView.setText(pExpression.meaning);
		// Examples are stored as one string separated by '#', and each part becomes a bulleted
		// line. For example, "Hi#Bye" gives "•Hi", a line break, then "•Bye", once the trailing
		// newline is trimmed.
		String[] list = pExpression.examples.split("#");
		String examples = "";
		for (String s : list) {
			examples += "\u2022" + s + "\n";
		}
		examples = examples.trim();
		examplesView.setText(examples);
	}
		
	/**
	 * With pWithFilter the list shows only the matches for the search box text; otherwise it shows
	 * the full list. Any exception is swallowed.
	 */
	private void refreshSearchList(boolean pWithFilter) {
		try {
			if (pWithFilter) {
				ArrayList<Expression> data = filterExpressions(searchBox.getText().toString());
				adapter = new ExpressionAdapter(this, R.layout.row_expression, data);
				searchList.setAdapter(adapter);
			}
			else {
				adapter = new ExpressionAdapter(this, R.layout.row_expression, allExpressions);
				searchList.setAdapter(adapter);
			}
		} catch (Exception ex) {}			
	}
	
	/**
	 * Needs at least one expression; an empty randomOrder makes get(0) throw.
	 */
	private void showFirstExpression() {
		Expression exp = randomOrder.get(0);
		showRandomExpression(exp);
	}
	
	/**
	 * Called from a list tap. It switches to the browser tab showing the tapped expression and
	 * sets position to its place in randomOrder, so next and previous carry on from it. In the
	 * browser tab it does nothing. The list is the flipper child after the browser, hence
	 * showPrevious.
	 */
	private void showSelectedExpression(Expression pExpression) {
		if (mode != 0) {
			showRandomExpression(pExpression);
			if (mode == 1) {
				flipper.showPrevious();
			}
			mode = 0;
			position = indexOfExpression(pExpression.id);
		}
		
	}
	
	/**
	 * The active tab is bold and white, the others normal weight in a grey tint;
	 * showRandomExpression and highlightQuizTab apply the same scheme to their own tabs.
	 */
	private void highlightListTab() {
		randomButton.setTypeface(null, Typeface.NORMAL);
		listButton.setTypeface(null, Typeface.BOLD);
		quizButton.setTypeface(null, Typeface.NORMAL);	
		randomButton.setTextColor(Color.rgb(205, 200, 203));
		listButton.setTextColor(Color.WHITE);
		quizButton.setTextColor(Color.rgb(205, 200, 203));
	}
	
	private void showRandomExpression(Expression pExpression) {
		randomButton.setTypeface(null, Typeface.BOLD);
		listButton.setTypeface(null, Typeface.NORMAL);
		quizButton.setTypeface(null, Typeface.NORMAL);		
		randomButton.setTextColor(Color.WHITE);
		listButton.setTextColor(Color.rgb(205, 200, 203));
		quizButton.setTextColor(Color.rgb(205, 200, 203));		
		showExpression(pExpression);
	}
	
	private void highlightQuizTab() {
		randomButton.setTypeface(null, Typeface.NORMAL);
		listButton.setTypeface(null, Typeface.NORMAL);
		quizButton.setTypeface(null, Typeface.BOLD);		
		randomButton.setTextColor(Color.rgb(205, 200, 203));
		quizButton.setTextColor(Color.WHITE);	
		listButton.setTextColor(Color.rgb(205, 200, 203));
	}

    /**
     * Same banner setup as the topic list screen, but using this layout's adViewContainer; any
     * failure, including missing ad classes, just hides the banner.
     */
    private void loadAd(){
        try{
            LinearLayout layout = (LinearLayout) findViewById(R.id.adViewContainer);
            this.adView = new AdView(this);
            this.adView.setAdSize(AdSize.g);
            this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    DailyExpressionsActivity.this.adView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    DailyExpressionsActivity.this.adView.setVisibility(View.GONE);
                }
            });
            this.adView.setVisibility(View.VISIBLE);
            layout.addView(this.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            this.adView.loadAd(adRequest);
        }
        catch(NoClassDefFoundError ex){
            if(this.adView!=null){
                this.adView.setVisibility(View.GONE);
            }
        }
        catch(Exception ex){
            if(this.adView!=null){
                this.adView.setVisibility(View.GONE);
            }
        }
    }
	
	/**
	 * Fills order with 0 to n-1 for the current quizOrder size; it must run after quizOrder is set
	 * and again whenever quizOrder is rebuilt.
	 */
	private void createQuizOrder() {
		order = new int[quizOrder.size()];
		for (int i=0; i<order.length; i++) {
			order[i] = i;
		}
	}
	
	/**
	 * Advances quizIndex, resets the buttons and hides the next button, then fills in the new
	 * question. Past the end of quizOrder only the reset happens. Any exception, for example from
	 * pickOptions, is swallowed and can leave the question half set up.
	 */
	private void nextQuestion() {
		try {
			quizIndex++;
			resetAnswerBackgrounds();
			enableAnswers();
			nextQuestionButton.setVisibility(View.INVISIBLE);
			// Pick Question
			if (quizIndex < quizOrder.size()) {
				currentQuiz = quizOrder.get(quizIndex);
				pickOptions();
				quizMeaningView.setText(currentQuiz.meaning);			
				// Randomly Set correct answers
				int r = AppUtils.randomInt(1, 4);
				if (r == 1) {
					answerButton1.setText(currentQuiz.phrase);
					answerButton2.setText(optionA.phrase);
					answerButton3.setText(optionB.phrase);
					answerButton4.setText(optionC.phrase);
					answerButton1.setTag("1");
					answerButton2.setTag("0");
					answerButton3.setTag("0");
					answerButton4.setTag("0");
				}
				else if (r == 2) {
					answerButton2.setText(currentQuiz.phrase);
					answerButton1.setText(optionA.phrase);
					answerButton3.setText(optionB.phrase);
					answerButton4.setText(optionC.phrase);
					answerButton1.setTag("0");
					answerButton2.setTag("1");
					answerButton3.setTag("0");
					answerButton4.setTag("0");				
				} else if (r == 3) {
					answerButton3.setText(currentQuiz.phrase);
					answerButton2.setText(optionA.phrase);
					answerButton1.setText(optionB.phrase);
					answerButton4.setText(optionC.phrase);
					answerButton1.setTag("0");
					answerButton2.setTag("0");
					answerButton3.setTag("1");
					answerButton4.setTag("0");	
				} else if (r == 4) {
					answerButton4.setText(currentQuiz.phrase);
					answerButton2.setText(optionA.phrase);
					answerButton3.setText(optionB.phrase);
					answerButton1.setText(optionC.phrase);
					answerButton1.setTag("0");
					answerButton2.setTag("0");
					answerButton3.setTag("0");
					answerButton4.setTag("1");	
				}
			}
		} catch (Exception ex) {}
	}
	
	private void resetAnswerBackgrounds() {
		answerButton1.setBackgroundResource(R.drawable.bluebutton);
		answerButton2.setBackgroundResource(R.drawable.bluebutton);
		answerButton3.setBackgroundResource(R.drawable.bluebutton);
		answerButton4.setBackgroundResource(R.drawable.bluebutton);
	}
	
	/**
	 * Marks whichever button carries tag 1; used after a wrong pick so the user sees the right
	 * answer.
	 */
	private void highlightCorrectAnswer() {
		if (answerButton1.getTag().toString() == "1") {
			answerButton1.setBackgroundResource(R.drawable.correctbutton);
		}
		else if (answerButton2.getTag().toString() == "1") {
			answerButton2.setBackgroundResource(R.drawable.correctbutton);
		}
		else if (answerButton3.getTag().toString() == "1") {
			answerButton3.setBackgroundResource(R.drawable.correctbutton);
		}
		else if (answerButton4.getTag().toString() == "1") {
			answerButton4.setBackgroundResource(R.drawable.correctbutton);
		}		
	}
	
	private void pickOptions() {
		// Shuffles order, with quizIndex also passed to AppUtils.shuffle, then takes the first
		// three entries whose value is not quizIndex. The current question's own expression is
		// therefore never an option. For example, order 4,2,0,7 with quizIndex 2 gives the options
		// quizOrder[4], [0] and [7].
		AppUtils.shuffle(order, quizIndex);
		int k = 0;
		// Runs until three options are found; with fewer entries the index overflow aborts the question
		for (int i=0; ; i++) {
			if (order[i] != quizIndex) {
				if (k == 0) {
					optionA = quizOrder.get(order[i]);
				}
				else if (k == 1) {
					optionB = quizOrder.get(order[i]);
				}
				else if (k == 2) {
					optionC = quizOrder.get(order[i]);				
					break;
				}
				k++;
			}
		}	
	}
	
	/**
	 * Locks the answers after one pick so each question is scored once; enableAnswers reopens them
	 * for the next question.
	 */
	private void disableAnswers() {
		answerButton1.setEnabled(false);
		answerButton2.setEnabled(false);
		answerButton3.setEnabled(false);
		answerButton4.setEnabled(false);
	}
	
	private void enableAnswers() {
		answerButton1.setEnabled(true);
		answerButton2.setEnabled(true);
		answerButton3.setEnabled(true);
		answerButton4.setEnabled(true);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_dailyexpressions);
        AppUtils.setup();
		flipper = (ViewFlipper)findViewById(R.id.viewflipper);
		randomButton = (Button)findViewById(R.id.cmdRandom);
		listButton = (Button)findViewById(R.id.cmdList);
		quizButton = (Button)findViewById(R.id.cmdQuiz);
		searchBox = (EditText)findViewById(R.id.txtSearch);
		searchList = (ListView)findViewById(R.id.lstSearchList);
		titleView = (TextView)findViewById(R.id.txtTitle);
		meaningsView = (TextView)findViewById(R.id.txtMeanings);
		examplesView = (TextView)findViewById(R.id.txtExamples);
		quizMeaningView = (TextView)findViewById(R.id.txtQuizMeaning);
		answerButton1 = (Button)findViewById(R.id.cmdAnswer1);
		answerButton2 = (Button)findViewById(R.id.cmdAnswer2);
		answerButton3 = (Button)findViewById(R.id.cmdAnswer3);
		answerButton4 = (Button)findViewById(R.id.cmdAnswer4);
		nextQuestionButton = (Button)findViewById(R.id.cmdNextQuestion);
		allExpressions = AppUtils.loadExpressions(this);
		// ArrayList.clone is shallow, so both shuffled orders share the same Expression objects
		// with allExpressions.
		randomOrder = (ArrayList<Expression>) allExpressions.clone();
		Collections.shuffle(randomOrder);
		// quizOrder is still null here, so this first call creates it and shuffles it.
		shuffleQuizOrder();
		refreshSearchList(false);
		
		// Listeners
		searchBox.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				refreshSearchList(true);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}        	
	    });	
		
		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Expression e = (Expression) searchList.getItemAtPosition(position);
				showSelectedExpression(e);	
				adapter.notifyDataSetChanged();
			}
	    });	
		
		// Display
		if (getIntent().getExtras().getInt("ShowQuiz") == 1) {
			cmdQuiz_click(null);
		}
		else {
			showFirstExpression();
		}
		// The first question is prepared on both paths, after order exists, so the quiz is ready
		// whenever its tab is opened.
		createQuizOrder();
		nextQuestion();

        loadAd();
	}

    @Override
    public void onDestroy() {
        if( adView!=null ){
            adView.c();
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        if( adView!=null ){
            adView.b();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if( adView!=null ){
            adView.a();
        }
    }
	
	/**
	 * Coming back to the browser always restarts at the first shuffled expression, not the last
	 * one viewed.
	 */
	public void cmdRandom_click(View v) {
		if (mode != 0) {
			Expression exp = randomOrder.get(0);
			showRandomExpression(exp);
			position = 0;
			if (mode == 1) {
				flipper.showPrevious();
			} else if (mode == 2){
				flipper.showNext();
			}
			mode = 0;
		}
	}
	
	/**
	 * Shows expression list
	 */
	public void cmdList_click(View v) {
		// Steps one child forward from the browser or one back from the quiz, which keeps mode in
		// step with the flipper.
		if (mode != 1) {
			highlightListTab();
			if (mode == 0) {
				flipper.showNext();
			}
			if (mode == 2) {
				flipper.showPrevious();
			}
			mode = 1;
		}
	}
	
	public void cmdQuiz_click(View v) {
		if (mode != 2) {
			highlightQuizTab();
			if (mode == 0) {
				flipper.showPrevious();
			}
			if (mode == 1) {
				flipper.showNext();
			}
			mode = 2;
		}
	}
	
	/**
	 * Wraps at the end: with 10 expressions, position 9 becomes 0.
	 */
	public void next_click(View v) {
		if (position < randomOrder.size()-1) {
			position++;
		}
		else {
			position = 0;
		}
		showExpression(randomOrder.get(position));
	}
	
	/**
	 * Wraps the other way: position 0 becomes size minus 1.
	 */
	public void previous_click(View v) {
		if (position > 0) {
			position--;
		}
		else {
			position = randomOrder.size()-1;
		}
		showExpression(randomOrder.get(position));
	}
	
	public void clear_click(View v) {
		// Clearing the text fires the watcher, which refreshes with an empty filter; the explicit
		// refresh below also shows the full list.
		searchBox.setText("");
		refreshSearchList(false);
	}
	
	public void imgBack_click(View v) {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	}
	
	public void answer_click(View v) {
		// A correct pick raises score and shows the correctbutton background; a wrong pick shows
		// wrongbutton and reveals the correct button.
		if (v.getTag().toString() == "1") {
			// Correct
			score++;
			((Button)v).setBackgroundResource(R.drawable.correctbutton);
		}
		else {
			// Incorrect
			((Button)v).setBackgroundResource(R.drawable.wrongbutton);	
			highlightCorrectAnswer();
		}
		disableAnswers();
		// After the last question, quizIndex goes back to -1 and quizOrder is reshuffled with a
		// fresh order array, so the next-question tap starts a new round at index 0.
		if (quizIndex >= quizOrder.size()-1) {
			quizIndex = -1;
			order = null;
			shuffleQuizOrder();
			createQuizOrder();
			nextQuestionButton.setVisibility(View.VISIBLE);
		}
		else {
			nextQuestionButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void nextquestion_click(View v) {
		nextQuestion();
	}
	
	/**
	 * Shows only each expression's phrase and reuses the recycled row view when one is passed in.
	 */
	private class ExpressionAdapter extends ArrayAdapter<Expression> {

		private ArrayList<Expression> expressions;

		public ExpressionAdapter(Context context, int textViewResourceId, ArrayList<Expression> pExpressions) {
			super(context, textViewResourceId, pExpressions);
			this.expressions = pExpressions;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			View view = v;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.row_expression, null);
			}
			Expression e = expressions.get(position);
			if (e != null) {
				((TextView)view.findViewById(R.id.toptext)).setText(e.phrase);
			}
			return view;
		}
	}	
}
