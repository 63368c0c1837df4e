/*
 * Holds one learning record: an id, counts of correct and wrong answers, a date string, a streak
 * and a minute count, all set in the constructor.
 */
package app.chat;

public final class LearnRecord {

    private int id;
    private int correct;
    private int wrong;
    /**
     * The date is kept as the string passed in; nothing here parses it or checks its format.
     */
    private String learnDate;
    private int streak;
    private int minutes;

    public LearnRecord(int id, int correct, int wrong, String learn_date, int streak, int minutes) {
        this.id = id;
        this.correct = correct;
        this.wrong = wrong;
        this.learnDate = learn_date;
        this.streak = streak;
        this.minutes = minutes;
    }

    public final int getMinutes() {
        return this.minutes;
    }

    public final String getLearnDate() {
        return this.learnDate;
    }

    public final int getId() {
        return this.id;
    }

    public final int getWrong() {
        return this.wrong;
    }

    public final int getCorrect() {
        return this.correct;
    }

    public final int getStreak() {
        return this.streak;
    }
}
