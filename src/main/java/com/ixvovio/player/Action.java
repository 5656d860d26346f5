/*
 * Lists the actions a control can trigger and reads a configured action from SharedPreferences by
 * its stored constant name.
 */
package com.ixvovio.player;

import android.content.SharedPreferences;

enum Action {
    OpenFile,
    Nothing,
    List,
    PlayPause,
    NextSong,
    PreviousSong,
    Repeat,
    Shuffle,
    ClearQueue,
    ShowQueue,
    ToggleControls,
    SeekForward,
    SeekBackward,;
    /**
     * A missing key gives def, and so does any exception, such as a stored name matching no
     * constant.
     */
    public static Action getAction(SharedPreferences prefs, String key, Action def) {
        try {
            final String value = prefs.getString(key, null);
            return value == null ? def : Enum.valueOf(Action.class, value);
        } catch (final Exception e) {
            return def;
        }
    }
}
