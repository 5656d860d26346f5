/*
 * Screens the files to paste on a background thread, then starts the paste from the UI thread.
 * doInBackground drops entries that no longer exist, folders that would land inside themselves
 * and, for a move, files already in the destination. Each kept entry gets a free target name
 * through setNewName. onPostExecute either parks the list, destination and operation code in
 * ActivitySDCard and calls FMHelper.requestTreeAccess, or hands the list to MoveFiles or
 * CopyService.
 */
package com.ixvovio.openfile.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.utils.OpenMode;
import com.ixvovio.openfile.utils.ServiceWatcherUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Checks files to paste against the destination folder before the copy (CopyService) or the move
 * (MoveFiles) starts: a folder is never pasted into itself, a file moved into its own folder stays,
 * and a name already taken gets a number: "name(2).ext". On an SD card without a granted tree the
 * paste waits in the activity for the grant (operation 1 copy, 2 move).
 */
public class CopyFileCheck extends AsyncTask<ArrayList<BaseFile>, Void, ArrayList<BaseFile>> {
    private final String mDestination;
    private final boolean mMove;
    private final Context mContext;
    private final OpenMode mMode;

    public CopyFileCheck(String destination, boolean move, Context context, OpenMode mode) {
        mDestination = destination;
        mMove = move;
        mContext = context;
        mMode = mode;
    }

    @Override
    protected ArrayList<BaseFile> doInBackground(ArrayList<BaseFile>... lists) {
        ArrayList<BaseFile> files = new ArrayList<>();
        File dest = new File(mDestination);
        // The trailing slash makes the prefix test match whole path segments: source /a/b is
        // rejected for destinations /a/b and /a/b/c, but not for /a/bc.
        String destPath = dest.getAbsolutePath() + "/";
        for (BaseFile file : lists[0]) {
            File source = file.getFile();
            if (!source.exists()) continue;
            if (source.isDirectory() && destPath.startsWith(source.getAbsolutePath() + "/")) continue;
            // Only a move skips files already in the destination; a copy into the same folder goes
            // ahead under a numbered name.
            if (mMove && dest.equals(source.getParentFile())) continue;
            file.setNewName(getFreeName(dest, source.getName()));
            files.add(file);
        }
        return files;
    }

    /**
     * Tries the name as given, then base(2)ext, base(3)ext and so on, until no file of that name
     * exists in dir. A dot at index 0 does not start an extension: ".nomedia" becomes
     * ".nomedia(2)", "song.mp3" becomes "song(2).mp3", and "a.b.c" becomes "a.b(2).c".
     */
    private static String getFreeName(File dir, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String newName = name;
        for (int count = 2; new File(dir, newName).exists(); count++) {
            newName = base + "(" + count + ")" + extension;
        }
        return newName;
    }

    @Override
    protected void onPostExecute(ArrayList<BaseFile> files) {
        // No file passed the checks, so neither service nor task is started.
        if (files.isEmpty()) return;
        if (mContext instanceof ActivitySDCard && FMHelper.needsTreeAccess(mContext, new File(mDestination))) {
            ActivitySDCard activity = (ActivitySDCard) mContext;
            // The activity reads these fields once access is granted; 2 marks a move and 1 a copy.
            activity.operation = mMove ? 2 : 1;
            activity.oparrayList = files;
            activity.oppathe = mDestination;
            FMHelper.requestTreeAccess(activity);
            return;
        }
        if (mMove) {
            // MoveFiles takes parallel lists, sending file list i to path i; here there is a
            // single pair.
            ArrayList<ArrayList<BaseFile>> lists = new ArrayList<>();
            lists.add(files);
            ArrayList<String> paths = new ArrayList<>();
            paths.add(mDestination);
            // executeOnExecutor puts the task on the thread pool instead of AsyncTask's default
            // serial executor, so it does not queue behind other tasks.
            new MoveFiles(lists, mContext, mMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
        } else {
            Intent intent = new Intent(mContext, CopyService.class);
            // The list travels as a Serializable extra; CopyService reads it back under the same
            // key.
            intent.putExtra("FILE_PATHS", files);
            intent.putExtra("COPY_DIRECTORY", mDestination);
            ServiceWatcherUtil.runService(mContext, intent);
        }
    }
}
