package com.jaldelix.bestradioapp;

/**
 * How the player gets its audio. The radio stations always stream.
 */
public enum PlayerType {
    STREAM
}
