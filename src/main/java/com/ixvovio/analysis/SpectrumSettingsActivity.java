/*
 * Preference screen for spectrum analysis settings, plus static getters that read them with
 * fallbacks. onCreate moves the framework's preference list under a toolbar, loads the XML
 * preferences, and offers only FFT window sizes that fit in App.curFileFrames. While the activity
 * is resumed, changes refresh the list summaries, and an edited range text is parsed into a float
 * and written back in a canonical form. getSpecFloorDb reads that range as a decibel floor for
 * callers outside the activity.
 */
package com.ixvovio.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.R;

import java.util.ArrayList;
import java.util.List;

public class SpectrumSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String SPECTRUM_ANALYSIS_WINDOW_SIZE = "SpectrumAnalysis_WindowSize";
    public static final String SPECTRUM_ANALYSIS_WINDOW_FUNCTION = "SpectrumAnalysis_WindowFunction";
    public static final String SPECTRUM_ANALYSIS_DRAW_GRID = "SpectrumAnalysis_DrawGrid";
    public static final String SPECTRUM_ANALYSIS_SHOW_SETTINGS_IN_MENU = "SpectrumAnalysis_ShowSettingsInMenu";
    public static final String SPECTRUM_ANALYSIS_RANGE = "SpectrumAnalysis_Range";

    // Prevents recursion while the range text is rewritten from the change listener
    private boolean mBlockChanges = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only while the activity is resumed; during that time it also
        // rewrites edited range text into normalised form.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings ("deprecation")
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate (savedInstanceState);

        // Wrap the preference content in a layout that carries a toolbar
        ViewGroup root = (ViewGroup) findViewById (android.R.id.content);
        // The layout that super.onCreate placed in the content frame is moved under the toolbar
        // rather than recreated.
        View content = root.getChildAt(0);

        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

        // Detaching first is required, because adding a view that still has a parent throws
        // IllegalStateException.
        root.removeAllViews();
        toolbarContainer.addView(content);
        root.addView(toolbarContainer);

        Toolbar toolbar = (Toolbar) toolbarContainer.findViewById (R.id.toolbar);
        toolbar.setTitle (getString(R.string.spectrum_preferences_title));
        toolbar.setNavigationIcon (R.drawable.baseline_arrow_back_white_24);
        // The toolbar arrow closes the screen by finishing the activity.
        toolbar.setNavigationOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });

        // Must run before the findPreference lookups below, which return null until the
        // preferences exist.
        addPreferencesFromResource (R.xml.spectrum_preferences);

        ListPreference mWindowFunctionPreference = (ListPreference) findPreference(SPECTRUM_ANALYSIS_WINDOW_FUNCTION);
        mWindowFunctionPreference.setSummary (mWindowFunctionPreference.getEntry());

        ListPreference mWindowsSizesPreference = (ListPreference) findPreference(SPECTRUM_ANALYSIS_WINDOW_SIZE);

        int maxWindowSize = 0;
        List<String> avWindowSizes = new ArrayList<>();
        int curFileFrameCount = App.curFileFrames;
        // Keeps every size that does not exceed the frame count; with 10000 frames this gives 128
        // through 8192, so maxWindowSize ends at 8192.
        for (int windowSize : FFT.getWindowSizes()) {
            if (curFileFrameCount >= windowSize) {
                avWindowSizes.add(Integer.toString(windowSize));
                if (windowSize > maxWindowSize) {
                    maxWindowSize = windowSize;
                }
            }
        }

        // Each size string is both the stored value and its visible label.
        CharSequence[] mValues = avWindowSizes.toArray (new CharSequence[avWindowSizes.size()]);
        mWindowsSizesPreference.setEntryValues (mValues);
        mWindowsSizesPreference.setEntries (mValues);

        // Clamps a stored size above the largest offered so the selection matches an entry; with
        // no entries the stored size is kept.
        if (maxWindowSize > 0 && SpectrumSettingsActivity.getWindowsSize (getApplicationContext()) > maxWindowSize){
            mWindowsSizesPreference.setValue (Integer.toString (maxWindowSize));
        }
        // Example: with 10000 frames a stored 16384 was reset to 8192 just above, so getEntry
        // finds a match for the summary.
        mWindowsSizesPreference.setSummary (mWindowsSizesPreference.getEntry());

        EditTextPreference mShowRangePreferences = (EditTextPreference) findPreference (SPECTRUM_ANALYSIS_RANGE);
        // Shows the raw stored range text, as it was before the change listener normalises any new
        // edit.
        mShowRangePreferences.setSummary (mShowRangePreferences.getText());

   }

    /**
     * Reads the size as decimal text; a missing key or an unparsable value gives 1024.
     */
    public static int getWindowsSize (Context context) {
        int windowSize;

        try {
            windowSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(SPECTRUM_ANALYSIS_WINDOW_SIZE, "1024"));
        } catch (Exception ignored) {
            windowSize = 1024;
        }

        return windowSize;
    }

    /**
     * A missing key or an unparsable value gives window function index 5.
     */
    public static int getWindowFuncNum (Context context) {
        int windowFunctionNumber;

        try {
            windowFunctionNumber = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(SPECTRUM_ANALYSIS_WINDOW_FUNCTION, "5"));
        } catch (Exception ignored) {
            windowFunctionNumber = 5;
        }

        return windowFunctionNumber;
    }

    /**
     * The grid defaults to off and settings-in-menu defaults to on when the keys were never
     * written.
     */
    public static boolean getDrawGrid (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean (
                SPECTRUM_ANALYSIS_DRAW_GRID, false);
    }

    public static boolean getShowSettingsInMenu (Context context){
        return PreferenceManager.getDefaultSharedPreferences (context)
                .getBoolean (SPECTRUM_ANALYSIS_SHOW_SETTINGS_IN_MENU, true);
    }

    /**
     * Decimal commas are turned into points before parsing, so "-90,5" gives -90.5. The default
     * string "-120.0f" parses because Float.parseFloat accepts a trailing f suffix, and any
     * failure also gives -120.
     */
    public static float getSpecFloorDb (Context context) {
        float specFloorDb;

        try {
            String var = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(SPECTRUM_ANALYSIS_RANGE, "-120.0f");
            var = var.replace(",", ".");
            specFloorDb = Float.parseFloat (var);
        } catch (Exception ignored) {
            specFloorDb = -120.0f;
        }

        return specFloorDb;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The list keys refresh their summaries from getEntry; the range key is also parsed and
        // rewritten, but only while mBlockChanges is clear.
        if (key.equals (SPECTRUM_ANALYSIS_WINDOW_FUNCTION)) {
            ListPreference mWindowFunctionPreference = (ListPreference) findPreference (SPECTRUM_ANALYSIS_WINDOW_FUNCTION);
            mWindowFunctionPreference.setSummary(mWindowFunctionPreference.getEntry());
        } else if (key.equals (SPECTRUM_ANALYSIS_WINDOW_SIZE)) {
            ListPreference mWindowsSizesPreference = (ListPreference) findPreference (SPECTRUM_ANALYSIS_WINDOW_SIZE);
            mWindowsSizesPreference.setSummary (mWindowsSizesPreference.getEntry());
        } else if (key.equals (SPECTRUM_ANALYSIS_RANGE) && !mBlockChanges) {
            EditTextPreference mShowRangePreferences = (EditTextPreference) findPreference (SPECTRUM_ANALYSIS_RANGE);
            float floorDb;
            try {
                // Null text throws inside the try and falls back just like unparsable text does.
                // For example, "-80,5" becomes -80.5 and "abc" becomes -120.0.
                floorDb = Float.parseFloat (mShowRangePreferences.getText().toString().replace(",", "."));
            } catch (Exception e) {
                floorDb = -120.0f;
            }
            mBlockChanges = true;
            // Stores the canonical Float.toString form, so "-80" is saved as "-80.0" and a later
            // parse reads the same value.
            mShowRangePreferences.setText (Float.toString (floorDb));
            mBlockChanges = false;
            // The summary shows the normalised text that was just stored.
            mShowRangePreferences.setSummary (mShowRangePreferences.getText());
        }
    }
}
