package app.chat;

public final class Tag {

    private int id;
    private String label;
    private String extra;

    public Tag(int id, String Col2) {
        this.id = id;
        // extra is not set here, so getExtra returns null until setExtra is called.
        this.label = Col2;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getExtra() {
        return this.extra;
    }

    public final void setLabel(String str) {
        this.label = str;
    }

    public final void setExtra(String str) {
        this.extra = str;
    }
}
