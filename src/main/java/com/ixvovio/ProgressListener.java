/*
 * Callback that gets completion as a fraction and returns a boolean.
 */
package com.ixvovio;

public interface ProgressListener {
    boolean reportProgress (double fractionComplete);
}
