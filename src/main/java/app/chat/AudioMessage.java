package app.chat;

/**
 * Holds a success flag, a message, an order number and an audio URL. All are set only in the
 * constructor.
 */
public final class AudioMessage {

    private boolean success;
    private String message;
    private String orderNo;
    private String audioUrl;

    public AudioMessage(boolean success, String message, String orderNo, String audio_url) {
        this.success = success;
        this.message = message;
        this.orderNo = orderNo;
        this.audioUrl = audio_url;
    }

    public final String getAudioUrl() {
        return this.audioUrl;
    }

    public final boolean isSuccess() {
        return this.success;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getOrderNo() {
        return this.orderNo;
    }
}
