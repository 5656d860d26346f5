/*
 * Describes a span of frames with a start and length, plus a movable current position, visibility
 * and a marked flag.
 */
package com.ixvovio.sounds;

public class Block
{
	private int frame;
	private int length;
	private int currentIndex;
	private int currentFrame;
	private boolean visible;
	private boolean marked;

	/**
	 * Starts visible and unmarked, with currentIndex and currentFrame at 0.
	 */
	public Block(int frame, int length)
	{
		this.frame   = frame;
		this.length  = length;
		this.visible = true;
	}
	
	public Block(int frame, int length, boolean visible, boolean marked)
	{
		this.frame   = frame;
		this.length  = length;
		this.visible = visible;
		this.marked  = marked;
	}
	
	public int getFrame()
	{
		return frame;
	}

	public int getLength()
	{
		return length;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public int getCurrentFrame()
	{
		return currentFrame;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setCurrentIndex(int currentIndex)
	{
		this.currentIndex = currentIndex;
	}

	public void setCurrentFrame(int currentFrame)
	{
		this.currentFrame = currentFrame;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Inclusive end measured from currentFrame, not frame: currentFrame 100 with length 10 gives
	 * 109.
	 */
	public int getEndFrame()
	{
		return currentFrame+length-1;
	}

	public boolean isMarked() 
	{
		return marked;
	}

	public void setMarked(boolean value)
	{
		marked = value;
	}

	/**
	 * Moves the start forward and shortens the block by the same amount, so frame + length stays
	 * fixed. For example, frame 100 and length 50 with delta 10 becomes 110 and 40, still ending
	 * at 150.
	 */
	public void trimDelta(int delta)
	{
		frame  += delta;
		length -= delta;
	}

	@Override
	public String toString()
	{
		return String.format("frame = %d, length = %d, visible = %b, marked = %b", frame, length, visible, marked);
	}

}
