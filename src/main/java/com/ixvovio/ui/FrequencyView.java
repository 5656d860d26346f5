package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Canvas;
<<<<<<< HEAD
=======
import android.graphics.Color;
>>>>>>> effects
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.analysis.FFT;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
<<<<<<< HEAD

/**
 * The frequency plot of the selection: the power spectrum averaged over windows of the chosen
 * size and window function, in dB over a linear or logarithmic frequency axis. SetParameters may
 * run in the background; clearing keep-updating stops it.
 */
public class FrequencyView extends View {
    private int mBorderLeft, mBorderTop, mBorderRight, mBorderBottom;
    private final Ruler vRuler, hRuler;
    private final int mVRulerWidth, mHRulerHeight;
    private final Paint mPlotPaint = new Paint(), mGridPaint = new Paint();
    private final FFT mFFT = new FFT();

    private SoundFile mSoundFile;
    private boolean mDrawGrid;
    private volatile boolean isKeepUpdating = true;
    private boolean mLogAxis;
    private int mWindowSize;
    private float[] mDb;
    private float mMinDb, mMaxDb;
    private Path mPlot;
    private int mPlotWidth, mPlotHeight;

    public FrequencyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        vRuler = new Ruler(this);
        vRuler.SetOrientation(Ruler.Orientation.VERTICAL);
        vRuler.SetFormat(Ruler.RulerFormat.RealFormat);
        vRuler.SetUnits(context.getString(R.string.unit_db));
        mVRulerWidth = vRuler.getWidth("-100 dB");
        hRuler = new Ruler(this);
        hRuler.SetOrientation(Ruler.Orientation.HORIZONTAL);
        hRuler.SetFormat(Ruler.RulerFormat.RealFormat);
        hRuler.SetFlip(true);
        hRuler.SetUnits(context.getString(R.string.unit_hz));
        mHRulerHeight = hRuler.getHeight("0");
        mPlotPaint.setColor(getResources().getColor(R.color.playback_indicator));
        mPlotPaint.setStyle(Paint.Style.STROKE);
        mPlotPaint.setStrokeWidth(2f);
        mPlotPaint.setAntiAlias(true);
        mGridPaint.setColor(getResources().getColor(R.color.grid_line));
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
    }

    public void setBorders(int left, int top, int right, int bottom) {
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
    }

    public void setDrawGrid(boolean drawGrid) {
        mDrawGrid = drawGrid;
        invalidate();
    }

    public void setDrawGridNoUpdate(boolean drawGrid) {
        mDrawGrid = drawGrid;
    }

    public void setKeepUpdating(boolean keepUpdating) {
        isKeepUpdating = keepUpdating;
    }

    public boolean isKeepUpdating() {
        return isKeepUpdating;
    }

    /**
     * Computes the spectrum of the selection's channel (-1 the channels' average, -2 their sum).
     * False when cancelled, or when the view has no size yet.
     */
    public boolean SetParameters(int windowFunc, int windowSize, int channel, int startScreenPos, int endScreenPos,
                                 boolean logAxis) {
        if (mSoundFile == null || getWidth() == 0 || getHeight() == 0) return false;
        int channels = mSoundFile.getChannels();
        int start = mSoundFile.screenFrameToFileFrameWithCorrection(startScreenPos);
        int end = mSoundFile.screenFrameToFileFrameWithCorrection(endScreenPos);
        float[] window = new float[windowSize];
        java.util.Arrays.fill(window, 1f);
        mFFT.WindowFunc(windowFunc, windowSize, window);
        float[] frames = new float[windowSize * channels];
        float[] in = new float[windowSize];
        float[] power = new float[windowSize / 2];
        double[] sum = new double[windowSize / 2];
        int windows = 0;
        try {
            for (int pos = start; windows == 0 || pos + windowSize <= end; pos += windowSize / 2) {
                if (!isKeepUpdating) return false;
                int count = Math.min(windowSize, Math.max(1, end - pos));
                java.util.Arrays.fill(frames, 0f);
                mSoundFile.ReadFileData(frames, pos, count, channel >= 0 ? channel : -1, 0);
                for (int i = 0; i < windowSize; i++) {
                    float v;
                    if (channel >= 0) {
                        v = frames[i];
                    } else {
                        v = 0;
                        for (int ch = 0; ch < channels; ch++) v += frames[i * channels + ch];
                        if (channel == -1) v /= channels;
                    }
                    in[i] = v * window[i];
                }
                mFFT.PowerSpectrum(windowSize, in, power);
                for (int k = 0; k < power.length; k++) sum[k] += power[k];
                windows++;
            }
        } catch (IOException e) {
            return false;
        }
        float[] db = new float[sum.length];
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int k = 1; k < db.length; k++) {
            db[k] = (float) (10 * Math.log10(Math.max(sum[k] / windows, 1e-20)));
            min = Math.min(min, db[k]);
            max = Math.max(max, db[k]);
        }
        db[0] = db.length > 1 ? db[1] : 0;
        synchronized (this) {
            mDb = db;
            mMinDb = Math.max(min, max - 120);
            mMaxDb = max;
            mWindowSize = windowSize;
            mLogAxis = logAxis;
            mPlot = null;
        }
        return isKeepUpdating;
    }

    public boolean isReadyToDraw() {
        return mDb != null && getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Builds the plot's line for the view's current size.
     */
    public synchronized void PlotPaint() {
        if (!isReadyToDraw()) return;
        int left = mBorderLeft + mVRulerWidth, top = mBorderTop;
        int right = getWidth() - mBorderRight, bottom = getHeight() - mBorderBottom - mHRulerHeight;
        mPlotWidth = right - left;
        mPlotHeight = bottom - top;
        vRuler.SetBounds(mBorderLeft, top, left, bottom);
        vRuler.SetRange(mMaxDb, mMinDb);
        hRuler.SetBounds(left, bottom, right, getHeight() - mBorderBottom);
        hRuler.SetLog(mLogAxis);
        double nyquist = mSoundFile.getSampleRate() / 2.0, binHz = nyquist / mDb.length;
        double minHz = mLogAxis ? binHz : 0;
        hRuler.SetRange(minHz, nyquist);
        Path path = new Path();
        double range = Math.max(mMaxDb - mMinDb, 1e-3);
        for (int x = 0; x <= mPlotWidth; x++) {
            double hz = mLogAxis ? minHz * Math.pow(nyquist / minHz, (double) x / mPlotWidth)
                    : nyquist * x / mPlotWidth;
            int bin = (int) Math.min(mDb.length - 1, Math.round(hz / binHz));
            float y = (float) (top + (mMaxDb - Math.max(mDb[bin], mMinDb)) / range * mPlotHeight);
            if (x == 0) path.moveTo(left, y);
            else path.lineTo(left + x, y);
        }
        mPlot = path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isReadyToDraw()) return;
        int plotWidth = getWidth() - mBorderRight - mBorderLeft - mVRulerWidth;
        if (mPlot == null || plotWidth != mPlotWidth) PlotPaint();
        vRuler.Update();
        hRuler.Update();
        vRuler.Draw(canvas);
        hRuler.Draw(canvas);
        if (mDrawGrid) {
            int left = mBorderLeft + mVRulerWidth;
            hRuler.DrawGrid(canvas, mPlotHeight, true, true, left, mBorderTop);
            vRuler.DrawGrid(canvas, mPlotWidth, true, true, left, mBorderTop);
        }
        canvas.drawPath(mPlot, mPlotPaint);
    }
