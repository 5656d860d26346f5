package com.ixvovio.openfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.FileUtil;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.openfile.services.DeleteTask;
import com.ixvovio.openfile.utils.OpenMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The browser's file operations. Where a folder on the SD card can only be written through the
 * Storage Access Framework and no tree is granted yet, the operation waits in the activity's op*
 * fields and the tree picker starts with request code 3; the activity replays it on the grant.
 */
public class FMHelper {
    private final ActivitySDCard mActivity;

    public FMHelper(ActivitySDCard activity) {
        mActivity = activity;
    }

    /**
     * Asks for a folder name and creates the folder in parentDir.
     */
    public void mkdir(OpenMode mode, final String parentDir) {
        askName(mActivity, R.string.new_folder, "", name -> {
            File folder = new File(parentDir, name);
            if (needsTreeAccess(mActivity, folder.getParentFile())) {
                mActivity.operation = 3;
                mActivity.oppathe = folder.getPath();
                requestTreeAccess(mActivity);
                return;
            }
            mkDir(new BaseFile(folder.getPath()));
        });
    }

    public interface NameListener {
        void onName(String name);
    }

    /**
     * Asks for a file or folder name; a valid one goes to the listener, an empty or invalid one
     * is refused with a message.
     */
    public static void askName(final Context context, int title, String text, final NameListener listener) {
        final EditText input = new EditText(context);
        input.setSingleLine();
        input.setText(text);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty() || !Helper.isFilenameValid(name)) {
                        Toast.makeText(context, R.string.invalid_name, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    listener.onName(name);
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    /**
     * Creates the folder now.
     */
    public void mkDir(BaseFile newDir) {
        File folder = newDir.getFile();
        boolean done = folder.mkdirs();
        if (!done) {
            DocumentFile parent = FileUtil.getDocumentFile(mActivity, folder.getParentFile());
            done = parent != null && parent.createDirectory(folder.getName()) != null;
        }
        if (!done) {
            Toast.makeText(mActivity, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        }
        notifyListChanged(mActivity, null, null);
    }

    /**
     * Renames (or moves within a volume) oldPath to newPath.
     */
    public void rename(OpenMode mode, String oldPath, String newPath, Context context) {
        File source = new File(oldPath);
        File destination = new File(newPath);
        if (destination.exists()) {
            Toast.makeText(context, R.string.file_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean done = source.renameTo(destination);
        if (!done && needsTreeAccess(context, source.getParentFile())) {
            mActivity.operation = 4;
            mActivity.oppathe = oldPath;
            mActivity.oppathe1 = newPath;
            requestTreeAccess(mActivity);
            return;
        }
        if (!done) {
            DocumentFile document = FileUtil.getDocumentFile(context, source);
            done = document != null
                    && destination.getAbsoluteFile().getParentFile().equals(source.getAbsoluteFile().getParentFile())
                    && document.renameTo(destination.getName());
        }
        if (!done) {
            Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        notifyListChanged(context, oldPath, newPath);
    }

    public void deleteFiles(java.util.ArrayList<BaseFile> files) {
        new DeleteTask(null, mActivity).execute(files);
    }

    /**
     * 1 when the folder can be written, 2 when the SD-card access dialog was shown, 0 otherwise.
     */
    public int checkFolder(File folder, Activity activity) {
        return Helper.checkFolder(folder, activity);
    }

    /**
     * True when a file can't be written straight into the folder, so it is written elsewhere and
     * moved there through the granted SD-card tree.
     */
    public boolean needMove(File folder, Activity activity) {
        return FileUtil.isOnExtSdCard(folder, activity) && !FileUtil.isWritable(new File(folder, "DummyFile"));
    }

    /**
     * True when the folder can't be written directly and no granted SD-card tree holds it.
     */
    public static boolean needsTreeAccess(Context context, File folder) {
        return folder != null && !FileUtil.isWritableNormalOrSaf(folder, context);
    }

    public static void requestTreeAccess(Activity activity) {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 3);
    }

    /**
     * Tells the browser (and the editor) that files changed: a broadcast while they run, and the
     * "loadlist" preference for one that is paused.
     */
    public static void notifyListChanged(Context context, String sourcePath, String destinationPath) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("loadlist", true)
                .putString("source_path", sourcePath)
                .putString("destination_path", destinationPath)
                .apply();
        Intent intent = new Intent("loadlist");
        intent.putExtra("source_path", sourcePath);
        intent.putExtra("destination_path", destinationPath);
        context.sendBroadcast(intent);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return Helper.convertDpToPixel(dp, context);
    }

    public static Bitmap getImage(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    public static byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    /**
     * "44100 Hz, 16 bit - stereo" for a listed file; with details also its length and size.
     */
    public static String getFileDescriptionString(Context context, FileListEntry entry, boolean details) {
        String description = Helper.getFormatDescription(context, entry.getSampleRate(), entry.getBitDepth(),
                entry.getChannels());
        if (details) {
            description += " - " + Helper.formatPlayerTime(entry.getDuration() / 1000)
                    + " - " + Helper.bytes2String(context, entry.getSize());
        }
        return description;
    }
}
