/*
 * Builds and edits a compact waveform summary stored as 16-bit gains. Interleaved float samples
 * pushed through PrepareGainToDraw fill mScreenBuffer. Each time the buffer holds
 * mScreenFrameLength samples, or on the last frame, one value per channel is appended: the scaled
 * mean in draw mode 0, or a min/max pair over segment means in any other mode. The gain arrays,
 * mSize and both cursors are shared state: setSize and the Reset methods reallocate and rewind
 * them. cut, copy, delete, trim, paste and silence work on entry index ranges rather than on
 * samples.
 */
package com.ixvovio.sounds;

import android.util.Log;

public class DrawData {

    /**
     * Entries written per flush, one per channel; also the step of edit ranges, whose right border
     * names the first entry of the last frame included.
     */
    private int             mChannels;
    /**
     * 0 stores one mean per entry in mGains; any other value stores pairs in mMinGains and
     * mMaxGains instead.
     */
    private int             mDrawMode;
    private int             mNumScreenFrames;
    /**
     * Number of entries in whichever gain array or arrays the draw mode uses.
     */
    private int             mSize;
    /**
     * Samples per min/max segment inside one screen buffer; 0 in mode 0, where segments are not
     * used.
     */
    private int             mSegmentLength;
    /**
     * Samples gathered in mScreenBuffer before one entry per channel is produced.
     */
    private int             mScreenFrameLength;

    private short[]         mGains;
    private short[]         mMinGains;
    private short[]         mMaxGains;

    /**
     * Index of the next entry to write in the gain arrays; it advances by mChannels on each flush.
     */
    public int              mCurDrawPosition;
    public float[]          mScreenBuffer;
    /**
     * Fill level of mScreenBuffer; a partly filled buffer carries over between PrepareGainToDraw
     * calls until it is full or the last frame arrives.
     */
    public int              mCurBufferPosition;

    /**
     * Builds a one-channel piece with an empty screen buffer; cut and copy use it for extracted
     * ranges.
     */
    public DrawData(int mode, int size){
        Init(mode, size, 1, 0);
    }

    /**
     * frameLength is passed on as the channel count, so each screen frame yields one entry per
     * source channel.
     */
    public DrawData(int frameLength, int numFrames, boolean mono){
        // Below the cap of 1,000,000 bytes (2 bytes per short), each source frame gets its own
        // entries and the buffer flushes after every frame.
        if (2*numFrames*frameLength < 1000000){
            mNumScreenFrames = numFrames;
            mScreenFrameLength = frameLength;
            Init(0, mNumScreenFrames*frameLength, frameLength, mScreenFrameLength);
        }
        else{
            // size of short = 2 bytes (max possible size of mGains = 1 MegaBytes)
            int sizeMaxFrames = 1000000/(2*frameLength);
            // Ceiling division: frameQuantity is how many source frames are averaged into one
            // screen frame, so a final partial group still counts.
            int frameQuantity = (numFrames + sizeMaxFrames - 1)/sizeMaxFrames;
            mScreenFrameLength = frameLength*frameQuantity;
            // Example: frameLength 2 and numFrames 1,000,000 give sizeMaxFrames 250000,
            // frameQuantity 4, a screen frame of 8 samples and (2,000,000+7)/8 = 250000 screen
            // frames, i.e. 500000 entries.
            mNumScreenFrames = (numFrames*frameLength + mScreenFrameLength - 1)/mScreenFrameLength;
            Init(0, mNumScreenFrames*frameLength, frameLength, mScreenFrameLength);

            // Heavier averaging switches to min/max mode, and the segment length grows with
            // frameQuantity: 11-40 gives 2, 41-70 gives 4, 71-100 gives 8, above 100 gives 10.
            if (frameQuantity > 10){
                int length, mode;
                if (frameQuantity > 100){
                    mode = 4;
                    length = 10;
                }
                else if (frameQuantity > 70){
                    mode = 3;
                    length = 8;
                }
                else if (frameQuantity > 40){
                    mode = 2;
                    length = 4;
                }
                else{
                    mode = 1;
                    length = 2;
                }
                Log.i("DrawData", "File mode = " + mode);
                // Init runs again so that setSize allocates the min/max arrays for the chosen mode
                // and the cursors restart.
                Init(mode, mNumScreenFrames*frameLength, frameLength, mScreenFrameLength, length);
            }
        }
    }

