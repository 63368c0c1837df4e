/*
 * Displays one IELTS task-one item chosen by the launching intent: the Title extra fills the
 * header, and the file name taken from the ContentPath extra selects both the chart drawable and
 * two transcript assets. setClickableText flattens each transcript's markup and turns every word
 * into a WordSpan, so tapping a word opens DictionaryDialog for it with punctuation removed. Views
 * are bound in onCreate before loadContent runs, and a banner ad is added afterwards.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class IELTSTaskOneActivity extends Activity {

	private TextView subjectText;
	private TextView contentText;
	private ImageView chartImage;
	private TextView titleText;
	private AdView adView;
	
	/**
	 * Matches the key case-insensitively against "001" through "034" and returns the chart
	 * drawable with the same number, e.g. "012" gives it012. Any other key, including a
	 * differently padded one such as "12", yields 0.
	 */
	private int chartResourceFor(String index){
		return  (index.equalsIgnoreCase("001")? R.drawable.it001 : 
			(index.equalsIgnoreCase("002") ? R.drawable.it002 :
				(index.equalsIgnoreCase("003") ? R.drawable.it003 :
					(index.equalsIgnoreCase("004") ? R.drawable.it004 : 
						(index.equalsIgnoreCase("005") ? R.drawable.it005 :
							(index.equalsIgnoreCase("006") ? R.drawable.it006 :
								(index.equalsIgnoreCase("007") ? R.drawable.it007 :
									(index.equalsIgnoreCase("008") ? R.drawable.it008 :
										(index.equalsIgnoreCase("009") ? R.drawable.it009 :			
											(index.equalsIgnoreCase("010") ? R.drawable.it010 :
												(index.equalsIgnoreCase("011") ? R.drawable.it011 :
													(index.equalsIgnoreCase("012") ? R.drawable.it012 :
														(index.equalsIgnoreCase("013") ? R.drawable.it013 :
															(index.equalsIgnoreCase("014") ? R.drawable.it014 :
																(index.equalsIgnoreCase("015") ? R.drawable.it015 :
																	(index.equalsIgnoreCase("016") ? R.drawable.it016 :
																		(index.equalsIgnoreCase("017") ? R.drawable.it017 :
																			(index.equalsIgnoreCase("018") ? R.drawable.it018 :
																				(index.equalsIgnoreCase("019") ? R.drawable.it019 :
																					(index.equalsIgnoreCase("020") ? R.drawable.it020 :
																						(index.equalsIgnoreCase("021") ? R.drawable.it021 :
																							(index.equalsIgnoreCase("022") ? R.drawable.it022 :
																								(index.equalsIgnoreCase("023") ? R.drawable.it023 :
																									(index.equalsIgnoreCase("024") ? R.drawable.it024 :
																										(index.equalsIgnoreCase("025") ? R.drawable.it025 :
																											(index.equalsIgnoreCase("026") ? R.drawable.it026 :
																												(index.equalsIgnoreCase("027") ? R.drawable.it027 :
																													(index.equalsIgnoreCase("028") ? R.drawable.it028 :
																														(index.equalsIgnoreCase("029") ? R.drawable.it029 :
																															(index.equalsIgnoreCase("030") ? R.drawable.it030 :
																																(index.equalsIgnoreCase("031") ? R.drawable.it031 :
																																	(index.equalsIgnoreCase("032") ? R.drawable.it032 :
																																		(index.equalsIgnoreCase("033") ? R.drawable.it033 :
																																			(index.equalsIgnoreCase("034") ? R.drawable.it034 : 
																																				0	
																																				)
																																			)
																																		)
																																	)
																																)
																															)
																														)
																													)
																												)
																											)
																										)
																									)
																								)
																							)
																						)	
																					)
																				)	
																			)
																		)	
																	)
																)	
															)
														)		
													)
												)	
											)
										)	
									)
								)	
							)
						)	
					)
				)	
			);
	}

	/**
	 * The ContentPath file name drives three lookups, e.g. "x/005.txt" gives key "005", chart
	 * it005, and under transcripts/ieltstask1 the assets taskone005t.txt for the subject and
	 * taskone005c.txt for the content. Missing extras or a failed read throw inside the try, so
	 * views set before the failure keep their text and the rest stay as the layout made them.
	 */
	private void loadContent(){
		try{
			titleText.setText(getIntent().getExtras().getString("Title"));
			chartImage.setImageResource(chartResourceFor(extractFileName(getIntent().getExtras().getString("ContentPath"))));
			//User Clickable text
			setClickableText(AppUtils.readAssetFile(this, "transcripts/ieltstask1/taskone" + extractFileName(getIntent().getExtras().getString("ContentPath")) + "t" + ".txt"), subjectText);
			setClickableText(AppUtils.readAssetFile(this, "transcripts/ieltstask1/taskone" + extractFileName(getIntent().getExtras().getString("ContentPath")) + "c" + ".txt"), contentText);			
		}
		catch(Exception ex){

		}		
	}

	private void setClickableText(String text, TextView tv){
		try {
			// Markup is flattened first: <br> becomes a space, braces are dropped, straight
			// apostrophes turn curly and bold tags become square brackets.
			text = text.replace("<br>", " ").replace("{", "").replace("}", "").replace("'", "\u2019").replace("<b>", "[").replace("</b>", "]");
			SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
			// Splitting on single whitespace chars turns each run of two spaces into an empty
			// token, which is emitted as a line break. For example, "end.<br><br>Next" becomes
			// "end.  Next", with tokens "end.", "" and "Next", shown as "end. " then a newline
			// then "Next ".
			String words[] = text.split("\\s");
			for (int i=0; i<words.length; i++){
				SpannableString ss = new SpannableString(words[i]);
				ss.setSpan(new WordSpan(words[i]), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!words[i].equalsIgnoreCase("")){
					ssBuilder.append(ss);
					ssBuilder.append(" ");
				} else {
					ssBuilder.append("\n");
				}
			}
			tv.setText(ssBuilder);
			// LinkMovementMethod is what routes taps to the ClickableSpan objects; without it the
			// words would not respond.
			tv.setMovementMethod(LinkMovementMethod.getInstance());						
		}
		catch (Exception ex) {

		}		
	}

    /**
     * Takes the text after the last slash and drops ".txt", so a path with no slash is used whole
     * because lastIndexOf gives -1.
     */
    private String extractFileName(String fullPath){
        int pos = fullPath.lastIndexOf("/");
        return fullPath.substring(pos + 1).replace(".txt", "");
    }

	/**
	 * Wraps one raw token so a tap can look it up; the text is drawn black without underline so
	 * the words don't look like links.
	 */
	private class WordSpan extends ClickableSpan {

		private String word;

		public WordSpan(String word) {
			this.word = word;
		}

		@Override
		public void onClick(View widget) {
			// Straight and curly double quotes and the marks . , ? ! are stripped and the result
			// lower-cased, e.g. “Figure,” becomes figure. The field is overwritten, so repeat
			// clicks give the same result.
			word = word.replace("\"", "").replace(",", "").replace(".", "").replace("?", "").replace("!", "").replace("\u201c", "").replace("\u201d", "");	
			new DictionaryDialog(IELTSTaskOneActivity.this, word.toLowerCase()).show();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(Color.BLACK);
			ds.setUnderlineText(false);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ieltstaskonedetail);

		AppUtils.onActivityCreated();
		subjectText = (TextView) findViewById(R.id.txtSubject);
		contentText = (TextView) findViewById(R.id.txtContent);
		chartImage = (ImageView) findViewById(R.id.imgchart);
		titleText = (TextView) findViewById(R.id.txtTitle);

		loadContent();
		loadAdBanner();           

	}

	public void returnMain_Click(View view){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * The banner is created in loadAdBanner and stays null if that failed before construction,
	 * hence the null checks.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) adView.c();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) adView.b();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) adView.a();
	}

	/**
	 * Builds the banner in code inside adViewContainer. NoClassDefFoundError is an Error rather
	 * than an Exception, so it is caught on its own, and both paths hide a banner that was already
	 * created.
	 */
	private void loadAdBanner(){
		try{
			LinearLayout layout = (LinearLayout)findViewById(R.id.adViewContainer);
			adView = new AdView(this);
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					adView.setVisibility(View.GONE);
				}
			});
			adView.setVisibility(View.VISIBLE);
			layout.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().a();
			adView.loadAd(adRequest);
		}
		catch(NoClassDefFoundError er){
			if (adView!=null)
			{
				adView.setVisibility(View.GONE);
			}
		}
		catch(Exception ex){
			if (adView!=null)
			{
				adView.setVisibility(View.GONE);
			}
		}
	}


}
