/*
 * Hosts the audio editor screen. It opens the file named in the launch intent, or first runs the
 * recorder. It decodes the file on a background thread into a SoundFile and drives a
 * WavViewAndRuler, whose selection, offset, zoom and cursor reports are mirrored into fields here.
 * Edits, effects, saves and playback read those fields and convert screen frames to file frames
 * through the SoundFile. They do their work on a worker thread behind one shared ProgressDialog,
 * poll its cancel flag mLoadingKeepGoing, and post the UI follow-up back through mHandler.
 * Playback runs on a PlayThread, and each waveform redraw moves the cursor, detects the end of the
 * range and restarts loops. Across a configuration change the state travels in a BundleContainer,
 * and subscription state comes from a bound billing service that is checked whenever the screen
 * starts.
 */
package com.ixvovio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.analysis.AnalysisEndListener;
import com.ixvovio.analysis.FrequencyAnalysisDialog;
import com.ixvovio.analysis.SpectrumAnalysisDialog;
import com.ixvovio.billing.BillingClickEvent;
import com.ixvovio.billing.BillingManager;
import com.ixvovio.billing.BillingProvider;
import com.ixvovio.billing.EditBillingController;
import com.ixvovio.billing.StateBillingEvent;
import com.ixvovio.billing.skulist.AcquireFragment;
import com.ixvovio.change_temp_dir.ChangeTempDirTask;
import com.ixvovio.change_temp_dir.IChangeTempDirTaskEndedListener;
import com.ixvovio.dialogs.SelectChannelDialog;
import com.ixvovio.dialogs.StartEndSelectionDialog;
import com.ixvovio.dialogs.TestSpaceDialog;
import com.ixvovio.dynamic_range.DynamicRangeDialog;
import com.ixvovio.effects.Amplify;
import com.ixvovio.effects.BassTreble;
import com.ixvovio.effects.ClickRemove;
import com.ixvovio.effects.Compressor;
import com.ixvovio.effects.DialogClickListener;
import com.ixvovio.effects.Effect;
import com.ixvovio.effects.EffectChangePitch;
import com.ixvovio.effects.EffectChangeSpeed;
import com.ixvovio.effects.EffectCutSilence;
import com.ixvovio.effects.EffectEcho;
import com.ixvovio.effects.EffectManager;
import com.ixvovio.effects.EffectMonoToStereo;
import com.ixvovio.effects.EffectNormalize;
import com.ixvovio.effects.EffectResample;
import com.ixvovio.effects.EffectReverse;
import com.ixvovio.effects.EffectStereoToMono;
import com.ixvovio.effects.EffectSwapChannels;
import com.ixvovio.effects.Equalizer;
import com.ixvovio.effects.FadeIn;
import com.ixvovio.effects.FadeOut;
import com.ixvovio.effects.Invert;
import com.ixvovio.effects.Leveler;
import com.ixvovio.effects.Phaser;
import com.ixvovio.effects.Reverb;
import com.ixvovio.effects.Wahwah;
import com.ixvovio.effects.noise.EffectNoiseReduction;
import com.ixvovio.export.ExportFactory;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.export.SaveAsDialog;
import com.ixvovio.export.SaveEndedListener;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.merge.MergeDialog;
import com.ixvovio.merge.MergeEndedListener;
import com.ixvovio.metadata.MetadataDialog;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.dialogs.FreeLimitsDialogSecond;
import com.ixvovio.recorder.SoundRecorder;
import com.ixvovio.settings.CheckData;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.DrawData;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.UndoRedoData;
import com.ixvovio.sounds.edit_operations.Copy;
import com.ixvovio.sounds.edit_operations.Cut;
import com.ixvovio.sounds.edit_operations.Operation;
import com.ixvovio.sounds.edit_operations.Paste;
import com.ixvovio.sounds.edit_operations.Refresh;
import com.ixvovio.sounds.edit_operations.SilenceAudio;
import com.ixvovio.sounds.edit_operations.single_base.DeleteSingleBase;
import com.ixvovio.sounds.edit_operations.single_base.ISingleBase;
import com.ixvovio.sounds.edit_operations.single_base.TrimSingleBase;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

 /**
  * Implements the callbacks of its dialogs, the waveform view, save, merge, temp-dir moves and
  * billing, so each of those components reports back to this one instance; it is also its own
  * ServiceConnection for the billing service.
  */
 public class EditActivity extends ActivitySDCard
      implements DialogClickListener, View.OnClickListener, AnalysisEndListener,
     WavViewAndRuler.WavAndRulerListener, SaveEndedListener, MergeEndedListener, IChangeTempDirTaskEndedListener, BillingProvider, ServiceConnection{
     /**
      * Prefix shown before the caption while the SoundFile reports unsaved changes;
      * setChangedFileName adds it and setUnchangedFileName drops it.
      */
     public static final String CHANGED_FILE_MARK = "* ";
     /**
      * Request codes for the in-app folder picker and merge-source picker, matched in
      * onActivityResult.
      */
     public static final int REQUEST_CODE_PICK_FOLDER = 12769;
     public static final int REQUEST_CODE_MERGE_FILE = 19798;
     public static final String MERGE_DIALOG = "MergeDialog";
     private static final String AUDIO_MP3 = "audio/mpeg";
     private static final String AUDIO_WAV = "audio/x-wav";
     private static final String DIALOG_TAG = "dialog";
     /**
      * Static, so the billing binder obtained in onServiceConnected is shared by every instance of
      * the editor; it is set to null when the service disconnects.
      */
     public static IInAppBillingService mService;
     AdView mAdView;
     Bundle ownedItems;
     Intent inAppServiceIntent;
     /**
      * Response code of the last getPurchases call; 0 is the in-app billing success code and the
      * only value under which the owned subscription list is read.
      */
     private static int response;
     private static final String SAVE_DIALOG = "SaveDialog";
     private static final int REQUEST_CODE_RECORD = 1;
     private static final int REQUEST_CODE_STORAGE_ACCESS = 145;
     private static final int REQUEST_RINGTONE = 115;
     private final String TAG = "IxvoVio";
     public FMHelper fmHelper;
     private EditBillingController mViewController;
     private BillingManager mBillingManager;
     private ImageButtonWithInactive ibnZoomIn;
     private ImageButtonWithInactive ibnZoomOut;
     private ImageButtonWithInactive ibnZoomSel;
     private ImageButtonWithInactive ibnZoomFit;
     private ImageButtonWithInactive ibnUndo;
     private ImageButtonWithInactive ibnRedo;
     private View vUndoRedoSeparator;
     private ImageButton ibnSaveAs;
     private ImageButton ibnSelection;
     private ImageButton ibnPlay;
     private ImageButton ibnNext;
     private ImageButtonWithInactive ibnSilence;
     private ImageButtonWithInactive ibnTrim;
     private ImageButtonWithInactive ibnCopy;
     private ImageButtonWithInactive ibnDelete;
     private ImageButtonWithInactive ibnCut;
     private ImageButtonWithInactive ibnPaste;
     private ImageButton ibnPrevious;
     private ImageButton ibnFrequencyAnalysis;
     private ImageButton ibnSpectrumAnalysis;
     private ImageButton ibnLoop;
     /**
      * Time of the last accepted toolbar click; onClick drops a further click that comes within
      * one second of it.
      */
     private long mLastClickTime;
     /**
      * Set only when the editor opened a fresh recording; finish hands it back to the caller with
      * RESULT_OK, and saving or the exit dialog can clear it.
      */
     private String mRecordingFilename;
     private WavViewAndRuler mWavViewAndRuler;
     private TextView mInfo;
     private String mCaption = "";
     /**
      * Changed-state last written into the caption, so that UpdateFileChangedMark rewrites the
      * text only when the state flips.
      */
     private boolean mCurFileChanged;
     /**
      * Written on the main thread and read by PlayThread, hence volatile.
      */
     private volatile boolean mIsPlaying;
     private File mFile;
     /**
      * Selection bounds in screen frames, inclusive at both ends, mirrored from the waveform view;
      * wherever a range is applied they are converted to file frames with
      * screenFrameToFileFrameWithCorrection.
      */
     private int mStartScreenPos;
     private int mEndScreenPos;
     private int mOffset;
     private double mZoom;
     /**
      * Cursor position in file frames; during playback it is recomputed from the AudioTrack head
      * on every display update.
      */
     private int mPlayFileFrame;
     private boolean mShowSelection;
     private boolean mLoopRangeReset;
     /**
      * File frame a loop returns to; together with mPlayEndFrame it forms the range onPlay picks
      * from the cursor's PlaySector and loopReset later adjusts.
      */
     private int mPlayFrameLoopStart;
     private int mPlayEndFrame;
     /**
      * File frame at which the current AudioTrack pass began; getCurPosition is relative to it, so
      * the cursor is this value plus the frames played since.
      */
     private int mPlayStartFileFrame;
     /**
      * Set when the loop end is reached or the loop range changes while PlayThread still runs; the
      * thread then restarts at mPlayFrameLoopStart and clears it.
      */
     private boolean mIsLooped;
     /**
      * Playback-head reading taken when a pass starts; the head keeps counting across passes, so
      * subtracting this gives the frames played in the current pass.
      */
     private int mLoopPosCorrection;
     private PlaySector mPlaySector;
     /**
      * The loop button preference versus looping being on or off; the button is shown only during
      * playback and only while the preference is set.
      */
     private boolean mLoopButtonEnabled;
     private boolean mLoopEnabled;
     /**
      * Set by onSettings before the preference screen opens, so onResume rereads preferences only
      * after returning from it.
      */
     private boolean mSettingsChanged;
     // Progress dialog
     private ProgressDialog mProgressDialog;
     private long mLoadingStartTime;
     /**
      * Progress bookkeeping shared by loading, operations, effects and previews: the last refresh
      * time throttles progress updates to one per 100 ms, and mLoadingKeepGoing is the cancel flag
      * that the dialog's buttons clear and the workers poll.
      */
     private long mLoadingLastUpdateTime;
     private boolean mLoadingKeepGoing;
     // Result of the decode, passed to the saver or the player
     private SoundFile mSoundFile;
     /**
      * Second file used by the merge dialog, carried across configuration changes along with the
      * main one.
      */
     private SoundFile mSecondSoundFile;
     // handler for UI operations
     private Handler mHandler;
     private ProgressDialog goToRecordProgress;
     /**
      * True while a PlayThread's run method is active; handleLoopPlay uses it to choose between
      * flagging the running thread and starting a new one.
      */
     private boolean mPlayThreadRunning;
     /**
      * Current temporary directory and the preference mode it came from; onResume compares them
      * with the settings to decide whether temp data must move.
      */
     private String mTempDir;
     private String mTempDirMode;
     /**
      * Count of consecutive display updates during playback in which the cursor did not move; past
      * 500 onWavViewDisplayUpdate stops playback.
      */
     private int playHoldCount;
     /**
      * Effect picked from the Effects menu; its dialog later leads to onEffectDialogOkClick or
      * executePreview, and it is cleared when the effect throws or is canceled.
      */
     private Effect mCurEffect;
     private EffectManager mEffectManager;
     /**
      * Values stored by the three setters below for the next loadlist broadcast, which replays
      * them through onEndCallback; they must be set before the broadcast arrives.
      */
     private String fileUpdate;
     private int saveFramesUpdate;
     private boolean saveSelectionOnlyUpdate;

     /**
      * Builds a 24 dp light gray drawable from an icon-font glyph; used for toolbar buttons and
      * menu icons alike.
      */
     private Drawable getIconFontDrawable(IIcon icon) {
         return new IconicsDrawable(this).icon(icon).color(Color.LTGRAY).sizeDp(24);
     }

     /**
      * Asks the billing service, API version 3, for owned items of type subs; a success code with
      * a non-empty purchase list marks the user subscribed. A RemoteException is only logged and
      * leaves the flag as it was, and in every case the ad view is hidden and the toolbar
      * installed.
      */
     @Override
     public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         ownedItems=new Bundle();
         try {

             mService = IInAppBillingService.Stub.asInterface(iBinder);
             ownedItems = mService.getPurchases(3, getApplicationContext().getPackageName(), "subs", null);
             response = ownedItems.getInt("RESPONSE_CODE");
             if (response == 0) {
                 ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                 // Any one owned subscription is enough; which product it is does not matter here.
                 if (ownedSkus != null && ownedSkus.size() != 0) {
                     setSubscribed(true);
                 }
             }
         } catch (RemoteException e) {
             e.printStackTrace();
         }
         initAd();
         initToolbar();

     }

     private void initToolbar() {
         // Installs the layout's toolbar as the action bar so the options menu built in
         // onCreateOptionsMenu appears on it.
         setSupportActionBar((Toolbar) findViewById(R.id.editor_toolbar));
     }

     private void initAd() {
         // The banner is found here and hidden whatever the subscription state.
         mAdView = (AdView) findViewById(R.id.adView);
         mAdView.setVisibility(View.GONE);
     }

     @Override
     public void onServiceDisconnected(ComponentName componentName) {
         // Later billing calls have to allow for the binder being gone.
         mService = null;
     }

     /**
      * Resolves the file to open from the launch intent, builds the UI, then either restores the
      * state retained across a configuration change or starts decoding. The data string record
      * opens the recorder instead, and loading then waits for its result in onActivityResult.
      */
     @Override
     public void onCreate(Bundle icicle) {
         // A LayoutInflater accepts only one factory, so the icon-font factory is set before
         // super.onCreate would install AppCompat's; it wraps the AppCompat delegate so that
         // AppCompat's view handling still applies.
         LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
         super.onCreate(icicle);
         setContentView(R.layout.editor);

         mSoundFile = null;
         mIsPlaying = false;

         final Intent intent = getIntent();
         String filename = intent.getData().toString();
         Log.i("filename", String.valueOf(filename));
         mRecordingFilename = null;

         // Starts true so the recorder branch loads nothing until the recording comes back.
         boolean skipLoading = true;
         if (icicle != null) {
             // After a recreation the purchase dialog is looked up by its tag so later purchase
             // events reach the restored fragment.
             mAcquireFragment = (AcquireFragment) getSupportFragmentManager()
                     .findFragmentByTag(DIALOG_TAG);
         }
         mViewController = new EditBillingController(this);
         mBillingManager = new BillingManager(this, mViewController.getUpdateListener());

         // Null means a fresh start rather than a configuration change; only then is the intent
         // parsed.
         if (getLastCustomNonConfigurationInstance() == null) {
             if (filename.equalsIgnoreCase("record")) {
                 try {
                     final Intent recordIntent = new Intent(this, SoundRecorder.class);
                     startActivityForResult(recordIntent, REQUEST_CODE_RECORD);
                 } catch (final Exception e) {
                     showFinalAlert(e, getResources().getText(R.string.record_error));
                     skipLoading = true;
                 }
             } else {
                 if (filename.isEmpty()) {
                     onInputFileError(getString(R.string.no_file_name));
                     return;
                 }
                 Log.e("Open File","Start");
                 final File localFile;
                 String path = null;
                 if (intent.getData() != null) {
                     Uri data = intent.getData();
                     if("file".equals(data.getScheme())) {
                         path = data.getEncodedPath();
                     } else {
                         path = data.toString();
                     }
                 }
                 try {
                     filename = URLDecoder.decode(path, "UTF-8");
                 } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                 }
                 localFile = new File(filename);
                 if (!localFile.exists()) {
                     Uri data = intent.getData();
                     String newFilename;
                     if(!"file".equals(data.getScheme())) {
                         onInputFileError(getString(R.string.file_not_exist, filename));
                         return;
                     } else {
                         String localPath = data.toString();
                         newFilename = localPath.substring(7, localPath.length());
                         if (!(new File(newFilename)).exists()) {
                             onInputFileError(getString(R.string.file_not_exist, filename));
                             return;
                         }
                         filename = newFilename;
                     }
                 }
                 skipLoading = false;
             }
         } else {
             skipLoading = false;
         }

         // Created on the main thread, so the handler runs posted work there; the worker threads
         // below rely on it for every UI step.
         mHandler = new Handler();
         loadGui();

         // Restoring replaces decoding, because the retained container already holds the decoded
         // SoundFile.
         if (getLastCustomNonConfigurationInstance() != null) {
             resetAfterOrientationChange((BundleContainer) getLastCustomNonConfigurationInstance());
         } else {
             if (!skipLoading) {
                 Log.e("getLastCustomNonConf", "!= null");
                 loadFromFile(filename);
             }
         }
         mLastClickTime = 0;
         playHoldCount = 0;
         fmHelper = new FMHelper(this);
     }

     /**
      * Non-cancelable error dialog whose only button closes the editor; used when the intent names
      * no file or a missing one.
      */
     private void onInputFileError(String errorMessage) {
         AlertDialog.Builder inputFileErrorDialog = new AlertDialog.Builder(this);
         inputFileErrorDialog
                 .setTitle(getString(R.string.error))
                 .setMessage(errorMessage)
                 .setCancelable(false)
                 .setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                         finish();
                     }
                 });
         AlertDialog dialog = inputFileErrorDialog.create();
         dialog.show();
     }

     /**
      * Stores the document tree the user granted under the preference key URI and takes a
      * persistable permission for it. The intent flags are masked down to the read and write grant
      * bits, the only ones takePersistableUriPermission accepts.
      */
     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     private void requestOnExternalSD(int resultCode, Intent data) {
         if (resultCode == Activity.RESULT_OK) {
             Uri treeUri = data.getData();
             SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
             if (treeUri != null) {
                 pref.edit().putString("URI", treeUri.toString()).commit();
             }

             int takeFlags = data.getFlags();
             takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                     Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

             getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
         }
     }

     /**
      * Copies the retained state back into the fields and the waveform view. If no SoundFile was
      * retained, for example because decoding had not finished, it stops after the loop, settings
      * and merge fields.
      */
     private void resetAfterOrientationChange(BundleContainer bundle) {
         mLoopEnabled = bundle.isLoop();
         mSettingsChanged = bundle.isSettingsChanged();
         mSecondSoundFile = bundle.getSecondSoundFile();
         mSoundFile = bundle.getSoundFile();

         if (mSoundFile==null) return;
         // The play listener belongs to this new instance, so it replaces the one the retained
         // file still holds from the old activity.
         mSoundFile.setPlayListener(playListener);
         mWavViewAndRuler.resetAfterOrientationChange(bundle);
         mStartScreenPos = bundle.getStartScreenPos();
         mEndScreenPos = bundle.getEndScreenPos();
         mOffset = bundle.getOffset();
         mZoom = bundle.getZoom();
         mTempDirMode = bundle.getTempDirMode();
         mPlayFileFrame = bundle.getPlayFileFrame();
         mShowSelection = bundle.isShowSelection();
         mCurEffect = bundle.getCurEffect();
         mIsPlaying = false;
         mSaveEndCallback = bundle.getSaveEndCallback();
         // Posted through the handler so it runs after onCreate returns; a retained zoom below the
         // view's minimum is raised to it, e.g. 0.5 with a minimum of 0.8 becomes 0.8, and the
         // menu and caption are refreshed.
         mHandler.postDelayed(new Runnable() {
             public void run() {
                 double minZoom = mWavViewAndRuler.getMinZoom();
                 if (mZoom < minZoom) {
                     mZoom = minZoom;
                     mWavViewAndRuler.setZoomPub(mZoom);
                 }
                 invalidateOptionsMenu();
                 UpdateFileInfo();
             }
         }, 10);
     }

     /**
      * Pauses playback first so nothing keeps playing for the old instance, then packs the view,
      * file, effect, save-callback and temp-dir state for the next instance.
      */
     public Object onRetainCustomNonConfigurationInstance() {
         if (mIsPlaying) {
             handlePause();
         }
         return new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos, mOffset, mZoom,
                 mShowSelection, mPlayFileFrame, 0, mCurEffect, mSaveEndCallback,
                 mSecondSoundFile, mSettingsChanged, mLoopEnabled, mTempDirMode);
     }
     /**
      * Whether a billing service binding is held; onStop and initCheckBillingService unbind only
      * while it is set.
      */
     private boolean binded=false;
     /**
      * Registers on the bus before posting the check event, so initCheckBillingService on this
      * same instance receives it and binds the billing service. App.activity2 records the editor
      * now on screen.
      */
     public void onStart() {
         super.onStart();
         EventBus.getDefault().register(this);
         EventBus.getDefault().post(new StateBillingEvent("check_billing"));
         App.activity2 = this;
     }

     /**
      * Stops a playing track on every destroy. Only when finishing, not on a configuration change,
      * are the decoded file deleted and, unless a newer editor has registered itself in
      * App.activity2, the temp directory emptied; errors there are swallowed.
      */
     protected void onDestroy() {
         // Cleared first so the later check sees null unless another instance has taken the slot.
         if (App.activity2 == this) {
             App.activity2 = null;
         }
         if (mSoundFile != null && mSoundFile.getAudioTrack() != null) {
             if (mSoundFile.getAudioTrack().getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                 mIsPlaying = false;
                 mSoundFile.getAudioTrack().stop();
             }
         }

         if (isFinishing()) {

             if (mSoundFile != null) {
                 mSoundFile.delete();
             }

             if (App.activity2 == null) {
                 try {
                     if (!Helper.deleteFolderContent(new File(mTempDir))) {
                         Log.i(TAG, "onDestroy: delete Temp content error");
                     }
                 } catch (Exception e) {
                 }
             }

             mSoundFile = null;
         }

         destroyAdView();

         if (mBillingManager != null) {
             mBillingManager.destroy();
         }
         super.onDestroy();
     }

     public void onPause() {
         pauseAdView();
         super.onPause();
         // The loadlist receiver is registered only between onResume and onPause.
         unregisterReceiver(updateListReceiver);
     }

     /**
      * Reapplies preferences only when returning from onSettings: loop button, hold-range flag,
      * undo/redo and the temp directory. A new temp dir must exist, be accessible and have room
      * for the current temp data; otherwise the cache dir is used with a warning. The data then
      * moves in a ChangeTempDirTask. The purchase query at the end also runs only on this path,
      * because of the early return.
      */
     protected void onResume() {
         resumeAdView();
         super.onResume();
         Analytics.sendScreenName("Editor");

         registerReceiver(updateListReceiver, new IntentFilter("loadlist"));
         if (!mSettingsChanged) {
             return;
         }
         mSettingsChanged = false;
         boolean loopButtonEnabled = EditorPreferenceActivity.getIsLoopButtonEnabled(this);
         // The loop state is reread only when the button preference flips; the image is refreshed
         // only while the button is enabled.
         if (mLoopButtonEnabled != loopButtonEnabled) {
             mLoopButtonEnabled = loopButtonEnabled;
             mLoopEnabled = EditorPreferenceActivity.getIsLoopEnabled(this);
             if (mLoopButtonEnabled) {
                 setLoopImage();
             }
         }
         App.holdSelRangeOnStartMove = EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(this);


         boolean undoRedoEnabled = EditorPreferenceActivity.getIsUndoRedoEnabled(this);
         if (mSoundFile != null && mSoundFile.isUndoRedoEnabled() != undoRedoEnabled) {
             mSoundFile.setUndoRedoEnabled(undoRedoEnabled);
         }
         invalidateOptionsMenu();

         String curDir = EditorPreferenceActivity.getTempPathSimple(this);
         // The checks run left to right and stop at the first failure, whose message checkData
         // keeps for the warning.
         if (!curDir.equals(mTempDir)) {
             CheckData checkData = new CheckData();
             boolean enoughSpace = EditorPreferenceActivity.checkDirExist(this, curDir, checkData)
                     && EditorPreferenceActivity.checkAccess(this, curDir, checkData)
                     && EditorPreferenceActivity.checkSpace(this, curDir, getTempDirSize(), checkData);
             if (!enoughSpace) {
                 EditorPreferenceActivity.setTempDirToCache(this);
                 curDir = EditorPreferenceActivity.getTempDirAsCache(this);
                 DialogHelper.showWarning(this, getString(R.string.warning), checkData.message + ". " + getString(R.string.dir_was_changed_to_cache));
             }

             // Compared again because the cache fallback may be the directory already in use, in
             // which case nothing moves.
             if (!curDir.equals(mTempDir)) {
                 ChangeTempDirTask changeTempDirTask = new ChangeTempDirTask(this, mTempDir, curDir, mSoundFile);
                 changeTempDirTask.setChangeTempDirTaskEndedListener(this);
                 changeTempDirTask.execute();
             }
         }
         if(mBillingManager != null && mBillingManager.getBillingClientResponseCode() == 0)
         {
             mBillingManager.queryPurchases();
         }
     }

     /**
      * On success the new directory becomes current and is pushed into the effect manager, whose
      * effects were built with the old one. On failure the preference is rolled back to the
      * directory still in use: with an unchanged mode only the custom folder differed, so it is
      * restored, otherwise the old mode is restored.
      */
     @Override
     public void reportChangeTempDirEnded(ChangeTempDirTask changeTempDirTask, boolean result, boolean isOldTempDirWasCache) {
         if (result) {
             mTempDir = changeTempDirTask.getNewTempDir();
             mEffectManager.SetTempDir(mTempDir);
             Toast.makeText(this, getString(R.string.dir_was_changed_to, mTempDir), Toast.LENGTH_SHORT).show();
         } else {
             String mode = EditorPreferenceActivity.getTempDirMode(this);
             if (mTempDirMode.equalsIgnoreCase(mode)) {
                 EditorPreferenceActivity.setCustomFolder(this, changeTempDirTask.getOldTempDir());
             } else {
                 EditorPreferenceActivity.setTempDirMode(this, mTempDirMode);
             }
             Toast.makeText(this, getString(R.string.dir_was_not_changed), Toast.LENGTH_SHORT).show();
         }

     }

     /**
      * Receives the loadlist broadcast while resumed and replays the stored save result through
      * onEndCallback.
      */
     private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             updateList();
         }
     };

     public String getTempDir() {
         return mTempDir;
     }

     public void updateList() {
         onEndCallback(fileUpdate, saveSelectionOnlyUpdate, saveFramesUpdate);
     }

     public void setFileUpdate(String fileUpdate) {
         this.fileUpdate = fileUpdate;
     }

     public void setSaveSelectionOnlyUpdate(boolean saveSelectionOnlyUpdate) {
         this.saveSelectionOnlyUpdate = saveSelectionOnlyUpdate;
     }

     public void setSaveFramesUpdate(int saveFramesUpdate) {
         this.saveFramesUpdate = saveFramesUpdate;
     }

     /**
      * Every finish path, including the error dialogs, reports to the caller: RESULT_OK with the
      * recording name while one is pending, otherwise RESULT_CANCELED.
      */
     public void finish() {
         Intent resultIntent = new Intent();
         if (mRecordingFilename != null) {
             resultIntent.putExtra("name", mRecordingFilename);
             setResult(Activity.RESULT_OK, resultIntent);
         } else {
             setResult(Activity.RESULT_CANCELED);
         }
         super.finish();
     }


     public void pickFolder(String folder) {
         Intent intent = new Intent(this, OpenFileActivity.class);
         intent.setData(Uri.parse("content://" + folder));
         intent.putExtra("picker", true);
         intent.putExtra("folderPicker", true);
         intent.putExtra("title", getResources().getString(R.string.saveas_select_folder));
         startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
     }

     /**
      * Same browser as a file picker for the merge source; the answer is routed to the merge
      * dialog found by its tag.
      */
     public void pickFileToMerge(String folder) {
         Intent intent = new Intent(this, OpenFileActivity.class);
         intent.setData(Uri.parse("content://" + folder));
         intent.putExtra("picker", true);
         intent.putExtra("filePicker", true);
         intent.putExtra("title", getResources().getString(R.string.merge_source_file));
         intent.putExtra("button_ok", getResources().getString(R.string.next));
         startActivityForResult(intent, REQUEST_CODE_MERGE_FILE);
     }

     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         SaveAsDialog saveAsDialog;
         switch (requestCode) {
             case 3:
                 requestOnExternalSD(resultCode, data);
                 break;
             case REQUEST_CODE_RECORD:
                 // A canceled or empty recording leaves nothing to edit, so the editor closes.
                 if (resultCode != Activity.RESULT_OK || data == null) {
                     finish();
                     return;
                 }
                 mRecordingFilename = data.getDataString();
                 if (mRecordingFilename != null && mRecordingFilename.startsWith("content://")) {
                     mRecordingFilename = mRecordingFilename.substring(10);
                 }
                 Log.i(TAG, "mRecordingFilename = " + mRecordingFilename);
                 loadFromFile(mRecordingFilename);
                 break;
             case REQUEST_CODE_PICK_FOLDER:
                 if (resultCode == Activity.RESULT_OK && data != null) {
                     String folder = data.getDataString();
                     if (folder != null) {
                         if (folder.startsWith("content://")) {
                             folder = folder.substring(10);
                         }
                         // The save dialog is still on screen under its tag; the chosen folder is
                         // handed to it rather than kept here.
                         saveAsDialog = (SaveAsDialog) getSupportFragmentManager().findFragmentByTag(SAVE_DIALOG);
                         if (saveAsDialog != null) {
                             saveAsDialog.setFolder(folder);
                         }
                     }
                 }
                 break;
             case REQUEST_CODE_MERGE_FILE:
                 MergeDialog mergeDialog;
                 if (resultCode == Activity.RESULT_OK && data != null) {
                     String folder = data.getDataString();
                     if (folder != null) {
                         if (folder.startsWith("content://")) {
                             folder = folder.substring(10);
                         }
                         mergeDialog = (MergeDialog) getSupportFragmentManager().findFragmentByTag(MERGE_DIALOG);
                         if (mergeDialog != null) {
                             mergeDialog.setFile(folder);
                         }
                     }
                 } else if (resultCode == Activity.RESULT_CANCELED) {
                     mHandler.postDelayed(new Runnable() {
                         public void run() {
                             MergeDialog mergeDialog = (MergeDialog) getSupportFragmentManager().findFragmentByTag(MERGE_DIALOG);
                             reportMergeEnded(null);
                             if (mergeDialog != null) {
                                 mergeDialog.dismiss();
                             }
                         }
                     }, 1);
                 }
                 break;
         }

     }

     private void requestNewInterstitial() {
         // Interstitials are requested only for users without a subscription.
         if (!isSubscribed()) {
             AdRequest adRequest = new AdRequest.Builder()
                     .build();
             mInterstitialAd.loadAd(adRequest);
         }
     }

     private void destroyAdView() {
         // The banner is found only once the billing service connects, so every ad lifecycle call
         // checks for null.
         if (mAdView != null) {
             mAdView.destroy();
         }
     }

     private void pauseAdView() {
         if (mAdView != null) {
             mAdView.pause();
         }
     }

     InterstitialAd mInterstitialAd;

     private void resumeAdView() {
         if (mAdView != null) {
             mAdView.resume();
         }
     }

     /**
      * Gives each toolbar button its font icon and routes its clicks to onClick, then sets up the
      * waveform view, the loop and temp-dir preferences, the shared clipboard file and the effect
      * list. It must run before a file loads, since loading and menus use these views and
      * mTempDir.
      */
     private void loadGui() {
         initToolbar();
         ibnPlay = (ImageButton) findViewById(R.id.ibnMainPlay);
         ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
         ibnPlay.setOnClickListener(this);

         ibnPrevious = (ImageButton) findViewById(R.id.ibnMainPrevious);
         ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
         ibnPrevious.setOnClickListener(this);

         ibnNext = (ImageButton) findViewById(R.id.ibnMainNext);
         ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
         ibnNext.setOnClickListener(this);

         ibnZoomIn = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomIn);
         ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
         ibnZoomIn.setOnClickListener(this);

         ibnZoomOut = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomOut);
         ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
         ibnZoomOut.setOnClickListener(this);

         ibnSelection = (ImageButton) findViewById(R.id.ibnMainSelection);
         ibnSelection.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_select));
         ibnSelection.setOnClickListener(this);

         ibnSaveAs = (ImageButton) findViewById(R.id.ibnMainSave);
         ibnSaveAs.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_save));
         ibnSaveAs.setOnClickListener(this);

         ibnUndo = (ImageButtonWithInactive) findViewById(R.id.ibnMainUndo);
         ibnUndo.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_undo));
         ibnUndo.setOnClickListener(this);

         ibnRedo = (ImageButtonWithInactive) findViewById(R.id.ibnMainRedo);
         ibnRedo.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_redo));
         ibnRedo.setOnClickListener(this);

         vUndoRedoSeparator = (View) findViewById(R.id.vUndoRedoSeparator);

         ibnZoomSel = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomSel);
         ibnZoomSel.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
         ibnZoomSel.setOnClickListener(this);

         ibnZoomFit = (ImageButtonWithInactive) findViewById(R.id.ibnMainZoomFit);
         ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
         ibnZoomFit.setOnClickListener(this);

         ibnTrim = (ImageButtonWithInactive) findViewById(R.id.ibnMainTrim);
         ibnTrim.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_trim));
         ibnTrim.setOnClickListener(this);

         ibnDelete = (ImageButtonWithInactive) findViewById(R.id.ibnMainDelete);
         ibnDelete.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_delete));
         ibnDelete.setOnClickListener(this);

         ibnCut = (ImageButtonWithInactive) findViewById(R.id.ibnMainCut);
         ibnCut.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_cut));
         ibnCut.setOnClickListener(this);

         ibnSilence = (ImageButtonWithInactive) findViewById(R.id.ibnMainSilence);
         ibnSilence.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_fill_silence));
         ibnSilence.setOnClickListener(this);

         ibnCopy = (ImageButtonWithInactive) findViewById(R.id.ibnMainCopy);
         ibnCopy.setImageDrawable(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_copy));
         ibnCopy.setOnClickListener(this);

         ibnPaste = (ImageButtonWithInactive) findViewById(R.id.ibnMainPaste);
         ibnPaste.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_icon_paste));
         ibnPaste.setOnClickListener(this);

         ibnFrequencyAnalysis = (ImageButton) findViewById(R.id.ibnFreqAnalyse);
         ibnFrequencyAnalysis.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_freq_analysis));
         ibnSpectrumAnalysis = (ImageButton) findViewById(R.id.ibnSpectrumAnalyse);
         ibnSpectrumAnalysis.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_spectral_analysis));
         ibnFrequencyAnalysis.setOnClickListener(this);
         ibnSpectrumAnalysis.setOnClickListener(this);

         ibnLoop = (ImageButton) findViewById(R.id.ibnLoop);
         ibnLoop.setOnClickListener(this);
         // Hidden until playback starts; enableDisableButtons shows it while playing.
         ibnLoop.setVisibility(View.GONE);

         mLoopButtonEnabled = EditorPreferenceActivity.getIsLoopButtonEnabled(this);
         mLoopEnabled = EditorPreferenceActivity.getIsLoopEnabled(this);
         Log.i(TAG, "loadGui: mLoopEnabled = " + mLoopEnabled);
         setLoopImage();


         Log.e("LoadGui", "Middle");


         App.holdSelRangeOnStartMove = EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(this);


         mWavViewAndRuler = (WavViewAndRuler) findViewById(R.id.wavview_and_ruler);
         mWavViewAndRuler.setPlayControlListener(this);
         int leftWidth = 20;
         int topHeight = 0;
         int rightWidth = 55;
         int bottomHeight = 0;
         // Margins around the waveform passed in left, top, right, bottom order: 20 on the left,
         // 55 on the right, none above or below.
         mWavViewAndRuler.setBorders(leftWidth, topHeight, rightWidth, bottomHeight);
         mWavViewAndRuler.setChannelButtonsEnabled(true);

         mInfo = (TextView) findViewById(R.id.info);
         mInfo.setText(mCaption);

         mTempDir = EditorPreferenceActivity.getTempPath(this);
         mTempDirMode = EditorPreferenceActivity.getTempDirMode(this);

         // The clipboard name is a process-wide global set once: for a temp dir named Temp (any
         // case) it sits in the parent, e.g. /x/Temp gives /x/Buffer.wav, otherwise inside the
         // temp dir. A clipboard left from an earlier run is reused if it exists; otherwise the
         // buffer counts as empty.
         try {
             if (App.mBufferFileName == null) {
                 if (FilenameUtils.getName(mTempDir).equalsIgnoreCase("Temp")) {
                     App.mBufferFileName = FilenameUtils.getFullPathNoEndSeparator(mTempDir) + "/Buffer.wav";
                 } else {
                     App.mBufferFileName = mTempDir + "/Buffer.wav";
                 }
                 App.mBufferFile = new File(App.mBufferFileName);
                 if (!App.mBufferFile.exists()) {
                     App.mBufferFile = null;
                 }
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         CreateEffectManager(mTempDir);
         invalidateOptionsMenu();
         Log.e("LoadGui", "End");

     }

     /**
      * Registers the twenty-two effects of the Effects menu, each built with the temp directory; a
      * later temp-dir change calls SetTempDir on the manager instead of rebuilding them.
      */
     private void CreateEffectManager(String temDir) {
         mEffectManager = new EffectManager();
         mEffectManager.RegisterEffect(new Amplify(this, temDir));
         mEffectManager.RegisterEffect(new FadeIn(this, temDir));
         mEffectManager.RegisterEffect(new FadeOut(this, temDir));
         mEffectManager.RegisterEffect(new Invert(this, temDir));
         mEffectManager.RegisterEffect(new EffectCutSilence(this, temDir));
         mEffectManager.RegisterEffect(new EffectStereoToMono(this, temDir));
         mEffectManager.RegisterEffect(new EffectReverse(this, temDir));
         mEffectManager.RegisterEffect(new Leveler(this, temDir));
         mEffectManager.RegisterEffect(new Wahwah(this, temDir));
         mEffectManager.RegisterEffect(new Phaser(this, temDir));
         mEffectManager.RegisterEffect(new BassTreble(this, temDir));
         mEffectManager.RegisterEffect(new Compressor(this, temDir));
         mEffectManager.RegisterEffect(new EffectEcho(this, temDir));
         mEffectManager.RegisterEffect(new EffectChangeSpeed(this, temDir));
         mEffectManager.RegisterEffect(new EffectNormalize(this, temDir));
         mEffectManager.RegisterEffect(new Reverb(this, temDir));
         mEffectManager.RegisterEffect(new ClickRemove(this, temDir));
         mEffectManager.RegisterEffect(new Equalizer(this, temDir));
         mEffectManager.RegisterEffect(new EffectResample(this, temDir));
         mEffectManager.RegisterEffect(new EffectNoiseReduction(this, temDir));
         mEffectManager.RegisterEffect(new EffectMonoToStereo(this, temDir));
         mEffectManager.RegisterEffect(new EffectChangePitch(this, temDir));

     }

     /**
      * Points the SoundFile at the file it now matches, after a save, and rebuilds the caption
      * from it.
      */
     public void setOriginalFile(File file) {
         mSoundFile.setOriginalFile(file);
         UpdateFileInfo();
     }

     public SoundFile getSoundFile() {
         return mSoundFile;
     }

     public SoundFile getSecondSoundFile() {
         return mSecondSoundFile;
     }

     public void setSecondSoundFile(SoundFile secondSoundFile) {
         mSecondSoundFile = secondSoundFile;
     }

     public Effect getCurEffect() {
         return mCurEffect;
     }

     public void setCurEffect(Effect effect) {
         mCurEffect = effect;
     }

     public double getZoom() {
         return mZoom;
     }

     public int getOffset() {
         return mOffset;
     }

     public int getStartScreenPos() {
         return mStartScreenPos;
     }

     public int getEndScreenPos() {
         return mEndScreenPos;
     }

     public boolean isShowSelection() {
         return mShowSelection;
     }

     public int getPlayFileFrame() {
         return mPlayFileFrame;
     }

     /**
      * Methods named set... push the value into the view after updating the field; the on...
      * methods are the view's own reports and only update the field.
      */
     public void setShowSelection(boolean value) {
         onShowSelectionChanged(value);
         mWavViewAndRuler.setShowSelectionPub(value);
     }

     private void resetShowSelection(boolean value) {
         onShowSelectionChanged(value);
         mWavViewAndRuler.resetShowSelectionPub(value);
     }

     /**
      * Each change of selection visibility or bounds refreshes the menu's enable states and lets a
      * running loop adapt its range through loopReset.
      */
     public void onShowSelectionChanged(boolean value) {
         mShowSelection = value;
         invalidateOptionsMenu();
         loopReset(ChangedSource.Selection);
     }

     public void onZoomChanged(double value) {
         mZoom = value;
         invalidateOptionsMenu();
     }

     private void setOffset(int value) {
         onOffsetChanged(value);
         mWavViewAndRuler.setOffsetPub(value);
     }

     public void onOffsetChanged(int value) {
         mOffset = value;
     }

     public void onStartScreenPosChanged(int value) {
         mStartScreenPos = value;
         invalidateOptionsMenu();
         loopReset(ChangedSource.StartPosition);
     }

     public void onEndScreenPosChanged(int value) {
         mEndScreenPos = value;
         invalidateOptionsMenu();
         loopReset(ChangedSource.EndPosition);
     }

     public void setPlayFileFrame(int playFileFrame) {
         // Updates the field and moves the view's cursor together, so both show the same frame.
         Log.i(TAG, "setPlayFileFrame: frame = " + playFileFrame);
         mPlayFileFrame = playFileFrame;
         mWavViewAndRuler.setPlayFileFramePub(playFileFrame);
     }

     /**
      * Decodes the file on a worker thread behind a cancelable progress dialog, with the
      * orientation locked until decoding ends. Success continues on the main thread in
      * finishOpeningSoundFile; cancel, an unreadable format and an exception each end differently
      * below.
      */
     private void loadFromFile(String filename) {
         Helper.lockOrientation(this);
         mFile = new File(filename);
         mLoadingStartTime = System.currentTimeMillis();
         mLoadingLastUpdateTime = System.currentTimeMillis();
         mLoadingKeepGoing = true;

         mProgressDialog = new ProgressDialog(EditActivity.this);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         mProgressDialog.setTitle(R.string.progress_dialog_loading);
         mProgressDialog.setCancelable(true);
         mProgressDialog.setCanceledOnTouchOutside(false);
         mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                 (dialog, which) -> mLoadingKeepGoing = false );
         mProgressDialog.setOnCancelListener(dialog -> mLoadingKeepGoing = false );

         mProgressDialog.show();
         Log.e("loadFromFile","Dialog show");

         // Throttled to one update per 100 ms like progressListener; its return value is the
         // cancel flag handed to SoundFile.create.
         final SoundFile.SoundFileProgressListener loadListener = progress -> {
             long now = System.currentTimeMillis();
             if (now - mLoadingLastUpdateTime > 100) {
                 mProgressDialog.setProgress((int) (mProgressDialog.getMax() * progress));
                 mLoadingLastUpdateTime = now;
             }
             return mLoadingKeepGoing;
         };

         // Load the sound file in a background thread
         new Thread() {
             public void run() {
                 try {
                     mSoundFile = SoundFile.create(mFile.getAbsolutePath(), mTempDir, loadListener, playListener);

                     // The orientation lock is released on the main thread whatever the outcome
                     // below.
                     Runnable runnable = () -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                     mHandler.post(runnable);


                     // A cancel during decoding discards the partial result and closes the editor
                     // from this worker thread.
                     if (!mLoadingKeepGoing) {
                         if (mSoundFile != null) {
                             mSoundFile.delete();
                         }
                         mSoundFile = null;
                         finish();
                         return;
                     }

                     // A null result means the format was not recognised; the message depends on
                     // the name, e.g. track has one part and gives the no-extension error, while
                     // track.xyz gives the bad-file error with the name.
                     if (mSoundFile == null) {
                         Log.e("mSoundFile == null","Dialog dismiss");
                         mProgressDialog.dismiss();
                         String name = mFile.getName().toLowerCase();
                         String[] components = name.split("\\.");
                         String err;
                         if (components.length < 2) {
                             err = getResources().getString(R.string.no_extension_error);
                         } else {
                             err = getResources().getString(R.string.bad_file_error) + " " + mFile.getName();
                         }

                         final String finalErr = err;
                         Runnable runnable1 = () -> handleFatalError("UnsupportedExtension", finalErr, new Exception());

                         mHandler.post(runnable1);

                         return;
                     }
                 } catch (final Exception e) {
                     Log.e("Exception","Dialog dismiss");
                     mProgressDialog.dismiss();
                     e.printStackTrace();
                     Runnable runnable = () ->  handleFatalError("ReadError", getResources().getText(R.string.read_error), e);

                     mHandler.post(runnable);

                     return;
                 }
                 Log.e("LoadGui","Dialog dismiss");
                 mProgressDialog.dismiss();

                 // Rechecked because a cancel can arrive after create has returned.
                 if (mLoadingKeepGoing) {
                     Runnable runnable = () -> finishOpeningSoundFile();

                     mHandler.post(runnable);
                 } else {
                     finish();
                 }
             }
         }.start();
     }

     /**
      * Answers true only while playing with no loop restart pending.
      */
     final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {
         @Override
         public boolean reportBufferUpdate() {
             return mIsPlaying && !mIsLooped;
         }
     };

     /**
      * Binds the decoded file to the view, turns the selection on and applies the undo preference,
      * then resets the view to the whole file and builds the caption.
      */
     private void finishOpeningSoundFile() {
         mWavViewAndRuler.setSoundFile(mSoundFile);
         mShowSelection = true;

         mSoundFile.setUndoRedoEnabled(EditorPreferenceActivity.getIsUndoRedoEnabled(this));

         initDefaultSoundFileProperties();
         UpdateFileInfo();


         updateDisplay();
     }

     private void updateDisplay() {
         // Redraws with a draw reset and refreshes the menu; updateDisplayWithotReset is the
         // variant without the reset.
         mWavViewAndRuler.updateDisplayWithDrawReset();
         invalidateOptionsMenu();
     }

     /**
      * Caption is the original file's name, a dash and the description Helper builds from the
      * SoundFile; the changed mark follows the file's current state.
      */
     private void UpdateFileInfo() {
         mCaption =
                 mSoundFile.getOriginalFile().getName() +
                         " - " +
                         Helper.getFileDescription(this, mSoundFile);
         mCurFileChanged = mSoundFile.isChanged();
         if (mCurFileChanged) {
             setChangedFileName();
         } else {
             setUnchangedFileName();
         }
     }

     /**
      * Called from onPrepareOptionsMenu, so every menu refresh catches edits that changed the
      * file's saved state, touching the text only when that state flips.
      */
     private void UpdateFileChangedMark() {
         if (mSoundFile != null) {
             if (mSoundFile.isChanged() && !mCurFileChanged) {
                 setChangedFileName();
             } else if (!mSoundFile.isChanged() && mCurFileChanged) {
                 setUnchangedFileName();
             }
             mCurFileChanged = mSoundFile.isChanged();
         }
     }

     private void setUnchangedFileName() {
         mInfo.setText(mCaption);
     }

     private void setChangedFileName() {
         mInfo.setText(CHANGED_FILE_MARK + mCaption);
     }

     /**
      * Submenu IDs double as group IDs; onOptionsItemSelected uses them to tell a submenu header
      * from a leaf item.
      */
     final int FILE_GROUP = 1;
     final int VIEW_GROUP = 3;
     final int EDIT_GROUP = 5;
     final int EFFECTS_GROUP = 7;
     final int MERGE = 8;
     final int SETTINGS = 9;

     /**
      * Not added to any menu here, though onOptionsItemSelected handles it.
      */
     final int TEST_SPACE = 1000;

     final int SAVE = 10;
     final int SAVE_AS = 11;
     final int SAVE_SELECTION_AS = 12;
     final int METADATA = 13;
     final int RINGTON = 14;
     final int EXIT = 15;

     final int SHOW_SELECTION = 30;
     final int SELECT_ALL = 31;
     final int SELECT_TO_START = 32;
     final int SELECT_TO_END = 33;
     final int FIT_SELECTION = 34;
     final int FIT_PROJECT = 35;
     final int ZOOM_IN = 36;
     final int ZOOM_OUT = 37;
     final int FREQUENCY = 38;
     final int SPECTRUM = 39;
     final int REFRESH = 40;
     final int SET_RANGE = 41;
     final int CHANNELS = 42;
     final int DYNAMIC_RANGE = 43;

     final int EDIT_UNDO = 50;
     final int EDIT_REDO = 51;
     final int EDIT_CUT = 52;
     final int EDIT_COPY = 53;
     final int EDIT_PASTE = 54;
     final int EDIT_DELETE = 55;
     final int EDIT_TRIM = 56;
     final int EDIT_TRIM_START = 57;
     final int EDIT_TRIM_END = 58;
     final int EDIT_SILENCE = 59;
     final int SWAP_CHANNALS = 60;

     /**
      * Offset added to each effect's ID to form its menu item ID, e.g. an effect with ID 3 becomes
      * item 503; onOptionsItemSelected subtracts it again.
      */
     final int EFFECTS_ID_ADD = 500;

     /**
      * Builds the File, View, Edit, Effects, Merge and Settings submenus; titles and enable states
      * are set afresh in onPrepareOptionsMenu on each refresh.
      */
     public boolean onCreateOptionsMenu(Menu menu) {
         // No menu while only the error dialog of a missing or unnamed file is shown: onCreate
         // returned before loadGui made the views and effects the menu reads.
         if (mEffectManager == null)
             return false;
         SubMenu subMenuFile = menu.addSubMenu(0, FILE_GROUP, 0, R.string.menu_file);
         subMenuFile.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         subMenuFile.add(FILE_GROUP, SAVE, 0, R.string.save_menu_name);
         subMenuFile.add(FILE_GROUP, SAVE_AS, 0, R.string.saveas_menu_name).setIcon(getIconFontDrawable(AntonIcons.Icon.as_save));
         subMenuFile.add(FILE_GROUP, SAVE_SELECTION_AS, 0, R.string.save_sel_as_menu_name);
         subMenuFile.add(FILE_GROUP, METADATA, 0, R.string.metadata_menu_name);
         subMenuFile.add(FILE_GROUP, RINGTON, 0, R.string.ringtone_menu_name);
         subMenuFile.add(FILE_GROUP, EXIT, 0, R.string.menu_exit).setIcon(getIconFontDrawable(FontAwesome.Icon.faw_sign_out));
         SubMenu subMenuView = menu.addSubMenu(0, VIEW_GROUP, 0, R.string.menu_view);
         subMenuView.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         subMenuView.add(VIEW_GROUP, SHOW_SELECTION, 0, R.string.menu_show_selection).setIcon(getIconFontDrawable(AntonIcons.Icon.as_select));
         subMenuView.add(VIEW_GROUP, SELECT_ALL, 0, R.string.menu_select_all);
         subMenuView.add(VIEW_GROUP, SELECT_TO_START, 0, R.string.menu_select_to_start);
         subMenuView.add(VIEW_GROUP, SELECT_TO_END, 0, R.string.menu_select_to_end);
         subMenuView.add(VIEW_GROUP, SET_RANGE, 0, R.string.set_range_menu);

         subMenuView.add(VIEW_GROUP, FIT_SELECTION, 0, R.string.menu_fit_selection).setIcon(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
         subMenuView.add(VIEW_GROUP, FIT_PROJECT, 0, R.string.menu_fit_project).setIcon(getIconFontDrawable(AntonIcons.Icon.as_show_all));
         subMenuView.add(VIEW_GROUP, ZOOM_IN, 0, R.string.menu_zoom_in).setIcon(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
         subMenuView.add(VIEW_GROUP, ZOOM_OUT, 0, R.string.menu_zoom_out).setIcon(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
         subMenuView.add(VIEW_GROUP, CHANNELS, 0, R.string.channels_enable_menu);
         subMenuView.add(VIEW_GROUP, DYNAMIC_RANGE, 0, R.string.dr_menu);
         subMenuView.add(VIEW_GROUP, FREQUENCY, 0, R.string.frequencyanalysis_menu_name).setIcon(getIconFontDrawable(AntonIcons.Icon.as_freq_analysis));
         subMenuView.add(VIEW_GROUP, SPECTRUM, 0, R.string.spectrum_menu_name).setIcon(getIconFontDrawable(AntonIcons.Icon.as_spectral_analysis));
         SubMenu subMenuEdit = menu.addSubMenu(0, EDIT_GROUP, 0, R.string.menu_edit);
         subMenuEdit.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         subMenuEdit.add(EDIT_GROUP, EDIT_UNDO, 0, R.string.menu_undo).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_undo));
         subMenuEdit.add(EDIT_GROUP, EDIT_REDO, 0, R.string.menu_redo).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_redo));
         subMenuEdit.add(EDIT_GROUP, EDIT_CUT, 0, R.string.menu_cut).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_cut));
         subMenuEdit.add(EDIT_GROUP, EDIT_COPY, 0, R.string.menu_copy).setIcon(getIconFontDrawable(GoogleMaterial.Icon.gmd_content_copy));
         subMenuEdit.add(EDIT_GROUP, EDIT_PASTE, 0, R.string.menu_paste).setIcon(getIconFontDrawable(AntonIcons.Icon.as_icon_paste));
         subMenuEdit.add(EDIT_GROUP, EDIT_DELETE, 0, R.string.menu_delete).setIcon(getIconFontDrawable(AntonIcons.Icon.as_delete));
         subMenuEdit.add(EDIT_GROUP, EDIT_TRIM, 0, R.string.menu_trim).setIcon(getIconFontDrawable(AntonIcons.Icon.as_trim));
         subMenuEdit.add(EDIT_GROUP, EDIT_TRIM_START, 0, R.string.menu_trim_start);
         subMenuEdit.add(EDIT_GROUP, EDIT_TRIM_END, 0, R.string.menu_trim_end);
         subMenuEdit.add(EDIT_GROUP, EDIT_SILENCE, 0, R.string.menu_silence).setIcon(getIconFontDrawable(AntonIcons.Icon.as_fill_silence));
         subMenuEdit.add(EDIT_GROUP, SWAP_CHANNALS, 0, R.string.effect_swap_channels_name);
         SubMenu subMenuEffects = menu.addSubMenu(0, EFFECTS_GROUP, 0, R.string.menu_effects);
         subMenuEffects.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         // One item per registered effect, in the manager's iteration order.
         Iterator<Effect> iterator = mEffectManager.iterator();
         while (iterator.hasNext()) {
             Effect effect = iterator.next();
             subMenuEffects.add(EFFECTS_GROUP, effect.GetID() + EFFECTS_ID_ADD, 0, effect.GetEffectMenuName());
         }
         menu.addSubMenu(0, MERGE, 0, R.string.menu_merge).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         menu.addSubMenu(0, SETTINGS, 0, R.string.menu_setting).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

         return super.onCreateOptionsMenu(menu);
     }

     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
         // Recomputes on each invalidateOptionsMenu which items and toolbar buttons are usable,
         // from the selection, zoom, undo stacks, channel count and clipboard; toolbar buttons
         // mirror their items through setStateActive.
         int maxScreenFrames = mWavViewAndRuler.getMaxScreenFrame();
         String selectionString;
         AntonIcons.Icon id;
         if (mShowSelection) {
             selectionString = getResources().getString(R.string.menu_hide_selection);
             id = AntonIcons.Icon.as_remove_selection;
             ibnSelection.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_remove_selection));
         } else {
             selectionString = getResources().getString(R.string.menu_show_selection);
             id = AntonIcons.Icon.as_select;
             ibnSelection.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_select));
         }
         menu.findItem(SHOW_SELECTION).setTitle(selectionString).setIcon(getIconFontDrawable(id));

         // Saving a selection needs at least one minimum audio buffer of file frames; the
         // inclusive selection spans end - start + 1 screen frames before conversion.
         boolean enabled = mShowSelection && mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos - mStartScreenPos + 1) >= mSoundFile.getMinAudioBufferSize();
         setMenuItemEnabled(menu.findItem(SAVE_SELECTION_AS), enabled);

         enabled = mShowSelection && mStartScreenPos != 0;
         setMenuItemEnabled(menu.findItem(SELECT_TO_START), enabled);

         enabled = mShowSelection && mEndScreenPos != mSoundFile.getMaxScreenFrame();
         setMenuItemEnabled(menu.findItem(SELECT_TO_END), enabled);

         // Zoom controls follow the view's limits: fitting the project and zooming out need room
         // above the minimum zoom, zooming in needs room below the maximum.
         enabled = mWavViewAndRuler.canFitSelection();
         setMenuItemEnabled(menu.findItem(FIT_SELECTION), enabled);
         ibnZoomSel.setStateActive(enabled);

         enabled = !mWavViewAndRuler.isZoomMin();
         setMenuItemEnabled(menu.findItem(FIT_PROJECT), enabled);
         ibnZoomFit.setStateActive(enabled);

         enabled = mSoundFile != null && !mWavViewAndRuler.isZoomMax();
         setMenuItemEnabled(menu.findItem(ZOOM_IN), enabled);
         ibnZoomIn.setStateActive(enabled);

         enabled = !mWavViewAndRuler.isZoomMin();
         setMenuItemEnabled(menu.findItem(ZOOM_OUT), enabled);
         ibnZoomOut.setStateActive(enabled);

         // Undo and redo show only while the file has undo enabled; their titles name the step
         // they would apply, e.g. Undo "Cut".
         if (mSoundFile != null && mSoundFile.isUndoRedoEnabled()) {

             menu.findItem(EDIT_UNDO).setVisible(true);
             ibnUndo.setVisibility(View.VISIBLE);
             vUndoRedoSeparator.setVisibility(View.VISIBLE);
         } else {
             menu.findItem(EDIT_UNDO).setVisible(false);
             ibnUndo.setVisibility(View.GONE);
             vUndoRedoSeparator.setVisibility(View.GONE);
         }
         if (mSoundFile != null && (mSoundFile.isUndoRedoEnabled())) {
             if (mSoundFile.getUndoSize() > 0) {
                 setMenuItemEnabled(menu.findItem(EDIT_UNDO), true);
                 menu.findItem(EDIT_UNDO).setTitle(getResources().getString(R.string.menu_undo) + " \"" + mSoundFile.getLastUndoName() + "\"");
                 ibnUndo.setStateActive(true);
             } else {
                 setMenuItemEnabled(menu.findItem(EDIT_UNDO), false);
                 menu.findItem(EDIT_UNDO).setTitle(getResources().getString(R.string.menu_undo));
                 ibnUndo.setStateActive(false);
             }
         } else {
             ibnUndo.setVisibility(View.GONE);
         }

         if (mSoundFile != null && (mSoundFile.isUndoRedoEnabled())) {
             menu.findItem(EDIT_REDO).setVisible(true);
             ibnRedo.setVisibility(View.VISIBLE);
             if (mSoundFile.getRedoSize() > 0) {
                 setMenuItemEnabled(menu.findItem(EDIT_REDO), true);
                 menu.findItem(EDIT_REDO).setTitle(getResources().getString(R.string.menu_redo) + " \"" + mSoundFile.getLastRedoName() + "\"");
                 ibnRedo.setStateActive(true);
             } else {
                 setMenuItemEnabled(menu.findItem(EDIT_REDO), false);
                 menu.findItem(EDIT_REDO).setTitle(getResources().getString(R.string.menu_redo));
                 ibnRedo.setStateActive(false);
             }
         } else {
             menu.findItem(EDIT_REDO).setVisible(false);
             ibnRedo.setVisibility(View.GONE);
         }

         // Choosing channels needs more than one channel, and swapping needs exactly two.
         enabled = mSoundFile != null && mSoundFile.getChannels() > 1;
         setMenuItemEnabled(menu.findItem(CHANNELS), enabled);

         enabled = mSoundFile != null && mSoundFile.getChannels() == 2;
         setMenuItemEnabled(menu.findItem(SWAP_CHANNALS), enabled);

         // Silence and copy need a selection longer than one screen frame.
         enabled = mShowSelection && mStartScreenPos != mEndScreenPos;
         setMenuItemEnabled(menu.findItem(EDIT_SILENCE), enabled);
         ibnSilence.setStateActive(enabled);

         enabled = mShowSelection && mStartScreenPos != mEndScreenPos;
         setMenuItemEnabled(menu.findItem(EDIT_COPY), enabled);
         ibnCopy.setStateActive(enabled);

         // Trim needs a selection shorter than the whole view and either some channels disabled
         // with a non-empty selection, in which case editTrim goes through SilenceAudio, or a kept
         // length of at least one minimum buffer.
         enabled = mShowSelection &&
                 (!mSoundFile.isAllChannelsEnabled() && mEndScreenPos != mStartScreenPos ||
                         mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos - mStartScreenPos + 1) >= mSoundFile.getMinAudioBufferSize())
                 && mEndScreenPos - mStartScreenPos < maxScreenFrames;
         setMenuItemEnabled(menu.findItem(EDIT_TRIM), enabled);
         ibnTrim.setStateActive(enabled);

         // Trim start and end apply the same buffer rule to the part from the file start to the
         // selection start, or from the selection end to the last screen frame.
         enabled = mShowSelection && mStartScreenPos != 0
                 && (!mSoundFile.isAllChannelsEnabled() ||
                 mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos) >= mSoundFile.getMinAudioBufferSize());
         menu.findItem(EDIT_TRIM_START).setEnabled(enabled);

         enabled = mShowSelection && mEndScreenPos != maxScreenFrames
                 && (!mSoundFile.isAllChannelsEnabled() ||
                 mSoundFile.screenFrameToFileFrameWithCorrection(maxScreenFrames - mEndScreenPos) >= mSoundFile.getMinAudioBufferSize());
         menu.findItem(EDIT_TRIM_END).setEnabled(enabled);

         enabled = mSoundFile != null && (!isBufferEmpty());
         setMenuItemEnabled(menu.findItem(EDIT_PASTE), enabled);
         ibnPaste.setStateActive(enabled);

         // Cut and delete check what remains: the screen frames minus the inclusive selection,
         // e.g. 1000 frames with a selection 100..899 leave 1000 - 899 + 100 - 1 = 200 to convert
         // and compare. With some channels disabled the length is not checked.
         enabled = mShowSelection && mStartScreenPos != mEndScreenPos &&
                 (!mSoundFile.isAllChannelsEnabled() || mSoundFile.screenFrameToFileFrameWithCorrection(maxScreenFrames - mEndScreenPos + mStartScreenPos - 1) >= mSoundFile.getMinAudioBufferSize());
         setMenuItemEnabled(menu.findItem(EDIT_CUT), enabled);
         ibnCut.setStateActive(enabled);

         enabled = mShowSelection && mStartScreenPos != mEndScreenPos &&
                 (!mSoundFile.isAllChannelsEnabled() || mSoundFile.screenFrameToFileFrameWithCorrection(maxScreenFrames - mEndScreenPos + mStartScreenPos - 1) >= mSoundFile.getMinAudioBufferSize());
         setMenuItemEnabled(menu.findItem(EDIT_DELETE), enabled);
         ibnDelete.setStateActive(enabled);

         // An effect is enabled unless it excludes itself for this file and, with a selection
         // shown, only when the selection is longer than one screen frame.
         Iterator<Effect> iterator = mEffectManager.iterator();
         while (iterator.hasNext()) {
             Effect effect = iterator.next();
             menu.findItem(effect.GetID() + EFFECTS_ID_ADD).setEnabled(
                     !effect.CheckWhetherSkipInMenu(mSoundFile) && (!mShowSelection || mShowSelection && mStartScreenPos != mEndScreenPos));
         }

         UpdateFileChangedMark();

         return super.onPrepareOptionsMenu(menu);
     }

     /**
      * Disabled items keep their icon but draw it at alpha 100 of 255.
      */
     private void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
         if (enabled) {
             menuItem.setEnabled(true);
             if (menuItem.getIcon() != null) {
                 menuItem.getIcon().setAlpha(255);
             }
         } else {
             menuItem.setEnabled(false);
             if (menuItem.getIcon() != null) {
                 menuItem.getIcon().setAlpha(100);
             }
         }
     }

     public boolean onOptionsItemSelected(MenuItem item) {
         int id = item.getItemId();
         Log.i(TAG, "onOptionsItemSelected: id =" + id);
         // Any leaf item pauses playback; opening a submenu header leaves it running.
         if (id != FILE_GROUP && id != VIEW_GROUP && id != EDIT_GROUP && id != EFFECTS_GROUP) {
             if (mIsPlaying) {
                 handlePause();
             }
         }

         if (item.getGroupId() == EFFECTS_GROUP) {
             Log.i("onOptionsItemSelected", "EFFECTS_GROUP");
             // Prepares the chosen effect: range from the selection, the file, an optional
             // free-space check, Init, then a confirmation step. A failed Init or a declined
             // askBefore stops here; an effect with a dialog shows it and is run from the dialog's
             // callbacks such as onEffectDialogOkClick, one without runs at once.
             mCurEffect = mEffectManager.GetEffect(item.getItemId() - EFFECTS_ID_ADD);

             Analytics.sendCategory("Effects", mCurEffect.GetEnglishName());

             setEffectRange(mCurEffect);
             mCurEffect.setSoundFile(mSoundFile);
             if (mCurEffect.isHeedCheckSizeOnOpen()) {
                 if (!isEnoghSize(mCurEffect.getNeedSize(), Helper.getBytesAvailable(mTempDir))) {
                     return true;
                 }
             }
             if (!mCurEffect.Init()) {
                 handleError(getResources().getString(R.string.effect_init_error));
                 return true;
             }
             if (!mCurEffect.askBefore()) {
                 return true;
             }

             DialogFragment dialogFragment = mCurEffect.getDialog();
             if (dialogFragment != null) {
                 dialogFragment.show(getSupportFragmentManager(), "MyDialog");
             } else {
                 executeEffect(mCurEffect);
             }

         } else {
             final int itemId = item.getItemId();
             switch (itemId) {
                 case MERGE:
                     Analytics.sendCategory("Menu-Merge", "Merge");
                     onMerge();
                     break;
                 case TEST_SPACE:
                     onTestSpace();
                     break;
                 case SAVE:
                     Analytics.sendCategory("Saving", "Save");
                     save(SaveEnd.NONE);
                     break;
                 case SAVE_AS:
                     Analytics.sendCategory("Saving", "Save as (Menu - Fail)");
                     saveAs(SaveEnd.NONE);
                     break;
                 case SAVE_SELECTION_AS:
                     Analytics.sendCategory("Saving", "Save selection as");
                     saveAs(SaveEnd.SELECTED);
                     break;
                 case METADATA:
                     Analytics.sendCategory("Menu-File", "Metadata");
                     onMetadata();
                     break;
                 case SETTINGS:
                     onSettings();
                     break;
                 case RINGTON:
                     Analytics.sendCategory("Menu-File", "Rington");
                     onRingtonWithPermissions();
                     break;
                 case EXIT:
                     onExit();
                     break;
                 case SHOW_SELECTION:
                     resetShowSelection(!mShowSelection);
                     break;
                 case SELECT_ALL:
                     mWavViewAndRuler.selectAll();
                     break;
                 case SELECT_TO_START:
                     mWavViewAndRuler.selectToStart();
                     break;
                 case SELECT_TO_END:
                     mWavViewAndRuler.selectToEnd();
                     break;
                 case SPECTRUM:
                     Analytics.sendCategory("Menu-View", "Spectrum Analysis");
                     spectrumAnalysis();
                     break;
                 case EDIT_SILENCE:
                     editSilenceAudio(null, mStartScreenPos, mEndScreenPos);
                     break;
                 case FIT_SELECTION:
                     mWavViewAndRuler.fitSelection();
                     break;
                 case FIT_PROJECT:
                     mWavViewAndRuler.fitProject();
                     break;
                 case ZOOM_IN:
                     mWavViewAndRuler.zoomIn();
                     break;
                 case ZOOM_OUT:
                     mWavViewAndRuler.zoomOut();
                     break;
                 case FREQUENCY:
                     Analytics.sendCategory("Menu-View", "Frequency Analysis");
                     frequencyAnalysis();
                     break;
                 case REFRESH:
                     refreshDrawData();
                     break;
                 case SET_RANGE:
                     Analytics.sendCategory("Menu-View", "Set Range");
                     showSelectionDialog();
                     break;
                 case CHANNELS:
                     Analytics.sendCategory("Menu-View", "Channels");
                     onChannels();
                     break;
                 case DYNAMIC_RANGE:
                     Analytics.sendCategory("Menu-View", "DynamicRange");
                     onDynamicRange();
                     break;


                 case EDIT_COPY:
                     editCopy();
                     break;
                 case EDIT_PASTE:
                     editPaste();
                     break;
                 case EDIT_CUT:
                     editCut();
                     break;
                 case EDIT_TRIM:
                     editTrim();
                     break;
                 case EDIT_TRIM_START:
                     editTrimStart();
                     break;
                 case EDIT_TRIM_END:
                     editTrimEnd();
                     break;
                 case EDIT_DELETE:
                     editDelete();
                     break;
                 case EDIT_UNDO:
                     editUndo();
                     break;
                 case EDIT_REDO:
                     editRedo();
                     break;
                 case SWAP_CHANNALS:
                     Analytics.sendCategory("Menu-Edit", "Swap Channels");
                     onSwapChannels();
                     break;
             }
         }
         return super.onOptionsItemSelected(item);
     }

     /**
      * Each of these opens its dialog with no state passed in; the dialogs read what they need
      * from this activity.
      */
     private void onDynamicRange() {
         new DynamicRangeDialog().show(this.getSupportFragmentManager(), null);
     }

     private void onTestSpace() {
         TestSpaceDialog fragment = TestSpaceDialog.newInstance();
         fragment.show(getSupportFragmentManager(), "TestDialog");
     }


     /**
      * Warns with both sizes and returns false when the free bytes are below the need, e.g. 10 MB
      * needed with 4 MB free; equal values pass.
      */
     private boolean isEnoghSize(long limit, float curSafeDirSize) {
         if (curSafeDirSize < limit) {
             String size = Helper.bytes2String(this, limit);

             DialogHelper.showWarning(this, getString(R.string.saveas_low_space),
                     getString(R.string.saveas_low_space_description, Helper.bytes2String(this, (long) curSafeDirSize), size));
             return false;
         }
         return true;
     }

     /**
      * Runs the swap directly, without a dialog or the Init and askBefore steps the menu path
      * uses, over the range setEffectRange picks.
      */
     private void onSwapChannels() {
         Effect effect = new EffectSwapChannels(this, mTempDir);
         setEffectRange(effect);
         effect.setSoundFile(mSoundFile);
         executeEffect(effect);
     }

     private void onChannels() {
         // The channel dialog starts from the file's current per-channel enable flags.
         if (mSoundFile.getChannels() > 1) {
             SelectChannelDialog selectChannelDialog = SelectChannelDialog.newInstance(mSoundFile.getChannelsEnables());
             selectChannelDialog.show(getSupportFragmentManager(), "MyDialog");
         }
     }

     /**
      * Publishes the current temp-data size in App.curDirSize before opening the preference
      * screen, and flags the return so onResume reapplies preferences.
      */
     private void onSettings() {
         App.curDirSize = getTempDirSize();
         Intent intent = new Intent(this, EditorPreferenceActivity.class);
         startActivity(intent);
         mSettingsChanged = true;
     }

     /**
      * Bytes a temp-dir move has to carry: the undo/redo files plus the clipboard file.
      */
     private long getTempDirSize() {
         return mSoundFile.getUndoRedoFilesSize() + getBufferSize();
     }

     private long getBufferSize() {
         long size = 0;
         if (App.mBufferFile != null) {
             size += App.mBufferFile.length();
         }
         return size;
     }

     private void onRingtonWithPermissions() {
         // From Android 6 setting the default ringtone needs the write-settings grant, given on a
         // system settings screen; nothing is set on that path, so the user picks the menu item
         // again after granting.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             boolean settingsCanWrite = Settings.System.canWrite(this);
             if (!settingsCanWrite) {
                 // If do not have write settings permission then open the Can modify system settings panel.
                 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                 intent.setData(Uri.parse("package:" + getPackageName()));
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 startActivity(intent);
             } else {
                 // If permission is granted, then go ahead with setting ringtone
                 onRington();
             }
         } else {
             onRington();
         }
     }

     @Override
     public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         // Result of a runtime permission request made with REQUEST_RINGTONE: a grant sets the
         // ringtone, a refusal shows a long toast.
         if (requestCode == REQUEST_RINGTONE) {
             if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 onRington();
             } else {
                 Toast.makeText(this,
                         "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission",
                         Toast.LENGTH_LONG).show();
             }
         }
     }

     /**
      * Writes a copy named Rington plus the title next to the original and makes it the default
      * ringtone. A WAV stays WAV and any other source becomes MP3; an unchanged MP3 or WAV is
      * copied byte for byte, anything else is exported and the ringtone is set once the export
      * reports back with the RINGTON callback.
      */
     private void onRington() {
         String originalFilePath = mSoundFile.getOriginalFile().getAbsolutePath();
         String dir = FilenameUtils.getFullPathNoEndSeparator(originalFilePath);
         String extension = FilenameUtils.getExtension(originalFilePath);
         String newExtension;
         if (extension.equalsIgnoreCase("wav")) {
             newExtension = "wav";
         } else {
             newExtension = "mp3";
         }
         mSoundFile.refreshMetadata();
         // Slashes and backslashes in the title become underscores so it cannot add directory
         // levels, e.g. title A/B gives Rington_A_B.mp3; a missing or empty title gives plain
         // Rington.
         String tail = mSoundFile.getMetadata() != null && !mSoundFile.getMetadata().getTitle().isEmpty() ? '_' + mSoundFile.getMetadata().getTitle().replace('/', '_').replace('\\', '_') : "";
         String newName = "Rington" + tail;
         // Helper picks a name not yet taken, so an earlier ringtone copy is not overwritten.
         String ringtonFileName = Helper.getUniqueName(dir + "/" + newName + "." + newExtension);
         if ((extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wav")) && !mSoundFile.isChanged()) {
             //copy to public folder
             File newFile = new File(ringtonFileName);
             try {
                 FileUtils.copyFile(mSoundFile.getOriginalFile(), newFile);
                 setRington(newFile);
             } catch (IOException e) {
                 e.printStackTrace();
                 Toast.makeText(this, R.string.saveas_exception_io, Toast.LENGTH_SHORT).show();
             }
         } else {
             mSaveEndCallback = SaveEnd.RINGTON;
             IExportFactory exportFactory = ExportFactory.createExportFromFile(ringtonFileName);
             if (exportFactory != null) {
                 ExportFragment exportFragment = exportFactory.create(this);
                 exportFragment.setSaveEndedListener(this);
                 exportFragment.execute(this, mSoundFile, new File(ringtonFileName),
                         0,
                         0, false);
             }
         }
     }

     private void onMerge() {
         // The merge dialog gets the current view state so it can hand back an adjusted one.
         MergeDialog mergeDialog = MergeDialog.newInstance(mSoundFile.getOriginalFile().getAbsolutePath(), mTempDir, mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
         mergeDialog.setMergeEndedListener(this);
         mergeDialog.show(getSupportFragmentManager(), MERGE_DIALOG);
     }

     @Override
     public void reportMergeEnded(SoundViewParams soundViewParams) {
         if (soundViewParams != null) {
             mWavViewAndRuler.resetDraw();
             setSoundViewParams(soundViewParams);
         }
         mSoundFile.initAudioTrack();
         mSoundFile.setPlayListener(playListener);
     }

     public void resetPlayListener() {
         mSoundFile.initAudioTrack();
         mSoundFile.setPlayListener(playListener);
     }

     private void onExit() {
         onExitSave(SaveEnd.EXIT);
     }

     /**
      * Gate for leaving the editor or saving for a purpose. With unsaved changes the user may save
      * first, and the callback then runs when the save ends, or discard, or cancel. An untouched
      * fresh recording gets a second dialog about its name; otherwise the callback runs at once.
      * Nothing happens before a file is loaded.
      */
     public void onExitSave(final SaveEnd saveCallback) {
         if (mSoundFile == null) {
             return;
         }
         if (mSoundFile.isChanged()) {
             AlertDialog.Builder builder;
             builder = new AlertDialog.Builder(this);
             builder.setCancelable(true);
             builder.setMessage(R.string.ask_before_closing)
                     .setCancelable(false)
                     .setPositiveButton(getResources().getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             save(saveCallback);
                         }
                     })
                     .setNegativeButton(getResources().getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                             executeSaveEndCallback(saveCallback, null);
                         }
                     })
                     .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                         }
                     })
                     .setTitle(R.string.unsaved_changes);
             AlertDialog dialog = builder.create();
             dialog.show();
         } else if (mRecordingFilename != null) {
             AlertDialog.Builder builderRecord = new AlertDialog.Builder(EditActivity.this);
             builderRecord
                     .setCancelable(true)
                     .setMessage(R.string.ask_before_closing)
                     .setCancelable(false)
                     .setPositiveButton(getResources().getString(R.string.alert_yes_button), new DialogInterface.OnClickListener() {
                         // Yes clears the recording name, so finish reports RESULT_CANCELED
                         // instead of returning it; No keeps the name.
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                             mRecordingFilename = null;
                             executeSaveEndCallback(saveCallback, null);
                         }
                     })
                     .setNegativeButton(getResources().getString(R.string.alert_no_button), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                             executeSaveEndCallback(saveCallback, null);
                         }
                     })
                     .setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                             dialog.cancel();
                         }
                     })
                     .setTitle(R.string.unsaved_changes);
             AlertDialog alert = builderRecord.create();
             alert.show();
         } else {
             executeSaveEndCallback(saveCallback, null);
         }
     }

     /**
      * NONE and SELECTED need nothing after a save; msg is the saved path and is used only for the
      * ringtone.
      */
     private void executeSaveEndCallback(SaveEnd saveEnd, String msg) {
         switch (saveEnd) {
             case RINGTON:
                 setRington(msg);
                 break;
             case BACK:
                 finish();
                 break;
             case EXIT:
                 App.close();
         }
     }

     /**
      * Registers the file in the media store as a ringtone and notification sound, copies its
      * bytes into the new entry and makes that entry the default ringtone. The MIME type follows
      * the extension: mp3 as audio/mpeg, anything else as audio/x-wav. The store's dates are in
      * seconds, hence the division by 1000.
      */
     private void setRington(File ringtonFile) {
         String extension = FilenameUtils.getExtension(ringtonFile.getName());
         String mimeType;
         if (extension.equalsIgnoreCase("mp3")) {
             mimeType = AUDIO_MP3;
         } else {
             mimeType = AUDIO_WAV;
         }
         long currentTimeMillis = System.currentTimeMillis();
         long lastModifiedTimeMillis = ringtonFile.lastModified();

         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.DISPLAY_NAME, ringtonFile.getName());
         values.put(MediaStore.MediaColumns.TITLE, ringtonFile.getName());
         values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
         values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
         values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
         values.put(MediaStore.Audio.Media.IS_ALARM, false);
         values.put(MediaStore.Audio.Media.IS_MUSIC, false);
         values.put(MediaStore.MediaColumns.DATE_ADDED, (int) (currentTimeMillis / 1000));
         values.put(MediaStore.MediaColumns.DATE_MODIFIED, (int) (lastModifiedTimeMillis / 1000));
         Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtonFile.getAbsolutePath());
         Uri newUri = this.getContentResolver().insert(uri, values);
         // Apps may not set the store's file path (_data); the store's entry gets the file's bytes.
         try (OutputStream out = getContentResolver().openOutputStream(newUri)) {
             FileUtils.copyFile(ringtonFile, out);
         } catch (IOException e) {
             Toast.makeText(this, R.string.saveas_exception_io, Toast.LENGTH_SHORT).show();
             return;
         }
         RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);
         Toast.makeText(this, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT).show();
     }


     private void setRington(String ringtoneFileName) {
         setRington(new File(ringtoneFileName));
     }

     /**
      * Back goes through the same save question before finishing.
      */
     public void onBackPressed() {
         onExitSave(SaveEnd.BACK);
     }


     public void onClick(View view) {
         // Buttons drawn inactive ignore clicks, and every button except zoom drops a click within
         // one second of the last accepted one, e.g. 600 ms later.
         if (view instanceof ImageButtonWithInactive && !((ImageButtonWithInactive) view).isStateActive()) {
             return;
         }
         if (view.getId() != R.id.ibnMainZoomIn && view.getId() != R.id.ibnMainZoomOut) {
             if (System.currentTimeMillis() - mLastClickTime < 1000) {
                 return;
             }
         }
         mLastClickTime = System.currentTimeMillis();
         // While playing, buttons that change or analyse the audio pause first; navigation, zoom,
         // selection, save, copy and loop leave playback running.
         if (mIsPlaying) {
             switch (view.getId()) {
                 case R.id.ibnFreqAnalyse:
                 case R.id.ibnMainCut:
                 case R.id.ibnMainDelete:
                 case R.id.ibnMainPaste:
                 case R.id.ibnMainRedo:
                 case R.id.ibnMainSilence:
                 case R.id.ibnMainTrim:
                 case R.id.ibnMainUndo:
                 case R.id.ibnSpectrumAnalyse:
                     handlePause();
                     break;
                 default:
                     break;
             }
         }

         switch (view.getId()) {
             case R.id.ibnMainPlay:
                 Analytics.sendCategory("Tools", "Play");
                 onPlay();
                 break;
             case R.id.ibnMainNext:
                 Analytics.sendCategory("Tools", "Step-foward");
                 onEndPlayPos();
                 break;
             case R.id.ibnMainPrevious:
                 Analytics.sendCategory("Tools", "Step-backward");
                 onStartPlayPos();
                 break;
             case R.id.ibnMainZoomIn:
                 Analytics.sendCategory("Tools", "ZoomIn");
                 mWavViewAndRuler.zoomIn();
                 break;
             case R.id.ibnMainZoomOut:
                 Analytics.sendCategory("Tools", "ZoomOut");
                 mWavViewAndRuler.zoomOut();
                 break;
             case R.id.ibnMainSelection:
                 Analytics.sendCategory("Tools", "ShowSelection");
                 resetShowSelection(!mShowSelection);
                 break;
             case R.id.ibnMainZoomSel:
                 Analytics.sendCategory("Tools", "ZoomSelected");
                 mWavViewAndRuler.fitSelection();
                 break;
             case R.id.ibnMainZoomFit:
                 Analytics.sendCategory("Tools", "ZoomFit");
                 mWavViewAndRuler.fitProject();
                 break;
             case R.id.ibnMainUndo:
                 Analytics.sendCategory("Tools", "Undo");
                 editUndo();
                 break;
             case R.id.ibnMainRedo:
                 Analytics.sendCategory("Tools", "Redo");
                 editRedo();
                 break;
             case R.id.ibnMainSave:
                 Analytics.sendCategory("Saving", "Save as (Tools)");
                 saveAs(SaveEnd.NONE);
                 break;
             case R.id.ibnMainCopy:
                 Analytics.sendCategory("Tools", "Copy");
                 editCopy();
                 break;
             case R.id.ibnMainPaste:
                 Analytics.sendCategory("Tools", "Paste");
                 editPaste();
                 break;
             case R.id.ibnMainCut:
                 Analytics.sendCategory("Tools", "Cut");
                 editCut();
                 break;
             case R.id.ibnMainDelete:
                 Analytics.sendCategory("Tools", "Delete");
                 editDelete();
                 break;
             case R.id.ibnMainSilence:
                 Analytics.sendCategory("Tools", "Silence");
                 editSilenceAudio(null, mStartScreenPos, mEndScreenPos);
                 break;
             case R.id.ibnMainTrim:
                 Analytics.sendCategory("Tools", "Trim");
                 editTrim();
                 break;
             case R.id.ibnFreqAnalyse:
                 Analytics.sendCategory("Tools", "Frequency Analysis");
                 frequencyAnalysis();
                 break;
             case R.id.ibnSpectrumAnalyse:
                 Analytics.sendCategory("Tools", "Spectrum Analysis");
                 spectrumAnalysis();
                 break;
             case R.id.ibnLoop:
                 Analytics.sendCategory("Waveform", "Loop");
                 onLoop();
                 break;
         }
     }

     private void setLoopImage() {
         // Black marks looping off and light gray marks it on; the image is left alone while the
         // loop button preference is off.
         if (mLoopButtonEnabled) {
             Drawable drawable = new IconicsDrawable(this).icon(MaterialDesignIconic.Icon.gmi_repeat).color(!mLoopEnabled ? Color.BLACK : Color.LTGRAY).sizeDp(24);
             ibnLoop.setImageDrawable(drawable);
         }
     }

     /**
      * Toggles looping and writes it to preferences, so the next editor starts the same way.
      */
     private void onLoop() {
         Log.i(TAG, "onLoop: ");
         if (!mLoopButtonEnabled) {
             return;
         }
         mLoopEnabled = !mLoopEnabled;
         Log.i(TAG, "onLoop: mLoopEnabled = " + mLoopEnabled);
         saveLoopEnableToPref();
         setLoopImage();
     }

     private void saveLoopEnableToPref() {
         EditorPreferenceActivity.setLoopEnabled(this, mLoopEnabled);
     }

     /**
      * Reverts the last step; when the restored data asks for a screen reset the view returns to
      * the whole file. Caption and display are refreshed either way.
      */
     private void editUndo() {
         if (mSoundFile == null) {
             return;
         }
         if (mSoundFile.getUndoSize() > 0) {
             UndoRedoData undoRedoData = mSoundFile.undo();
             if (undoRedoData != null) {
                 if (undoRedoData.isScreenReset()) {
                     initDefaultSoundFileProperties();
                 }
                 UpdateFileInfo();
                 updateDisplay();
             }
         }
     }

     private void editRedo() {
         if (mSoundFile == null) {
             return;
         }
         if (mSoundFile.getRedoSize() > 0) {
             UndoRedoData undoRedoData = mSoundFile.redo();
             if (undoRedoData != null) {
                 if (undoRedoData.isScreenReset()) {
                     initDefaultSoundFileProperties();
                 }
                 UpdateFileInfo();
                 updateDisplay();
             }
         }
     }

     public void setFileSaved() {
         if (mSoundFile != null) {
             mSoundFile.setFileSaved();
             invalidateOptionsMenu();
         }
     }

     /**
      * Resets the view to zoom 1, no offset, cursor at frame 0 and a selection over all screen
      * frames, e.g. 800 screen frames give 0..799; mShowSelection keeps its value.
      */
     public void initDefaultSoundFileProperties() {
         mZoom = 1.0;
         mOffset = 0;
         setPlayFileFrame(0);
         int screenFrames = mSoundFile.getScreenFrames();
         mStartScreenPos = 0;
         mEndScreenPos = screenFrames - 1;
         mWavViewAndRuler.setSoundViewParams(new SoundViewParams(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection));
         updateDisplay();
     }

     public File getBufferFile() {
         return App.mBufferFile;
     }

     /**
      * Opens the clipboard WAV only to count its frames; -1 signals a read error.
      */
     private int getBufferFrames() {
         WavReader wavReader = new WavReader(App.mBufferFile);
         try {
             wavReader.Open();
             int frames = wavReader.getFrames();
             wavReader.CloseFile();
             return frames;
         } catch (IOException e) {
             e.printStackTrace();
         }
         return -1;
     }

     /**
      * Copies the selection through a Copy operation after checking the temp dir can hold it;
      * executeOperation adopts the buffer file the operation names as the new clipboard.
      */
     private void editCopy() {
         if (mShowSelection && mStartScreenPos < mEndScreenPos) {
             int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
             int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

             boolean enoughSize = isEnoghSize(mSoundFile.getSizeToSave(startFrame, endFrame), Helper.getBytesAvailable(mTempDir));
             if (!enoughSize) {
                 return;
             }

             Copy copy = new Copy(this, mTempDir);
             copy.setProgressListener(progressListener);
             copy.setSoundFile(mSoundFile);
             copy.SetOperatinApplyRange(startFrame, endFrame);
             executeOperation(copy);
         }
     }

     /**
      * Empty means no clipboard file is set; a set file that proves unreadable or frameless is
      * dropped in editPaste.
      */
     public boolean isBufferEmpty() {
         return App.mBufferFile == null;
     }

     /**
      * Inserts the clipboard. An unreadable or empty clipboard is dropped and the menu refreshed.
      * With all channels active it replaces the selection, or goes in at the cursor when none is
      * shown, after a check of the estimated final size. With some channels disabled it is written
      * at the cursor or selection start, and the size grows only if it runs past the file end.
      */
     private void editPaste() {
         if (mSoundFile != null && !isBufferEmpty()) {
             int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
             int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
             Paste paste = new Paste(this, mTempDir, getBufferFile());
             int bufferFrames = getBufferFrames();
             if (bufferFrames <= 0) {
                 App.mBufferFile = null;
                 invalidateOptionsMenu();
                 return;
             }
             paste.setProgressListener(progressListener);
             paste.setSoundFile(mSoundFile);
             boolean enoughSize;
             if (mSoundFile.isAllChannelsEnabled()) {
                 // Clip bytes are frames times channels times sample width, e.g. 44100 frames of
                 // 16-bit stereo give 44100 * 2 * 2 = 176400.
                 long pasteSize = (bufferFrames * mSoundFile.getChannels()) * mSoundFile.getBytewidth();
                 if (mShowSelection) {
                     long cutSize = mSoundFile.getSizeToSave(startFrame, endFrame);
                     long finalSize = mSoundFile.getSizeToSave() - cutSize + pasteSize;
                     enoughSize = isEnoghSize(finalSize, Helper.getBytesAvailable(mTempDir));
                     if (!enoughSize) {
                         return;
                     }
                     paste.SetOperatinApplyRange(startFrame, endFrame);
                 } else {
                     long finalSize = mSoundFile.getSizeToSave() + pasteSize;
                     enoughSize = isEnoghSize(finalSize, Helper.getBytesAvailable(mTempDir));
                     if (!enoughSize) {
                         return;
                     }
                     // An end one frame before the start marks an empty range, so nothing is
                     // replaced and the clip goes in at the cursor.
                     paste.SetOperatinApplyRange(mPlayFileFrame, mPlayFileFrame - 1);
                 }
                 executeOperation(paste);
             } else {
                 int insertFrame;
                 if (!mShowSelection) {
                     insertFrame = mPlayFileFrame;
                 } else {
                     insertFrame = startFrame;
                 }
                 long finalSize = mSoundFile.getSizeToSave();
                 // e.g. a 100000-frame file, insertion at 90000 and a 20000-frame clip give 110000
                 // frames, sized from the active channels only.
                 int resultFrames = insertFrame + bufferFrames;
                 if (resultFrames > mSoundFile.getFileFrames()) {
                     finalSize = resultFrames * mSoundFile.getActiveChannels() * mSoundFile.getBytewidth();
                 }
                 enoughSize = isEnoghSize(finalSize, Helper.getBytesAvailable(mTempDir));
                 if (!enoughSize) {
                     return;
                 }
                 paste.SetOperatinApplyRange(insertFrame, insertFrame);
                 executeOperation(paste);
             }
         }
     }


     /**
      * Moves the selection into the clipboard: checks space for the clip, then refuses a result
      * too short to play. Remaining frames are the total minus the inclusive selection, e.g. 1000
      * frames with a selection 100..199 leave 1000 - 199 + 100 - 1 = 900.
      */
     private void editCut() {
         if (mShowSelection && mStartScreenPos < mEndScreenPos) {
             int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
             int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
             long resultSize = mSoundFile.getSizeToSave(startFrame, endFrame);
             boolean enoghSize = isEnoghSize(resultSize, Helper.getBytesAvailable(mTempDir));
             if (!enoghSize) {
                 return;
             }
             int resultFrames = mSoundFile.getFileFrames() - endFrame + startFrame - 1;
             boolean allowed = checkResultSize(resultFrames);
             if (!allowed) {
                 return;
             }
             Cut cut = new Cut(this, mTempDir);
             cut.setProgressListener(progressListener);
             cut.setSoundFile(mSoundFile);
             cut.SetOperatinApplyRange(startFrame, endFrame);
             executeOperation(cut);
         }
     }

     /**
      * A result at or below the minimum audio buffer size is refused with an alert and false.
      */
     private boolean checkResultSize(int resultFrames) {
         if (resultFrames <= mSoundFile.getMinAudioBufferSize()) {
             new AlertDialog.Builder(this)
                     .setTitle(R.string.alert_title_failure)
                     .setMessage(R.string.too_small_error)
                     .setPositiveButton(R.string.alert_ok_button, null)
                     .setCancelable(false)
                     .show();
             return false;
         }
         return true;
     }

     /**
      * Copies a view state produced by an operation into the fields and then into the view; a null
      * state skips the fields but is still passed to the view.
      */
     private void setSoundViewParams(SoundViewParams soundViewParams) {
         if (soundViewParams != null) {
             mZoom = soundViewParams.getZoom();

             mStartScreenPos = soundViewParams.getStartScreenPos();
             mEndScreenPos = soundViewParams.getEndScreenPos();
             mOffset = soundViewParams.getOffset();
             setPlayFileFrame(soundViewParams.getPlayFileFrame());
             mShowSelection = soundViewParams.isShowSelection();
             invalidateOptionsMenu();
         }
         mWavViewAndRuler.setSoundViewParams(soundViewParams);
     }


     /**
      * Time values from the selection dialog become screen frames before the view moves; the menu
      * and a running loop follow the new bound.
      */
     public void setStartFileTime(long startTime) {
         mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);
         mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
         invalidateOptionsMenu();
         loopReset(ChangedSource.StartPosition);
     }

     public void setEndFileTime(long endTime) {
         mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
         mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
         invalidateOptionsMenu();
         loopReset(ChangedSource.EndPosition);
     }

     /**
      * Milliseconds to file frames, rounded: 1500 ms at 44100 Hz give 1.5 * 44100 = 66150.
      */
     private int getFileFrameFromTime(long time) {
         int fileFrame = (int) Math.round((1.0 * time / 1000) * mSoundFile.getSampleRate());
         return fileFrame;
     }

     public void setPlayFileTime(long playTime) {
         int playFileFrame = getFileFrameFromTime(playTime);
         setPlayFileFrame(playFileFrame);
     }

     /**
      * With all channels active the selection is removed from the file; with some disabled the
      * work goes to editSilenceAudio with DeleteSingleBase. The result must stay above the minimum
      * buffer.
      */
     private void editDelete() {
         if (mShowSelection) {
             if (mSoundFile.isAllChannelsEnabled()) {
                 int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                 int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
                 int resultFrames = mSoundFile.getFileFrames() - endFrame + startFrame - 1;
                 boolean allowed = checkResultSize(resultFrames);
                 if (!allowed) {
                     return;
                 }
                 // The shorter file may need another draw mode; when the mode differs, a Refresh
                 // rebuilds the draw data after the delete.
                 int newAudioMode = new DrawData(mSoundFile.getChannels(), resultFrames, true).getDrawMode();
                 int oldAudioMode = mSoundFile.getDrawMode();

                 if (mSoundFile.editDelete(getResources().getString(R.string.menu_delete), mStartScreenPos, mEndScreenPos)) {
                     // Maps the cursor onto the shortened file: inside the deleted range it moves
                     // to the start, after it shifts left by the deleted length, before it stays,
                     // e.g. deleting 100..199 moves 150 to 100, 250 to 150 and leaves 50.
                     int newPlayFrame = mPlayFileFrame <= endFrame && mPlayFileFrame > startFrame ? startFrame :
                             (mPlayFileFrame > endFrame ? mPlayFileFrame - (endFrame - startFrame + 1) : mPlayFileFrame);
                     mWavViewAndRuler.resetDraw();
                     // The selection collapses to its start.
                     setSoundViewParams(new SoundViewParams(mOffset, mZoom, mStartScreenPos, mStartScreenPos, newPlayFrame, mShowSelection));
                     if (newAudioMode != oldAudioMode) {
                         executeRefresh();
                     }

                 }
             } else {
                 editSilenceAudio(new DeleteSingleBase(this), mStartScreenPos, mEndScreenPos);
             }
         }
     }

     /**
      * The trim variants pass different screen ranges to editTrim: the selection, screen frame 0
      * to the selection start, or the selection end to the last screen frame.
      */
     private void editTrim() {
         if (mShowSelection) {
             editTrim(mStartScreenPos, mEndScreenPos);
         }
     }

     private void editTrimStart() {
         if (mShowSelection) {
             editTrim(0, mStartScreenPos);
         }
     }

     private void editTrimEnd() {
         if (mShowSelection) {
             editTrim(mEndScreenPos, mWavViewAndRuler.getMaxScreenFrame());
         }
     }

     /**
      * With all channels active the file is cut to the given range and the view shows the whole
      * result; the cursor keeps its place relative to the range start, or goes to 0 if outside,
      * e.g. range 1000..2999 with cursor 1500 gives cursor 500 in 2000 frames.
      */
     private void editTrim(int startFrame, int endFrame) {
         if (mSoundFile.isAllChannelsEnabled()) {
             int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(startFrame);
             int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(endFrame);
             int resultFrames = endFileFrame - startFileFrame + 1;
             boolean allowed = checkResultSize(resultFrames);
             if (!allowed) {
                 return;
             }
             int newAudioMode = new DrawData(mSoundFile.getChannels(), resultFrames, true).getDrawMode();
             int oldAudioMode = mSoundFile.getDrawMode();

             if (mSoundFile.editTrim(getResources().getString(R.string.menu_trim), startFrame, endFrame)) {
                 int newPlayFrame = mPlayFileFrame <= endFileFrame && mPlayFileFrame >= startFileFrame ? mPlayFileFrame - startFileFrame : 0;

                 // The screen frame count is refreshed for the shorter file before it is read for
                 // the full-view selection.
                 mWavViewAndRuler.updateMaxScreenFrames();
                 int maxScreenFrame = mWavViewAndRuler.getMaxScreenFrame();
                 mWavViewAndRuler.resetDraw();
                 setSoundViewParams(new SoundViewParams(0, 1.0, 0, maxScreenFrame, newPlayFrame, mShowSelection));
                 if (newAudioMode != oldAudioMode) {
                     executeRefresh();
                 }
             }
         } else {
             editSilenceAudio(new TrimSingleBase(this), startFrame, endFrame);
         }
     }

     /**
      * With all channels active the current selection is silenced in place, ignoring the
      * arguments; with some disabled the arguments give the range and the ISingleBase (null for
      * plain silence, Delete or Trim variants otherwise) is handed to a SilenceAudio operation.
      * The space check there uses the whole file's size.
      */
     private void editSilenceAudio(ISingleBase iSingleBase, int startFrame, int endFrame) {
         if (mShowSelection) {
             if (mSoundFile.isAllChannelsEnabled()) {
                 Log.e("isAllChannelsEnabled","+");
                 if (mSoundFile.editSilence(getResources().getString(R.string.menu_silence), mStartScreenPos, mEndScreenPos)) {
                     Log.e("editSilence","+");
                     updateDisplay();
                 }
             } else {
                 Log.e("isAllChannelsEnabled","-");
                 int startFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(startFrame);
                 int endFileFrame = mSoundFile.screenFrameToFileFrameWithCorrection(endFrame);
                 float bytesAvailable = Helper.getBytesAvailable(mTempDir);
                 boolean enoughSize = isEnoghSize(mSoundFile.getSizeToSave(), bytesAvailable);
                 if (!enoughSize) {
                     return;
                 }
                 SilenceAudio silenceAudio = new SilenceAudio(this, mTempDir, iSingleBase);
                 silenceAudio.setProgressListener(progressListener);
                 silenceAudio.setSoundFile(mSoundFile);
                 silenceAudio.SetOperatinApplyRange(startFileFrame, endFileFrame);
                 executeOperation(silenceAudio);
             }
         }
     }

     /**
      * Switches the play icon between play and pause and shows the loop button only while playing
      * with the button enabled.
      */
     private void enableDisableButtons() {
         if (mIsPlaying) {
             ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
             if (mLoopButtonEnabled) {
                 ibnLoop.setVisibility(View.VISIBLE);
             }
         } else {
             ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
             ibnLoop.setVisibility(View.GONE);
         }

     }

     /**
      * Synchronized with the other playback state changes; stops the track, pushes the current
      * cursor back to the view so it stays where playback stopped, and clears play and loop state.
      */
     private synchronized void handlePause() {
         Log.i(TAG, "Pause");
         if (mSoundFile.getAudioTrack() != null && mIsPlaying) {
             mSoundFile.getAudioTrack().stop();
         }

         setPlayFileFrame(mPlayFileFrame);
         mIsLooped = false;
         mIsPlaying = false;
         mLoopPosCorrection = 0;
         enableDisableButtons();
     }

     /**
      * Like handlePause but without touching the cursor, for callers that set it themselves.
      */
     private synchronized void handleStopPlay() {
         Log.i(TAG, "Stop");
         if (mSoundFile.getAudioTrack() != null && mIsPlaying) {
             mSoundFile.getAudioTrack().stop();
         }

         mIsLooped = false;
         mIsPlaying = false;
         mLoopPosCorrection = 0;
         enableDisableButtons();
     }


     /**
      * Moves the cursor forward to the next boundary: before the selection to its start, inside it
      * to its end, at or after its end to the last frame; without a selection to the last frame
      * with the view scrolled to its end, e.g. selection 1000..2000 with cursor 1500 goes to 2000.
      */
     private void onEndPlayPos() {
         if (mIsPlaying) {
             handleStopPlay();
         }
         if (mShowSelection) {
             int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
             int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
             if (mPlayFileFrame < startFrame) {
                 setPlayFileFrame(startFrame);
                 mWavViewAndRuler.setOffsetGoalStart();
             } else if (mPlayFileFrame >= endFrame) {
                 setPlayFileFrame(mSoundFile.getFileFrames() - 1);
                 mWavViewAndRuler.setOffsetGoal(mSoundFile.getMaxScreenFrame());
             } else {
                 setPlayFileFrame(endFrame);
                 mWavViewAndRuler.setOffsetGoalEnd();
             }
             mWavViewAndRuler.updateDisplay();
         } else {
             int offsetGoal = mWavViewAndRuler.getMaxOffset();
             setPlayFileFrame(mSoundFile.getFileFrames() - 1);
             setOffset(offsetGoal);
             mWavViewAndRuler.updateDisplay();
         }
     }

     /**
      * Moves the cursor back to the previous boundary: at or before the selection start to 0,
      * after its end to the end, inside to the start, e.g. cursor 2500 with selection 1000..2000
      * goes to 2000.
      */
     private void onStartPlayPos() {
         if (mIsPlaying) {
             handleStopPlay();
         }
         if (mShowSelection) {
             int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
             int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
             if (mPlayFileFrame <= startFrame) {
                 setPlayFileFrame(0);
                 mWavViewAndRuler.setOffsetGoal(0);
             } else if (mPlayFileFrame > endFrame) {
                 setPlayFileFrame(endFrame);
                 mWavViewAndRuler.setOffsetGoalEnd();
             } else {
                 setPlayFileFrame(startFrame);
                 mWavViewAndRuler.setOffsetGoalStart();
             }
             mWavViewAndRuler.updateDisplay();
         } else {
             setPlayFileFrame(0);
             setOffset(0);
             mWavViewAndRuler.updateDisplay();
         }
     }

     /**
      * Toggles playback. Without a selection it plays to the end. With one, the cursor's sector
      * fixes the end and the loop start: before the selection it plays to the selection start and
      * loops from 0, inside it plays to the selection end and loops from its start, after it plays
      * to the file end and loops from the selection end, e.g. selection 1000..2000 with cursor 500
      * plays 500..1000.
      */
     public synchronized void onPlay() {

         try {

             if (mIsPlaying) {
                 handlePause();
                 return;
             }
             if (mSoundFile.getAudioTrack() == null) {
                 return;
             }
             int width = mSoundFile.getBytewidth();
             // Only sample widths from 0 to 4 bytes are played; anything else returns silently.
             if (width < 0 || width > 4) {
                 return;
             }
             mPlayStartFileFrame = mPlayFileFrame;
             if (!mShowSelection) {
                 mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                 // A cursor parked on the last frame would play nothing, so playback starts again
                 // from 0.
                 if (mPlayStartFileFrame == mPlayEndFrame) {
                     mPlayStartFileFrame = 0;
                 }
                 mPlayFrameLoopStart = 0;
                 mPlaySector = PlaySector.All;
             } else {
                 int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
                 int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
                 // Likewise a cursor at the file end, or at the selection end when the selection
                 // reaches the last screen frame, restarts from 0.
                 if (mPlayStartFileFrame == mSoundFile.getFileFrames() - 1 ||
                         mPlayStartFileFrame == mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos)
                                 && mEndScreenPos == mSoundFile.getMaxScreenFrame()) {
                     mPlayStartFileFrame = 0;
                 }

                 if (mPlayStartFileFrame < start) {
                     mPlayEndFrame = start;
                     mPlayFrameLoopStart = 0;
                     mPlaySector = PlaySector.Start;

                 } else if (mPlayStartFileFrame >= end) {
                     mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                     mPlayFrameLoopStart = end;
                     mPlaySector = PlaySector.End;
                 } else {
                     mPlayEndFrame = end;
                     mPlayFrameLoopStart = start;
                     mPlaySector = PlaySector.Selected;
                 }
             }
             startPlayThread(mPlayStartFileFrame, mPlayEndFrame);
         } catch (Exception e) {
             e.printStackTrace();
         }
     }

     /**
      * Refuses a range below the minimum buffer with a toast. Otherwise it marks playing before
      * the thread starts, so display updates track the cursor at once, and samples the playback
      * head as the base for getCurPosition.
      */
     private void startPlayThread(int start, int end) {
         Log.i(TAG, "startPlayThread: ");
         if (isTooShort(start, end)) {
             Toast.makeText(this, R.string.too_shot_play, Toast.LENGTH_SHORT).show();
             Log.i(TAG, "Too short");
             handleStopPlay();
             return;
         }

         PlayThread playThread = new PlayThread(start, end);
         mIsPlaying = true;
         enableDisableButtons();
         mLoopPosCorrection = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
         mIsLooped = false;
         mWavViewAndRuler.updateDisplay();
         playThread.start();
     }

     /**
      * Plays one range per pass and, while looping stays on and playback continues, takes the next
      * pass from the shared loop fields, so range changes made by loopReset apply from the next
      * pass.
      */
     class PlayThread extends Thread {
         private int playStartFileFrame;
         private int playEndFrame;
         private int playFrameLoopStart;

         public PlayThread(int playStartFileFrame, int playEndFrame) {
             this.playStartFileFrame = playStartFileFrame;
             this.playEndFrame = playEndFrame;
         }

         @Override
         public void run() {
             Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
             mPlayThreadRunning = true;
             try {
                 mSoundFile.initPlayResample();
                 mSoundFile.getAudioTrack().play();
                 do {
                     // loopReset can shrink the shared range while looping; a range below the
                     // minimum buffer stops playback on the main thread and ends the thread.
                     if (isTooShort(mPlayFrameLoopStart, mPlayEndFrame)) {
                         Runnable runnable = new Runnable() {
                             public void run() {
                                 Toast.makeText(EditActivity.this, R.string.too_shot_play, Toast.LENGTH_SHORT).show();
                                 Log.i(TAG, "Too short");
                                 handleStopPlay();
                             }
                         };
                         mHandler.post(runnable);
                         mPlayThreadRunning = false;
                         return;
                     }

                     // PlaySound gets a copy of the block list cut to this pass's range.
                     Blocks blocks = mSoundFile.getBlocks().copy(playStartFileFrame, playEndFrame);
                     if (!mSoundFile.PlaySound(blocks)) {
                         // A false result counts as an error only while playback was not stopped
                         // and no loop restart or range reset was pending.
                         if (mIsPlaying && !mIsLooped && !mLoopRangeReset) {
                             Runnable runnable = new Runnable() {
                                 public void run() {
                                     handlePause();
                                     handleError(getResources().getString(R.string.play_error));
                                 }
                             };
                             mHandler.post(runnable);
                             mPlayThreadRunning = false;
                             Log.i(TAG, "play thread exeption");
                             return;
                         }
                     }
                     Log.i(TAG, "loop in thread");
                     // The next pass resumes where the head is now, e.g. a pass begun at 1000 with
                     // 300 frames played resumes at 1300; past the loop end or after a restart
                     // request it returns to the loop start, and the head is sampled again as the
                     // new base.
                     if (mLoopEnabled) {
                         playStartFileFrame = getCurPosition() + mPlayStartFileFrame;
                         if (playStartFileFrame >= mPlayEndFrame || mIsLooped) {
                             Log.i(TAG, "run: reset");
                             playStartFileFrame = mPlayFrameLoopStart;
                         }
                         mPlayStartFileFrame = playStartFileFrame;
                         playEndFrame = mPlayEndFrame;
                         mLoopPosCorrection = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
                     }
                     if (mIsLooped) {
                         Log.i(TAG, "run: Looped");
                         mIsLooped = false;
                     }
                 } while (mLoopEnabled && mIsPlaying);
             } catch (final Exception e) {
                 e.printStackTrace();
                 Runnable runnable = new Runnable() {
                     public void run() {
                         handlePause();
                         handleExeption(getResources().getString(R.string.play_exception), e);
                     }
                 };
                 mHandler.post(runnable);
             }
             mPlayThreadRunning = false;
             Log.i(TAG, "end play thread");
         }
     }

     /**
      * Counts two bytes per sample: 100 stereo frames give 100 * 2 * 2 = 400 bytes to compare with
      * the minimum buffer size.
      */
     private boolean isTooShort(int start, int end) {
         return (end - start) * mSoundFile.getChannels() * 2 < mSoundFile.getMinAudioBufferSize();
     }

     @Override
     public void onShortTouch(int frame) {
         if (mIsPlaying) {
             handlePause();
         }
         Log.i(TAG, "onShortTouch: ");
         setPlayFileFrame(frame);
         mWavViewAndRuler.updateDisplay();
     }

     /**
      * Called on each waveform redraw. While playing it derives the cursor from the playback head,
      * keeps it centred, and at the range end either requests a loop restart or stops with the
      * cursor on the end frame. If the cursor stays put for more than 500 consecutive updates,
      * playback is stopped.
      */
     public void onWavViewDisplayUpdate() {
         if (mIsPlaying) {
             Log.i(TAG, "onWavViewDisplayUpdate: ");
             int oldFrame = mPlayFileFrame;
             setPlayFileFrame(getCurPosition() + mPlayStartFileFrame);
             int screenFrame = mSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
             // Follow the cursor unless the whole loop range is already on screen
             boolean needScroll = !mLoopEnabled || mSoundFile.fileFrameToScreenFrame(mPlayFrameLoopStart) < mOffset ||
                     mSoundFile.fileFrameToScreenFrame(mPlayEndFrame) > mOffset + mSoundFile.getMaxScreenFrame() * (double) mZoom;
             if (needScroll) {
                 // Centres the cursor: the offset goal is its screen frame minus half the visible
                 // frames.
                 mWavViewAndRuler.setOffsetGoalNoUpdate(screenFrame - mWavViewAndRuler.getHalfDisplayFrames());
             }
             if (mPlayFileFrame >= mPlayEndFrame) {
                 if (mLoopEnabled) {
                     // The restart is requested once; mIsLooped stays set until the play thread,
                     // or a new one, takes it up.
                     if (!mIsLooped) {
                         handleLoopPlay();
                     }
                 } else {
                     handleStopPlay();
                     setPlayFileFrame(mPlayEndFrame);
                 }
             } else {
                 if (oldFrame == mPlayFileFrame) {
                     playHoldCount += 1;
                     if (playHoldCount > 500) {
                         handleStopPlay();
                         playHoldCount = 0;
                     }
                 } else {
                     playHoldCount = 0;
                 }
             }
         }
     }

     /**
      * Frames played in the current pass: head position minus the base taken when it started. With
      * online resampling the count is multiplied by the sample rate factor, e.g. 22050 with factor
      * 2 gives 44100. Any failure yields 0.
      */
     private int getCurPosition() {
         int curPos = 0;
         try {
             curPos = mSoundFile.getAudioTrack().getPlaybackHeadPosition() - mLoopPosCorrection;
             if (mSoundFile.isOnlineResample()) {
                 curPos *= mSoundFile.getSampleRateFactor();
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         return curPos;
     }

     /**
      * Adapts a running loop to a moved selection bound or toggled selection. Only the bound of
      * the sector being played matters: the start while before the selection, either bound while
      * inside, the end while after. The loop restarts when the cursor falls outside the new range,
      * e.g. playing 1000..2000 at 1800 with the end moved to 1500 restarts at 1000.
      */
     private synchronized void loopReset(ChangedSource changedSource) {
         if (!isPlaying() || !mLoopEnabled) {
             return;
         }
         boolean restart = false;
         int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
         int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
         Log.i(TAG, "loopReset: source = " + changedSource + " sector = " + mPlaySector);
         if (changedSource == ChangedSource.StartPosition && mPlaySector == PlaySector.Start) {
             mPlayEndFrame = start;
             if (mPlayFileFrame >= start) {
                 mPlayFrameLoopStart = 0;
                 restart = true;
             }
         } else if ((changedSource == ChangedSource.StartPosition || changedSource == ChangedSource.EndPosition) && mPlaySector == PlaySector.Selected) {
             mPlayEndFrame = end;
             mPlayFrameLoopStart = start;
             if (mPlayFileFrame >= end || mPlayFileFrame < start) {
                 restart = true;
             }
         } else if (changedSource == ChangedSource.EndPosition && mPlaySector == PlaySector.End) {
             // In the End sector the end is reset to the file end only when the cursor lies before
             // the new selection end.
             mPlayFrameLoopStart = end;
             if (mPlayFileFrame < end) {
                 mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                 restart = true;
             }
         } else if (changedSource == ChangedSource.Selection) {
             if (!mShowSelection) {
                 mPlayEndFrame = mSoundFile.getFileFrames() - 1;
                 mPlayFrameLoopStart = 0;
                 mPlaySector = PlaySector.All;
                 restart = true;
             } else {
                 mPlayEndFrame = end;
                 mPlayFrameLoopStart = start;
                 mPlaySector = PlaySector.Selected;
                 if (mPlayFileFrame >= end || mPlayFileFrame < start) {
                     restart = true;
                 }
             }
         }

         if (restart) {
             mPlayStartFileFrame = mPlayFrameLoopStart;
             handleLoopPlay();
         }
     }

     /**
      * While the play thread is alive it only sets mIsLooped and the thread restarts itself on its
      * next pass; with no thread a new one starts at the loop start.
      */
     private void handleLoopPlay() {
         Log.i(TAG, "Loop End Restart");
         if (mPlayThreadRunning) {
             mIsLooped = true;
         } else {
             setPlayFileFrame(mPlayFrameLoopStart);
             mPlayStartFileFrame = mPlayFrameLoopStart;
             Log.i(TAG, "handleLoopPlay: ls = " + mPlayFrameLoopStart + " playEnd = " + mPlayEndFrame + " mPlayFileFrame " + mPlayFileFrame);
             startPlayThread(mPlayFrameLoopStart, mPlayEndFrame);
         }
     }

     public void onCursorScreenPosChanged(int pos) {
     }

     @Override
     public void onFirstDisplayUpdate() {
     }

     /**
      * A long press on either selection marker opens the exact start/end dialog.
      */
     public void onStartMarkerLongPress() {
         Analytics.sendCategory("Waveform", "Selection");
         showSelectionDialog();
     }

     /**
      * Passes the selection bounds as times, the file length and the cursor time.
      */
     private void showSelectionDialog() {
         StartEndSelectionDialog startEndSelectionDialog = StartEndSelectionDialog.newInstance(this,
                 mSoundFile.screenFrameToTime(mStartScreenPos),
                 mSoundFile.screenFrameToTime(mEndScreenPos),
                 mSoundFile.getMaxTime(),
                 mSoundFile.getTimeFromFileFrame(mPlayFileFrame));
         startEndSelectionDialog.show(getSupportFragmentManager(), "MyDialog");
     }

     public void onEndMarkerLongPress() {
         Analytics.sendCategory("Waveform", "Selection");
         showSelectionDialog();
     }

     /**
      * Tapping a channel toggles it; view and menu refresh only when the file accepts the change.
      */
     public void onChannelActionUp(int channel) {
         Analytics.sendCategory("Waveform", "Channel", Integer.toString(channel));
         Log.i(TAG, "onChannelActionUp: channel = " + channel);
         boolean enable = !mSoundFile.isChannelEnabled(channel);
         if (mSoundFile.setChannelEnabled(channel, enable)) {
             updateDisplayWithotReset();
         }
     }

     public void updateDisplayWithotReset() {
         mWavViewAndRuler.updateDisplay();
         invalidateOptionsMenu();
     }

     @Override
     public boolean isPlaying() {
         return mIsPlaying;
     }

     /**
      * Alert whose OK closes the editor; with an exception it is titled as a failure and sets
      * RESULT_CANCELED first.
      */
     private void showFinalAlert(Exception e, CharSequence message) {
         CharSequence title;
         if (e != null) {
             title = getResources().getText(R.string.alert_title_failure);
             setResult(Activity.RESULT_CANCELED, new Intent());
         } else {
             title = getResources().getText(R.string.alert_title_success);
         }
         new AlertDialog.Builder(this)
                 .setTitle(title)
                 .setMessage(message)
                 .setPositiveButton(R.string.alert_ok_button, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         finish();
                     }
                 })
                 .setCancelable(false)
                 .show();
     }

     private void handleFatalError(CharSequence errorInternalName, CharSequence errorString, Exception exception) {
         // Prints the stack trace and shows the closing alert with the given message.
         exception.printStackTrace();
         showFinalAlert(exception, errorString);
     }

     /**
      * Both alert variants stay quiet once the activity is finishing.
      */
     private void handleExeption(String message, Exception e) {
         e.printStackTrace();
         if (!isFinishing()) {
             showAlert(getResources().getString(R.string.exception), message);
         }
     }

     private void handleError(String message) {
         if (!isFinishing()) {
             showAlert(getResources().getString(R.string.error), message);
         }
     }

     /**
      * A failure to show the dialog is only logged.
      */
     private void showAlert(String title, String message) {
         try {
             new AlertDialog.Builder(this)
                     .setTitle(title)
                     .setMessage(message)
                     .setPositiveButton(R.string.alert_ok_button, null)
                     .setCancelable(false)
                     .show();
         } catch (Exception e) {
             e.printStackTrace();
         }
     }

     private void refreshDrawData() {
         executeRefresh();
     }

     /**
      * Rebuilds draw data through a Refresh operation over the selected file frames.
      */
     private void executeRefresh() {
         Refresh refresh = new Refresh(this, mTempDir);
         refresh.setProgressListener(progressListener);
         refresh.setSoundFile(mSoundFile);
         refresh.SetOperatinApplyRange(mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos), mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
         executeOperation(refresh);
     }

     /**
      * Runs an edit on a worker thread behind a progress dialog with the orientation locked.
      * Success applies the view state the operation returns, refreshes display and menu as it
      * asks, and adopts a new clipboard file; a failure not caused by cancel shows an error; an
      * exception ends the process and shows it; a cancel restores the draw data saved first. Every
      * path posts the orientation unlock.
      */
     public void executeOperation(final Operation operation) {
         Helper.lockOrientation(this);
         // Snapshot taken before the run so that a cancel can put the waveform data back.
         final DrawData oldDrawData = mSoundFile.getDrawData().copy();
         mLoadingLastUpdateTime = System.currentTimeMillis();
         mLoadingKeepGoing = true;

         mProgressDialog = new ProgressDialog(EditActivity.this);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         mProgressDialog.setTitle(operation.GetProcessName() + "...");
         // Only cancelable operations get a Cancel button, and only they can be dismissed with
         // back.
         mProgressDialog.setCancelable(operation.isCancelable());
         mProgressDialog.setCanceledOnTouchOutside(false);
         if (operation.isCancelable()) {
             mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                     (dialog, which) ->  mLoadingKeepGoing = false );
         }
         mProgressDialog.setOnCancelListener(dialog -> mLoadingKeepGoing = false );
         mProgressDialog.show();

         // Run the progress thread
         new Thread() {
             public void run() {
                 try {
                     boolean success = operation.doOperation();
                     if (!success) {
                         // A failure after a cancel is not reported; it falls through to the
                         // canceled branch below.
                         if (mLoadingKeepGoing) {
                             mProgressDialog.dismiss();
                             Runnable runnable1 = () -> {
                                 handleError(getResources().getText(R.string.operation_error) + " \"" + operation.GetOperationName() + "\"");
                                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                             };

                             mHandler.post(runnable1);
                             return;
                         }
                     }
                 } catch (final Exception e) {
                     operation.EndProcess(false);
                     mProgressDialog.dismiss();
                     e.printStackTrace();
                     Runnable runnable = () ->  {
                         handleExeption(getResources().getString(R.string.operation_exception) + " \"" + operation.GetOperationName() + "\"", e);
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                     };

                     mHandler.post(runnable);

                     return;
                 }
                 mProgressDialog.dismiss();

                 if (mLoadingKeepGoing) {
                     Runnable runnable = () -> {
                         SoundViewParams soundViewParams = operation.afterEffect(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
                         if (soundViewParams != null) {
                             mWavViewAndRuler.resetDraw();
                             setSoundViewParams(soundViewParams);
                         } else {
                             if (operation.RefreshDisplay()) {
                                 mWavViewAndRuler.updateDisplayWithDrawReset();
                             }
                         }
                         if (operation.InvalidateMenu()) {
                             invalidateOptionsMenu();
                         }

                         String bufferFileName = operation.getBufferFileName();
                         if (bufferFileName != null) {
                             setBufferFile(bufferFileName);
                         }
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                     };

                     mHandler.post(runnable);
                 } else {
                     Runnable runnable = () ->  {
                         if (operation.RefreshDisplay()) {
                             mSoundFile.setDrawData(oldDrawData);
                         }
                         updateDisplay();
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                     };

                     mHandler.post(runnable);
                 }
             }
         }.start();
     }

     /**
      * Makes a new temp file the clipboard: the old clipboard is deleted, then the file is renamed
      * onto the fixed clipboard name, or copied and its source deleted when renaming fails, as it
      * does across storage volumes. If the copy fails too, the global name is pointed at the temp
      * file so it still serves as clipboard.
      */
     public void setBufferFile(String bufferFileName) {
         if (App.mBufferFile != null && App.mBufferFile.exists()) {
             App.mBufferFile.delete();
         }

         File bufferTmpFile = new File(bufferFileName);
         File bufferFile = new File(App.mBufferFileName);
         boolean res = bufferTmpFile.renameTo(bufferFile);
         if (!res) {
             try {
                 FileUtils.copyFile(bufferTmpFile, bufferFile);
                 bufferTmpFile.delete();
             } catch (IOException e) {
                 App.mBufferFileName = bufferFileName;
                 e.printStackTrace();
             }
         }
         App.mBufferFile = new File(App.mBufferFileName);
     }

     /**
      * An effect uses the selection unless it demands the full file or no selection is shown; the
      * full range runs from 0 to the last frame, e.g. 0..44099 for one second at 44100 Hz.
      */
     private void setEffectRange(Effect effect) {
         if (mShowSelection && (!effect.CheckWhetherFullRange())) {
             Log.i("SetEffectApplyRange", String.valueOf(mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos)));
             Log.i("SetEffectApplyRangeEnd", String.valueOf(mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos)));
             effect.SetEffectApplyRange(mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos), mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
         } else {
             effect.SetEffectApplyRange(0, mSoundFile.getFileFrames() - 1);
         }
     }

     /**
      * The space check uses mCurEffect, the effect the menu prepared, while the effect passed in
      * is the one run.
      */
     public void onEffectDialogOkClick(Effect effect) {
         if (mCurEffect.isHeedCheckSizeOnStart()) {
             if (!isEnoghSize(mCurEffect.getNeedSize(), Helper.getBytesAvailable(mTempDir))) {
                 return;
             }
         }

         executeEffect(effect);
     }

     /**
      * Same worker pattern as executeOperation but always cancelable. Success applies the effect's
      * view state or redraws, and rebuilds the audio track and caption when the effect asks for
      * it. A cancel clears mCurEffect and restores the saved draw data; an exception clears it too
      * and is shown.
      */
     private void executeEffect(final Effect effect) {
         Helper.lockOrientation(this);
         final DrawData oldDrawData = mSoundFile.getDrawData().copy();
         mLoadingLastUpdateTime = System.currentTimeMillis();
         mLoadingKeepGoing = true;

         effect.setProgressListener(progressListener);

         mProgressDialog = new ProgressDialog(EditActivity.this);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         mProgressDialog.setTitle(effect.GetProcessName() + "...");
         mProgressDialog.setCancelable(true);
         mProgressDialog.setCanceledOnTouchOutside(false);
         mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         mLoadingKeepGoing = false;
                     }
                 });
         mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 mLoadingKeepGoing = false;
             }
         });
         mProgressDialog.show();

         // Run the progress thread
         new Thread() {
             public void run() {
                 try {
                     boolean success = effect.doEffect();
                     Log.i("DO_EFFECT", String.valueOf(success));

                     if (!success) {
                         if (mLoadingKeepGoing) {
                             mProgressDialog.dismiss();
                             Runnable runnable1 = new Runnable() {
                                 public void run() {
                                     handleError(getResources().getString(R.string.effect_error) + " \"" + effect.GetEffectName() + "\"");
                                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                 }
                             };
                             mHandler.post(runnable1);
                             return;
                         }
                     }
                 } catch (final Exception e) {
                     effect.EndProcess(false);
                     mProgressDialog.dismiss();
                     e.printStackTrace();
                     Runnable runnable = new Runnable() {
                         public void run() {
                             mCurEffect = null;
                             handleExeption(getResources().getString(R.string.effect_exception) + " \"" + effect.GetEffectName() + "\"", e);
                             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                         }
                     };
                     mHandler.post(runnable);
                     return;
                 }
                 mProgressDialog.dismiss();

                 if (mLoadingKeepGoing) {
                     Runnable runnable = new Runnable() {
                         public void run() {
                             SoundViewParams soundViewParams = effect.afterEffect(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
                             if (soundViewParams != null) {
                                 mWavViewAndRuler.resetDraw();
                                 setSoundViewParams(soundViewParams);
                                 invalidateOptionsMenu();
                             } else {
                                 updateDisplay();
                             }
                             if (effect.ResetAudioTrack()) {
                                 mSoundFile.initAudioTrack();
                                 UpdateFileInfo();
                                 updateDisplay();
                             }
                             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                         }
                     };
                     mHandler.post(runnable);
                 } else {
                     Runnable runnable = new Runnable() {
                         public void run() {
                             mCurEffect = null;
                             mSoundFile.setDrawData(oldDrawData);
                             updateDisplay();
                             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                         }
                     };
                     mHandler.post(runnable);
                 }
             }
         }.start();
     }

     private void frequencyAnalysis() {
         // Frequency analysis works on a selection, so one is turned on first.
         if (!mShowSelection) {
             resetShowSelection(true);
         }
         FrequencyAnalysisDialog frequencyAnalysisDialog = FrequencyAnalysisDialog.newInstance(this, mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
         frequencyAnalysisDialog.show(getSupportFragmentManager(), "MyDialog");
     }

     private void spectrumAnalysis() {
         SpectrumAnalysisDialog spectrumAnalysisDialog = SpectrumAnalysisDialog.newInstance(this, mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection);
         spectrumAnalysisDialog.show(getSupportFragmentManager(), "MyDialog");
     }

     /**
      * The analysis dialogs report back with a view state, applied after a draw reset.
      */
     public void reportEnd(final SoundViewParams soundViewParams) {
         mWavViewAndRuler.resetDraw();
         setSoundViewParams(soundViewParams);
     }


     private void onMetadata() {
         new MetadataDialog().show(this.getSupportFragmentManager(), null);
     }

     /**
      * Computes the duration in seconds only for the log, e.g. 88200 frames at 44100 Hz give 2.0;
      * it returns true for every input.
      */
     private boolean isAllowed(boolean forSelection) {
         double time = 1.0 * (forSelection ? mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos - mStartScreenPos) : mSoundFile.getFileFrames()) / mSoundFile.getSampleRate();
         Log.i(TAG, "isAllowed: time = " + time);
         return true;
     }

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     private void triggerStorageAccessFramework() {
         Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
         startActivityForResult(intent, REQUEST_CODE_STORAGE_ACCESS);
     }

     @TargetApi(Build.VERSION_CODES.LOLLIPOP)
     private boolean writeAllowed(File file) {
         Uri uri = Uri.fromFile(file.getParentFile());
         getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
         return true;
     }

     /**
      * Saves over the original file; a name with no matching exporter goes to Save As instead. The
      * export runs in an ExportFragment reporting to reportSaveEnded, so mSaveEndCallback and the
      * refreshed metadata are set before it starts.
      */
     private void save(SaveEnd saveCallback) {
         boolean forSelection = saveCallback == SaveEnd.SELECTED;
         if (!isAllowed(forSelection) && !isSubscribed()) {
             FreeLimitsDialogSecond freeLimitsDialog = new FreeLimitsDialogSecond();
             freeLimitsDialog.setCancelable(false);
             freeLimitsDialog.show(getSupportFragmentManager(), "MyDialog");
         } else {
             if (!ExportFactory.isFilenameSupported(mSoundFile.getOriginalFile().getName())) {
                 saveAs(saveCallback);
             } else {

                 mSaveEndCallback = saveCallback;
                 mSoundFile.refreshMetadata();
                 IExportFactory exportFactory = ExportFactory.createExportFromFile(mSoundFile.getOriginalFile().getName());
                 if (exportFactory != null) {
                     ExportFragment exportFragment = exportFactory.create(this);
                     exportFragment.setSaveEndedListener(this);
                     exportFragment.execute(this, mSoundFile, mSoundFile.getOriginalFile(),
                             mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                             mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos), forSelection);
                 }
             }
         }
     }

     /**
      * What to do once the current save completes; read in onEndCallback and reportSaveEnded.
      */
     SaveEnd mSaveEndCallback;

     /**
      * NONE and SELECTED only save, with SELECTED limiting the export to the selection; BACK
      * finishes, EXIT closes the app and RINGTON sets the saved file as ringtone afterwards.
      */
     public enum SaveEnd {
         NONE,
         BACK,
         EXIT,
         RINGTON,
         SELECTED
     }

     /**
      * Runs after a successful save, from reportSaveEnded or the loadlist broadcast. A full save
      * that is not a ringtone makes the saved file the new original and marks it saved. The
      * pending recording name is cleared after a full save, and after a ringtone save only if the
      * ringtone was written over the recording itself.
      */
     public void onEndCallback(String msg, boolean saveSelectedOnly, int frames) {
         if (!saveSelectedOnly && mSaveEndCallback != SaveEnd.RINGTON) {
             setOriginalFile(new File(msg));
             setFileSaved();
         }

         Toast.makeText(this, getResources().getString(R.string.saveas_end_msg) + " " + msg, Toast.LENGTH_SHORT).show();
         String length = Helper.formatPlayerTime(frames / mSoundFile.getSampleRate());
         Analytics.sendCategory("Saving", "Formats", FilenameUtils.getExtension(msg));
         Analytics.sendCategory("Saving", "Saved (All)", length + " s");
         if (mSaveEndCallback == SaveEnd.SELECTED || mSaveEndCallback == SaveEnd.RINGTON) {
             if (mSaveEndCallback == SaveEnd.RINGTON && mRecordingFilename != null && mRecordingFilename.equals(msg)) {
                 mRecordingFilename = null; //we don't want to delete ringtone
             }
         } else {
             mRecordingFilename = null; //we don't want to delete full file
         }
         SaveEnd whatNext = mSaveEndCallback;
         executeSaveEndCallback(whatNext, msg);
     }

     /**
      * Handles an export result. An error with a false result deletes the partial output and is
      * shown as canceled; a success without error updates the original for full non-ringtone saves
      * and continues in onEndCallback; an error with a true result shows the matching warning.
      */
     @Override
     public void reportSaveEnded(SaveErrorType errorType, boolean result, File file, boolean saveSelectedOnly, int frames) {
         if (errorType != SaveErrorType.None) {
             if (!result) {
                 file.delete();
             }
         }
         if (errorType == SaveErrorType.None) {
             if (result) {
                 if (mSaveEndCallback != SaveEnd.RINGTON) {
                     if (!saveSelectedOnly) {
                         setOriginalFile(file);
                         setFileSaved();
                     }

                     Toast.makeText(this, getResources().getString(R.string.saveas_end_msg) + " " + file.getName(), Toast.LENGTH_SHORT).show();
                 }
                 onEndCallback(file.getAbsolutePath(), saveSelectedOnly, frames);
             }

         } else {
             if (!result) {
                 Toast.makeText(this, getResources().getString(R.string.saveas_canceled), Toast.LENGTH_SHORT).show();

             } else {
                 switch (errorType) {
                     case ExceptionIO:
                         DialogHelper.showWarning(this, R.string.alert_title_failure, R.string.saveas_exception_io);
                         break;
                     case ErrorEncodeIO:
                         DialogHelper.showWarning(this, R.string.alert_title_failure, R.string.saveas_error_encode_io);
                         break;
                     case ErrorInitialization:
                         DialogHelper.showWarning(this, R.string.alert_title_failure, R.string.saveas_error_init);
                         break;
                     case ErrorEncode:
                         DialogHelper.showWarning(this, R.string.alert_title_failure, R.string.saveas_error_encode);
                         break;
                     case ExceptionEncode:
                         DialogHelper.showWarning(this, R.string.alert_title_failure, R.string.saveas_exception_encode);
                         break;
                     default:
                         break;
                 }

             }
         }
     }

     /**
      * Opens Save As under its tag so the folder picker's answer can find it; mSaveEndCallback is
      * set now and read when the export reports back.
      */
     private void saveAs(SaveEnd saveCallback) {
         boolean forSelection = saveCallback == SaveEnd.SELECTED;
         if (!isAllowed(forSelection) && !isSubscribed()) {
             Analytics.sendCategory("Saving", "Limitation message");
             new FreeLimitsDialogSecond().show(getSupportFragmentManager(), "MyDialog");
         } else {
             mSaveEndCallback = saveCallback;
             SaveAsDialog saveAsDialog = SaveAsDialog.newInstance(mSoundFile.getOriginalFile().getAbsolutePath(), mStartScreenPos, mEndScreenPos, forSelection);
             saveAsDialog.show(getSupportFragmentManager(), SAVE_DIALOG);
         }
     }


     /**
      * Plays an effect preview: the audio track starts on the calling thread, doPreview runs on a
      * worker behind a cancelable dialog, and the track is stopped after it returns or throws.
      * Unlike executeEffect, nothing is applied to the file or the view afterwards.
      */
     public void executePreview(final Effect effect) {
         mSoundFile.initPlayResample();
         mSoundFile.getAudioTrack().play();
         Helper.lockOrientation(this);
         mLoadingLastUpdateTime = System.currentTimeMillis();
         mLoadingKeepGoing = true;

         effect.setProgressListener(progressListener);

         mProgressDialog = new ProgressDialog(EditActivity.this);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
         mProgressDialog.setTitle(getResources().getString(R.string.effect_listen) + " " + effect.GetEffectName() + "...");
         mProgressDialog.setCancelable(true);
         mProgressDialog.setCanceledOnTouchOutside(false);
         mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
                 new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         mLoadingKeepGoing = false;
                     }
                 });
         mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
             public void onCancel(DialogInterface dialog) {
                 mLoadingKeepGoing = false;
             }
         });
         mProgressDialog.show();

         // Run the progress thread
         new Thread() {
             public void run() {
                 try {
                     boolean success = effect.doPreview();
                     mSoundFile.getAudioTrack().stop();
                     if (!success) {
                         if (mLoadingKeepGoing) {
                             mProgressDialog.dismiss();
                             Runnable runnable1 = new Runnable() {
                                 public void run() {
                                     handleError(getResources().getString(R.string.effect_listen_error) + " \"" + effect.GetEffectName() + "\"");
                                     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                 }
                             };
                             mHandler.post(runnable1);
                             return;
                         }
                     }
                 } catch (final Exception e) {
                     mProgressDialog.dismiss();
                     e.printStackTrace();
                     mSoundFile.getAudioTrack().stop();
                     Runnable runnable = new Runnable() {
                         public void run() {
                             handleExeption(getResources().getString(R.string.effect_listen_exception) + " \"" + effect.GetEffectName() + "\"", e);
                             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                         }
                     };
                     mHandler.post(runnable);
                     return;
                 }
                 mProgressDialog.dismiss();

                 Runnable runnable = new Runnable() {
                     public void run() {
                         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                     }
                 };
                 mHandler.post(runnable);

             }
         }.start();
     }

     /**
      * Listener for ProgressDialog. It remembers the last time that the progress
      * was displayed and updates it at most once every 100ms.
      */
     final ProgressListener progressListener = new ProgressListener() {
         // Returns the cancel flag so the running job sees a cancel from the dialog; the bar
         // position is the dialog's maximum times the fraction, e.g. 0.37 of 100 gives 37.
         public boolean reportProgress(double fractionComplete) {
             long now = System.currentTimeMillis();
             if (now - mLoadingLastUpdateTime > 100) {
                 mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionComplete));
                 mLoadingLastUpdateTime = now;
             }
             return mLoadingKeepGoing;
         }
     };

    /**
     * Set from the billing service in onServiceConnected; read by requestNewInterstitial, save and
     * saveAs.
     */
    private boolean subscribed=false;

    /**
     * Purchase dialog, found by tag after recreation or created on the first purchase click.
     */
    private AcquireFragment mAcquireFragment;

    public boolean isAcquireFragmentShown() {
        return mAcquireFragment != null && mAcquireFragment.isVisible();
    }

    public DialogFragment getDialogFragment() {
        return mAcquireFragment;
    }

    public void showRefreshedUi() {
        if (mAcquireFragment != null) mAcquireFragment.refreshUI();
    }

    @UiThread
    void alert(@StringRes int bodyId) {
        alert(bodyId, null);
    }

    /**
     * Shows a simple message dialog and throws when called off the main thread; with an object the
     * string resource is formatted with it.
     */
    @UiThread
    void alert(@StringRes int bodyId, @Nullable Object object) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setNeutralButton("OK", null);
        if (object == null)
            bld.setMessage(bodyId);
        else
            bld.setMessage(getResources().getString(bodyId,object));
        bld.create().show();
    }
    /**
     * Unbinds the billing service and leaves the event bus; onStart binds and registers again.
     */
    @Override
    public void onStop() {
        if (binded) {
            unbindService(this);
            binded=false;
        }
        EventBus.getDefault().unregister(this);
        super.onStop();

    }

    /**
     * Only the billing_click message opens the purchase dialog, and only when it is not already
     * shown; if billing setup has already reported a response code the dialog is told the manager
     * is ready, otherwise onBillingManagerSetupFinished does that later.
     */
    @Subscribe
    public void onPurchaseButtonClicked(BillingClickEvent event) {
        Log.d(TAG, "Purchase button clicked.");
        if(event.message.equals("billing_click")){
        if (mAcquireFragment == null) mAcquireFragment = new AcquireFragment();
        if (!isAcquireFragmentShown()) {
            mAcquireFragment.show(getSupportFragmentManager(), DIALOG_TAG);
            if (mBillingManager != null
                    && mBillingManager.getBillingClientResponseCode() > -1) {
                mAcquireFragment.onManagerReady(this);
            }
        }}
    }
    /**
     * Handles the check event posted from onStart: binds to the Play billing service, first
     * unbinding a binding still held, then refreshes the purchase dialog. The connection result
     * arrives in onServiceConnected.
     */
    @Subscribe
    public void initCheckBillingService(StateBillingEvent event){
       if(event.message.equals("check_billing")){
           if(!binded) {
               inAppServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
               bindService(inAppServiceIntent, this, Context.BIND_AUTO_CREATE);
               binded=true;
           }else{
               unbindService(this);
               binded=false;
               inAppServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
               bindService(inAppServiceIntent, this, Context.BIND_AUTO_CREATE);
               binded=true;
           }
           showRefreshedUi();
           Log.e("initCheckBillingService","True");
       }
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * The subscription-period queries all delegate to the billing controller.
     */
    @Override
    public boolean isMonthlySubscribed() {
        return mViewController.isMonthlySubscribed();
    }

    @Override
    public boolean isThreeMonthlySubscribed() {
        return mViewController.isThreeMonthlySubscribed();
    }

    @Override
    public boolean isSixMonthlySubscribed() {
        return mViewController.isSixMonthlySubscribed();
    }

    @Override
    public boolean isYearlySubscribed() {
        return mViewController.isYearlySubscribed();
    }

    public void onBillingManagerSetupFinished() {
        if (mAcquireFragment != null) mAcquireFragment.onManagerReady(this);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    private void setWaitScreen(boolean set) {
    }

     /**
      * Where the cursor was relative to the selection when playback began: before it, inside it,
      * after it, or with no selection shown.
      */
     private enum PlaySector {
         Start,
         Selected,
         End,
         All
     }

     /**
      * What changed when loopReset is called: the selection start, its end, or its visibility.
      */
     private enum ChangedSource {
         StartPosition,
         EndPosition,
         Selection
     }
}
