/*
 * Guides the user through merging a second sound into the one being edited, in three steps: pick a
 * file, choose a range in it, then choose where that range goes in the original. mCurSelection
 * holds the current step. setSelection changes the step, sets the buttons and title, and swaps the
 * child fragment tagged INITIAL_FRAG inside frgmCont. setFile receives the chosen path, and
 * OpenTask loads that file and reports back through reportOpenEnded, which moves the dialog to the
 * source step. OK on the destination step checks free space and starts MergeTask, whose
 * reportMergeEnded passes the resulting view parameters to the host EditActivity and dismisses the
 * dialog.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;

import java.io.File;

public class MergeDialog extends AppCompatDialogFragment implements View.OnClickListener, OpenEndedListener, IMergeTaskEndedListener {

    /**
     * Step values kept in mCurSelection; OK moves forward through them in this order, and the
     * neutral "back" button moves one step down.
     */
    static final int FILE_SELECTION = 0;
    static final int SELECT_SOURCE = 1;
    static final int SELECT_DESTINATION = 2;
    private final String TAG = "MergeDialog";

    /**
     * Set only when the dialog is rebuilt from saved state; setFileSelectionStep uses it to avoid
     * reopening the file picker on a restore.
     */
    private Bundle mSavedInstanceState = null;
    private Activity mActivity;
    private Fragment mFragment;
    private Button btnOk, btnCancel, btnNeutral;
    private String mFileName, mStartPath, mTempDir;
    /**
     * mSourceStart and mSourceEnd are screen frames of the merge file, and -1 means no range is
     * chosen yet, in which case getFragment uses the whole file.
     */
    private int mCurSelection, mSourceStart, mSourceEnd;
    /**
     * This value and the view values below belong to the original sound's display; the dialog does
     * not change them and passes them to Merge.afterEffect after a successful merge.
     */
    private int mOffset;
    private double mZoom;
    private int mStartScreenPos;
    private int mEndScreenPos;
    private int mPlayFileFrame;
    private boolean mShowSelection;
    private SoundFile mOriginalSoundFile, mMergeSoundFile;
    private MergeEndedListener mMergeEndedListener;
    /**
     * The same tag is used for every step's child fragment, so findFragmentByTag finds whichever
     * step fragment the fragment manager restored.
     */
    final String INITIAL_FRAG = "initial_fragment";

    public MergeDialog() {
    }

    public void setMergeEndedListener(MergeEndedListener listener) {
        mMergeEndedListener = listener;
    }

    /**
     * Uses the same keys as onSaveInstanceState so that setDataFromBundle can read either bundle;
     * an empty file name makes pickFile start at startPath.
     */
    public static MergeDialog newInstance(String startPath, String tempDir, int offset, double zoom, int startScreenPos, int endScreenPos, int playFileFrame, boolean showSelection) {
        MergeDialog frag = new MergeDialog();
        Bundle args = new Bundle();
        args.putString("mFileName", "");
        args.putString("mStartPath", startPath);
        args.putString("mTempDir", tempDir);
        args.putInt("mCurSelection", FILE_SELECTION);
        args.putInt("mSourceStart", -1);
        args.putInt("mSourceEnd", -1);
        args.putInt("mOffset", offset);
        args.putDouble("mZoom", zoom);
        args.putInt("mStartScreenPos", startScreenPos);
        args.putInt("mEndScreenPos", endScreenPos);
        args.putInt("mPlayFileFrame", playFileFrame);
        args.putBoolean("mShowSelection", showSelection);
        frag.setArguments(args);
        return frag;
    }
    /**
     * Every key written here must match one read in setDataFromBundle, or that value falls back to
     * its default after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mFileName", mFileName);
        outState.putString("mStartPath", mStartPath);
        outState.putString("mTempDir", mTempDir);
        outState.putInt("mCurSelection", mCurSelection);
        outState.putInt("mSourceStart", mSourceStart);
        outState.putInt("mSourceEnd", mSourceEnd);
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        outState.putBoolean("mShowSelection", mShowSelection);
    }

    /**
     * Fills the dialog state from either the arguments or a saved state; a missing step reads as
     * FILE_SELECTION, missing paths as "/", and a missing range as -1, while the view values
     * default to 0.
     */
    private void setDataFromBundle(Bundle savedInstanceState) {
        mFileName = savedInstanceState.getString("mFileName");
        mCurSelection = savedInstanceState.getInt("mCurSelection", FILE_SELECTION);
        mStartPath = savedInstanceState.getString("mStartPath", "/");
        mTempDir = savedInstanceState.getString("mTempDir", "/");
        mSourceStart = savedInstanceState.getInt("mSourceStart", -1);
        mSourceEnd = savedInstanceState.getInt("mSourceEnd", -1);
        mOffset = savedInstanceState.getInt("mOffset");
        mZoom = savedInstanceState.getDouble("mZoom");
        mStartScreenPos = savedInstanceState.getInt("mStartScreenPos");
        mEndScreenPos  = savedInstanceState.getInt("mEndScreenPos");
        mPlayFileFrame  = savedInstanceState.getInt("mPlayFileFrame");
        mShowSelection  = savedInstanceState.getBoolean("mShowSelection");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes priority over the arguments, and only this branch records
        // mSavedInstanceState.
        if (savedInstanceState != null) {
            mSavedInstanceState = savedInstanceState;
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        if (this.getDialog() != null) {
            this.getDialog().setCanceledOnTouchOutside(true);
        }

        View view = inflater.inflate(R.layout.merge_dialog, null);

        mActivity = getActivity();

        // The host must be an EditActivity; the sound files are read from it because
        // reportOpenEnded stores the loaded merge file there, so both files are still available
        // after the dialog is recreated.
        mOriginalSoundFile = ((EditActivity) mActivity).getSoundFile();
        mMergeSoundFile = ((EditActivity) mActivity).getSecondSoundFile();
        if (mOriginalSoundFile != null) {
            Log.i(TAG, "onCreateView: originalFileName = " + mOriginalSoundFile.getOriginalFile().getName());
        }
        if (mMergeSoundFile != null) {
            Log.i(TAG, "onCreateView: mergeFileName = " + mMergeSoundFile.getOriginalFile().getName());
        }

        btnOk = (Button) view.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(this);

        btnCancel = (Button) view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(this);

        btnNeutral = (Button) view.findViewById(R.id.button_neutral);
        btnNeutral.setOnClickListener(this);
        // The neutral button stays hidden until a step setup method shows it.
        btnNeutral.setVisibility(View.GONE);

        // Must run after the buttons are found, because each step's setup changes their visibility
        // and text.
        transferDataToWindow();

        return view;
    }

    @Override
    public void onResume() {
        // Widens the dialog window to fill the screen on each resume, before the superclass resume
        // runs.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        super.onResume();
    }

    boolean mBlockTextChange;

    /**
     * On first creation this adds the fragment for the current step. After recreation the child
     * fragment manager has already restored the tagged fragment, so that fragment is reused rather
     * than added a second time. The file step has no fragment, so nothing is added for it.
     */
    private void transferDataToWindow() {
        Log.i(TAG, "start transferDataToWindow");
        mBlockTextChange = true;
        if (getChildFragmentManager().findFragmentByTag(INITIAL_FRAG) == null) {
            mFragment = getFragment(mCurSelection);
            if (mFragment != null) {
                getChildFragmentManager().beginTransaction().add(R.id.frgmCont, mFragment, INITIAL_FRAG).commit();
            }
        } else {
            mFragment = getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);
        }

        switch (mCurSelection) {
            // Passing the current step as the previous one means the picker opens on a fresh start
            // but not after a restore, because that step is never SELECT_SOURCE here.
            case FILE_SELECTION: setFileSelectionStep(mCurSelection); break;
            case SELECT_SOURCE:
                setSelectSourceStep();
                break;

            case SELECT_DESTINATION:
                setSelectDestinationStep();
                break;
        }
    }

    /**
     * Returns the child fragment for a step, or null for the file step; setSelection uses a null
     * result to remove the fragment currently shown.
     */
    private Fragment getFragment(int id) {
        switch (id) {
            case SELECT_SOURCE:
                if (mMergeSoundFile != null) {
                    // When no range is chosen, the range covers the whole merge file, from 0 to
                    // its last screen frame; without a loaded merge file the -1 values are passed
                    // on unchanged.
                    if (mSourceStart == -1 || mSourceEnd == -1) {
                        mSourceStart = 0;
                        mSourceEnd = mMergeSoundFile.getMaxScreenFrame();
                    }
                }
                return MergeSourceFragment.newInstance(mSourceStart, mSourceEnd);
            case SELECT_DESTINATION:
                // Places the cursor in the middle of the visible area: for example, 1000 screen
                // frames at zoom 0.5 with offset 200 gives 1000 * 0.5 / 2 + 200 = 450, and the
                // cast drops any fraction.
                int cursorPos = (int)((mOriginalSoundFile.getScreenFrames() * mZoom / 2) + mOffset);
                return MergeDestinationFragment.newInstance(cursorPos, mOffset, mZoom, mPlayFileFrame);
            default: return null;
        }
    }

    /**
     * Accepted only in the file step. It estimates the uncompressed size of the file and either
     * warns about low space or starts loading it; a path with no matching factory is ignored.
     */
    public void setFile(String fileName) {
        if (mCurSelection == FILE_SELECTION) {
            mFileName = fileName;

            Activity activity = getActivity();

            ISoundFactory factory = SoundFactory.getFactoryForFile(fileName);
            if (factory != null) {
                FileListEntry entry = factory.GetFileListEntry(fileName);

                // Gives the size in bytes as channels × bits / 8 × frames: 2 channels of 16 bits
                // with 44100 frames gives 2 * 16 / 8 * 44100 = 176400.
                long size = entry.getChannels() * entry.getBitDepth() / 8 * entry.getFrames();
                float availableSpace = Helper.getBytesAvailable(mTempDir);

                // The warning cannot be cancelled, and its OK button reopens the picker so that
                // another file can be chosen.
                if (availableSpace < size) {
                    String spaceNeededStr = Helper.bytes2String(activity, size);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.saveas_low_space_description, Helper.bytes2String(activity, (long)availableSpace), spaceNeededStr))
                            .setTitle(getString(R.string.saveas_low_space))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    pickFile();
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                } else {
                    File f = new File(mFileName);

                    // Loading runs in the background, and its result arrives in reportOpenEnded.
                    OpenTask openOperation = new OpenTask(activity, f, mTempDir);
                    openOperation.setOpenEndedListener(this);
                    openOperation.execute();
                }
            }
        } else {
            Log.e(TAG, "setFile: setFile error - wrong state");
        }
    }

    /**
     * Shows a low-space warning and returns false when the free space is below size; it returns
     * true when they are equal or there is more space.
     */
    private boolean isEnoghSize(Activity activity, long size, float availableSpace) {
        if (availableSpace < size) {
            String spaceNeededStr = Helper.bytes2String(activity, size);
            DialogHelper.showWarning(activity, getString(R.string.saveas_low_space), getString(R.string.saveas_low_space_description, Helper.bytes2String(activity, (long)availableSpace), spaceNeededStr));
            return false;
        } else {
            return true;
        }
    }

    public void onClick(View v) {
        // Playback in the current step's fragment is paused before any button changes the step or
        // closes the dialog.
        if (mFragment instanceof INeedStop) {
            INeedStop fr = (INeedStop)mFragment;
            if (fr.isPlaying())
                fr.handlePause();
        }

        // Cancel works from any step and reports null view parameters to the activity, as a failed
        // merge does.
        if (v.getId() == R.id.button_cancel) {
            ((EditActivity)getActivity()).reportMergeEnded(null);
            this.dismiss();
            return;
        }
        switch (mCurSelection) {
            // OK is hidden in this step, so only the neutral button can reach here, and it reopens
            // the picker.
            case FILE_SELECTION:
                pickFile();
                break;
            case SELECT_SOURCE:
                if (v.getId() == R.id.button_ok) {
                    MergeSourceFragment fr = (MergeSourceFragment)mFragment;
                    fr.transferWindowToData();
                    mSourceStart = fr.getStartScreenPos();
                    mSourceEnd = fr.getEndScreenPos();
                    // An empty range is rejected with a toast, and the dialog stays on the source
                    // step.
                    if (mSourceStart == mSourceEnd) {
                        Toast.makeText(getActivity(), R.string.merge_zero_range, Toast.LENGTH_SHORT).show();
                    } else {
                        setSelection(SELECT_DESTINATION);
                    }

                } else {
                    // Going back clears the range, so the next file chosen starts with its full
                    // range.
                    mSourceStart = -1;
                    mSourceEnd = -1;
                    setSelection(FILE_SELECTION);
                }
                break;
            case SELECT_DESTINATION:
                if (v.getId() == R.id.button_ok) {
                    executeMerge();
                } else {
                    // The stored range is no longer -1, so the source fragment reopens with the
                    // range chosen before.
                    setSelection(SELECT_SOURCE);
                }
                break;
        }
    }

    /**
     * Records the new step and applies its buttons and title, which for the file step may open the
     * picker. It then swaps the child fragment: it removes the fragment when the new step has
     * none, adds one when none is shown, and replaces it otherwise, always under INITIAL_FRAG.
     */
    private void setSelection(int selection) {
        int prevSel = mCurSelection;
        mCurSelection = selection;

        switch (mCurSelection) {
            case FILE_SELECTION:
                setFileSelectionStep(prevSel);
                break;
            case SELECT_SOURCE:
                setSelectSourceStep();
                break;

            case SELECT_DESTINATION:
                setSelectDestinationStep();
                break;

        }
        Fragment frag = getFragment(mCurSelection);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        Log.i(TAG, "setSelection: frag == null " + (mFragment == null) + " new frag == null " + (frag == null));

        if (frag == null && mFragment != null) {
            fragmentTransaction.remove(mFragment);
        }
        else if (mFragment == null) {
            fragmentTransaction.add(R.id.frgmCont, frag, INITIAL_FRAG);
        } else {
            fragmentTransaction.replace(R.id.frgmCont, frag, INITIAL_FRAG);
        }
        fragmentTransaction.commit();
        mFragment = frag;
    }

    private void setSelectDestinationStep() {
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);

        btnOk.setVisibility(View.VISIBLE);

        getDialog().setTitle(R.string.merge_destination);
    }

    private void setSelectSourceStep() {
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);

        btnOk.setVisibility(View.VISIBLE);

        getDialog().setTitle(R.string.merge_source);
    }

    /**
     * Hides OK because moving forward from this step happens only when a file loads.
     */
    private void setFileSelectionStep(int prevSelection) {
        Log.i(TAG, "setFileSelectionStep: ");
        btnOk.setVisibility(View.GONE);
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);
        getDialog().setTitle(R.string.merge_source_file);

        // a restored dialog shows the first step again without picking a file,
        // unless the user came back from the source step
        if (mSavedInstanceState == null || prevSelection == SELECT_SOURCE) {
            pickFile();
        }
    }

    /**
     * The picker starts at the last file chosen, or at mStartPath if none has been chosen yet.
     */
    private void pickFile() {
        String firstPath = mStartPath;
        if (!mFileName.isEmpty()) {
            firstPath = mFileName;
        }
        ((EditActivity) getActivity()).pickFileToMerge(firstPath);
    }

    @Override
    public void reportOpenEnded(SoundFile mergeSoundFile, boolean openResult) {
        if (mergeSoundFile != null && openResult) {
            Log.i(TAG, "reportOpenEnded: load ok");
            mMergeSoundFile = mergeSoundFile;
            ((EditActivity)getActivity()).setSecondSoundFile(mMergeSoundFile);
            setSelection(SELECT_SOURCE);
        } else {
            Log.i(TAG, "reportOpenEnded: load error");
            pickFile();
        }
    }

    /**
     * Converts the source range to file frames and checks that the temp directory can hold the
     * original plus the chosen part of the merge file. If the space is short, it shows a warning
     * and stays on this step.
     */
    private void executeMerge() {
        int fileFrameStart = mMergeSoundFile.screenFrameToFileFrameWithCorrection(mSourceStart);
        int fileFrameEnd = mMergeSoundFile.screenFrameToFileFrameWithCorrection(mSourceEnd);
        long size = mOriginalSoundFile.getSizeToSave() + mMergeSoundFile.getSizeToSave(fileFrameStart, fileFrameEnd);
        if (!isEnoghSize(getActivity(), size, Helper.getBytesAvailable(mTempDir)))
            return;

        MergeDestinationFragment fragment = (MergeDestinationFragment)mFragment;
        fragment.transferWindowToData();
        int cursorPos = fragment.getCursorPos();

        // The destination cursor comes from the fragment in screen frames and is converted to a
        // file frame of the original; the last screen frame ("to end") is the frame after the last,
        // so the clip is appended.
        MergeTask mergeTask = new MergeTask(mActivity, mTempDir, mMergeSoundFile, fileFrameStart, fileFrameEnd, mOriginalSoundFile,
                cursorPos == mOriginalSoundFile.getMaxScreenFrame() ? mOriginalSoundFile.getFileFrames() : mOriginalSoundFile.screenFrameToFileFrameWithCorrection(cursorPos));
        mergeTask.setMergeEndedListener(this);
        mergeTask.execute();
    }

    /**
     * keepGoing is not used here. Only a successful result asks the Merge for new view parameters,
     * and either way the activity is told and the dialog is dismissed.
     */
    @Override
    public void reportMergeEnded(Merge merge, boolean result, boolean keepGoing) {
        Log.i(TAG, "reportMergeEnded: result = " + result);
        SoundViewParams viewParams = result ? merge.afterEffect(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection) : null;
        ((EditActivity)getActivity()).reportMergeEnded(viewParams);
        this.dismiss();
    }
}
