/*
 * Holds editor state as one object: the sound file and an optional second one, the selection's
 * screen positions, scroll offset, zoom, play frame, cursor, current effect, save-end callback,
 * settings and loop flags, and temp dir mode. Values are set once in a constructor and only read
 * back through getters. The two shorter constructors delegate to the full one, so defaults live in
 * one place. The getter names do not always match the fields: getStartScreenPos and
 * getEndScreenPos return mStartPos and mEndPos, and getPlayFileFrame returns mPlayFrame.
 */
package com.ixvovio.helper;

import com.ixvovio.EditActivity;
import com.ixvovio.effects.Effect;
import com.ixvovio.sounds.SoundFile;

public class BundleContainer {
    /**
     * Package-private, unlike the other fields, so code in this package can reach it directly.
     */
    SoundFile mSoundFile;
    private int mOffset;
    private double mZoom;
    private int mStartPos;
    private int mEndPos;
    private int mPlayFrame;
    private boolean mShowSelection;

    private Effect mCurEffect;
    private EditActivity.SaveEnd mSaveEndCallback;
    private int mCursorPos;
    private SoundFile mSecondSoundFile;
    private boolean mSettingsChanged;
    private boolean mLoop;
    private String mTempDirMode;


    public SoundFile getSoundFile(){return mSoundFile;}
    public int getStartScreenPos(){return  mStartPos;}
    public int getEndScreenPos(){return  mEndPos;}
    public int getOffset() {return mOffset;}
    public double getZoom() {return mZoom;}

    public boolean isShowSelection() {
        return mShowSelection;
    }

    public int getPlayFileFrame() {
        return mPlayFrame;
    }

    public Effect getCurEffect() {
        return mCurEffect;
    }

    public EditActivity.SaveEnd getSaveEndCallback() {
        return mSaveEndCallback;
    }

    public int getCursorPos() {
        return mCursorPos;
    }

    public SoundFile getSecondSoundFile() {
        return mSecondSoundFile;
    }

    public boolean isSettingsChanged() {
        return mSettingsChanged;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public String getTempDirMode() {
        return mTempDirMode;
    }
    /**
     * Fills no current effect, SaveEnd.NONE and temp dir mode "0".
     */
    public BundleContainer(SoundFile mSoundFile, int startPos, int endPos, int offset, double zoom, boolean showSelection, int playFrame, int cursorPos, SoundFile mSecondSoundFile, boolean settingChanged, boolean loop) {
        this(mSoundFile,startPos,endPos,offset,zoom,showSelection,playFrame,cursorPos,null, EditActivity.SaveEnd.NONE,mSecondSoundFile,settingChanged,loop,"0");
    }

    /**
     * Adds to those defaults no second file, and settings-changed and loop both false.
     */
    public BundleContainer(SoundFile mSoundFile, int startPos, int endPos, int offset, double zoom, boolean showSelection, int playFrame, int cursorPos) {
        this(mSoundFile,startPos,endPos,offset,zoom,showSelection,playFrame,cursorPos,null, EditActivity.SaveEnd.NONE,null,false,false,"0");
    }

    /**
     * The argument order differs from the field order: cursorPos comes before curEffect, so
     * callers must match this signature.
     */
    public BundleContainer(SoundFile mSoundFile, int startPos, int endPos, int offset, double zoom, boolean showSelection, int playFrame, int cursorPos, Effect curEffect, EditActivity.SaveEnd saveEndCallback, SoundFile mSecondSoundFile, boolean mSettingsChanged, boolean mLoop, String mTempDirMode) {
        this.mSoundFile = mSoundFile;
        this.mStartPos = startPos;
        this.mEndPos = endPos;
        this.mOffset = offset;
        this.mZoom = zoom;
        this.mShowSelection = showSelection;
        this.mPlayFrame = playFrame;
        this.mCurEffect = curEffect;
        this.mSaveEndCallback = saveEndCallback;
        this.mCursorPos = cursorPos;
        this.mSecondSoundFile = mSecondSoundFile;
        this.mSettingsChanged = mSettingsChanged;
        this.mLoop = mLoop;
        this.mTempDirMode = mTempDirMode;
    }
}
