/*
 * Shows the editor settings screen and also exposes static getters and setters over the default
 * shared preferences. onCreate puts the preference list under a toolbar and fills the
 * temp-directory mode list. It hides the raw path field and lets a separate entry open
 * OpenFileActivity as a folder picker. onActivityResult stores the picked folder with
 * PATH_TEMP_ON_DIR appended and checks it. While resumed, the activity listens for mode changes to
 * refresh summaries, create the chosen directory and warn through checkPath. getTempPath resolves
 * the temp directory from the stored mode and falls back to the app cache directory.
 */
package com.ixvovio.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class EditorPreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Passed to startActivityForResult in pickFolder and matched again in onActivityResult to
	 * recognise the picker's reply.
	 */
	private static final int REQUEST_CODE_PICK_FOLDER = 343242;
	/**
	 * Entry that opens the folder picker; it is enabled only while the mode is
	 * Modes.CUSTOM_FOLDER.
	 */
	private Preference mPrefDirSelect;
	private ListPreference			lpTempDirMode;
	/**
	 * Removed from the visible screen in onCreate but kept referenced, so its text serves as the
	 * holder of the custom path.
	 */
	private EditTextPreference		etTempDir;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ViewGroup content = findViewById(android.R.id.content);
		View maincontent = content.getChildAt(0);

		LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.activity_prefs, null);
		// The framework's list view must be detached from content before it can be added to ll,
		// since a view with a parent cannot be added elsewhere.
		content.removeAllViews();

		ll.addView(maincontent);
		content.addView(ll);

		Toolbar toolbar = (Toolbar) ll.findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.editor_settings_preferences));
		toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		addPreferencesFromResource(R.xml.editor_preferences);

		// setListPreferenceModeData must run before the summary logic below, because it is what
		// assigns mExtSDCard.
		lpTempDirMode = (ListPreference) findPreference(TEMP_DIR_MODE);
		setListPreferenceModeData(lpTempDirMode);

		etTempDir     = (EditTextPreference) findPreference(CUSTOM_FOLDER);

		String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is the external storage root plus PATH_TEMP_ON_DIR, used when no custom
		// folder was ever stored.
		etTempDir.setText(prefs.getString(CUSTOM_FOLDER, cacheDir));

		PreferenceGroup settings = (PreferenceGroup) findPreference(GROUP_TEMP_FILES);

		mCustomFolder = etTempDir.getText();
		String summaryPath = null;
		// For example, mode "1" shows the custom path, and mode "2" with a detected SD card shows
		// that card's path plus PATH_TEMP_ON_DIR. Mode "0" leaves summaryPath null, so only the
		// entry label is shown.
		if (lpTempDirMode.getValue().equals(Modes.CUSTOM_FOLDER))
			summaryPath = etTempDir.getText();
		else
		if (lpTempDirMode.getValue().equals(Modes.SD_CARD) && mExtSDCard != null)
			summaryPath = mExtSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
		setSummuryForTempDirMode(lpTempDirMode, summaryPath);


		settings.removePreference(etTempDir);

		mPrefDirSelect = findPreference(CUSTOM_FOLDER_SELECT);
		mPrefDirSelect.setSummary(mCustomFolder);
		mPrefDirSelect.setEnabled(lpTempDirMode.getValue().equalsIgnoreCase(Modes.CUSTOM_FOLDER));

		mPrefDirSelect.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Starts the picker at the parent of the temp subfolder: "/storage/x/" +
				// PATH_TEMP_ON_DIR becomes "/storage/x". A path that was only "/" +
				// PATH_TEMP_ON_DIR becomes empty and is replaced by the root.
				String folder = mCustomFolder.replace("/"+ PATH_TEMP_ON_DIR,"");
				if (folder.isEmpty())
					folder="/";
				pickFolder(folder);
				return false;
			}
		});
	}

	private void setSummuryForTempDirMode(ListPreference listPreferenceTempDir, String path)
	{
		// A null path gives a summary of just the entry label; otherwise the label is followed by
		// the path in quotes.
		if (path==null)
			listPreferenceTempDir.setSummary(listPreferenceTempDir.getEntry());
		else
			listPreferenceTempDir.setSummary(listPreferenceTempDir.getEntry()+" \""+path+"\"");
	}

	private void setListPreferenceModeData(ListPreference listPreference)
	{
		// Entries and values are filled in parallel, so each label lines up with its Modes value
		// by index.
		List<String> entries = new ArrayList<String>();
		List<String> vals    = new ArrayList<String>();

		entries.add (getString(R.string.editor_settings_custom_folder_list_cache));
		entries.add (getString(R.string.editor_settings_custom_folder_list_folder));
		vals.add(Modes.CACHE);
		vals.add(Modes.CUSTOM_FOLDER);

		// The SD card option is added only when StorageHelper reports an external SD, so the list
		// holds two or three choices.
		mExtSDCard  = StorageHelper.getInstance().getExternalSD();
		if (mExtSDCard!=null)
		{
			entries.add(getString(R.string.editor_settings_custom_folder_list_sdcard));
			vals.add(Modes.SD_CARD);
		}

		listPreference.setEntries(entries.toArray(new String[0]));
		listPreference.setEntryValues(vals.toArray(new String[0]));
	}

	public void pickFolder(String currentFolder) {

		Intent i = new Intent(this, OpenFileActivity.class);

		i.setData(Uri.parse("file://" + currentFolder));

		i.putExtra("picker", true);
		i.putExtra("folderPicker", true);

		i.putExtra("title", getResources().getString(R.string.saveas_select_folder));

		startActivityForResult(i, REQUEST_CODE_PICK_FOLDER);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered here and unregistered in onPause, so mode changes refresh the screen only
		// while it is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

	private static final String TEMP_DIR_MODE = "temp_dir_mode";
	private static final String CUR_FILE_SIZE = "cur_file_size";
	private static final String CUSTOM_FOLDER = "editor_custom_folder";
	private static final String CUSTOM_FOLDER_SELECT = "custom_folder_select";
	private static final String GROUP_TEMP_FILES = "group_temp_files";
	/**
	 * Subpath appended to every temp location except the bare cache directory, which getTempPath
	 * uses as its last fallback.
	 */
	public  static final String PATH_TEMP_ON_DIR = "DoninnAudioEditor/Temp";

	/**
	 * Stored as strings; getTempDirMode returns them as stored.
	 */
	public interface Modes
	{
		String CACHE         = "0";
		String CUSTOM_FOLDER = "1";
		String SD_CARD       = "2";
	}

	private String mCustomFolder;
	private File   mExtSDCard;

	private static final String LOOP_BUTTON_ENABLED = "loop_button_enabled";
	private static final String LOOP_ENABLED = "loop_enabled";
	private static final String HOLD_SEL_RANGE_ON_START_MOVE = "hold_sel_range_on_start_move";
	private static final String UNDO_REDO_ENABLED = "undo_redo_enabled";

	public static boolean getIsLoopButtonEnabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOOP_BUTTON_ENABLED, true);
	}

	public static boolean getIsLoopEnabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOOP_ENABLED, false);
	}

	public static void setLoopEnabled(Context context, boolean enabled)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LOOP_ENABLED, enabled).apply();
	}

	public static boolean getIsHoldSelRangeOnStartMove(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HOLD_SEL_RANGE_ON_START_MOVE, true);
	}

	public static boolean getIsUndoRedoEnabled(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(UNDO_REDO_ENABLED, true);
	}

	/**
	 * One of the Modes values, as stored.
	 */
	public static String getTempDirMode(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(TEMP_DIR_MODE, Modes.CACHE);
	}

	public static void setTempDirMode(Context context, String mode)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TEMP_DIR_MODE, mode).apply();
	}

	public static void setCustomFolder(Context context, String folder)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CUSTOM_FOLDER, folder).apply();
	}

	/**
	 * The temp path of the cache mode, as getTempPathSimple gives it once setTempDirToCache ran.
	 */
	public static String getTempDirAsCache(Context context)
	{
		return context.getApplicationContext().getCacheDir().toString() + "/" + PATH_TEMP_ON_DIR;
	}

	/**
	 * Only switches the mode; the stored custom folder is left untouched, so choosing custom mode
	 * again restores it.
	 */
	public static void setTempDirToCache(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TEMP_DIR_MODE, Modes.CACHE);
		editor.apply();
	}

	/**
	 * Tries the custom or SD path first, then the cache subpath, then the bare cache directory,
	 * creating each directory as it goes. For example, mode "1" with no stored folder, or a folder
	 * that cannot be created, falls to cache + "/" + PATH_TEMP_ON_DIR.
	 */
	public static String getTempPath(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pathTemp  = null;
		String tempMode  = prefs.getString(TEMP_DIR_MODE, Modes.CACHE);
		if (tempMode.equals(Modes.CUSTOM_FOLDER))
		{
			pathTemp = prefs.getString(CUSTOM_FOLDER, null);
		}
		else
		if (tempMode.equals(Modes.SD_CARD))
		{
			File extSDCard = StorageHelper.getInstance().getExternalSD();
			if (extSDCard != null)
			{
				pathTemp = extSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
			}
		}

		if (pathTemp != null)
		{
			if (!Helper.createDirIfNotExists(new File(pathTemp)))
				pathTemp = null;
		}

		if (pathTemp==null)
			pathTemp = context.getApplicationContext().getCacheDir().toString()+"/"+PATH_TEMP_ON_DIR;

		if (!Helper.createDirIfNotExists(new File(pathTemp)))
			pathTemp = context.getApplicationContext().getCacheDir().toString();

		return pathTemp;
	}

	/**
	 * Resolves the same path as getTempPath, but without touching the filesystem. Nothing is
	 * created or verified, and mode "2" with no SD card yields the cache subpath.
	 */
	public static String getTempPathSimple(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pathTemp  = null;
		String tempMode  = prefs.getString(TEMP_DIR_MODE, Modes.CACHE);
		if (tempMode.equals(Modes.CUSTOM_FOLDER))
		{
			pathTemp = prefs.getString(CUSTOM_FOLDER, null);
		} else
		if (tempMode.equals(Modes.SD_CARD))
		{
			File extSDCard = StorageHelper.getInstance().getExternalSD();
			if (extSDCard != null)
			{
				pathTemp = extSDCard.getAbsolutePath() + "/" + PATH_TEMP_ON_DIR;
			}
		}

		if (pathTemp == null)
		{
			pathTemp = context.getApplicationContext().getCacheDir().toString() + "/" + PATH_TEMP_ON_DIR;
		}

		return pathTemp;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The listener fires for every key in the default preferences, so all keys other than the
		// mode are ignored.
		if (key.equals(TEMP_DIR_MODE))
		{
			ListPreference listPreferenceTempDir = (ListPreference) findPreference(TEMP_DIR_MODE);
			String entry = null;
			boolean isCustom = false;
			if (listPreferenceTempDir.getValue().equals(Modes.CUSTOM_FOLDER))
			{
				// Custom mode takes its path from the hidden etTempDir, which onActivityResult
				// keeps current.
				entry = etTempDir.getText();
				isCustom = true;
			}
			else
			if (listPreferenceTempDir.getValue().equals(Modes.SD_CARD))
			{
				entry = mExtSDCard.getAbsolutePath()+"/"+PATH_TEMP_ON_DIR;
			}

			if (entry!=null)
			{
				Helper.createDirIfNotExists(new File(entry));
				// App.curDirSize is passed as the number of bytes the chosen location must have
				// free.
				checkPath(this, entry, App.curDirSize);
			}

			setSummuryForTempDirMode(listPreferenceTempDir,entry);
			// Folder selection stays usable only in custom mode; cache and SD modes derive their
			// paths automatically.
			mPrefDirSelect.setEnabled(isCustom);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_FOLDER) {
			if (resultCode == RESULT_OK) {
				if (data == null)
					return;

				String folderName = data.getDataString();
				Log.i("prefedit", "get folderName = " + folderName);

				if (folderName != null) {
					if (folderName.startsWith("content://")) {
						folderName = folderName.substring(10);
					}

					// A trailing slash is ensured so the appended subpath joins as a separate path
					// segment.
					if (!folderName.endsWith("/"))
						folderName = folderName+"/";

					if (folderName.isEmpty())
						folderName = "/";

					// Appends the same subpath as PATH_TEMP_ON_DIR, so the stored folder has the
					// same shape as the other modes' paths.
					folderName = folderName+"DoninnAudioEditor/Temp";
					mCustomFolder = folderName;

					etTempDir.setText(mCustomFolder);
					mPrefDirSelect.setSummary(mCustomFolder);
					setSummuryForTempDirMode(lpTempDirMode, folderName);

					Helper.createDirIfNotExists(new File(folderName));

					// check if permitted
					checkPath(this, folderName, App.curDirSize);
				}
			}
		}
	}

	/**
	 * Functions which checks path accessibility for saving temp data
	 */
	private boolean checkPath(Context context, String path, long params)
	{
		// The checks short-circuit in order: existence, then write access, then free space. The
		// first failing check fills data, and that title and message go into the warning.
		CheckData data = new CheckData();
		boolean result = checkDirExist(context, path, data);
		result = result && checkAccess(context, path, data);
		result = result && checkSpace(context, path, params, data);

		if (!result) {
			DialogHelper.showWarning(context, data.title, data.message);
		}
		return result;
	}

	public static boolean checkDirExist(Context context, String path, CheckData data)
	{
		File file = new File(path);
		if (!(file.exists() && file.isDirectory()))
		{
			data.title = context.getString(R.string.warning);
			data.message = context.getString(R.string.saveas_dir_not_exist);
			return false;
		}
		return true;
	}

	public static boolean checkAccess(Context context, String path, CheckData data)
	{
		boolean result = Helper.isFolderWritable(path);
		if (!result) {
			data.title = context.getString(R.string.saveas_no_write_access);
			data.message = context.getString(R.string.saveas_no_write_access_description);
		}
		return result;
	}

	public static boolean checkSpace(Context context, String path, long params, CheckData data)
	{
		// Space is measured on the parent directory: for "/a/b/Temp", FilenameUtils gives "/a/b".
		float availSpace = Helper.getBytesAvailable(FilenameUtils.getFullPathNoEndSeparator(path));
		// params is a byte count. For example, 5000000 required against 4000000 available fails,
		// and the message shows both values through bytes2String.
		if (availSpace < params) {
			String required = Helper.bytes2String(context, params);
			data.title = context.getString(R.string.saveas_low_space);
			long _availSpace = (long) availSpace;

			data.message = context.getString(R.string.saveas_low_space_description, Helper.bytes2String(context, _availSpace), required);
			return false;
		}

		return true;
	}

}
