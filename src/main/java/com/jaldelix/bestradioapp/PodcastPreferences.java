package com.jaldelix.bestradioapp;

import android.content.Context;

/**
 * The player settings that a station reads when it starts.
 */
public class PodcastPreferences {

    /**
     * @return the player type to use; the radio stations always stream, so it is
     * {@link PlayerType#STREAM}
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
