/*
 * A dialog fragment that shows one checkbox per channel of the editor's sound file, plus an
 * "enable all" checkbox. The enabled flags travel in a boolean array under the bundle key
 * "mChannels", both as creation arguments and as saved state. On OK the checkbox states are copied
 * back into the array, a selection with no channel enabled is rejected with a toast, and any
 * changed flags are applied to the sound file before the editor's display is refreshed.
 */
package com.ixvovio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.util.ArrayList;

public class SelectChannelDialog extends DialogFragment implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private final String TAG = "SelectChannelDial";

    private LinearLayout llChannels;
    private CheckBox cbEnableAll;

    private ArrayList<CheckBox> cbChannelsList;

    private Activity mActivity;
    private SoundFile mSoundFile;
    private boolean[] mChannels;
    /**
     * True while the checkboxes are being filled in onCreateDialog, so that onCheckedChanged
     * ignores those programmatic changes.
     */
    private boolean mBlockChanges;

    static public SelectChannelDialog newInstance(boolean[] mChannels)
    {
        SelectChannelDialog dlg = new SelectChannelDialog();
        Bundle args = new Bundle();
        args.putBooleanArray("mChannels", mChannels);
        dlg.setArguments(args);
        return dlg;
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Reads the current checkbox states so a rotation keeps unsaved edits; this relies on
        // cbChannelsList having been built in onCreateDialog.
        transferWindowToData();
        savedInstanceState.putBooleanArray("mChannels", mChannels);
    }

    private void setDataFromBundle(Bundle args)
    {
        mChannels = args.getBooleanArray("mChannels");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Saved state wins over the creation arguments, so edits made before recreation are not
        // lost.
        if (savedInstanceState != null)
        {
            setDataFromBundle(savedInstanceState);
        }
        else if (getArguments() != null)
        {
            setDataFromBundle(getArguments());
        }

        mActivity = getActivity();
        mSoundFile = ((EditActivity)getActivity()).getSoundFile();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.channels_dialog, null);

        alertDialogBuilder.setView(v).setTitle(R.string.channels_enable_title)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        llChannels = (LinearLayout) v.findViewById(R.id.Channels_llChannels);

        cbEnableAll = (CheckBox) v.findViewById(R.id.Channels_cbEnableAll);
        cbEnableAll.setOnCheckedChangeListener(this);

        boolean enableAll = true;

        String[] names;
        int channels = mSoundFile.getChannels();

        // Stereo uses the names from the resource array; any other count gets the channel label
        // plus a zero-based index, for example 3 channels become label 0, label 1 and label 2.
        if (channels == 2)
        {
            names = getResources().getStringArray(R.array.channels_stereo_names_array);
        }
        else
        {
            names = new String[channels];
            String cannel = getResources().getString(R.string.channels_enable_cannel);
            for (int i = 0; i < channels; i++)
            {
                names[i] = String.format("%s %d", cannel, i);
            }
        }

        cbChannelsList = new ArrayList<>();

        CheckBox cbChannels;
        mBlockChanges = true;
        for (int i = 0; i < channels; i++)
        {
            cbChannels = new CheckBox(mActivity);
            cbChannels.setText(names[i]);
            cbChannels.setOnCheckedChangeListener(this);
            // mChannels must hold at least one entry for each channel of the sound file.
            cbChannels.setChecked(mChannels[i]);

            llChannels.addView(cbChannels);
            cbChannelsList.add(cbChannels);
            if (!cbChannels.isChecked())
            {
                enableAll = false;
            }
        }
        // "Enable all" starts checked only when every channel box is checked.
        cbEnableAll.setChecked(enableAll);
        mBlockChanges = false;

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        // The fragment is not retained, so after recreation its state comes back only through
        // onSaveInstanceState.
        setRetainInstance(false);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            transferWindowToData();

            // At least one channel must stay enabled; otherwise the flags are left unapplied and a
            // toast is shown.
            boolean atLeastOneChannel = false;
            for (boolean channel: mChannels)
            {
                if (channel)
                {
                    atLeastOneChannel = true;
                    break;
                }
            }

            if (!atLeastOneChannel)
            {
                Toast.makeText(mActivity, R.string.channels_must_ackivate_channel, Toast.LENGTH_SHORT).show();
                return;
            }

            boolean updateDisplay = false;
            // Only flags that differ from the sound file are written, and the display refreshes
            // only if something changed.
            for (int i = 0; i < mChannels.length; i++)
            {
                if (mSoundFile.isChannelEnabled(i) != mChannels[i])
                {
                    mSoundFile.setChannelEnabled(i, mChannels[i]);
                    updateDisplay = true;
                }
            }
            if (updateDisplay)
            {
                ((EditActivity)getActivity()).updateDisplayWithotReset();
            }
        }
    }

    private void transferWindowToData()
    {
        int i = 0;
        // Checkbox order matches channel index because the boxes were added in index order.
        for (CheckBox cbChannel: cbChannelsList)
        {
            mChannels[i++] = cbChannel.isChecked();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (mBlockChanges)
        {
            return;
        }
        if (buttonView.getId() == R.id.Channels_cbEnableAll)
        {
            // Checking "enable all" checks every channel, while unchecking it leaves the channel
            // boxes as they are.
            if (isChecked)
            {
                for (CheckBox cbChannel : cbChannelsList)
                {
                    cbChannel.setChecked(true);
                }
            }
        }
        else
        {
            boolean enableAll = true;
            for (CheckBox cbChannel : cbChannelsList)
            {
                if (!cbChannel.isChecked())
                {
                    enableAll = false;
                    break;
                }
            }

            // Any channel change resyncs "enable all"; checking it here re-enters this method,
            // which only re-checks boxes that are already checked.
            cbEnableAll.setChecked(enableAll);
        }
    }
}
