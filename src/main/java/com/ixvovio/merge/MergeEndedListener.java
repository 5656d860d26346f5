package com.ixvovio.merge;

import com.ixvovio.sounds.SoundViewParams;

public interface MergeEndedListener {
    /**
     * The view state after the merge, or null when it was cancelled.
     */
    void reportMergeEnded(SoundViewParams soundViewParams);
}
