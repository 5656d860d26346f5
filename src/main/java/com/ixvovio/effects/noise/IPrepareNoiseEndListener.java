/*
 * Callback at the end of noise preparation, with its success and selection flags.
 */
package com.ixvovio.effects.noise;

public interface IPrepareNoiseEndListener {
    void reportPrepareNoiseEnded(boolean success, boolean selectionOk);
}
