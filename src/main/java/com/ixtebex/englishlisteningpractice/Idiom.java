package com.ixtebex.englishlisteningpractice;

/**
 * One idiom row as IdiomSearchActivity and DetailActivity read it. source is "" for rows of
 * idiomlist; favorite is "1" or "0".
 */
public class Idiom {
    public int id;
    public String name;
    public String description;
    public String example;
    public String source;
    public String favorite;

    public Idiom(int id, String name, String description, String example, String source, String favorite) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.example = example;
        this.source = source;
        this.favorite = favorite;
    }

    public int getFavoriteIconRes() {
        return "1".equals(favorite) ? R.drawable.favorite : R.drawable.infavorite;
    }
}
