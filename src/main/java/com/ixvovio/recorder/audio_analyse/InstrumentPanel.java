/*
 * Shows the live input as a spectrum and a power bar. The recorder's thread calls onAudio, which
 * averages groups of samples, fills blocks and, per block, windows and transforms them and adds
 * each bin's power. Every mAverageLen blocks it publishes a new dB array and power value. A
 * separate draw thread reads those values every 50 ms once both surfaceStart and surfaceCreated
 * have happened. onStop detaches from the recorder and waits for that thread.
 */
package com.ixvovio.recorder.audio_analyse;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixvovio.recorder.Recorder;
import com.ixvovio.recorder.SoundRecorder;
import com.ixvovio.recorder.utils.dsp.Window;

/**
 * The analyse page's live view of the input: the spectrum of the recorder's blocks (decimated,
 * windowed, FFT, averaged over a few blocks) and their power, drawn on a surface by its own thread.
 * The input is the SoundRecorder's recorder, taken as one channel.
 */
public class InstrumentPanel extends SurfaceView implements SurfaceHolder.Callback, Recorder.AudioListener {

    /**
     * Chooses which of the two displays doDraw paints.
     */
    public enum Instruments {
        SPECTRUM_AND_POWER, SPECTRUM, POWER
    }

    /** The lowest level drawn, in dB below full scale. */
    private static final float RANGE_DB = 100f;

    private final Recorder mRecorder;
    /**
     * Only the kHz grid in doDraw uses this; the analysis itself does not.
     */
    private int mSampleRate = 8000;
    /**
     * The FFT requires a power of two.
     */
    private int mBlockSize = 256;
    private Window.Function mWindowFunc = Window.Function.BLACKMAN_HARRIS;
    private int mDecimation = 2;
    private int mAverageLen = 4;
    private Instruments mInstruments = Instruments.SPECTRUM_AND_POWER;

    // filled on the recording thread
    private Window mWindow;
    /**
     * mSum has one entry per bin from 0 to half the block size minus one.
     */
    private float[] mBlock, mRe, mIm, mSum;
    /**
     * These counts carry over between calls, so a block or decimation group can span several
     * recorder buffers.
     */
    private int mFill, mDecimCount, mSumCount;
    private float mDecimAcc, mPowerAcc;

    // published to the drawing thread
    private volatile float[] mSpectrum;
    /**
     * -RANGE_DB draws an empty power bar.
     */
    private volatile float mPower = -RANGE_DB;
    private final Paint mPaint = new Paint();
    private volatile boolean mSurface;
    private volatile boolean mRunning;
    private Thread mDrawThread;

    public InstrumentPanel(Activity activity) {
        super(activity);
        mRecorder = ((SoundRecorder) activity).mRecorder;
        getHolder().addCallback(this);
    }

    public void setSampleRate(int rate) {
        mSampleRate = rate;
    }

    /**
     * Clearing mWindow makes the next onAudio rebuild every array and restart the sums. The lock
     * keeps that from happening in the middle of a block.
     */
    public synchronized void setBlockSize(int size) {
        mBlockSize = size;
        mWindow = null;
    }

    public synchronized void setWindowFunc(Window.Function func) {
        mWindowFunc = func;
        mWindow = null;
    }

    public synchronized void setDecimation(int rate) {
        // At least 1, since onAudio and doDraw divide by it.
        mDecimation = Math.max(1, rate);
    }

    public synchronized void setAverageLen(int len) {
        // 1 publishes a spectrum after every block.
        mAverageLen = Math.max(1, len);
    }

    public void setInstruments(Instruments instruments) {
        mInstruments = instruments;
    }

    /** Listens to the recorder's input from now on. */
    public void onStart() {
        // From now on, onAudio runs on the recorder's thread.
        mRecorder.setAudioListener(this);
    }

    /** Starts from a blank view, not the spectrum of before. */
    public void onResume() {
        mSpectrum = null;
        mPower = -RANGE_DB;
    }

    public void onStop() {
        // The listener is cleared first so no block arrives mid-stop. The loop then ends on
        // mRunning, and the join waits for its last frame.
        mRecorder.setAudioListener(null);
        mRunning = false;
        joinDrawThread();
    }

