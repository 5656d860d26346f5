package com.ixvovio.dynamic_range;

import android.util.Log;

import java.util.Arrays;

/*
 * Calculates Dynamic Range of a music file.
 *
 * Supports 1+ channels: mono, stereo, 5.1, 7.1, and so on (up to MAX_CHANNELS).
 * 
 * Usage:
 * 1. Call init by supplying number of channels and sample rate of the file;
 * 2. Call feed with an array of audio samples;
 * 3. Call finish to end analyzing;
 * 4. Call getDrRes to get result.
 * 
 */

public class DynamicRangeCalculation {
	
	private final String TAG = "DynamicRangeCalc";

	private static final int MAX_FRAGMENTS = 32768; // length = 3 s / fragment * 32768 = 98304 sec
	private static final int MAX_CHANNELS = 32;
	private static final int FRAGMENT_LENGTH = 3000;

	private int channels;
	private double[][] rms_values;
	private double[][] peak_values;
	private double[] sum;
	private double[] peak;
	
	int fragment;  // current fragment number
	int fragment_size; // in frames, including all channels
	int fragment_read; // in frames, including all channels
	boolean fragment_started;
	
	// ------------------ calc results -------------------
	private int mDrRes;            // the result
	private double[] mDr;
	private double[] mPeak;
	private double[] mRms;

	/*
	 * Constructs Dynamic Range objects.
	 */
	public DynamicRangeCalculation() {
	}
	
	public int getDrRes(){
		return mDrRes;
	}
	
	public double[] getRms() {
		return mRms;
	}

	public double[] getPeak() {
		return mPeak;
	}

	public double[] getDr() {
		return mDr;
	}
	
	/*
	 * Initialize analyzing process.
	 * 
	 * Input: 
	 * - channels: number of channels in the input file;
	 * - samplerate: samplerate of the input file.
	 */
	public boolean init(int channels,  int samplerate) {
		if(channels > MAX_CHANNELS){
			Log.e(TAG, "init: FATAL ERROR: Too many channels! Max channels: "+MAX_CHANNELS);
			return false;
		}
		
		rms_values = new double[channels][];
		peak_values = new double[channels][];
		sum = new double[channels];
		peak = new double[channels];
		mDrRes = 0;
		// These are sized MAX_CHANNELS, not channels, so callers can read index 1 even for mono
		// input. Unused slots stay 0.
		mDr = new double[MAX_CHANNELS];
		mPeak = new double[MAX_CHANNELS];
		mRms = new double[MAX_CHANNELS];

		for(int i = 0; i < channels; i++){
			rms_values[i] = new double[MAX_FRAGMENTS];
			peak_values[i] = new double[MAX_FRAGMENTS];
			sum[i] = 0.0d;
			peak[i] = 0.0d;
		}

		this.channels = channels;
		fragment = 0;
		// 3000 ms of frames per fragment. For example, 48000 Hz gives 144000 frames and 44100 Hz
		// gives 132300 frames.
		fragment_size = samplerate * FRAGMENT_LENGTH / 1000; // in frames
		// A 44100 Hz rate is the only one changed here: 132300 frames becomes 132480.
		if(fragment_size == 132300) fragment_size = 132480; // special case for 44.1 kHz
		fragment_read = 0;

		fragment_started = true;
		
		return true;
	}

	/*
	 * Resets the state.
	 */
	private boolean fragment_start() {
		// The fragment number indexes rms_values and peak_values, which hold MAX_FRAGMENTS slots
		// each.
		if(fragment >= MAX_FRAGMENTS){
			Log.e(TAG, "fragment_start: FATAL ERROR: Input too long! Max length: "+MAX_FRAGMENTS * FRAGMENT_LENGTH / 1000);
			return false;
		}
		
		for(int i = 0; i < channels; i++){
			sum[i] = 0.0d;
			peak[i] = 0.0d;
		}

		fragment_read = 0;
		
		fragment_started = true;
		return true;
	}	
	
	private void fragment_finish() {

		for(int i = 0; i < channels; i++){ // estimation of RMS with correction
			// Doubling the mean square makes a full-scale sine wave read as RMS 1.0 (0 dB) instead
			// of about 0.707.
			rms_values[i][fragment] = Math.sqrt(
					2 * sum[i] / fragment_read); 
			peak_values[i][fragment] = peak[i];		
		}
		
		fragment++;

		fragment_started = false;
	}
	
	/*
	 * Accumulates squares and peaks of numFrames interleaved frames,
	 * starting at sample offset in data.
	 */
	private void scan_internal(float[] data, int numFrames, int offset) {
		for(int i = 0; i < numFrames; i++){
			for(int j = 0; j < channels; j++){
				double sample = data[channels * i + offset + j];
				sum[j] += sample * sample;
				double abs = Math.abs(sample);
				if(peak[j] < abs)  peak[j] = abs;
			}
		}
	}
	
