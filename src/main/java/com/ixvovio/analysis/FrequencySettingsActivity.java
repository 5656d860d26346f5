/*
 * Preference screen for frequency analysis settings, plus static getters that other code uses to
 * read them with fallbacks. onCreate moves the framework's preference list under a toolbar, loads
 * the XML preferences, and limits the window-size list to FFT sizes that fit in App.curFileFrames.
 * While the activity is resumed, it listens for preference changes and refreshes the list
 * summaries so they show the chosen labels. The getters read the default shared preferences, so
 * they work without this activity running.
 */
package com.ixvovio.analysis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

public class FrequencySettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String FREQUENCY_ANALYSIS_WINDOW_SIZE = "FrequencyAnalysis_WindowSize";
    public static final String FREQUENCY_ANALYSIS_WINDOW_FUNCTION = "FrequencyAnalysis_WindowFunction";
    public static final String FREQUENCY_ANALYSIS_DRAW_GRID = "FrequencyAnalysis_DrawGrid";
    public static final String FREQUENCY_ANALYSIS_LOG_AXIS = "FrequencyAnalysis_LogAxis";
    public static final String FREQUENCY_ANALYSIS_SHOW_SETTINGS_IN_MENU = "FrequencyAnalysis_ShowSettingsInMenu";

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between resume and pause; onCreate sets the initial
        // summaries itself.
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
        // Whatever super.onCreate placed in the content frame is moved, not copied, into the
        // toolbar layout.
        View content = root.getChildAt(0);

        LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

        // The content must be detached before it is added to the container, because adding a view
        // that still has a parent throws IllegalStateException.
        root.removeAllViews();
        toolbarContainer.addView(content);
        root.addView(toolbarContainer);

        Toolbar toolbar = (Toolbar) toolbarContainer.findViewById (R.id.toolbar);
        toolbar.setTitle (getString(R.string.frequencyanalysis_preferences_title));
        toolbar.setNavigationIcon (R.drawable.baseline_arrow_back_white_24);
        // The back arrow closes the screen by finishing this activity.
        toolbar.setNavigationOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });

        // Must run before the findPreference lookups below, which return null until the
        // preferences are inflated.
        addPreferencesFromResource (R.xml.frequency_preferences);

        ListPreference mWindowFunctionPreference = (ListPreference) findPreference
                (FREQUENCY_ANALYSIS_WINDOW_FUNCTION);
        // The summary shows the label of the stored choice; getEntry gives null when the stored
        // value matches no entry.
        mWindowFunctionPreference.setSummary (mWindowFunctionPreference.getEntry());

        // Begin Populate Window Sizes ListPreference.
        ListPreference mWindowSizesPreference = (ListPreference) findPreference
                (FREQUENCY_ANALYSIS_WINDOW_SIZE);

        int maxWindowSize = 0;
        List<String> avWindowSizes = new ArrayList<>();
        int curFileFrameCount = App.curFileFrames;
        // Offers each size that does not exceed the frame count. With 3000 frames the list is 128,
        // 256, 512, 1024 and 2048, and maxWindowSize ends at 2048; with fewer than 128 frames the
        // list is empty and the max stays 0.
        for (int windowSize : FFT.getWindowSizes()) {
            if (curFileFrameCount >= windowSize) {
                avWindowSizes.add (Integer.toString(windowSize));
                if (windowSize > maxWindowSize) {
                    maxWindowSize = windowSize;
                }
            }
        }

        // The same strings serve as stored values and as visible labels, so the stored value is
        // the size written as decimal text.
        CharSequence[] mValues = avWindowSizes.toArray (new CharSequence[avWindowSizes.size()]);
        mWindowSizesPreference.setEntryValues (mValues);
        mWindowSizesPreference.setEntries (mValues);

        // A stored size above the largest offered is clamped to it, so the selection is one of the
        // entries; with no entries the stored size is kept.
        if (maxWindowSize > 0 && FrequencySettingsActivity.getWindowsSize (getApplicationContext()) > maxWindowSize){
            mWindowSizesPreference.setValue (Integer.toString(maxWindowSize));
        }
        // Example: with 3000 frames a stored 4096 was reset to 2048 just above, so getEntry finds
        // a match and the summary reads 2048.
        mWindowSizesPreference.setSummary (mWindowSizesPreference.getEntry());
        // End Populate Window Sizes ListPreference.
    }

    /**
     * Parses the stored decimal string; a missing key gives 1024, and an unparsable value or any
     * exception while reading also gives 1024.
     */
    public static int getWindowsSize (Context context) {
        int windowSize;

        try {
            windowSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(FREQUENCY_ANALYSIS_WINDOW_SIZE, "1024"));
        } catch (Exception ignored) {
            windowSize = 1024;
        }
        return windowSize;
    }

    /**
     * Follows the same pattern for the window function index: a missing key or a parse failure
     * gives 5.
     */
    public static int getWindowFuncNum (Context context) {
        int windowFunctionNumber;

        try {
            windowFunctionNumber = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(FREQUENCY_ANALYSIS_WINDOW_FUNCTION, "5"));
        } catch (Exception ignored) {
            windowFunctionNumber = 5;
        }

        return windowFunctionNumber;
    }

    /**
     * Boolean getters that fall back when a key was never written: the grid defaults to off, and
     * settings-in-menu and log axis default to on.
     */
    public static boolean getDrawGrid (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean (
                FREQUENCY_ANALYSIS_DRAW_GRID, false);
    }

    public static boolean getShowSettingsInMenu (Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean (
                FREQUENCY_ANALYSIS_SHOW_SETTINGS_IN_MENU, true);
    }

    public static boolean getLogAxis (Context context) {
        return PreferenceManager.getDefaultSharedPreferences (context).getBoolean (
                FREQUENCY_ANALYSIS_LOG_AXIS, true);
    }

    @Override
    public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
        // Only the two list keys refresh a summary, each re-reading getEntry so the label matches
        // the new value; any other key is ignored.
        if (key.equals(FREQUENCY_ANALYSIS_WINDOW_FUNCTION)) {
            ListPreference mWindowFunctionPreference = (ListPreference) findPreference(FREQUENCY_ANALYSIS_WINDOW_FUNCTION);
            mWindowFunctionPreference.setSummary(mWindowFunctionPreference.getEntry());
          } else if (key.equals(FREQUENCY_ANALYSIS_WINDOW_SIZE)) {
            ListPreference mWindowSizesPreference = (ListPreference) findPreference (FREQUENCY_ANALYSIS_WINDOW_SIZE);
            mWindowSizesPreference.setSummary (mWindowSizesPreference.getEntry());
        }
    }
}
