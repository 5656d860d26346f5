/*
 * getFactory's create returns a new fragment each time. The checks accept any rate and channel
 * count, and execute passes the range and the listener to a WavEncodeTask and starts it.
 */
package com.ixvovio.export.wav;

import android.app.Activity;

import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;

import java.io.File;

/**
 * WAV export: no options, the source's rate, channels and bit depth are kept. Save As falls back
 * to it for formats that can't be written.
 */
public class WavExportFragment extends ExportFragment {

    public static IExportFactory getFactory() {
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity activity) {
                return new WavExportFragment();
            }

            @Override
            public String[] getSupportedExtensions() {
                // Must match the fragment's own list, so ExportFactory's lookup and the fragment
                // agree on "wav".
                return new String[] {"wav"};
            }
        };
    }

    @Override
    public String[] getSupportedExtensions() {
        return new String[] {"wav"};
    }

    @Override
    public int[] getValidSampleRates() {
        return SampleRate.validSampleRates;
    }

    @Override
    public boolean checkChannels(int channels) {
        return true;
    }

    @Override
    public boolean checkSampleRate(int sampleRate) {
        return true;
    }

    @Override
    public int getMaxChannels() {
        // No channel limit.
        return Integer.MAX_VALUE;
    }

    /**
     * There are no options, so nothing is stored.
     */
    @Override
    public void saveDataFromWindow(Activity activity) {
    }

    @Override
    public void execute(Activity activity, SoundFile soundFile, File outFile,
                        int startFrame, int endFrame, boolean saveSelectionOnly) {
        WavEncodeTask task = new WavEncodeTask(activity, soundFile, outFile, startFrame, endFrame, saveSelectionOnly);
        // The task gets the listener set on this fragment, which is null if setSaveEndedListener
        // never ran.
        task.setSaveEndedListener(saveEndedListener);
        task.execute();
    }
}
