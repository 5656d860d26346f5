/*
 * onStartCommand reads the file list and target folder from the intent and copies on a new thread,
 * one entry after another, carrying on past failures. The main thread then shows a single failure
 * toast if any copy failed, calls FMHelper.notifyListChanged for the folder, and stops this start
 * id. copy writes through java.io when the target's parent is writable. Otherwise it writes
 * through the DocumentFile that FileUtil returns for that parent, recursing over the children of a
 * folder.
 */
package com.ixvovio.openfile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.FileUtil;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.filesystem.BaseFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Copies files and folders ("FILE_PATHS", each under its new name) into a folder
 * ("COPY_DIRECTORY") in the background, through the granted SD-card tree where the folder can't be
 * written directly; then tells the browser to list again ("loadlist").
 */
public class CopyService extends Service {

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final ArrayList<BaseFile> files = (ArrayList<BaseFile>) intent.getSerializableExtra("FILE_PATHS");
        final String directory = intent.getStringExtra("COPY_DIRECTORY");
        // Each start gets its own thread, so two pastes can run side by side.
        new Thread(() -> {
            boolean ok = true;
            for (BaseFile file : files) {
                // &= keeps going after a failure while remembering that one occurred.
                ok &= copy(file.getFile(), new File(directory, file.getNewName()));
            }
            final boolean result = ok;
            // The toast, list refresh and stopSelf run on the main thread. stopSelf(startId) stops
            // the service only if no newer start has arrived since.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!result) Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
                FMHelper.notifyListChanged(this, directory, null);
                stopSelf(startId);
            });
        }).start();
        // The service is not restarted after being killed, so a killed copy is not resumed.
        return START_NOT_STICKY;
    }

    /**
     * Any exception is caught, logged and returned as false, so one failed entry never stops the
     * loop in onStartCommand.
     */
    private boolean copy(File source, File target) {
        try {
            if (target.getParentFile().canWrite()) {
                if (source.isDirectory()) FileUtils.copyDirectory(source, target);
                else FileUtils.copyFile(source, target);
                return true;
            }
            DocumentFile parent = FileUtil.getDocumentFile(this, target.getParentFile());
            if (parent == null) return false;
            // A folder is created in the tree, and each child is copied by a recursive call to
            // target/child. That call checks canWrite again for the new folder. A folder with no
            // children succeeds, but a null listing counts as a failure.
            if (source.isDirectory()) {
                DocumentFile dir = parent.createDirectory(target.getName());
                File[] children = source.listFiles();
                boolean ok = dir != null && children != null;
                if (ok) for (File child : children) ok &= copy(child, new File(target, child.getName()));
                return ok;
            }
            // Files are created as generic binary documents under the target name;
            // try-with-resources closes both streams.
            DocumentFile document = parent.createFile("application/octet-stream", target.getName());
            if (document == null) return false;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = getContentResolver().openOutputStream(document.getUri())) {
                IOUtils.copy(in, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
