/*
 * Draws a spectrogram of a sound file, with a frequency ruler on the left and a time ruler below
 * it. The caller sets the borders and the sound file, then calls SetParameters. SetParameters
 * sizes the drawing area from the measured view size, rebuilds the window coefficients and buffers
 * when their inputs change, and runs Recalc. Recalc reads one window of samples per pixel column,
 * fills magSpec through Spectrum and renders mPixels. onDraw only copies mPixels into a bitmap and
 * draws the rulers; while the view is not initialized, or its size differs from the one last seen
 * by initSize, it asks the listener for an update instead.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.analysis.FFT;
import com.ixvovio.analysis.Spectrum;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
import java.util.Arrays;

public class SpectrumView extends View {

	//контекст
	private Context context;

	//параметры границ. устанавливаются снаружи
	private int mBorderLeft;
	private int mBorderTop;
	private int mBorderRight;
	private int mBorderBottom;

	// Ruler для осей
	private Ruler vRuler;
	private Ruler hRuler;
	public final int VRULER_WIDTH = 20;
	private final int HRULER_HEIGHT = 10;
	private int mVRulerWidth;
	private int mHRulerHeight;

	// размеры и границы, отведеннные под отображение спектра
	private int mCurWidth;
	private int mCurHeight;
	private int mFreqLeft;
	private int mFreqRight;
	private int mFreqTop;
	private int mFreqBottom;

	//размеры предыдущего отображения, для отслеживания изменений
	private int oldWidth;
	private int oldHeight;

	/**
	 * Checked once per column in Recalc, so clearing it while a recalculation runs stops that loop
	 * and makes Recalc return false.
	 */
	boolean isKeepUpdating;

	//количество фаз открытого файла
	private int maxFrames;
	//плотность экрана для масштабирования
	private float mDensity;

	// пиксели спектрограммы
	private int[] mPixels;

	//уровень шума, для вычисления спектра
	private float mSpecFloorDb;

	//наличие сетки
	private boolean mDrawGrid;
	private Paint mGridPaint;

	//компоненты для вычисления спектра
	private SoundFile mSoundFile;
	private int mSampleRate;
	//mChannel - канал, по которому проводим вычисления
	private int mChannel;

	private FFT mFFT; //модуль вычисления спектра
	private Spectrum mSpectrum; //собственно спектр

	//показывает, что спектр был инициализирован
	boolean initialased;

	//параметры окна, по которому вычисляем спектр
	int mWindowFunc;
	int mWindowSize;

	//параметры для расчеты. определяться снаружи
	private int mOffset;	    				// offset in screen frames
	private double mZoom;        				// zoom factor

	private float[] mWin;           // коэффициенты окна
	/**
	 * Holds mCurWidth*mCurHeight values; each column is filled by calculatemagnitude with its col
	 * index and mCurHeight.
	 */
	private float[] magSpec; 		//спектр (все кадры)
	float mMaxMag;                	//максимальное значение спектра, необходимо для расчета
	/**
	 * One byte per pixel column; 1 marks a column whose sample window was all zeros, so its
	 * magnitudes were not computed, and the flags are handed to renderspectrogram.
	 */
	byte[] emptyData;				//признак пустого кадра
	
	private boolean mGrayScale; 	//признак того, будет ли спектограмма черно-белой
	/**
	 * Set by setSpecFloorDbNoUpdate so that the next SetParameters runs Recalc even when nothing
	 * else changed; it is cleared only when SetParameters succeeds.
	 */
	private boolean toupdateFloorDb; //требуется обновление спектра с новым уровнем шума

	//интерфейс обратного вызова
	private SpectrumViewListener mSpectrumViewListener;

	// вызывается при отрисовке, если спектр требует обновления
	public interface SpectrumViewListener {
		void onNeedUpdate();
	}
	

	public SpectrumView(Context context) {
		super(context);
		init();
	}
	
	public SpectrumView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public SpectrumView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}

	public void setSpectrumViewListener(SpectrumViewListener mSpectrumViewListener) {
		this.mSpectrumViewListener = mSpectrumViewListener;
	}

	//установка границ
	public void setBorders(int borderLeft, int borderTop, int borderRight, int borderBottom) {
		this.mBorderLeft = borderLeft;
		this.mBorderTop = borderTop;
		this.mBorderRight = borderRight;
		this.mBorderBottom = borderBottom;
	}
	
	public void setSoundFile(SoundFile soundfile) {
		mSoundFile = soundfile;
	}

	public int getVRulerWidth() {
		return mVRulerWidth;
	}
	
	public int getHRulerHeight() {
		return mHRulerHeight;
	}

	//инициализация
	private void init() {
		//инициализация для рисования разметки шкал
		context = getContext();
		Resources resources = context.getResources();
		mDensity = resources.getDisplayMetrics().density;
        
        vRuler = new Ruler(this);
        vRuler.SetOrientation(Ruler.Orientation.VERTICAL);
        vRuler.SetFormat(Ruler.RulerFormat.RealFormat);
        vRuler.SetLog(false);
        vRuler.SetUnits(resources.getString(R.string.unit_khz));
        vRuler.SetUnitEdges(true, true);
        vRuler.SetMinor(false);
		// The ruler width is measured from the sample label "22,0", so labels of that width fit
		// beside the spectrum.
		mVRulerWidth = vRuler.getWidth("22,0");
        
        hRuler = new Ruler(this);
        hRuler.SetOrientation(Ruler.Orientation.HORIZONTAL);
        hRuler.SetLog(false);
        hRuler.SetFormat(Ruler.RulerFormat.TimeFormat);
        hRuler.SetFlip(true);
		hRuler.SetLabelEdges(false);
		mHRulerHeight = vRuler.getHeight("0,0");

		//инициализация для остального
        mGridPaint = new Paint();
		mGridPaint.setAntiAlias(false);
		mGridPaint.setColor(getResources().getColor(R.color.grid_line));
		mGridPaint.setStrokeWidth(2f);
		mFFT = new FFT();
		mSpectrum = new Spectrum();

		mGrayScale = false;
		// Default noise floor of -120 dB passed to renderspectrogram.
		mSpecFloorDb = -120;

		// defaults
		mOffset = 0;
		mZoom = 1.0;

		isKeepUpdating = true;
	}

	// устанавливаем уровень шума и обновляем спектрограмму
	public void setSpecFloorDb(float db) {
		// Re-renders mPixels from the stored magSpec and mMaxMag without recomputing the FFT, so
		// it relies on buffers built by an earlier SetParameters.
		mSpecFloorDb = db;
		renderSpectrogramm();
		invalidate();
	}

	// устанавливаем уровень шума без обновления спектрограммы
	public void setSpecFloorDbNoUpdate(float db) {
		mSpecFloorDb = db;
		toupdateFloorDb = true;
	}

	// устанавливаем параметр сетки и обновляем спектрограмму
	public void setDrawGrid(boolean value) {
		mDrawGrid = value;
		invalidate();
	}
	
	//устанавливаем параметр сетки
	public void setDrawGridNoUpdate(boolean value) {
		mDrawGrid = value;
		invalidate();
	}

	// инициализация параметров
	public boolean SetParameters(int wfunc, int wsize, int channel, int offset, double zoom) {

		// The sound file is read here without a null check, so setSoundFile must come first.
		maxFrames = mSoundFile.getFileFrames(); //всего фаз
		mSampleRate = mSoundFile.getSampleRate(); //частота дискетизации
		boolean toRecalc = false; //нужен ли пересчет
		boolean ret = true;

		// The previous area size is saved before initSize overwrites mCurWidth and mCurHeight, so
		// the size checks below can detect a change; these locals hide the fields of the same
		// name.
		int oldWidth = mCurWidth;
		int oldHeigth = mCurHeight;

		// Returns false while the view has no measured size yet.
		if (!initSize()) {
			ret = false;
			return ret;
		}

		//если что-то пустое или если размеры окна вычисления спектра изменили, то пересчитываем
		if ( mWin == null || magSpec == null || mPixels == null || !initialased
				 || mWindowSize != wsize || wfunc != mWindowFunc) {

			// Triggered by a missing buffer, first use, or a new window size or function; the
			// coefficients start at 1.0 and are shaped below by WindowFunc.
			mWindowSize = wsize;
			mWin = new float[mWindowSize];
			for (int i = 0; i < mWindowSize; i++)
				mWin[i] = 1.0f;
			toRecalc = true;
		}

		//изменилось окно
		if (toRecalc || wfunc != mWindowFunc) {
			// Because toRecalc was set above, a freshly allocated mWin always gets WindowFunc
			// applied before use.
			mWindowFunc = wfunc;
			mFFT.WindowFunc(mWindowFunc, mWindowSize, mWin);
			toRecalc = true;
		}

		//если изменились размеры - изменяем спектрограмму
		if (magSpec == null || oldWidth != mCurWidth || oldHeigth != mCurHeight) {
			magSpec = new float[mCurWidth*mCurHeight];
			toRecalc = true;
		}

		// Only the total pixel count matters here, so a change from 300x200 to 200x300 keeps the
		// same 60000-element array.
		if (mPixels == null || oldWidth * oldHeigth != mCurWidth * mCurHeight) {
			mPixels = new int[mCurWidth * mCurHeight];
		}

		// The empty-column flags depend only on the width.
		if (emptyData == null || oldWidth != mCurWidth) {
			emptyData = new byte[mCurWidth];
		}

		//устанавливаем остальные параметры
		if (mOffset != offset) {
			mOffset = offset;
			toRecalc = true;
		}

		if (mZoom != zoom) {
			mZoom = zoom;
			toRecalc = true;
		}

		if (mChannel != channel) {
			mChannel = channel;
			toRecalc = true;
		}

		//если требуется перерасчет или надо пересчитать повышение уровня шума
		if (toRecalc || toupdateFloorDb) {
			ret = Recalc();
		}

		// The floor flag is also cleared when no recalculation was needed.
		if (ret) {
			toupdateFloorDb = false;
		}

		// A failed Recalc leaves initialased false, so the next onDraw asks the listener for
		// another update.
		initialased = ret;
		return ret;
	}


	public int getCurWidth() {
		return mCurWidth;
	}

	public int getCurHeight() {
		return mCurHeight;
	}

	public boolean isInitialased() {
		return initialased;
	}

	//рисуем спектрограмму
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		String stackTrace = Helper.buildStackTraceString(Thread.currentThread().getStackTrace());
		Log.d("Spectr", stackTrace);
		// oldWidth and oldHeight hold the size seen by the last initSize; after a layout change
		// the buffers no longer match the view.
		if (!initialased || oldWidth != getMeasuredWidth() || oldHeight != getMeasuredHeight()) {
			if (mSpectrumViewListener != null) {
				mSpectrumViewListener.onNeedUpdate();
			}
			return;
		}

		drawSpectrogramm(canvas, mFreqLeft, mFreqTop, mCurWidth, mCurHeight, mPixels);

		// Top of the frequency axis in kHz, bin (N/2-1) times rate/N; for N=1024 at 44100 Hz that
		// is 511*44100/1024/1000, about 22.007 kHz.
		float freqFinal = 1.0f * (mWindowSize/2 - 1) * (float) mSoundFile.getSampleRate() /
				(float) mWindowSize / 1000;
		vRuler.SetRange(freqFinal, 0);

		int frame = mSoundFile.screenFrameToFileFrameWithCorrection(mOffset);
		double n_start = framesToSeconds(frame);
		// End time is the start plus the duration of maxFrames*mZoom frames; for 441000 frames,
		// zoom 0.5 and 44100 Hz, it is 5 s past the start.
		double n_end = framesToSeconds((int) Math.round(maxFrames * mZoom)) + n_start;
		hRuler.SetRange(n_start, n_end);

		vRuler.Update();
		hRuler.Update();

		vRuler.Draw(canvas);
		hRuler.Draw(canvas);

		// Lines along the top and right edges of the spectrum area.
		canvas.drawLine(mFreqLeft, mFreqTop, mFreqRight, mFreqTop, mGridPaint);
		canvas.drawLine(mFreqRight, mFreqTop, mFreqRight, mFreqBottom, mGridPaint);

		if (mDrawGrid) {
			hRuler.DrawGrid(canvas, mFreqBottom - mFreqTop, true, true, mFreqLeft, mFreqTop);
			vRuler.DrawGrid(canvas, mFreqRight - mFreqLeft, true, true, mFreqLeft, mFreqTop);
		}
	}

	public void setKeepUpdating(boolean isKeepUpdating) {
		this.isKeepUpdating = isKeepUpdating;
	}

	public boolean isKeepUpdating() {
		return isKeepUpdating;
	}

	//перерасчет спектра
	public boolean Recalc() {
		// Calls initSize again so the column count and height match the current layout.
		if (mSoundFile == null || !initSize()) {
			return false;
		}
		Log.i("spectr", "mCurWidth = " + String.valueOf(mCurWidth) +
				" mCurHeight =" + String.valueOf(mCurHeight));
		Log.i("spectr", "mWindowSize = " + String.valueOf(mWindowSize) +
				" mWindowFunc =" + String.valueOf(mWindowFunc));
		Log.i("spectr", "mOffset = " + String.valueOf(mOffset) +
				" mZoom =" + String.valueOf(mZoom));
		Log.i("spectr", "mChannel = " + String.valueOf(mChannel));

		//находим фазу, необходимую для работы
		int numFrames;
		int maxFrames = mSoundFile.getFileFrames();
		// Visible file frames, rounded to nearest: 441000*0.5+0.5 gives 220500.
		numFrames = (int) (maxFrames * mZoom + 0.5);

		int frame = mSoundFile.screenFrameToFileFrameWithCorrection(mOffset);

		float[] samples = new float[mWindowSize];

		long t1 = System.currentTimeMillis();
		mMaxMag = 0;

		//заполняем  данными во вспомогательной переменной
		Arrays.fill(emptyData, (byte)0);
		// Each column takes a window of samples centred on its share of the visible range, via
		// read_mono_audio.
		for (int col = 0; col < mCurWidth; col++) {
			if (!isKeepUpdating) {
				return false;
			}
			try {
				read_mono_audio(frame, numFrames, samples, mWindowSize, col, mCurWidth);
			} catch (IOException e) {
				return false;
			}
			// Counts leading zero samples; if the whole window is zero the column is flagged empty
			// and its magSpec values are left as they were.
			int zeroPos = 0;
			while (zeroPos < mWindowSize && samples[zeroPos] == 0.f) {
				zeroPos++;
			}

			//если сигнал полностью нулевой
			if (zeroPos == mWindowSize) {
				emptyData[col] = 1;
				continue;
			}

			//вычисляем абсолютное значение спектра
			float mag0 = mSpectrum.calculatemagnitude(
					mWindowSize, mWin, samples, magSpec, col, mCurHeight);

			// The largest value returned across columns becomes the reference level for rendering.
			mMaxMag = Math.max(mMaxMag, mag0);
		}
		long t2 = System.currentTimeMillis();
		Log.i("Spectr", "Max mag = " + String.valueOf(mMaxMag) + " Recalc ms = " + String.valueOf(t2-t1));
		renderSpectrogramm();
		return true;
	}


	//отображем спектрограмму
	public void renderSpectrogramm() {
		//создаем пиксели
		long t1 = System.currentTimeMillis();
		// Converts magSpec into colours in mPixels using the floor in dB, the maximum magnitude,
		// the grayscale flag and the empty-column flags.
		mSpectrum.renderspectrogram(
				mSpecFloorDb, magSpec, mMaxMag, mCurWidth, mCurHeight, mGrayScale, mPixels, emptyData);
		long t2 = System.currentTimeMillis();
		Log.i("Spectr", "render ms = " + String.valueOf(t2-t1));
	}

	//находим размеры места под спектр
	private boolean initSize() {
		// The measured size is stored even when it is zero, which onDraw later compares against.
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		oldWidth = w;
		oldHeight = h;
		if (w == 0 || h == 0) {
			Log.i("Spectr", "width = " + w + " height = " + h);
			return false;
		}
		Resources resources = context.getResources();
		mDensity = resources.getDisplayMetrics().density;
		// Example: w=400, all borders 10, ruler width 40 gives mFreqLeft=50 and mFreqRight=390, so
		// mCurWidth=340.
		mFreqLeft = mBorderLeft + mVRulerWidth;
		mFreqTop = mBorderTop;
		mFreqRight = w - mBorderRight;
		mFreqBottom = h - mBorderBottom - mHRulerHeight;
		vRuler.SetBounds(mBorderLeft, mBorderTop, mBorderLeft + mVRulerWidth, h - mBorderBottom - mHRulerHeight);
		hRuler.SetBounds(mFreqLeft, mFreqBottom, mFreqRight, h - mBorderBottom);
		mCurWidth = mFreqRight - mFreqLeft;
		mCurHeight = mFreqBottom - mFreqTop;
		return true;
	}

	private void drawSpectrogramm
			(Canvas canvas, int x, int y, int width, int height, int[] pixels) {

		// A new bitmap is created on every draw; pixels must hold at least width*height values.
		Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		myBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		canvas.drawBitmap(myBitmap, x, y, null);
	}

	//закачка данных файла и перевод моно
	private int read_mono_audio(int offset, int numSamples, float[] samples,
									int numFrameSamples, int frame, int numFrames)
			throws IOException {

		// Centres the window on the column's position; with offset 1000, column 170 of 340, 220500
		// samples and a window of 1024, startFrame is 1000+110250-512=110738.
		int startFrame = offset +
				(int) (((double) frame / (double) numFrames) * numSamples) -
				(numFrameSamples / 2);
		int samplesReaded;

		if (startFrame >= 0) {

			mSoundFile.ReadFileData( samples, startFrame,
					numFrameSamples, mChannel, 0);
			samplesReaded = numFrameSamples;
		} else {

			// When the window starts before the file, the first -startFrame slots are zero-filled
			// and the remaining samplesReaded samples are read from file frame 0, with unvalidate
			// given as the last argument (0 in the other branch).
			int unvalidate = -startFrame;
			samplesReaded = numFrameSamples - unvalidate;
			for (int i = 0; i < unvalidate; i++) {
				samples[i] = 0;
			}
			mSoundFile.ReadFileData(samples, 0, samplesReaded, mChannel, unvalidate);
		}
		return samplesReaded;
	}

	private double framesToSeconds(int frame) {
		// Example: 22050 frames at 44100 Hz gives 0.5 s; mSampleRate is set in SetParameters.
		return 1.0 * (double) frame / (double) mSampleRate;
	}

	//метод принимает значения ширины и высоты для отрисовки
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desired_width = 100;
		// 300 dp converted to pixels, e.g. 600 px at density 2; the desired width is a fixed 100
		// px.
		int desired_height = (int)(300 * context.getResources().getDisplayMetrics().density);

		int width_mode = View.MeasureSpec.getMode(widthMeasureSpec);
		int width_size = View.MeasureSpec.getSize(widthMeasureSpec);
		int height_mode = View.MeasureSpec.getMode(heightMeasureSpec);
		int height_size = View.MeasureSpec.getSize(heightMeasureSpec);
	
		int final_width, final_height;
		// EXACTLY takes the given size, AT_MOST caps the desired size at it, and any other mode
		// uses the desired size.
		if (width_mode == View.MeasureSpec.EXACTLY) {
			final_width = width_size;
		} else { 
			if (width_mode == View.MeasureSpec.AT_MOST) {
				final_width = Math.min(desired_width, width_size);
			} else {
				final_width = desired_width; 
			}
		}
		
		if (height_mode == View.MeasureSpec.EXACTLY) {
			final_height = height_size;
		} else if (height_mode == View.MeasureSpec.AT_MOST) {
			final_height = Math.min(desired_height, height_size);	
		} else {
			final_height = desired_height;
		}
	
		setMeasuredDimension(final_width, final_height);
	} 
}
