/*
 * Lets a caller check whether playback is running and pause it.
 */
package com.ixvovio.merge;

public interface INeedStop {
    boolean isPlaying();
    void handlePause();
}
