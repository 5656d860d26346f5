/*
 * Replaces the selected range of the open sound with the contents of a separate buffer file,
 * converting channel count, sample rate and sample width where they differ. Process writes a new
 * wave file in order: the unchanged frames before the selection, then the buffer through
 * copyBuffer, then the frames after it. It then swaps the sound file to that output and redraws
 * it. copyBuffer fills the conversion chain and picks a block listener, and those listeners share
 * mConvertParameters, mConvertOutByteData and mResultByteBuffer with it. prepareBuffer must set
 * mBufferFloatBlockReader, mBufferBlocks and mBufferFrames before Process reads them, and
 * closeBuffer runs first in EndProcess.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.IFloatBlockReader;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.edit_operations.paste_convert.ChannelsToMonoConvert;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertParameters;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertPaste;
import com.ixvovio.sounds.edit_operations.paste_convert.IConvertOperation;
import com.ixvovio.sounds.edit_operations.paste_convert.MonoToChannelsConvert;
import com.ixvovio.sounds.edit_operations.paste_convert.ResampleConvert;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;
import java.util.Arrays;

public class PasteBase extends Operation {
    private ConvertPaste mConvertPaste;
    private ConvertParameters mConvertParameters;
    /**
     * Encoded output of one converted block, sized in copyBuffer as the chain's buffer size times
     * the result byte width.
     */
    private byte[] mConvertOutByteData;
    /**
     * Set true only after the sound file has been switched to the new output.
     */
    private boolean fileIsReplaced;
    /**
     * File sample rate divided by buffer sample rate: a 22050 Hz buffer pasted into a 44100 Hz
     * file gives 2, so the paste is twice as many frames as the buffer.
     */
    private double mFactor = 1; //< Коэффициент изменения размера
    /**
     * Example: a 4-channel file with 2 enabled channels gives 2, so a block of active-channel
     * samples becomes twice as many samples in full frames.
     */
    private double mChannelFactor = 1; //< Коэффициент количества каналов (для случая mSoundFile.getActiveChannels() < mChannels)
    private int resByteWidth; //< Количество байтов на значение нового звукового вектора
    private int resFrameBytes; //< Количество байтов во фрейме резульатирующего вектора
    private byte[] mResultByteBuffer; //< Буфер для записи обработанных байтов (если mSoundFile.getActiveChannels() < mChannels)


    protected Blocks mBufferBlocks; //< Блоки для чтения фаейла-буфера
    protected IFloatBlockReader mBufferFloatBlockReader; //< Обработчик блоков для файла-буфера
    /**
     * Process and afterEffect scale this by mFactor to get the pasted length in file frames.
     */
    protected int mBufferFrames; //< размер буфера в фреймах

    public PasteBase(Activity activity, String inFileName) {
        super(activity, inFileName);
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.operation_name_paste);
    }
    @Override
    public String GetProcessName() {
        return mActivity.getResources().getString(R.string.operation_process_paste);
    }

    @Override
    public String GetOperationDescription() {
        return String.format(
            mActivity.getResources().getString(R.string.operation_description_paste),
            mStartFrame * 1.0 / mSoundFile.getSampleRate(), //< Начало
            mEndFrame * 1.0 / mSoundFile.getSampleRate() //< Конец
        );
    }


    //** Процесс операции */
    @Override
    protected boolean Process() {

        try {
            // All channels enabled: the selection is removed and the whole buffer inserted in its
            // place, so the file length changes.
            if (mSoundFile.isAllChannelsEnabled()) {
                int selectionFrames = mEndFrame - mStartFrame + 1;

                fileIsReplaced = false;

                prepareBuffer();
                mFactor = 1.0 * mSoundFile.getSampleRate() / mBufferFloatBlockReader.getSampleRate();
                // The cast truncates, so a 1001-frame buffer at factor 0.5 pastes 500 frames.
                int pastedFrames = (int) (mBufferFrames * mFactor);

                //** Начало выполнения операции */

                int newFileFrames = mSoundFile.getFileFrames() - selectionFrames + pastedFrames;
                // Example: selection 100..199 (100 frames) in a 1000-frame file with a 50-frame
                // paste gives 1000 - 100 + 50 = 950; the write pass and the redraw pass each span
                // that length, hence twice.
                mAllFrames = newFileFrames * 2;
                mSoundFile.ReinitDrawData(newFileFrames);

                if (!saveUnchangedSound(0, mStartFrame - 1, 0)) return false; //< Записываем звук от начала файла до начала выделения
                if (!copyBuffer()) return false; //< Вставляем выполняем конвертирование и вставку буфера буфера

                //< Записываем звук от конца выделения до конца файла
                mStartFrameOffset = mStartFrame - 1 + pastedFrames;
                // The tail follows the pasted frames, so its offset is the last frame written so
                // far, mStartFrame - 1 + pastedFrames.
                if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mStartFrameOffset)) return false;
                mCurWavWriter.closeWaveFile();
                // The output is closed before the swap, and the redraw below then reads the new
                // file.
                mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName()); //< Перезагружаем фаил
                fileIsReplaced = true;

                mStartFrameOffset = newFileFrames; //< Фрейма-сдвиг по отношению к начальному файлу
                mSoundFile.ResetDrawPosition();
                mSoundFile.setReadFloatBlockListener(drawOnlyListener);
                if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks())) return false;
            } else {
                // Some channels disabled: the buffer overwrites frames from mStartFrame onward in
                // the enabled channels only, while addDisabledChannelData keeps the others, so the
                // length grows only if the paste runs past the end.
                fileIsReplaced = false;
                prepareBuffer();
                mFactor = 1.0 * mSoundFile.getSampleRate() / mBufferFloatBlockReader.getSampleRate();
                int pastedFrames = (int) (mBufferFrames * mFactor);

                int newFileFrames = mSoundFile.getFileFrames();
                boolean extended = false;
                if ((mStartFrame + pastedFrames) > mSoundFile.getFileFrames()) {
                    // Example: a 1000-frame file, mStartFrame 900 and 200 pasted frames give 1100
                    // frames, and no tail is left to copy.
                    newFileFrames = mStartFrame + pastedFrames;
                    extended = true;
                }

                mAllFrames = newFileFrames * 2;
                mSoundFile.ReinitDrawData(newFileFrames);

                if (!saveUnchangedSound(0, mStartFrame - 1, 0)) return false; //< Записываем звук от начала файла до начала выделения
                if (!copyBuffer()) return false; //< Вставляем выполняем конвертирование и вставку буфера буфера

                if (!extended) {
                    mStartFrameOffset = mStartFrame - 1 + pastedFrames;
                    // The tail starts right after the last overwritten frame; here the paste
                    // length, not the selection end, decides how far data was replaced.
                    if (!saveUnchangedSound(mStartFrame + pastedFrames, mSoundFile.getFileFrames() - 1, mStartFrameOffset))
                        return false; //< Записываем звук от конца вставки до конца файла

                }

                mCurWavWriter.closeWaveFile();
                mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName()); //< Перезагружаем фаил
                fileIsReplaced = true;

                mStartFrameOffset = newFileFrames; //< Фрейма-сдвиг по отношению к начальному файлу
                mSoundFile.ResetDrawPosition();
                mSoundFile.setReadFloatBlockListener(drawOnlyListener);
                if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks())) return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Выполнить вставку буфера (вставить с конвертированием или без оного в зависимости от параметров буфера)*/
    protected boolean copyBuffer() throws IOException {
        // Compares the buffer's channel count with the file's active channels and its rate with
        // the file's, then chains steps in this order: downmix to mono, resample, spread to the
        // active channels, so resampling runs on one channel whenever the counts differ. Returns
        // false if a step fails to init or the read pass fails.
        int channels = mBufferFloatBlockReader.getChannels();
        int activeChannels = mSoundFile.getActiveChannels();
        int bufferSampleRate = mBufferFloatBlockReader.getSampleRate();
        int fileSampleRate = mSoundFile.getSampleRate();
        mConvertPaste = new ConvertPaste(mBufferFloatBlockReader.getCurBufferLen());

        resByteWidth = mSoundFile.getBytewidth();
        // Result frames span all file channels, not only the active ones, because
        // addDisabledChannelData rebuilds whole frames.
        resFrameBytes = resByteWidth * mChannels;

        if (channels != activeChannels && bufferSampleRate != fileSampleRate) {

            mFactor = 1.0 * fileSampleRate / bufferSampleRate;

            if (channels == 1) {
                mConvertPaste.add(new ResampleConvert(channels, mFactor));
                mConvertPaste.add(new MonoToChannelsConvert(activeChannels));
            } else {
                if (activeChannels == 1) {
                    mConvertPaste.add(new ChannelsToMonoConvert(channels));
                    mConvertPaste.add(new ResampleConvert(activeChannels, mFactor));
                } else {
                    mConvertPaste.add(new ChannelsToMonoConvert(channels));
                    mConvertPaste.add(new ResampleConvert(1, mFactor));
                    mConvertPaste.add(new MonoToChannelsConvert(activeChannels));
                }
            }

        } else if (channels != activeChannels) {
            if (channels == 1) {
                mConvertPaste.add(new MonoToChannelsConvert(activeChannels));
            } else {
                if (activeChannels == 1) {
                    mConvertPaste.add(new ChannelsToMonoConvert(channels));
                } else {
                    mConvertPaste.add(new ChannelsToMonoConvert(channels));
                    mConvertPaste.add(new MonoToChannelsConvert(activeChannels));
                }
            }

        } else if (bufferSampleRate != fileSampleRate) {
            mFactor = 1.0 * fileSampleRate / bufferSampleRate;
            mConvertPaste.add(new ResampleConvert(channels, mFactor));
        } else if (mBufferFloatBlockReader.getBytewidth() == resByteWidth) {
            // The frame before the paste point, so the buffer is written right after the prefix.
            mStartFrameOffset = mStartFrame - 1;
            if (mSoundFile.isAllChannelsEnabled()) {
                mBufferFloatBlockReader.setReadFloatBlockListener(saveOnlyListener);
            } else {
                mChannelFactor = 1.0f * mSoundFile.getChannels() / mSoundFile.getActiveChannels();
                // Holds one block expanded to all channels; ceil keeps a fractional factor from
                // making it too short.
                mResultByteBuffer = new byte[(int) Math.ceil(mBufferFloatBlockReader.getCurBufferLen() * mChannelFactor)
                        * resByteWidth];
                mBufferFloatBlockReader.setReadFloatBlockListener(saveOnlyDifficultListener);
            }

            if (!mBufferFloatBlockReader.ReadFileFloatBlocks(mBufferBlocks))
                return false;

            return true;
        }


        // Also reached with an empty chain when only the sample width differs; then the listener
        // just decodes and re-encodes at resByteWidth.
        mConvertParameters = new ConvertParameters();
        mConvertOutByteData = new byte[mConvertPaste.getCurBufferSize() * resByteWidth];

        // Every step is initialised before any block is read, and one failure aborts the paste.
        for (IConvertOperation element : mConvertPaste.getOperations()) {
            if (!element.init())
                return false;
        }

        mStartFrameOffset = mStartFrame - 1;
        if (mSoundFile.isAllChannelsEnabled()) {
            mBufferFloatBlockReader.setReadFloatBlockListener(processAndSaveListener);
        } else {
            mChannelFactor = 1.0f * mSoundFile.getChannels() / mSoundFile.getActiveChannels();
            mResultByteBuffer = new byte[(int) Math.ceil(mConvertPaste.getCurBufferSize() * mChannelFactor)
                    * resByteWidth];
            mBufferFloatBlockReader.setReadFloatBlockListener(processAndSaveDifficultListener);
        }
        if (!mBufferFloatBlockReader.ReadFileFloatBlocks(mBufferBlocks))
            return false;

        return true;
    }

	protected void prepareBuffer() throws IOException{

    }
    protected void closeBuffer() throws IOException {
    }

    //** Обработчик блоков: конвертация и запись */
    protected SoundFile.ReadFloatBlockListener processAndSaveListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] curBufferByteData, float[] curBufferFloatData, int floatReadStart,
                                       int byteReadStart, int readFrames, int bufferByteWidth, int bufferFrameBytes,
                                       int readStartFrame) {
            // floatReadStart is this block's byte count: the decode reads that many bytes, and
            // dividing by the byte width gives the sample count passed to the chain.
            if(WavReader.byte2f_array(bufferByteWidth, curBufferByteData, floatReadStart, curBufferFloatData, 0) == false)
                return false;
            mConvertParameters.workingFloatbuff = curBufferFloatData;
            mConvertParameters.workingFloatReadCount = floatReadStart / bufferByteWidth;
            mConvertParameters.workingByteData = curBufferByteData;

            // True only for the last block of a range flagged by mHasEnd, when the frames in this
            // block plus byteReadStart reach readFrames.
            mConvertParameters.isEnd = mHasEnd
                    && ((floatReadStart / bufferFrameBytes + byteReadStart) == readFrames);

            //< Преобразуем данные
            for (IConvertOperation element : mConvertPaste.getOperations()) {
                // Each step works on mConvertParameters in turn, so the encoding below uses
                // whatever buffer and count the last step left.
                if(element.execute(mConvertParameters) == false)
                    return false;
            }

            //< Преобразуем float массив обратно в байтовый
            if(WavReader.f2byte_array(resByteWidth, mConvertParameters.workingFloatbuff,
                    mConvertParameters.workingFloatReadCount, mConvertOutByteData, 0) == false)
                return false;

            // Writes the converted sample count times resByteWidth, which differs from the input
            // size after resampling or channel changes.
            if(!saveDataToWav(mConvertOutByteData, 0, mConvertParameters.workingFloatReadCount * resByteWidth))
                return false;

            if (!doProgressListener(byteReadStart))
                return false;
            return true;
        }
    };

    /** Листнер для случая, когда выполняются и конвертация, и вставка данных */
    protected SoundFile.ReadFloatBlockListener processAndSaveDifficultListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] curBufferByteData, float[] curBufferFloatData, int floatReadStart,
                                       int byteReadStart, int readFrames, int bufferByteWidth, int bufferFrameBytes,
                                       int readStartFrame) {

            if(WavReader.byte2f_array(bufferByteWidth, curBufferByteData, floatReadStart, curBufferFloatData, 0) == false)
                return false;
            mConvertParameters.workingFloatbuff = curBufferFloatData;
            mConvertParameters.workingFloatReadCount = floatReadStart / bufferByteWidth;
            mConvertParameters.workingByteData = curBufferByteData;

            mConvertParameters.isEnd = mHasEnd
                    && (floatReadStart / bufferFrameBytes + byteReadStart == readFrames);
            //< Преобразуем данные
            for (IConvertOperation element : mConvertPaste.getOperations()) {
                if(element.execute(mConvertParameters) == false)
                    return false;
            }

            if(WavReader.f2byte_array(resByteWidth, mConvertParameters.workingFloatbuff,
                    mConvertParameters.workingFloatReadCount, mConvertOutByteData, 0) == false)
                return false;

            // Example: 2048 samples from 2 active channels of a 4-channel file: 2048 * 2 / 4 =
            // 1024 full frames.
            int calculatedFrames = (int)(mConvertParameters.workingFloatReadCount * mChannelFactor / mChannels);
            // byteReadStart is a position in buffer frames; scaling by mFactor gives the file-rate
            // position, so 500 at factor 2 becomes 1000.
            return addDisabledChannelData(mConvertOutByteData, calculatedFrames, (int) (byteReadStart * mFactor), resByteWidth, resFrameBytes);
        }
    };

    //** Упрощенный вариант вставки */
    protected SoundFile.ReadFloatBlockListener saveOnlyDifficultListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] curBufferByteData, float[] curBufferFloatData, int floatReadStart,
                                       int byteReadStart, int readFrames, int bufferByteWidth, int bufferFrameBytes,
                                       int readStartFrame) {
            // Frames in this block come from its byte count; the raw bytes pass through at the
            // buffer width, which equals the file width in this branch.
            int readFrames2 = floatReadStart / bufferFrameBytes;
            return addDisabledChannelData(curBufferByteData, readFrames2, byteReadStart, bufferByteWidth, resFrameBytes);
        }
    };

    /**
     * Builds full frames for the paste. It reads the file's current frames at startByte +
     * mStartFrame into mResultByteBuffer, so disabled channels keep their samples. It then copies
     * each enabled channel's samples from byteData, which packs only active channels, into that
     * channel's slot, and writes readFrames frames.
     */
    private boolean addDisabledChannelData(byte[] byteData, int readFrames, int startByte, int bytewidth, int frameBytes) {

        try {
            //< Считываем необходимые данные
            if ((startByte + mStartFrame) > mFrames) {
                // No file data exists past mFrames, so disabled channels get silence: 128 for
                // 8-bit unsigned samples, 0 otherwise.
                if (bytewidth == 1)
                    Arrays.fill(mResultByteBuffer, (byte) 128);
                else
                    Arrays.fill(mResultByteBuffer, (byte) 0);
            } else if ((startByte + mStartFrame + readFrames) > mFrames) {
                // Only newCount frames still exist in the file; the rest of the block stays
                // silent.
                int newCount = mFrames - (startByte + mStartFrame);
                if (bytewidth == 1)
                    Arrays.fill(mResultByteBuffer, (byte) 128);
                else
                    Arrays.fill(mResultByteBuffer, (byte) 0);
                mSoundFile.ReadFileData(mResultByteBuffer, startByte + mStartFrame, newCount, -1, 0);
            } else
                mSoundFile.ReadFileData(mResultByteBuffer, startByte + mStartFrame, readFrames, -1, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Example: 3 channels with 0 and 2 enabled at width 2 give readSize 4 and frameBytes 6;
        // channel 0 copies source bytes 0,4,8 to 0,6,12, channel 2 copies 2,6,10 to 4,10,16, and
        // channel 1 keeps what was read.
        int readSize = mSoundFile.getActiveChannels() * bytewidth;
        int byteCount = readFrames * readSize;

        int resPos = 0;
        int destProgr = 0;
        int curProgrPos = 0;
        int destEnabledChannel;


        for (destEnabledChannel = 0; destEnabledChannel < mChannels; destEnabledChannel++) {

            if (mSoundFile.isChannelEnabled(destEnabledChannel)) {
                resPos = destEnabledChannel * bytewidth;
                for (curProgrPos = destProgr; curProgrPos < byteCount; curProgrPos += readSize) {
                    System.arraycopy(byteData, curProgrPos, mResultByteBuffer, resPos, bytewidth);
                    resPos += frameBytes;
                }
                // The next enabled channel's sample sits one sample width further into each packed
                // source frame.
                destProgr += bytewidth;
            }
        }
        if(!saveDataToWav(mResultByteBuffer, 0, readFrames * frameBytes))
            return false;
        if (!doProgressListener(startByte))
            return false;
        return true;
    }

    /** Инициализация процесса операции **/
    @Override
    protected boolean InitProcess() {
        // Without a writer the operation fails before any undo step is begun.
        mCurWavWriter = CreateWavWriter();
        if(mCurWavWriter == null)
            return false;
        mSoundFile.beginUndo(GetOperationName(), true);
        return true;
    }

    /** Закончить процесс операции **/
    @Override
    public boolean EndProcess(boolean applyChanges) {
        try {
            // The buffer is released whether or not the changes are kept.
            closeBuffer();

            if (applyChanges) {
                mSoundFile.applyUndo();
            } else {
                // Discarding also deletes the partly written output; the writer is null if
                // CreateWavWriter failed in InitProcess.
                mSoundFile.undoWithoutRedo();
                if (mCurWavWriter != null)
                    mCurWavWriter.deleteWaveFile();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public boolean RefreshDisplay() {
        return true;
    }

    @Override
    public SoundViewParams afterEffect(int screenOffset, double screenInSampleRatio,
                                        int sampleRate, int samplesPerFrame, int selectedFrame, boolean selectedFrameChanged) {

        // Selection 100..199 with 50 pasted frames at factor 1 turns cursor 300 into 250.
        int newUpdateFile = selectedFrame;
        // A cursor exactly on mStartFrame fails this test and stays where it is.
        if (selectedFrame > mStartFrame && selectedFrame <= mEndFrame) { //< Если позиция курсора находились в выделении
            //< переносим курсор в начало выделения
            newUpdateFile = mStartFrame;
        } else if (selectedFrame > mEndFrame) {
            //< Иначе, если курсор был за границей выделения - сдвигаем его с учётом
            //< размера выделения и размера вставки
            newUpdateFile = selectedFrame - (mEndFrame - mStartFrame + 1) + (int)(mBufferFrames * mFactor);
        }

        // The new selection covers exactly the pasted frames, converted to screen frames.
        int newSelectionStartFrame = mSoundFile.fileFrameToScreenFrame(mStartFrame);
        int newSelectionEndFrame = mSoundFile.fileFrameToScreenFrame(mStartFrame + (int)(mBufferFrames * mFactor) - 1);

        return new SoundViewParams(screenOffset, screenInSampleRatio, newSelectionStartFrame,
                newSelectionEndFrame, newUpdateFile, selectedFrameChanged);
    }

    /** Записать данные из промежутка без изменения */
    protected boolean saveUnchangedSound(int startByte, int endByte, final int alternateStartOffset) throws IOException {
        // Sets the write offset for this range before reading it; the range is copied from the
        // sound's block list with both ends inclusive, as Process passes getFileFrames() - 1 as
        // the end.
        mStartFrameOffset = alternateStartOffset;
        mSoundFile.setReadFloatBlockListener(saveOnlyListener);
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(startByte, endByte)))
            return false;
        return true;
    }
}
