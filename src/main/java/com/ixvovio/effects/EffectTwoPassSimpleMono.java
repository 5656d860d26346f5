/*
 * Runs a per-channel effect over the selected frames in two passes, giving subclass hooks each
 * block of interleaved samples along with its neighbour. Pass one reads the selection from the
 * sound file and writes it to a temporary WAV. Pass two reads that file back into the final
 * writer, between the unchanged start and end; if disableSecondPass was called, the temporary data
 * is copied as it is. doReadBlock holds each block back by one call so a hook sees the previous
 * buffer with the next one as lookahead. InitProcess or InitPreviewProcess must run first, and
 * EndProcess or EndPreviewProcess afterwards, to commit or discard the undo step and the temp
 * files.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

/**
 * Subclasses change behaviour only through the hooks at the end of the class. Each hook gets the
 * whole interleaved buffer plus a channel index, is called once per enabled channel, and stops the
 * run by returning false.
 */
public class EffectTwoPassSimpleMono extends Effect {

    private int additionFrames; //length of the selection in frames

    public EffectTwoPassSimpleMono(Activity activity, String name) {
        super(activity, name);
    }

    /**
     * Space for a run, in bytes: one full output file plus a temporary file that holds the
     * processed selection.
     */
    @Override
    public long getNeedSize(){ //bytes
        return mSoundFile.getSizeToSave() + mSoundFile.getSizeToSave(mStartFrame, mEndFrame);
    }

    /**
     * Full run over the file; each step returns false on the first failure, and an IOException is
     * printed and also turned into false.
     */
    @Override
    public boolean Process(){
        try {

            if (!initVariables()) {
                return false;
            }

            // make selected files with effect
            mAllFrames = mFrames + additionFrames;
            // mAllFrames above counts pass one over the selection plus the full-length output of
            // pass two. The flag is cleared here, so a disableSecondPass call from an earlier run
            // does not carry over.
            mPass = 0;
            mSecondPassDisabled = false;

            if (!initPass1()) {
                return false;
            }

            mCurWavWriter = mWavWriterTemp; //save into temp Wav
            // Pass one writes into the temp writer created by InitProcess. With a selection of
            // frames 100 to 199, this offset is 99; for pass two it becomes 199, shifted by the
            // selection's 100 frames.
            mStartFrameOffset = mStartFrame - 1;

            if (!processPassInit() ||
                    !process1()) {
                return false;
            }

            // open result file to read (and to process Second pass) ***********************************************************************************************************
            mCurWavWriter = CreateWavWriter();
            if (mCurWavWriter == null) {
                return false;
            }
            // The reader is built on the temp file's path before the writer is closed, and opened
            // only after closing, so it reads the finished file. From here on, cleanup finds the
            // temp file through mCurProcessWavReader rather than mWavWriterTemp.
            mCurProcessWavReader = new WavReader(mWavWriterTemp.getOutFile());
            mWavWriterTemp.closeWaveFile();
            mWavWriterTemp = null;
            mCurProcessWavReader.Open();

            // save unchanged sound before the selection to Wav out ***********************************************************
            mPass = 1;

            if (!saveUnchangedSoundStart(additionFrames, false)) {
                return false;
            }

            // make WAV from Wav (by temp file) with effect ********************************************************************************************************
            mStartFrameOffset = (mStartFrame - 1) + additionFrames;

            // When the second pass is disabled, the temp file is copied to the output unchanged,
            // starting at the shifted position. mEndFrame == mFrames - 1 tells it whether the
            // selection reaches the end of the file.
            if (!mSecondPassDisabled) {
                if (!initPass2() ||
                        !processPassInit() ||
                        !process2()) {
                    return false;
                }
            } else {
                if (!saveUnchangedSound(mCurProcessWavReader, maxFramesBufLen, mStartFrame -1+additionFrames, mEndFrame == mFrames - 1, true))
                    return false;
            }
            // save end unchanged Sound to Wav Out, before mWavWriter is closed **********************************************************************************
            if (!saveUnchangedSoundEnd(mEndFrame + additionFrames, true)) {
                return false;
            }

            return true;
        }
        catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }

    // two passes *****************************************************************************************************************************************************
    int mPass;
    /**
     * mPass (above) is 0 in pass one and 1 in pass two. It selects the Pass1 or Pass2 hooks and is
     * passed to saveProcessData as its last argument. mSecondPassDisabled is set only by
     * disableSecondPass.
     */
    boolean mSecondPassDisabled;

    /**
     * Reads channel count, frame count, sample rate and block buffer size from the sound file; it
     * never fails.
     */
    private boolean initVariables(){
        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();

        // The selection is inclusive: frames 100 to 199 give 100 frames.
        additionFrames = (mEndFrame - mStartFrame) + 1;

        maxFramesBufLen = mSoundFile.getBlocks().getMaxFramesBufLen();
        // Buffers hold interleaved samples, so 1024 frames of stereo need 2048 floats.
        maxBufferLen = maxFramesBufLen * mChannels;

        return true;
    }



    private WavReader mCurProcessWavReader; //current readCallback WAV in second pass
    private WavWriter mWavWriterTemp; //temp Wav of the first pass
    protected int maxFramesBufLen;
    protected int maxBufferLen;

