/*
 * Hosts the app's preference screen under a toolbar and offers static getters and setters over the
 * default SharedPreferences for metadata display, metadata caching, loop mode and shuffle.
 * onCreate moves the preference list into a layout that has a toolbar, loads the preference XML,
 * then links the "save folder on exit" checkbox to the "set current folder as home" item. That
 * item is enabled only while the checkbox is unchecked, and its summary shows the stored home
 * folder. Clicking the item writes the current folder captured from App.curDir under the homeDir
 * key.
 */
package com.ixvovio.openfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.R;
import com.ixvovio.player.AudioWrapper;

public class SettingsActivity extends PreferenceActivity
{
    private Preference prSaveCurrent;
    private CheckBoxPreference cbSaveDirOnExit;
    private SharedPreferences preferences;
    private static final String SAVE_ON_EXIT = "saveDirOnExit";
    private static final String SAVE_CURRENT = "setCurDirAsHomeDir";
    /**
     * Snapshot of App.curDir taken once in onCreate, so later changes to App.curDir are not seen
     * by this screen.
     */
    private String mCurDir;
    /**
     * In-memory copy of the stored homeDir value, kept in step with it so the summary can be
     * rebuilt without rereading preferences.
     */
    private String mHomeDir;
    private static final String HOME_DIR = "homeDir";

    private static final String USE_METADATA_IN_NAME = "use_metadata_in_name";
    private static final String CACHE_METADATA = "cache_metadata";

    private static final String PLAY_LOOP_ENABLED = "play_loop_enabled";
    private static final String PLAY_SHUFFLE_ENABLED = "play_shuffle_enabled";

    /**
     * The deprecated PreferenceActivity calls addPreferencesFromResource and findPreference are
     * used below.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

       // The content frame's first child is the list view PreferenceActivity has already created.
       ViewGroup mRoot = (ViewGroup) findViewById(android.R.id.content);
       View mContent = mRoot.getChildAt(0);
       LinearLayout toolbarContainer = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);

       // The list must be detached from its current parent before it can be added to the toolbar
       // container, or addView throws an IllegalStateException.
       mRoot.removeAllViews();
       toolbarContainer.addView(mContent);
       mRoot.addView(toolbarContainer);

       Toolbar toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
       toolbar.setTitle(getString(R.string.open_preferences_title));
       toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
       // The toolbar's back arrow closes the screen.
       toolbar.setNavigationOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
                finish();
           }
       });

        // This must run before any findPreference call, which would otherwise return null.
        addPreferencesFromResource(R.xml.openfile_preferences);

        mCurDir = App.curDir;
        cbSaveDirOnExit = (CheckBoxPreference) findPreference(SAVE_ON_EXIT);
        prSaveCurrent = (Preference) findPreference(SAVE_CURRENT);
        // The initial enabled state matches the checkbox, and setHomeDirToSummary later depends on
        // that state.
        prSaveCurrent.setEnabled(!cbSaveDirOnExit.isChecked());

        cbSaveDirOnExit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // For a CheckBoxPreference the checked state has already toggled when this
                // listener runs, so isChecked is the new value; returning false leaves the click
                // unconsumed.
                prSaveCurrent.setEnabled(!cbSaveDirOnExit.isChecked());
                setHomeDirToSummary();
                return false;
            }
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to "/" when no home folder has been stored yet.
        mHomeDir = preferences.getString(HOME_DIR, "/");

        // This has to come after mHomeDir is loaded, or the summary would show null.
        setHomeDirToSummary();

        prSaveCurrent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty current folder is ignored, so the stored home folder is left unchanged.
                if (!mCurDir.isEmpty()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(HOME_DIR, mCurDir);
                    // apply writes asynchronously; the in-memory mHomeDir is updated right away so
                    // the summary is correct at once.
                    editor.apply();

                    mHomeDir = mCurDir;

                    Log.i("Open Pref", "onPreferenceClick: save dir = " + mHomeDir);
                    setHomeDirToSummary();
                }
                return true;
            }
        });
    }

    /**
     * While the item is enabled, the summary is the description text with the home folder on a
     * second line; when the item is disabled, the summary is cleared.
     */
    private void setHomeDirToSummary()
    {
        if (prSaveCurrent.isEnabled()) {
            prSaveCurrent.setSummary(getString(R.string.pref_set_cur_folder_desc) + "\n" + mHomeDir);
        } else {
            prSaveCurrent.setSummary("");
        }
    }

    public static boolean isUseMetadataInName(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the key is unset.
        return preferences.getBoolean(USE_METADATA_IN_NAME, false);
    }

    public static boolean isCacheMetadata(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the metadata-name flag, this one defaults to true.
        return preferences.getBoolean(CACHE_METADATA, true);
    }

    public static void setPlayLoop(Context context, AudioWrapper.Loop loop)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The loop mode is stored as its int value and converted back by getPlayLoop.
        editor.putInt(PLAY_LOOP_ENABLED, loop.getValue());
        editor.apply();
    }

    public static AudioWrapper.Loop getPlayLoop(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Int 0 is used when the key is unset, and AudioWrapper.Loop.getLoop maps it to a mode.
        return AudioWrapper.Loop.getLoop(preferences.getInt(PLAY_LOOP_ENABLED, 0));
    }

    public static void setPlayShuffleEnabled(Context context, boolean enabled)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(PLAY_SHUFFLE_ENABLED, enabled);
        editor.apply();
    }

    public static boolean isPlayShuffleEnabled(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Shuffle defaults to enabled when it has never been set.
        return preferences.getBoolean(PLAY_SHUFFLE_ENABLED, true);
    }
}
