/*
 * Deletes each file with Helper.deleteRecursive and, where that fails, through the DocumentFile
 * that FileUtil finds for it. A file that still exists and has no document makes the task fail;
 * inside ActivitySDCard, a file on an external SD card also marks the task as needing access.
 * onPostExecute then either stores the list and operation 0 in the activity and requests tree
 * access, or shows a failure toast if needed and refreshes the list.
 */
package com.ixvovio.openfile.services;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.FileUtil;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.filesystem.BaseFile;

import java.util.ArrayList;

/**
 * Deletes files and folders in the background; on an SD card without a granted tree the delete
 * waits in the activity for the grant (operation 0).
 */
public class DeleteTask extends AsyncTask<ArrayList<BaseFile>, Void, Boolean> {
    private final Context mContext;
    private ArrayList<BaseFile> mFiles;
    private boolean mNeedsAccess;

    public DeleteTask(ContentResolver contentResolver, Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(ArrayList<BaseFile>... lists) {
        mFiles = lists[0];
        boolean result = true;
        for (BaseFile file : mFiles) {
            // A file removed directly needs no document fallback.
            if (Helper.deleteRecursive(file.getFile())) continue;
            DocumentFile document = FileUtil.getDocumentFile(mContext, file.getFile());
            if (document != null) {
                result &= document.delete();
            } else if (file.getFile().exists()) {
                // Reassigned for each such file, so the last one decides. The whole list is
                // stored, including files that were already deleted.
                mNeedsAccess = mContext instanceof ActivitySDCard
                        && FileUtil.isOnExtSdCard(file.getFile(), mContext);
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // When access is requested, no toast or refresh happens; the stored list waits in the
        // activity.
        if (mNeedsAccess) {
            ActivitySDCard activity = (ActivitySDCard) mContext;
            activity.operation = 0;
            activity.oparrayList = mFiles;
            FMHelper.requestTreeAccess(activity);
            return;
        }
        if (!result) {
            Toast.makeText(mContext, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        }
        FMHelper.notifyListChanged(mContext, null, null);
    }
}
