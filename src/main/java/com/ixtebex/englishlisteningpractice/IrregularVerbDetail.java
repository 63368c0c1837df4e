/*
 * Shows the five forms of one irregular verb, loaded from the words database by the row id in the
 * launching Intent, and plays a pronunciation clip for each form. In offline mode a clip is played
 * from the app's external files folder, and DownloadAudioTask fetches it first if it is missing.
 * In streaming mode the URL goes to PrepareAudioTask, which prepares the MediaPlayer off the UI
 * thread. Both paths end in startPlayback, which starts the player, sizes the seek bar to the clip
 * and schedules progressRunnable to move the bar every 100 ms. The click handlers and both tasks
 * share the static currentAudioUrl, the player and the isPaused and prepared flags.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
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
import app.chat.IrregularVerb;
import com.ixtebex.englishlisteningpractice.viewcontrollers.Home3VC;

/**
 * Expects the launching Intent to carry extras with an int ROWID. Layout click handlers reach the
 * methods below by name, so their names and View parameters must stay as they are.
 */
public class IrregularVerbDetail extends Activity {
	private IrregularVerb verb;
	/**
	 * Static, so the URL of the last chosen clip outlives a single instance of this screen.
	 * downloadClick and startOrPrepare act on whatever it holds.
	 */
	private static String currentAudioUrl = "";
	private TextView baseFormText, pastSimpleText, pastParticipleText,
			thirdPersonText, gerundText;
	private ProgressDialog progressDialog;
	/**
	 * Picks the folder: the db folder itself when true, its slow100 subfolder when false. onCreate
	 * sets it to true.
	 */
	private boolean normalSpeed;
	private TextProgressBar progressBar;
	private SeekBar seekBar;
	/**
	 * Milliseconds as reported by MediaPlayer. duration becomes the seek bar maximum and position
	 * its progress.
	 */
	private double position = 0, duration = 0;
	/**
	 * Used as a flag: 0 means startPlayback still has to attach the seek bar listener, and 1 means
	 * the listener is attached.
	 */
	private int seekListenerAttached = 0;
	private MediaPlayer player;
	private String audioFileName;
	private ImageButton playButton, downloadButton;
	/**
	 * Holds the latest PrepareAudioTask so the progress dialog's cancel handler can stop it.
	 * Download tasks are not stored here.
	 */
	private AsyncTask<String, String, String> audioTask;
	private Handler handler = new Handler();
	/**
	 * isPaused follows the play button and is flipped by playClick. prepared tells startOrPrepare
	 * whether the streaming player already holds a prepared source.
	 */
	private boolean isPaused = true, prepared = false;
	private AdView adView;
	private int timeoutMillis = 20000;