    public DrawData(int mode, int size, int channels, int screenFrameLength, int segmentLength){
        Init(mode, size, channels, screenFrameLength, segmentLength);
    }

    private void Init(int mode, int size, int channels, int screenFrameLength){
        Init(mode, size, channels, screenFrameLength, 0);
    }

    /**
     * mDrawMode is set before setSize because setSize picks from it which arrays to allocate;
     * setSize also rewinds both cursors, and mScreenBuffer is reallocated empty.
     */
    private void Init(int mode, int size, int channels, int screenFrameLength, int segmentLength){
        mDrawMode = mode;
        setSize(size);
        mChannels = channels;
        mNumScreenFrames = size/channels;
        mScreenFrameLength = screenFrameLength;
        mSegmentLength = segmentLength;
        mScreenBuffer = new float[mScreenFrameLength];
    }

    /**
     * Halves the layout for one channel; reallocation through setSize discards every stored gain
     * and returns both cursors to 0.
     */
    public void ResetStereoToMono(){
        setSize(mSize/2);
        mNumScreenFrames /= 2;
        mChannels = 1;
        mScreenFrameLength /= 2;
        mSegmentLength /= 2;
        mScreenBuffer = new float[mScreenFrameLength];
    }

    /**
     * Doubles the layout for two channels; like ResetStereoToMono, it discards stored gains and
     * rewinds the cursors.
     */
    public void ResetMonoToStereo(){
        setSize(mSize*2);
        mNumScreenFrames *= 2;
        mChannels = 2;
        mScreenFrameLength *= 2;
        mSegmentLength *= 2;
        mScreenBuffer = new float[mScreenFrameLength];
    }

    /**
     * Compares only the layout (mode, size, channels, frame and segment lengths); gain contents
     * and cursors are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DrawData))
            return false;

        DrawData dd = (DrawData)o;
        return mDrawMode == dd.getDrawMode() && mSize == dd.getSize() && mChannels == dd.getChannels()
                && mScreenFrameLength == dd.getScreenFrameLength() && mSegmentLength == dd.getSegmentLength();
    }

    /**
     * Gives the copy its own gain arrays holding the same values; buffer contents and cursors are
     * not carried over, so the copy starts at position 0.
     */
    public DrawData copy(){
        DrawData obj = new DrawData(mDrawMode, mSize, mChannels, mScreenFrameLength, mSegmentLength);
        if (mDrawMode == 0) {
            for (int i = 0; i < mSize; i++) {
                obj.mGains[i] = mGains[i];
            }
        }
        else {
            for (int i = 0; i < mSize; i++){
                obj.mMinGains[i] = mMinGains[i];
                obj.mMaxGains[i] = mMaxGains[i];
            }
        }
        return obj;
    }

    public void resetDrawPosition(){
        mCurDrawPosition = mCurBufferPosition = 0;
    }

    /**
     * Routes to the mean path or the min/max path by draw mode; only the first length interleaved
     * values are read.
     */
    public void PrepareGainToDraw(float[] values, int length, boolean isLastFrame){
        if (mDrawMode == 0)
            prepareGainsToDraw(values, length, isLastFrame);
        else
            prepareMinMaxToDraw(values, length, mSegmentLength, isLastFrame);
    }

    private void prepareGainsToDraw(float[] values, int length, boolean isLastFrame){
        int valuesPosition = 0;
        while (valuesPosition < length) {
            while (valuesPosition < length && mCurBufferPosition < mScreenFrameLength) {
                mScreenBuffer[mCurBufferPosition++] = values[valuesPosition++];
            }
            // Flushes when the buffer is full, or on the last frame even when it is partial, in
            // which case nFrames is the partial fill. With length 0 the loop never runs, so
            // nothing is flushed.
            if (mCurBufferPosition == mScreenFrameLength || isLastFrame) {
                int nFrames = mScreenFrameLength;
                if (isLastFrame)
                    nFrames = mCurBufferPosition;

                addDrawData(nFrames);
                mCurBufferPosition = 0;
            }
        }
    }

