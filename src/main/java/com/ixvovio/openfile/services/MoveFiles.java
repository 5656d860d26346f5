package com.ixvovio.openfile.services;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.utils.OpenMode;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Moves each list of files into the folder of the same index, each under its new name (a rename,
 * or a copy and delete across volumes); then tells the browser to list again ("loadlist"). On an SD
 * card without a granted tree the move waits in the activity for the grant (operation 2).
 */
public class MoveFiles extends AsyncTask<ArrayList<String>, Void, Boolean> {
    private final ArrayList<ArrayList<BaseFile>> mFiles;
    private final Context mContext;
    private ArrayList<String> mPaths;
    private boolean mNeedsAccess;

    public MoveFiles(ArrayList<ArrayList<BaseFile>> files, Context context, OpenMode mode) {
        mFiles = files;
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(ArrayList<String>... paths) {
        mPaths = paths[0];
        boolean ok = true;
        for (int i = 0; i < mPaths.size(); i++) {
            File dir = new File(mPaths.get(i));
            if (mContext instanceof ActivitySDCard && FMHelper.needsTreeAccess(mContext, dir)) {
                mNeedsAccess = true;
                return false;
            }
            for (BaseFile file : mFiles.get(i)) {
                File source = file.getFile();
                File target = new File(dir, file.getNewName());
                try {
                    if (!source.renameTo(target)) {
                        if (source.isDirectory()) FileUtils.moveDirectory(source, target);
                        else FileUtils.moveFile(source, target);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (mNeedsAccess) {
            ActivitySDCard activity = (ActivitySDCard) mContext;
            activity.operation = 2;
            activity.oparrayListList = mFiles;
            activity.oppatheList = mPaths;
            FMHelper.requestTreeAccess(activity);
            return;
        }
        if (!ok) Toast.makeText(mContext, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        String source = mFiles.isEmpty() || mFiles.get(0).isEmpty() ? null
                : mFiles.get(0).get(0).getFile().getParent();
        FMHelper.notifyListChanged(mContext, source, mPaths.isEmpty() ? null : mPaths.get(0));
    }
}
