/*
 * Provides the Ogg Vorbis export screen, where one seekbar labelled 0 to 10 sets the quality. The
 * quality is carried from default SharedPreferences through fragment arguments or saved state into
 * mQuality, and back to preferences when saved. execute then hands it to VorbisEncodeTask. Sample
 * rates from 8000 to 192000 Hz and up to 254 channels are accepted.
 */
package com.ixvovio.export.vorbis;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovio.R;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.SeekbarWithIntervals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VorbisExportFragment extends ExportFragment {

    private SeekbarWithIntervals sbVorbisLevel;
    private int mQuality;

    /**
     * Returns a factory that builds the fragment from saved preferences and reports the ogg
     * extension, so callers can ask for extensions without creating a fragment.
     */
    public static IExportFactory getFactory(){
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity activity) {
                return VorbisExportFragment.newInstance(activity);
            }

            @Override
            public String[] getSupportedExtensions() {
                return new String[] {"ogg"};
            }
        };
    }

    public String[] getSupportedExtensions(){
        return new String[] {"ogg"};
    }

    /**
     * Filters the shared SampleRate list to the 8000 to 192000 range, the same bounds
     * checkSampleRate tests, and convertIntegers turns the kept values into the returned array.
     */
    public int[] getValidSampleRates(){
        ArrayList<Integer> sampleRates = new ArrayList<>();
        for (int i = 0; i < SampleRate.validSampleRates.length; i++) {
            int currentSampleRate = SampleRate.validSampleRates[i];
            if(8000 <= currentSampleRate && currentSampleRate <= 192000)
                sampleRates.add(currentSampleRate);
        }

        return convertIntegers(sampleRates);
    }

    @Override
    public int getMaxChannels(){
        return 254;
    }

    public boolean checkSampleRate(int sampleRate) {
        return 8000 <= sampleRate && sampleRate <= 192000;
    }

    /**
     * Accepts any count below 255, so 254 is the largest, matching getMaxChannels.
     */
    public boolean checkChannels(int channelCount){
        return channelCount < 255;
    }

    public static VorbisExportFragment newInstance(Activity activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Quality defaults to 5, the middle of the 0 to 10 labels, when nothing has been saved.
        int quality = prefs.getInt("ExportVorbisQuality", 5);
        VorbisExportFragment fragment = new VorbisExportFragment();
        Bundle args = new Bundle();
        args.putInt("mQuality", quality);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("mQuality", mQuality);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Saved state wins over arguments; with neither, quality stays 0.
        if (savedInstanceState != null) {
            mQuality = savedInstanceState.getInt("mQuality");
        } else if(getArguments() != null) {
            mQuality = getArguments().getInt("mQuality");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.vorbis_export_fragment, null);
        sbVorbisLevel = (SeekbarWithIntervals) v.findViewById(R.id.sbExportVorbis_Quality);

        // The labels are set on the seekbar before transferDataToWindow applies the stored
        // progress.
        List<String> intervals = getIntervals();

        sbVorbisLevel.setIntervals(intervals);

        transferDataToWindow();
        return v;
    }

    private List<String> getIntervals() {
        List<String> intervals = new ArrayList<>();
        // Eleven labels, 0 through 10, one for each quality step.
        for(int i = 0; i < 11; ++i){
            intervals.add(Integer.toString(i));
        }
        return intervals;
    }

    @Override
    public void saveDataFromWindow(Activity activity) {
        // Seekbar progress is taken directly as the quality value and saved under the key
        // newInstance reads.
        mQuality = sbVorbisLevel.getProgress();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ExportVorbisQuality", mQuality);
        editor.apply();
    }

    public void transferDataToWindow() {
        sbVorbisLevel.setProgress(mQuality);
    }


    @Override
    public void execute(Activity context, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean convertMono) {
        // Quality is read from the field when the task is built, so later changes on screen do not
        // reach a task that is already running.
        VorbisEncodeTask task = new VorbisEncodeTask(context, soundFile, outFile, mQuality, startFrame, endFrame, convertMono);
        task.setSaveEndedListener(saveEndedListener);
        task.execute();
    }

}
