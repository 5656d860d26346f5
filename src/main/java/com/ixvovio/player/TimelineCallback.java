package com.ixvovio.player;

import com.ixvovio.openfile.recyclerview.FileListEntry;

/**
 * What PlaybackService tells the screens that registered with PlaybackService.addTimelineCallback.
 * Event times are System.nanoTime() stamps.
 */
public interface TimelineCallback {
    /** The song the player is on (null when none). */
    void setSong(long eventTime, FileListEntry song);

    /** The player's state: PlaybackService.STATE_*. */
    void setState(long eventTime, int state);

    /** The list of songs changed. */
    void onTimelineChanged();

    /** The position in the song changed. */
    void onPositionInfoChanged();

    /** The media on the device changed. */
    void onMediaChange();

    /** The song at pos was replaced by song. */
    void replaceSong(int pos, FileListEntry song);
}
