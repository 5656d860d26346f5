/*
 * Shows an edit form for the tags of the SoundFile held by the host EditActivity and, on OK, hands
 * the edited values back to it. onCreateDialog builds the views, then transferDataToWindow fills
 * them from the SoundFile's in-memory metadata or, when there is none, from tags read off the
 * original file. On OK, transferDataFromWindow turns the fields back into a Metadata. The genre
 * text box and the genre spinner mirror each other through the selection and text listeners, and
 * mBlockTextChange mutes that mirroring while the fields are being filled. Album art cannot be
 * edited here; its bytes are carried through mAlbumArt and kept in the saved instance state.
 */
package com.ixvovio.metadata;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.util.ArrayList;
import java.util.Collections;

public class MetadataDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener, TextWatcher
{
    // ui members
    private EditText etArtist,
            etTitle,
            etAlbum,
            etTrack,
            etYear,
            etGenre,
            etComment;
    private Spinner spGenre;
    /**
     * Art bytes copied from the loaded metadata and put unchanged into the Metadata built on OK,
     * so the result carries the same art.
     */
    private byte[] mAlbumArt;
    /**
     * Backing list of the genre spinner's adapter; genres missing from the resource array are
     * appended to it while loading.
     */
    private ArrayList<String> mGenreSpinnerItems;
    /**
     * True while transferDataToWindow fills the views, so the genre listeners do not copy between
     * spinner and text box in the middle of loading.
     */
    private boolean mBlockTextChange;
    /**
     * Target of the edit, taken from the host activity in onCreateDialog; when it is null the
     * dialog is dismissed at once.
     */
    protected SoundFile mSoundFile;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the art bytes are saved; onCreateDialog restores them before transferDataToWindow,
        // which replaces them whenever metadata is found.
        outState.putByteArray("mAlbumArt", mAlbumArt);
    }

    private void setDataFromBundle(Bundle savedInstanceState)
    {
        mAlbumArt = savedInstanceState.getByteArray("mAlbumArt");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // restore information
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.metadata_dialog, null);

        // get the target SoundFile obj
        mSoundFile = ((EditActivity) getActivity()).getSoundFile();

        // no sound file to work with, just ignore it
        if (mSoundFile == null)
        {
            // onCreateDialog must still return a Dialog, so an empty one is built after dismissal
            // is requested, and no views are wired up.
            dismiss();
            return builder.create();
        }

        // initialize the ui objects
        etArtist = (EditText) view.findViewById(R.id.etMetadata_Artist);
        etTitle = (EditText) view.findViewById(R.id.etMetadata_Title);
        etAlbum = (EditText) view.findViewById(R.id.etMetadata_Album);
        etTrack = (EditText) view.findViewById(R.id.etMetadata_Track);
        etYear = (EditText) view.findViewById(R.id.etMetadata_Year);
        etGenre = (EditText) view.findViewById(R.id.etMetadata_Genre);
        // Typing a genre selects the matching spinner entry through afterTextChanged.
        etGenre.addTextChangedListener(this);
        etComment = (EditText) view.findViewById(R.id.etMetadata_Comments);

        spGenre = (Spinner) view.findViewById(R.id.spMetadata_Genre);
        String[] getArrayValues = getActivity().getResources().getStringArray(R.array.metadata_genreis);
        mGenreSpinnerItems = new ArrayList<>();
        Collections.addAll(mGenreSpinnerItems, getArrayValues);
        // The adapter wraps mGenreSpinnerItems itself, so genres appended later in
        // transferDataToWindow become spinner choices.
        ArrayAdapter<String> spinnerDataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, mGenreSpinnerItems);
        spinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGenre.setAdapter(spinnerDataAdapter);
        spGenre.setSelection(0, false);
        spGenre.setOnItemSelectedListener(this);

        // setup dialog and initialize input objects
        builder.setView(view).setTitle(R.string.metadata_name)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);
        AlertDialog dialog = builder.create();

        // Runs only after every view is found and the spinner adapter is set, because it writes
        // into both.
        transferDataToWindow();
        dialog.setCanceledOnTouchOutside(false);
        // Retaining the fragment keeps mSoundFile, the view references and the genre list across
        // configuration changes; onDestroyView checks this flag.
        setRetainInstance(true);

        return dialog;
    }

    private void transferDataToWindow()
    {
        // Otherwise setting text on etGenre and selecting the spinner below would fire
        // afterTextChanged and onItemSelected.
        mBlockTextChange = true;

        Metadata metadata = mSoundFile.getMetadata();

        // In-memory metadata takes priority; tags are read from the original file, with a reader
        // chosen by its extension, only when the SoundFile has none.
        if (metadata != null)
        {
            String value;
            // artist
            value = metadata.getArtist();
            if (value != null)
                etArtist.setText(value);
            // title
            value = metadata.getTitle();
            if (value != null)
                etTitle.setText(value);
            // album
            value = metadata.getAlbum();
            if (value != null)
                etAlbum.setText(value);
            // track
            int intValue = metadata.getTrack();
            if (intValue != Metadata.NULL_INT)
                etTrack.setText(Integer.toString(intValue));
            // year
            intValue = metadata.getYear();
            if (intValue != Metadata.NULL_INT)
                etYear.setText(Integer.toString(intValue));
            // genre
            value = metadata.getGenre();
            if (value != null)
            {
                etGenre.setText(value);

                // check if genre in list, insert it at runtime if not in list
                if (!mGenreSpinnerItems.contains(value))
                    mGenreSpinnerItems.add(value);

                Helper.SelectSpinnerItemByValue(spGenre, value);
            }
            // comment
            value = metadata.getComment();
            if (value != null)
                etComment.setText(value);
            // album art
            mAlbumArt = metadata.getAlbumArt();
        }
        else
        {
            // A null reader (a file name with no extension) or a null result (the file could not
            // be opened) leaves every field empty.
            IMetadataNative metaReader = MetadataFactory.createMetadataReaderFromFile(mSoundFile.getOriginalFile().getName());

            if (metaReader != null)
            {
                metadata = metaReader.getMetadata(mSoundFile.getOriginalFile());

                if (metadata != null)
                {
                    String value;
                    // artist
                    value = metadata.getArtist();
                    if (value != null)
                        etArtist.setText(value);
                    // title
                    value = metadata.getTitle();
                    if (value != null)
                        etTitle.setText(value);
                    // album
                    value = metadata.getAlbum();
                    if (value != null)
                        etAlbum.setText(value);
                    // track
                    int intValue = metadata.getTrack();
                    if (intValue != Metadata.NULL_INT)
                        etTrack.setText(Integer.toString(intValue));
                    // year
                    intValue = metadata.getYear();
                    if (intValue != Metadata.NULL_INT)
                        etYear.setText(Integer.toString(intValue));
                    // genre
                    value = metadata.getGenre();
                    if (value != null)
                    {
                        etGenre.setText(value);

                        // check if genre in list, insert it at runtime if not in list
                        if (!mGenreSpinnerItems.contains(value))
                            mGenreSpinnerItems.add(value);

                        Helper.SelectSpinnerItemByValue(spGenre, value);
                    }
                    // comment
                    value = metadata.getComment();
                    if (value != null)
                        etComment.setText(value);
                    // album art
                    mAlbumArt = metadata.getAlbumArt();
                }
            }
        }

        // Cleared only after all fields are set; from here on, user edits keep the text box and
        // the spinner in step.
        mBlockTextChange = false;
    }

    /**
     * Reads each field back as typed; an empty text box gives an empty string rather than null, so
     * the tag writers here pass it on instead of skipping it.
     */
    private Metadata transferDataFromWindow()
    {
        String artist = etArtist.getText().toString();
        String title = etTitle.getText().toString();
        String album = etAlbum.getText().toString();
        String comment = etComment.getText().toString();
        String genre = etGenre.getText().toString();

        // An empty or non-numeric track such as "7a" leaves 0, which equals NULL_INT, so the
        // writers skip the track.
        int track = 0;
        try
        {
            track = Integer.parseInt(etTrack.getText().toString());
        }
        catch (NumberFormatException ex)
        {
        }

        int year = 0;
        try
        {
            year = Integer.parseInt(etYear.getText().toString());
        }
        catch (Exception ex)
        {
        }

        // Bitrate cannot be edited here, and this constructor sets it to 0.
        return new Metadata(artist, title, album, comment, genre, track, year, mAlbumArt);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case AlertDialog.BUTTON_POSITIVE:
            {
                // Called before setMetadata; the negative button falls through the switch and
                // changes nothing.
                mSoundFile.addUndoMetadata(getResources().getString(R.string.metadata_operation));
                mSoundFile.setMetadata(transferDataFromWindow());
                break;
            }
        }
    }

    // keep the retained dialog from being dismissed when its view is destroyed
    @Override
    public void onDestroyView()
    {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Copies the chosen entry into the genre box, which is the field that gets saved; that
        // text change reaches afterTextChanged, which selects the same entry.
        if (!mBlockTextChange)
            etGenre.setText(spGenre.getSelectedItem().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (!mBlockTextChange)
        {
            String genre = etGenre.getText().toString();
            Helper.SelectSpinnerItemByValue(spGenre, genre);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }
}
