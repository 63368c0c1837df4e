/*
 * Shows one lesson, chosen by the LessonID intent extra: its transcript, its audio with play,
 * pause and a seek bar, a list of bookmarked words, a voice recorder for the learner, and buttons
 * to favorite and share. Audio can come from a local file in the external files db folder, from a
 * network stream prepared in the background, or from a download. A download is done either by an
 * AsyncTask byte copy or by the system DownloadManager, whose completion broadcast makes the
 * activity point the player at the saved file. The methods share mediaPlayer and its flags
 * isPaused, audioPrepared and localSourceSet, as well as audioUrl and audioFileName. loadLesson
 * must set audioUrl and audioFileName before any path or download code runs. While playback runs,
 * a Runnable copies the player position to the seek bar every 100 ms until onStop removes it.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import app.chat.AppSettings;
import app.chat.Lesson;
import app.chat.Tag;
import app.chat.ToggleListener;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

/**
 * Most database reads and writes here are keyed by the LessonID extra of the launching intent, and
 * the recording file is named after it too.
 */
public class ViewDetail extends Activity {
	
	/**
	 * Copies the audio at the given URL into the external files db folder on a background thread
	 * and reports percent, bytes so far and total length. On success it prepares the player from
	 * that file and starts it.
	 */
	class AudioDownloadTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Controls are disabled so the user cannot seek, start a second copy or play a
			// half-written file. reset puts the player back in the idle state so a data source can
			// be set on it later.
			seekBar.setEnabled(false);
			downloadButton.setEnabled(false);
			mediaPlayer.reset();
			playButton.setEnabled(false);
			Toast.makeText(getApplicationContext(), "Please wait for downloading audio file...", Toast.LENGTH_LONG).show();
		}
		@Override
		protected String doInBackground(String... aurl) {
			
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(aurl[0]);

				// This connection is opened only to read the content length; the bytes themselves
				// come through a second stream from url.openStream().
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// this will be useful so that you can show a tipical 0-100% progress bar
				int lenghtOfFile = conexion.getContentLength();
				// download the file
				input = new BufferedInputStream(url.openStream(),
						8192);
				
				// This is the same name getAudioPath builds on, so the delete in the catch block
				// targets the file being written here.
				audioFileName = AppSettings.INSTANCE.getFileNameFromUrl(aurl[0]);
				
				if (saveToFile)
					output = new FileOutputStream(getExternalFilesDir(null).toString() + "/"+ AppSettings.INSTANCE.getDbFolder() +"/"+audioFileName);

				byte data[] = new byte[1024];

				// total is the count of bytes read so far and is a long, so total * 100 cannot
				// overflow for any realistic file size.
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// With a length of 2,000,000 and 500,000 bytes read, the percent is 500000 *
					// 100 / 2000000 = 25. When the server sends no length, getContentLength
					// returns -1 and the first value becomes total * 100.
					if (lenghtOfFile > 0)
						publishProgress("" + (int) (total * 100 / lenghtOfFile),"" + total, "" + lenghtOfFile);
					else
						publishProgress("" + (int) (total * 100), "" + total, "" + lenghtOfFile);
					output.write(data, 0, count);
				}
				// flushing output
				output.flush();
				output.close();
				input.close();
				return null;
			} catch (Exception e) {
				// Both streams are closed without throwing. The partly written file is deleted
				// only if the output stream was opened. cancel(false) makes AsyncTask call
				// onCancelled instead of onPostExecute after this method returns.
				closeQuietly(input);
				closeQuietly(output);
				if (output != null)
					new File(getAudioPath()).delete();
				cancel(false);
			}
			return null;

		}
		

		/**
		 * Runs on the UI thread with the three strings from publishProgress. For example, "25",
		 * "500000" and "2000000" set the bar to 25 and its text to "500000 / 2000000".
		 */
		protected void onProgressUpdate(String... progress) {
            progressBar.setProgress(Integer.parseInt(progress[0]));
		    progressBar.setText(progress[1] + " / " + progress[2]);
		}
		@Override
		protected void onPostExecute(String result) {
			// The player is rebuilt by resetMediaPlayer, which releases the old one and makes a
			// fresh looping player. The fresh player is then pointed at the saved file, prepared
			// synchronously and started with isPaused set to false, so the play button shows the
			// pause icon.
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			downloadButton.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Audio Downloaded", Toast.LENGTH_LONG).show();
			try{				
				if (mediaPlayer!=null)
				{
					resetMediaPlayer();
					if (saveToFile)
					{
						mediaPlayer.setDataSource(getExternalFilesDir(null).toString() + "/"+ AppSettings.INSTANCE.getDbFolder() +"/"+audioFileName);
					}
					mediaPlayer.prepare();
					isPaused = false;
					playAudio();
				}
				else
				{
					// resetMediaPlayer does nothing when the player is null, so ensurePlayerSetup
					// must create one first.
					ensurePlayerSetup();
					resetMediaPlayer();
					if (saveToFile)
					{
						mediaPlayer.setDataSource(getExternalFilesDir(null).toString() + "/"+ AppSettings.INSTANCE.getDbFolder() +"/"+audioFileName);
					}
					mediaPlayer.prepare();
					isPaused = false;
					playAudio();
				}
			}catch( IllegalArgumentException e ){ downloadButton.setEnabled(true);
			}catch( SecurityException e ){  downloadButton.setEnabled(true);
			}catch( IllegalStateException e ){ downloadButton.setEnabled(true);
			}catch( IOException e ){  
				downloadButton.setEnabled(true);
				Toast.makeText(getApplicationContext(), "Audio Download Error! Please try again.", Toast.LENGTH_LONG).show();
			}
				
			
		}
		@Override
		protected void onCancelled()
		{
			// Reached when doInBackground failed and called cancel(false); this lets the user
			// start the copy again.
			downloadButton.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Audio Download Error! Please try again.", Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Sets the stream URL as the data source and prepares it on a background thread while the
	 * cancelable loading dialog is shown. On success it marks the audio prepared and starts
	 * playback; on failure or user cancel it leaves a fresh, unprepared player.
	 */
	class AudioPrepareTask extends AsyncTask<String, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}
		
		@Override
		protected String doInBackground(String... audioUrl) {
			try {
				// The check lets the blocking prepare be skipped when the dialog was canceled
				// before the task reached this point.
				if (!isCancelled()){
					mediaPlayer.setDataSource(audioUrl[0]);
					mediaPlayer.prepare();
				}
			} catch (Exception e) {
				loadingDialog.dismiss();
				recreatePlayer();
				cancel(false);
			}
			return null;
		}
		
		protected void onProgressUpdate(String... progress) {
		}
		@Override
		protected void onPostExecute(String result) {
			loadingDialog.dismiss();
			// Once this is true, startPlayback plays directly instead of preparing the stream
			// again.
			audioPrepared = true;
			playAudio();			
		}
		
		@Override
		protected void onCancelled(){
			loadingDialog.dismiss();
			audioPrepared = false;
			// playClick flips isPaused before it starts playback, so flipping it back here makes
			// the next tap act as play again.
			isPaused = !isPaused;
			recreatePlayer();
		}
		
		
	}
	
	
	/**
	 * Being static, this holds the URL of the lesson most recently loaded by any instance of this
	 * activity; loadLesson sets it.
	 */
	private static String audioUrl = "";
	/**
	 * When true, the transcript has a black background with white word links; the value is read
	 * from and saved to AppSettings.
	 */
	private boolean darkTheme;
	private ImageButton favoriteButton, getAudioButton, playButton, downloadButton, changeTextStyleButton, switchStyleButton;
	private TextView contentText, startRecordingText, playRecordingText, stopPlayRecordingText ;
	private String audioFileName;

	// Media Player

	private MediaPlayer mediaPlayer;
	private TextProgressBar progressBar;
	private Chronometer recordChronometer;
	private SeekBar seekBar;
	/**
	 * Both are in milliseconds as returned by MediaPlayer, and the seek bar uses the same units
	 * for its max and progress.
	 */
	private double currentPosition = 0;
	private double duration = 0;
	/**
	 * 0 means the seek listener has not yet been installed; playAudio installs it once and then
	 * increments this.
	 */
	private int seekSetup = 0;
	private Handler handler = new Handler();
	/**
	 * Starts true; playClick toggles it before acting, so the first tap plays.
	 */
	private boolean isPaused = true;
	/**
	 * Used only on the streaming path, to prepare the stream once per player.
	 */
	private boolean audioPrepared = false;
	// set once the downloaded local file has been given to the player
	private boolean localSourceSet = false;
	private DownloadManager downloadManager;
	/**
	 * The id returned by enqueue; the receiver queries only this download.
	 */
	private long downloadId;
	private DownloadReceiver downloadReceiver;

	// Record
	private MediaRecorder recorder = null;
	private MediaPlayer recordPlayer = null;
	/**
	 * hasRecording means a finished recording file for this lesson is known; isRecordPlaying means
	 * recordPlayer is currently playing rather than paused or absent.
	 */
	private boolean hasRecording, isRecordPlaying;

	// Setting
	private boolean saveToFile;
	private ProgressDialog loadingDialog;

	private AdView adView;
	/**
	 * Kept so that the loading dialog's cancel listener can cancel the running preparation.
	 */
	private AsyncTask<String, String, String> prepareTask;
	
	/**
	 * switchStyleClick toggles this alongside the view flipper, to pick the switch button's icon.
	 */
	private boolean showWordList = true;
	private ViewFlipper viewFlipper;
	private Lesson lesson;

	private ArrayList<Tag> words;
	private ListView wordList;
	private com.ixtebex.englishlisteningpractice.ViewDetail.WordAdapter wordAdapter;
	
	private String stripMarkup(String s)
	{
		return s.replace("@x@", "\"")
				.replace("{", "")
				.replace("}", "");
	}
	
	/**
	 * Skips null and ignores IOException, so cleanup inside a catch block cannot throw a second
	 * exception.
	 */
	private void closeQuietly(Closeable c)
	{
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Starts a system DownloadManager download of the lesson audio into the db folder, unless a
	 * pending, running or paused download already has the same file name (compared without regard
	 * to case). The result is delivered later to DownloadReceiver.
	 */
	private void downloadAudio()
	{
		try{
			if (!AppSettings.INSTANCE.isNetworkConnected(this))
			{
				AppSettings.INSTANCE.showErrorAlert(this, "Network unavailable!");
			}
			else{
				// look for a pending, running or paused download of the same file
				DownloadManager.Query q = new DownloadManager.Query();
				// OR-ing the status flags makes one query return downloads in any of the three
				// states.
				q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
						| DownloadManager.STATUS_PAUSED);
				Cursor cur = downloadManager.query(q);
				int colIdx = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
				cur.moveToFirst();
				boolean existed = false;
				while(!cur.isAfterLast())
				{
					// Once a match is found, existed stays true; the loop still walks every
					// remaining row before the cursor is closed.
					if (existed || audioFileName.equalsIgnoreCase(AppSettings.INSTANCE.getFileNameFromUrl(cur.getString(colIdx))))
					{
						existed = true;
					}
					cur.moveToNext();
				}
				cur.close();
				
				if (!existed)
				{
					// The buttons stay disabled until showDownloadStatus, run from the receiver,
					// re-enables them.
					getAudioButton.setImageResource(R.drawable.downaudiogray);
					getAudioButton.setEnabled(false);
					playButton.setEnabled(false);
					
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioUrl));
					// The download may use Wi-Fi or mobile data, but not roaming.
					request.setAllowedNetworkTypes(
							DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
					request.setAllowedOverRoaming(false);
					request.setTitle("English Listening & Speaking");
					request.setDescription("Downloading lesson");
					// This writes into the same db folder and file name that getAudioPath reads,
					// so a finished download is found as the local file.
					request.setDestinationInExternalFilesDir(this, "/"+AppSettings.INSTANCE.getDbFolder(), audioFileName);
					downloadId = downloadManager.enqueue(request);
				}
				else{
					AppSettings.INSTANCE.showErrorAlert(this, "The data is being downloaded.");
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception while querying or enqueuing shows a generic error alert, and nothing
			// is enqueued.
			AppSettings.INSTANCE.showErrorAlert(this, "Error. Please download again.");
		}
	}
	
	/**
	 * Reads the status and reason columns of one DownloadManager row and shows them as a toast.
	 * After a successful download it stops current playback, recreates the player and prepares it
	 * on the saved file, so the next play uses local audio.
	 */
	private void showDownloadStatus(Cursor c)
    {
		// get the status of the download
        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = c.getInt(columnIndex);
        int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = c.getInt(columnReason);

        // get the status string and the reason string output fields
        String statusString = "";
        String reasonString = "";

        // translate the status code into a string message
        switch(status)
        {
            // Only FAILED and PAUSED carry a reason code; the other statuses leave reasonString
            // empty.
            case DownloadManager.STATUS_FAILED :
                statusString = "FAILED";
                switch(reason)
                {
                    case DownloadManager.ERROR_CANNOT_RESUME :
                        reasonString = "ERROR_CANNOT_RESUME";
                        break;

                   case DownloadManager.ERROR_DEVICE_NOT_FOUND :
                        reasonString = "ERROR_DEVICE_NOT_FOUND";
                        break;

                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS :
                        reasonString = "ERROR_FILE_ALREADY_EXISTS";
                        break;

                    case DownloadManager.ERROR_FILE_ERROR :
                        reasonString = "ERROR_FILE_ERROR";
                        break;

                    case DownloadManager.ERROR_HTTP_DATA_ERROR :
                        reasonString = "ERROR_HTTP_DATA_ERROR";
                        break;

                    case DownloadManager.ERROR_INSUFFICIENT_SPACE :
                        reasonString = "ERROR_INSUFFICIENT_SPACE";
                        break;

                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS :
                        reasonString = "ERROR_TOO_MANY_REDIRECTS";
                        break;

                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE :
                        reasonString = "ERROR_UNHANDLED_HTTP_CODE";
                        break;

                    case DownloadManager.ERROR_UNKNOWN :
                        reasonString = "ERROR_UNKNOWN";
                        break;
                }

                break;

            case DownloadManager.STATUS_PAUSED :
                statusString = "STATUS_PAUSED";
                switch(reason)
                {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI :
                        reasonString = "PAUSED_QUEUED_FOR_WIFI";
                        break;

                    case DownloadManager.PAUSED_UNKNOWN :
                        reasonString = "PAUSED_UNKNOWN";
                        break;

                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK :
                        reasonString = "PAUSED_WAITING_FOR_NETWORK";
                        break;

                   case DownloadManager.PAUSED_WAITING_TO_RETRY :
                        reasonString = "PAUSED_WAITING_TO_RETRY";
                        break;
                }

                break;

           case DownloadManager.STATUS_PENDING :
                statusString = "PENDING";
                break;

            case DownloadManager.STATUS_RUNNING : 
                statusString = "RUNNING";
                break;

            case DownloadManager.STATUS_SUCCESSFUL :
                statusString = "Download Complete.";
                reasonString = "";
                break;
        }
        
        // Re-enabled for every status, undoing what downloadAudio disabled when it enqueued.
        getAudioButton.setEnabled(true);
		playButton.setEnabled(true);
        // The comparison is against the success text set above, so only STATUS_SUCCESSFUL takes
        // the else branch.
        if (!statusString.equalsIgnoreCase("download complete.")) {
			Toast.makeText(ViewDetail.this, statusString + ": " + reasonString, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(ViewDetail.this, statusString + ": ", Toast.LENGTH_LONG).show();
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					isPaused = true;
					playButton.setImageResource(R.drawable.play);
				}
				
				// localSourceSet is set so that playClick will not call setDataSource again on
				// this already prepared player.
				recreatePlayer();
				try {
					localSourceSet = true;
					mediaPlayer.setDataSource(getAudioPath());					
					mediaPlayer.prepare();
				}
				catch(IOException ex){ playButton.setEnabled(false); }
			}	
			getAudioButton.setImageResource(R.drawable.downaudiogray);
		}
        
    }
	
	private class DownloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent filter in onCreate already limits this to completion broadcasts. The
			// query is by the stored downloadId, and when no row matches, nothing is shown.
			if (intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
        		DownloadManager.Query query = new DownloadManager.Query();
        		// set the query filter to our previously Enqueued download
        		query.setFilterById(downloadId);

        		// Query the download manager about downloads that have been requested.
        		Cursor cursor = downloadManager.query(query);
        		if(cursor.moveToFirst()) {
        			showDownloadStatus(cursor);
        		}
        		cursor.close();
        	}
		}
		
	}
	
	/**
	 * Adds a smart banner to the ad container; the listener shows it when an ad loads and hides it
	 * when loading fails. If the ads library class is missing, a NoClassDefFoundError is thrown,
	 * which a plain Exception catch would not catch, so it is handled on its own.
	 */
	private void loadAd () {
		try{
			LinearLayout layout = this.findViewById(R.id.adViewContainer);
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	
			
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
			AdRequest adRequest = new AdRequest.Builder().build();
			// Start loading the ad in the background.
			adView.loadAd(adRequest);
		}catch(NoClassDefFoundError ex)
		{
			if (adView!=null)
				adView.setVisibility(View.GONE);
		}catch(Exception ex)
		{
			if (adView != null)
				adView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a new adapter over the current words list. Any exception is swallowed and the old
	 * list stays on screen.
	 */
	private void refreshWordList()
	{
		try{
			wordAdapter = new WordAdapter(ViewDetail.this, R.layout.row_vocabulary, words);
	    	wordList.setAdapter(wordAdapter);
		}catch (Exception ex){}
	}


	
	/**
	 * Clickable span for one transcript word; a tap opens the dictionary dialog for that word.
	 */
	class WordSpan extends ClickableSpan{
	    private String word;
	    public WordSpan(String word) {
	        super();
	        this.word = word;             
	    }       
	                    @Override
		                public void onClick(View widget) {
		                    //open dialog                                              
	                    	word = word.replace("\"", "")
	                    			.replace(",", "")
	                    			.replace(".", "")
	                    			.replace("?", "")
	                    			.replace("!", "")
	                    			.replace("“", "")
	                    			.replace("”", "");
		                    WordMeaningDialog wordDialog = new WordMeaningDialog(ViewDetail.this, word.toLowerCase());
		                    // When onToggle reports true, the bookmarked words are reloaded from
		                    // the database and the list is rebuilt.
		                    wordDialog.setDismissListener(new ToggleListener() {

								@Override
								public void onToggle(boolean favorited) {
									if (favorited)
									{
										words = AppSettings.INSTANCE.getDataDb().getWordsBySetId(getIntent().getExtras().getInt("LessonID"));
										refreshWordList();
									}
								}
							});
		                    wordDialog.setWordId(getIntent().getExtras().getInt("LessonID"));
		                    wordDialog.show();
	}


		@Override
		    public void updateDrawState(TextPaint ds) {
		              if (darkTheme) {
		                  ds.setColor(Color.WHITE);
		              } else {
		                  ds.setColor(Color.BLACK);
		              }
		              ds.setUnderlineText(false);
		     }
	}
	
	/**
	 * List rows for the lesson's bookmarked words. Tapping a label opens its dictionary entry, and
	 * the remove button asks for confirmation before it unbookmarks the word.
	 */
	private class WordAdapter extends ArrayAdapter<Tag> {
		private ArrayList<Tag> items;

		public WordAdapter(Context context, int resource, ArrayList<Tag> items) {
			super(context, resource, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a row is inflated only when none is offered.
			if (convertView == null) {
				convertView = ((LayoutInflater) ViewDetail.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.row_vocabulary, null);
			}
			final Tag word = items.get(position);
			if (word != null) {
				TextView rowText = convertView.findViewById(R.id.txtViewRow);
				// The label is shown with its markup stripped, while the dialog gets the raw
				// label, trimmed and lowercased.
				rowText.setText(stripMarkup(word.getLabel()));
				rowText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WordMeaningDialog wordDialog = new WordMeaningDialog(ViewDetail.this, word.getLabel().trim().toLowerCase());
						wordDialog.setWordId(getIntent().getExtras().getInt("LessonID"));
						wordDialog.setDismissListener(new ToggleListener() {

							@Override
							public void onToggle(boolean favorited) {
								if (favorited)
								{
									words = AppSettings.INSTANCE.getDataDb().getWordsBySetId(getIntent().getExtras().getInt("LessonID"));
									refreshWordList();
								}
							}
						});
						wordDialog.show();
					}
				});
				ImageButton removeButton = convertView.findViewById(R.id.imgRemoveBookmark);
				// the row position is kept in the tag for the remove dialog
				removeButton.setTag(Integer.valueOf(position));
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View button) {
						new AlertDialog.Builder(ViewDetail.this)
								.setTitle("Bookmarked Words")
								.setMessage("Do you want to remove this word?")
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// The index is read when the user confirms. words is
												// the list the current adapter was built over, so
												// notifyDataSetChanged shows the removal. The label
												// is captured before removal so it can be cleared in
												// the database.
												int index = (Integer) button.getTag();
												String removedWord = words.get(index).getLabel();
												words.remove(index);
												wordAdapter.notifyDataSetChanged();
												AppSettings.INSTANCE.getDataDb().setWordFlag(getIntent().getExtras().getInt("LessonID"), removedWord, false);
											}
										})
								.setNegativeButton(android.R.string.no,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										})
								.setIcon(android.R.drawable.ic_dialog_dialer)
								.show();
					}
				});
			}
			return convertView;
		}
	}
	
	/**
	 * Acts only on an existing player: it stops it if playing, releases it and replaces it with a
	 * fresh looping player. The music stream type is set only when streaming is on and no local
	 * file exists.
	 */
	private void resetMediaPlayer () {
		if (mediaPlayer!= null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			if (AppSettings.INSTANCE.isStreamingEnabled() )
			{
				if (!audioFileExists())
				{
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			}
		}
	}
	
	
	/**
	 * The button shows the icon of the other style, the one a tap will switch to.
	 */
	private void applyTextStyle()
	{
		if (darkTheme) {
			contentText.setBackgroundColor(Color.BLACK);
			contentText.setLinkTextColor(Color.WHITE);
			changeTextStyleButton.setImageResource(R.drawable.blacktext);
		} else {
			contentText.setBackgroundColor(Color.WHITE);
			contentText.setLinkTextColor(Color.BLACK);
			changeTextStyleButton.setImageResource(R.drawable.whitetext);
		}
		
	}
	
	/**
	 * Releases the recording player, so the next Play builds a new one. It also restores the Play
	 * label, clears isRecordPlaying and turns the Stop label blue.
	 */
	private void stopRecordingPlayback()
	{
		if (recordPlayer != null) {
			recordPlayer.stop();
			recordPlayer.release();
			recordPlayer = null;
		}
		
		playRecordingText.setText("Play");
		isRecordPlaying = false;
		
		highlightStopText();
	}
	
	private void highlightPlayRecordingText() {
		
		// Light blue marks a label as not usable right now and white marks it usable. A new
		// recording turns both labels blue; finishing it turns Play white.
		playRecordingText.setTextColor(Color.rgb(134, 199, 255));
	}
	
	private void highlightStopText() {
		
		stopPlayRecordingText.setTextColor(Color.rgb(134, 199, 255));
	}
	
	private void resetPlayRecordingText() {
		playRecordingText.setTextColor(Color.WHITE);
	}
	
	private void resetStopText() {
		stopPlayRecordingText.setTextColor(Color.WHITE);
	}
	
	/**
	 * Records from the microphone into <LessonID>.3gp in the recordings folder, replacing any
	 * earlier file. Tag "1" on the start label tells startRecording_click that the next tap
	 * finishes the recording.
	 */
	private void startRecording() {
		try{
			highlightPlayRecordingText();
			highlightStopText();
			
			// Cleared until the recording is finished, so the old recording cannot be played while
			// a new one is being written.
			hasRecording = false;
			recordChronometer.setBase(SystemClock.elapsedRealtime());
			recordChronometer.start();
			startRecordingText.setText("Finish");
			startRecordingText.setTag("1");

			recorder = new MediaRecorder();
			// MediaRecorder needs this order: source, then output format, then output file and
			// encoder, then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setOutputFile(getExternalFilesDir(null)
					.toString() + "/"+ AppSettings.INSTANCE.getRecordingsFolder() +"/" + getIntent().getExtras().getInt("LessonID") +".3gp");
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);


			try {
				// If prepare fails, start throws IllegalStateException, and the outer catch
				// releases the recorder and restores the idle label.
				recorder.prepare();
			} catch (IOException e) {
			}

			recorder.start();
			Toast.makeText(getApplicationContext(), "Recording...",
					Toast.LENGTH_LONG).show();
		}
		catch(Exception ex)
		{
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			recordChronometer.stop();
			startRecordingText.setText("Start Recording");
			startRecordingText.setTag("0");
			AppSettings.INSTANCE.showErrorAlert(this, "Error. Please close this and record again.");
		}
	}
	
	/**
	 * IDs up to 1000 read the lesson from the database and show its content as HTML. Higher IDs
	 * build the lesson from intent extras and show a transcript read from assets as clickable
	 * words. The audio source is then chosen from the streaming setting and the presence of a
	 * local file.
	 */
	private void loadLesson ()
	{
		if (getIntent().getExtras().getInt("LessonID") <= 1000)
		{	
			lesson = AppSettings.INSTANCE.getDataDb().getLesson(getIntent().getExtras().getInt("LessonID"));
			
			contentText.setText(Html.fromHtml(stripMarkup(lesson.content)));
			
		}
		else {
			lesson = new Lesson(getIntent().getExtras().getInt("LessonID"), getIntent().getExtras().getString("Title"), 
					getIntent().getExtras().getString("Content"), getIntent().getExtras().getString("AudioURL"), 0);
			// <br> becomes a space, braces are dropped and straight apostrophes become curly ones
			// before the text is split.
			String s = AppSettings.INSTANCE.readAssetText(this, "transcripts/" + lesson.content).replace("<br>", " ").replace("{", "").replace("}", "").replace("'", "’");
			contentText.setText("");
			SpannableStringBuilder ssb = new SpannableStringBuilder(); 
	        // Splitting on single whitespace characters yields an empty string between consecutive
	        // whitespace characters, and each one becomes a line break. For example "Hi.  Bye."
	        // gives "Hi.", "" and "Bye.", which are shown as "Hi. " then a new line then "Bye. ".
	        String[] words = s.split("\\s");
	        // every word becomes a clickable span that opens the dictionary
	        for (int i=0; i<words.length; i++) {
	        	
	            SpannableString ss = new SpannableString(words[i]);
	            WordSpan wordSpan = new WordSpan(words[i]);
	            ss.setSpan(wordSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	            if (!words[i].equalsIgnoreCase(""))
	            {
	            	ssb.append(ss);
		            ssb.append(" ");
	            }
	            else ssb.append("\n");
	        }
	        
	        contentText.setText(ssb);
	        contentText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		((TextView)findViewById(R.id.txtTitle)).setText(lesson.title);
		
		seekBar.setEnabled(false);
		// getAudioPath, audioFileExists and both download routes depend on these two values, so
		// this must run before any of them.
		audioUrl = lesson.audioUrl;
		audioFileName = AppSettings.INSTANCE.getFileNameFromUrl(audioUrl);
		File file = new File(
				getExternalFilesDir(null) + "/" + AppSettings.INSTANCE.getDbFolder() +"/" + audioFileName);

		// Without streaming, a local file is prepared right away, or the AsyncTask copy starts at
		// once. With streaming, a local file is prepared if it exists; otherwise the stream is
		// prepared only when playClick calls startPlayback.
		if (!AppSettings.INSTANCE.isStreamingEnabled()) {
			// Check if there are any audio downloaded?
			if (file.exists() || file.isFile()) {
				progressBar.setVisibility(View.GONE);
				try {
					mediaPlayer.setDataSource(getAudioPath());
					mediaPlayer.prepare();
				} catch (IOException e) {
					playButton.setEnabled(false);
				}
			} else {

				playButton.setEnabled(false);
				new ViewDetail.AudioDownloadTask().execute(audioUrl);
			}
		} else {
			progressBar.setVisibility(View.GONE);
			if (audioFileExists()) {
				getAudioButton.setImageResource(R.drawable.downaudiogray);
				try {
					localSourceSet = true;
					mediaPlayer.setDataSource(getAudioPath());
					mediaPlayer.prepare();
				} catch (Exception e) {
				}

			} else {
				try {
					prepareTask = new AudioPrepareTask();
				} catch (Exception ex) {
				}
			}
		}
		
	}

/**
 * The single path shared by the AsyncTask copy, the DownloadManager destination and every
 * existence check.
 */
private String getAudioPath(){
	return getExternalFilesDir(null) + "/" + AppSettings.INSTANCE.getDbFolder() +"/" + audioFileName;
}
	
	private boolean audioFileExists()
	{
		String path = getAudioPath();
		return (new File(path).exists());
	}
	
	/**
	 * Lazily creates the player and looks up the views that are null. onDestroy nulls the seek bar
	 * and the player, so this re-finds them.
	 */
	private void ensurePlayerSetup(){
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			if (AppSettings.INSTANCE.isStreamingEnabled())
			{
				if (!audioFileExists()){
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			}
		}
		
		if (progressBar==null) progressBar = findViewById(R.id.progressBar1);
		if (seekBar==null) seekBar = findViewById(R.id.seekBar1);
		if (playButton==null) playButton = findViewById(R.id.imgPlay);
	}
	
	/**
	 * Unlike resetMediaPlayer, this does not stop first and also creates a player when none
	 * exists.
	 */
	private void recreatePlayer()
	{
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);
		if (AppSettings.INSTANCE.isStreamingEnabled())
		{
			if (!audioFileExists()){
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		}
	}
	
	/**
	 * The stream is prepared once per player; later calls play directly.
	 */
	private void startPlayback()
	{
		if (!audioPrepared) {
			prepareTask = new AudioPrepareTask();
			prepareTask.execute(audioUrl);
			
		} else playAudio();		
	}


	/**
	 * Starts the player and reads its duration and position in milliseconds. It installs the seek
	 * listener on the first call only, enables the seek bar and schedules the position updater.
	 */
	private void playAudio()
	{
		playButton.setImageResource(R.drawable.pause);
		ensurePlayerSetup();
		mediaPlayer.start();
		duration = mediaPlayer.getDuration();
		currentPosition = mediaPlayer.getCurrentPosition();
		if (seekSetup == 0) {
			seekBar.setMax((int) duration);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					// fromUser keeps the updater's own setProgress calls from being fed back into
					// seekTo.
					if (mediaPlayer != null && fromUser) {

						mediaPlayer.seekTo(progress);
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});
			seekSetup += 1;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress((int) currentPosition);
		handler.postDelayed(progressUpdater, 100);
	}

	private void pauseAudio()
	{
		mediaPlayer.pause();
	}



	/**
	 * Copies the player position to the seek bar and reposts itself every 100 ms. It stops when
	 * the player is null or when onStop removes it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (mediaPlayer != null) {
				currentPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress((int) currentPosition);
				handler.postDelayed(this, 100);
			}

		}
	};

	// onCreate
	// --------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are looked up and the player is created before loadLesson, which configures them.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_detail);
		try {
			// Loading the class here makes its static initialization run on the main thread before
			// any task is created.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}

		saveToFile = true;

		favoriteButton = findViewById(R.id.imgFavorite);
		String tag = "";
		// "1" means the lesson is a favorite; the same value goes into the button tag that
		// favorite_click toggles.
		tag = AppSettings.INSTANCE.getDataDb().isLessonFavorite(getIntent().getExtras().getInt("LessonID"));

		if (tag.equalsIgnoreCase("1")) {
			favoriteButton.setTag("1");
			favoriteButton.setImageResource(R.drawable.favorite);
		} else {
			favoriteButton.setTag("0");
			favoriteButton.setImageResource(R.drawable.infavorite);
		}

		recordChronometer = findViewById(R.id.recordTime);
		startRecordingText = findViewById(R.id.txtStartRecording);
		startRecordingText.setTag("0");

		playRecordingText = findViewById(R.id.txtPlayRecording);
		stopPlayRecordingText = findViewById(R.id.txtStopPlayRecording);
		
		contentText = findViewById(R.id.txtContent);

		progressBar = findViewById(R.id.progressBar1);
		seekBar = findViewById(R.id.seekBar1);
		playButton = findViewById(R.id.imgPlay);
		downloadButton = findViewById(R.id.imgDownload);
		switchStyleButton = findViewById(R.id.imgSwitchStyle);
		
		viewFlipper = findViewById(R.id.viewflipper);

		wordList = findViewById(R.id.lstFavoriteWords);
		wordList.setEmptyView(findViewById(R.id.emptyinfo));
		
		getAudioButton = findViewById(R.id.imgGetAudio);
		// With streaming on, the AsyncTask download button is hidden and downloads go through
		// getAudio_click and DownloadManager.
		if (AppSettings.INSTANCE.isStreamingEnabled())
		{
			downloadButton.setVisibility(View.GONE);
		}
		else
			downloadButton.setVisibility(View.VISIBLE);
		audioPrepared = false;
		progressBar.setMax(100);
		progressBar.setIndeterminate(false);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);
		
		words = AppSettings.INSTANCE.getDataDb().getWordsBySetId(getIntent().getExtras().getInt("LessonID"));
		refreshWordList();
		
		loadLesson();
		
		changeTextStyleButton = findViewById(R.id.imgChangeTextStyle);
		darkTheme = AppSettings.INSTANCE.getWhiteTextFlag(ViewDetail.this);
		applyTextStyle();
		
		loadAd();
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading Audio. Please wait...");
		// Canceling the dialog cancels the preparation task with interruption, which ends in
		// AudioPrepareTask.onCancelled.
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface arg0) {
				if (prepareTask != null) prepareTask.cancel(true);
			}
		});
		
		hasRecording = false;
		highlightPlayRecordingText();
		highlightStopText();
        // An earlier recording for this lesson makes the Play label white and usable.
        if (new File(getExternalFilesDir(null).toString() +"/" + AppSettings.INSTANCE.getRecordingsFolder() + "/"+ getIntent().getExtras().getInt("LessonID")+".3gp").exists())
        {
        	hasRecording = true;
        	resetPlayRecordingText();
        }
		
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		downloadReceiver = new DownloadReceiver();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(downloadReceiver, intentFilter);
      
	
		// The last visit is saved per story list under the keys that the list reads, and every
		// opened story goes into the stories history.
		int level = getIntent().getExtras().getInt("Level");
		// Level 1 saves under STORY_EASY, level 2 under STORY_INTER and level 6 under
		// FAMOUS_PEOPLE; other levels only get a history entry.
		if (level == 1 || level == 2 || level == 6)
			AppSettings.INSTANCE.getDataDb().saveConvoLastVisit(level == 1 ? "STORY_EASY" : level == 2 ? "STORY_INTER" : "FAMOUS_PEOPLE", getIntent().getExtras().getInt("LessonID"));
		AppSettings.INSTANCE.getDataDb().addToHistory(1, getIntent().getExtras().getInt("LessonID"), getIntent().getExtras().getString("Title"),
				getIntent().getExtras().getInt("Topic"), getIntent().getExtras().getString("AudioURL"), getIntent().getExtras().getString("Content"), level);
	}
	
	/**
	 * Releases the ad, the lesson player, the recorder and the recording player, then unregisters
	 * the download receiver.
	 */
	protected void onDestroy() {
		if (adView!=null) adView.destroy();
		super.onDestroy();
		seekBar = null;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (recordPlayer != null) {
			recordPlayer.release();
			recordPlayer = null;
		}
		unregisterReceiver(downloadReceiver);
	}

	public void onPause() {
		// The ad view is paused and resumed together with the activity.
		if (adView!=null) adView.pause();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if (adView!=null) adView.resume();
		
		// onStop removed the updater, so it is scheduled again here when audio is still playing.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				seekBar.setProgress((int) currentPosition);
				handler.postDelayed(progressUpdater, 100);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the seek bar updates while the activity is not visible.
		handler.removeCallbacks(progressUpdater);
	}
	
	public void goMainClick(View sender){
		
		// Opens the home screen and finishes this activity.
		Intent intent = new Intent(ViewDetail.this, Home3VC.class);
		startActivity(intent);
		finish();
	}

	public void switchStyleClick(View sender){
		// The flipper moves to its next child. The button icon follows showWordList: wordlist when
		// it is true, viewstylebubble when it is false.
		showWordList = !showWordList;
		
		viewFlipper.showNext();
		
		if (showWordList)
		{
			switchStyleButton.setImageResource(R.drawable.wordlist);
		}
		else{
			switchStyleButton.setImageResource(R.drawable.viewstylebubble);
		}
	}
	// Audio process
	// --------------------------------------------------------------------------------------------------------------

	public void playClick(View sender) {
		
		// Toggled first, so isPaused now tells what this tap asks for: false means play. Without
		// streaming, the player was already prepared by loadLesson or by the download.
		isPaused = !isPaused;
		if (!AppSettings.INSTANCE.isStreamingEnabled()) {
			if (!isPaused)
			{
				playButton.setImageResource(R.drawable.pause);
				playAudio();
			}
			else
			{
				playButton.setImageResource(R.drawable.play);
				pauseAudio();
			}
				
		} else //playable local
		{
			if (!isPaused) {
				
				String path = getAudioPath();
				File cache = new File(path);
				if (cache.exists()) {
					try {
						// The local source is set and prepared only once per player; later taps
						// just resume.
						if (!localSourceSet)
						{
							localSourceSet = true;
							mediaPlayer.setDataSource(path);
							mediaPlayer.prepare();
						}
						playButton.setImageResource(R.drawable.pause);
						playAudio();
						
					} catch (Exception e) {
						// reset returns the player to idle so that the next tap can set the source
						// again.
						mediaPlayer.reset();
						localSourceSet = false;
						isPaused = true;
						playButton.setImageResource(R.drawable.play);
						Toast.makeText(this, "Audio could not be played. Please try again.",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Streaming
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					startPlayback();
				}
				
			}
			else
			{
				playButton.setImageResource(R.drawable.play);
				pauseAudio();
			}
		}
	}

	public void downloadClick(View sender) {
		// Shows the progress bar, which the copy task hides again in onPostExecute.
		progressBar.setVisibility(View.VISIBLE);

		new ViewDetail.AudioDownloadTask().execute(audioUrl);
	}

	public void favorite_click(View v) {
		// The button tag tracks the state; the database row is written with the lesson's title,
		// content and audio URL from the intent.
		if (v.getTag().toString().equalsIgnoreCase("1")) {
			((ImageButton) v).setImageResource(R.drawable.infavorite);
			v.setTag("0");

			AppSettings.INSTANCE.getDataDb().setLessonFavorite(getIntent().getExtras().getInt("LessonID"), false, getIntent().getExtras().getString("Title"), 
					getIntent().getExtras().getString("Content"), getIntent().getExtras().getString("AudioURL"));

		} else {
			((ImageButton) v).setImageResource(R.drawable.favorite);
			v.setTag("1");

			AppSettings.INSTANCE.getDataDb().setLessonFavorite(getIntent().getExtras().getInt("LessonID"), true, getIntent().getExtras().getString("Title"), 
					getIntent().getExtras().getString("Content"), getIntent().getExtras().getString("AudioURL"));
		}

	}

	public void changetextstyle_click(View v) {
		// The new value is saved before the style is redrawn.
		darkTheme = !darkTheme;
		AppSettings.INSTANCE.setWhiteTextFlag(ViewDetail.this, darkTheme);
		applyTextStyle();
	}

	public void getAudio_click(View v) {
		try {
			// If a local file already exists, the user must confirm before it is downloaded again.
			if (audioFileExists()) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							downloadAudio();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"The audio was downloaded. Do you want to download again?")
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();
			} else {
				downloadAudio();
			}
		} catch (Exception ex) {
			AppSettings.INSTANCE.showErrorAlert(this, ex.getMessage());
		}

	}
	// Record
	// ---------------------------------------------------------------------------------------------------------------

	public void recordTime_click(View v) {
		// A tap on the chronometer acts like the record button.
		startRecording_click(v);
	}

	public void startRecording_click(View v) {
		try {

			// Recording playback is stopped first so the player and the recorder never run
			// together.
			stopRecordingPlayback();

			// Tag "0" means idle, so this tap starts a recording, asking first when a recording
			// file already exists. Otherwise the tap finishes the current recording.
			if (startRecordingText.getTag().toString() == "0") {
				if (new File(getExternalFilesDir(null)
						.toString() + "/" +AppSettings.INSTANCE.getRecordingsFolder() + "/"+ getIntent().getExtras().getInt("LessonID")+".3gp")
						.exists()) {
					new AlertDialog.Builder(this)
							.setTitle("Recording")
							.setMessage(
									"Do you want to overwrite your old recording?")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											startRecording();
										}
									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									})
							.setIcon(android.R.drawable.ic_dialog_dialer)
							.show();
				} else {
					startRecording();
				}

			} else {
				// Finishing makes the new recording playable.
				resetPlayRecordingText();
				
				hasRecording = true;

				recordChronometer.stop();
				startRecordingText.setText("Start Recording");
				startRecordingText.setTag("0");

				recorder.stop();
				recorder.release();
				recorder = null;
				hasRecording = true;
				Toast.makeText(getApplicationContext(), "Successful.",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {

			// Any failure, including one from recorder.stop, puts the label and tag back into the
			// idle state.
			startRecordingText.setTag("0");
			recordChronometer.stop();
			startRecordingText.setText("Start Recording");
			
			Toast.makeText(getApplicationContext(),
					"Error. Please try again.", Toast.LENGTH_LONG).show();

		}

	}

	public void stopRecording_click(View v) {
		// Acts only while a recording is playing.
		if (hasRecording && isRecordPlaying) {
			
			stopRecordingPlayback();

			Toast.makeText(getApplicationContext(), "Stopped.",
					Toast.LENGTH_LONG).show();
		}
	}

	public void playRecording_click(View v) {
		try{
			// Handles three states: playing goes to paused, paused with an existing player
			// resumes, and no player means one is built, prepared and started. isRecordPlaying is
			// flipped after any of the three.
			if (hasRecording) {
				if (new File(getExternalFilesDir(null).toString() +"/" + AppSettings.INSTANCE.getRecordingsFolder() + "/"+ getIntent().getExtras().getInt("LessonID")+".3gp").exists())
				{
					if (isRecordPlaying) {
						playRecordingText.setText("Play");
						if (recordPlayer != null)
							recordPlayer.pause();
					} else if (recordPlayer != null) {
						playRecordingText.setText("Pause");
						recordPlayer.start();
					} else {
						playRecordingText.setText("Pause");
						recordPlayer = new MediaPlayer();
						recordPlayer.setLooping(false);
						resetStopText();
		
						recordPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		
									public void onCompletion(MediaPlayer mp) {
			
										// On completion the player is released, so the next Play
										// tap builds a new one.
										stopRecordingPlayback();
									}
								});
		
						try {
							recordPlayer.setDataSource(getExternalFilesDir(null).toString() +"/" + AppSettings.INSTANCE.getRecordingsFolder() + "/"+ getIntent().getExtras().getInt("LessonID")+".3gp");
							recordPlayer.prepare();
							recordPlayer.start();
							Toast.makeText(getApplicationContext(),
									"Playing your recording...", Toast.LENGTH_LONG)
									.show();
						} catch (IOException e) {
							// Returns before the flip below; stopRecordingPlayback has already set
							// isRecordPlaying to false.
							recordPlayer.release();
							recordPlayer = null;
							stopRecordingPlayback();
							return;
		
						}
		
					}
					isRecordPlaying = !isRecordPlaying;
				}
				else
					AppSettings.INSTANCE.showErrorAlert(this, "Record file missing!");
			}
		}
		catch (Exception ex)
		{}
	}

	// ----------------------------------------------------------------------------------------------------------------

	public void emptyinfo_click(View v) {
		// The empty-list view opens the same dictionary dialog as the dictionary button.
		dict_click(v);
	}

	public void dict_click(View v) {
		// Opens the dictionary with an empty word. If it reports a bookmark change, the word list
		// is reloaded.
		WordMeaningDialog wordDialog = new WordMeaningDialog(ViewDetail.this, "");
		wordDialog.setDismissListener(new ToggleListener() {

			@Override
			public void onToggle(boolean favorited) {
				if (favorited)
				{
					words = AppSettings.INSTANCE.getDataDb().getWordsBySetId(getIntent().getExtras().getInt("LessonID"));
					refreshWordList();
				}
			}
		});
		wordDialog.setWordId(getIntent().getExtras().getInt("LessonID"));
        wordDialog.show();
	}

	public void share_click(View v) {
		// Create a new Intent to send to the Intent Chooser
		Intent sendIntent = new Intent();
		// Shares a plain-text store link through the system chooser.
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ixtebex.englishlisteningpractice");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Improve your English Conversation ability on Android with this powerful app from Brightleaf Studio");
		// Pass the Intent and a string for the Intent Chooser's title 
		// to startActivity()  
		startActivity(Intent.createChooser(sendIntent, "Share with your friends"));
		
	}
}