    /**
     * For each channel, sums the interleaved samples at offset, offset+mChannels and so on below
     * nFrames; multiplying by mChannels turns the division by nFrames into a per-channel mean, so
     * a mean of 1.0 maps to 32767.
     */
    private void addDrawData(int nFrames){
        for (int offset = 0; offset < mChannels; offset++) {
            float value = 0.0f;
            for (int pos = offset; pos < nFrames; pos += mChannels) {
                value += mScreenBuffer[pos];
            }

            // Example: 2 channels, nFrames 8 and channel 0 summing 2.0 give 2*32767*2.0/8 =
            // 16383.5, cast toward zero to 16383. With nFrames 0 the quotient is NaN and the cast
            // yields 0.
            mGains[mCurDrawPosition] = (short)(mChannels*32767*value/nFrames);
            mCurDrawPosition++;
        }
    }

    /**
     * Uses the same buffering as prepareGainsToDraw, but each flush yields min/max pairs built
     * from segments of segmentLength samples.
     */
    private void prepareMinMaxToDraw(float[] values, int length, int segmentLength, boolean isLastFrame){
        int valuesPosition = 0;
        while (valuesPosition < length) {
            while (valuesPosition < length && mCurBufferPosition < mScreenFrameLength) {
                mScreenBuffer[mCurBufferPosition++] = values[valuesPosition++];
            }
            if (mCurBufferPosition == mScreenFrameLength || isLastFrame) {
                int nFrames = mScreenFrameLength;
                if (isLastFrame)
                    nFrames = mCurBufferPosition;

                addDrawData(segmentLength, nFrames);
                mCurBufferPosition = 0;
            } else {
                while (valuesPosition < length){
                    mScreenBuffer[mCurBufferPosition++] = values[valuesPosition++];
                }
            }
        }
    }

    /**
     * For each channel, splits the first nFrames samples into segments, takes each segment's
     * channel mean scaled as in the mean path, and stores the lowest and highest of those means.
     */
    private void addDrawData(int segmentLength, int nFrames){
        for (int offset = 0; offset < mChannels; offset++) {
            // Reset for each channel because the last segment shortens it below.
            int tmpSegmentLength = segmentLength;
            short minValue = 32767;
            short maxValue = -32768;
            for (int i = 0; i < nFrames; i += tmpSegmentLength){
                // The last segment is cut to fit: segmentLength 4 and nFrames 10 give segments at
                // 0, 4 and 8, the last one 2 samples long.
                if (i + tmpSegmentLength > nFrames)
                    tmpSegmentLength = nFrames - i;

                float value = 0.0f;
                for (int pos = offset; pos < tmpSegmentLength; pos += mChannels){
                    value += mScreenBuffer[i + pos];
                }

                short curValue = (short)(mChannels*32767*value/tmpSegmentLength);
                if (curValue > maxValue)
                    maxValue = curValue;

                if (curValue < minValue)
                    minValue = curValue;
            }
            // If nFrames is 0 no segment runs, and the stored pair stays at 32767 and -32768.
            mMinGains[mCurDrawPosition] = minValue;
            mMaxGains[mCurDrawPosition] = maxValue;
            mCurDrawPosition++;
        }
    }

    /**
     * Allocates fresh zeroed arrays for the current mode only, so stored gains are dropped; arrays
     * of the other mode keep their old references.
     */
    public void setSize(int size){
        mSize = size;
        if (mDrawMode == 0)
            mGains = new short[mSize];
        else{
            mMinGains = new short[mSize];
            mMaxGains = new short[mSize];
        }

        resetDrawPosition();
    }

