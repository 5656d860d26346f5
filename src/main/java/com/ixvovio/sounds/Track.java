package com.ixvovio.sounds;

/**
 * One channel of a SoundFile; disabled channels are left out of playback and edits.
 */
public class Track {
    private boolean mEnabled = true;

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
