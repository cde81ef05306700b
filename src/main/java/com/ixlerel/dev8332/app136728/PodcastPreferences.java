/*
 * Shows the preference screen from podcast_preferences.xml and reads back the chosen player type
 * from the default shared preferences under "player_type".
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The podcast settings: how an episode that is not downloaded plays. */
public class PodcastPreferences extends PreferenceActivity {

    static final String PLAYER_TYPE = "player_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The player type the settings hold, STREAM until one is chosen. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
