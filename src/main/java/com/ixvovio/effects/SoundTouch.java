/*
 * Thin Java wrapper over the native "soundtouch" library. init creates a native instance and keeps
 * its handle, each setter and process or flush forwards that handle, and close deletes it. init
 * must succeed before any other call.
 */
package com.ixvovio.effects;

public class SoundTouch {
	private native long newInstance();
	private native void deleteInstance(long handle);
	private native void setTempo(long handle, float tempo);
	private native void setPitchSemiTones(long handle, double semiTones);
	private native void setSpeed(long handle, float speed);
	private native void setChannels(long handle, int channels);
	private native void setSampleRate(long handle, int sampleRate);
	private native float[] process(long handle, float[] buffer, int offset, int numsamples);
	private native float[] flush(long handle, int numsamples);
	/**
	 * Zero before init, after close, or when native creation failed.
	 */
	long handle;
	static{
		System.loadLibrary("soundtouch");
	}
	public boolean init(){
		handle = newInstance();
		return handle != 0;
	}
	public void close(){
		deleteInstance(handle);
		// Cleared so the deleted handle is not passed on again.
		handle = 0;
	}
	public void setTempo(float tempo){
		setTempo(handle, tempo);
	}
	public void setPitchSemiTones(double semiTones){
		setPitchSemiTones(handle, semiTones);
	}
	public void setSpeed(float speed){
		setSpeed(handle, speed);
	}
	public void setChannels(int channels){
		setChannels(handle, channels);
	}
	public void setSampleRate(int sampleRate){
		setSampleRate(handle, sampleRate);
	}
	public float[] process(float[] buffer, int offset, int numsamples){
		return process(handle, buffer, offset, numsamples);
	}
	public float[] flush(int numsamples){
		return flush(handle, numsamples);
	}
	
}
