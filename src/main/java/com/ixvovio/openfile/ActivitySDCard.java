package com.ixvovio.openfile;

import android.support.v7.app.AppCompatActivity;

import com.ixvovio.openfile.filesystem.BaseFile;

import java.util.ArrayList;

/**
 * An activity that keeps a file operation waiting while the user grants access to the SD card
 * (request code 3); the activity replays it when the grant comes back.
 */
public abstract class ActivitySDCard extends AppCompatActivity {
    // The pending operation: -1 none, 0 delete, 1 copy, 2 move, 3 new folder, 4 rename.
    public int operation = -1;
    // Its source and destination paths, and its files.
    public String oppathe, oppathe1;
    public ArrayList<BaseFile> oparrayList;
    public ArrayList<ArrayList<BaseFile>> oparrayListList;
    public ArrayList<String> oppatheList;

    /**
     * Called when a file operation has ended ("loadlist").
     */
    public abstract void updateList();
}
