package com.tv.util;

public class Limits {
    /**
     * Fixed at 150; every caller gets the same value.
     */
    public static int getDefaultLimit() {
        return 150;
    }
}
