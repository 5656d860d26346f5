/*
 * Removes the selected frame range and saves the removed audio to a separate WAV file, inside an
 * undo step that InitProcess begins and EndProcess applies or rolls back. With all channels
 * enabled, the range is copied to mCurWavWriter and deleted from the sound file, and the display
 * is redrawn if the shorter length changes the draw mode. With only some channels enabled, the
 * length stays the same. The whole file is rewritten to mCurWavWriter with the range's enabled
 * channels silenced, those channels' original bytes go to mWavWriter, and the rewritten file then
 * replaces the input. isAllChannelsEnabled picks the branch in every later stage.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.DrawData;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class Cut extends Operation {

    /**
     * Fixed once in InitProcess, so Process, EndProcess, afterEffect and getBufferFileName all
     * follow the branch chosen at setup.
     */
    private boolean isAllChannelsEnabled;
    /**
     * Receives only the enabled channels of the cut range in the partial-channel case; it stays
     * null when all channels are enabled.
     */
    private WavWriter mWavWriter;

    public Cut(Activity activity, String tempDirName) {
        super(activity, tempDirName);
        Log.e("CUT", "CREATED");
    }

    public String GetOperationName(){
        return mActivity.getResources().getString(R.string.operation_name_cut);
    }

    public String GetProcessName(){
        return mActivity.getResources().getString(R.string.operation_process_cut);
    }

    public String GetOperationDescription() {
        return String.format(mActivity.getResources(). getString(R.string.operation_description_cut),
                ((double) mStartFrame)/mSoundFile.getSampleRate(),
                ((double) mEndFrame)/mSoundFile.getSampleRate());
    }

        // использует в заранее созданном файле
    protected SoundFile.ReadFloatBlockListener processListener = new SoundFile.ReadFloatBlockListener() {
        // Used for each block of the cut range in the partial-channel case. A bufferSize of -1
        // ends the read with false; any other block goes through doReadBlock and then progress.
        public boolean reportReadBlock(byte[] buffer, float[] plainBuffer, int bufferSize,
                                       int numSamplesRead, int totalSamples, int bytesPerSample,
                                       int channels, int channelsPerSample) {
            Log.i("reportReadBlock()", "+");
            if (bufferSize != -1) {
                if (!doReadBlock(buffer, plainBuffer, bufferSize, numSamplesRead,  totalSamples, bytesPerSample,
                        channels)) {
                    return false;
                }
                if (!doProgressListener(numSamplesRead)) {
                    return false;
                }
                return true;
            }
            return false;
        }
    };

    protected boolean InitProcess() {
        Log.i("InitProcess()", "+");
            // подготавливаем файл для записи удаляемой области
        mCurWavWriter = CreateWavWriter();
        // A failure here returns before beginUndo, and doOperation then skips Process and
        // EndProcess.
        if (mCurWavWriter == null) {return false;}

            // начинаем запись отмены
        mSoundFile.beginUndo(GetOperationName(), true);

        isAllChannelsEnabled = mSoundFile.isAllChannelsEnabled();
        if (!isAllChannelsEnabled) {     // если нужно сохранять необходимые участки при удалении каналов
            // The second writer exists only in the partial-channel case and gets the active
            // channel count before anything is written to it.
            mWavWriter = CreateWavWriter();
            if (mWavWriter == null) {return false;}
            mWavWriter.setChannels(mSoundFile.getActiveChannels());
        }
        return true;
    }

    protected boolean Process() {
        Log.i("Process()", "+");
        try {

            if (isAllChannelsEnabled) {
                // Holds the inclusive length of the cut: start 100 and end 199 give 100.
                int samplesLeft = mEndFrame - mStartFrame + 1;
                // The DrawData is built for the length that remains after the cut. If the draw
                // mode differs from the current one, the whole file is redrawn after the delete.
                int newMode = new DrawData(mSoundFile.getChannels(),
                        mSoundFile.getFileFrames() - samplesLeft, true).getDrawMode();
                int oldMode = mSoundFile.getDrawMode();

                    // устанавливаем для первого прохода
                mStartFrameOffset = 0;
                // Worked example: cutting 100 frames from a 1000-frame file with a mode change
                // sets mAllFrames to 1000. The copy pass reports up to 100, and the redraw over
                // the remaining 900 frames starts at offset 100 and ends at 1000. Without a mode
                // change only the copy pass runs, so the total is the cut length.
                if (oldMode != newMode) {
                    mAllFrames = mSoundFile.getFileFrames();
                } else {
                    mAllFrames = samplesLeft;
                }

                Log.e("Process mStartFrame", String.valueOf(mStartFrame));
                Log.e("Process mEndFrame", String.valueOf(mEndFrame));
                mSoundFile.setReadFloatBlockListener(saveOnlyListener);
                // The copy comes before editDelete, so the removed frames are read while they are
                // still part of the file.
                if (!(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))) {
                    Log.i("cut", "copy error");
                    return false;
                }
                if (!mSoundFile.editDelete(mStartFrame, mEndFrame)) {
                    Log.i("cut", "delete error");
                    return false;
                }

                if (oldMode != newMode) {
                        // перепроходим отрисовку всего файла
                    mSoundFile.ReinitDrawData(mSoundFile.getFileFrames());
                    mStartFrameOffset = samplesLeft;  // для  вывода процесса
                    mSoundFile.ResetDrawPosition();
                    mSoundFile.setReadFloatBlockListener(drawOnlyListener);
                    if (!(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()))) {
                        Log.i("cut", "refresh error");
                        return false;
                    }
                }

            } else {
                // Progress counts the whole file, because the start part, the cut range and the
                // end part are each read once.
                mAllFrames = mSoundFile.getFileFrames();

                    // сохраняем в новый
                if (!saveUnchangedSoundStart(0, false)) {
                    return false;
                }
                    // копируем удаляемое
                mStartFrameOffset = mStartFrame - 1;  // для  вывода процесса
                // One read of the range produces both the silenced frames in the rewritten file
                // and the removed channels in mWavWriter.
                if (!cutProcessPass()) {
                    return false;
                }
                    // сохраняем правую часть в новый
                if (!saveUnchangedSoundEnd(mEndFrame, true)) {
                    return false;
                }
            }

        } catch (IOException e) {
           return false;
        }

        return true;
    }

    /**
     * Success applies the undo step and closes the outputs; failure rolls it back with
     * undoWithoutRedo and deletes them. An IOException from any call is printed and makes the
     * result false.
     */
    public boolean EndProcess(boolean sucess){
        Log.i("EndProcess()", "+");

        try {
            if (isAllChannelsEnabled) {
                if (sucess) {
                    mSoundFile.applyUndo();
                    mCurWavWriter.closeWaveFile();
                } else {
                    mSoundFile.undoWithoutRedo();
                    mCurWavWriter.deleteWaveFile();
                }
            } else {
                if (sucess) {
                    mSoundFile.applyUndo();
                    mCurWavWriter.closeWaveFile();
                    // The rewritten full-length file is closed before it becomes the sound file's
                    // input, and then the removed-channel file is closed.
                    mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
                    mWavWriter.closeWaveFile();
                } else {
                    mSoundFile.undoWithoutRedo();
                    mCurWavWriter.deleteWaveFile();
                    mWavWriter.deleteWaveFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Only the all-channels case moves the view. The offset becomes the screen frame of the cut
     * start and is passed as both offset and fill, while the partial case returns null.
     */
    public SoundViewParams afterEffect(int waveWidth, double samplesPerPixel, int offsetFrames,
                                       int fillFrames, int oldCursorPosition, boolean mIsPlaying) {
        Log.i("afterEffect()", "+");

        if (isAllChannelsEnabled) {
            // A cursor inside the cut moves to the cut start. A cursor after the cut is shifted:
            // start 100, end 199, cursor 300 gives 200.
            if (oldCursorPosition > mStartFrame && oldCursorPosition <= mEndFrame) {
                oldCursorPosition = mStartFrame;        // срезали с этого места выделение -> курсор на обрезанный файл переносим
            } else if (oldCursorPosition > mEndFrame) {
                oldCursorPosition = oldCursorPosition - (mEndFrame - mStartFrame + 1);
            }
            offsetFrames = mSoundFile.fileFrameToScreenFrame(mStartFrame);
            return new SoundViewParams(waveWidth, samplesPerPixel, offsetFrames, offsetFrames,
                    oldCursorPosition, mIsPlaying);
        } else {
            return null;
        }
    }

    /**
     * Names the file holding the removed audio: mCurWavWriter's when whole frames were cut,
     * mWavWriter's when only some channels were. Returns null if that writer was never created.
     */
    public String getBufferFileName() {
        Log.i("getBufferFileName()", "+");
        if (isAllChannelsEnabled) {
            return (mCurWavWriter != null ) ? mCurWavWriter.getOutFileName() : null;
        } else {
            return (mWavWriter != null ) ? mWavWriter.getOutFileName() : null;
        }
    }

    public boolean InvalidateMenu() {
        return true;
    }

    /**
     * Both flags report true after a cut, while the base class returns false for RefreshDisplay.
     */
    public boolean RefreshDisplay() {
        return true;
    }

    protected boolean cutProcessPass() throws IOException {
        Log.i("cutProcessPass()", "+");

        // True only when the range reaches the last frame of the length recorded in setSoundFile.
        // doReadBlock then finishes block drawing on the final block.
        mHasEnd =  (mEndFrame == mFrames - 1);
        mSoundFile.setReadFloatBlockListener(processListener);
        if (!(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))) {
            return false;
        }
        return true;
    }

    /**
     * The steps must keep this order. The block is converted to floats first because the
     * compaction below overwrites the front of buffer. saveProcessData then rebuilds buffer from
     * the silenced floats, replacing the compacted bytes before they reach mCurWavWriter.
     */
    protected boolean doReadBlock(byte[] buffer, float[] plainBuffer, int bufferSize,
                                   int numSamplesRead, int totalSamples, int bytesPerSample,
                                   int channels) {
        Log.i("doReadBlock()", "+");

        // преобразовываем в данные для отрисовки
        if (!(WavReader.byte2f_array(bytesPerSample, buffer, bufferSize, plainBuffer, 0))) {
            return false;
        }

        // проверяем отрисовку и конец файла
        // если это последние данные считанные, то нужно доделать отрисовку блоков
        boolean hasEnd = (mHasEnd && (numSamplesRead + bufferSize/channels) == totalSamples);

        // убираем лишние каналы, фиксируем выбранные (используется, если не все каналы выбраны)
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

        // сохраняем в новый файл (только измененная длина, то могли быть удалены каналы)
        if (!(saveDataToCopyWav(buffer, 0, number_of_written_elements))) {   // сохранили в вав for read Buffer
            return false;
        }

        // подавляем нужные каналы
        for (int c = 0; c < mChannels; c++) {
            if (mSoundFile.isChannelEnabled(c)) {
                // Zeroes every mChannels-th float starting at c, so an enabled channel goes silent
                // and the frame count is kept.
                if (!(processMonoSilence(plainBuffer, bufferSize/bytesPerSample, c))) {
                    return false;
                }
            }
        }

        // Writes the silenced block to the rewritten file and feeds it to drawing, with hasEnd set
        // only on the last block of a range that ends the file.
        if (!(saveProcessData(buffer, plainBuffer, bufferSize, bytesPerSample, hasEnd))) {   // сохранили в вав
            return false;
        }
        return true;
    }

    /**
     * Works like saveDataToWav but writes to mWavWriter. An empty size writes nothing and
     * succeeds.
     */
    private boolean saveDataToCopyWav(byte[] buffer, int offsetInFile, int bufferSize) {
        Log.i("saveDataToCopyWav()", "+");
        if (bufferSize > 0) {
            try {
                mWavWriter.write(buffer, offsetInFile, bufferSize);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
