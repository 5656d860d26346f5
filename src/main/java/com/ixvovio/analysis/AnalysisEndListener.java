/*
 * Callback that is handed a SoundViewParams result when an analysis ends.
 */
package com.ixvovio.analysis;

import com.ixvovio.sounds.SoundViewParams;

public interface AnalysisEndListener {
    void reportEnd (SoundViewParams result);
}
