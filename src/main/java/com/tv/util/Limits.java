package com.tv.util;

public class Limits {
    /**
     * The ads scroller's item transition time, fixed at 150 ms.
     */
    public static int getItemTransitionTimeMillis() {
        return 150;
    }
}
