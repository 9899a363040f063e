package me.brirerio.randomcrafting.game;

/**
 * Formats elapsed challenge time as hours, minutes and seconds; hours keep counting past 24.
 */
public final class Stopwatch {
    private Stopwatch() {}

    public static String format(long startMillis, long nowMillis) {
        // Partial seconds are dropped: 90,062,000 ms elapsed is 90,062 s, shown as 25:01:02.
        long seconds = (nowMillis - startMillis) / 1000L;
        return String.format("%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }
}
