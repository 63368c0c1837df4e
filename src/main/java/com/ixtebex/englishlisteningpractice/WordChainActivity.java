/*
 * Runs a timed word-chain game against the CPU, where each word must start with the last letter of
 * the previous one. playCpuTurn picks the CPU's word, records and scores it, and restarts a
 * 17-second GameTimer; submit_click checks the user's entry, scores it, and hands control back to
 * playCpuTurn. When the chain ends in X, Y or Z, the CPU picks from a shuffled asset list whose
 * used flags are shared with markWordUsed; other letters and all validity and reuse checks go
 * through AppUtils.LessonStore. When the timer runs out or the CPU has no word, a dialog offers
 * resetGame or a move to MainActivity.
 */
package com.ixtebex.englishlisteningpractice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WordChainActivity extends Activity {
  /**
   * One entry of the x/y/z word list. used becomes true once the CPU plays the word or
   * markWordUsed sees the user play it, and resetWords clears it.
   */
  private class WordEntry {
    public String word;
    public boolean used;

    public WordEntry(String word) {
      this.word = word;
      used = false;
    }
  }

  private AdView adView;
  private boolean gameOver = false;
  private TextView cpuWordText;
  private String cpuWord;
  private TextView userWordText;
  private String userWord;
  private TextView scoreText;
  private TextView infoText;
  private TextView inputText;
  private TextView errorText;
  private TextView timeText;
  private ArrayList<WordEntry> words;
  private int cpuScore;
  private int userScore;
  /**
   * A single countdown reused for every turn: it is cancelled when a word is accepted or the game
   * resets, and playCpuTurn starts it again.
   */
  private GameTimer timer;
  /**
   * Milliseconds per turn, so each turn allows 17 seconds.
   */
  private int totalTime = 17000;
  private int tickInterval = 100;// 0.1 second

  private class GameTimer extends CountDownTimer {

    public GameTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
      timeText.setText(Html.fromHtml("<b><font color='#ffffff'>Time "
          + "</font><font color='Yellow'>" + String.valueOf(0)
          + "</font></b>"));
      // Only opens the game-over dialog while gameOver is false.
      if (!gameOver) {
        this.cancel();
        showGameOver();
      }
    }

    @Override
    public void onTick(long millisUntilFinished) {
      // Shows whole seconds left by integer division, e.g. 16950 ms displays 16 and anything under
      // 1000 ms displays 0.
      timeText.setText(Html.fromHtml("<b><font color='#ffffff'>Time "
          + "</font><font color='Yellow'>"
          + String.valueOf(millisUntilFinished / 1000) + "</font></b>"));
    }
  }

  /**
   * Reuses the loaded list when there is one: every used flag is cleared and the order reshuffled
   * so the CPU's x/y/z picks vary between games. Only a null list causes the asset to be read.
   */
  private void resetWords() {
    if (this.words != null) {
      for (WordEntry entry : this.words) {
        entry.used = false;
      }
      Collections.shuffle(this.words);
    } else {
      loadWords();
    }
  }

  /**
   * Type 0 lists the CPU's recorded words and any other value lists the user's, matching the
   * second argument passed to LessonStore.record.
   */
  private void showWordList(int type) {
    // using android AlertDialog.Builder to list items
    List<String> words = AppUtils.LessonStore.getWords(type);
    CharSequence array[] = words.toArray(new String[words.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setNegativeButton("Close",
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }

        });

    if (type == 0) {
      builder.setTitle("CPU's words");
    } else {
      builder.setTitle("My words");
    }
    // With a null listener, tapping an item runs no code of this class; the list is only for
    // viewing.
    builder.setItems(array, null);
    AlertDialog dlg = builder.create();
    // Skips showing the dialog when the activity is already finishing, since its window is going
    // away.
    if (!isFinishing()) {
      dlg.show();
    }
  }

  // Mark the word as used so the CPU won't pick it
  // Only mark words starting with X, Y, Z
  private void markWordUsed(String curr) {
    // Lowercasing before startsWith lets upper-case input match too. Only the first matching entry
    // is flagged, so a duplicate line in the asset stays available to the CPU.
    if (curr.toLowerCase().startsWith("x")
        || curr.toLowerCase().startsWith("y")
        || curr.toLowerCase().startsWith("z")) {
      if (words != null) {
        for (WordEntry entry : this.words) {
          if (entry.word.toLowerCase().equalsIgnoreCase(curr.toLowerCase())) {
            entry.used = true;
            break;
          }

        }
      }
    }
  }

  /**
   * Reads db/xwords.txt as one trimmed word per line into new WordEntry objects, then shuffles
   * them. words is replaced with a new list before reading, so it is non-null afterwards even if
   * opening or reading throws; the exception is swallowed and any entries read so far are kept.
   */
  private void loadWords() {
    try {
      this.words = new ArrayList<WordEntry>();
      InputStream is = getAssets().open("db/xwords.txt");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line = reader.readLine();
      while (line != null) {
        this.words.add(new WordEntry(line.trim()));
        line = reader.readLine();
      }
      is.close();
      reader.close();
      Collections.shuffle(this.words);
    } catch (Exception e) {
      // Do not need to handle this exception
    }
  }

  /**
   * Zeroes both scores, restores the word list, clears the store and both word fields, then starts
   * a new round. Clearing userWordText matters because playCpuTurn reads it to find the next
   * letter, and an empty field makes the CPU start from S.
   */
  private void resetGame() {
    try {
      this.cpuScore = 0;
      this.userScore = 0;
      this.resetWords();
      this.updateScore();
      AppUtils.LessonStore.reset();
      this.inputText.setText("");
      this.userWordText.setText("");
      // Stop the timer; the CPU turn starts it again
      timer.cancel();
      this.playCpuTurn();
    } catch (Exception e) {
      // Do not need handle this exception
    }
  }

  private void updateScore() {
    this.scoreText.setText(" CPU: " + this.cpuScore + "    |    You: "
        + this.userScore);
  }

  /**
   * Takes the CPU's starting letter from the last character of userWordText, or S when that field
   * is empty. For example, after the user plays "apple" the field shows APPLE and the letter
   * becomes e.
   */
  private void playCpuTurn() {
    String lastLetter = "";
    if (this.userWordText.getText().toString().trim().length() > 0)
      lastLetter = this.userWordText
          .getText()
          .toString()
          .substring(
              this.userWordText.getText().toString().trim().length() - 1)
          .toLowerCase();
    else {
      // Start with S letter
      lastLetter = "S";
    }

    this.cpuWord = "";
    // Words ending with X, Y or Z: take an unused word from the x/y/z list
    if (lastLetter.equalsIgnoreCase("x") || lastLetter.equalsIgnoreCase("y")
        || lastLetter.equalsIgnoreCase("z")) {
      // Takes the first unused entry starting with the letter and flags it, so the CPU does not
      // repeat it within a game; because the list is shuffled, the pick varies.
      for (WordEntry entry : this.words) {
        if (!entry.used && entry.word.startsWith(lastLetter)) {
          entry.used = true;
          this.cpuWord = entry.word;
          break;
        }
      }
    } else {
      // Check in store
      this.cpuWord = AppUtils.LessonStore.findWord(lastLetter).trim();
    }
    // An empty result ends the game in the user's favour. The timer was cancelled by submit_click
    // or resetGame, or has not started yet, and it is not restarted on this path.
    if (this.cpuWord.length() <= 0) {
      // Cannot find any words for CPU
      DialogInterface.OnClickListener alertDlgFinishHandler = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent intent;
          // Yes starts a new game; No opens MainActivity without finishing this activity.
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Yes
            resetGame();
            dialog.dismiss();
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            // No
            intent = new Intent(WordChainActivity.this, MainActivity.class);
            startActivity(intent);
            break;
          }
        }
      };
      if(!isFinishing()){
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder
	          .setMessage(
	              "AWESOME! CPU cannot find any words.\nYour score: "
	                  + this.userScore + "\nCPU's score: " + this.cpuScore
	                  + "\nDo you want to play again?.")
	          .setPositiveButton("Yes", alertDlgFinishHandler)
	          .setNegativeButton("No", alertDlgFinishHandler).show();
      }
    } else {
      this.cpuWordText.setText(this.cpuWord.toUpperCase());
      // The 0 marks a CPU word, the same type showWordList uses to title the CPU's list.
      AppUtils.LessonStore.record(this.cpuWord.toLowerCase(), 0);
      // Five points per letter, e.g. "snake" adds 25.
      this.cpuScore += this.cpuWord.length() * 5;
      this.updateScore();
      this.infoText.setText(Html
          .fromHtml("Type a word starting with <b>"
              + this.cpuWord
                  .substring(this.cpuWord.length() - 1).toUpperCase()
              + "</b>"));
      // Restarts the countdown from the full 17 seconds for the user's reply.
      this.timer.start();
    }
  }

  private void showGameOver() {
    DialogInterface.OnClickListener alertDlgFinishHandler = new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
          // Yes
          resetGame();
          dialog.dismiss();
          break;

        case DialogInterface.BUTTON_NEGATIVE:
          // Finish
          Intent intent = new Intent(WordChainActivity.this,
              MainActivity.class);
          startActivity(intent);
          break;
        }
      }
    };

    if(!isFinishing()){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    // Makes the dialog ignore every key except Back, which restarts the game instead of merely
	    // dismissing the dialog.
	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	      @Override
	      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	          // Back key restarts the game
	          resetGame();
	          dialog.dismiss();
	        }
	        return true;// consume every key
	      }
	    });
	    builder
	        .setMessage(
	            "GAME OVER! \nYour score: " + this.userScore
	                + "\nCPU's score: " + this.cpuScore
	                + "\nDo you want to play again?")
	        .setPositiveButton("Yes", alertDlgFinishHandler)
	        .setNegativeButton("No", alertDlgFinishHandler).show();
    }
  }

  public void goMainClick(View view) {
    // Start main activity
    Intent intent = new Intent(this, MainActivity.class);
    // No finish call follows, so this activity and its running timer are left in place.
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_wordchain);
    AppUtils.init();
    this.cpuWordText = (TextView) findViewById(R.id.txtCPUWord);
    this.userWordText = (TextView) findViewById(R.id.txtUserWord);
    this.infoText = (TextView) findViewById(R.id.txtInfo);
    this.inputText = (TextView) findViewById(R.id.txtInput);
    this.errorText = (TextView) findViewById(R.id.txtError);
    this.scoreText = (TextView) findViewById(R.id.txtScore);
    this.timeText = (TextView) findViewById(R.id.txtTime);
    this.cpuScore = 0;
    this.userScore = 0;
    this.updateScore();
    this.inputText.addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
        errorText.setText("");
      }
    });
    this.inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // && binds before ||, so this fires on an Enter key event, or on the IME Done action even
        // when event is null. Returning false leaves the editor's default handling in place.
        if (event != null
            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
            || actionId == EditorInfo.IME_ACTION_DONE) { // enter pressed
          submit_click(null);
        }
        return false;
      }
    });
    // The store is reset and the word list and timer are created before the first CPU turn,
    // because playCpuTurn iterates words and starts timer.
    AppUtils.setup(this);
    AppUtils.LessonStore.reset();
    this.loadWords();
    this.timer = new GameTimer(this.totalTime, this.tickInterval);
    this.playCpuTurn();
  }

  @Override
  public void onDestroy() {
    // Destroy the AdMob ad
    if (adView != null) {
      adView.destroy();
    }
    // Cancelling stops a pending onFinish from opening the game-over dialog after the activity is
    // destroyed.
    timer.cancel();
    super.onDestroy();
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
  }

  public void submit_click(View view) {
    // Checks run in order and stop at the first failure: at least three non-space characters, the
    // right first letter, a word LessonStore accepts, and a word neither side has used.
    if (this.inputText.getText().toString().trim().length() <= 2) {
      this.errorText.setTextColor(Color.rgb(223, 58, 19));
      this.errorText.setText("Word must contain at least 3 characters.");
    } else if (!this.inputText.getText().toString().toUpperCase()
        .startsWith(this.cpuWord.substring(Math.max(0, this.cpuWord.length() - 1))
            .toUpperCase())) {
      this.errorText.setTextColor(Color.rgb(223, 58, 19));
      this.errorText
          .setText("Word must start with '"
              + this.cpuWord.substring(this.cpuWord.length() - 1)
                  .toUpperCase() + "'.");
    } else if (!AppUtils.LessonStore.isValid(this.inputText.getText()
        .toString())) {
      this.errorText.setTextColor(Color.rgb(223, 58, 19));
      this.errorText.setText("Word is wrong.");
    } else if (AppUtils.LessonStore.isUsed(this.inputText.getText().toString()
        .toLowerCase())) {
      this.errorText.setTextColor(Color.rgb(223, 58, 19));
      this.errorText.setText("You/CPU already used this word.");
    } else {
      // This is the correct word.
      this.timer.cancel();
      this.errorText.setText("");
      this.userWord = this.inputText.getText().toString().trim().toLowerCase();
      this.userWordText.setText(this.userWord.toUpperCase());
      // Flags an x/y/z word in the shared list so the CPU cannot answer with it later.
      markWordUsed(this.userWord);
      this.inputText.setText("");
      // The 1 marks a user word, the type showWordList lists under "My words".
      AppUtils.LessonStore.record(this.userWord, 1);
      // Same scoring as the CPU, e.g. a six-letter word adds 30.
      this.userScore += this.userWord.length() * 5;
      this.updateScore();
      this.errorText.setText("Correct.");
      this.errorText.setTextColor(Color.rgb(41, 133, 88));
      this.playCpuTurn();
    }
  }

  public void wordsofcpu_click(View view) {
    // List words of CPU
    this.showWordList(0);
  }

  public void wordsofmine_click(View view) {
    // List words of me
    this.showWordList(1);
  }
}
