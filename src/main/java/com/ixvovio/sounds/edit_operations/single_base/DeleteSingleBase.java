/*
 * Supplies the delete operation's localized name, progress label and description from the
 * activity's string resources, and reports itself as not inverted, unlike the trim variant.
 */
package com.ixvovio.sounds.edit_operations.single_base;

import android.app.Activity;

import com.ixvovio.R;

public class DeleteSingleBase implements ISingleBase {
    private Activity mParentActivity;
    public DeleteSingleBase(Activity activity){
        mParentActivity = activity;
    }
    @Override
    public String GetOperationName() {
        return mParentActivity.getResources().getString(R.string.operation_name_delete);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.operation_process_delete);
    }

    @Override
    public String GetOperationDescription(double startTime, double endTime) {
        // The resource string is a format pattern that receives the start and end times as its two
        // arguments.
        return String.format(mParentActivity.getResources().getString(R.string.operation_description_delete),
                startTime, endTime);
    }

    @Override
    public boolean isInverted() {
        return false;
    }
}
