package com.ixvovio.export;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.List;

/**
 * Options page of one output format, shown in the Save As dialog; execute encodes with the
 * options it holds and reports the end to the listener.
 */
public abstract class ExportFragment extends Fragment {
    protected SaveEndedListener saveEndedListener;

    /**
     * The formats read their stored options from the arguments in onCreate, which runs only when
     * the page is shown; Save and Ringtone execute the fragment without showing it, so the
     * options are read as soon as the arguments are set.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        onCreate(null);
    }

    public void setSaveEndedListener(SaveEndedListener listener) {
        saveEndedListener = listener;
    }

    public abstract String[] getSupportedExtensions();

    public abstract int[] getValidSampleRates();

    public abstract boolean checkChannels(int channels);

    public abstract boolean checkSampleRate(int sampleRate);

    public abstract int getMaxChannels();

    /**
     * Reads the options from the page and stores them for the next save.
     */
    public abstract void saveDataFromWindow(Activity activity);

    public abstract void execute(Activity activity, SoundFile soundFile, File outFile,
                                 int startFrame, int endFrame, boolean saveSelectionOnly);

    protected static int[] convertIntegers(List<Integer> integers) {
        return SampleRate.convertIntegers(integers);
    }
}
