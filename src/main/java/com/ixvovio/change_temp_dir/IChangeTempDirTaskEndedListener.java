/*
 * Callback at the end of a ChangeTempDirTask, with its result and keep-going flag.
 */
package com.ixvovio.change_temp_dir;

public interface IChangeTempDirTaskEndedListener {
    void reportChangeTempDirEnded(ChangeTempDirTask changeTempDirTask, boolean result, boolean keepGoing);
}
