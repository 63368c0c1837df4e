/*
 * Holds one conversation lesson and builds its asset paths from the level and lesson number. The
 * constructor sets only id, title and content, so level and lesson number stay 0 and the zip name
 * stays null until their setters run; callers must set them before asking for any file path.
 * Topic, sub-category and name all read the lesson number, category reads the level, and the audio
 * file is the zip name. Every field is an int or a String, so the whole object serialises.
 */
package app.chat;

import java.io.Serializable;

/**
 * One American conversation lesson, passed as the "data" extra. The level is its category and the
 * lesson number its sub-category; the zip, transcript, vocabulary and quiz are named from both.
 */
public final class ConversationData implements Serializable {

    private int id;
    private String title;
    private String content;
    private int level;
    private int lessonNumber;
    private String zipFileName;

    public ConversationData(int id, String title, String content, String audioUrl) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public final int getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getLessonNumber() {
        return this.lessonNumber;
    }

    public final void setLessonNumber(int lessonNumber) {
        this.lessonNumber = lessonNumber;
    }

    // The topic of a conversation list row is its lesson number.
    public final int getTopic() {
        return this.lessonNumber;
    }

    public final void setTopic(int topic) {
        this.lessonNumber = topic;
    }

    /**
     * Returns the lesson number as text, for example 7 gives "7".
     */
    public final String getName() {
        return String.valueOf(this.lessonNumber);
    }

    public final String getZipFileName() {
        return this.zipFileName;
    }

    public final void setZipFileName(String zipFileName) {
        this.zipFileName = zipFileName;
    }

    public final int getCategory() {
        return this.level;
    }

    public final int getSubCategory() {
        return this.lessonNumber;
    }

    public final String getAudioFile() {
        return this.zipFileName;
    }

    /**
     * With level 2 and lesson number 5 this gives voa_conversations/c.2.5.txt; the vocabulary and
     * quiz paths below follow the same pattern with the v. and q. prefixes.
     */
    public final String getContentFile() {
        return "voa_conversations/c." + this.level + "." + this.lessonNumber + ".txt";
    }

    public final String getVocabFile() {
        return "voa_conversations/v." + this.level + "." + this.lessonNumber + ".txt";
    }

    public final String getQuizFile() {
        return "voa_conversations/q." + this.level + "." + this.lessonNumber + ".txt";
    }
}
