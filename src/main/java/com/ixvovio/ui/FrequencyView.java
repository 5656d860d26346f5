/*
 * Computes and plots the averaged power spectrum of a selection of a sound file as level in dB
 * against frequency. SetParameters reads the selection, windows and transforms it, converts the
 * average to dB and publishes the results under this object's lock. onDraw, also synchronized,
 * rebuilds the path through PlotPaint whenever the view size has changed or new results have reset
 * mPlotWidth, then draws the rulers, frame, optional grid and curve. Clearing the volatile
 * isKeepUpdating from another thread cancels a running SetParameters.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.analysis.FFT;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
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
	/**
	 * Space reserved left of the plot for the dB labels.
	 */
	private final int mVRulerWidth;
	private final int mHRulerHeight;

	private SoundFile mSoundFile;
	private final FFT mFFT = new FFT();

	/**
	 * Volatile because SetParameters polls it once per window and may run on a different thread
	 * from the one that clears it.
	 */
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
		// For a rectangular window winSum equals windowSize, so scale is 4 / windowSize²; if the
		// window sums to zero or less, the power is left unscaled.
		double scale = winSum > 0 ? 4.0 / (winSum * winSum) : 1.0;

		double[] sum = new double[half];
		float[] in = new float[windowSize];
		float[] out = new float[half];
		float[] all = new float[windowSize * channels];
		int windows = 0;
		try {
			// windows == 0 forces at least one window even when the selection is shorter than
			// windowSize. With windowSize 1024, start 0 and end 2047 the windows start at 0, 512
			// and 1024; 1536 stops the loop because 1536 + 1024 > 2048.
			for (int pos = start; windows == 0 || pos + windowSize <= end + 1; pos += half) {
				if (!isKeepUpdating) {
					return false;
				}
				// n falls below windowSize only for a first window that runs past the selection's
				// end; the rest of in stays zero from the fill below.
				int n = Math.min(windowSize, end + 1 - pos);
				Arrays.fill(in, 0);
				if (channel >= 0) {
					mSoundFile.ReadFileData(in, pos, n, channel, 0);
				} else {
					// Channel -1 or -2 reads all channels interleaved into all, then mixes each
					// frame into in.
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
			// The 1e-20 floor keeps log10 finite for silent bins, giving -200 dB.
			processed[i] = (float) (10 * Math.log10(Math.max(sum[i] * scale / windows, 1e-20)));
			max = Math.max(max, processed[i]);
		}
		// Published together under the lock so onDraw never sees a spectrum paired with another
		// call's size, rate or range.
		synchronized (this) {
			// Rounds the peak up to a multiple of 10 dB: a peak of -23.4 gives a top of -20 and a
			// bottom of -140.
			mMaxDb = (float) (10 * Math.ceil(max / 10));
			mMinDb = mMaxDb - 120;
			mSampleRate = mSoundFile.getSampleRate();
			mWindowSize = windowSize;
			mLogAxis = logAxis;
			mProcessed = processed;
			mPlotWidth = 0; // the plot is rebuilt on the next draw
		}
		return true;
	}

	public boolean isReadyToDraw() {
		return mProcessed != null && getWidth() > 0 && getHeight() > 0;
	}

	/**
	 * Builds the plot for the view's current size.
	 */
	public synchronized void PlotPaint() {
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
		// A log axis starts at bin 1 because bin 0 is 0 Hz; the top is half the sample rate, for
		// example 22050 Hz at 44100.
		hRuler.SetRange(mLogAxis ? binFrequency(1) : 0, binFrequency(mProcessed.length));

		mPath.reset();
		for (int i = mLogAxis ? 1 : 0; i < mProcessed.length; i++) {
			float x = (float) frequencyToX(binFrequency(i));
			// Levels below the bottom are clamped so the curve stays inside the plot.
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
		// Bin 10 with 44100 Hz and a 1024 window is about 430.7 Hz.
		return (double) bin * mSampleRate / mWindowSize;
	}

	private double frequencyToX(double f) {
		double low = mLogAxis ? binFrequency(1) : 0;
		double high = binFrequency(mProcessed.length);
		// On a log axis each decade gets equal width: with low 43 Hz and high 22050 Hz, 430 Hz
		// lands about 37% of the way across.
		double rel = mLogAxis ? Math.log(f / low) / Math.log(high / low) : (f - low) / (high - low);
		return mPlotLeft + rel * (mPlotRight - mPlotLeft);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!isReadyToDraw()) {
			return;
		}
		// Also true after SetParameters sets mPlotWidth to 0, so new results are plotted on the
		// next draw.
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
}
