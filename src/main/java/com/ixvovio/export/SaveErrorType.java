package com.ixvovio.export;

/**
 * How a save ended.
 */
public enum SaveErrorType {
    None, ExceptionIO, ErrorEncodeIO, ErrorInitialization, ErrorEncode, ExceptionEncode
}