=======
import java.util.Arrays;

/**
 * Plots the averaged power spectrum of a selection of mSoundFile: level in dB over frequency, on
 * a linear or logarithmic frequency axis, with rulers and an optional grid. SetParameters computes
 * the spectrum (it may run off the UI thread); the plot is built for the view's size when drawn.
 */
public class FrequencyView extends View {

	private int mBorderLeft, mBorderTop, mBorderRight, mBorderBottom;

	private final Ruler vRuler;
	private final Ruler hRuler;
	private final int mVRulerWidth;
	private final int mHRulerHeight;

	private SoundFile mSoundFile;
	private final FFT mFFT = new FFT();

	private volatile boolean isKeepUpdating = true;
	private boolean mDrawGrid;

	// the computed spectrum: level in dB of bins 0 .. mWindowSize/2 - 1
	private float[] mProcessed;
	private int mWindowSize;
	private int mSampleRate;
	private boolean mLogAxis;
	private float mMinDb, mMaxDb;

	// the plot, built for the size it was made at
	private final Path mPath = new Path();
	private int mPlotWidth, mPlotHeight;
	private int mPlotLeft, mPlotTop, mPlotRight, mPlotBottom;

	private final Paint mPlotPaint;
	private final Paint mGridPaint;

	public FrequencyView(Context context) {
		this(context, null);
	}