    private void joinDrawThread() {
        if (mDrawThread != null) {
            try {
                mDrawThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mDrawThread = null;
        }
    }

    /** Starts drawing once both the page and the surface are up. */
    public synchronized void surfaceStart() {
        mRunning = true;
        // The thread needs both flags, so whichever of this and surfaceCreated comes last starts
        // it. The null check prevents a second thread.
        if (mSurface && mDrawThread == null) {
            mDrawThread = new Thread(this::drawLoop, "InstrumentPanel");
            mDrawThread.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = true;
        if (mRunning)
            surfaceStart();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = false;
        // The loop ends on mSurface, and the join keeps it from drawing once the surface is gone.
        joinDrawThread();
    }

    private void drawLoop() {
        while (mRunning && mSurface) {
            // lockCanvas gives null while the surface is unavailable, so that frame is skipped.
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                doDraw(canvas);
                getHolder().unlockCanvasAndPost(canvas);
            }
            try {
                // About twenty frames a second.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public synchronized void onAudio(short[] buffer, int count) {
        // Runs on the first block and after any change of block size or window.
        if (mWindow == null || mBlock.length != mBlockSize) {
            mWindow = new Window(mBlockSize, mWindowFunc);
            mBlock = new float[mBlockSize];
            mRe = new float[mBlockSize];
            mIm = new float[mBlockSize];
            mSum = new float[mBlockSize / 2];
            mFill = mDecimCount = mSumCount = 0;
            mDecimAcc = mPowerAcc = 0;
        }
        for (int i = 0; i < count; i++) {
            // decimation by the mean of each group of samples
            mDecimAcc += buffer[i] / 32768f;
            if (++mDecimCount < mDecimation)
                continue;
            // Full scale maps to 1.0. With decimation 2, samples 16384 and -16384 give 0.5 and
            // -0.5, so v = 0.
            float v = mDecimAcc / mDecimation;
            mDecimAcc = 0;
            mDecimCount = 0;
            mBlock[mFill++] = v;
            // Power is taken after decimation, on the same samples as the spectrum.
            mPowerAcc += v * v;
            if (mFill == mBlockSize)
                analyseBlock();
        }
    }

    private void analyseBlock() {
        // The transform works in place on mRe and mIm; the input is real, so the imaginary part
        // starts at zero.
        System.arraycopy(mBlock, 0, mRe, 0, mBlockSize);
        java.util.Arrays.fill(mIm, 0);
        mWindow.transform(mRe);
        fft(mRe, mIm);
        // Each bin's amplitude is scaled by 2/N before its squared magnitude is added to the
        // running sum.
        float scale = 2f / mBlockSize;
        for (int k = 0; k < mSum.length; k++) {
            float re = mRe[k] * scale, im = mIm[k] * scale;
            mSum[k] += re * re + im * im;
        }
        // Mean square of the block: a constant 1.0 gives 0 dB, and 0.01 gives -20 dB.
        float power = mPowerAcc / mBlockSize;
        mFill = 0;
        mPowerAcc = 0;
        if (++mSumCount < mAverageLen)
            return;
        float[] spectrum = new float[mSum.length];
        for (int k = 0; k < spectrum.length; k++) {
            // The 1e-12 keeps log10 finite for silent bins, giving -120 dB, which is then clamped
            // to -100. A mean of 1e-4 gives -40 dB.
            spectrum[k] = Math.max(-RANGE_DB, (float) (10 * Math.log10(mSum[k] / mSumCount + 1e-12)));
            mSum[k] = 0;
        }
        mSumCount = 0;
        // A fresh array is published each time, so the draw thread always reads a complete
        // spectrum through the volatile reference.
        mSpectrum = spectrum;
        mPower = Math.max(-RANGE_DB, (float) (10 * Math.log10(power + 1e-12)));
    }

    /** In-place radix-2 FFT; the length is a power of two. */
    private static void fft(float[] re, float[] im) {
        int n = re.length;
        // Bit-reversal reordering: for n = 8, index 1 swaps with 4 and 3 with 6.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1)
                j ^= bit;
            j |= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterflies of size 2, 4, ... n, each with twiddle factor e^(-2πik/len).
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len) {
                for (int k = 0; k < len / 2; k++) {
                    float c = (float) Math.cos(ang * k), s = (float) Math.sin(ang * k);
                    int a = i + k, b = a + len / 2;
                    // Complex product of element b and the twiddle factor.
                    float xr = re[b] * c - im[b] * s, xi = re[b] * s + im[b] * c;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }

    /**
     * Draws the spectrum as bars over the frequencies 0 to half the decimated rate (top), and the
     * power as a bar (bottom), each from -100 dB to full scale, with a line every kHz.
     */
    void doDraw(Canvas canvas) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        canvas.drawColor(Color.BLACK);
        float[] spectrum = mSpectrum;
        boolean showSpectrum = mInstruments != Instruments.POWER;
        boolean showPower = mInstruments != Instruments.SPECTRUM;
        // When the power bar is shown, the spectrum takes the top 80% and a gap is left before the
        // bar at 85%.
        float spectrumBottom = showPower ? h * 0.8f : h;
        if (showSpectrum) {
            // a grey line every kHz
            mPaint.setColor(Color.DKGRAY);
            // At 8000 Hz with decimation 2 this is 2000 Hz, so one grid line is drawn, at 1000 Hz,
            // halfway across.
            float nyquist = mSampleRate / 2f / mDecimation;
            for (int f = 1000; f < nyquist; f += 1000)
                canvas.drawLine(w * f / nyquist, 0, w * f / nyquist, spectrumBottom, mPaint);
        }
        if (showSpectrum && spectrum != null) {
            mPaint.setColor(Color.GREEN);
            float binWidth = (float) w / spectrum.length;
            for (int k = 0; k < spectrum.length; k++) {
                // 0 dB reaches the top and -100 dB the bottom. With spectrumBottom 800, -40 dB
                // gives top = 320.
                float top = spectrumBottom * -spectrum[k] / RANGE_DB;
                canvas.drawRect(k * binWidth, top, (k + 1) * binWidth, spectrumBottom, mPaint);
            }
        }
        if (showPower) {
            mPaint.setColor(Color.YELLOW);
            float top = showSpectrum ? h * 0.85f : 0;
            // Width is w·(1 + dB/100): -25 dB fills three quarters of the width.
            canvas.drawRect(0, top, w * (1 + mPower / RANGE_DB), h, mPaint);
        }
    }
}
