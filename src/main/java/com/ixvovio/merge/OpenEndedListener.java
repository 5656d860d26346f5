/*
 * Callback told that opening a sound file has ended, with the file and whether opening succeeded.
 */
package com.ixvovio.merge;

import com.ixvovio.sounds.SoundFile;

public interface OpenEndedListener {
    void reportOpenEnded(SoundFile soundFile, boolean openResult);
}
