/*
 * Declares getters for sample format values and a method that fills a Blocks object and may throw
 * IOException.
 */
package com.ixvovio.sounds;

import java.io.IOException;

public interface IFloatBlockReader {

    void setReadFloatBlockListener(SoundFile.ReadFloatBlockListener listener);
    int getBytewidth();
    int getChannels();
    int getSampleRate();
    int getCurBufferLen();
    boolean ReadFileFloatBlocks(Blocks blocks) throws IOException;

}
