package app.chat;

public final class Sentence {

    private int id;
    private String content;
    private String audioUrl;
    private String topic;

    public Sentence(int id, String content, String audioUrl, String topic) {
        this.id = id;
        this.content = content;
        this.audioUrl = audioUrl;
        this.topic = topic;
    }

    public final int getId() {
        return this.id;
    }

    public final int getIndex() {
        return this.id;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getText() {
        return this.content;
    }

    public final String getAudioUrl() {
        return this.audioUrl;
    }

    public final String getTopic() {
        return this.topic;
    }
}
