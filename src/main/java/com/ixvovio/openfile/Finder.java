/*
 * Runs the listing off the UI thread. The folder is stored in mDir so that onPostExecute can hand
 * it to the activity together with the rows. Each subfolder row also carries counts of its own
 * visible subfolders and supported files. The finished list is wrapped in a FileListing that
 * records whether the folder holds a .nomedia file.
 */
package com.ixvovio.openfile;

import android.os.AsyncTask;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.SoundFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists a folder in the background: its visible subfolders first, then the audio files the
 * program can open, each group by name; the file the player holds keeps its play mark. The
 * result goes to the activity on the UI thread.
 */
public class Finder extends AsyncTask<FinderInputData, Void, FileListing> {
    private final OpenFileActivity mActivity;
    private File mDir;

    public Finder(OpenFileActivity activity, boolean playerPanelExpanded) {
        mActivity = activity;
    }

    @Override
    protected FileListing doInBackground(FinderInputData... data) {
        mDir = data[0].getDir();
        List<FileListEntry> dirs = new ArrayList<>();
        List<FileListEntry> files = new ArrayList<>();
        // listFiles gives null when the folder can't be read, which yields an empty listing rather
        // than an error.
        File[] children = mDir.listFiles();
        FileListEntry current = AudioWrapper.getInstance().getCurrentFile();
        if (children != null) {
            for (File child : children) {
                if (child.isHidden()) continue;
                // Folders get size 0, because the length of a directory is not a file size.
                FileListEntry entry = new FileListEntry(child.getAbsolutePath(), child.isDirectory() ? 0 : child.length());
                entry.setLastModified(new Date(child.lastModified()));
                if (child.isDirectory()) {
                    // Only non-hidden entries are counted, and files only when supported. For
                    // example, 2 subfolders, 3 supported files and 1 unsupported file give counts
                    // of 2 and 3.
                    int dirsNumber = 0, filesNumber = 0;
                    File[] grandChildren = child.listFiles();
                    if (grandChildren != null) {
                        for (File f : grandChildren) {
                            if (f.isHidden()) continue;
                            if (f.isDirectory()) dirsNumber++;
                            else if (SoundFactory.isFilenameSupported(f.getName())) filesNumber++;
                        }
                    }
                    entry.setDirsNumber(dirsNumber);
                    entry.setFilesNumber(filesNumber);
                    dirs.add(entry);
                } else if (SoundFactory.isFilenameSupported(child.getName())) {
                    // File.equals compares paths, so the play state is copied only to the row
                    // whose path matches the player's file.
                    if (current != null && current.getFile().equals(child)) {
                        entry.setPlaying(current.isPlaying());
                        entry.setPaused(current.isPaused());
                    }
                    files.add(entry);
                }
            }
        }
        // Sorting ignores case, so "beta" sorts before "Gamma".
        Collections.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        // Appending the files after the folders puts every folder ahead of every file.
        dirs.addAll(files);
        return new FileListing(dirs, new File(mDir, ".nomedia").exists());
    }

    @Override
    protected void onPostExecute(FileListing listing) {
        mActivity.setCurrentDirAndChilren(mDir, listing);
    }
}
