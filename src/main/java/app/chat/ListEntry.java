/*
 * Holds an id, text, description, rank and count set in the constructor.
 */
package app.chat;

public final class ListEntry {

    private int id;
    private String text;
    private String desc;
    private int rank;
    private int count;

    public ListEntry(int id, String text, String desc, int rank, int count) {
        this.id = id;
        this.text = text;
        this.desc = desc;
        this.rank = rank;
        this.count = count;
    }

    /**
     * Rank is returned as given; nothing here checks its range or order.
     */
    public final int getRank() {
        return this.rank;
    }

    public final String getText() {
        return this.text;
    }

    public final int getId() {
        return this.id;
    }
}
