/*
 * Shows the stored vocabulary list with a search filter, plays each word's audio through one
 * shared MediaPlayer, and scores speech recognition results against an expected word. Audio comes
 * from a file under the external storage audio folder, which DownloadAudioTask fills first when
 * the file is absent. When AppUtils.streamAudio is set, PrepareAudioTask instead prepares the
 * audio from its URL behind a cancellable loading dialog. Playback started through playWord, the
 * download task or the prepare task goes through startPlayer, which starts the player, sets up the
 * seek bar and starts a 100 ms poller that moves it. The list buttons, the play button and the
 * tasks' UI callbacks all read and replace the shared fields currentWord, normalSpeed, isPaused,
 * isPrepared and mediaPlayer. A data source is set only on a player fresh from resetMediaPlayer,
 * createPlayer or onCreate, because MediaPlayer accepts a data source only in its idle state.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class VocabularyPlayActivity extends Activity {

    /**
     * Request code matched in onActivityResult, whose switch also tests the literal 1234, so both
     * must change together.
     */
    private final int speechRequestCode = 1234;
    private String expectedWord = "";

    private EditText searchEditText;
    private ListView listView;

    private ArrayList<QuizItem> vocabularyList;
    private MediaPlayer mediaPlayer;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Holds the audio URL of the selected item, not its text: the listen button's tag and the
     * start-up pick in onCreate both come from getAudioUrl, and file names and downloads are
     * derived from it.
     */
    private String currentWord = "";
    /**
     * Playback position and length in milliseconds as read from the MediaPlayer, kept as doubles
     * and cast to int for the seek bar.
     */
    private double currentPosition = 0;
    private double duration = 0;
    /**
     * 0 until startPlayer has set the seek bar's maximum and listener, then 1; the listen button
     * resets it to 0 so the next startPlayer sizes the bar to the new clip.
     */
    private int seekSetupDone = 0;
    private TextProgressBar progressBar;
    private Handler progressHandler = new Handler();
    private boolean normalSpeed;
    /**
     * True while nothing is playing; playClick flips it before acting, and the completion listener
     * and a cancelled preparation restore it.
     */
    private boolean isPaused = true;
    /**
     * Used only in streaming mode: true once PrepareAudioTask has prepared the current URL, so
     * preparePlayback can resume with startPlayer instead of preparing again; playWord and
     * onCancelled clear it.
     */
    private boolean isPrepared;
    private ProgressDialog loadingDialog;
    private AsyncTask<String, String, String> preparationTask;
    private String audioFileName;
    /**
     * Makes the first play click go through playOrDownloadAudio, which may download; later clicks
     * resume the existing player through startPlayer.
     */
    private boolean isFirstPlay = true;

    /**
     * Compares the recognised phrase with the expected one word by word at the same index and
     * returns the text shown to the user. Question marks, full stops and exclamation marks are
     * dropped and case is ignored. Because words are matched by position, one inserted word shifts
     * every later comparison. The ^PERCENT^ marker in the header is replaced by the score once it
     * is known.
     */
    private String evaluatePronunciation(String spoken, String expected) {
        String expected1, spoken1, message, message3, message4;
        int errorCount = 0;

        expected1 = expected.replace("?", "").replace(".", "").replace("!", "").toLowerCase();
        spoken1 = spoken.replace("?", "").replace(".", "").replace("!", "").toLowerCase();

        message = "^PERCENT^\n\n";
        message = message + "You've said: " + spoken1 + "\n";

        String[] inputs = spoken1.trim().split(" ");

        String[] answers = expected1.trim().split(" ");
        String answer = "";
        String input = "", inpu2 = "", missing = "";
        String delim = ", ";
        int state = 0;

        // errorCount 999: all expected words said plus extra ones
        // errorCount 1000: the words said are right but some are missing
        if (inputs.length >= answers.length) {
            // At least as many spoken words as expected: only the first answers.length of them are
            // compared, and any surplus is left for the 999 case below.
            for (String str : inputs) {
                if (state >= answers.length)
                    break;
                answer = answers[state].trim().toLowerCase();
                if (!str.toLowerCase().equalsIgnoreCase(answer)) {
                    errorCount++;
                    inpu2 += answer + delim;
                }
                state++;
            }

            // Example: expected "hello", spoken "hello there": the one compared word matches, so
            // errorCount becomes 999 and input is the spoken text with the expected text removed,
            // "there".
            if (inputs.length > answers.length && errorCount == 0) {
                errorCount = 999;
                input = spoken1.replace(expected1, "").trim();
            }
        } else {
            // Fewer spoken words than expected: the spoken ones are compared by index and the
            // unmatched expected tail is collected in missing.
            for (int i = 0; i < answers.length; i++) {
                answer = answers[i];
                if (i < inputs.length) {
                    String spokenWord = inputs[i].trim().toLowerCase();

                    if (!answer.toLowerCase().equalsIgnoreCase(spokenWord)) {
                        errorCount++;
                        inpu2 += answer + delim;
                    }
                } else {
                    missing += answer + delim;
                }
            }

            // Every spoken word matched but some are missing; the trim leaves a trailing comma
            // that the substring below removes.
            if (errorCount == 0) {
                missing = missing.trim();
                errorCount = 1000;
            }
        }

        if (errorCount > 0) {
            if (errorCount == 999) {
                message4 = "Good, but there are unnecessary word(s): " + input + "\n\n";
                message4 += "TRY AGAIN!";

            } else if (errorCount == 1000) {
                // Score is the share of expected words that were said, in integer percent: 2 of 3
                // words gives 200 / 3 = 66%.
                message3 = String.valueOf((inputs.length * 100) / answers.length) + "%";
                message3 += " - TRY AGAIN!";
                message4 = message.replace("^PERCENT^", message3);

                // missing ends in a comma, with or without a space, and cutting at its trimmed
                // length minus one drops it: "sir, " becomes "sir".
                if (missing.length() > 0)
                    message4 += "Missing pronunciation: " + missing.substring(0, missing.trim().length() - 1);
            } else {
                // Some words differ. Example: expected "good morning", spoken "good evening":
                // inpu2 is "morning, ", shown as "Wrong pronunciation: morning", so the list names
                // the expected words, not the spoken ones.
                message4 = message + "Wrong pronunciation: " + inpu2.trim().substring(0, inpu2.trim().length() - 1);

                if (missing.length() > 0)
                    message4 += "\nMissing pronunciation: " + missing.substring(0, missing.trim().length() - 1);

                // Correct words over expected words: with 2 compared, 1 error and 2 expected, (2 -
                // 1) * 100 / 2 gives 50%. Missing words lower the score only through the
                // denominator.
                message3 = String.valueOf(((Math.min(inputs.length, answers.length) - errorCount) * 100) / answers.length);
                message3 += "% - TRY AGAIN!";
                message4 = message4.replace("^PERCENT^", message3);
            }
        } else {
            // errorCount stays 0 only when both phrases have the same number of words and every
            // word matches, since the other all-matching cases became 999 or 1000.
            message4 = "AWESOME!\n\nYour pronunciation is abosulutely correct.";
        }
        return message4;
    }

    /**
     * For a blank term, returns the full list object itself, so callers must not modify the
     * result; otherwise returns a new list of the items whose word contains the term, ignoring
     * case. The term is trimmed only for the blank test, so leading or trailing spaces take part
     * in the match.
     */
    private ArrayList<QuizItem> filterWords(String searchTerm) {
        ArrayList<QuizItem> filteredWords = null;

        if (searchTerm.trim().isEmpty())
            return vocabularyList;
        else
            filteredWords = new ArrayList<QuizItem>();

        for (QuizItem word : vocabularyList) {
            if (word.word.toLowerCase().contains(searchTerm.toLowerCase())) {
                filteredWords.add(word);
            }
        }

        return filteredWords;
    }

    private AdView adView;

    /**
     * Creates the banner in code and adds it to the adViewContainer layout; the listener shows it
     * when an ad loads and hides it on failure. NoClassDefFoundError is caught on its own because
     * it is an Error, not an Exception, and it is raised when the ads library classes are absent
     * at run time. Either failure hides the view if it was already created.
     */
    private void loadAd() {
        try {
             {
                LinearLayout layout = (LinearLayout) this.findViewById(R.id.adViewContainer);
                adView = new AdView(VocabularyPlayActivity.this);
                adView.setAdSize(AdSize.g);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        adView.setVisibility(View.GONE);
                    }
                });

                adView.setVisibility(View.VISIBLE);
                layout.addView(adView);

                // Initiate a generic request to load it with an ad
                AdRequest adRequest = new AdRequest.Builder().a();
                adView.loadAd(adRequest);

            }
              } catch (NoClassDefFoundError e) {
                  if (adView != null)
                      adView.setVisibility(View.GONE);
        } catch (Exception ex) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds QuizItem rows of row_vocab, reusing recycled rows through a ViewHolder kept in the
     * row's tag. Each button carries its data in its own tag, which the shared click listeners
     * read back, so one listener instance serves every row.
     */
    private class WordListAdapter extends ArrayAdapter<QuizItem> {

        private ArrayList<QuizItem> items;

        public WordListAdapter(Context context, int textViewResourceId,
                               ArrayList<QuizItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_vocab, null);

                holder = new ViewHolder();
                holder.listenButton = (ImageButton) v.findViewById(R.id.cmdListen);
                holder.listenButton.setOnClickListener(listenListener);

                holder.slowListenButton = (ImageButton) v.findViewById(R.id.cmdListen1);
                holder.slowListenButton.setOnClickListener(dictListener);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            QuizItem o = items.get(position);
            if (o != null) {
                // The listen button stores the audio URL and the second button stores the word
                // text; listenListener and dictListener depend on exactly these tags.
                holder.listenButton.setTag(o.getAudioUrl());
                holder.slowListenButton.setTag(o.word);

                ((TextView) v.findViewById(R.id.bottomtext)).setText(o.word);
                ((TextView) v.findViewById(R.id.phonic)).setText(o.phonetic);

                ImageView img = (ImageView) v.findViewById(R.id.imgDownloaded);

                // The downloaded marker checks only the normal-speed file in the audio folder,
                // using the same naming rule as playWord.
                String audioFileName1 = AppUtils.getFileName(o.getAudioUrl());

                File f = new File(Environment.getExternalStorageDirectory().toString() + "/" + AppUtils.audioFolder + "/" + audioFileName1);
                if (f.exists()) {
                    img.setVisibility(View.VISIBLE);
                } else {
                    img.setVisibility(View.GONE);
                }

                // An audio URL of "_" marks a word without audio. Visibility is set in both
                // branches because recycled rows may still carry the previous row's state.
                if(o.getAudioUrl().equalsIgnoreCase("_"))
                    ((ImageButton) v.findViewById(R.id.cmdListen)).setVisibility(View.GONE);
                else
                    ((ImageButton) v.findViewById(R.id.cmdListen)).setVisibility(View.VISIBLE);

            }
            return v;
        }
    }

    private static class ViewHolder {
        public ImageButton listenButton;
        public ImageButton slowListenButton;
    }

    /**
     * Plays the tapped row at normal speed; resetting seekSetupDone makes startPlayer size the
     * seek bar to this clip.
     */
    private View.OnClickListener listenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            normalSpeed = true;
            currentWord = v.getTag().toString();
            seekSetupDone = 0;
            playWord();

        }
    };

    /**
     * Remembers the word as the target for a later speech result in onActivityResult and opens the
     * dictionary dialog for it.
     */
    private View.OnClickListener dictListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expectedWord = v.getTag().toString();
            showDictionary(expectedWord);
        }
    };

    private int buttonSizePx;

    /**
     * Wires the views, builds the list and a first player, and picks the first item that has audio
     * as the default for the play button; AppUtils.init runs before AppUtils.db is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_vocabularyplay);

        try {
            // Class.forName initialises AsyncTask on the calling thread, here the main thread,
            // before any task is created; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // 34 dp converted to pixels and rounded: at density 2.0 this is 68.5, truncated to 68.
        buttonSizePx = (int) (34 * getResources().getDisplayMetrics().density + 0.5f);

        isFirstPlay = true;

        searchEditText = (EditText) findViewById(R.id.txtSearch);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit rebuilds the adapter from the current search text.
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
        isPrepared = false;

        progressBar.setMax(100);
        progressBar.setIndeterminate(false);

        // This first player has no completion listener; only players made by resetMediaPlayer get
        // one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        if (AppUtils.streamAudio) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        AppUtils.init(this);
        normalSpeed = true;

        vocabularyList = AppUtils.db.getVocabulary();

        refreshList(false);

        // Picks the first item whose audio URL is not "_"; if no item has audio, currentWord stays
        // empty.
        if (vocabularyList.size() > 0) {
            for (QuizItem item : vocabularyList) {
                if (!item.getAudioUrl().equalsIgnoreCase("_")) {
                    currentWord = item.getAudioUrl();
                    break;
                }
            }
        }

        loadAd();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading Audio. Please wait...");
        // Cancelling the loading dialog cancels the preparation task, which leads to its
        // onCancelled replacing the player.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (preparationTask != null)
                    preparationTask.cancel(true);
            }
        });
    }

    /**
     * Sets a new adapter on each call: filtered by the search box when filter is true, the full
     * vocabulary list otherwise.
     */
    private void refreshList(boolean filter) {
        WordListAdapter adapter;
        if (filter) {
            ArrayList<QuizItem> filteredWords = filterWords(searchEditText
                    .getText().toString());
            adapter = new WordListAdapter(this, R.layout.row_vocab,
                    filteredWords);
            listView.setAdapter(adapter);
        } else {
            adapter = new WordListAdapter(this, R.layout.row_vocab,
                    vocabularyList);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Replaces the current player with a fresh idle one so a new data source can be set. When
     * mediaPlayer is null, as after onDestroy, it returns without creating a player.
     */
    private void resetMediaPlayer() {
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
        } else
            return;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        if (AppUtils.streamAudio) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        // On completion the button shows play again and isPaused becomes true, so the next play
        // click starts playback rather than pausing.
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

    private void showDictionary(String word) {
        new DictionaryDialog(this, word).show();
    }

    /**
     * Used by the first play click when not streaming. It checks only the normal-speed file: a
     * missing file starts a download whose onDownloaded plays it, while an existing file is played
     * at once by calling start directly rather than through startPlayer. In streaming mode it does
     * nothing.
     */
    private void playOrDownloadAudio() {
        audioFileName = AppUtils.getFileName(currentWord);
        File f = new File(Environment.getExternalStorageDirectory().toString()
                + "/" + AppUtils.audioFolder + "/" + audioFileName);

        if (!AppUtils.streamAudio) {
            // isFile implies exists, so this condition is true exactly when the file is absent.
            if (!f.exists() && !f.isFile()) {
                progressBar.setVisibility(View.VISIBLE);
                playButton.setEnabled(false);
                new DownloadAudioTask().execute(currentWord);
            } else {
                progressBar.setVisibility(View.GONE);
                try {
                    resetMediaPlayer();
                    mediaPlayer.setDataSource(Environment
                            .getExternalStorageDirectory().toString()
                            + "/"
                            + AppUtils.audioFolder + "/" + audioFileName);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (IOException IO) {
                    Toast.makeText(getApplicationContext(),
                            "Unable to play audio. Please try again.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Downloads the URL passed to execute into the audio folder, or its slow100 subfolder when
     * normalSpeed is false, and then plays it. Progress reaches progressBar through
     * publishProgress. On any failure the partial file is deleted and the task cancels itself, so
     * onCancelled runs instead of onPostExecute.
     */
    class DownloadAudioTask extends AsyncTask<String, String, String> {

        private String downloadedFileName;

        @Override
        protected String doInBackground(String... arg0) {
            String file = downloadFile(arg0);
            return file;
        }

        protected String downloadFile(String... arg0) {

            String file = null;
            InputStream input = null;
            OutputStream output = null;
            String outPath = null;

            try {

                URL url = new URL(arg0[0]);
                URLConnection urlConnection = url.openConnection();
                urlConnection.connect();

                // The length comes from this first connection; the bytes are read from a second
                // stream opened by url.openStream.
                int fileLength = urlConnection.getContentLength();

                input = new BufferedInputStream(url.openStream(),
                        8192);
                // Keeps the name on this task so onDownloaded opens the file this task wrote.
                downloadedFileName = AppUtils.getFileName(arg0[0]);
                // normalSpeed is read here, on the background thread at download time, to choose
                // the target folder.
                if (normalSpeed)
                    outPath = Environment
                            .getExternalStorageDirectory().toString()
                            + "/"
                            + AppUtils.audioFolder + "/" + downloadedFileName;
                else
                    outPath = Environment
                            .getExternalStorageDirectory().toString()
                            + "/"
                            + AppUtils.audioFolder +
                            "/" + "slow100" + "/" + downloadedFileName;
                output = new FileOutputStream(outPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publishes percent, bytes so far and total bytes as strings. For a 20480 byte
                    // file, after five 1024 byte reads total is 5120 and the percent is 5120 * 100
                    // / 20480 = 25. Because total is a long, total * 100 does not overflow int for
                    // large files.
                    publishProgress("" + (int) ((total * 100) / fileLength)
                            , "" + (total)
                            , "" + fileLength);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignore) {
                }
                if (outPath != null)
                    new File(outPath).delete();
                // Cancelling with false does not interrupt this thread; it only makes onCancelled
                // run instead of onPostExecute.
                cancel(false);
            }

            // file is never assigned, so the result passed to onPostExecute is null, and
            // onDownloaded does not use it.
            return file;
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloaded(result);
        }

        /**
         * Runs on the UI thread after a successful download. It takes the name kept by
         * downloadFile, prepares a fresh player on the path for the current speed and starts it.
         * IllegalArgument, IllegalState and Security exceptions are swallowed silently; only an
         * IOException shows a toast.
         */
        protected void onDownloaded(String message) {

            audioFileName = downloadedFileName;
            progressBar.setVisibility(View.GONE);
            playButton.setEnabled(true);
            Toast.makeText(getApplicationContext(),
                    "Audio Downloaded. Now let's get started.",
                    Toast.LENGTH_LONG).show();
            try {
                if (mediaPlayer != null) {
                    resetMediaPlayer();
                    if (normalSpeed)
                        mediaPlayer.setDataSource(Environment
                                .getExternalStorageDirectory().toString()
                                + "/"
                                + AppUtils.audioFolder + "/" + audioFileName);
                    else
                        mediaPlayer.setDataSource(Environment
                                .getExternalStorageDirectory().toString()
                                + "/"
                                + AppUtils.audioFolder
                                + "/" + "slow100" + "/" + audioFileName);
                    mediaPlayer.prepare();
                    // The flag is set to playing before startPlayer, the same way as in playWord.
                    isPaused = false;
                    startPlayer();
                } else if (seekBar != null) {
                    // seekBar is cleared only in onDestroy, after which nothing is played.
                    // Rebuilds missing views and player before setting the data source.
                    initViews();
                    resetMediaPlayer();
                    if (normalSpeed)
                        mediaPlayer.setDataSource(Environment
                                .getExternalStorageDirectory().toString()
                                + "/"
                                + AppUtils.audioFolder + "/" + audioFileName);
                    else
                        mediaPlayer.setDataSource(Environment
                                .getExternalStorageDirectory().toString()
                                + "/"
                                + AppUtils.audioFolder
                                + "/" + "slow100" + "/" + audioFileName);
                    mediaPlayer.prepare();
                    isPaused = false;
                    startPlayer();
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(),
                        "Audio Download Error! Please try again.",
                        Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateDownloadProgress(values);
        }

        /**
         * values hold percent, bytes so far and total bytes, so the text reads like "5120 /
         * 20480".
         */
        protected void updateDownloadProgress(String... values) {
            progressBar.setProgress(Integer.parseInt(values[0]));
            progressBar.setText(values[1] + " / " + values[2]);
        }

        /**
         * Reached after a failed download; restores the progress bar and play button changed by
         * playWord and onPreExecute.
         */
        @Override
        protected void onCancelled() {
            progressBar.setVisibility(View.GONE);
            playButton.setEnabled(true);
            Toast.makeText(getApplicationContext(),
                    "Audio Download Error! Please try again.",
                    Toast.LENGTH_LONG).show();
        }

        /**
         * Runs on the UI thread before the download starts: it disables seeking and the play
         * button and resets the player so nothing plays while the file is written.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seekBar.setEnabled(false);
            mediaPlayer.reset();
            playButton.setEnabled(false);
            Toast.makeText(getApplicationContext(),
                    "Please wait for downloading audio file...",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills in any view or player field that is null. The player it creates loops, unlike the
     * players made elsewhere, and has no completion listener.
     */
    private void initViews() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setLooping(true);
            if (AppUtils.streamAudio) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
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
     * Plays currentWord from the file for the current speed, downloading it first if the file is
     * absent; in streaming mode it prepares the URL instead. The player is reset first, and the
     * seek bar stays disabled until startPlayer enables it.
     */
    private void playWord() {

        resetMediaPlayer();
        seekBar.setEnabled(false);
        audioFileName = AppUtils.getFileName(currentWord);
        File f;
        if (normalSpeed) {
            f = new File(Environment.getExternalStorageDirectory().toString()
                    + "/" + AppUtils.audioFolder + "/" + audioFileName);
        } else {
            f = new File(Environment.getExternalStorageDirectory().toString()
                    + "/" + AppUtils.audioFolder +
                    "/" + "slow100" + "/" + audioFileName);
        }
        if (!AppUtils.streamAudio) {
            if (!f.exists() && !f.isFile()) {
                progressBar.setVisibility(View.VISIBLE);
                playButton.setEnabled(false);
                new DownloadAudioTask().execute(currentWord);
            } else {
                progressBar.setVisibility(View.GONE);
                try {
                    try {
                        if (normalSpeed)
                            mediaPlayer.setDataSource(Environment
                                    .getExternalStorageDirectory().toString()
                                    + "/"
                                    + AppUtils.audioFolder + "/" + audioFileName);
                        else
                            mediaPlayer.setDataSource(Environment
                                    .getExternalStorageDirectory().toString()
                                    + "/"
                                    + AppUtils.audioFolder
                                    + "/" + "slow100" + "/" + audioFileName);

                        mediaPlayer.prepare();
                        // isPaused is set before startPlayer so the play button's next click
                        // pauses.
                        isPaused = false;
                        startPlayer();
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(),
                                "Unable to play audio. Please try again.",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (IllegalStateException e) {
                }
            }
        } else {
            progressBar.setVisibility(View.GONE);
            try {
                // Forces a new preparation because currentWord may have changed since the last
                // one; failures are ignored.
                isPrepared = false;
                preparePlayback();
            } catch (Exception excp) {
            }
        }
    }

    /**
     * Plain replacement player used after a cancelled preparation; like the one from onCreate, it
     * has no completion listener.
     */
    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(false);
        if (AppUtils.streamAudio) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Streaming mode: prepares currentWord in PrepareAudioTask while isPrepared is false,
     * otherwise only restarts the prepared player. The task is kept so the loading dialog's cancel
     * can stop it.
     */
    private void preparePlayback() {
        if (!isPrepared) {
            preparationTask = new PrepareAudioTask();
            preparationTask.execute(currentWord);
        } else
            startPlayer();
    }

    /**
     * Streaming preparation: onPreExecute shows the loading dialog, the background step sets the
     * URL and prepares, and onPostExecute dismisses the dialog, marks the player prepared and
     * starts it.
     */
    class PrepareAudioTask extends AsyncTask<String, String, String> {

        /**
         * prepare() blocks, so it runs off the UI thread here. On failure the dialog is dismissed
         * and the task cancelled, so onCancelled replaces the player.
         */
        protected void prepareAudio(String... params) {
            try {
                // A task cancelled before this point skips setDataSource, leaving the player idle
                // for onCancelled to replace.
                if (isCancelled() == false) {
                    mediaPlayer.setDataSource(params[0]);
                    mediaPlayer.prepare();
                }
            } catch (Exception ex) {
                loadingDialog.dismiss();
                cancel(false);

            }
        }

        @Override
        protected String doInBackground(String... params) {
            prepareAudio(params);
            return null;
        }

        protected void reportProgress(String... params) {
        }

        @Override
        protected void onProgressUpdate(String... params) {
            reportProgress(params);
        }

        protected void onPrepared(String result) {
            loadingDialog.dismiss();
            isPrepared = true;
            startPlayer();
        }

        @Override
        protected void onPostExecute(String result) {
            onPrepared(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected void onCancelled() {
            loadingDialog.dismiss();
            isPrepared = false;
            // Undoes the flip made by playClick: a click set isPaused to false, so after a failed
            // or cancelled preparation it is true again and the button's next click retries.
            isPaused = !isPaused;
            if (mediaPlayer != null)
                mediaPlayer.release();
            createPlayer();
        }
    }

    /**
     * Starts the player and syncs the UI to it: pause icon, a seek bar sized to the clip, and a
     * position poller every 100 ms. initViews runs before start so that a null player or view is
     * rebuilt first. The seek bar's maximum and listener are set only while seekSetupDone is 0, so
     * a resumed clip keeps the size set earlier.
     */
    private void startPlayer() {
        playButton.setImageResource(R.drawable.pause);

        initViews();

        mediaPlayer.start();

        duration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();
        if (seekSetupDone == 0) {
            seekBar.setMax((int) duration);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (mediaPlayer == null)
                        return;

                    // The poller's setProgress calls also arrive here with fromUser false; seeking
                    // only on user drags keeps those updates from moving the player.
                    if (fromUser) {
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
            seekSetupDone = 1;
        }
        seekBar.setEnabled(true);
        seekBar.setProgress((int) currentPosition);

        // First poll after 100 ms; the poller then reposts itself.
        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Moves the seek bar to the player's position every 100 ms. The chain ends when mediaPlayer is
     * null, as after onDestroy, or when onStop removes the pending callback, and onResume restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress((int) currentPosition);
                progressHandler.postDelayed(this, 100);
            }
        }
    };

    private void pausePlayer() {
        mediaPlayer.pause();
    }

    /**
     * setText fires the search watcher, which already shows the full list for a blank term;
     * refreshList(false) then sets the full list again.
     */
    public void clear_click(View v) {
        searchEditText.setText("");
        refreshList(false);
    }

    /**
     * Opens the dictionary with no preset word and leaves expectedWord unchanged.
     */
    public void dict_click(View v) {
        new DictionaryDialog(this, "").show();
    }

    /**
     * Downloads currentWord even if its file exists, to the path chosen by normalSpeed; the task
     * then plays it.
     */
    public void downloadClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        new DownloadAudioTask().execute(currentWord);
    }

    /**
     * finish closes this screen so it does not stay on the back stack under MainActivity.
     */
    public void goMainClick(View v) {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();

    }

    /**
     * Handles speech recognition results for request code 1234. Only the first entry of
     * EXTRA_RESULTS is scored, against expectedWord, the word last picked with a row's second
     * button. Results that are not RESULT_OK, or that have no data, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1234:
                if (requestCode == speechRequestCode) {
                    if (resultCode == RESULT_OK && null != data) {
                        ArrayList<String> text = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        String spoken = text.get(0);
                        String message = evaluatePronunciation(spoken, expectedWord);
                        AppUtils.showMessage(this, message);
                    }
                }
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.b();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null)
            adView.a();

        // onStop removed the poller, so it is restarted here if audio kept playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            seekBar.setProgress((int) currentPosition);
            progressHandler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Toggles between play and pause. Without streaming, the first play goes through
     * playOrDownloadAudio and later plays resume with startPlayer; with streaming, play goes
     * through preparePlayback, which prepares only while isPrepared is false. Example: isPaused
     * starts true, so the first click makes it false and plays, and a second click makes it true
     * and pauses.
     */
    public void playClick(View v) {
        isPaused = !isPaused;
        if (!AppUtils.streamAudio) {
            if (!isPaused) {
                playButton.setImageResource(R.drawable.pause);
                if (isFirstPlay) {
                    isFirstPlay = !isFirstPlay;
                    playOrDownloadAudio();
                } else
                    startPlayer();

            } else {
                playButton.setImageResource(R.drawable.play);
                pausePlayer();
            }
        } else if (!isPaused) {
            preparePlayback();
        } else {
            playButton.setImageResource(R.drawable.play);
            pausePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the 100 ms poller while the screen is hidden.
        progressHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Releases the player and sets seekBar and mediaPlayer to null. The null player ends the
     * poller, and with both fields null a late onDownloaded skips playback.
     */
    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.c();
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
}
