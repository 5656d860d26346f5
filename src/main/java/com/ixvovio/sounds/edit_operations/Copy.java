/*
 * Copies the selected frame range of the sound file into a new WAV file in the temporary
 * directory, without editing the sound file or starting an undo step. Process reads the range
 * block by block. When all channels are enabled, the raw bytes go straight to the output through
 * saveOnlyListener; otherwise copyListener keeps only the enabled channels. InitProcess sets the
 * output writer to the active channel count before any block arrives. EndProcess closes the file
 * on success or deletes it on failure, and getBufferFileName then reports its name.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

public class Copy extends Operation{

    public Copy(Activity activity, String tempDirName) { super(activity, tempDirName); }

    public String GetOperationName(){
        return mActivity.getResources().getString(R.string.operation_name_copy);
    }

    public String GetProcessName(){
        return mActivity.getResources().getString(R.string.operation_process_copy);
    }

    public String GetOperationDescription() {
        return String.format(mActivity.getResources(). getString(R.string.operation_description_copy),
                ((double) mStartFrame)/mSoundFile.getSampleRate(),
                ((double) mEndFrame)/mSoundFile.getSampleRate());
    }

        // убираем лишние каналы, фиксируем выбранные (используется, если не все каналы выбраны)
    protected SoundFile.ReadFloatBlockListener copyListener = new SoundFile.ReadFloatBlockListener() {
        // Compacts each block in place by moving the bytes of every enabled channel to the front
        // of the buffer, one step of channels at a time. For example, with two channels of two
        // bytes and only channel 1 enabled, the bytes at i+2 and i+3 go to the next two free
        // places. Only that written prefix is saved, and then progress is reported. A false from
        // either step stops the read.
        public boolean reportReadBlock(byte[] buffer, float[] plainBuffer, int bufferSize,
                                       int numSamplesRead, int totalSamples, int bytesPerSample,
                                       int channels, int channelsPerSample) {

            int number_of_written_elements = 0;
            // копируем данные в буфер
            // повторяем каждый отсчет
            for (int i = 0; i < bufferSize; i+=channels) {
                // во всех каналах
                for (int ch = 0; ch < mChannels; ++ch) {
                    // если канал надо записать
                    if (mSoundFile.isChannelEnabled(ch)) {
                        // записываем данные одного отсчета из одного канала
                        for (int j = 0; j < bytesPerSample; ++j) {
                            // запись в буфер
                            buffer[number_of_written_elements] = buffer[ch*bytesPerSample + i + j];
                            number_of_written_elements++;
                        }
                    }
                }
            }
            if (!(saveDataToWav(buffer, 0, number_of_written_elements))) {
                return false;
            }

            if (!doProgressListener(numSamplesRead)) {
                return false;
            }
            return true;
        }
    };

    /**
     * Unlike the base setup, this begins no undo step, and this class's EndProcess neither applies
     * nor rolls one back.
     */
    protected boolean InitProcess() {
            // подготавливаем файл для записи копируемой области
        mCurWavWriter = CreateWavWriter();
        // If the writer cannot be created, doOperation stops here and calls neither Process nor
        // EndProcess.
        if (mCurWavWriter == null) {return false;}
        mCurWavWriter.setChannels(mSoundFile.getActiveChannels());
        return true;
    }

    protected boolean Process() {
        try {

            // Progress runs over the inclusive range, counted from offset 0: start 100 and end 199
            // give 100 frames.
            mAllFrames = mEndFrame - mStartFrame + 1;
            mStartFrameOffset = 0;

            if (mSoundFile.isAllChannelsEnabled()) {      // нужно лишь скопировать указанное место
                mSoundFile.setReadFloatBlockListener(saveOnlyListener);
            } else {            // нужно перезаписать файл без лишних каналов
                mSoundFile.setReadFloatBlockListener(copyListener);
            }
            // Only the blocks between mStartFrame and mEndFrame are read, through whichever
            // listener was chosen above.
            if (!(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))) {
                return false;
            }

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public boolean EndProcess(boolean sucess){
        try {
            if (sucess) {
                mCurWavWriter.closeWaveFile();
            } else {
                mCurWavWriter.deleteWaveFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String getBufferFileName() {
        // Null only if InitProcess never created the writer.
        return (mCurWavWriter != null ) ? mCurWavWriter.getOutFileName() : null;
    }

    public boolean InvalidateMenu() {
        return true;
    }
}
