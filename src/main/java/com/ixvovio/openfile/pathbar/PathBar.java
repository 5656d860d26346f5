/*
 * View built entirely in code. It holds a horizontally scrolling row of crumbs, a path field
 * hidden at first, and a switch button. Every change of folder goes through cd, which updates
 * mCurrentDirectory, rewrites the field, rebuilds the crumbs and, when asked, tells the listener.
 * Manual mode only swaps which of the crumb row and the field is visible, so both always show the
 * same folder. setEnabled passes its state to the field, the button and the existing crumbs.
 */
package com.ixvovio.openfile.pathbar;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvovio.R;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;

/**
 * The current folder as a row of crumbs, one per folder from the root; a tap on one goes there.
 * The button at the end switches to a text field where a path can be typed, and back.
 */
public class PathBar extends LinearLayout {

    public interface OnDirectoryChangedListener {
        void directoryChanged(File newDir);
    }

    private OnDirectoryChangedListener mListener;
    private File mCurrentDirectory;
    private final HorizontalScrollView mCrumbsScroll;
    private final LinearLayout mCrumbs;
    private final EditText mPathInput;
    private final ImageButton mSwitchButton;
    private boolean mManualMode;

    public PathBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mCrumbsScroll = new HorizontalScrollView(context);
        mCrumbsScroll.setHorizontalScrollBarEnabled(false);
        mCrumbs = new LinearLayout(context);
        mCrumbs.setOrientation(HORIZONTAL);
        mCrumbsScroll.addView(mCrumbs);
        // Weight 1 lets the crumbs take the width the button leaves. The field uses the same
        // weight, and only one of the two is visible at a time.
        addView(mCrumbsScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mPathInput = new EditText(context);
        mPathInput.setSingleLine();
        mPathInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        mPathInput.setVisibility(GONE);
        // A typed path is accepted only if it names an existing directory; otherwise nothing
        // happens and the text stays. Returning true marks the action as handled. The bar stays in
        // manual mode either way.
        mPathInput.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            File dir = new File(v.getText().toString().trim());
            if (dir.isDirectory()) {
                cd(dir.getAbsolutePath());
            }
            return true;
        });
        addView(mPathInput, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mSwitchButton = new ImageButton(context);
        // Color 0 is fully transparent, so only the icon shows.
        mSwitchButton.setBackgroundColor(0);
        mSwitchButton.setOnClickListener(v -> {
            if (mManualMode) switchToStandardInput();
            else switchToManualInput();
        });
        addView(mSwitchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // mManualMode starts false, so the first icon is the pencil.
        setSwitchIcon();
    }

    public void setOnDirectoryChangedListener(OnDirectoryChangedListener listener) {
        mListener = listener;
    }

    /**
     * This notifies the listener too, so setting the first folder also lists it.
     */
    public void setInitialDirectory(String path) {
        cd(path);
    }

    public void cd(String path) {
        cd(path, true);
    }

    /**
     * Shows the folder; notify tells the listener (which lists it).
     */
    public void cd(String path, boolean notify) {
        // The path is not checked here. Only the text field checks that it is a directory, so
        // crumbs and callers can pass any path.
        mCurrentDirectory = new File(path);
        // The field is kept in step even while hidden, so switching to manual mode shows the
        // current path.
        mPathInput.setText(mCurrentDirectory.getAbsolutePath());
        buildCrumbs();
        if (notify && mListener != null) mListener.directoryChanged(mCurrentDirectory);
    }

    private void buildCrumbs() {
        mCrumbs.removeAllViews();
        // 8dp converted to pixels for this screen's density.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        File dir = mCurrentDirectory;
        while (dir != null) {
            final File target = dir;
            TextView crumb = new TextView(getContext());
            // The walk goes upward and inserts each crumb at index 0, so the root ends up first.
            // For example, /storage/emulated/0 gives "/", "storage /", "emulated /" and "0 /".
            crumb.setText(dir.getParentFile() == null ? "/" : dir.getName() + " /");
            crumb.setPadding(padding, padding, padding / 2, padding);
            crumb.setTextColor(ContextCompat.getColor(getContext(), R.color.path_bar_text));
            // Crumbs are rebuilt on every cd, so each new crumb copies the bar's current enabled
            // state.
            crumb.setEnabled(isEnabled());
            // Tapping the last crumb calls cd on the current folder again, which notifies the
            // listener once more.
            crumb.setOnClickListener(v -> cd(target.getAbsolutePath()));
            mCrumbs.addView(crumb, 0);
            dir = dir.getParentFile();
        }
        // Posted so the scroll runs after the new crumbs are laid out, which keeps the deepest
        // folder in view.
        mCrumbsScroll.post(() -> mCrumbsScroll.fullScroll(FOCUS_RIGHT));
    }

    public void switchToManualInput() {
        mManualMode = true;
        mCrumbsScroll.setVisibility(GONE);
        mPathInput.setVisibility(VISIBLE);
        setSwitchIcon();
    }

    /**
     * Private, so only the switch button leaves manual mode.
     */
    private void switchToStandardInput() {
        mManualMode = false;
        mPathInput.setVisibility(GONE);
        mCrumbsScroll.setVisibility(VISIBLE);
        setSwitchIcon();
    }

    private void setSwitchIcon() {
        mSwitchButton.setImageDrawable(new IconicsDrawable(getContext(),
                mManualMode ? FontAwesome.Icon.faw_folder_open : FontAwesome.Icon.faw_pencil)
                .color(ContextCompat.getColor(getContext(), R.color.path_bar_text)).sizeDp(18));
    }

    public boolean isManualMode() {
        return mManualMode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPathInput.setEnabled(enabled);
        mSwitchButton.setEnabled(enabled);
        // This reaches only the crumbs that exist now. Later ones get the state from buildCrumbs.
        for (int i = 0; i < mCrumbs.getChildCount(); i++) mCrumbs.getChildAt(i).setEnabled(enabled);
    }
}