	/*
	 * Executes analyzing operation.
	 * 
	 * Input: 
	 * - data: array of interleaved sound samples;
	 * - data_len: number of samples in the array.
	 */
	public boolean feed(float[] data, int data_len) {
		// A trailing partial frame in data is ignored.
		int len_left = data_len / channels; // len_left in frames
		int pos = 0; // offset in samples

        while(len_left > 0) {
			// fragment computation
        	if( !fragment_started ) {
        		if ( !fragment_start() )  return false;
        	}

        	// A single call may cross fragment boundaries, so each chunk is capped at the room
        	// left in the current fragment.
        	int part_len = Math.min(fragment_size - fragment_read, len_left);
			scan_internal(data, part_len, pos);
		
			pos += channels * part_len;
			fragment_read += part_len;
			len_left -= part_len;

			// The next fragment is opened lazily in the next loop pass or call. A feed that ends
			// exactly on a boundary therefore leaves no empty open fragment.
			if( fragment_size <= fragment_read ) {
				fragment_finish();
			}
		}

		return true;
	}

	public void finish() {
		// This closes the last, partly filled fragment. It is skipped when input ended exactly on
		// a fragment boundary.
		if(fragment_started){
			fragment_finish();
		}

		Log.i(TAG, "finish: Doing some statistics...");
		
		// do some statistics, calc finals
		double[] rms20 = new double[channels];  // 20% top rms
		double[] rms = new double[channels];
		double[] peak_second = new double[channels];
		double[] dr = new double[channels];
		int viotes_counter = 0; // number of silent channels
		double res_mean = 0.0d;
		for(int i=0; i < channels; i++){
			Arrays.sort(rms_values[i]);     
			// Unused slots hold 0 and RMS is never negative, so after sorting descending the real
			// fragments come first.
			mirror(rms_values[i]);          // first item in array will be greatest
			// For example, 100 fragments means the 20 loudest are averaged.
			int fragment_20percent = Math.max(1, fragment / 5);
			double square = 0;
			for(int j=0; j < fragment_20percent; j++){
				square += rms_values[i][j] * rms_values[i][j];
			}
			rms20[i] = Math.sqrt(square / fragment_20percent);		
			square = 0;
			for(int j=0; j < fragment; j++){
				square += rms_values[i][j] * rms_values[i][j];
			}
			rms[i] = Math.sqrt(square / fragment);
			
			// the 2-nd highest peak
			Arrays.sort(peak_values[i]);
			mirror(peak_values[i]);
			// This is the second-highest fragment peak. It falls back to the highest (index 0) when
			// fewer than two fragments were recorded.
			peak_second[i] = peak_values[i][fragment > 1 ? 1 : 0];
			// A peak below 0.001 of full scale, which is -60 dB, marks the channel as silent.
			if( Math.abs(peak_values[i][0]) < 0.001d ) { // silent channel
				mDr[i] = dr[i] = 0.0d;
				mPeak[i] = mRms[i] = 0;
				++viotes_counter;
			} else {
				// For example, a second peak of 1.0 against a top-20% RMS of 0.25 gives
				// 20*log10(4), about 12.04 dB.
				mDr[i] = dr[i] = to_db( peak_second[i] / rms20[i] );	
				mPeak[i] = to_db( peak_values[i][0] );			
				mRms[i] = to_db(rms[i]);
			}	

			String report = String.format("Ch. %2d:  Peak %8.2f (%8.2f)   RMS %8.2f (%8.2f)   DR = %6.2f", i, mPeak[i], to_db(peak_second[i]), mRms[i], to_db(rms20[i]), mDr[i]);
			res_mean += dr[i];
			Log.i(TAG, "finish: " + report);
		}	

		mDrRes = 0;
		if(channels != viotes_counter) {
			// Silent channels add 0 to res_mean and are left out of the divisor, so the result is
			// the rounded mean over non-silent channels.
			mDrRes = (int) Math.round(res_mean / (channels - viotes_counter));
		} 
		Log.i(TAG, "finish: Overall dynamic range: DR" + mDrRes);
	}

	private void mirror(double[] arr){ //method, which mirrors an arr[] in the arr[]
		for(int i=0; i<arr.length/2; i++){ 
			double tmp = arr[i];
			arr[i] = arr[arr.length-1-i];
			arr[arr.length-1-i] = tmp;
		}
	}

	double to_db(double value){
		return 20*Math.log10(value);
	}
}
