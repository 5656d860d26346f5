/*
 * Drives the selection action mode over the file list. Every action reads the checked rows from
 * the adapter when it is clicked, not when the mode starts. Rename, delete and copy/cut end the
 * mode once they act. Select all leaves the mode open.
 */
package com.ixvovio.openfile;

import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * Selection mode: rename (one row), delete, copy, cut and select all for the checked rows.
 */
public class FileActionsCallback implements ActionMode.Callback {
    private final OpenFileActivity mActivity;
    private final FileAdapter mAdapter;

    public FileActionsCallback(OpenFileActivity activity, FileAdapter adapter) {
        mActivity = activity;
        mAdapter = adapter;
    }

    /**
     * The files come in the adapter's list order, and the list is rebuilt on every call, so it
     * always matches the current check marks.
     */
    private ArrayList<File> getCheckedFiles() {
        ArrayList<File> files = new ArrayList<>();
        for (FileListEntry entry : mAdapter.getList()) {
            if (entry.isChecked()) files.add(entry.getFile());
        }
        return files;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.file_actions_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // This runs whenever the mode is invalidated, so rename is hidden when no row is checked
        // and when several are.
        menu.findItem(R.id.action_rename).setVisible(getCheckedFiles().size() == 1);
        return true;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        // This list is taken at click time. The delete dialog deletes these files even if the
        // check marks change before it is confirmed.
        final ArrayList<File> files = getCheckedFiles();
        switch (item.getItemId()) {
            case R.id.action_rename: {
                // Taking index 0 relies on rename being visible only when exactly one row is
                // checked.
                final File file = files.get(0);
                FMHelper.askName(mActivity, R.string.rename, file.getName(), name -> {
                    // An unchanged name skips the rename, but the mode still ends.
                    if (!name.equals(file.getName())) mActivity.rename(file, name);
                    mode.finish();
                });
                return true;
            }
            case R.id.action_delete: {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.confirm)
                        .setMessage(mActivity.getString(R.string.confirm_delete_text, files.size()))
                        .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                            mActivity.deleteFiles(files);
                            mode.finish();
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();
                return true;
            }
            case R.id.action_copy:
            case R.id.action_cut: {
                // Cut stores paste mode 1 and copy stores paste mode 0. The options menu is then
                // rebuilt so it reflects the new clipboard.
                Util.setPasteSrcFiles(files, item.getItemId() == R.id.action_cut ? 1 : 0);
                mode.finish();
                mActivity.supportInvalidateOptionsMenu();
                return true;
            }
            case R.id.action_select_all: {
                mActivity.selectAll();
                return true;
            }
        }
        // Returning false reports the item as not handled here.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
