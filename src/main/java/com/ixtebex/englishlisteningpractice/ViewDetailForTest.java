/*
 * Shows a listening-test lesson whose transcript turns every "{word}" into a clickable blank, and
 * plays the lesson audio with a seek bar. buildClickableText masks each blank, and its span opens
 * a dialog; a correct answer reveals the word, and once every blank is answered the lesson id is
 * added to the passed-test list file. Audio comes from a local file under audioFilePath(). If
 * streaming is off and the file is missing, DownloadTask fetches it; if streaming is on,
 * PrepareTask prepares the URL in the background. The MediaPlayer, the
 * isPaused/isPrepared/dataSourceSet flags and the progressUpdater loop are shared by the click
 * handlers, the tasks and the lifecycle methods.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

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

import app.chat.AppSettings;
import app.chat.BlankClickSpan;
import app.chat.BlankData;
import app.chat.Lesson;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;
import com.ixtebex.englishlisteningpractice.viewcontrollers.LessonsForTestingVC;

public class ViewDetailForTest extends Activity {
	/**
	 * Comma-separated lesson ids read from "passedtestlist.txt". The first id added to an empty
	 * list gets a leading comma, so every id sits between commas: "" becomes ",12," and then
	 * ",12,15,".
	 */
	private String passedTestList; 
	/**
	 * Static, so it is shared by every instance of this activity; loadLesson sets it from the
	 * lesson, and the download and prepare tasks read it.
	 */
	private static String audioUrl = "";
	private String audioFileName;
	private MediaPlayer mediaPlayer;
	private Handler handler = new Handler();
	/**
	 * Starts true, and playClick flips it before acting, so the first click means "play".
	 */
	private boolean isPaused = true;
	private TextProgressBar progressBar;
	private SeekBar seekBar;
	private TextView transcriptView;
	private ImageButton playButton;
	private ImageButton downloadButton;
	private AdView adView;
	private Lesson lesson;
	private boolean saveToStorage;
	/**
	 * Kept in a field so the loading dialog's cancel listener can cancel the prepare in progress.
	 */
	private AsyncTask<String, String, String> prepareTask;
	private ProgressDialog loadingDialog;
	private double currentPosition = 0.0;
	private double duration = 0.0;
	/**
	 * 0 until the first startPlayback; then 1, so the seek bar max and listener are set only once.
	 */
	private int seekListenerSet = 0;
	/**
	 * Set by PrepareTask once the streamed source is prepared; when true, prepareAndPlay starts
	 * playback without preparing again.
	 */
	private boolean isPrepared = false;
	private String userAnswer = "";
	private SpannableStringBuilder spannedText = null;
	/**
	 * Incremented once per "{...}" group while the transcript is built; the test is passed when
	 * correctCount reaches this value.
	 */
	private int blankCount = 0;
	private int correctCount = 0;
	/**
	 * In streaming mode, records that the local file was already given to the player, because
	 * MediaPlayer accepts setDataSource only from its idle state.
	 */
	private boolean dataSourceSet = false;

	/**
	 * Copies the player position into the seek bar and reposts itself every 100 ms for as long as
	 * mediaPlayer is non-null. onStop removes it, and onDestroy nulls the player so it stops
	 * reposting.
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

	/**
	 * Returns one underscore per character, braces included, so "{cat}" becomes five underscores
	 * and the masked text keeps the length of the original.
	 */
	private String maskWord(String word) {
		String masked = "";
		for (int i = 0; i < word.length(); i++) {
			masked += "_";
		}
		return masked;
	}

	/**
	 * Adds a banner that is shown when an ad loads and hidden when loading fails.
	 * NoClassDefFoundError is caught so the screen still works if the ads classes are absent at
	 * runtime.
	 */
	private void setupAds() {
		try // if module exist
		{
			LinearLayout adContainer = findViewById(R.id.adViewContainer);

			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int e) {
					adView.setVisibility(View.GONE);
				}
			});

			adView.setVisibility(View.VISIBLE);
			adContainer.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scans the original string for "{...}" groups. Each group is replaced in the builder by text
	 * of the same length, so offsets found in the string stay valid in the builder. For "I {am}
	 * here": start=2, end=6, word="{am}", and "____" is shown.
	 */
	private SpannableStringBuilder buildClickableText(String transcript) {
		spannedText = new SpannableStringBuilder(transcript);
		int start = transcript.indexOf("{");
		while (start != -1) {
			int end = transcript.indexOf("}", start) + 1;
			String word = transcript.substring(start, end);
			// When the PassedTest extra is true, the word is shown with its braces turned into
			// spaces instead of being masked.
			if (getIntent().getExtras().getBoolean("PassedTest") == false) {
				spannedText.replace(start, end, maskWord(word));
			} else {
				spannedText.replace(start, end, word.replace("{", " ").replace("}", " "));
			}

			final BlankData info = new BlankData(word, start, end);
			// A blank that starts as filled shows its answer in a toast when clicked instead of
			// opening the dialog.
			info.filled = getIntent().getExtras().getBoolean("PassedTest") || false;
			blankCount++;

			spannedText.setSpan(new BlankClickSpan(info) {
				@Override
				public void onClick(View widget) {
					// Ask the user to fill in the blank
					if (info.filled == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ViewDetailForTest.this);
						builder.setTitle("Fill in the blank");

						final EditText input = new EditText(ViewDetailForTest.this);
						input.setInputType(InputType.TYPE_CLASS_TEXT);
						builder.setView(input);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								userAnswer = input.getText().toString();
								// Compares after trimming and ignoring case, with the braces
								// stripped from the stored answer, so " AM " matches "{am}".
								if (userAnswer.toLowerCase().trim().equalsIgnoreCase(
										info.answer.toLowerCase().trim().replace("{", "").replace("}", ""))) {
									// Writes the answer over the underscores with its braces
									// turned into spaces, which keeps the length, so the stored
									// offsets of the other blanks stay correct.
									spannedText = spannedText.replace(info.start, info.end, info.answer.replace(
											"{", " ").replace("}", " "));
									transcriptView.setText(spannedText, BufferType.SPANNABLE);
									correctCount++;
									info.filled = true;

									// Each correct answer before the last shows "CORRECT!". The
									// last one records the lesson as passed.
									if (correctCount < blankCount) {
										Toast.makeText(ViewDetailForTest.this, "CORRECT!", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ViewDetailForTest.this,
												"AWESOME! You've passed this test.", Toast.LENGTH_SHORT).show();

										// An empty list gets a leading comma so that each id ends
										// up enclosed in commas.
										if (passedTestList.length() == 0) {
											passedTestList += "," + getIntent().getExtras().getInt("LessonID") + ",";
										} else {
											passedTestList += getIntent().getExtras().getInt("LessonID") + ",";
										}

										// Rewrites the whole list to the file each time a test is
										// passed.
										AppSettings.INSTANCE.writeTextFile(ViewDetailForTest.this, "passedtestlist.txt",
												passedTestList);
									}
								} else {
									Toast.makeText(ViewDetailForTest.this, "WRONG!", Toast.LENGTH_SHORT).show();
								}
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					} else { // if filled already
						// The toast shows the answer without its braces.
						Toast.makeText(ViewDetailForTest.this, info.answer.replace("{", "").replace("}", ""), Toast.LENGTH_SHORT).show();
					}
				}

			}, start, end, 0);

			// The next search starts just after the closing brace of this group.
			start = transcript.indexOf("{", end);
		}

		return spannedText;
	}

	/**
	 * Local audio lives at <external files dir>/<dbFolder>/<audioFileName>, the same path that
	 * loadLesson and DownloadTask write to and check.
	 */
	private String audioFilePath() {
		return getExternalFilesDir(null).toString() + "/" + AppSettings.INSTANCE.getDbFolder() + "/"
				+ audioFileName;
	}

	/**
	 * LinkMovementMethod is required for taps to reach the spans' onClick. Returns "", which
	 * loadLesson stores back into its text variable.
	 */
	private String showTranscript(String transcript) {
		transcriptView.setMovementMethod(LinkMovementMethod.getInstance());
		transcriptView.setText(buildClickableText(transcript), BufferType.SPANNABLE);
		return "";
	}

	/**
	 * Only when a player exists: stops and releases it, then replaces it with a new looping player
	 * in the idle state. The music stream type is used when streaming is on and no local file
	 * exists.
	 */
	private void resetPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			if (AppSettings.INSTANCE.isStreamingEnabled()) {
				if (!audioFileExists()) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			}
		}
	}

	private void loadLesson() {
		String mText = "";
		// Ids up to 1000 come from the favorite store, and their content text is used
		// as is. Larger ids are built from the intent extras, and their transcript is read from
		// the "transcripts/" folder.
		if (getIntent().getExtras().getInt("LessonID") <= 1000) { // lesson from the store
			lesson = AppSettings.INSTANCE.getDataDb().getLesson(getIntent().getExtras().getInt("LessonID"));
			mText = lesson.content;
		} else { // lesson from the intent extras
			lesson = new Lesson(getIntent().getExtras().getInt("LessonID"), getIntent().getExtras().getString(
					"Title"), getIntent().getExtras().getString("Content"), getIntent().getExtras().getString(
					"AudioURL"), 0);
			mText = AppSettings.INSTANCE.readAssetText(this, "transcripts/" + lesson.content);
		}
		// Line breaks are converted before the blanks are scanned, so the span offsets refer to
		// the converted text.
		mText = mText.replace("<br>", "\n");
		mText = showTranscript(mText);
		TextView tvTitle = findViewById(R.id.txtTitle);
		tvTitle.setText(lesson.title);
		// Stays disabled until startPlayback enables it.
		seekBar.setEnabled(false);

		audioUrl = lesson.audioUrl;
		audioFileName = AppSettings.INSTANCE.getFileNameFromUrl(audioUrl); // get audio file name

		File file = new File(getExternalFilesDir(null).toString()
				+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);

		// Without streaming, the local file is prepared right away if it exists. Otherwise it is
		// downloaded, and the play button stays disabled until onDownloaded re-enables it.
		if (AppSettings.INSTANCE.isStreamingEnabled() == false) {
			if (file.exists() || file.isFile()) { // if audio exists then
				progressBar.setVisibility(View.GONE);
				try {
					mediaPlayer.setDataSource(getExternalFilesDir(null).toString()
							+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					mediaPlayer.prepare();
				} catch (IOException e) {
					playButton.setEnabled(false);
					Toast.makeText(this, "Audio file could not be loaded. Please download it again.",
							Toast.LENGTH_LONG).show();
				}
			} else { // If audio does not exist then download
				playButton.setEnabled(false);
				new DownloadTask().execute(audioUrl);
			}
		} else {
			// With streaming, an existing local file is prepared now and dataSourceSet is raised
			// so playClick won't set it again. Otherwise the task is only constructed here;
			// prepareAndPlay builds and runs a fresh one on the first play click.
			progressBar.setVisibility(View.GONE);
			if (audioFileExists()) {
				try {
					dataSourceSet = true;
					mediaPlayer.setDataSource(audioFilePath());
					mediaPlayer.prepare();
				} catch (Exception e) {
				}
			} else {
				try {
					prepareTask = new PrepareTask();
				} catch (Exception e) {
				}
			}
		}
	}

	private boolean audioFileExists() {
		String localUrl = getExternalFilesDir(null).toString()
				+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName;
		File file = new File(localUrl);
		return file.exists();
	}

	/**
	 * Ignores null and swallows close failures, so both streams can be closed on the download
	 * error path whatever state they are in.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Creates the player and looks up each view only where the field is still null; startPlayback
	 * calls it so a null player is replaced before start().
	 */
	private void initViews() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			if (AppSettings.INSTANCE.isStreamingEnabled()) {
				if (!audioFileExists()) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				}
			}
		}
		if (progressBar == null) {
			progressBar = findViewById(R.id.progressBar1);
		}

		if (seekBar == null) {
			seekBar = findViewById(R.id.seekBar1);
		}

		if (playButton == null) {
			playButton = findViewById(R.id.imgPlay);
		}
	}

	/**
	 * Unlike resetPlayer, always leaves a fresh idle player, even when none existed. It runs after
	 * a failed or cancelled prepare so the next attempt can call setDataSource again.
	 */
	private void createPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);
		if (AppSettings.INSTANCE.isStreamingEnabled()) {
			if (!audioFileExists()) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		}
	}

	/**
	 * Builds a new task on each call, since an AsyncTask instance can be executed only once.
	 */
	private void prepareAndPlay() {
		if (!isPrepared) { // streamed audio has to be prepared before playback
			prepareTask = new PrepareTask();
			prepareTask.execute(audioUrl);
		} else {
			startPlayback();
		}
	}

	/**
	 * Reads the duration after start() and uses it as the seek bar maximum on the first call. The
	 * listener seeks only when fromUser is true, so progressUpdater's own setProgress calls never
	 * trigger seeks.
	 */
	private void startPlayback() {
		playButton.setImageResource(R.drawable.pause);
		initViews();
		mediaPlayer.start();
		duration = mediaPlayer.getDuration();
		currentPosition = mediaPlayer.getCurrentPosition();
		if (seekListenerSet == 0) {
			seekBar.setMax((int) duration); // set duration to seek bar
			// set listener for changing seek positions if needed
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (mediaPlayer != null && fromUser) {
						mediaPlayer.seekTo(progress);
					}
				}
			});

			seekListenerSet = 1;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress((int) currentPosition);
		// Starts the progressUpdater loop that keeps the seek bar in step with playback.
		handler.postDelayed(progressUpdater, 100);
	}

	private void pausePlayback() {
		mediaPlayer.pause();
	}

	// /////////////////////////// ASYNCTASKS ////////////////////

	class PrepareTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog.show();
		}

		protected String preparePlayer(String... mUrl) {
			try {
				// Skips the prepare if the loading dialog was already cancelled.
				if (!isCancelled()) {
					mediaPlayer.setDataSource(mUrl[0]);
					mediaPlayer.prepare();
				}
			} catch (Exception e) {
				loadingDialog.dismiss();
				createPlayer();
				cancel(false);
			}

			return null;
		}

		protected void onPrepared(String result) {
			loadingDialog.dismiss();
			isPrepared = true;
			startPlayback();
		}

		@Override
		protected void onCancelled() {
			loadingDialog.dismiss();
			isPrepared = false;
			// playClick set isPaused to false before preparing; flipping it back to true makes the
			// next click mean "play" again.
			isPaused = !isPaused;
			createPlayer();
		}

		protected void onProgress(String... progress) {

		}

		@Override
		protected String doInBackground(String... params) {
			return preparePlayer(params);
		}

		@Override
		protected void onProgressUpdate(String[] values) {
			onProgress(values);
		}

		@Override
		protected void onPostExecute(String result) {
			onPrepared(result);
		}
	}

	/**
	 * onPreExecute disables the controls and resets the player. doInBackground copies the URL to
	 * the local audio file in 1024-byte chunks and publishes progress. onPostExecute prepares the
	 * saved file and starts playback, while a failure cancels the task so onCancelled shows an
	 * error instead.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			seekBar.setEnabled(false);
			downloadButton.setEnabled(false);
			mediaPlayer.reset();
			playButton.setEnabled(false);
			Toast.makeText(getApplicationContext(), "Please wait for downloading audio file...",
					Toast.LENGTH_LONG).show();
		}

		protected String downloadFile(String... mUrl) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(mUrl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				// this will be useful so that you can show a tipical 0-100%
				// progress bar
				int lenghtOfFile = conexion.getContentLength();

				// download the file
				input = new BufferedInputStream(url.openStream(), 8192);
				output = null;

				// Recomputed from the URL being downloaded so that the written path matches
				// audioFilePath().
				audioFileName = AppSettings.INSTANCE.getFileNameFromUrl(mUrl[0]);

				if (saveToStorage) {
					output = new FileOutputStream(getExternalFilesDir(null).toString() + "/"
							+ AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
				}

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// With a known length the first value is a percentage: 512000 of 1024000 bytes
					// gives "50".
					if (lenghtOfFile > 0) {
						publishProgress("" + (int) ((total * 100) / lenghtOfFile), "" + total, ""
								+ lenghtOfFile);
					} else {
						publishProgress("" + (int) (total * 100), "" + total, "" + lenghtOfFile);
					}
					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				// Both streams are closed, and the task is cancelled so onCancelled reports the
				// error instead of onDownloaded trying to play.
				closeQuietly(output);
				closeQuietly(input);
				if (output != null) {
					// A partial file would later be taken for a complete download.
					new File(audioFilePath()).delete();
				}
				cancel(false);
			}

			return null;
		}

		/**
		 * progress[0] is the percentage for the bar; [1] and [2] are the bytes read and the total
		 * length, shown as "512000 / 1024000".
		 */
		protected void onDownloadProgress(String... progress) {
			progressBar.setProgress(Integer.parseInt(progress[0]));
			progressBar.setText(progress[1] + " / " + progress[2]);
		}

		/**
		 * Both branches end with a new player prepared from the saved file and playing. In the
		 * second branch, initViews creates a player so that resetPlayer has one to replace.
		 */
		protected void onDownloaded(String result) {
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			downloadButton.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Audio Downloaded", Toast.LENGTH_LONG).show();
			try {
				if (mediaPlayer != null) {
					resetPlayer();
					if (saveToStorage) {
						mediaPlayer.setDataSource(getExternalFilesDir(null).toString()
								+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					}
					mediaPlayer.prepare();
					// Playback starts below, so isPaused is cleared to match.
					isPaused = false;
					startPlayback();
				} else {
					initViews();
					resetPlayer();
					if (saveToStorage) {
						mediaPlayer.setDataSource(getExternalFilesDir(null).toString()
								+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					}
					mediaPlayer.prepare();
					isPaused = false;
					startPlayback();
				}

			} catch (IllegalArgumentException e) {
				downloadButton.setEnabled(true);
			} catch (SecurityException e) {
				downloadButton.setEnabled(true);
			} catch (IllegalStateException e) {
				downloadButton.setEnabled(true);
			} catch (IOException e) {
				downloadButton.setEnabled(true);
				Toast.makeText(getApplicationContext(), "Audio Download Error! Please try again.",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			downloadButton.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Audio Download Error! Please try again.",
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected String doInBackground(String... params) {
			return downloadFile(params);
		}

		@Override
		protected void onProgressUpdate(String[] values) {
			onDownloadProgress(values);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloaded(result);
		}
	}

	// ////////////////////////// EVENTS //////////////////////////////////

	public void downloadClick(View v) {
		progressBar.setVisibility(View.VISIBLE);
		new DownloadTask().execute(audioUrl);
	}

	/**
	 * Opens the home screen and finishes this activity so it is not left on the back stack.
	 */
	public void goMainClick(View view) {
		Intent intent = new Intent(this, Home3VC.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = new Intent(this, LessonsForTestingVC.class);
		intent.putExtra("Level", getIntent().getExtras().getInt("Level"));
		intent.putExtra("LESSONTYPE", getIntent().getExtras().getInt("LESSONTYPE"));
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the passed list, the views and the player must all exist before
		// loadLesson builds the blanks and sets the data source.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_detail_test);

		try {
			// Loads the AsyncTask class on the main thread before any task is created; any failure
			// is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// AsyncTask class is not available
		}

		AppSettings.INSTANCE.initDataDb(this);

		// Always true here, so downloads are always written to audioFilePath().
		saveToStorage = true;

		passedTestList = AppSettings.INSTANCE.readFileText(this, "passedtestlist.txt");

		transcriptView = findViewById(R.id.txtContent);
		progressBar = findViewById(R.id.progressBar1);
		seekBar = findViewById(R.id.seekBar1);
		playButton = findViewById(R.id.imgPlay);
		downloadButton = findViewById(R.id.imgDownload);

		// Hide download button if app is in streaming mode
		if (AppSettings.INSTANCE.isStreamingEnabled()) {
			downloadButton.setVisibility(View.GONE);
		} else {
			downloadButton.setVisibility(View.VISIBLE);
		}

		isPrepared = false;
		progressBar.setMax(100);
		progressBar.setIndeterminate(false);

		// A fresh looping player in the idle state, which loadLesson may give a local data source.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);

		if (AppSettings.INSTANCE.isStreamingEnabled()) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		loadLesson();
		setupAds();

		// Created after loadLesson, because that method only constructs a PrepareTask; the dialog
		// is shown only when a task actually runs from prepareAndPlay.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setMessage("Loading Audio. Please wait...");
		// Cancelling the dialog cancels the prepare with interruption allowed, and
		// PrepareTask.onCancelled then restores a fresh player.
		loadingDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (prepareTask != null) {
					prepareTask.cancel(true);
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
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
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}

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
		handler.removeCallbacks(progressUpdater);
	}

	/**
	 * Flips isPaused first and then plays or pauses to match. In streaming mode, a local file is
	 * given to the player only once, guarded by dataSourceSet. A failure resets the player to
	 * idle, clears the flag and returns the screen to the paused state.
	 */
	public void playClick(View v) {
		isPaused = !isPaused;
		if (AppSettings.INSTANCE.isStreamingEnabled() == false) {
			if (!isPaused) {
				playButton.setImageResource(R.drawable.pause);
				startPlayback();
			} else {
				playButton.setImageResource(R.drawable.play);
				pausePlayback();
			}
		} else { // player is in streaming mode
			if (!isPaused) {
				// if audio exists, just start without preparation
				String localUrl = audioFilePath();
				File file = new File(localUrl);
				if (file.exists()) {
					try {
						if (!dataSourceSet) {
							dataSourceSet = true;
							mediaPlayer.setDataSource(localUrl);
							mediaPlayer.prepare();
						}
						playButton.setImageResource(R.drawable.pause);
						startPlayback();
					} catch (Exception e) {
						mediaPlayer.reset();
						dataSourceSet = false;
						isPaused = true;
						playButton.setImageResource(R.drawable.play);
						Toast.makeText(this, "Audio could not be played. Please try again.",
								Toast.LENGTH_SHORT).show();
					}
				} else { // audio needs to be streamed
					// No local file exists, so the URL is prepared in the background and playback
					// starts once it is ready.
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					prepareAndPlay();
				}
			} else {
				playButton.setImageResource(R.drawable.play);
				pausePlayback();
			}
		}
	}

	/**
	 * Opens a chooser for sharing a plain-text message with a subject line.
	 */
	public void share_click(View v) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=com.example.englishconversationlife");
		sendIntent
				.putExtra(Intent.EXTRA_SUBJECT,
						"Improve your English Conversation ability on Android with this powerful app from Example Apps");
		startActivity(Intent.createChooser(sendIntent, "Share with your friends"));

	}

}
