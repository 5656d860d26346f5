package com.ixvovio.sounds.edit_operations.paste_convert;

/**
 * One step of the paste conversion chain (ConvertPaste).
 */
public interface IConvertOperation {
    /**
     * Converts params.workingFloatbuff (interleaved, workingFloatReadCount samples) and leaves the
     * result in the same fields.
     */
    boolean execute(ConvertParameters params);

    /** Allocates the step's buffers; runs after setNewBufferSize. */
    boolean init();

    /** Takes the input buffer size in samples and returns the output size. */
    int setNewBufferSize(int bs);
}
