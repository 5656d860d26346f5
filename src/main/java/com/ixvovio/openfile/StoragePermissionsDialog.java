/*
 * Retained dialog that asks for storage write permission and reports the user's choice to an
 * optional PermissionDialogListener. The negative button goes through onClick. In onResume, the
 * positive button's click handler is replaced with performOkButtonAction, which checks the
 * permission and chooses which listener callback to fire and whether to dismiss.
 */
package com.ixvovio.openfile;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixvovio.PermissionDialogListener;
import com.ixvovio.R;

public class StoragePermissionsDialog extends DialogFragment
        implements DialogInterface.OnClickListener
{


    /**
     * May be null; every callback site checks for that first.
     */
    private PermissionDialogListener mPermissionDialogListener;

    /**
     * A public no-argument constructor lets the fragment framework recreate the dialog.
     */
    public StoragePermissionsDialog() {

    }

    /**
     * Because the instance is retained, a listener set here stays across configuration changes.
     */
    public void setPermissionDialogListener(PermissionDialogListener pdl)
    {
        mPermissionDialogListener = pdl;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.storage_permissions_title)
                .setPositiveButton(R.string.storage_permissions_positive, this)
                .setNegativeButton(R.string.storage_permissions_negative, this);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View dialogSubs = inflater.inflate(R.layout.storage_permissions_dialog, null);
        builder.setView(dialogSubs);

        // Create the AlertDialog object and return it
        final AlertDialog alertDialog = builder.create();
        // Touches outside the dialog do not cancel it.
        alertDialog.setCanceledOnTouchOutside(false);

        // Keeps this fragment instance, and with it the listener field, alive across configuration
        // changes.
        setRetainInstance(true);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed along with the view
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both button ids lead to onPermissionNegative.
        switch (which)
        {
            case Dialog.BUTTON_NEGATIVE:
            case Dialog.BUTTON_POSITIVE: {
                if (mPermissionDialogListener !=null)
                {
                    mPermissionDialogListener.onPermissionNegative();
                }
                break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The dialog's buttons exist only after it is shown, which has happened by onResume.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Setting the button's own listener bypasses AlertDialog's automatic dismiss, so
        // performOkButtonAction decides when the dialog closes.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                performOkButtonAction();
            }
        });
    }


    /**
     * There are three outcomes: if permission is already granted, onPermissionEnabled fires and
     * the dialog closes; if a rationale should be shown, onPermissionPositive fires and the dialog
     * closes; otherwise onPermissionPositive fires and the dialog stays open.
     */
    private void performOkButtonAction()
    {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED){
            if (mPermissionDialogListener != null){
                mPermissionDialogListener.onPermissionEnabled();
            }
            dismiss();
        } else {
            // shouldShowRequestPermissionRationale returns true only after an earlier denial
            // without "don't ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if(mPermissionDialogListener != null){
                    mPermissionDialogListener.onPermissionPositive();
                }
                dismiss();
            } else {
                // The dialog stays open here
                if(mPermissionDialogListener != null){
                    mPermissionDialogListener.onPermissionPositive();
                }
            }
        }
    }

}
