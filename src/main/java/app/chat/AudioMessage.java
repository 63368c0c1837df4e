package app.chat;

/**
 * Holds the left-side flag, a message, an order number and an audio URL. All are set only in the
 * constructor.
 */
public final class AudioMessage {

    private boolean left;
    private String message;
    private String orderNo;
    private String audioUrl;

    public AudioMessage(boolean left, String message, String orderNo, String audio_url) {
        this.left = left;
        this.message = message;
        this.orderNo = orderNo;
        this.audioUrl = audio_url;
    }

    public final String getAudioUrl() {
        return this.audioUrl;
    }

    public final boolean isLeft() {
        return this.left;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getOrderNo() {
        return this.orderNo;
    }
}
