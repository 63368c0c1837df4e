/*
 * Counter holder: each topic count starts at 0, is written by its numbered setter and read by a
 * named getter, so setLearntTopic1 feeds getIelts. Counts are stored as given, with no range
 * check.
 */
package app.chat;

/** Learnt word counts for topics 0 (core), 1 (IELTS) and 2 (TOEIC). */
public final class TopicStats {

    private int learntTopic0;
    private int learntTopic1;
    private int learntTopic2;

    public final void setLearntTopic0(int count) {
        this.learntTopic0 = count;
    }

    public final void setLearntTopic1(int count) {
        this.learntTopic1 = count;
    }

    public final void setLearntTopic2(int count) {
        this.learntTopic2 = count;
    }

    public final int getCore() {
        return this.learntTopic0;
    }

    public final int getIelts() {
        return this.learntTopic1;
    }

    public final int getToeic() {
        return this.learntTopic2;
    }
}
