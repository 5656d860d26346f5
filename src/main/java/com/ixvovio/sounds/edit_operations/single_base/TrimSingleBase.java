/*
 * Supplies the trim operation's localized name, progress label and description from the activity's
 * string resources; it differs from the delete variant only in its strings and in reporting itself
 * as inverted.
 */
package com.ixvovio.sounds.edit_operations.single_base;

import android.app.Activity;

import com.ixvovio.R;

public class TrimSingleBase implements ISingleBase {
    private Activity mParentActivity;
    public TrimSingleBase(Activity activity){
        mParentActivity = activity;
    }
    @Override
    public String GetOperationName() {
        return mParentActivity.getResources().getString(R.string.operation_name_trim);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.operation_process_trim);
    }

    @Override
    public String GetOperationDescription(double startTime, double endTime) {
        return String.format(mParentActivity.getResources().getString(R.string.operation_description_trim),
                startTime, endTime);
    }

    @Override
    public boolean isInverted() {
        // Returns true where the delete variant returns false.
        return true;
    }
}
