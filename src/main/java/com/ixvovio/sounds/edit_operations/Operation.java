package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.ProgressListener;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

/**
 * Base for edit operations. doOperation runs InitProcess, then Process, then EndProcess, and
 * subclasses override these steps. mCurWavWriter is the main output file.
 */
public class Operation {


    protected int mChannels;
    protected int mFrames;
    protected Activity mActivity;
    protected String mTempDirName;

    protected SoundFile mSoundFile;
    protected int mStartFrame;
    protected int mEndFrame;
    protected int mAllFrames;
    protected int  mStartFrameOffset;
    protected boolean mHasEnd;
    protected ProgressListener mProgressListener = null;
    protected WavWriter mCurWavWriter;

    public Operation(Activity activity, String tempDirName) {
        mTempDirName = tempDirName;
        mActivity = activity;
    }

    public boolean isCancelable() {
        return true;
    }

        // stores the soundFile object in the operation
    public void setSoundFile(SoundFile mSoundFile) {
        this.mSoundFile = mSoundFile;
        // Channel and frame counts are captured here. Later changes to the sound's length are not
        // reflected in mFrames.
        mChannels = this.mSoundFile.getChannels();
        mFrames = this.mSoundFile.getFileFrames();
    }

        // initialization, processing and completion
    public boolean doOperation() {
        if (!InitProcess()) return false;
        // EndProcess runs only after a successful InitProcess, whether or not Process succeeded.
        // Its own result is ignored.
        boolean result = Process();
        EndProcess(result);
        return result;
    }

        // set progress listener
    public void setProgressListener(ProgressListener progressListener) {
        mProgressListener = progressListener;
    }

        // define the selection before processing
    public void SetOperatinApplyRange(int startFrame, int endFrame) {
        // Both ends are inclusive frame indices.
        mStartFrame = startFrame;
        mEndFrame = endFrame;
    }

    public String GetOperationName(){
        return "";
    }

    public String GetProcessName(){
        return "";
    }

    public String GetOperationDescription() {
        return "";
    }

    public boolean InvalidateMenu() {
        return false;
    }

    public boolean RefreshDisplay() {
        return false;
    }

    public String getBufferFileName() {
        return null;
    }

    public SoundViewParams afterEffect(int waveWidth, double samplesPerPixel, int offsetFrames,
                                       int fillFrames, int oldCursorPosition, boolean mIsPlaying) {
        return null;
    }

    protected boolean InitProcess() {

        // создаем новый waveFile
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null) return false;

