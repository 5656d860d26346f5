/*
 * Shows a dialog for choosing a file name, folder and output format, then exports the current
 * sound through a format-specific exporter child fragment. Values come from the newInstance
 * arguments, or from saved state after recreation, and are pushed into the widgets by
 * transferDataToWindow, which runs shortly after the views are built. Pressing OK runs a chain of
 * checks before anything is written: name, folder, channels, write access, free space and sample
 * rate. The dialog then saves, asks before overwriting, or offers resampling instead. If the
 * folder needs a move, the export goes to a temporary file and reportSaveEnded moves it into
 * place; otherwise it reports to the hosting EditActivity and closes.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.EffectResample;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.RootHelper;
import com.ixvovio.openfile.services.MoveFiles;
import com.ixvovio.openfile.utils.OpenMode;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

/**
 * The dialog is its own listener for every event: spinner selection picks the format, the
 * TextWatcher tracks the typed name, OnClickListener handles OK and Cancel, and SaveEndedListener
 * receives the exporter's result.
 */
public class SaveAsDialog extends AppCompatDialogFragment implements AdapterView.OnItemSelectedListener, TextWatcher, View.OnClickListener, SaveEndedListener
{
	private Spinner mSpinnerCodec;
	
	private EditText	etOutputFile;
	private TextView	tvExtention, tvFolder;
	
	private String mFolder,  mFileName;
	private String mExtention ;
	private boolean mSaveSelectionOnly;
	/**
	 * These are screen frame positions, converted to file frames with
	 * screenFrameToFileFrameWithCorrection in save and checkSpace; both are 0 when the
	 * one-argument newInstance is used.
	 */
	private int mStartScreenPos, mEndScreenPos;
	
	
	/**
	 * Set while the code itself changes the name text or spinner selection, so afterTextChanged
	 * and onItemSelected ignore those changes and treat only user input as edits.
	 */
	private boolean
		mBlockTextChange;
	private Activity mActivity;
	private ArrayList<String> mCodecItems;
	/**
	 * Index into mCodecItems of the current format, or -1 when getCodecPos finds no match for the
	 * extension.
	 */
	private int mCurSelection;
	private ExportFragment mExporter;
	private Button btnOk, btnCancel, btnSelectOutputFolder;


    protected SoundFile mSoundFile;
	/**
	 * Guards onClick against re-entry; it is cleared again at the end of the same call.
	 */
	private boolean clickBlocked;
	private Handler mHandler;
	/**
	 * Final destination when the export goes to a temporary file first, and null when writing
	 * directly; reportSaveEnded uses it to choose between moving and finishing at once.
	 */
	private String mMoveDestinationFullName;


	/**
	 * Only the last character of each inserted chunk is tested; if it is one of the listed
	 * characters, the chunk is inserted without it, so typing "?" inserts nothing and pasting "a*"
	 * inserts "a". Returning null keeps the input unchanged.
	 */
	InputFilter fileNameFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			if (source.length() < 1) return null; // deletion, or source is empty
			String ss = "?:\"*|/\\<>";

