/*
 * Holds a word with its word set and source strings, all set once in the constructor and read
 * through getters.
 */
package app.chat;

public final class WordEntry {

    private String word;
    private String wordSet;
    private String source;

    public WordEntry(String word, String wordSet, String source) {
        this.word = word;
        this.wordSet = wordSet;
        this.source = source;
    }

    public final String getSource() {
        return this.source;
    }

    public final String getWord() {
        return this.word;
    }

    public final String getWordSet() {
        return this.wordSet;
    }
}
