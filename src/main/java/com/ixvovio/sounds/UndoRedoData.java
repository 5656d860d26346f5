/*
 * Holds one undoable step. It is either a copy of the audio blocks and draw data with the file
 * name and reset flags, or a metadata change marked by isNewMetadata.
 */
package com.ixvovio.sounds;

import com.ixvovio.metadata.Metadata;

public class UndoRedoData {

    private  String       mFileName;
    private  String       mOperationName;
    private  boolean      mScreenReset;
    private  boolean      mAudioReset;
    private  boolean      newMetadata;
    private  Blocks       mBlocks;
    private  DrawData     mDrawData;
    private  Metadata     mMetadata;

    /**
     * Stores drawData.copy(), whose gain arrays are its own, so later edits to the live draw data
     * leave the snapshot unchanged; the audio reset flag stays false.
     */
    public UndoRedoData(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean screenReset){
        mBlocks = blocks.copy();
        mDrawData = drawData.copy();
        mOperationName = operationName;
        mFileName = new String(fileName);
        mScreenReset = screenReset;
        mAudioReset = false;
    }

    public UndoRedoData(Blocks blocks, DrawData drawData, String operationName, String fileName, boolean screenReset, boolean audioReset){
        mBlocks = blocks.copy();
        mDrawData = drawData.copy();
        mOperationName = operationName;
        mFileName = new String(fileName);
        mScreenReset = screenReset;
        mAudioReset = audioReset;
    }

    /**
     * Metadata-only entry: blocks, draw data and file name stay null, and both reset flags are
     * false; the metadata reference is kept as given.
     */
    public UndoRedoData(String operationName, Metadata metadata){
        mOperationName = operationName;
        mMetadata = metadata;
        newMetadata = true;
    }

    public Blocks getBlocks(){
        return mBlocks;
    }

    public DrawData getDrawData(){
        return mDrawData;
    }

    public String getFileName(){
        return mFileName;
    }

    public String getOperationName(){
        return mOperationName;
    }

    public boolean isScreenReset(){
        return mScreenReset;
    }

    public Metadata getMetadata(){
        return mMetadata;
    }

    public boolean isNewMetadata(){
        return newMetadata;
    }

    public boolean isAudioReset(){
        return mAudioReset;
    }

    /**
     * Stores the given reference, whereas the constructors build a new String.
     */
    public void setFileName(String fileName){
        mFileName = fileName;
    }
}
