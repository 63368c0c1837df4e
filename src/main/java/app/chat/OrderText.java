/*
 * Holds an order number, the text said, an index and an enabled flag, all set in the constructor.
 */
package app.chat;

public final class OrderText {

    private String orderNo;
    private String textSaid;
    private int index;
    private boolean enabled;

    public OrderText(String orderno, String textsaid, int index, boolean enabled) {
        this.orderNo = orderno;
        this.textSaid = textsaid;
        this.index = index;
        this.enabled = enabled;
    }

    public final String getOrderNo() {
        return this.orderNo;
    }

    /**
     * The index is returned as given; no bounds are checked here.
     */
    public final int getIndex() {
        return this.index;
    }

    public final String getTextSaid() {
        return this.textSaid;
    }
}
