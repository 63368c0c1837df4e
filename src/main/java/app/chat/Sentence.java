/*
 * Immutable holder for one sentence: getIndex returns the id passed to the constructor, getText
 * returns the content and getAudioUrl returns the audio URL, with no setters.
 */
package app.chat;

public final class Sentence {

    private int id;
    private String content;
    private String audioUrl;

    public Sentence(int id, String content, String audioUrl, String topic) {
        this.id = id;
        this.content = content;
        this.audioUrl = audioUrl;
    }

    public final int getIndex() {
        return this.id;
    }

    public final String getText() {
        return this.content;
    }

    public final String getAudioUrl() {
        return this.audioUrl;
    }
}
