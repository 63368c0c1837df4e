/*
 * Holds one idiom with a public rowId and favorite and a read-only name, description and example.
 * getFavoriteIconRes compares against the literal, so only the exact string "1" gives the
 * favourite icon; "0", null or any other value gives the other drawable.
 */
package com.ixtebex.englishlisteningpractice;

/**
 * One idiomlist row as IdiomsListActivity and DetailActivity read it. favorite is "1" or "0".
 */
public class Idiom2 {
    public int rowId;
    public String favorite;
    private String name;
    private String description;
    private String example;

    public Idiom2(int rowId, String name, String description, String example, String favorite) {
        this.rowId = rowId;
        this.name = name;
        this.description = description;
        this.example = example;
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getExample() {
        return example;
    }

    public int getFavoriteIconRes() {
        return "1".equals(favorite) ? R.drawable.favorite : R.drawable.infavorite;
    }
}
