/*
 * Holds a menu id string with its text, description, rank and count, all fixed at construction
 * because there are no setters.
 */
package app.chat;

public final class MenuEntry {

    private String menuId;
    private String text;
    private String desc;
    private int rank;
    private int count;

    public MenuEntry(String menuID, String text, String desc, int rank, int count) {
        this.menuId = menuID;
        this.text = text;
        this.desc = desc;
        this.rank = rank;
        this.count = count;
    }

    public final String getDesc() {
        return this.desc;
    }

    /**
     * Rank is returned as passed in; this class does no sorting and no range check.
     */
    public final int getRank() {
        return this.rank;
    }

    public final String getMenuId() {
        return this.menuId;
    }

    public final String getText() {
        return this.text;
    }
}