    // return cutted data
    public DrawData cut(int leftBorder, int rightBorder){
        // Borders are entry indices, and the range runs from leftBorder up to rightBorder +
        // mChannels, exclusive. Example: 2 channels, left 4 and right 8 cover entries 4-9. Invalid
        // borders return null and leave this object unchanged.
        if (leftBorder >= rightBorder || leftBorder < 0 || rightBorder + mChannels > mSize)
            return null;

        // The extracted piece has one channel and no screen length; it carries only the mode and
        // the entries.
        DrawData drawData = new DrawData(mDrawMode, rightBorder - leftBorder + mChannels);
        int drawDataSize = drawData.getSize();
        int newSize = mSize - drawDataSize;

        if (mDrawMode == 0){
            int j = 0;
            for (int i = leftBorder; i < rightBorder + mChannels && j < drawDataSize; i++){
                drawData.getGains()[j++] = mGains[i];
            }

            // The head before leftBorder and the tail after the range are joined into a shorter
            // array.
            int curPosition = 0;
            short[] tmpData = new short[newSize];

            for (int i = 0; i < leftBorder; i++){
                tmpData[curPosition++] = mGains[i];
            }
            for (int i = rightBorder + mChannels; i < mSize; i++){
                tmpData[curPosition++] = mGains[i];
            }
            mGains = tmpData;
        }
        else{
            int j = 0;
            for (int i = leftBorder; i < rightBorder + mChannels && j < drawDataSize; i++){
                drawData.getMinGains()[j] = mMinGains[i];
                drawData.getMaxGains()[j] = mMaxGains[i];
                j++;
            }

            int curPosition = 0;
            short[] tmpMinData = new short[newSize];
            short[] tmpMaxData = new short[newSize];

            for (int i = 0; i < leftBorder; i++){
                tmpMinData[curPosition] = mMinGains[i];
                tmpMaxData[curPosition] = mMaxGains[i];
                curPosition++;
            }
            for (int i = rightBorder + mChannels; i < mSize; i++){
                tmpMinData[curPosition] = mMinGains[i];
                tmpMaxData[curPosition] = mMaxGains[i];
                curPosition++;
            }
            mMinGains = tmpMinData;
            mMaxGains = tmpMaxData;
        }

        // mSize shrinks, but the draw cursors are left as they were.
        mSize = newSize;
        return drawData;
    }

    /**
     * Same range and checks as cut, but this object is left unchanged.
     */
    public DrawData copy(int leftBorder, int rightBorder) {
        if (leftBorder >= rightBorder || leftBorder < 0 || rightBorder + mChannels > mSize) {
            return null;
        }

        DrawData drawData = new DrawData(mDrawMode, rightBorder - leftBorder + mChannels);
        int drawDataSize = drawData.getSize();

        if (mDrawMode == 0) {
            int j = 0;
            for (int i = leftBorder; i < rightBorder + mChannels && j < drawDataSize; i++) {
                drawData.getGains()[j++] = mGains[i];
            }
        } else {
            int j = 0;
            for (int i = leftBorder; i < rightBorder + mChannels && j < drawDataSize; i++) {
                drawData.getMinGains()[j] = mMinGains[i];
                drawData.getMaxGains()[j] = mMaxGains[i];
                j++;
            }
        }

        return drawData;
    }

    /**
     * Removes the same range as cut without returning it; returns false on invalid borders, with
     * nothing changed.
     */
    public boolean delete(int leftBorder, int rightBorder){
        if (leftBorder >= rightBorder || leftBorder < 0 || rightBorder + mChannels > mSize)
            return false;

        int newSize = mSize - (rightBorder - leftBorder + mChannels);

        if (mDrawMode == 0){
            int curPosition = 0;
            short[] tmpData = new short[newSize];

            for (int i = 0; i < leftBorder; i++){
                tmpData[curPosition++] = mGains[i];
            }
            for (int i = rightBorder + mChannels; i < mSize; i++){
                tmpData[curPosition++] = mGains[i];
            }
            mGains = tmpData;
        }
        else{
            int curPosition = 0;
            short[] tmpMinData = new short[newSize];
            short[] tmpMaxData = new short[newSize];

            for (int i = 0; i < leftBorder; i++){
                tmpMinData[curPosition] = mMinGains[i];
                tmpMaxData[curPosition] = mMaxGains[i];
                curPosition++;
            }
            for (int i = rightBorder + mChannels; i < mSize; i++){
                tmpMinData[curPosition] = mMinGains[i];
                tmpMaxData[curPosition] = mMaxGains[i];
                curPosition++;
            }
            mMinGains = tmpMinData;
            mMaxGains = tmpMaxData;
        }

        mSize = newSize;
        return true;
    }

