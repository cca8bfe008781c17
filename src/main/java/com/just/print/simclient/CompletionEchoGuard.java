package com.just.print.simclient;

/**
 * Remembers the inline completion that search() just put into the product field. A fast typist's
 * next keys often repeat letters that the completion already shows; consume() says how many
 * leading characters of such an insert to drop, so "ap" completed to "apPLE " and then typed "p"
 * stays "apPLE " instead of becoming "apPLE p".
 */
final class CompletionEchoGuard {
    /** Keys that come later than this after the completion, or after the last echo, are typed on purpose. */
    private static final long WINDOW_MILLIS = 1500;

    private String typed;
    private String completion;
    private int echoed;
    private long lastMillis;

    void reset() {
        completion = null;
    }

    void arm(String typed, String completion, long uptimeMillis) {
        this.typed = typed;
        this.completion = completion;
        echoed = 0;
        lastMillis = uptimeMillis;
    }

    /**
     * Returns 0 when nothing is armed, for deletions and edits away from the end of the completed
     * text, and once the insert stops following the completion; then the guard disarms.
     */
    int consume(String dest, int dstart, int dend, String inserted, long uptimeMillis) {
        if (completion == null) return 0;
        if (inserted.isEmpty() || uptimeMillis - lastMillis > WINDOW_MILLIS || !dest.equals(completion)
                || dstart != dest.length() || dend != dest.length()) {
            reset();
            return 0;
        }
        int position = typed.length() + echoed;
        int count = 0;
        while (count < inserted.length() && position + count < completion.length()
                && completion.regionMatches(true, position + count, inserted, count, 1)) count++;
        echoed += count;
        lastMillis = uptimeMillis;
        // With 2 of "abc" consumed the insert keeps "c", which no longer follows the completion.
        if (count < inserted.length() || position + count >= completion.length()) reset();
        return count;
    }
}
