/*
 * Callback told when a Merge finishes, whether it succeeded or was canceled.
 */
package com.ixvovio.merge;

public interface IMergeTaskEndedListener {
    void reportMergeEnded(Merge merge, boolean succeed, boolean wasCanceled);
}