    /**
     * Preview runs both passes over the selection alone. No unchanged start or end is written, so
     * mAllFrames is twice the selection length. Pass one writes to the writer made by
     * InitPreviewProcess.
     */
    @Override
    public boolean PreviewProcess() {
        try {
            // isPreview stays false for pass one and is set true only before pass two.
            isPreview = false;

            if (!initVariables()) {
                return false;
            }

            // make selected files with effect
            mAllFrames = 2 * additionFrames;
            mPass = 0;
            mSecondPassDisabled = false;

            if (!initPass1()) {
                return false;
            }

            // Offsets here start at 0 and become additionFrames - 1 for pass two; a 100-frame
            // selection gives 0, then 99.
            mStartFrameOffset = 0;

            if (!processPassInit() ||
                    !process1()) {
                return false;
            }

            // open result file to read (and to process Second pass) ***********************************************************************************************
            mCurProcessWavReader = new WavReader(mCurWavWriter.getOutFile());
            // Nulling the writer tells EndPreviewProcess that pass one finished, so it deletes the
            // reader's file instead.
            mCurWavWriter.closeWaveFile();
            mCurWavWriter = null;
            mCurProcessWavReader.Open();

            isPreview = true;

            // make WAV from Wav (by temp file) with effect ********************************************************************************************************
            mPass = 1;
            mStartFrameOffset = additionFrames - 1;

            if (!mSecondPassDisabled) {
                if (!initPass2() ||
                        !processPassInit() ||
                        !process2()) {
                    return false;
                }
            } else {
                if (!saveUnchangedSound(mCurProcessWavReader, maxFramesBufLen, additionFrames, mEndFrame == mFrames - 1, true))
                    return false;
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Calls the per-track init hook of the current pass for each enabled channel in order; the
     * first false ends the loop.
     */
    private boolean processPassInit() throws IOException {
        for (int i = 0; i < mChannels; i++) {
            if (mSoundFile.isChannelEnabled(i)) {
                if (mPass == 0){
                    if (!newTrackPass1(i)) return false;
                }
                else {
                    if (!newTrackPass2(i)) return false;
                }
            }
        }

        return true;
    }

    private boolean process1()  throws IOException {
        // In pass one, the end of the file is reached only when no second pass follows and the
        // selection ends at the last frame.
        mHasEnd = mSecondPassDisabled && (mEndFrame == mFrames - 1);
        mSoundFile.setReadFloatBlockListener(processListener);
        // Reads just the selection's blocks from the sound file and delivers them to
        // processListener.
        if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) return false;
        return true;
    }

    private boolean process2() throws IOException {
        mHasEnd = mEndFrame == mFrames - 1;
        mCurProcessWavReader.setReadFloatBlockListener(processListener);
        // Reads the whole temp file in blocks of maxFramesBufLen frames.
        if(!mCurProcessWavReader.ReadFileFloatBlocks(mCurProcessWavReader.getAllBlocks(maxFramesBufLen))) return false;
        return true;
    }

    /**
     * Holds the block from the previous call, together with its float count. It is allocated with
     * maxBufferLen floats on the first block of each pass, so no block may exceed that.
     */
    private float[] mLastReadBuffer;
    private int mLastReadFloatLen;

    /**
     * Converts a block to floats and runs the hooks one block behind. The first block is only
     * shown to the hook as lookahead. Each later block triggers processing and saving of the
     * previous one. After the last block, the held block is processed with null lookahead and
     * saved with hasEnd. A file of a single block goes through the first and last branches in the
     * same call.
     */
    @Override
    protected boolean doReadBlock(byte[] readBuffer, float[] buffer, int byteLen, int frameOffset, int numFrames, int reqByteLen, int frameLen) {
        boolean hasEnd;
        // For example, frameOffset 3000 plus 1000 frames in this block equals numFrames 4000, so
        // this is the last block.
        boolean isLastBlock = (frameOffset + (byteLen / frameLen) == numFrames); //last buffer
        hasEnd = mHasEnd && isLastBlock;

        // For example, 4096 bytes of 2-byte samples give 2048 floats.
        int floatLen = byteLen / reqByteLen;

        if(!WavReader.byte2f_array(reqByteLen, readBuffer, byteLen, buffer, 0)) return false;

        if (frameOffset == 0){ //first buffer
            if(!twoBufferProcessPass(null, 0, buffer, floatLen)) return false;
            mLastReadBuffer = new float[maxBufferLen]; // do once
        }
        else { //not first buffer
            // The previous block is saved only after its hook ran with the current block available
            // as lookahead.
            if(!twoBufferProcessPass(mLastReadBuffer, mLastReadFloatLen, buffer, floatLen)) return false;
            if(!savePassProcessData(readBuffer, mLastReadBuffer, reqByteLen, false, mLastReadFloatLen)) return false;
        }

        // The copy comes after the save, so the held block is replaced only once it has been
        // written.
        System.arraycopy(buffer, 0, mLastReadBuffer, 0, floatLen);
        mLastReadFloatLen = floatLen;

        // readBuffer's bytes were already converted at the top, so its contents are no longer
        // needed when it is passed on here.
        if (isLastBlock){
            if (!twoBufferProcessPass(mLastReadBuffer, mLastReadFloatLen, null, 0)) return false;
            if (!savePassProcessData(readBuffer, mLastReadBuffer, reqByteLen, hasEnd, mLastReadFloatLen)) return false;
        }

        return true;
    }

    /**
     * Byte length is floatLen * reqByteLen. The final flag is true only in pass two.
     */
    private boolean savePassProcessData(byte[] readBuffer, float[] buffer, int reqByteLen, boolean hasEnd, int floatLen) {
        if(!saveProcessData(readBuffer, buffer, floatLen*reqByteLen, reqByteLen, hasEnd, mPass == 1)) return false;
        return true;
    }

    /**
     * Calls the current pass's hook for each enabled channel, on the same shared interleaved
     * buffers.
     */
    private boolean twoBufferProcessPass(float[] a, int aLen, float[] b, int bLen){
        for (int i = 0; i < mChannels; i++) {
            if (mSoundFile.isChannelEnabled(i)) {
                if (mPass == 0){
                    if(!twoBufferProcessPass1(a, aLen, b, bLen, i)) return false;
                }
                else {
                    if(!twoBufferProcessPass2(a, aLen, b, bLen, i)) return false;
                }
            }
        }

        return true;
    }

    /**
     * In preview, pass one writes straight to this writer instead of a temp writer.
     */
    @Override
    public boolean InitPreviewProcess() {
        mCurWavWriter = CreateWavWriter();
        return mCurWavWriter != null;
    }


    @Override
    public boolean EndPreviewProcess(boolean hasResult) {
        try {
            // A non-null writer means pass one never handed over. Otherwise the reader's file,
            // pass one's output, is deleted, which also happens after a successful preview.
            // hasResult is not used.
            if (mCurWavWriter != null) //first Pass failed
                mCurWavWriter.deleteWaveFile();
            else {
                if (mCurProcessWavReader != null) //second pass failed
                    mCurProcessWavReader.deleteWaveFile();
            }

            return true;
        }
        catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the temp writer for pass one and opens an undo step named after the effect.
     */
    @Override
    public boolean InitProcess() {
        mWavWriterTemp = CreateWavWriter();
        if (mWavWriterTemp == null) return false;
        mSoundFile.beginUndo(GetEffectName(), false);
        return true;
    }

    @Override
    public boolean EndProcess(boolean hasResult) {
        try {
            if (hasResult) { // there is some Changes (not quit without modifications)

                // On success, the undo step is committed, pass one's file is deleted, and the
                // closed output file becomes the sound file's input.
                mSoundFile.applyUndo();

                if (mCurProcessWavReader != null) mCurProcessWavReader.deleteWaveFile(); //delete second pass file

                // close Wav Out and prepare for play
                if (mCurWavWriter != null) {
                    mCurWavWriter.closeWaveFile();
                }

                mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());
            }
            else {

                // On failure or cancel, the undo step is dropped. Pass one's file is deleted
                // through whichever of the temp writer or the reader still refers to it, and then
                // the output file is deleted.
                mSoundFile.undoWithoutRedo();

                // delete all temp Files, files of first and second Pass
                if (mWavWriterTemp != null)
                    mWavWriterTemp.deleteWaveFile();
                else {
                    if (mCurProcessWavReader != null)
                        mCurProcessWavReader.deleteWaveFile(); //mWavWriterTemp name
                }

                if (mCurWavWriter != null)
                    mCurWavWriter.deleteWaveFile();
            }

            return true;
        }
        catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Once called, Process and PreviewProcess copy pass one's output unchanged instead of running
     * pass two.
     */
    protected void disableSecondPass(){
        mSecondPassDisabled = true;
    }

    // override here for two-pass mono effects ******************************************************************************************************

    protected boolean initPass1(){
        // The default hooks do nothing and succeed.
        return true;
    }

    protected boolean newTrackPass1(int iChannel){
        return true;
    }

    /**
     * The default hook processes only the previous buffer. Each block is therefore processed once,
     * one call late, and the first call, which has no previous buffer, does nothing.
     */
    protected boolean twoBufferProcessPass1(float[] previousBuffer, int previousBufferLen, float[] buffer, int bufferLen, int iChannel){
        if (previousBuffer != null)
            return processPass1(previousBuffer, previousBufferLen, iChannel);
        else return true;
    }

    protected boolean processPass1(float[] buffer, int len, int mCurChannel){
        return true;
    }

    protected boolean initPass2(){
        return true;
    }

    protected boolean newTrackPass2(int iChannel){
        return true;
    }

    /**
     * Mirrors twoBufferProcessPass1 for pass two.
     */
    protected boolean twoBufferProcessPass2(float[] previousBuffer, int previousBufferLen, float[] buffer, int bufferLen, int iChannel){
        if (previousBuffer != null)
            return processPass2(previousBuffer, previousBufferLen, iChannel);
        else return true;
    }

    protected boolean processPass2(float[] buffer, int len, int mCurChannel){
        return true;
    }

}
