/*
 * Holds a word with its class, level and phonetic strings.
 */
package app.chat;

public final class WordInfo {

    private String word;
    private String wordClass;
    private String wordLevel;
    private String wordPhonic;

    public WordInfo(String Word, String WordClass, String WordLevel, String WordPhonic) {
        this.word = Word;
        this.wordClass = WordClass;
        this.wordLevel = WordLevel;
        this.wordPhonic = WordPhonic;
    }

    public final String getWord() {
        return this.word;
    }

    public final String getWordPhonic() {
        return this.wordPhonic;
    }

    // Expands the abbreviated word class letters into words.
    public final String getWordClassName() {
        // "v" becomes "verb" and "n" becomes "noun"; "verb" has no n, so the second replace leaves
        // it intact. A null class throws.
        return this.wordClass.replace("v", "verb").replace("n", "noun");
    }
}