	public FrequencyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FrequencyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		vRuler = new Ruler(this);
		vRuler.SetOrientation(Ruler.Orientation.VERTICAL);
		vRuler.SetFormat(Ruler.RulerFormat.RealFormat);
		vRuler.SetUnits(context.getResources().getString(R.string.unit_db));
		vRuler.SetUnitEdges(true, true);
		vRuler.SetMinor(false);
		mVRulerWidth = vRuler.getWidth("-120");

		hRuler = new Ruler(this);
		hRuler.SetOrientation(Ruler.Orientation.HORIZONTAL);
		hRuler.SetFormat(Ruler.RulerFormat.RealFormat);
		hRuler.SetUnits("Hz");
		hRuler.SetFlip(true);
		hRuler.SetLabelEdges(false);
		mHRulerHeight = hRuler.getHeight("0");

		mPlotPaint = new Paint();
		mPlotPaint.setColor(Color.rgb(0x20, 0x60, 0xff));
		mPlotPaint.setStyle(Paint.Style.STROKE);
		mPlotPaint.setStrokeWidth(2f);
		mGridPaint = new Paint();
		mGridPaint.setColor(getResources().getColor(R.color.grid_line));
		mGridPaint.setStrokeWidth(2f);
	}

	public void setBorders(int borderLeft, int borderTop, int borderRight, int borderBottom) {
		mBorderLeft = borderLeft;
		mBorderTop = borderTop;
		mBorderRight = borderRight;
		mBorderBottom = borderBottom;
	}

	public void setSoundFile(SoundFile soundFile) {
		mSoundFile = soundFile;
	}

	public void setDrawGridNoUpdate(boolean drawGrid) {
		mDrawGrid = drawGrid;
	}

	public void setDrawGrid(boolean drawGrid) {
		mDrawGrid = drawGrid;
		invalidate();
	}

	public void setKeepUpdating(boolean keepUpdating) {
		isKeepUpdating = keepUpdating;
	}

	public boolean isKeepUpdating() {
		return isKeepUpdating;
	}

	/**
	 * Averages the power spectra of half-overlapping windows over the selection's file frames.
	 * channel -1 is the average of the channels, -2 their sum. Returns false when cancelled or the
	 * file can't be read.
	 */
	public boolean SetParameters(int windowFuncNum, int windowSize, int channel, int startScreenPos,
								 int endScreenPos, boolean logAxis) {
		int start = mSoundFile.screenFrameToFileFrameWithCorrection(startScreenPos);
		int end = mSoundFile.screenFrameToFileFrameWithCorrection(endScreenPos);
		int channels = mSoundFile.getChannels();
		int half = windowSize / 2;

		float[] win = new float[windowSize];
		Arrays.fill(win, 1.0f);
		mFFT.WindowFunc(windowFuncNum, windowSize, win);
		// scales a full-scale sine's peak to about 0 dB, whatever the window
		double winSum = 0;
		for (float w : win) {
			winSum += w;
		}
		double scale = winSum > 0 ? 4.0 / (winSum * winSum) : 1.0;

		double[] sum = new double[half];
		float[] in = new float[windowSize];
		float[] out = new float[half];
		float[] all = new float[windowSize * channels];
		int windows = 0;
		try {
			for (int pos = start; windows == 0 || pos + windowSize <= end + 1; pos += half) {
				if (!isKeepUpdating) {
					return false;
				}
				int n = Math.min(windowSize, end + 1 - pos);
				Arrays.fill(in, 0);
				if (channel >= 0) {
					mSoundFile.ReadFileData(in, pos, n, channel, 0);
				} else {
					mSoundFile.ReadFileData(all, pos, n, -1, 0);
					for (int k = 0; k < n; k++) {
						float s = 0;
						for (int c = 0; c < channels; c++) {
							s += all[k * channels + c];
						}
						in[k] = channel == -1 ? s / channels : s;
					}
				}
				for (int k = 0; k < windowSize; k++) {
					in[k] *= win[k];
				}
				mFFT.PowerSpectrum(windowSize, in, out);
				for (int i = 0; i < half; i++) {
					sum[i] += out[i];
				}
				windows++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		float[] processed = new float[half];
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < half; i++) {
			processed[i] = (float) (10 * Math.log10(Math.max(sum[i] * scale / windows, 1e-20)));
			max = Math.max(max, processed[i]);
		}
		mMaxDb = (float) (10 * Math.ceil(max / 10));
		mMinDb = mMaxDb - 120;
		mSampleRate = mSoundFile.getSampleRate();
		mWindowSize = windowSize;
		mLogAxis = logAxis;
		mProcessed = processed;
		mPlotWidth = 0; // the plot is rebuilt on the next draw
		return true;
	}

	public boolean isReadyToDraw() {
		return mProcessed != null && getWidth() > 0 && getHeight() > 0;
	}

	/**
	 * Builds the plot for the view's current size.
	 */
	public void PlotPaint() {
		if (!isReadyToDraw()) {
			return;
		}
		mPlotLeft = mBorderLeft + mVRulerWidth;
		mPlotTop = mBorderTop;
		mPlotRight = getWidth() - mBorderRight;
		mPlotBottom = getHeight() - mBorderBottom - mHRulerHeight;
		mPlotWidth = getWidth();
		mPlotHeight = getHeight();
		vRuler.SetBounds(mBorderLeft, mPlotTop, mPlotLeft, mPlotBottom);
		vRuler.SetRange(mMaxDb, mMinDb);
		hRuler.SetBounds(mPlotLeft, mPlotBottom, mPlotRight, mPlotBottom + mHRulerHeight);
		hRuler.SetLog(mLogAxis);
		hRuler.SetRange(mLogAxis ? binFrequency(1) : 0, binFrequency(mProcessed.length));

		mPath.reset();
		for (int i = mLogAxis ? 1 : 0; i < mProcessed.length; i++) {
			float x = (float) frequencyToX(binFrequency(i));
			float level = Math.max(mProcessed[i], mMinDb);
			float y = mPlotTop + (mMaxDb - level) / (mMaxDb - mMinDb) * (mPlotBottom - mPlotTop);
			if (mPath.isEmpty()) {
				mPath.moveTo(x, y);
			} else {
				mPath.lineTo(x, y);
			}
		}
	}

	private double binFrequency(int bin) {
		return (double) bin * mSampleRate / mWindowSize;
	}

	private double frequencyToX(double f) {
		double low = mLogAxis ? binFrequency(1) : 0;
		double high = binFrequency(mProcessed.length);
		double rel = mLogAxis ? Math.log(f / low) / Math.log(high / low) : (f - low) / (high - low);
		return mPlotLeft + rel * (mPlotRight - mPlotLeft);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isReadyToDraw()) {
			return;
		}
		if (mPlotWidth != getWidth() || mPlotHeight != getHeight()) {
			PlotPaint();
		}
		vRuler.Update();
		hRuler.Update();
		vRuler.Draw(canvas);
		hRuler.Draw(canvas);
		canvas.drawLine(mPlotLeft, mPlotTop, mPlotRight, mPlotTop, mGridPaint);
		canvas.drawLine(mPlotRight, mPlotTop, mPlotRight, mPlotBottom, mGridPaint);
		if (mDrawGrid) {
			hRuler.DrawGrid(canvas, mPlotBottom - mPlotTop, true, true, mPlotLeft, mPlotTop);
			vRuler.DrawGrid(canvas, mPlotRight - mPlotLeft, true, true, mPlotLeft, mPlotTop);
		}
		canvas.drawPath(mPath, mPlotPaint);
	}
>>>>>>> effects
}
