/*
 * Holds a sound's sample rate, channel count, bit depth and frame count, fixed at construction and
 * exposed through getters.
 */
package com.ixvovio.sounds;

public class AudioFormat
{
	private int sampleRate;
	private int frames;
	private int channels;
	private int bitdepth;

	/**
	 * Arguments come in the order rate, channels, depth, frames, which differs from the field
	 * declaration order.
	 */
	public AudioFormat(int sampleRate, int channels, int bitdepth, int frames)
	{
		this.sampleRate = sampleRate;
		this.channels   = channels;
		this.bitdepth   = bitdepth;
		this.frames     = frames;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getFrames()
	{
		return frames;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getBitdepth()
	{
		return bitdepth;
	}

}
