package com.welrovan.smart.android.snakegame;

/**
 * Colours of the launcher's game; a theme hands out its own instance.
 */
public class GameColor {
}
