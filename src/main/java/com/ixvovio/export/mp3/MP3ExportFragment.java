/*
 * Provides the MP3 export options screen and starts MP3EncodeTask with the chosen settings.
 * Settings flow from default SharedPreferences into fragment arguments in newInstance, then into
 * fields in onCreate, where saved state takes precedence. From there they go onto three spinners
 * in transferDataToWindow, and back into the fields and preferences in saveDataFromWindow. execute
 * passes the current field values, so saveDataFromWindow must have run for the task to see changes
 * made on screen. The mode spinner decides which of three rate lists the quality spinner shows and
 * whether the variable-speed row is visible, so mode is applied before the quality position.
 */
package com.ixvovio.export.mp3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;

import com.ixvovio.R;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MP3ExportFragment extends ExportFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Sample rates accepted for MP3 export; checkSampleRate and getValidSampleRates both read this
     * array.
     */
    public static int[] validSampleRates = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    private Spinner spMp3Mode;
    private Spinner spMp3Quality;
    private Spinner spMp3VarSpeed;
    private TableRow trMp3VarSpeed;
    /**
     * Position in the mode spinner; 0 and 1 select the set-rate and variable-rate quality lists,
     * and any other value selects the fixed-bitrate list.
     */
    private int mMode;
    private int mQuality;
    private int mRoutine;
    /**
     * Fixed bitrate in kbps, derived from the quality index only for modes 2 and 3; newInstance
     * leaves it 0 for other modes.
     */
    private int mBitrate;

    /**
     * Quality lists that onModeChanged swaps into spMp3Quality; they are built once in
     * onCreateView, so switching modes does not rebuild them.
     */
    private ArrayAdapter setRatesAdapter;
    private ArrayAdapter varRatesAdapter;
    private ArrayAdapter fixRatesAdapter;
    /**
     * Fixed bitrates in kbps as strings; in modes 2 and 3 the quality index reads this array
     * directly, and the labels built in onCreateView keep the same order.
     */
    private static final String[] fixRates = new String[]{ "8", "16", "24", "32", "40", "48", "56",
                                                    "64", "80", "96", "112", "128", "144",
                                                    "160", "192", "224", "256", "320"};

    /**
     * Returns a factory that builds the fragment from saved preferences and reports the mp3
     * extension, so callers can ask for extensions without creating a fragment.
     */
    public static IExportFactory getFactory() {
        return new IExportFactory() {
            @Override
            public ExportFragment create(Activity hostActivity) {
                return MP3ExportFragment.newInstance(hostActivity);
            }

            @Override
            public String[] getSupportedExtensions(){
                return new String[] {"mp3"};
            }
        };
    }

    public String[] getSupportedExtensions(){
        return new String[] {"mp3"};
    }

    /**
     * Linear search of validSampleRates: 44100 returns true, while 96000 finds no match and
     * returns false.
     */
    public boolean checkSampleRate(int sampleRate) {
        for (int i = 0; i < validSampleRates.length; i++) {
            if (sampleRate == validSampleRates[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only mono and stereo pass, matching getMaxChannels.
     */
    public boolean checkChannels(int channelCount){
        return channelCount == 1 || channelCount == 2;
    }

    @Override
    public int[] getValidSampleRates() {
       return validSampleRates;
    }

    @Override
    public int getMaxChannels(){
        return 2;
    }

    public static MP3ExportFragment newInstance(Activity activity){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Each stored index defaults to 0 when nothing has been saved, which gives mode 0 with the
        // first quality and routine entries.
        int mode = prefs.getInt("ExportMP3Mode", 0);
        int quality = prefs.getInt("ExportMP3Quality", 0);
        int varspeed = prefs.getInt("ExportMP3VarSpeed", 0);
        int bitrate = 0;

        // modes 2 and 3 use a fixed bitrate taken from the quality index
        if (mode == 2 || mode == 3)
            bitrate = Integer.parseInt(fixRates[quality]);

        MP3ExportFragment fragment = new MP3ExportFragment();
        // Settings travel in the arguments bundle so they are still there if the framework
        // recreates the fragment; onCreate reads them back under the same keys.
        Bundle args = new Bundle();
        args.putInt("mMode", mode);
        args.putInt("mQuality", quality);
        args.putInt("mRoutine", varspeed);
        args.putInt("mBitrate", bitrate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Keys match the argument keys so onCreate can read either source the same way.
        bundle.putInt("mMode", mMode);
        bundle.putInt("mQuality", mQuality);
        bundle.putInt("mRoutine", mRoutine);
        bundle.putInt("mBitrate", mBitrate);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Saved state wins over arguments; with neither, all four fields stay 0.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("mMode");
            mQuality = savedInstanceState.getInt("mQuality");
            mRoutine = savedInstanceState.getInt("mRoutine");
            mBitrate = savedInstanceState.getInt("mBitrate");
        } else if(getArguments() != null) {
            mMode = getArguments().getInt("mMode");
            mQuality = getArguments().getInt("mQuality");
            mRoutine = getArguments().getInt("mRoutine");
            mBitrate = getArguments().getInt("mBitrate");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.mp3_export_fragment, null);
        spMp3Mode = (Spinner) v.findViewById(R.id.spExportMP3_Mode);
        spMp3Quality = (Spinner) v.findViewById(R.id.spExportMP3_Quality);
        spMp3VarSpeed = (Spinner) v.findViewById(R.id.spExportMP3_VarSpeed);
        trMp3VarSpeed = (TableRow) v.findViewById(R.id.trExportMP3_VarSpeedRow);
        // Each string array is copied into an ArrayList before it is wrapped in an adapter. The
        // mode and variable-speed adapters are attached at once, while the three quality adapters
        // are kept for onModeChanged.
        String[] values = getResources().getStringArray(R.array.exportmp3_mode_array);
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMp3Mode.setAdapter(adapter);
        spMp3Mode.setOnItemSelectedListener(this);
        values = getResources().getStringArray(R.array.exportmp3_varspeed_array);
        list = new ArrayList<String>();
        Collections.addAll(list, values);
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMp3VarSpeed.setAdapter(adapter);
        values = getResources().getStringArray(R.array.exportmp3_setrates_array);
        list = new ArrayList<String>();
        Collections.addAll(list, values);
        setRatesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        setRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        values = getResources().getStringArray(R.array.exportmp3_varrates_array);
        list = new ArrayList<String>();
        Collections.addAll(list, values);
        varRatesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        varRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        list = new ArrayList<String>();
        // Fixed-rate labels append the localized unit to each entry, for example "128" plus the
        // unit string, so positions still line up with fixRates.
        String unit = getResources().getString(R.string.unit_kbps);
        for (String s : fixRates) {
            list.add(s + unit);
        }

        fixRatesAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        fixRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The set-rate list is the starting adapter; transferDataToWindow replaces it at once if
        // the stored mode is not 0.
        spMp3Quality.setAdapter(setRatesAdapter);

        // Runs only after every view and adapter exists, since onModeChanged swaps adapters and
        // toggles the speed row.
        transferDataToWindow();

        return v;
    }

    @Override
    public void saveDataFromWindow(Activity context) {
        // These spinners use ArrayAdapter, whose item id is the position, so the casts store
        // positions in the same form transferDataToWindow restores.
        this.mMode = (int) spMp3Mode.getSelectedItemId();
        this.mQuality = (int) spMp3Quality.getSelectedItemId();
        this.mRoutine = (int) spMp3VarSpeed.getSelectedItemId();
        // For example, mode 2 with quality position 11 gives fixRates[11], a bitrate of 128; other
        // modes leave mBitrate as it was.
        if (mMode == 2 || mMode == 3)
            mBitrate = Integer.parseInt(fixRates[mQuality]);

        // Only the three indexes are saved, and newInstance recomputes the bitrate from them;
        // apply writes asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ExportMP3Mode", mMode);
        editor.putInt("ExportMP3Quality", mQuality);
        editor.putInt("ExportMP3VarSpeed", mRoutine);
        editor.apply();
    }

    private void transferDataToWindow() {
        Log.i("mp3", " mMode = " + mMode + " mQuality = " + mQuality + " mRoutine = " + mRoutine);
        // Mode is set first and onModeChanged is called directly, so the quality spinner has the
        // right list before its position is set; passing false skips the selection animation.
        spMp3Mode.setSelection(mMode, false);
        onModeChanged();
        spMp3Quality.setSelection(mQuality, false);
        spMp3VarSpeed.setSelection(mRoutine, false);
    }

    @Override
    public void execute(Activity context, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean convertMono) {
        // Settings are read from the fields when the task is built, so later changes on screen do
        // not reach a task that is already running.
        MP3EncodeTask task = new MP3EncodeTask(context, soundFile, outFile, mMode, mQuality, mRoutine, mBitrate, startFrame, endFrame, convertMono);
        task.setSaveEndedListener(saveEndedListener);
        task.execute();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Registered only on the mode spinner. Comparing with mMode ignores callbacks that report
        // a mode already applied, so the quality adapter is not swapped again and its position is
        // kept.
        int newMode = spMp3Mode.getSelectedItemPosition();
        if (mMode != newMode) {
            mMode = newMode;
            onModeChanged();
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Maps mode to a quality list: 0 uses set rates and 1 uses variable rates. Any other value,
     * including 2, 3 or one out of range, uses the fixed bitrates and hides the variable-speed
     * row, because those modes take their bitrate from fixRates.
     */
    private void onModeChanged() {
        switch(mMode) {
            case 0:
                spMp3Quality.setAdapter(setRatesAdapter);
                trMp3VarSpeed.setVisibility(View.VISIBLE);
                break;
            case 1:
                spMp3Quality.setAdapter(varRatesAdapter);
                trMp3VarSpeed.setVisibility(View.VISIBLE);

                break;
            default:
                Log.i("mp3", "set fix adapter");
                spMp3Quality.setAdapter(fixRatesAdapter);
                trMp3VarSpeed.setVisibility(View.GONE);
                break;
        }
    }

}
