package com.gardedor.core;

/**
 * Small helpers shared by the library's classes.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Cuts a zero-padded string at its first zero character.
     * @param s the string read out of a fixed-size, zero-padded field
     * @return the characters before the first zero, or the whole string when it has none
     */
    public static String trim(String s) {
        int end = s.indexOf('\0');
        return end < 0 ? s : s.substring(0, end);
    }
}
