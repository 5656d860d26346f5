/*
 * Shows and edits the recorder settings, and gives the rest of the app static getters that read
 * the same default SharedPreferences keys. onCreate puts the preference list under a toolbar,
 * loads the XML, shows each list's chosen entry as its summary, and swaps the raw save-path text
 * field for a folder picker. The picker starts OpenFileActivity, and onActivityResult accepts the
 * returned folder only if checkDirExist and then checkAccess pass. Between onResume and onPause a
 * change listener keeps summaries current and sends analytics events. Changing the record type
 * recreates the activity, so the MP3 entries are shown or hidden again.
 */
package com.ixvovio.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.Analytics;
import com.ixvovio.App;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.settings.CheckData;

import java.io.File;

public class SoundRecorderPreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private CheckBoxPreference cbSaveToCurDir;
	private EditTextPreference etSaveDir;
	private Preference mPrefDirSelect;
	String mCustomFolder;

	/**
	 * Stored as the string values of MODE, and getMode parses them to ints; MONO is the default
	 * when nothing is stored.
	 */
	public static final String STEREO = "12";
	public static final String MONO = "16";

	private static final String SAMPLE_RATE = "rec_sample_rate";
	private static final String MP3_SET_QUALITY = "rec_mp3_set_quality";
	private static final String MP3_SPEED = "rec_mp3_speed";
	private static final String SAVE_PATH = "rec_save_path";
	private static final String MODE = "rec_mode";
	private static final String RECORD_TYPE = "pref_key_record_type";
	private static final String SAVE_TO_CUR_DIR = "rec_save_to_current_dir";
	private static final String CUSTOM_FOLDER_SELECT = "custom_folder_select";
	/**
	 * Lets onActivityResult tell the folder picker's result apart from any other result.
	 */
	private static final int REQUEST_CODE_PICK_FOLDER = 343267;
	private static final String DEFAULT_REC_DIR = "Sound Recorder";
	private static final String GROUP_SETTINGS_GENERAL = "group_settings_general";

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.sendScreenName("Recorder Settings");

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// PreferenceActivity has already set its own content, so its first child is moved into the
		// inflated toolbar layout, which puts the toolbar above the list.
		ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
		View content = root.getChildAt(0);
		LinearLayout toolbarContainer = (LinearLayout) View.inflate(this,
				R.layout.activity_prefs, null);

		// The content view must be detached from root before toolbarContainer can take it, because
		// a view can have only one parent.
		root.removeAllViews();
		toolbarContainer.addView(content);
		root.addView(toolbarContainer);

		Toolbar toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.recorder_preferences_title));
		toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		addPreferencesFromResource(R.xml.recorder_preferences);

		// Each list's summary is set to its chosen entry label; onSharedPreferenceChanged updates
		// the label when the value changes later.
		ListPreference lp = (ListPreference) findPreference(SAMPLE_RATE);
		CharSequence summary = lp.getEntry();
		lp.setSummary(summary);

		lp = (ListPreference) findPreference(MODE);
		summary = lp.getEntry();
		lp.setSummary(summary);

		lp = (ListPreference) findPreference(RECORD_TYPE);
		summary = lp.getEntry();
		lp.setSummary(summary);

		EditTextPreference etp = (EditTextPreference) findPreference(SAVE_PATH);
		summary = etp.getText();
		etp.setSummary(summary);

		lp = (ListPreference) findPreference(MP3_SET_QUALITY);
		summary = lp.getEntry();
		lp.setSummary(summary);

		lp = (ListPreference) findPreference(MP3_SPEED);
		summary = lp.getEntry();
		lp.setSummary(summary);

		cbSaveToCurDir = (CheckBoxPreference) findPreference(SAVE_TO_CUR_DIR);

		etSaveDir = (EditTextPreference) findPreference(SAVE_PATH);
		// The default is a folder under external storage; a stored SAVE_PATH replaces it.
		mCustomFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + DEFAULT_REC_DIR;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		mCustomFolder = pref.getString(SAVE_PATH, mCustomFolder);
		// A stored value with no slash is taken as a folder name under external storage, so "Recs"
		// becomes "<external storage>/Recs".
		if (!mCustomFolder.contains("/"))
			mCustomFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + mCustomFolder;
		// Puts the normalised path into the hidden text preference, which still holds the save
		// path that onActivityResult and getSavePath use.
		etSaveDir.setText(mCustomFolder);

		PreferenceGroup pgGeneral = (PreferenceGroup) findPreference(GROUP_SETTINGS_GENERAL);
		// Only the picker entry stays visible; etSaveDir keeps the removed preference so it can
		// still be updated.
		pgGeneral.removePreference(etSaveDir);

		mPrefDirSelect = (Preference) findPreference(CUSTOM_FOLDER_SELECT);
		mPrefDirSelect.setSummary(mCustomFolder);
		// The custom folder only matters when saving to the current directory is off, so the
		// picker is disabled while the checkbox is checked.
		mPrefDirSelect.setEnabled(!cbSaveToCurDir.isChecked());

		mPrefDirSelect
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						String sBeginDirectory = mCustomFolder;
						// An empty folder makes the picker start at the root.
						if (sBeginDirectory.isEmpty())
							sBeginDirectory = "/";
						pickFolder(sBeginDirectory);
						// Returning false lets the default click handling run as well.
						return false;
					}
				});
		cbSaveToCurDir
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The checkbox has already toggled when this listener runs, so isChecked
						// gives the new state.
						mPrefDirSelect.setEnabled(!cbSaveToCurDir.isChecked());
						return false;
					}
				});

		final String PREF_KEY_RECORD_TYPE = "pref_key_record_type";
		final String PREF_KEY_MP3_SET_QUALITY = "rec_mp3_set_quality";
		final String PREF_KEY_MP3_SPEED = "rec_mp3_speed";

		// "0" is the record type that getIsWav counts as WAV.
		final String RECORD_TYPE_WAV = "0";

		lpRecType = (ListPreference) findPreference(PREF_KEY_RECORD_TYPE);
		lpMP3Quality = (ListPreference) findPreference(PREF_KEY_MP3_SET_QUALITY);
		lpMP3Speed = (ListPreference) findPreference(PREF_KEY_MP3_SPEED);

		// The MP3 entries may sit inside a nested group, so their direct parent is found by
		// search; they must be removed from that group, not from the screen.
		PreferenceGroup pgScreen = getParent(lpMP3Quality);

		// MP3 options are hidden when recording to WAV
		String sRecordType = lpRecType.getValue();
		// Checked only when the activity is created; changing the record type calls recreate in
		// onSharedPreferenceChanged so this runs again with the new value.
		if (sRecordType.equalsIgnoreCase(RECORD_TYPE_WAV)) {
			pgScreen.removePreference(lpMP3Quality);
			pgScreen.removePreference(lpMP3Speed);
		}

	}

	private ListPreference lpRecType;
	private ListPreference lpMP3Quality;
	private ListPreference lpMP3Speed;

	public void pickFolder(String sBeginDirectory) {

		Intent intent = new Intent(SoundRecorderPreferenceActivity.this,
				OpenFileActivity.class);
		intent.setData(Uri.parse("content://" + sBeginDirectory));
		intent.putExtra("picker", true);
		intent.putExtra("folderPicker", true);
		intent.putExtra("title", getResources().getString(
				R.string.saveas_select_folder));
		startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
	}

	/**
	 * Unset, the current-directory flag defaults to true, so App.curDir is returned. Otherwise the
	 * path is normalised the same way onCreate does it.
	 */
	public static String getSavePath(Context context) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean bSaveToCurDir = pref.getBoolean(SAVE_TO_CUR_DIR, true);
		String sPath = "";
		if (bSaveToCurDir) {
			sPath = App.curDir;
		} else {
			sPath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + DEFAULT_REC_DIR;
			sPath = pref.getString(SAVE_PATH, sPath);
			if (!sPath.contains("/"))
				sPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + sPath;
		}
		return sPath;

	}

	private PreferenceGroup getParent(Preference preference) {
		return getParent(getPreferenceScreen(), preference);
	}

	/**
	 * Depth-first search that compares by identity and returns the group holding prefs directly.
	 * It returns null if prefs is nowhere under root.
	 */
	private PreferenceGroup getParent(PreferenceGroup root, Preference prefs) {
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Preference preference = root.getPreference(i);
			if (preference == prefs)
				return root;
			if (PreferenceGroup.class.isInstance(preference)) {
				PreferenceGroup parent = getParent(
						((PreferenceGroup) preference), prefs);
				if (parent != null)
					return parent;
			}
		}
		return null;
	}

	public static int getSampleRate(Context context) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// List preferences store strings, so the value is parsed; the default "8000" gives 8000,
		// and a non-numeric value would make parseInt throw NumberFormatException.
		return Integer.parseInt(pref.getString(SAMPLE_RATE, "8000"));
	}

	public static int getMP3Quality(Context context) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int choice = Integer.parseInt(pref.getString(MP3_SET_QUALITY, "1"));
		return choice;
	}

	public static int getMP3Speed(Context context) {

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		int choice = Integer.parseInt(pref.getString(MP3_SPEED, "0"));
		return choice;
	}

	public static int getMP3Mode(Context context) {
		return 0;

	}

	public static int getMP3Bitrate(Context context) {
		return 0;
	}

	public static int getMode(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// With no stored mode, MONO "16" parses to 16.
		return Integer.parseInt(pref.getString(MODE, MONO));
	}

	public static String getModeString(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getString(MODE, MONO);
	}

	public static boolean getIsWav(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// An unset record type reads as "0", so WAV is the default.
		String curr = pref.getString(RECORD_TYPE, "0");
		return curr.equals("0");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys not listed here, such as the current-directory checkbox, need no summary update and
		// are ignored.
		switch (key) {
		case (SAMPLE_RATE):
			ListPreference lp = (ListPreference) findPreference(SAMPLE_RATE);
			String label = lp.getEntry().toString();
			lp.setSummary(label);
			Analytics.sendCategory("Recorder-Settings", "Sample Rate", label);
			break;

		case (MODE):
			Analytics.sendCategory("Recorder-Settings", "Mode");
			lp = (ListPreference) findPreference(MODE);
			label = lp.getEntry().toString();
			lp.setSummary(label);
			break;

		case (RECORD_TYPE):
			Analytics.sendCategory("Recorder-Settings", "Format");
			lp = (ListPreference) findPreference(RECORD_TYPE);
			label = lp.getEntry().toString();
			lp.setSummary(label);
			// Recreating re-runs onCreate, which removes the MP3 entries for WAV or loads them
			// again from the XML.
			recreate();
			break;

		case (SAVE_PATH):
			// onCreate took it off the screen, where findPreference no longer finds it
			EditTextPreference etp = etSaveDir;
			label = etp.getText();
			etp.setSummary(label);
			break;

		case (MP3_SET_QUALITY):
			lp = (ListPreference) findPreference(MP3_SET_QUALITY);
			lp.setSummary(lp.getEntry());
			break;

		case (MP3_SPEED):
			lp = (ListPreference) findPreference(MP3_SPEED);
			lp.setSummary(lp.getEntry());
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == REQUEST_CODE_PICK_FOLDER) {
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					String sFolderPath = intent.getDataString();
					if (sFolderPath != null) {
						if (sFolderPath.startsWith("content://"))
							sFolderPath = sFolderPath.substring("content://".length());

						// A folder that fails the checks leaves the previous folder in place, and
						// checkPath has already shown a warning.
						if (checkPath(this, sFolderPath, App.curDirSize)) {
							mCustomFolder = sFolderPath;
							etSaveDir.setText(mCustomFolder);
							mPrefDirSelect.setSummary(mCustomFolder);
						}

					}
				}
			}
		}
	}

	/**
	 * Because of the && on the next step, write access is only tested for a path that exists; data
	 * carries the title and message of whichever check failed.
	 */
	private boolean checkPath(Context context, String sPath, long curDirSize) {
		CheckData data = new CheckData();
		boolean bOk = checkDirExist(context, sPath, data);
		bOk = bOk && checkAccess(context, sPath, data);
		if (!bOk)
			DialogHelper.showWarning(context, data.title, data.message);
		return bOk;
	}

	public static boolean checkDirExist(Context context, String sPath,
			CheckData data) {
		boolean bOk = true;
		// A trailing slash is dropped first, so "/sdcard/Rec/" is checked as "/sdcard/Rec".
		if (sPath.endsWith("/"))
			sPath = sPath.substring(0, sPath.length() - 1);
		File dir = new File(sPath);
		bOk = dir.exists() && dir.isDirectory();
		if (!bOk) {
			data.title = context.getString(R.string.warning);
			data.message = context.getString(R.string.saveas_dir_not_exist);
		}
		return bOk;
	}

	public static boolean checkAccess(Context context, String sPath,
			CheckData data) {
		// On failure this fills data with the no-write-access texts, which checkPath then shows in
		// its warning dialog.
		boolean bOk = Helper.isFolderWritable(sPath);
		if (!bOk) {
			data.title = context.getString(R.string.saveas_no_write_access);
			data.message = context
					.getString(R.string.saveas_no_write_access_description);
		}
		return bOk;
	}
}
