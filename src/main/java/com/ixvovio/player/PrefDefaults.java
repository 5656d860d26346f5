/*
 * Holds default values for the app's preferences as constants: on/off flags, numeric settings,
 * choices stored as strings, and the default Action for cover press, cover long press, shake and
 * vertical swipes.
 */
package com.ixvovio.player;

public class PrefDefaults {
    /**
     * Two defaults share this line; the display mode choice is kept as a string.
     */
    public static final boolean IGNORE_AUDIOFOCUS_LOSS = false;    public static final String DISPLAY_MODE = "2";
    /**
     * No default tab order is given here.
     */
    public static final String TAB_ORDER = null;
    public static final String DEFAULT_PLAYLIST_ACTION = "0";
    public static final boolean COVER_ON_LOCKSCREEN = true;
    public static final boolean DISABLE_LOCKSCREEN = false;
    public static final boolean KEEP_SCREEN_ON = false;
    public static final int LIBRARY_PAGE = 0;

    public static final boolean HEADSET_PAUSE = true;
    public static final boolean STOCK_BROADCAST = true;
    public static final boolean HEADSET_ONLY = false;

    public static final boolean VISIBLE_CONTROLS = true;
    /**
     * This line also declares FILESYSTEM_BROWSE_START.
     */
    public static final boolean ENABLE_SHAKE = false;    public static final String FILESYSTEM_BROWSE_START = "";
    /**
     * This line also declares COVERLOADER_SHADOW.
     */
    public static final boolean DOUBLE_TAP = false;    public static final boolean COVERLOADER_SHADOW = true;
    public static final boolean COVERLOADER_VANILLA = true;
    public static final boolean COVERLOADER_ANDROID = true;
    public static final String SELECTED_THEME = "0";
    public static final boolean PLAYBACK_ON_STARTUP = false;

    public static final boolean MEDIA_BUTTON = true;
    public static final boolean MEDIA_BUTTON_BEEP = true;

    public static final int SHAKE_THRESHOLD = 80;

    public static final boolean AUDIO_VISUALIZER_EFFECT = true;
    public static final int AUTOPLAYLIST_PLAYCOUNTS = 0;
    /**
     * Like the other choice defaults, this one is stored as a string rather than an int.
     */
    public static final String DEFAULT_ACTION_INT = "6";
    public static final boolean ENABLE_ALBUM_REPLAYGAIN = false;
    public static final boolean ENABLE_READAHEAD = false;
    public static final boolean ENABLE_SCROLL_TO_SONG = false;
    public static final boolean ENABLE_TRACK_REPLAYGAIN = false;
    public static final int IDLE_TIMEOUT = 3600;
    public static final String NOTIFICATION_ACTION = "0";
    public static final String NOTIFICATION_MODE_DEF = "0";
    public static final boolean NOTIFICATION_NAG = false;
    public static final String NOTIFICATION_VISIBILITY = "0";
    public static final int REPLAYGAIN_BUMP = 75;
    public static final int REPLAYGAIN_UNTAGGED_DEBUMP = 150;
    public static final boolean SCROBBLE = false;
    public static final boolean USE_IDLE_TIMEOUT = false;
    public static final boolean VISIBLE_EXTRA_INFO = false;
    public static final int VOLUME_DURING_DUCKING = 50;
    /**
     * Default gesture actions: a long press on the cover maps to PlayPause, a press to
     * ToggleControls, a shake to NextSong, and swipes up and down to Nothing.
     */
    public static final Action COVER_LONGPRESS_ACTION = Action.PlayPause;
    public static final Action COVER_PRESS_ACTION = Action.ToggleControls;
    public static final Action SHAKE_ACTION = Action.NextSong;
    public static final Action SWIPE_DOWN_ACTION = Action.Nothing;
    public static final Action SWIPE_UP_ACTION = Action.Nothing;

}
