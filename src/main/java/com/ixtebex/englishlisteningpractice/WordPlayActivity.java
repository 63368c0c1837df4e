/*
 * Shows the practice sentences for one topic in a filterable list, plays each sentence's audio and
 * scores the user's spoken repetition of it. onCreate reads the sentences from AppUtils.db, fills
 * the list through SentenceAdapter and creates the MediaPlayer. A row's listen button puts its
 * audio URL in currentWord and calls loadAndPlay, which plays a file already stored under
 * AppUtils.audioFolder, downloads it with DownloadAudioTask and plays it when done, or in
 * streaming mode prepares the URL through PrepareAudioTask. startPlayback starts the player and
 * posts progressUpdater, which moves the seek bar every 100 ms. A row's speak button opens the
 * speech recognizer, and onActivityResult scores the first result against targetSentence with
 * compareSentences.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class WordPlayActivity extends Activity {

	/**
	 * Request code passed to the recognizer and matched again in onActivityResult.
	 */
	private final int SPEECH_REQUEST_CODE = 1234;
	/**
	 * Full sentence list for the topic. filterWords returns this same list object when the filter
	 * is blank.
	 */
	private ArrayList<Sentence> words;
	private MediaPlayer mediaPlayer;
	private TextProgressBar progressBar;
	private SeekBar seekBar;
	/**
	 * Player positions in milliseconds, cast to int for the seek bar.
	 */
	private double currentPosition = 0, duration = 0;
	/**
	 * When 0, the next startPlayback sets the seek bar maximum and listener, then sets it to 1.
	 * The listen click resets it to 0 so the maximum is read again for the new clip.
	 */
	private int seekBarReady = 0;
	private ImageButton playButton;
	private Handler handler = new Handler();
	private EditText searchBox;
	private String audioFileName;
	/**
	 * Chooses the folder: the audio folder itself when true, its "slow100" subfolder when false.
	 */
	private boolean isNormalSpeed;
	private AdView adView;
	/**
	 * Holds an audio URL, not sentence text. onCreate sets it to the first sentence whose URL is
	 * not "_".
	 */
	private String currentWord = "";
	/**
	 * Streaming prepare task; cancelling the loading dialog cancels it.
	 */
	private AsyncTask<String, String, String> currentTask;
	private ProgressDialog loadingDialog;
	/**
	 * Flipped by playClick and set back to true by the completion listener that preparePlayer
	 * installs.
	 */
	private boolean isPaused = true;
	/**
	 * True once PrepareAudioTask has prepared the current URL, so prepareAndPlay can resume
	 * without preparing again.
	 */
	private boolean audioPrepared = false;
	private ListView listView;
	private int buttonSizePx;
	/**
	 * Lets playClick call playAudioFile on the first press only; later presses resume with
	 * startPlayback.
	 */
	private boolean firstPlay = true;
	/**
	 * Text of the sentence whose speak button was pressed last, kept for onActivityResult.
	 */
	private String targetSentence = "";

	/**
	 * Both sentences lose "?", "." and "!", are lowercased, split on single spaces and compared
	 * word by word at the same position. mode counts mismatches, with 999 meaning every expected
	 * word matched but extra words followed, and 1000 meaning every spoken word matched but the
	 * sentence stopped early.
	 */
	private String compareSentences(String spokenSentence, String correctSentence) {

		correctSentence = correctSentence.replace("?", "");
		correctSentence = correctSentence.replace(".", "");
		correctSentence = correctSentence.replace("!", "");
		correctSentence = correctSentence.toLowerCase();

		spokenSentence = spokenSentence.replace("?", "");
		spokenSentence = spokenSentence.replace(".", "");
		spokenSentence = spokenSentence.replace("!", "");
		spokenSentence = spokenSentence.toLowerCase();

		String extra = "";
		String missing = "";
		String wrongWord = "";
		String message = "";
		int mode = 0;
		// ^PERCENT^ is replaced by the score once the branch below knows which formula applies.
		String template = "^PERCENT^\n\nYou've said: " + spokenSentence + "\n";


		String[] spokenWords = spokenSentence.trim().split(" ");
		String[] correctWords = correctSentence.trim().split(" ");

		// Example: expected "i am here", spoken "i is here" gives one mismatch ("am") and mode 1.
		if (spokenWords.length >= correctWords.length) {
			int i = 0;
			for (String str : spokenWords) {
				// Spoken words past the expected count are not compared here; they are reported
				// only through the mode 999 case below.
				if (i >= correctWords.length)
					break;

				String str2 = correctWords[i];
				str2=str2.trim().toLowerCase();
				if (!str.toLowerCase().equalsIgnoreCase(str2)) {
					wrongWord = wrongWord + str2 + ", ";
					mode++;
				}
				i++;
			}

			if (spokenWords.length > correctWords.length)
				if (mode == 0) {
					mode = 999;
					// Extra words are found by removing the whole expected sentence from the
					// spoken one. Example: "i am here now" minus "i am here" gives " now", trimmed
					// to "now".
					extra = spokenSentence.replace(correctSentence, "");
					extra = extra.trim();
				}
		} else {
			// When fewer words were spoken, the trailing expected words go to missing. They do not
			// raise mode; the wrong-word percentage counts only the words spoken right.
			int i = 0;
			for (String str : correctWords) {
				if (i < spokenWords.length) {
					String str2 = spokenWords[i].trim().toLowerCase();
					if (!str.toLowerCase().equalsIgnoreCase(str2)) {
						wrongWord = wrongWord + str + ", ";
						mode++;
					}
				} else {
					missing = missing + str + ", ";
				}
				i++;
			}

			// Example: expected "i am here", spoken "i am" leaves no mismatches, so mode becomes
			// 1000 with missing "here,".
			if (mode == 0) {
				mode = 1000;
				missing = missing.trim();
			}
		}

		if (mode > 0) {
			if (mode == 999) {
				message = "Good, but there are unnecessary word(s): " + extra
						+ "\n\nTRY AGAIN!";
			} else if (mode == 1000) {
				// Score is spoken words over expected words in integer math. Example: 2 * 100 / 3
				// = 66, so the message starts "66% - TRY AGAIN!".
				message = template.replace("^PERCENT^",
						spokenWords.length * 100 / correctWords.length
								+ "% - TRY AGAIN!");
				// Dropping the last character of the trimmed list removes the trailing comma.
				// Example: "here," becomes "here".
				if (missing.length() > 0)
					message = message
							+ "Missing pronunciation: "
							+ missing.substring(0,
									missing.trim().length() - 1)
							+ "";

			} else {
				// Mismatched expected words, joined with commas, lose their trailing comma the
				// same way.
				message = template + "Wrong pronunciation: "
						+ wrongWord.trim().substring(0,
								wrongWord.trim().length() - 1);
				if (missing.length() > 0)
					message = message + "\nMissing pronunciation: "
							+ missing.substring(0, missing.trim().length() - 1)
							+ "";

				// Score counts matched words among those compared. Example: expected "i am here",
				// spoken "i is here" gives (3 - 1) * 100 / 3 = 66%.
				message = message.replace("^PERCENT^",
						(Math.min(spokenWords.length, correctWords.length) - mode) * 100 / correctWords.length
								+ "% - TRY AGAIN!");
			}

		} else
			message = "AWESOME!\n\nYour pronunciation is abosulutely correct.";
		return message;
	}


	/**
	 * Opens the system recognizer for US English free-form speech with the sentence in the prompt.
	 * Its result returns through onActivityResult; without a recognizer activity only a toast is
	 * shown.
	 */
	private void startSpeechRecognition(String sentence) {
		Intent intent1 = new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent1.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
		intent1.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent1.putExtra(RecognizerIntent.EXTRA_PROMPT, "Repeat sentence:\n"+ sentence);
		try {
			startActivityForResult(intent1, SPEECH_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Toast t = Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT);
			t.show();
		}
	}


	private ArrayList<Sentence> filterWords(String filter) {
		ArrayList<Sentence> filtered;
		if (filter.trim().equals("")) {
			filtered = words;
		} else {
			filtered = new ArrayList<Sentence>();
			for (Sentence word : words) {
				if (word.text.toLowerCase().contains(filter.trim().toLowerCase())) {
					filtered.add(word);
				}
			}
		}
		return filtered;
	}

	/**
	 * Builds a banner AdView, adds it to adViewContainer and requests an ad. onAdLoaded shows the
	 * banner and the other listener override hides it. Any Exception or a NoClassDefFoundError
	 * hides a banner already created instead of stopping the activity.
	 */
	private void loadAd() {
		try {
			LinearLayout adContainer = (LinearLayout) findViewById(R.id.adViewContainer);
			adView = new AdView(this);
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void a(int i) {
					adView.setVisibility(View.GONE);
				}
			});
			adView.setVisibility(View.VISIBLE);
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError ee) {
			if (adView != null)
				adView.setVisibility(View.GONE);
		} catch (Exception ee) {
			if (adView != null)
				adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a new adapter on every call. With filter true the search box text narrows the list;
	 * otherwise all words are shown.
	 */
	private void refreshList(boolean filter) {

		if (filter) {
			ArrayList<Sentence> list = filterWords(searchBox.getText()
					.toString());
			SentenceAdapter sa = new SentenceAdapter(this,
					R.layout.row_sentence, list);
			listView.setAdapter(sa);
		} else {
			SentenceAdapter sa = new SentenceAdapter(this,
					R.layout.row_sentence, words);
			listView.setAdapter(sa);
		}
	}

	/**
	 * Replaces an existing player with a fresh non-looping one whose completion listener sets the
	 * paused state and the play icon. When mediaPlayer is null nothing is created, and callers
	 * rely on initViews for that case.
	 */
	private void preparePlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(false);
			if (AppUtils.streamingMode)
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							isPaused = true;
							playButton.setImageResource(R.drawable.play);
							playButton.setEnabled(true);
						}
					});
		}
	}

	/**
	 * Downloads one audio URL to the folder chosen by isNormalSpeed. On success it plays the file;
	 * on failure it removes the partial file and ends in onCancelled.
	 */
	class DownloadAudioTask extends AsyncTask<String, String, String> {

		/**
		 * Set in doInBackground and read in onPostExecute, which copies it into audioFileName.
		 */
		private String downloadedFileName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			seekBar.setEnabled(false);
			// Runs on the UI thread before the download, so the old clip cannot be played or
			// sought while the file is written.
			mediaPlayer.reset();
			playButton.setEnabled(false);

			Toast t = Toast.makeText(getApplicationContext(),
					"Please wait for downloading audio file...",
					Toast.LENGTH_LONG);
			t.show();
		}

		@Override
		protected String doInBackground(String... aurl) {
			InputStream input = null;
			OutputStream output = null;
			String outPath = null;
			try {
				URL url = new URL(aurl[0]);
				// This connection only supplies the content length; openStream below opens a
				// second one for the data.
				URLConnection connection = url.openConnection();
				connection.connect();
				// this will be useful so that you can show a typical 0-100%
				// progress bar
				int fileLength = connection.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(),
						8192);

				// Kept on this task so onPostExecute opens the file this task wrote.
				downloadedFileName = AppUtils.getFileName(aurl[0]);

				// The output path must match the one onPostExecute and loadAndPlay build, or the
				// file would not be found again.
				if (isNormalSpeed)
					outPath = Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ AppUtils.audioFolder
							+ "/" + downloadedFileName;
				else
					outPath = Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ AppUtils.audioFolder
							+ "/slow100/" + downloadedFileName;
				output = new FileOutputStream(outPath);

				byte data[] = new byte[1024];

				long total = 0;
				int count = 0;
				// Each 1024-byte read publishes the percent, bytes so far and total. Example:
				// 512000 of 1024000 bytes gives "50" and the text "512000 / 1024000".
				while ((count = input.read(data)) != -1) {
					total += count;
					// update progress bar
					publishProgress("" + (int) ((total * 100) / fileLength),
							"" + total, "" + fileLength);

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

				return null;

			} catch (Exception e) {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignore) {
				}
				// A partly written file is removed so it is not played later.
				if (output != null)
					new File(outPath).delete();
				// cancel makes the task finish in onCancelled, which shows the error toast,
				// instead of onPostExecute.
				cancel(false);
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			progressBar.setProgress(Integer.parseInt(progress[0]));
			progressBar.setText(progress[1] + " / " + progress[2]);
		}

		@Override
		protected void onPostExecute(String unused) {
			// Runs only after a download that was not cancelled, so the file at this name is
			// complete.
			audioFileName = downloadedFileName;
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			Toast t = Toast.makeText(getApplicationContext(),
					"Audio Downloaded. Now let's get started.",
					Toast.LENGTH_LONG);
			t.show();
			try {
				if (mediaPlayer != null) {

					// A fresh player is needed because onPreExecute reset the old one. Preparing
					// happens synchronously here, on the UI thread.
					preparePlayer();

					if (isNormalSpeed)
						mediaPlayer.setDataSource(Environment
								.getExternalStorageDirectory().toString()
								+ "/"
								+ AppUtils.audioFolder
								+ "/" + audioFileName);
					else
						mediaPlayer
								.setDataSource(Environment
										.getExternalStorageDirectory()
										.toString()
										+ "/"
										+ AppUtils.audioFolder
										+ "/slow100/" + audioFileName);
					mediaPlayer.prepare();
					// Marks playback as running. It is read by playClick and by the completion
					// listener.
					isPaused = false;
					startPlayback();
				} else if (seekBar != null) {
					// The player is null only after onDestroy, which clears seekBar too, so
					// nothing is played then.
					initViews();
					preparePlayer();
					if (isNormalSpeed)
						mediaPlayer.setDataSource(Environment
								.getExternalStorageDirectory().toString()
								+ "/"
								+ AppUtils.audioFolder
								+ "/" + audioFileName);
					else
						mediaPlayer
								.setDataSource(Environment
										.getExternalStorageDirectory()
										.toString()
										+ "/"
										+ AppUtils.audioFolder
										+ "/slow100/" + audioFileName);

					mediaPlayer.prepare();
					isPaused = false;
					startPlayback();
				}
			} catch (IllegalArgumentException | SecurityException
					| IllegalStateException e1) {

			} catch (IOException e1) {
				Toast t1 = Toast.makeText(getApplicationContext(),
						"Audio Download Error! Please try again.",
						Toast.LENGTH_LONG);
				t1.show();
			}

		}

		@Override
		protected void onCancelled() {
			// Restores the controls that the download disabled.
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			Toast t = Toast.makeText(getApplicationContext(),
					"Audio Download Error! Please try again.",
					Toast.LENGTH_LONG);
			t.show();
		}
	}

	// Keeps the seek bar in step with the player while it exists
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer != null) {
				currentPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress((int) currentPosition);
				// Reposts itself every 100 ms. The chain ends once onDestroy sets mediaPlayer to
				// null or onStop removes the callbacks.
				handler.postDelayed(this, 100L);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {
			// Class.forName initialises AsyncTask on the main thread before any task is created
			// here; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {

		}

		setContentView(R.layout.activity_wordplay);
		// Converts 34 dp to pixels, rounding to nearest. Example: density 2.0 gives 34 * 2 + 0.5 =
		// 68.5, cast to 68.
		buttonSizePx = (int) (34 * getResources().getDisplayMetrics().density + 0.5f);
		firstPlay = true;

		searchBox = (EditText) findViewById(R.id.txtSearch);

		// Refilters the list after every edit of the search text.
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				refreshList(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
		listView = (ListView) findViewById(R.id.lstList);

		progressBar = (TextProgressBar) findViewById(R.id.progressBar1);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		playButton = (ImageButton) findViewById(R.id.imgPlay);
		progressBar.setVisibility(View.GONE);

		audioPrepared = false;
		progressBar.setMax(100);
		progressBar.setIndeterminate(false);
		// This first player has no completion listener; preparePlayer installs one when it
		// replaces the player.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(false);
		if (AppUtils.streamingMode)
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Called before AppUtils.db is read below.
		AppUtils.init(this);
		isNormalSpeed = true;
		Bundle extras = getIntent().getExtras();
		// The extras bundle must be present. Sentences are read for the Topic extra unless
		// LoadWords is 1.
		if (extras.getInt("LoadWords") != 1) {
			words = AppUtils.db.getSentences(extras
					.getString("Topic"));
		}
		refreshList(false);
		if (words.size() > 0) {
			for (Sentence se : words) {
				// "_" marks a sentence without audio; SentenceAdapter hides the listen button for
				// such rows.
				if (!se.audioUrl.equalsIgnoreCase("_")) {
					currentWord = se.audioUrl;
					break;
				}
			}
		}

		loadAd();

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading Audio. Please wait...");
		loadingDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog interrupts the streaming prepare, which ends in
						// PrepareAudioTask.onCancelled.
						if (currentTask != null) {
							currentTask.cancel(true);
						}
					}
				});
	}

	// Prepares the player from the audio URL without downloading it first
	class PrepareAudioTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}

		/**
		 * Runs in the background: setDataSource and prepare block until the stream is ready. On
		 * any failure it dismisses the dialog and cancels itself, so onPostExecute never starts a
		 * player left unprepared.
		 */
		protected String prepareInBackground(String... s) {
			try {
				if (!isCancelled()) {
					mediaPlayer.setDataSource(s[0]);
					mediaPlayer.prepare();
				}
			} catch (Exception e) {
				// onCancelled then replaces the player instead of onPostExecute starting it.
				loadingDialog.dismiss();
				cancel(false);
			}
			return null;
		}

		protected void onProgress(String... p) {

		}

		/**
		 * Undoes a failed or cancelled prepare: the player is released and replaced through
		 * resetPlayer. isPaused is flipped back. Example: playClick set it to false, and the
		 * failure returns it to true, so the next press tries again.
		 */
		@Override
		protected void onCancelled() {
			loadingDialog.dismiss();
			audioPrepared = false;
			isPaused = isPaused == true ? false : true;
			if (mediaPlayer != null)
				mediaPlayer.release();
			resetPlayer();
		}

		/**
		 * Reached through onPostExecute only when the task was not cancelled; it marks the URL
		 * prepared and starts playback.
		 */
		protected void onPrepared(String result) {
			loadingDialog.dismiss();
			audioPrepared = true;
			startPlayback();
		}

		@Override
		protected String doInBackground(String... params) {
			return prepareInBackground(params);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			onProgress(values);
		}

		@Override
		protected void onPostExecute(String result) {
			onPrepared(result);
		}
	}

	/**
	 * Creates a player without the completion listener. The old player must already be released,
	 * as onCancelled does.
	 */
	private void resetPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(false);
		if (AppUtils.streamingMode)
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	/**
	 * A new task is created each time because an AsyncTask instance can run only once. Once
	 * prepared, the player just resumes.
	 */
	private void prepareAndPlay() {
		if (!audioPrepared) {
			currentTask = new PrepareAudioTask();
			currentTask
					.execute(currentWord);
		} else {
			startPlayback();
		}
	}

	/**
	 * Sets the pause icon, makes sure the player and views exist through initViews, starts
	 * playback and reads duration and position. It then keeps the seek bar and progressUpdater
	 * going.
	 */
	private void startPlayback() {
		playButton.setImageResource(R.drawable.pause);

		initViews();
		mediaPlayer.start();
		duration = mediaPlayer.getDuration();
		currentPosition = mediaPlayer.getCurrentPosition();

		if (seekBarReady == 0) {
			seekBar.setMax((int) duration);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onProgressChanged(SeekBar bar, int progress,
						boolean fromUser) {
					// fromUser separates a drag by the user from progressUpdater's own setProgress
					// calls, which must not seek.
					if (mediaPlayer != null && fromUser) {
						// this is when actually seekbar has been seeked to a
						// new position
						mediaPlayer.seekTo(progress);
					}
				}
			});
			seekBarReady = 1;
		}
		seekBar.setEnabled(true);

		seekBar.setProgress((int) currentPosition);
		// onResume posts the same runnable again when playback is running after a stop.
		handler.postDelayed(progressUpdater, 100L);
	}

	private void pausePlayback() {
		mediaPlayer.pause();
	}

	/**
	 * Recreates objects that may be null, such as after onDestroy. A player made here loops,
	 * unlike the ones made elsewhere.
	 */
	private void initViews() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			if (AppUtils.streamingMode)
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		if (progressBar == null)
			progressBar = (TextProgressBar) findViewById(R.id.progressBar1);
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekBar1);
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.imgPlay);
	}

	/**
	 * Plays currentWord at the speed in isNormalSpeed. Without streaming it plays the stored file
	 * or downloads it; DownloadAudioTask then plays it when finished. In streaming mode it hands
	 * the URL to PrepareAudioTask.
	 */
	private void loadAndPlay() {
		preparePlayer();
		seekBar.setEnabled(false);
		audioFileName = AppUtils.getFileName(currentWord);
		File f;
		if (isNormalSpeed)
			f = new File(Environment.getExternalStorageDirectory().toString()
					+ "/" + AppUtils.audioFolder + "/" + audioFileName);
		else
			f = new File(Environment.getExternalStorageDirectory().toString()
					+ "/" + AppUtils.audioFolder + "/slow100/" + audioFileName);
		if (!AppUtils.streamingMode) {
			// A missing path is never a file, so this test holds exactly when the path does not
			// exist.
			if (!f.exists() && !f.isFile()) {
				progressBar.setVisibility(View.VISIBLE);
				playButton.setEnabled(false);
				new DownloadAudioTask()
						.execute(currentWord);

			} else {
				progressBar.setVisibility(View.GONE);
				try {
					{
						if (isNormalSpeed)
							mediaPlayer
									.setDataSource(Environment
											.getExternalStorageDirectory()
											.toString()
											+ "/"
											+ AppUtils.audioFolder
											+ "/"
											+ audioFileName);
						else
							mediaPlayer
									.setDataSource(Environment
											.getExternalStorageDirectory()
											.toString()
											+ "/"
											+ AppUtils.audioFolder
											+ "/slow100/"
											+ audioFileName);
						mediaPlayer.prepare();
						isPaused = false;
						startPlayback();
					}
				} catch (IllegalStateException e) {

				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Unable to play audio. Please try again.",
							Toast.LENGTH_LONG).show();
				}
			}
		} else {
			progressBar.setVisibility(View.GONE);
				try {
					// Forces a fresh prepare, because preparePlayer replaced the player that was
					// prepared before.
					audioPrepared = false;
					prepareAndPlay();
				} catch (Exception e) {
				}
		}
	}

	/// button click handler
	public void downloadClick(View v) {
		// Downloads currentWord again even if it is already stored; onPostExecute then plays it.
		progressBar.setVisibility(View.VISIBLE);
		new DownloadAudioTask()
				.execute(currentWord);
	}

	///// button click handler
	public void playClick(View v) {
		// Without streaming, the first press loads the file through playAudioFile and later
		// presses resume the current player. In streaming mode a press prepares or resumes through
		// prepareAndPlay.
		isPaused = !isPaused;
		if (!AppUtils.streamingMode) {
			if (!isPaused) {
				playButton.setImageResource(R.drawable.pause);
				if (firstPlay) {
					firstPlay = firstPlay == true ? false : true;
					playAudioFile();
				} else {
					startPlayback();
				}
			} else {
				playButton.setImageResource(R.drawable.play);
				pausePlayback();
			}
		} else {
			if (!isPaused) {
				prepareAndPlay();
			} else {
				playButton.setImageResource(R.drawable.play);
				pausePlayback();
			}
		}
	}

	/// main menu button click
	public void goMainClick(View v) {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/// dictionary button click
	public void dict_click(View v) {
		// Opens the dictionary dialog with an empty starting string.
		new DictionaryDialog(this, "").show();
	}

	/**
	 * Uses only the normal-speed folder. It starts the player directly, without startPlayback, so
	 * the seek bar is not set up here. In streaming mode it does nothing.
	 */
	private void playAudioFile() {

		audioFileName = AppUtils.getFileName(currentWord);

		File f = new File(Environment.getExternalStorageDirectory().toString()
				+ "/" + AppUtils.audioFolder + "/" + audioFileName);

		if (!AppUtils.streamingMode) {
			if (!f.exists() && !f.isFile()) {
				progressBar.setVisibility(View.VISIBLE);
				playButton.setEnabled(false);
				new DownloadAudioTask()
						.execute(currentWord);
			} else {
				progressBar.setVisibility(View.GONE);
				try {
					preparePlayer();
					mediaPlayer.setDataSource(Environment
							.getExternalStorageDirectory().toString()
							+ "/"
							+ AppUtils.audioFolder
							+ "/" + audioFileName);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Unable to play audio. Please try again.",
							Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	public void clear_click(View v) {
		// Clearing the text also fires the search watcher; refreshList(false) then shows the full
		// list.
		searchBox.setText("");
		refreshList(false);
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
		// Restarts the seek bar updates that onStop removed, but only while audio is playing.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			seekBar.setProgress((int) currentPosition);
			handler.postDelayed(progressUpdater, 100L);
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.c();
		}
		super.onDestroy();
		// Clearing seekBar and the player stops progressUpdater. It also makes a download that
		// finishes later skip playback.
		seekBar = null;
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the 100 ms seek bar updates while the activity is not visible.
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * Rows reuse convertView with a ViewHolder. Each button's tag carries its sentence's audio URL
	 * or text to the shared click listeners.
	 */
	private class SentenceAdapter extends ArrayAdapter<Sentence> {

		private ArrayList<Sentence> items;

		public SentenceAdapter(Context context, int textViewResourceId,
				ArrayList<Sentence> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row_sentence, null);
				holder = new ViewHolder();
				holder.listenButton = (ImageButton) v
						.findViewById(R.id.cmdListen);
				holder.listenButton.setOnClickListener(listenClickListener);
				holder.speakButton = (ImageButton) v
						.findViewById(R.id.cmdListen1);
				holder.speakButton.setOnClickListener(speakClickListener);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			Sentence o = items.get(position);
			if (o != null) {
				// The listeners read these tags, so they must be reset for each position when a
				// row is reused.
				holder.listenButton.setTag(o.audioUrl);
				holder.speakButton.setTag(o.text);
				TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);
				bottomtext.setText(o.text);
				ImageView iv = (ImageView) v.findViewById(R.id.imgDownloaded);
				// check for downloaded files
				String audioFileName = AppUtils.getFileName(o.audioUrl);

				File f = new File(Environment
						.getExternalStorageDirectory().toString()
						+ "/"
						+ AppUtils.audioFolder
						+ "/" + audioFileName);

				if (f.exists())
					iv.setVisibility(View.VISIBLE);
				else
					iv.setVisibility(View.GONE);

				// Hides the listen button for sentences without audio ("_") and shows it again on
				// reused rows.
				if (o.audioUrl.equalsIgnoreCase("_")) {
					ImageButton b = (ImageButton) v.findViewById(R.id.cmdListen);
					b.setVisibility(View.GONE);
				} else {
					ImageButton b = (ImageButton) v.findViewById(R.id.cmdListen);
					b.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
	}

	private static class ViewHolder {
		public ImageButton listenButton;
		public ImageButton speakButton;
	}

	/// play button click
	private View.OnClickListener listenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isNormalSpeed = true;
			// The tag holds the row's audio URL. seekBarReady is reset so startPlayback reads the
			// new clip's length.
			currentWord = v.getTag().toString();
			seekBarReady = 0;
			loadAndPlay();
		}
	};

	private View.OnClickListener speakClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Saved so onActivityResult can score the recognizer's answer against this sentence.
			targetSentence = v.getTag().toString();
			startSpeechRecognition(v.getTag().toString());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SPEECH_REQUEST_CODE:

			if (requestCode == SPEECH_REQUEST_CODE
					&& resultCode == RESULT_OK
					&& null != data) {
				ArrayList<String> text = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first recognizer result is scored.
				AppUtils.showMessage(this, compareSentences(text.get(0), targetSentence));
			}
			break;
		default:
			break;
		}
	}
}
