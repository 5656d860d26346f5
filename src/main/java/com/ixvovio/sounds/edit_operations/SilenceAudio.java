package com.ixvovio.sounds.edit_operations;

import android.app.Activity;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.edit_operations.single_base.ISingleBase;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

/** Сделать звук в указанном диапазоне безмолвным */
public class SilenceAudio extends Operation {

    private ISingleBase mBaseOperation; //< Базовая операция (для ссылки)

    /**
     * baseOperation may be null; names then come from the silence resources, and inverted mode is
     * off.
     */
    public SilenceAudio(Activity activity, String inFileName,
                        ISingleBase baseOperation) {
        super(activity, inFileName);
        mBaseOperation = baseOperation;
    }

    @Override
    public String GetOperationName() {
        return mBaseOperation != null? mBaseOperation.GetOperationName() :
                mActivity.getResources().getString(R.string.operation_name_silence);
    }

    @Override
    public String GetProcessName() {
        return  mBaseOperation != null? mBaseOperation.GetOperationName() : //< Используем название
                // базовой операции
                mActivity.getResources().getString(R.string.operation_process_silence);
    }

    @Override
    public String GetOperationDescription() {
        // Start and end in seconds, as frames over the sample rate.
        double start = mStartFrame * 1.0 / mSoundFile.getSampleRate();
        double end = mEndFrame * 1.0 / mSoundFile.getSampleRate();
        return  mBaseOperation != null ? mBaseOperation.GetOperationDescription(start, end) :
                String.format(mActivity.getResources().getString(R.string.operation_description_silence),
                    start, end);
    }

    @Override
    protected boolean Process() {
        try {
            Log.i("Process()", "+");

            //** Создаем процесс обработки */
            mAllFrames = mFrames;

            // Inverted mode silences everything outside the selection and keeps the selection as
            // is.
            if (mBaseOperation != null && mBaseOperation.isInverted()) { // Инверсия, только если задана базовая операция
                mSoundFile.ResetDrawPosition();
                // Passes run in file order: before the selection, then the selection, then after
                // it.
                if (!processPass(0, mStartFrame - 1)) //< Обрабатываем кусок до начала выделения
                    return false;

                //< Записываем с фрейма начала выделения до конца выделения данные без изменений
                if (!saveUnchangedSound(mStartFrame, mEndFrame, mStartFrame - 1, (mEndFrame == mFrames - 1)))
                    return false;

                // Offset for the frames after the selection.
                mStartFrameOffset = mEndFrame; //< Для записи за пределами выделения
                if (!processPass(mEndFrame + 1, mFrames - 1)) //< Обрабатываем кусок с конца выделения до конца фрейма
                    return false;
            } else { //< Пишем с начала до начала выделения данные без изменений
                if (!saveUnchangedSoundStart(0, false))
                    return false;

                // Selection frames are written after the unchanged prefix.
                mStartFrameOffset = mStartFrame - 1;
                if (!processPass(mStartFrame, mEndFrame)) //< Обрабатываем с начала выделения до его конца
                    return false;

                //< Пишем с конца выделения до конца фрейма данные без изменений
                if (!saveUnchangedSoundEnd(mEndFrame, true))
                    return false;
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** Обработка куска от firstFrame до lastFrame (включительно) */
    protected boolean processPass(final int firstFrame, int lastFrame) throws IOException {
        Log.i("processPass()", "+");
        // mHasEnd is set per pass, so only the pass holding the last frame can flag a block as the
        // end.
        mHasEnd = (lastFrame == mFrames - 1); //< Помечаем, содержит ли кусок конец
        mSoundFile.setReadFloatBlockListener(processListener);
        if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(firstFrame, lastFrame)))
            return false;
        return true;
    }

    //* Обработчик блоков для чтения-преобразования-записи */
    protected SoundFile.ReadFloatBlockListener processListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] curBufferByteData, float[] curBufferFloatData, int floatReadStart,
                                       int endByte, int readFrames, int bufferByteWidth, int bufferFrameBytes,
                                       int readStartFrame) {
            //< При floatReadStart == -1 прекращаем чтение
            if(floatReadStart != -1) {
                if (!doReadBlock(curBufferByteData, curBufferFloatData, floatReadStart, endByte,
                        readFrames, bufferByteWidth, bufferFrameBytes))
                    return false;

                if (!doProgressListener(endByte))
                    return false;
                return true;
            }

            return false;
        }
    };

    /** Обработчик блоков для чтения-преобразования-записи */
    protected boolean doReadBlock(byte[] curBufferByteData, float[] curBufferFloatData, int floatReadStart,
                                  int endByte, int readFrames, int bufferByteWidth, int bufferFrameBytes) {
        if (WavReader.byte2f_array(bufferByteWidth, curBufferByteData, floatReadStart, curBufferFloatData, 0) == false)
            return false;

        // Set on the block whose last frame equals readFrames, and only inside a pass that holds
        // the file end.
        boolean isEnd = mHasEnd && (floatReadStart / bufferFrameBytes + endByte == readFrames); //< Помечаем буфер
        // как содержащий конец фрейма

        //< Виключаем сигнал для тех каналов, которые включены
        for (int channel = 0; channel < mChannels; channel++) {
            // Only enabled channels are silenced; disabled ones are saved with their samples
            // untouched. floatReadStart / bufferByteWidth is this block's sample count.
            if (mSoundFile.isChannelEnabled(channel)) {
                if(!processMonoSilence(curBufferFloatData, floatReadStart / bufferByteWidth, channel))
                    return false;
            }
        }

        if(!saveProcessData( curBufferByteData, curBufferFloatData, floatReadStart, bufferByteWidth, isEnd))
            return false;
        return true;
    }

    @Override
    public boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if(mCurWavWriter == null)
            return false;
        // The output replaces the input only in EndProcess, when changes are applied.
        mSoundFile.beginUndo(GetOperationName(), false);
        return true;
    }

    @Override
    public boolean EndProcess(boolean applyChanges) {
        try {
            if (applyChanges) {
                mSoundFile.applyUndo();

                // The output is closed and swapped in only after the undo step is applied; the
                // file keeps its length.
                mCurWavWriter.closeWaveFile();
                mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName()); //< меняем файл в sound file на
                // новый оригинальных размеров
                return true;
            } else {
                // On cancel the undo step is dropped and the output deleted; the result reports
                // whether the deletion succeeded.
                mSoundFile.undoWithoutRedo();
                return mCurWavWriter.deleteWaveFile();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean InvalidateMenu() {
        return true;
    }

    @Override
    public boolean RefreshDisplay() {
        return true;
    }
}