			int pos = ss.indexOf(source.charAt(source.length() - 1));
			if (pos > -1) {

				return source.subSequence(0, source.length() - 1) ;

			}
			return null;
		}
	};
	/**
	 * Whole-file save with no selection range.
	 */
	public static SaveAsDialog newInstance(String filePath)
	{
		return newInstance(filePath, 0,0,false);

	}
	public static SaveAsDialog newInstance(String filePath, int startScreenPos, int endScreenPos
			, boolean saveSelectionOnly)
	{
		SaveAsDialog f = new SaveAsDialog();

		// The extension keeps its leading dot because it is appended directly to the base name
		// everywhere else.
		String extension = "." +FilenameUtils.getExtension(filePath);
		String path = FilenameUtils.getFullPathNoEndSeparator(filePath);
		String name = FilenameUtils.getBaseName(filePath);

		Bundle args = new Bundle();

		if(!ExportFactory.isFilenameSupported(filePath))
			extension = ".wav";

		// The name is made unique in the target folder, e.g. if "song.mp3" exists this yields
		// "song-1", and "song-2" if that exists too.
		String fileName = getUniqueName(path, name, extension);
		args.putString("mFolder", path);
		args.putString("mFileName", fileName);

		args.putString("mExtention", extension);
		args.putBoolean("mSaveSelectionOnly", saveSelectionOnly);
		args.putInt("mStartScreenPos", startScreenPos);
		args.putInt("mEndScreenPos", endScreenPos);
		f.setArguments(args);

		return f;
	}

	/**
	 * Tag of the current exporter fragment in the child manager, used both to find an existing one
	 * after recreation and as the replace target.
	 */
	final String INITIAL_FRAG = "initial_fragment";
	public SaveAsDialog()
	{
		super();
	}
	
	/**
	 * Stores the same keys that newInstance puts in the arguments, so setDataFromBundle can read
	 * either bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("mFolder", mFolder);
		savedInstanceState.putString("mFileName", mFileName);

		savedInstanceState.putString("mExtention", mExtention);
		savedInstanceState.putBoolean("mSaveSelectionOnly", mSaveSelectionOnly);
		savedInstanceState.putInt("mStartScreenPos", mStartScreenPos);
		savedInstanceState.putInt("mEndScreenPos", mEndScreenPos);
	}

	private void setDataFromBundle(Bundle inState)
	{

		mFolder = inState.getString("mFolder");
		mFileName = inState.getString("mFileName");

		mExtention = inState.getString("mExtention");
		mSaveSelectionOnly = inState.getBoolean("mSaveSelectionOnly");
		mStartScreenPos = inState.getInt("mStartScreenPos");
		mEndScreenPos = inState.getInt("mEndScreenPos");
	}
	/**
	 * Saved state takes priority over the arguments, so edits made before recreation survive. The
	 * host is cast to EditActivity, so this dialog must be shown from one.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		if (getDialog() != null)
			getDialog().setCanceledOnTouchOutside(false);

		if (savedInstanceState != null)
		{
			setDataFromBundle(savedInstanceState);
		}
		else if(getArguments() != null)
		{
			setDataFromBundle(getArguments());
		}
		if(mSaveSelectionOnly)
			getDialog().setTitle(R.string.save_sel_as_name);
		else
			getDialog().setTitle(R.string.saveas_name);
		v = inflater.inflate(R.layout.saveas_dialog, null);


		mActivity = getActivity();
		
        mSoundFile = ((EditActivity)mActivity).getSoundFile();
		initialize(v);

		return v;
	}
	
	/**
	 * The spinner lists extensions without the dot, which getCodecPos adds back when matching.
	 * Filling the widgets is posted to run 10 ms later on this thread's handler rather than called
	 * directly.
	 */
	private void initialize(View v)
	{
		
		mCodecItems = new ArrayList<String>();
	    Collections.addAll(mCodecItems, ExportFactory.getSupportedExtensions());
		
		// Codec
		mSpinnerCodec = (Spinner) v.findViewById(R.id.spSaveAs_Codecs);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>( mActivity, android.R.layout.simple_spinner_item, mCodecItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCodec.setAdapter(adapter);
		mSpinnerCodec.setOnItemSelectedListener(this);
		
		etOutputFile	= (EditText) v.findViewById(R.id.etExportMP3_OutputFile);
		etOutputFile.setFilters(new InputFilter[]{fileNameFilter});
		etOutputFile.addTextChangedListener(this);
		
		btnSelectOutputFolder = (Button) v.findViewById(R.id.btnSaveChangeFolder);
		
		btnSelectOutputFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickFolder(mFolder);
			}});
		tvExtention		= (TextView) v.findViewById(R.id.tvSaveExtention);
		tvFolder		= (TextView) v.findViewById(R.id.tvSavePath);

		btnOk = (Button) v.findViewById(R.id.button_ok);
		btnOk.setOnClickListener(this);
		btnCancel = (Button) v.findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(this);

		mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				transferDataToWindow();
			}
		}, 10);

	}

	/**
	 * Matches case-insensitively against "." plus each item, so ".MP3" finds item "mp3" at its
	 * index; returns -1 when nothing matches.
	 */
	private int getCodecPos(String extension)
	{
		int i = 0;
		for(String s : mCodecItems){
			if(extension.equalsIgnoreCase("." + s))
			{
				return i;
			}
			i++;
		}
		return -1;
	}
	private void pickFolder(String folder){
		((EditActivity)getActivity()).pickFolder(folder);
	}

	/**
	 * A path that is not a directory is replaced by the original file's folder.
	 */
	public void setFolder(String folder)
	{
		mFolder = folder;
		File f = new File(folder);
		if(!f.isDirectory())
		{
			mFolder = mSoundFile.getOriginalFile().getParent();
		}
		setFolderText();
	}
	/**
	 * Shows the folder with exactly one trailing slash; mFolder itself is left unchanged.
	 */
	private void setFolderText()
	{
		if(mFolder.endsWith("/"))
			tvFolder.setText(mFolder);
		else
			tvFolder.setText(mFolder + "/");
		
	}
	/**
	 * If no exporter fragment exists under the tag, one is built from name plus extension, falling
	 * back to ".wav" when the factory lookup gives null; otherwise the existing one is reused.
	 * Widgets are filled with mBlockTextChange set so the listeners skip these changes, and the OK
	 * state is then recomputed.
	 */
	private void transferDataToWindow()
	{
		mBlockTextChange = true;

		if(getChildFragmentManager().findFragmentByTag(INITIAL_FRAG) == null)
		{
			IExportFactory factory = ExportFactory.createExportFromFile(mFileName + mExtention);
			if (factory == null){
				mExtention = ".wav";
                factory = ExportFactory.createExportFromFile(mFileName + mExtention);

            }
            mExporter = factory.create(getActivity());

			getChildFragmentManager().beginTransaction().add(R.id.frgmCont, mExporter, INITIAL_FRAG).commit();
		} else {
			mExporter = (ExportFragment)getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);
		}
		etOutputFile.setText(mFileName);
		setFolderText();
					
		tvExtention.setText(mExtention);
		mCurSelection = getCodecPos(mExtention); 
		// Passing false selects without animation; the block flag is still set, so onItemSelected
		// ignores this.
		mSpinnerCodec.setSelection(mCurSelection, false);
		mBlockTextChange = false;
		checkOkButton();
	}
	/**
	 * Uses the same tag so transferDataToWindow finds the new exporter after recreation.
	 */
	private void setCurExporterFragment()
	{
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.frgmCont, mExporter, INITIAL_FRAG);
		ft.commit();
	}

	/**
	 * Lets the exporter read its own option widgets; onClick calls this before exporting.
	 */
	public void saveDataFromWindow()
	{
		mExporter.saveDataFromWindow(getActivity());
	}
	/**
	 * Programmatic selections and reselecting the current item are ignored. The factory is looked
	 * up from the extension alone (e.g. ".flac"); if it returns null, the previous exporter stays
	 * and is re-added.
	 */
	@Override
	public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
		Log.i("save", "onItemSelected");
		if (!mBlockTextChange && position != mCurSelection){
			mCurSelection = position;
			mExtention = "." + mCodecItems.get(mCurSelection);
			mBlockTextChange = true;
			tvExtention.setText(mExtention);
			IExportFactory factory = ExportFactory.createExportFromFile(mExtention);
			if (factory != null)
				mExporter = factory.create(getActivity());
			setCurExporterFragment();
			mBlockTextChange = false;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

    /**
     * The counter starts at 1 and is appended to the original base with a dash. Only the base name
     * is returned, without path or extension.
     */
    private static String getUniqueName(String path, String fileName, String extention)
    {
        int i = 1;
        String iniName = fileName;
        File f;
        String target;
        target = path + "/" + fileName + extention;
        f = new File(target);
        while(f.exists())
        {
            fileName = iniName + "-" + i;
            target = path + "/" + fileName + extention;
            f = new File(target);
            i++;
        }
        return fileName;
    }

	/**
	 * Called by the exporter when it finishes. On any error or cancel, a partly written file is
	 * deleted first. On success, the file is either moved to mMoveDestinationFullName or reported
	 * directly; errors map to warnings, and other types do nothing. Within this method only the
	 * direct success path dismisses the dialog.
	 */
	@Override
	public void reportSaveEnded(SaveErrorType saveErrorType,
			boolean isCompleted, File ouputFile, boolean isSelection, int frames) {

		if(saveErrorType != SaveErrorType.None || !isCompleted)
			if(ouputFile.exists())
				ouputFile.delete();

		Activity activity = getActivity();
		if(isCompleted)
		{

			switch (saveErrorType) {
				case None:
					// A non-null destination means save wrote to a temporary file, which must now
					// be moved.
					if(mMoveDestinationFullName != null)
					{
						ArrayList<ArrayList<BaseFile>> arrayLists = new ArrayList<>();
						BaseFile f = RootHelper.generateBaseFile(ouputFile, true);
						if(f != null) {
							((EditActivity) activity)
									.setFileUpdate(mMoveDestinationFullName);
							((EditActivity) activity)
									.setSaveSelectionOnlyUpdate(isSelection);

							((EditActivity) activity)
									.setSaveFramesUpdate(frames);
							// The temporary file is renamed to the destination's name, and the
							// paths list holds the destination folder. The activity's pending
							// update values are set before MoveFiles runs on the thread pool.
							f.setNewName(FilenameUtils.getName(mMoveDestinationFullName));
							ArrayList<BaseFile> baseFiles = new ArrayList<BaseFile>();
							baseFiles.add(f);
							arrayLists.add(baseFiles);


							ArrayList<String> paths = new ArrayList<>();
							paths.add(FilenameUtils.getFullPathNoEndSeparator(mMoveDestinationFullName));
							MoveFiles mv = new MoveFiles(arrayLists, activity, OpenMode.FILE);
							mv.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, paths);
						}
					} else {
						savedSuccessful(ouputFile, isSelection, activity, frames);
					}
					break;

				case ExceptionIO:
					DialogHelper.showWarning(activity
							, R.string.alert_title_failure, R.string.saveas_exception_io);
					break;
				case ErrorEncodeIO:
					DialogHelper.showWarning(activity
							, R.string.alert_title_failure, R.string.saveas_error_encode_io);
					break;
				case ErrorInitialization:
					DialogHelper.showWarning(activity
							, R.string.alert_title_failure, R.string.saveas_error_init);
					break;
				case ErrorEncode:
					DialogHelper.showWarning(activity
							, R.string.alert_title_failure, R.string.saveas_error_encode);
					break;
				case ExceptionEncode:
					DialogHelper.showWarning(activity
							, R.string.alert_title_failure, R.string.saveas_exception_encode);
					break;
				default:
					break;
			}
		} else
		{
			Toast.makeText(activity,
					activity.getResources().getString(R.string.saveas_canceled), Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Hands the absolute path, selection flag and frame count to the activity, then closes.
	 */
	private void savedSuccessful(File ouputFile, boolean isSelection, Activity activity, int frames) {
		((EditActivity) activity)
				.onEndCallback(ouputFile.getAbsolutePath(), isSelection, frames);

		dismiss();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * Only user edits are copied into mFileName; the input filter has already dropped the listed
	 * characters.
	 */
	@Override
	public void afterTextChanged(Editable text) {
		Log.i("save", "afterExtendTextChanged mBlockTextChange = " + mBlockTextChange);
		if(!mBlockTextChange){
			mFileName = etOutputFile.getText().toString();
			checkOkButton();
		}
	}

	private void checkOkButton()
	{
		if (!isNameOk())
			btnOk.setEnabled(false);
		else
			btnOk.setEnabled(true);
	}
	/**
	 * An empty name or one starting with "." is rejected before Helper validates the full name,
	 * e.g. "song" plus ".mp3" is checked as "song.mp3".
	 */
	private boolean isNameOk(){
		if(mFileName.isEmpty() || mFileName.startsWith(".") )
			return false;
		return Helper.isFilenameValid(mFileName + mExtention);
	}
	/**
	 * Saving happens only on the positive button; cancelling leaves this dialog open to choose
	 * another name.
	 */
	private void confirmOverWrite(final String fileName)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.saveas_file_exist));
		builder.setMessage(getString(R.string.saveas_overwrite_file, fileName));
		builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				save(fileName);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		
		
		builder.show();
	}

	/**
	 * The name and folder are checked first. A missing folder shows a create prompt and returns
	 * false, so OK must be pressed again after creating it. The following checks short-circuit, so
	 * only the first failing one shows its warning.
	 */
	@Override
	public void onClick(View v) {
		if(clickBlocked) return;
		clickBlocked = true;
		switch (v.getId()) {
		case R.id.button_cancel:
			this.dismiss();
			break;
		case R.id.button_ok:
			if(isNameOk() && checkDirExist(mFolder))
			{
				// E.g. "/sdcard/Music" with "song" and ".mp3" gives "/sdcard/Music/song.mp3".
				String fileName = (mFolder.endsWith("/") ? mFolder : mFolder + "/") + mFileName + mExtention;
				// checkSDCardPermissions must return exactly 1 to continue; 0 shows a warning, and
				// any other value stops here without a message.
				if(checkChannels( ) && checkSDCardPermissions(mFolder) == 1 && checkSpace(fileName))
				{
					if(checkSampleRate())
					{
						mSoundFile.refreshMetadata();
						saveDataFromWindow();
						// The listener is set before save so reportSaveEnded receives this
						// export's result.
						mExporter.setSaveEndedListener(this);
						File f = new File(fileName);
						if(f.exists())
							confirmOverWrite(fileName);
						else
							save(fileName);
					} else
					{
						EditActivity activity = (EditActivity)getActivity();
						if(activity != null)
						{
							EffectResample eR = new EffectResample(activity, activity.getTempDir());
							activity.setCurEffect(eR);
							eR.setSoundFile(mSoundFile);
							if (!eR.Init())
							{
								DialogHelper.showWarning(getActivity(), R.string.error, R.string.effect_init_error);
							} else
								SaveResampleDialog.newInstance(eR, mExporter.getValidSampleRates()).show(activity.getSupportFragmentManager(), "MyDialog");
						}
					}
				}
			}
			break;

		default:
			break;
		}
		clickBlocked = false;
	}

	/**
	 * Both branches convert the screen positions to file frames. The direct branch clears the
	 * destination so reportSaveEnded does not move anything from an earlier save.
	 */
	private void save(String fileName)
	{
		if(!checkNeedMove(mFolder))
		{
			mMoveDestinationFullName = null;
			mExporter.execute(getActivity(), mSoundFile, new File(fileName)
					, mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos)
					, mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos)
					, mSaveSelectionOnly);
		} else
		{
			// Export to a temporary file first; it is moved to the destination afterwards
			EditActivity activity = (EditActivity)getActivity();
			String fileNameBase = FilenameUtils.getBaseName(fileName);
			String path = activity.getTempDir();
			// The temporary name is made unique within the temp directory so an older temporary
			// file is not overwritten.
			// The format's extension follows ".tmp", so the tag writer still knows the format.
			fileNameBase = getUniqueName(path, fileNameBase, ".tmp" + mExtention);
			// E.g. a destination of "/x/song.mp3" gives "<temp>/song.tmp.mp3", or "song-1.tmp.mp3"
			// if that already exists.
			File tempFile = new File(path + File.separator + fileNameBase  + ".tmp" + mExtention);
			mMoveDestinationFullName = fileName;
			mExporter.execute(getActivity(), mSoundFile, tempFile
					, mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos)
					, mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos)
					, mSaveSelectionOnly);
		}
	}
	/**
	 * Returns true only for an existing directory. Otherwise it offers to create the folder with
	 * mkdirs, shows a toast if that fails, and returns false regardless of the user's choice.
	 */
	private boolean checkDirExist(String fName)
	{
		final File f = new File(fName);
		if(!f.exists() || !f.isDirectory())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.saveas_dir_not_exist));
			builder.setMessage(getString(R.string.saveas_create_dir));
			builder.setPositiveButton(getString(R.string.button_create), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if(!f.mkdirs())
					{
						Activity activity = getActivity();
						Toast.makeText(activity,
								activity.getResources().getString(R.string.saveas_can_not_create_dir), Toast.LENGTH_SHORT).show();
					}

					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			});
			builder.show();

			return false;
		}
		else
			return true;
	}
	/**
	 * Compares free bytes in the target folder with the estimated size of the selection range or
	 * the whole sound. The second format argument, despite its name, is that required size. WAV
	 * and other formats use different description strings.
	 */
	private boolean checkSpace(String fName){
		float spaceAvailble = Helper.getBytesAvailable(FilenameUtils.getFullPathNoEndSeparator(fName));
		long size;
		if(mSaveSelectionOnly)
			size = mSoundFile.getSizeToSaveActive(mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos)
					, mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
		else
			size = mSoundFile.getSizeToSave();
		if(spaceAvailble < size)
		{
			String descr;
			String strSpaceFree = Helper.bytes2String(getActivity(), size);
			if(!mExtention.equalsIgnoreCase(".wav"))
				descr = getString(R.string.saveas_low_space_description1
						, Helper.bytes2String(getActivity(), (long)spaceAvailble)
						, strSpaceFree);
			else
				descr = getString(R.string.saveas_low_space_description
						, Helper.bytes2String(getActivity(), (long)spaceAvailble)
						, strSpaceFree);
			DialogHelper.showWarning(getActivity(), getString(R.string.saveas_low_space), descr);
			return false;
		} else
			return true;
	}
	/**
	 * Passes the fmHelper.checkFolder result through unchanged, warning only when it is 0.
	 */
	private int checkSDCardPermissions(String fName){
		int rez;
		EditActivity act = (EditActivity)getActivity();
		rez = act.fmHelper.checkFolder(new File(fName), act);
		if(rez == 0)
		{

			DialogHelper.showWarning(getActivity(), R.string.saveas_no_write_access
					, R.string.saveas_no_write_access_description);
		}
		return rez;
	}
	/**
	 * Asks fmHelper whether this folder must be written through a temporary file and a move; save
	 * picks its branch from this.
	 */
	private boolean checkNeedMove(String fName){
		boolean rez;
		EditActivity act = (EditActivity)getActivity();
		rez = act.fmHelper.needMove(new File(fName), act);
		return rez;
	}

	/**
	 * A missing folder or a path that is not a directory returns false silently; only a failed
	 * writability test shows the warning.
	 */
	private boolean checkAccess(String fName)
	{
		File f = new File(fName);
		if(!f.exists() || !f.isDirectory())
		{
			return false;
		}
		boolean rez = Helper.isFolderWritable(fName);
		if(!rez)
		{
			DialogHelper.showWarning(getActivity(), R.string.saveas_no_write_access
					, R.string.saveas_no_write_access_description);
		}
		return rez;
	}
	/**
	 * Counts all channels when all are enabled, otherwise only the active ones, and 0 with no
	 * sound file. On failure the warning shows that count and the exporter's maximum.
	 */
	private boolean checkChannels()
	{
		int channels;
		final boolean rez;
		if (mSoundFile != null)
		{
			if (mSoundFile.isAllChannelsEnabled())
				channels = mSoundFile.getChannels();
			else
				channels = mSoundFile.getActiveChannels();
		}
		else
			channels = 0;

		rez = mExporter.checkChannels(channels);

		if(!rez)
		{
			final Activity activity = getActivity();
			DialogHelper.showWarning(activity
					, activity.getString(R.string.saveas_encoders_warning)
					, activity.getString(R.string.saveas_encoders_channels_descr, channels, mExporter.getMaxChannels()));
		}
		return rez;
	}
	/**
	 * A false result makes onClick offer resampling instead of saving.
	 */
	private boolean checkSampleRate()
	{
		return mExporter.checkSampleRate(mSoundFile.getSampleRate());
	}

}
