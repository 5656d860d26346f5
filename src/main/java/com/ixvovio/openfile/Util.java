package com.ixvovio.openfile;

import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;

import java.io.File;
import java.util.ArrayList;

/**
 * The browser's clipboard of files to paste (copied or cut), and path helpers.
 */
public class Util {
    // 0 copy, 1 move
    private static int pasteMode = 0;
    private static ArrayList<File> filesToPaste = new ArrayList<>();

    public static void setPasteSrcFiles(ArrayList<File> files, int mode) {
        filesToPaste = files == null ? new ArrayList<File>() : new ArrayList<>(files);
        pasteMode = mode;
    }

    public static ArrayList<File> getFilesToPaste() {
        return filesToPaste;
    }

    public static int getPasteMode() {
        return pasteMode;
    }

    /**
     * Files wait to be pasted, the folder can be written, and it is neither one of them nor inside
     * one of them.
     */
    public static boolean canPaste(File dir) {
        if (dir == null || filesToPaste.isEmpty() || !Helper.isFolderWritable(dir.getAbsolutePath()))
            return false;
        String path = dir.getAbsolutePath() + "/";
        for (File file : filesToPaste) {
            if (file.isDirectory() && path.startsWith(file.getAbsolutePath() + "/")) return false;
        }
        return true;
    }

    /**
     * A file or folder that can't be read.
     */
    public static boolean isProtected(File file) {
        return !file.canRead() || (file.isDirectory() && file.list() == null);
    }

    public static boolean isRoot(File dir) {
        return dir == null || dir.getParentFile() == null;
    }

    public static File getDownloadsFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Asks for a folder path, starting from the current one, and lists it.
     */
    public static void gotoPath(String curPath, final OpenFileActivity activity) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setSingleLine();
        input.setText(curPath);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.goto_folder)
                .setView(input)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    File dir = new File(input.getText().toString().trim());
                    if (!activity.listContents(dir)) {
                        Toast.makeText(activity, activity.getString(R.string.cant_open_dir, dir.getPath()),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
