/*
 * Holds an id with a changeable label and an extra string.
 */
package app.chat;

public final class Tag {

    private int id;
    private String label;
    /**
     * The constructor does not set extra, so getExtra returns null until setExtra is called.
     */
    private String extra;

    public Tag(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setExtra(String extra) {
        this.extra = extra;
    }
}
