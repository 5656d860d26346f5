/*
 * Collects a chain of convert operations and tracks the buffer size they need: each add hands the
 * running size to the new operation, which returns the size its own output requires.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

import java.util.ArrayList;

public class ConvertPaste {
    private int mCurBufferSize;
    private ArrayList<IConvertOperation> convertOperations = new ArrayList<IConvertOperation>();

    public ConvertPaste(final int bufferSize){
        mCurBufferSize = bufferSize;
    }

    public ArrayList<IConvertOperation> getOperations() {
        return convertOperations;
    }

    public void add (IConvertOperation element){
        mCurBufferSize = element.setNewBufferSize(mCurBufferSize);
        convertOperations.add(element);
    }

    public int getCurBufferSize() {
        return mCurBufferSize;
    }
}