        // начинаем запись отмены
        mSoundFile.beginUndo(GetOperationName(), false);
        return true;
    }

        // create new output file
    protected WavWriter CreateWavWriter(){
        // Any exception while creating the file yields null, so callers must check for it.
        WavWriter newWavWriter = new WavWriter(mTempDirName, mSoundFile);
        try {
            newWavWriter.createWaveFile();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return newWavWriter;
    }

    protected boolean Process() {
        return true;
    }

        // operation termination: applies or rolls back the undo step and closes or deletes the output file
    public boolean EndProcess(boolean sucess){
        try {
            if (sucess) {
                mSoundFile.applyUndo();
                mCurWavWriter.closeWaveFile();
            } else {
                mSoundFile.undoWithoutRedo();
                mCurWavWriter.deleteWaveFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

        // displaying progress bar
    protected boolean doProgressListener(int numSamplesRead) {
        if (mProgressListener != null) {
            // The double arithmetic avoids integer truncation. For example, offset 200, 300 read
            // and 1000 total give 0.5. A false return from the listener cancels the read.
            double fractionComplete = (mStartFrameOffset + numSamplesRead) * 1.0 / mAllFrames;
            if (!mProgressListener.reportProgress(fractionComplete)) {
                return false;
            }
        }
        return true;
    }

        // block by block output to the output file
    protected SoundFile.ReadFloatBlockListener saveOnlyListener = new SoundFile.ReadFloatBlockListener() {
        public boolean reportReadBlock(byte[] buffer, float[] plainBuffer, int bufferSize,
                                       int numSamplesRead, int totalSamples, int bytesPerSample,
                                       int channels, int channelsPerSample) {

            if (!(saveDataToWav(buffer, 0, bufferSize))) { // save directly to buffer, no data conversion required
                return false;
            }

            if (!doProgressListener(numSamplesRead)) {
                return false;
            }
            return true;
        }
    };

        // block-by-block output to the output file and rendering
    protected SoundFile.ReadFloatBlockListener saveWithDrawUpdateListener = new SoundFile.ReadFloatBlockListener() {
        public boolean reportReadBlock(byte[] buffer, float[] plainBuffer, int bufferSize,
                                       int numSamplesRead, int totalSamples, int bytesPerSample,
                                       int channels, int channelsPerSample) {

            // if this is the last data read, then it is necessary to finish rendering the blocks
            boolean hasEnd = (mHasEnd && totalSamples == (numSamplesRead + bufferSize/channels));

            if (!(saveData(buffer, plainBuffer, bufferSize, bytesPerSample, hasEnd))) {
                return false;
            }

            if (!doProgressListener(numSamplesRead)) {
                return false;
            }
            return true;
        }
    };

        // block-by-block rendering
    protected SoundFile.ReadFloatBlockListener drawOnlyListener = new SoundFile.ReadFloatBlockListener() {
        public boolean reportReadBlock(byte[] buffer, float[] plainBuffer, int bufferSize,
                                       int numSamplesRead, int totalSamples, int bytesPerSample,
                                       int channels, int channelsPerSample) {

            // This listener only redraws. Nothing is written to the output file.
            boolean hasEnd = (mHasEnd && (numSamplesRead + bufferSize/channels) == totalSamples);

                // преобразовываем в float
            if (!(WavReader.byte2f_array(bytesPerSample, buffer, bufferSize, plainBuffer, 0))) {
                return false;
            }

                // перерисовываем каналы
            mSoundFile.PrepareToDraw(plainBuffer, bufferSize/bytesPerSample, hasEnd);  /* последний аргумент - флаг окончания файла */

            if (!doProgressListener(numSamplesRead)){
                return false;
            }
            return true;
        }
    };

        // save the unchanged track from the beginning to mStartFrame -1
    protected boolean saveUnchangedSoundStart(int frameOffset, boolean hasEnd) throws IOException {
        // Only the start pass resets the draw position. Later passes continue drawing from where
        // it ended.
        mSoundFile.ResetDrawPosition();
        if (!saveUnchangedSound(0, mStartFrame -1, frameOffset, hasEnd)) {
            return false;
        }
        return true;
    }

        // saving the unchanged track from mEndFrame +1 to the end of the file
    protected boolean saveUnchangedSoundEnd(int frameOffset, boolean hasEnd) throws IOException {
        if (!saveUnchangedSound(mEndFrame +1, mSoundFile.getFileFrames() -1, frameOffset, hasEnd)) {
            return false;
        }
        return true;
    }

        // сохраняет неизменную дорожку по фреймам, обновляя данные для отрисовки блоков
    protected boolean saveUnchangedSound(int startFrame, int endFrame, int frameOffset, boolean hasEnd)
            throws IOException {
        // These fields are shared with saveWithDrawUpdateListener and overwrite the values from
        // any earlier pass.
        mStartFrameOffset = frameOffset;
        mHasEnd = hasEnd;
        mSoundFile.setReadFloatBlockListener(saveWithDrawUpdateListener);
        if (!(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(startFrame, endFrame)))) {
            return false;
        }
        return true;
    }

        // prepare the read block for rendering and save the block to the WAV file
    protected boolean saveData(byte[] buffer, float[] plainBuffer, int bufferSize, int bytesPerSample,
                                    boolean hasEnd) {

            // data convert to plain format
        if (!(WavReader.byte2f_array(bytesPerSample, buffer, bufferSize, plainBuffer, 0))) {
            return false;
        }

        mSoundFile.PrepareToDraw(plainBuffer, bufferSize/bytesPerSample, hasEnd);  /* последний аргумент - флаг окончания файла */

            // save to current buffer
        if (!(saveDataToWav(buffer, 0, bufferSize))) {   // сохранили в вав
            return false;
        }
        return true;
    }

        // сохраняет в выходной поток и рисует
    protected boolean saveProcessData(byte[] buffer, float[] plainBuffer, int bufferSize, int bytesPerSample,
                                      boolean hasEnd) {

        // конверитуем из float в массив байт
        int numSamples = bufferSize/bytesPerSample;

        // The bytes are rebuilt from plainBuffer, so any earlier changes to buffer are replaced
        // before the write.
        if (!(WavReader.f2byte_array(bytesPerSample, plainBuffer, numSamples, buffer, 0))) {
            return false;
        }

        mSoundFile.PrepareToDraw(plainBuffer, numSamples, hasEnd);  /* последний аргумент - флаг окончания файла */

        // сохраняем в буфер/вав
        if (!(saveDataToWav(buffer, 0, bufferSize))) {   // сохранили в вав
            return false;
        }
        return true;
    }

        // work with buffer in float format
        // mute channel ch (processLen - number of samples in the current buffer)
    protected boolean processMonoSilence(float[] plainBuffer, int processLen, int ch) {

        // Samples are interleaved with stride mChannels. A ch that is not below processLen changes
        // nothing.
        for (int i = ch; i < processLen; i+=mChannels) {
            plainBuffer[i] = 0;
        }
        return true;
    }


        // save the received buffer in a file
    protected boolean saveDataToWav(byte[] buffer, int offsetInFile, int bufferSize) {
        // A size of zero or less writes nothing and reports success.
        if (bufferSize > 0) {
            try {
                mCurWavWriter.write(buffer, offsetInFile, bufferSize);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