	/**
	 * The banner starts visible, and the listener hides it again if loading fails.
	 * NoClassDefFoundError gets its own clause because it is an Error, which the Exception clause
	 * would not catch.
	 */
	private void setupAdView() {
		try {
			LinearLayout layout = (LinearLayout) findViewById(R.id.adViewContainer);
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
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

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {
			// The Google Play services Ads SDK wasn't found. Make sure to
			// include the Ads SDK.
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}

	private void showDefinition(String word) {
		new WordMeaningDialog2(this, word).show();
	}

	/**
	 * Does nothing when player is null. Otherwise it stops and releases the old MediaPlayer and
	 * installs a fresh idle one, because setDataSource is only valid on an idle player. The
	 * completion listener sets isPaused and shows the play icon, so the next playClick starts the
	 * clip again.
	 */
	private void resetPlayer() {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = new MediaPlayer();
			player.setLooping(false);
			if (AppSettings.INSTANCE.isStreamingEnabled()) {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			player.setOnCompletionListener(new OnCompletionListener() {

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
	 * Plays the clip at currentAudioUrl. Offline, a file already on disk is prepared synchronously
	 * and started at once, and a missing file starts DownloadAudioTask, which plays it when done.
	 * In streaming mode prepared is cleared, so startOrPrepare always prepares the new URL.
	 */
	private void playAudioFile() {
		resetPlayer();
		seekBar.setEnabled(false);
		// The local name comes from the URL in the same way DownloadAudioTask names the file it
		// writes, so both sides find the same file.
		audioFileName = AppSettings.INSTANCE.getFileNameFromUrl(currentAudioUrl);
		File file;
		if (normalSpeed) {
			file = new File(getExternalFilesDir(null).toString()
					+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
		} else {
			file = new File(getExternalFilesDir(null).toString()
					+ "/" + AppSettings.INSTANCE.getDbFolder() + "/slow100/" + audioFileName);
		}
		if (!AppSettings.INSTANCE.isStreamingEnabled()) {
			if (file.exists() || file.isFile()) {
				progressBar.setVisibility(View.GONE);
				try {
					if (normalSpeed) {
						player.setDataSource(getExternalFilesDir(null)
								.toString()
								+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					} else {
						player.setDataSource(getExternalFilesDir(null)
								.toString()
								+ "/" + AppSettings.INSTANCE.getDbFolder() + "/slow100/" + audioFileName);
					}
					player.prepare();
					// Marks playback as running before startPlayback.
					isPaused = false;
					startPlayback();
				} catch (IOException e) {
					Toast.makeText(getApplicationContext(),
							"Unable to play audio file.",
							Toast.LENGTH_LONG).show();
				}
			} else {
				progressBar.setVisibility(View.VISIBLE);
				playButton.setEnabled(false);
				// Playback resumes in the task's onPostExecute once the file is written. The play
				// button stays disabled until then.
				new DownloadAudioTask().execute(currentAudioUrl);
			}
		} else {
			progressBar.setVisibility(View.GONE);
			try {
				prepared = false;
				startOrPrepare();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Precondition: the Intent has extras. If the ROWID key is missing, getInt returns 0 and that
	 * row is looked up as is.
	 */
	private IrregularVerb getCurrentVerb() {
		Intent in = getIntent();
		Bundle bndl = in.getExtras();
		int rowid = bndl.getInt("ROWID");

		return AppSettings.INSTANCE.getWordsDb().getIrregularVerb(rowid);
	}

	/**
	 * Builds the word for the definition dialog from the part of baseForm before the first slash,
	 * lowercased and trimmed. For example, "Burn/Burned" gives substring "Burn" and then "burn". A
	 * null verb gives an empty string.
	 */
	private String getVerbKey() {
		String key = "";
		if (verb != null) {
			key = verb.baseForm;
			if (key.contains("/")) {
				key = key.substring(0, key.indexOf("/"));
			}
		}

		key = key.toLowerCase().trim();
		return key;
	}

	/**
	 * Fills the five labels with HTML that shows each form in bold blue. It then readies the
	 * base-form clip without starting it, so in offline mode the first playClick can call
	 * startPlayback directly. This path always uses the normal-speed folder, whatever normalSpeed
	 * holds.
	 */
	private void showVerbDetails() {

		verb = this.getCurrentVerb();
		((TextView) findViewById(R.id.txtTitle)).setText(verb.baseForm);

		String baseForm = "Base Form:<b>&nbsp;<font color='Blue'>" + verb.baseForm
				+ "</font></b>";
		baseFormText.setText(Html.fromHtml(baseForm));

		String pastSimple = "Past Simple:<b>&nbsp;<font color='Blue'>"
				+ verb.pastSimple + "</font></b>";
		pastSimpleText.setText(Html.fromHtml(pastSimple));

		String pastParticiple = "Past Participle:<b>&nbsp;<font color='Blue'>"
				+ verb.pastParticiple + "</font></b>";
		pastParticipleText.setText(Html.fromHtml(pastParticiple));

		String thirdPerson = "3rd Person Singular:<b>&nbsp;<font color='Blue'>"
				+ verb.thirdPerson + "</font></b>";
		thirdPersonText.setText(Html.fromHtml(thirdPerson));

		String gerund = "Present Participle:<b>&nbsp;<font color='Blue'>"
				+ verb.gerund + "</font></b>";
		gerundText.setText(Html.fromHtml(gerund));
		seekBar.setEnabled(false);

		// Sets the shared URL, so downloadClick and playClick act on the base form until another
		// form is chosen.
		currentAudioUrl = verb.baseFormAudio;
		audioFileName = AppSettings.INSTANCE.getFileNameFromUrl(currentAudioUrl);
		File file = new File(getExternalFilesDir(null)
				.toString()
				+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
		if (!AppSettings.INSTANCE.isStreamingEnabled()) {
			if (file.exists() || file.isFile()) {
				progressBar.setVisibility(View.GONE);
				try {
					player.setDataSource(getExternalFilesDir(null)
							.toString()
							+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					player.prepare();
				} catch (IOException e) {
					// A file that exists but cannot be prepared is downloaded again, and
					// FileOutputStream overwrites it.
					progressBar.setVisibility(View.VISIBLE);
					new DownloadAudioTask().execute(currentAudioUrl);
				}

			} else {
				playButton.setEnabled(false);
				new DownloadAudioTask().execute(currentAudioUrl);
			}
		} else {
			progressBar.setVisibility(View.GONE);
			try {
				audioTask = new PrepareAudioTask();
			} catch (Exception e) {

			}
		}

	}

	/**
	 * Recreates the player and looks up the views only for fields that are null. This lets
	 * startPlayback and onDownloadComplete run after those fields were cleared.
	 */
	private void initViews() {
		if (player == null) {
			player = new MediaPlayer();
			player.setLooping(false);
			if (AppSettings.INSTANCE.isStreamingEnabled()) {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		}
		if (progressBar == null) {
			progressBar = (TextProgressBar) findViewById(R.id.progressBar1);
		}
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekBar1);
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.imgPlay);
		}
	}

	/**
	 * PrepareAudioTask.onCancelled calls this to replace the released player with an idle one.
	 */
	private void createPlayer() {
		player = new MediaPlayer();
		player.setLooping(false);
		if (AppSettings.INSTANCE.isStreamingEnabled()) {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * The first call for a URL runs PrepareAudioTask, whose onPostExecute calls startPlayback.
	 * After that prepared is true, and later calls resume the same player directly.
	 */
	private void startOrPrepare() {
		if (!prepared) {
			audioTask = new PrepareAudioTask();
			audioTask.execute(currentAudioUrl);
		} else {
			startPlayback();
		}
	}

	/**
	 * Requires a prepared or paused player. For example, a 2500 ms clip resumed at 1200 ms sets
	 * the seek bar maximum to 2500 and its progress to 1200 before polling starts.
	 */
	private void startPlayback() {
		playButton.setImageResource(R.drawable.pause);
		initViews();
		player.start();
		duration = player.getDuration();
		position = player.getCurrentPosition();
		// The seek bar maximum is refreshed from each clip's duration. The listener is set only
		// while the flag is 0, which pastsimplePlay clears.
		seekBar.setMax((int) duration);
		if (seekListenerAttached == 0) {

			// Seeks only when the change came from the user (arg2). Without that check, the
			// progress set by progressRunnable would make the player seek to its own position.
			seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {

				}

				@Override
				public void onProgressChanged(SeekBar arg0, int arg1,
						boolean arg2) {
					if (player != null) {
						if (arg2) {
							player.seekTo(arg1);
						}
					}
				}
			});
			seekListenerAttached = 1;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress((int) position);
		// Starts the 100 ms polling loop, which onStop stops.
		handler.postDelayed(progressRunnable, 100);
	}

	private void pausePlayback() {
		player.pause();
	}

	/**
	 * Lets the download error path close both streams without a close failure escaping the catch
	 * block.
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
	 * Each form handler (base, past simple, past participle, third person, gerund) points
	 * currentAudioUrl at that form's clip and plays it. Each does nothing until verb is loaded.
	 */
	public void baseformPlay(android.view.View v) {
		if (verb != null) {
			currentAudioUrl = verb.baseFormAudio;
			playAudioFile();
		}
	}

	public void definition_click(View v) {
		String word = getVerbKey();
		showDefinition(word);

	}

	/**
	 * Downloads currentAudioUrl again even if the file exists, overwrites it and then plays it.
	 */
	public void downloadClick(android.view.View v) {
		progressBar.setVisibility(View.VISIBLE);
		new DownloadAudioTask().execute(currentAudioUrl);
	}

	public void favorite_click(View v) {

	}

	public void gerundPlay(android.view.View v) {
		if (verb != null) {
			currentAudioUrl = verb.gerundAudio;
			playAudioFile();
		}
	}

	/**
	 * finish removes this screen, so Back from the home screen does not return to it.
	 */
	public void goMainClick(android.view.View v) {
		startActivity(new Intent(this, Home3VC.class));
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.irregularverbdetail);
		// Loads the AsyncTask class here on the UI thread before any task is created. Any failure
		// is ignored.
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
			// AsyncTask is not available.
		}

		// The database must be ready before showVerbDetails reads the verb by row id.
		AppSettings.INSTANCE.initFixedDb(this);
		normalSpeed = true;
		progressBar = (TextProgressBar) findViewById(R.id.progressBar1);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		playButton = (ImageButton) findViewById(R.id.imgPlay);
		downloadButton = (ImageButton) findViewById(R.id.imgDownload);
		baseFormText = (TextView) findViewById(R.id.txtBaseForm);
		pastSimpleText = (TextView) findViewById(R.id.txtPastSimple);
		pastParticipleText = (TextView) findViewById(R.id.txtPastParticiple);
		thirdPersonText = (TextView) findViewById(R.id.txtThirdPerson);
		gerundText = (TextView) findViewById(R.id.txtGerund);

		// Streaming plays straight from the URL, so there is nothing to download.
		if (AppSettings.INSTANCE.isStreamingEnabled()) {
			downloadButton.setVisibility(View.GONE);
		} else {
			downloadButton.setVisibility(View.VISIBLE);
		}

		prepared = false;

		progressBar.setMax(100);
		progressBar.setIndeterminate(false);
		// The player and the views must exist before showVerbDetails, which prepares the base-form
		// clip in this player.
		player = new MediaPlayer();
		player.setLooping(false);
		if (AppSettings.INSTANCE.isStreamingEnabled()) {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		showVerbDetails();

		// Create the adView
		setupAdView();

		// Only PrepareAudioTask shows this dialog. Cancelling it cancels that task with
		// interruption, and the task's onCancelled then releases and replaces the player.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Loading Audio. Please wait...");
		progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (audioTask != null) {
					audioTask.cancel(true);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		// Once player is null, progressRunnable stops posting itself again.
		seekBar = null;
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}

			player.release();
			player = null;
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
		// Restarts the polling that onStop removed, but only while audio is playing. A paused clip
		// keeps its bar where it was.
		if (player != null && player.isPlaying()) {
			seekBar.setProgress((int) position);
			handler.postDelayed(progressRunnable, 100);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops seek bar updates while the screen is not visible.
		handler.removeCallbacks(progressRunnable);
	}

	public void pastparticiplePlay(android.view.View v) {
		if (verb != null) {
			currentAudioUrl = verb.pastParticipleAudio;
			playAudioFile();
		}
	}

	public void pastsimplePlay(android.view.View v) {
		if (verb != null) {
			seekListenerAttached = 0;
			currentAudioUrl = verb.pastSimpleAudio;
			playAudioFile();
		}
	}

	/**
	 * Flips isPaused first, then acts on the new value, so true becomes false and playback starts.
	 * Offline, it resumes or pauses the already prepared player. In streaming mode it goes through
	 * startOrPrepare, which prepares on the first press for a URL.
	 */
	public void playClick(android.view.View v) {
		isPaused = !isPaused;
		if (!AppSettings.INSTANCE.isStreamingEnabled()) {
			if (!isPaused) {
				playButton.setImageResource(R.drawable.pause);
				startPlayback();
			} else {
				playButton.setImageResource(R.drawable.play);
				pausePlayback();
			}
		} else {
			if (!isPaused) {
				startOrPrepare();
			} else {
				playButton.setImageResource(R.drawable.play);
				pausePlayback();
			}
		}
	}

	/**
	 * Opens the system chooser with a plain-text message. The chosen app decides how it uses the
	 * subject and text.
	 */
	public void share_click(View v) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id=com.ixtebex.englishlisteningpractice");
		sendIntent
				.putExtra(
						Intent.EXTRA_SUBJECT,
						"Improve your English Conversation ability on Android with this powerful app from Example Studio");
		startActivity(Intent.createChooser(sendIntent, "Share with your friends"));

	}

	public void thirdpersonPlay(android.view.View v) {
		if (verb != null) {
			currentAudioUrl = verb.thirdPersonAudio;
			playAudioFile();
		}
	}

	/**
	 * Copies the player position into the seek bar and posts itself again every 100 ms while
	 * player is non-null. onStop removes it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (player != null) {
				position = player.getCurrentPosition();
				seekBar.setProgress((int) position);

				handler.postDelayed(this, 100);
			}
		}
	};

	/**
	 * Downloads one URL into the local audio folder in the background, reports progress to
	 * progressBar, then plays the file. Any failure cancels the task, so onCancelled restores the
	 * controls instead of playing.
	 */
	class DownloadAudioTask extends AsyncTask<String, String, String> {

		private String downloadedFileName;

		/**
		 * Before starting background thread disable the controls and tell
		 * the user that the download starts
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			seekBar.setEnabled(false);
			downloadButton.setEnabled(false);
			// Returns the player to idle, so the old clip does not keep playing during the
			// download.
			player.reset();
			playButton.setEnabled(false);
			Toast.makeText(getApplicationContext(),
					"Please wait for downloading audio file...",
					Toast.LENGTH_LONG).show();
		}

		/**
		 * Downloading file in background thread
		 * */
		@Override
		protected String doInBackground(String... params) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				// This connection is used only to read the content length, which is -1 when
				// unknown. The data is read through a second stream opened by url.openStream.
				URL url = new URL(params[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(),
						8192);

				// Kept on this task so onDownloadComplete plays the file this task wrote.
				downloadedFileName = AppSettings.INSTANCE.getFileNameFromUrl(params[0]);

				// Output stream to write file
				// This path must match the one playAudioFile and onDownloadComplete build, or the
				// downloaded file is never found.
				if (normalSpeed) {
					output = new FileOutputStream(getExternalFilesDir(null)
							.toString()
							+ "/"
							+ AppSettings.INSTANCE.getDbFolder()
							+ "/"
							+ downloadedFileName);
				} else {
					output = new FileOutputStream(getExternalFilesDir(null)
							.toString()
							+ "/"
							+ AppSettings.INSTANCE.getDbFolder() + "/slow100/" + downloadedFileName);
				}
				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					// Example: with 102400 bytes expected and 51200 read, total*100 is 5120000 and
					// the percent sent is 50. total is a long, so the product does not overflow an
					// int for large files.
					total += count;
					// publishing the progress....
					// after this onProgressUpdate will be called
					if (lenghtOfFile > 0)
						publishProgress(""
								+ (int) ((total * 100) / lenghtOfFile), ""
								+ total, "" + lenghtOfFile);
					else
						publishProgress("" + (int) (total * 100), "" + total,
								"" + lenghtOfFile);

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				closeQuietly(output);
				closeQuietly(input);
				// A partly written file is removed so later plays do not find it.
				if (output != null) {
					// downloadedFileName is set before output is opened, so whenever output is
					// non-null the path to delete is known.
					if (normalSpeed) {
						new File(getExternalFilesDir(null).toString() + "/"
								+ AppSettings.INSTANCE.getDbFolder() + "/" + downloadedFileName).delete();
					} else {
						new File(getExternalFilesDir(null).toString() + "/"
								+ AppSettings.INSTANCE.getDbFolder() + "/slow100/" + downloadedFileName).delete();
					}
				}
				// Calling cancel(false) here makes AsyncTask run onCancelled instead of
				// onPostExecute, so a failed download never reaches onDownloadComplete.
				this.cancel(false);
			}

			// The result is not used; onPostExecute only has to run.
			return null;
		}

		/**
		 * Updating progress bar
		 * */
		protected void onDownloadProgress(String... progress) {
			// setting progress percentage
			progressBar.setProgress(Integer.parseInt(progress[0]));
			// Values arrive as percent, bytes read and total length. For example, "50", "51200"
			// and "102400" set the bar to 50 and show 51200 / 102400 as its text.
			progressBar.setText(progress[1] + " / " + progress[2]);
		}

		/**
		 * After completing background task play the downloaded file
		 * **/
		protected void onDownloadComplete(String file_url) {
			// Uses this task's own file name rather than one derived from currentAudioUrl, which a
			// click may have changed during the download.
			audioFileName = downloadedFileName;
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			downloadButton.setEnabled(true);
			Toast.makeText(getApplicationContext(), "Audio Downloaded",
					Toast.LENGTH_LONG).show();
			try {
				if (player != null) {
					// resetPlayer supplies a fresh idle player, which setDataSource needs.
					resetPlayer();
					if (normalSpeed) {
						player.setDataSource(getExternalFilesDir(null)
								.toString()
								+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					} else {
						player.setDataSource(getExternalFilesDir(null)
								.toString()
								+ "/"
								+ AppSettings.INSTANCE.getDbFolder()
								+ "/slow100/"
								+ audioFileName);
					}
					player.prepare();
					isPaused = false;
					startPlayback();
				} else if (seekBar != null) {
					// seekBar is cleared only in onDestroy, after which nothing is played.
					initViews();
					// initViews must come first, because resetPlayer does nothing while player is
					// null.
					resetPlayer();
					if (normalSpeed) {
						player.setDataSource(getExternalFilesDir(null)
								.toString()
								+ "/" + AppSettings.INSTANCE.getDbFolder() + "/" + audioFileName);
					} else {
						player.setDataSource(getExternalFilesDir(null)
								.toString()
								+ "/"
								+ AppSettings.INSTANCE.getDbFolder()
								+ "/slow100/"
								+ audioFileName);
					}
					player.prepare();
					isPaused = false;
					startPlayback();
				}
			} catch (IllegalArgumentException e) {
				// Each failure to open or prepare the file only re-enables the download button.
				// Only an IOException also shows a message.
				downloadButton.setEnabled(true);
			} catch (SecurityException e) {
				downloadButton.setEnabled(true);
			} catch (IllegalStateException e) {
				downloadButton.setEnabled(true);
			} catch (IOException e) {
				downloadButton.setEnabled(true);
				Toast.makeText(getApplicationContext(),
						"Audio Download Error! Please try again.",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Runs after a failed download or a cancel, and gives back the controls that
			// onPreExecute disabled.
			progressBar.setVisibility(View.GONE);
			playButton.setEnabled(true);
			downloadButton.setEnabled(true);
			Toast.makeText(getApplicationContext(),
					"Audio Download Error! Please try again.",
					Toast.LENGTH_LONG).show();
		}

		/**
		 * Values published from doInBackground arrive here on the UI thread.
		 */
		protected void onProgressUpdate(String... progress) {
			onDownloadProgress(progress);
		}

		@Override
		protected void onPostExecute(String file_url) {
			onDownloadComplete(file_url);
		}

	}

	/**
	 * Prepares a streaming URL off the UI thread while progressDialog is shown. Success marks the
	 * player prepared and starts playback; a failure or a dialog cancel goes to onCancelled.
	 */
	class PrepareAudioTask extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		/**
		 * Preparing the streamed audio in background thread
		 * */
		@Override
		protected String doInBackground(String... params) {

			try {
				// Skips the work if the dialog was cancelled before the task got to run.
				if (!isCancelled()) {
					player.setDataSource(params[0]);
					player.prepare();
				}
			} catch (Exception e) {
				// A failed set-up cancels the task, and onCancelled replaces the player, so the
				// next attempt starts from an idle MediaPlayer.
				this.cancel(false);
			}
			return null;
		}

		protected void onPrepareProgress(String... progress) {
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onAudioPrepared(String file_url) {

			progressDialog.dismiss();
			// Lets later playClick presses resume this player without preparing it again.
			prepared = true;
			startPlayback();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			onPrepareProgress(progress);
		}

		@Override
		protected void onPostExecute(String file_url) {
			onAudioPrepared(file_url);
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			prepared = false;
			// Inverts isPaused. On the playClick path this undoes the flip made before
			// startOrPrepare, so the next press tries to play again.
			isPaused = !isPaused;
			if (player != null) {
				player.release();
			}
			// Gives the next setDataSource an idle player, and prepared being false makes
			// startOrPrepare prepare again.
			createPlayer();
		}

	}
}
