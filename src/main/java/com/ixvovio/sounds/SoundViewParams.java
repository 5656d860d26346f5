/*
 * Holds one waveform view state: scroll offset, zoom, start and end screen positions, the playback
 * frame, and whether the selection is shown. All of it is set in the constructor and only read
 * afterwards, since no setters exist.
 */
package com.ixvovio.sounds;

// Store parameters of drawing sound to screen
public class SoundViewParams {

    private int mOffset;
    private double mZoom;
    private int mStartScreenPos;
    private int mEndScreenPos;
    private int mPlayFileFrame;
    private boolean mShowSelection;

    public SoundViewParams(int offset, double zoom, int startScreenPos, int endScreenPos, int playFileFrame, boolean showSelection){
        mOffset = offset;
        mZoom = zoom;
        mStartScreenPos = startScreenPos;
        mEndScreenPos = endScreenPos;
        mPlayFileFrame = playFileFrame;
        mShowSelection = showSelection;
    }

    public int getOffset(){
        return mOffset;
    }

    public double getZoom(){
        return mZoom;
    }

    public int getStartScreenPos(){
        return mStartScreenPos;
    }

    public int getEndScreenPos(){
        return mEndScreenPos;
    }

    public int getPlayFileFrame(){
        return mPlayFileFrame;
    }

    public boolean isShowSelection(){
        return mShowSelection;
    }
}
