package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {

    private static final Random sRandom = new Random();

    // A random number from 0 up to, not including, max.
    public static int getIntRandomZeroTo(int max) {
        return sRandom.nextInt(max);
    }
}