    /**
     * Keeps only the range, dropping the entries before leftBorder and from rightBorder +
     * mChannels onward.
     */
    public boolean trim(int leftBorder, int rightBorder){
        if (leftBorder >= rightBorder || leftBorder < 0 || rightBorder + mChannels > mSize)
            return false;

        int newSize = rightBorder - leftBorder + mChannels;

        if (mDrawMode == 0){
            short[] tmpData = new short[newSize];

            int j = 0;
            for (int i = leftBorder; i < rightBorder + mChannels && j < newSize; i++){
                tmpData[j++] = mGains[i];
            }

            mGains = tmpData;
        }
        else{
            short[] tmpMinData = new short[newSize];
            short[] tmpMaxData = new short[newSize];

            int j = 0;
            for (int i = leftBorder; i < rightBorder + mChannels && j < newSize; i++){
                tmpMinData[j] = mMinGains[i];
                tmpMaxData[j] = mMaxGains[i];
                j++;
            }

            mMinGains = tmpMinData;
            mMaxGains = tmpMaxData;
        }

        mSize = newSize;
        return true;
    }

    // copyData's mode must be equal to current mode
    public boolean paste(int leftBorder, int rightBorder, DrawData copyData){
        // Unlike the other edits, equal borders pass here so that copyData can be inserted;
        // rightBorder may be at most mSize - mChannels, which limits the insertion point.
        if (leftBorder > rightBorder || leftBorder < 0 || rightBorder + mChannels > mSize)
            return false;

        // With equal borders the replaced count becomes 0, so copyData is
        // inserted at leftBorder without removing anything.
        if (leftBorder == rightBorder)
            rightBorder -= mChannels;

        // Example: mSize 10, 2 channels, left 2 and right 4 replace entries 2-5; with copyData
        // size 6, newSize = 10 - 4 + 6 = 12.
        int newSize = mSize - (rightBorder - leftBorder + mChannels) + copyData.getSize();

        if (mDrawMode == 0){
            int curPosition = 0;
            short[] tmpData = new short[newSize];

            for (int i = 0; i < leftBorder; i++){
                tmpData[curPosition++] = mGains[i];
            }
            for (int i = 0; i < copyData.getSize(); i++){
                tmpData[curPosition++] = copyData.getGains()[i];
            }
            for (int i = rightBorder + mChannels; i < mSize; i++){
                tmpData[curPosition++] = mGains[i];
            }
            mGains = tmpData;
        }
        else{
            int curPosition = 0;
            short[] tmpMinData = new short[newSize];
            short[] tmpMaxData = new short[newSize];

            for (int i = 0; i < leftBorder; i++){
                tmpMinData[curPosition] = mMinGains[i];
                tmpMaxData[curPosition] = mMaxGains[i];
                curPosition++;
            }
            for (int i = 0; i < copyData.getSize(); i++){
                tmpMinData[curPosition] = copyData.getMinGains()[i];
                tmpMaxData[curPosition] = copyData.getMaxGains()[i];
                curPosition++;
            }
            for (int i = rightBorder + mChannels; i < mSize; i++){
                tmpMinData[curPosition] = mMinGains[i];
                tmpMaxData[curPosition] = mMaxGains[i];
                curPosition++;
            }
            mMinGains = tmpMinData;
            mMaxGains = tmpMaxData;
        }

        mSize = newSize;
        return true;
    }

    /**
     * Zeroes the range in place; mSize and the arrays themselves stay the same.
     */
    public boolean silence(int leftBorder, int rightBorder){
        if (leftBorder >= rightBorder || leftBorder < 0 || rightBorder + mChannels > mSize)
            return false;

        if (mDrawMode == 0){
            for (int i = leftBorder; i < rightBorder + mChannels; i++){
                mGains[i] = (short)0;
            }
        }
        else {
            for (int i = leftBorder; i < rightBorder + mChannels; i++) {
                mMinGains[i] = (short) 0;
                mMaxGains[i] = (short) 0;
            }
        }

        return true;
    }

    public int getSize(){
        return mSize;
    }

    public int getDrawMode(){
        return mDrawMode;
    }

    /**
     * Returns the array this object holds, not a copy, so writes through it change this object;
     * any edit replaces it with a new array.
     */
    public short[] getGains(){
        return mGains;
    }

    public short[] getMaxGains(){
        return mMaxGains;
    }

    public short[] getMinGains(){
        return mMinGains;
    }

    public int getSegmentLength(){
        return mSegmentLength;
    }

    public int getChannels(){
        return mChannels;
    }

    public int getScreenFrameLength(){
        return mScreenFrameLength;
    }
}
