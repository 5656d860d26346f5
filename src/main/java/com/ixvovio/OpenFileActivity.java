/*
 * Runs the main screen: a file browser whose rows can be played as audio, opened in the editor,
 * picked for a caller or copied, moved, renamed and deleted, with a sliding player panel, a
 * navigation drawer and a subscription check. Navigation goes through the path bar: listContents
 * only moves the bar, its directory-changed listener calls setListContents to start a Finder task,
 * and setCurrentDirAndChilren swaps the result into the files list shared with the FileAdapter.
 * Playback runs through the shared AudioWrapper, whose callbacks set the playing and paused flags
 * on matching rows and drive the player views. On a configuration change the state goes into a
 * BundleOpenFileContainer that onCreate reads back. An EventBus event posted in onStart binds the
 * billing service, whose purchase query sets the subscribed flag.
 */
package com.ixvovio;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.ixvovio.billing.BillingClickEvent;
import com.ixvovio.billing.BillingController;
import com.ixvovio.billing.BillingManager;
import com.ixvovio.billing.BillingProvider;
import com.ixvovio.billing.StateBillingEvent;
import com.ixvovio.billing.UpdateUiListener;
import com.ixvovio.billing.skulist.AcquireFragment;
import com.ixvovio.helper.DialogHelper;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.ActivitySDCard;
import com.ixvovio.openfile.BundleOpenFileContainer;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.FileActionsCallback;
import com.ixvovio.openfile.FileActionsHelper;
import com.ixvovio.openfile.FileListing;
import com.ixvovio.openfile.Finder;
import com.ixvovio.openfile.FinderInputData;
import com.ixvovio.openfile.PreferenceHelper;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.StorageHelper;
import com.ixvovio.openfile.StoragePermissionsDialog;
import com.ixvovio.openfile.Util;
import com.ixvovio.openfile.db_cache.CacheDBHelper;
import com.ixvovio.openfile.dialogs.FreeLimitsDialog;
import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.filesystem.RootHelper;
import com.ixvovio.openfile.pathbar.PathBar;
import android.support.v7.widget.DividerItemDecoration;
import com.ixvovio.openfile.recyclerview.FileAdapter;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.openfile.services.CopyFileCheck;
import com.ixvovio.openfile.services.CopyService;
import com.ixvovio.openfile.services.DeleteTask;
import com.ixvovio.openfile.services.MoveFiles;
import com.ixvovio.openfile.utils.OpenMode;
import com.ixvovio.openfile.utils.ServiceWatcherUtil;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.player.NativePlayer;
import com.ixvovio.player.PlaybackService;
import com.ixvovio.player.PlayerBigFragment;
import com.ixvovio.player.PlayerFragment;
import com.ixvovio.player.TimelineCallback;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.SoundFactory;
import com.ixvovio.ui.EmptyRecyclerView;
import com.ixvovio.ui.ForegroundImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Listens for search, player, audio, row, permission-dialog, timeline, billing and
 * service-connection callbacks, so many of its public methods are entry points called by those
 * components.
 */
public class OpenFileActivity extends ActivitySDCard implements
        SearchView.OnQueryTextListener,
        PlayerFragment.PlayerListener,
        AudioWrapper.AudioWrapperListener, View.OnClickListener,
        FileListEntry.UpdateFileListener, PermissionDialogListener, TimelineCallback,
        BillingProvider, UpdateUiListener, ServiceConnection {

    public static final String TAG_INTENT_FILTER_FAILED_OPS = "failedOps";
    public static final String TAG_INTENT_FILTER_GENERAL = "general_communications";
    public static final String KEY_INTENT_PROCESS_VIEWER = "openprocesses";



    private static final String TAG = OpenFileActivity.class.getCanonicalName();
    private static final String DIALOG_TAG = "dialog";
    /**
     * Last RESPONSE_CODE read from the purchase query in onServiceConnected; the code treats zero
     * as success.
     */
    private static int response;


    public SharedPreferences sharedPref;

    /**
     * Last playback state applied by setState; it changes only when a different value arrives.
     */
    protected int mState;

    private View mScreenWait;
    private View mScreenMain;
    private BillingController mViewController;


    private AcquireFragment mAcquireFragment;

    protected PreferenceHelper prefs;

    private EmptyRecyclerView explorerListView;
    private Drawer drawerMenu;

    /**
     * Cached by updateVisibleItems on each scroll and each deferred adapter refresh; isFileVisible
     * falls back to these when the layout manager reports a smaller window.
     */
    private int firstVisibleItemPosition;
    private int visibleItemCount;
    private LinearLayoutManager lm;

    /**
     * Billing interface set in onServiceConnected and set back to null in onServiceDisconnected;
     * being static, it is shared by every instance of this activity.
     */
    public static IInAppBillingService mService;
    /**
     * Set in onPause and cleared in onResumeFragments; while it is true, showFirstDialog sets
     * mPendingShowDialog and defers its dialog, and onResumeFragments then shows it.
     */
    boolean mIsStateAlreadySaved = false;
    boolean mPendingShowDialog = false;

    private FrameLayout mFilesImageFrame;
    private LinearLayout mPlayerLinearLayout;
    private LinearLayout mPickerLayout;


    private ImageView mBluredImage;

    private ForegroundImageView mSongImageView;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private PlayerBigFragment mPlayerBigFragment;

    protected ActionMode mCurrentActionMode;
    /**
     * Row to scroll back to after the refresh that follows the editor's return;
     * setCurrentDirAndChilren matches it by reference and then clears it.
     */
    private FileListEntry holdingFirstVisibleEntry;
    /**
     * Backing list shared with the adapter; setCurrentDirAndChilren clears and refills this same
     * list object instead of replacing it.
     */
    private List<FileListEntry> files;
    /**
     * Folder whose listing is shown; it changes only when a listing is applied in
     * setCurrentDirAndChilren, while newDir changes as soon as a listing is requested.
     */
    private File currentDir;
    /**
     * Picker flags come from the launching intent's "picker", "filePicker" and "folderPicker"
     * extras; the file and folder flags are mostly read together with isPicker.
     */
    private boolean isPicker = false;
    private boolean isFilePicker = false;
    private boolean isFolderPicker = false;
    private FileAdapter adapter;
    private SearchView mSearchView;
    private String mSearchText;
    private MenuItem mSearchMenuItem;
    private PlayerFragment mPlayerFragment;
    /**
     * Entry to scroll to once the next listing arrives, set by onFrameClick when the playing file
     * is in another folder; cleared after use or when the folder can't be listed.
     */
    private FileListEntry mEntryToShow;
    /**
     * When set, the next applied listing is handed to AudioWrapper.updatePlaylist and the flag is
     * cleared, so the playlist follows the refreshed folder.
     */
    private boolean mUpdatePlaylist;
    /**
     * SetPlayerVisible compares the requested value with this flag and then overwrites the flag,
     * which lets it skip a repeated call with the same value.
     */
    private boolean playerHidden;
    private String mPickFileName;
    private Button btnPickOk;
    private Button btnPickCancel;
    private TextView tvPickPath;
    /**
     * Row most recently opened by a click; checkSpace reads its channels, bit depth and frame
     * count to size the working copy.
     */
    private FileListEntry curFileListEntry;
    private AudioWrapper mAudioWrapper;


    /**
     * Whether the listed folder is excluded from media scanning, as reported by its listing;
     * drives the tick on the media-exclusion menu item and what setMediaExclusionForFolder does.
     */
    private boolean excludeFromMedia = false;
    private PathBar mPathBar;
    /**
     * Folder of the latest listing request, returned by getCurDirectory; while a listing loads it
     * is ahead of currentDir.
     */
    private String newDir = "";
    private File previousOpenDirChild;

    private boolean mCacheMetadata;
    private boolean mUseMetadataInName;
    /**
     * True from a listing request until its result is applied; isFileVisible answers false
     * meanwhile, because row positions are about to change.
     */
    private boolean mFolderUpdating;


    private BillingManager mBillingManager;

    private static final int REQUEST_RECORD_AUDIO = 110;
    private static final int REQUEST_WRITE_STORAGE = 120;

    public FMHelper fmHelper;
    /**
     * Whether this instance holds a billing-service binding; it guards the unbind in onStop and
     * the rebind in initCheckBillingService.
     */
    private boolean binded = false;
    Intent intent;
    Bundle ownedItems;
    AdView mAdView, mAdView1;

    /**
     * Registered in onResume and unregistered in onPause, so it only hears "loadlist" broadcasts
     * while resumed. With a source path it also refreshes the playlist when that path or the
     * destination is the playing file's folder; without one it relists the current folder and
     * marks the playlist for update if audio is active.
     */
    private BroadcastReceiver updateListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sourcePath = intent.getStringExtra("source_path");
            String destinationPath = intent.getStringExtra("destination_path");
            if (sourcePath != null) updateListAndPlaylist(sourcePath, destinationPath);
            else updateListAndPlaylist();
        }
    };

    /**
     * A granted storage permission lists the start folder and releases the orientation lock taken
     * in checkPermission. A denial shows StoragePermissionsDialog, whose buttons come back through
     * onPermissionPositive and onPermissionNegative; commitAllowingStateLoss lets the dialog be
     * added even after the state has been saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    currentDir = getPreferenceHelper().getStartDir();
                    listContents(currentDir);
                    Helper.unlockOrientation(this);
                } else {
                    FragmentTransaction fts = getSupportFragmentManager().beginTransaction();
                    StoragePermissionsDialog dialog = new StoragePermissionsDialog();
                    fts.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    dialog.setPermissionDialogListener(this);
                    fts.add(dialog, "loading").addToBackStack(null).commitAllowingStateLoss();
                }
        }
    }

    /**
     * While the platform still allows a rationale, the request is simply repeated; otherwise
     * further prompts are blocked, so the app's system details screen is opened, where the
     * permission can be granted by hand.
     */
    @Override
    public void onPermissionPositive() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(OpenFileActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkPermission();
        } else {

            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

        }
    }

    /**
     * Declining the storage permission closes the whole app.
     */
    @Override
    public void onPermissionNegative() {

        App.close();
    }

    @Override
    public void onPermissionEnabled() {
        // Lists the start folder once the permission is in place, as the granted branch of
        // onRequestPermissionsResult does.
        currentDir = getPreferenceHelper().getStartDir();
        listContents(currentDir);
    }

    /**
     * Asks for write access only when it is missing; the orientation is locked before the system
     * prompt and unlocked only in the granted branch of onRequestPermissionsResult.
     */
    private void checkPermission() {
        boolean permission = ContextCompat.checkSelfPermission(OpenFileActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!permission) {

            Helper.lockOrientation(this);
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);

        }
    }

    /**
     * Builds the screen in a fixed order: helpers and picker flags, billing, player fragments and
     * AudioWrapper, panel, drawer and action bar, then either state from the retained
     * BundleOpenFileContainer or a fresh start from initRootDir with an empty list. The list view
     * is created only after files is set, because the adapter is built on that list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A relaunch that only brings an existing task to the front closes this instance
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        fmHelper = new FMHelper(this);
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = getIntent();
        isPicker = intent.getBooleanExtra("picker", false);
        isFilePicker = intent.getBooleanExtra("filePicker", false);
        isFolderPicker = intent.getBooleanExtra("folderPicker", false);
        prefs = new PreferenceHelper(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.openfile_main);
        // After recreation the purchase dialog is found again by its tag, so mAcquireFragment
        // points at the instance already on screen.
        if (savedInstanceState != null) {
            mAcquireFragment = (AcquireFragment)
                    getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        }


        mViewController = new BillingController(this);
        mBillingManager = new BillingManager(this, mViewController.getUpdateListener());


        mScreenWait = findViewById(R.id.screen_wait);


        // The timeline callback added here is removed in onDestroy.
        PlaybackService.addTimelineCallback(this);
        mCacheMetadata = SettingsActivity.isCacheMetadata(this);
        mUseMetadataInName = SettingsActivity.isUseMetadataInName(this);
        CacheDBHelper.initializeInstance(this);

        mPlayerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.playFragment);
        mPlayerBigFragment = (PlayerBigFragment) getSupportFragmentManager().findFragmentById(R.id.playBigFragment);
        mPlayerFragment.setListener(this);

        mAudioWrapper = AudioWrapper.getInstance();
        // AudioWrapper is a shared instance; this activity adds itself as a listener here and
        // removes itself in onDestroy, and loop and shuffle are taken from the saved settings on
        // every creation.
        mAudioWrapper.addAudioWrapperListener(this);
        mAudioWrapper.setLoop(SettingsActivity.getPlayLoop(this));
        mAudioWrapper.setShuffle(SettingsActivity.isPlayShuffleEnabled(this));

        this.initSlidingUpPanel();
        // initActionBar reads the drawer's toggle, so the drawer must be built first.
        this.initNavigationDrawer();
        this.initActionBar(intent);

        mSongImageView = (ForegroundImageView) findViewById(R.id.song_cover_image);
        mBluredImage = (ImageView) findViewById(R.id.pl_big_albumcover_blur);
        mFilesImageFrame = (FrameLayout) findViewById(R.id.files_background_image_frame);
        mPlayerLinearLayout = (LinearLayout) findViewById(R.id.playerLinearLayout);
        mPickerLayout = (LinearLayout) findViewById(R.id.llPicker);

        // Picker buttons and the path label are looked up only in picker mode; elsewhere
        // tvPickPath stays null, which is why onRetainCustomNonConfigurationInstance reads it only
        // for pickers.
        if (isPicker) {
            btnPickOk = (Button) findViewById(R.id.btnPickOk);
            btnPickOk.setOnClickListener(this);
            String btnTextOk = intent.getStringExtra("button_ok");
            if (btnTextOk != null) btnPickOk.setText(btnTextOk);

            btnPickCancel = (Button) findViewById(R.id.btnPickCancel);
            btnPickCancel.setOnClickListener(this);
            tvPickPath = (TextView) findViewById(R.id.tvPickPath);
        } else {
            mPickerLayout.setVisibility(View.GONE);
        }

        // playerHidden starts true; the restore branch and the checks further down settle the real
        // player visibility.
        boolean playerShown = false;
        playerHidden = true;
        boolean pathbarManualInput = false;

        final Object customNonConf = getLastCustomNonConfigurationInstance();
        // A retained container means a configuration change: folder, listing, metadata settings,
        // path-bar mode, pending file operation fields, paste sources and search text come back
        // instead of being rebuilt.
        if (customNonConf != null) {
            final BundleOpenFileContainer container = (BundleOpenFileContainer) getLastCustomNonConfigurationInstance();

            currentDir = container.getCurrentFolder();
            newDir = currentDir.getAbsolutePath();
            files = container.getFiles();
            mCacheMetadata = container.isCacheMetadata();
            mUseMetadataInName = container.isUseMetadataInName();
            pathbarManualInput = container.isPathbarManualInput();
            oppathe = container.getOppathe();
            oppathe1 = container.getOppathe1();
            oparrayList = container.getOparrayList();
            operation = container.getOperation();

            Util.setPasteSrcFiles(container.getCopyFiles(), container.getCopyMode());
            mSearchText = container.getSearchString();
            if (isPicker) {
                mPickFileName = container.getPickFileName();
                setPickDir(container.getPickDir());
            }

            // The first row marked playing or paused decides whether the player is shown and whose
            // cover is drawn.
            FileListEntry curFile = null;
            for (FileListEntry entry : this.files) {
                if (entry.isPaused() || entry.isPlaying()) {
                    curFile = entry;
                    playerShown = true;
                    break;
                }
            }
            playerHidden = !playerShown;
            SetPlayerVisible(playerShown);
            if (playerShown) {
                final FileListEntry finalCurFile = curFile;
                // The cover is drawn after the first layout pass because setImageBitmap sizes it
                // from mFilesImageFrame's measured width and height, which are still zero before
                // layout; the listener removes itself so it runs once.
                mFilesImageFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                setImageBitmap(finalCurFile.getMetadata());
                                Helper.removeOnGlobalLayoutListener(mFilesImageFrame, this);
                            }
                        });
            }


        } else {
            mSearchText = null;
            this.initRootDir();
            this.files = new ArrayList<FileListEntry>();
        }

        this.initPathbar(pathbarManualInput);
        this.initFileListView();

        // Restores the scroll position and reopens the selection action mode if rows were checked.
        // With rows 2 and 5 checked, the loop ends with checkedIndex 5 and checkedFilesCount 2, so
        // the action mode opens titled for two items.
        if (getLastCustomNonConfigurationInstance() != null) {
            int firstVisibleFileIndex = ((BundleOpenFileContainer) getLastCustomNonConfigurationInstance()).getFirstVisible();
            if (firstVisibleFileIndex != -1) lm.scrollToPosition(firstVisibleFileIndex);

            int checkedIndex = -1;
            int counter = 0;
            int checkedFilesCount = 0;
            for (FileListEntry file : this.files) {
                if (file.isChecked()) {
                    checkedFilesCount++;
                    checkedIndex = counter;
                }
                counter++;
            }
            if (checkedIndex != -1) {
                startSupportActionMode(checkedIndex, checkedFilesCount);
            }
        }


        // On a fresh start the panel is collapsed and the player hidden; after recreation the
        // player shows only while AudioWrapper is playing or paused.
        if (getLastCustomNonConfigurationInstance() == null) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            SetPlayerVisible(false);
        } else {
            if (!AudioWrapper.getInstance().isPlaying() && !AudioWrapper.getInstance().isPaused()) {
                SetPlayerVisible(false);
            } else {
                SetPlayerVisible(true);
            }
        }


        // The permission check is posted to run 10 ms later, after onCreate has returned.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermission();

            }
        }, 10);
        // A fresh start gives the path bar its initial folder, while a restored start moves it
        // with cd(path, false); both run in a post 5 ms later.
        final boolean finalInvisible;
        if (getLastCustomNonConfigurationInstance() != null) {
            finalInvisible = false;
        } else {
            finalInvisible = true;
        }
        final Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finalInvisible) {
                    mPathBar.setInitialDirectory(currentDir.toString());
                } else {
                    mPathBar.cd(currentDir.toString(), false);
                }

            }
        }, 5);
    }

    /**
     * Handles the "check_billing" event posted in onStart. It binds to the in-app billing service,
     * first unbinding if a binding is already held so that one binding is kept, then refreshes an
     * existing purchase dialog. The purchase query itself runs in onServiceConnected.
     */
    @Subscribe
    public void initCheckBillingService(StateBillingEvent event) {
        if (event.message.equals("check_billing")) {


            if (!binded) {
                intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                bindService(intent, this, Context.BIND_AUTO_CREATE);
                binded = true;
            } else {
                unbindService(this);
                binded = false;
                intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                bindService(intent, this, Context.BIND_AUTO_CREATE);
                binded = true;
            }

            showRefreshedUi();
            Log.e("initCheckBillingService", "True");
        }
    }



    /**
     * Every navigation made through the bar ends in setListContents through this listener. A
     * manual-input mode saved for the configuration change is switched back on.
     */
    private void initPathbar(boolean pathbarManualInput) {
        mPathBar = (PathBar) this.findViewById(R.id.pathbar);
        mPathBar.setOnDirectoryChangedListener(new PathBar.OnDirectoryChangedListener() {
            @Override
            public void directoryChanged(final File newDir) {
                OpenFileActivity.this.setListContents(newDir);
            }
        });
        
        if (pathbarManualInput){
            mPathBar.switchToManualInput();
        }
    }

    /**
     * Picker mode uses the caller's "title" extra, falling back to the generic pick title.
     */
    private void initActionBar(Intent intent) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerMenu.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

        if (this.isPicker) {
            String pickTitle = intent.getStringExtra("title");
            if (pickTitle == null) getSupportActionBar().setTitle(R.string.pick_file);
            else getSupportActionBar().setTitle(pickTitle);
        } else getSupportActionBar().setTitle(R.string.openfile_activity_label);

    }

    /**
     * Locks the drawer closed while the player panel is expanded and unlocks it once collapsed;
     * other panel states leave the lock as it was.
     */
    private void initSlidingUpPanel() {
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) this.findViewById(R.id.sliding_layout);

        mSlidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    drawerMenu.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    drawerMenu.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });
    }

    /**
     * Builds the drawer in two steps: first the rate and about items with the open, click and
     * long-click listeners, then a divider, the root, home and downloads items and one item per
     * storage card. Card items use the card map's key as their identifier, which the click
     * listener checks first for identifiers of 100 or more.
     */
    private void initNavigationDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        drawerMenu = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withHeader(R.layout.drawer_header)
                .withSelectedItem(-1)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.menu_rate).withIdentifier(1).withSelectable(false).withIcon(FontAwesome.Icon.faw_star),
                        new PrimaryDrawerItem().withName(R.string.menu_about_app).withIdentifier(2).withSelectable(false).withIcon(FontAwesome.Icon.faw_info_circle)).withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Opening the drawer hides the soft keyboard if any view has focus.
                        View focus = OpenFileActivity.this.getCurrentFocus();
                        if (focus != null) {
                            InputMethodManager inputManager = (InputMethodManager) OpenFileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Returning false tells the drawer library the click was not consumed, so
                        // it goes on with its own handling.
                        if (drawerItem != null) {
                            int identifier = (int) drawerItem.getIdentifier();
                            // Identifiers of 100 or more are looked up as storage cards; with no
                            // matching card, the identifier falls through to the switch and ends
                            // in the default toast.
                            if (identifier >= 100) {
                                File sdCard = StorageHelper.getInstance().getPathFromSDcardId(identifier);
                                if (sdCard != null) {
                                    OpenFileActivity.this.listContentsWithMessage(sdCard);
                                    return false;
                                }
                            }
                            switch (identifier) {
                                // Opens the store listing through the market scheme and, when no
                                // app handles that, through the web listing instead; cases 3 and 9
                                // do the same for other package names.
                                case 1: {
                                    final String appPackageName = getPackageName();
                                    Analytics.sendCategory("File manager", "Rate");
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                    break;
                                }

                                case 2: {
                                    Analytics.sendCategory("File manager", "About");
                                    Intent intent = new Intent(OpenFileActivity.this, AboutActivity.class);
                                    startActivity(intent);
                                    break;
                                }

                                case 3: {
                                    String fullPackage = getString(R.string.app_full_package);
                                    Analytics.sendCategory("Get full version", "Menu");

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fullPackage)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + fullPackage)));
                                    }
                                    break;
                                }

                                // Cases 4 to 6 jump to the filesystem root, the configured start
                                // folder and the downloads folder; listContentsWithMessage shows
                                // the access-denied dialog for a folder that can't be listed.
                                case 4: {
                                    OpenFileActivity.this.listContentsWithMessage(new File("/"));
                                    break;
                                }
                                case 5: {

                                    OpenFileActivity.this.listContentsWithMessage(OpenFileActivity.this.getPreferenceHelper().getStartDir());
                                    break;
                                }
                                case 6: {
                                    OpenFileActivity.this.listContentsWithMessage(Util.getDownloadsFolder());
                                    break;
                                }

                                case 7: {
                                    // Posts the event that onPurchaseButtonClicked handles to show
                                    // the purchase dialog.
                                    EventBus.getDefault().post(new BillingClickEvent("billing_click"));


                                    break;
                                }
                                case 9: {
                                    String fullEditorPackage = getString(R.string.app_full_editor_package);

                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + fullEditorPackage)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + fullEditorPackage)));
                                    }
                                    break;
                                }
                                default: {
                                    if (drawerItem instanceof Nameable) {
                                        Toast.makeText(OpenFileActivity.this, ((Nameable) drawerItem).getName().toString(), Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                                }
                            }
                        }
                        return false;
                    }
                })
                .withOnDrawerItemLongClickListener(new Drawer.OnDrawerItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(View view, int i, IDrawerItem drawerItem) {
                        // Long-pressing a secondary item shows its name as a toast.
                        if (drawerItem instanceof SecondaryDrawerItem) {
                            Toast.makeText(OpenFileActivity.this, ((Nameable) drawerItem).getName().getText(OpenFileActivity.this), Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                })
                .build();

        TextView view = (TextView) drawerMenu.getHeader().findViewById(R.id.menu_header);


        // The header text follows the subscribed flag as it stands when the drawer is built;
        // onServiceConnected sets the header text again after the purchase query.
        if (!isSubscribed()) {
            view.setText(getString(R.string.app_name_menu));
        } else {
            view.setText(getString(R.string.app_full_editor_name));
        }


        drawerMenu.addItems(
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.side_menu_root_dir).withIdentifier(4).withIcon(FontAwesome.Icon.faw_home).withSelectable(false),
                new PrimaryDrawerItem().withName(R.string.side_menu_home).withIdentifier(5).withIcon(FontAwesome.Icon.faw_user).withSelectable(false),
                new PrimaryDrawerItem().withName(R.string.side_menu_downloads).withIdentifier(6).withIcon(MaterialDesignIconic.Icon.gmi_download).withSelectable(false));

        // External cards with a number above zero get it appended, so card Number 2 reads as the
        // external-card label followed by 2; internal cards keep the plain label.
        for (Map.Entry<Integer, StorageHelper.CardItem> entry : StorageHelper.getInstance().getSdcards().entrySet()) {
            String name = getString(entry.getValue().Internal ? R.string.side_menu_internal_sdcard : R.string.side_menu_external_sdcard);
            if (!entry.getValue().Internal && entry.getValue().Number > 0) {
                name += entry.getValue().Number;
            }

            drawerMenu.addItem(new PrimaryDrawerItem().withName(name).withIdentifier(entry.getKey()).withIcon(entry.getValue().Icon).withSelectable(false));
        }

    }

    /**
     * Looks up both ad views and hides them. It runs from onServiceConnected, so until then the ad
     * view fields are null, which is why the pause, resume and destroy helpers check for null.
     */
    private void initAds() {


        mAdView = (AdView) findViewById(R.id.adView);
        mAdView1 = (AdView) findViewById(R.id.adView1);

        mAdView.setVisibility(View.GONE);
        mAdView1.setVisibility(View.GONE);

    }

    /**
     * Fragment transactions are allowed again here, so a dialog that showFirstDialog deferred is
     * shown now.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        mIsStateAlreadySaved = false;

        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            showFirstDialog();
        }
    }

    /**
     * Shows the non-cancelable FreeLimitsDialog or, once onPause has run and state may be saved,
     * marks it pending for onResumeFragments.
     */
    private void showFirstDialog() {
        if (mIsStateAlreadySaved) {
            mPendingShowDialog = true;
        } else {
            FreeLimitsDialog fl = new FreeLimitsDialog();
            fl.setCancelable(false);
            fl.show(getSupportFragmentManager(), "MyDialog");
        }
    }


    private void destroyAdView() {
        if (mAdView != null) mAdView.destroy();

        if (mAdView1 != null) mAdView1.destroy();
    }

    private void pauseAdView() {
        if (mAdView != null) {
            mAdView.pause();
        }
        if (mAdView1 != null) {
            mAdView1.pause();
        }
    }

    private void resumeAdView() {
        if (mAdView != null) {
            mAdView.resume();
        }
        if (mAdView1 != null) {
            mAdView1.resume();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        String search = null;
        if (mSearchView != null) {
            search = mSearchView.getQuery().toString();
        }
        int firstVisibleFileIndex = this.lm.findFirstVisibleItemPosition();
        String pickPath;
        if (isPicker) {
            pickPath = tvPickPath.getText().toString();
        } else {
            pickPath = null;
        }
        return new BundleOpenFileContainer(this.currentDir, this.adapter.getOriginalList(), search, pickPath,
                this.mCacheMetadata, this.mUseMetadataInName, firstVisibleFileIndex, oparrayList, oppathe, oppathe1, operation, Util.getFilesToPaste(), Util.getPasteMode(), mPathBar.isManualMode());
    }

    private void initRootDir() {
        if (this.isPicker) {
            String intentPath = getIntent().getDataString();
            if (intentPath == null || intentPath.equalsIgnoreCase("content://")) {
                currentDir = getPreferenceHelper().getStartDir();
            } else {
                if (intentPath.startsWith("content://")) {
                    intentPath = intentPath.substring("content://".length());
                } else if (intentPath.startsWith("file://")) {
                    intentPath = intentPath.substring("file://".length());
                }
                currentDir = new File(intentPath);
                if (!currentDir.exists()) {
                    currentDir = getPreferenceHelper().getStartDir();
                }
            }

            if (currentDir.isDirectory()) {
                this.mPickFileName = "";
            } else {
                this.mPickFileName = currentDir.getName();
                currentDir = currentDir.getParentFile();
            }
        } else {
            currentDir = getPreferenceHelper().getStartDir();
        }
    }

    /**
     * Acts on the row's state: a playing row pauses and closes the notification, a paused row
     * resumes and shows the notification, and any other row first clears every row's flags, then
     * hands the whole adapter list and the position to AudioWrapper to start that file.
     */
    public void playOnClickHandler(int position) {
        FileListEntry entry = adapter.getList().get(position);
        if (entry.isPlaying()) {
            mAudioWrapper.pause();
            PlaybackService.get(this).closeNotification();
        } else if (entry.isPaused()) {

            mAudioWrapper.play();
            PlaybackService.get(this).showNotification(entry);
            PlaybackService.get(this).updateNotification();

        } else {
            for (FileListEntry e : adapter.getList()) {
                e.setPlaying(false);
                e.setPaused(false);
            }
            invalidateList();
            mAudioWrapper.setPlayFile(adapter.getList(), position);
        }
    }

    /**
     * Returns early when playerHidden already holds the requested value; otherwise stores it
     * there, resizes the small player before showing it and sets the fragment view's visibility.
     */
    private void SetPlayerVisible(boolean visible) {
        if (playerHidden == visible) return;
        playerHidden = visible;
        if (visible) {
            mPlayerFragment.changeSize();

        }
        showPlayFragment(visible);
    }

    private void showPlayFragment(boolean show) {
        View v = findViewById(R.id.playFragment);
        if (v != null)
            v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Registering with EventBus before posting "check_billing" lets this activity's own
     * initCheckBillingService receive the event. The activity is published in App under a slot
     * chosen by picker mode. Playback state is read from PlaybackService when it already exists;
     * otherwise the service is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);

        EventBus.getDefault().post(new StateBillingEvent("check_billing"));

        if (this.isPicker) App.activity3 = this;
        else App.activity1 = this;



        if (PlaybackService.hasInstance()) {
            onServiceReady();
        } else {
            startService(new Intent(this, PlaybackService.class));
        }
    }

    @Override
    protected void onStop() {
        // Unbinds any binding made in initCheckBillingService, connected or not, then allows a
        // fresh bind there.
        if (binded) {
            unbindService(this);
            binded = false;
        }

        EventBus.getDefault().unregister(this);

        // Saves the shown folder as the last folder, except in picker mode.
        if (!isPicker) getPreferenceHelper().saveLastDir(currentDir.getAbsolutePath());
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // An instance closed at once in onCreate (brought to front) set nothing up.
        if (mAudioWrapper == null) {
            super.onDestroy();
            return;
        }
        if (this.isPicker) App.activity3 = null;
        else App.activity1 = null;

        // Playback is stopped only when the activity is really finishing, so a rotation keeps
        // audio running.
        if (this.isFinishing() && mAudioWrapper.isPlaying()) {
            mAudioWrapper.stop();
        }
        mAudioWrapper.removeAudioWrapperListener(this);
        PlaybackService.removeTimelineCallback(this);
        destroyAdView();
        // With metadata caching off, the cache database is closed and deleted when the activity
        // goes away.
        if (!mCacheMetadata) {
            CacheDBHelper.getInstance().close();
            this.deleteDatabase(CacheDBHelper.getInstance().getDatabaseName());
        }
        if (mBillingManager != null) mBillingManager.destroy();
        super.onDestroy();
    }

    /**
     * From here until onResumeFragments dialogs are deferred, and the loadlist receiver stops
     * listening until onResume.
     */
    @Override
    public void onPause() {
        pauseAdView();
        super.onPause();
        mIsStateAlreadySaved = true;
        unregisterReceiver(updateListReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();
        resumeAdView();
        Analytics.sendScreenName("Open");

        // The metadata-cache and metadata-in-name settings may have changed in the settings
        // screen; the adapter is redrawn only when one of them actually changed.
        boolean cacheMetadata = SettingsActivity.isCacheMetadata(this);
        if (mCacheMetadata != cacheMetadata) {
            mCacheMetadata = cacheMetadata;
            adapter.notifyDataSetChanged();
        }


        boolean useMetadata = SettingsActivity.isUseMetadataInName(this);
        if (mUseMetadataInName != useMetadata) {
            mUseMetadataInName = useMetadata;
            adapter.setUseMetadataInName(useMetadata);
            adapter.notifyDataSetChanged();
        }
        registerReceiver(updateListReceiver, new IntentFilter("loadlist"));

        // A loadlist request stored in preferences while the activity was away is consumed once:
        // the flag is reset before the list is refreshed, with the stored source and destination
        // paths when a source was saved.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean loadList = sharedPreferences.getBoolean("loadlist", false);
        final String sourcePath = sharedPreferences.getString("source_path", null);
        final String destinationPath = sharedPreferences.getString("destination_path", null);
        if (loadList) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean("loadlist", false);
            edit.apply();
            if (sourcePath != null) updateListAndPlaylist(sourcePath, destinationPath);
            else updateListAndPlaylist();

        }

        // Purchases are queried again only when the billing client's last response code is 0.
        if (mBillingManager != null
                && mBillingManager.getBillingClientResponseCode() == 0) {
            mBillingManager.queryPurchases();
        }

        Log.i("onResume", "TRUE");

    }

    /**
     * Takes the first song and the current state from PlaybackService.
     */
    protected void onServiceReady() {
        PlaybackService playbackService = PlaybackService.get(this);
        this.setSong(playbackService.getSong(0));
        this.setState(playbackService.getState());

    }

    /**
     * Only stamps the time of the song event, which the timestamped setSong overload compares
     * against.
     */
    protected void setSong(FileListEntry song) {
        mLastSongEvent = System.nanoTime();
    }

    protected void setState(int state) {
        // Stamps the event time and stores the new state only when it differs from mState.
        mLastStateEvent = System.nanoTime();
        if (mState != state) {
            int oldPlaybackState = mState;
            mState = state;


        }
    }

    /**
     * Connects the adapter to the shared files list and routes its play, click, long-click and
     * refresh callbacks into this activity; the scroll listener starts metadata loading for the
     * rows that come into view.
     */
    private void initFileListView() {
        explorerListView = (EmptyRecyclerView) this.findViewById(R.id.openfileList);
        explorerListView.addItemDecoration(new DividerItemDecoration(this, 1));
        ((SimpleItemAnimator) explorerListView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new FileAdapter(this, this.files, new FileAdapter.FileAdapterListener() {

            @Override
            public void playButtonOnClick(int position) {
                playOnClickHandler(position);
            }

            @Override
            public void rowOnClick(int position) {
                // Outside action mode a click opens the row: it is ignored when the list isn't
                // clickable or the position is out of range, and a file that no longer exists is
                // skipped.
                if (mCurrentActionMode == null) {
                    if (!explorerListView.isClickable() || position < 0 || position >= adapter.getList().size())
                        return;
                    final FileListEntry currentFile = adapter.getList().get(position);

                    if (currentFile.getFile().exists()) {
                        // Stored for checkSpace, which sizes the working copy from this entry.
                        curFileListEntry = currentFile;
                        Log.e("FilelistEntry", String.valueOf(currentFile.getFile()));
                        OpenFileActivity.this.select(currentFile.getFile());
                    }
                } else {
                    // In action mode a click toggles the row's check and recounts every checked
                    // row; with none left the action mode ends, otherwise its title shows the
                    // count.
                    if (position < 0 || position >= adapter.getList().size()) return;
                    FileListEntry entry = adapter.getList().get(position);
                    entry.setChecked(!entry.isChecked());
                    updateItemAtPosition(position);

                    int count = 0;
                    for (FileListEntry e : adapter.getList()) if (e.isChecked()) count++;

                    if (count > 0) mCurrentActionMode.invalidate();
                    if (count >= 1)
                        mCurrentActionMode.setTitle(getString(R.string.selected_count, count));
                    else {
                        mCurrentActionMode.finish();
                        OpenFileActivity.this.finishSupportActionMode();
                    }
                }
            }

            @Override
            public void rowOnLongClick(int position) {
                // A long press starts selection, except in picker mode and on protected files; in
                // action mode it behaves like a click.
                if (!explorerListView.isLongClickable()) return;

                if (isPicker) return;

                final FileListEntry currentFile = adapter.getItem(position);
                if (mCurrentActionMode != null) {
                    this.rowOnClick(position);
                    return;
                }
                if (Util.isProtected(currentFile.getFile())) return;
                currentFile.setChecked(true);
                updateItemAtPosition(position);
                startSupportActionMode(position, 1);
            }

            @Override
            public void updateList() {
                // Deferred through postAndNotifyAdapter so the refresh doesn't land while the
                // RecyclerView is computing a layout.
                OpenFileActivity.this.postAndNotifyAdapter(new Handler(), explorerListView, adapter);
            }
        });

        explorerListView.setAdapter(adapter);
        adapter.setUseMetadataInName(mUseMetadataInName);
        lm = new LinearLayoutManager(this);
        explorerListView.setLayoutManager(lm);

        explorerListView.setClickable(true);
        explorerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                OpenFileActivity.this.updateVisibleItems();
            }
        });
        View emptyView = findViewById(R.id.empty);
        explorerListView.setEmptyView(emptyView);
        this.registerForContextMenu(this.explorerListView);
    }

    /**
     * Posts the notification and, if the RecyclerView is still computing a layout when it runs,
     * posts itself again until it can notify; metadata for visible rows is loaded afterwards.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                    OpenFileActivity.this.updateVisibleItems();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Opens the selection action mode, disables the path bar and hides the action bar until
     * finishSupportActionMode. When the mode is destroyed, each checked row is unchecked and
     * redrawn by its position.
     */
    private void startSupportActionMode(int position, int count) {
        adapter.getItem(position);

        mCurrentActionMode = startSupportActionMode(new FileActionsCallback(this, adapter) {
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                int counter = 0;
                for (FileListEntry entry : adapter.getList()) {
                    if (entry.isChecked()) {
                        entry.setChecked(false);
                        updateItemAtPosition(counter);
                    }
                    counter++;
                }
                finishSupportActionMode();
            }
        });
        mPathBar.setEnabled(false);
        getSupportActionBar().hide();
        mCurrentActionMode.setTitle(getString(R.string.selected_count, count));
    }

    private void finishSupportActionMode() {
        mCurrentActionMode = null;
        mPathBar.setEnabled(true);
        getSupportActionBar().show();
    }

    /**
     * Caches the visible window and loads data for visible rows whose names SoundFactory supports
     * and that aren't loaded yet, honouring the metadata-cache setting. With first visible row 4
     * and 6 children, rows 4 to 9 are checked, stopping early at the end of the adapter.
     */
    private void updateVisibleItems() {
        visibleItemCount = lm.getChildCount();
        lm.getItemCount();
        firstVisibleItemPosition = lm.findFirstVisibleItemPosition();

        for (int index = firstVisibleItemPosition; index < firstVisibleItemPosition + visibleItemCount; index++) {
            if (index >= adapter.getItemCount()) {
                break;
            }
            FileListEntry currentFile = adapter.getList().get(index);
            if (!SoundFactory.isFilenameSupported(currentFile.getName()))
                continue;
            if (!currentFile.isLoaded()) currentFile.loadData(this, mCacheMetadata);
        }
    }

    /**
     * The order matters: picker mode always uses the default back; otherwise an open drawer closes
     * first, then an expanded player panel collapses, and only then does back either leave or,
     * with back navigation on, go to the parent folder, finishing at the root.
     */
    @Override
    public void onBackPressed() {
        if (this.isPicker) {
            super.onBackPressed();
        } else if (drawerMenu.isDrawerOpen()) {
            drawerMenu.closeDrawer();
        } else if (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            PreferenceHelper prefs = this.getPreferenceHelper();
            if (!prefs.useBackNavigation()) {
                super.onBackPressed();
            } else {
                if (Util.isRoot(currentDir)) {
                    this.finish();
                } else {
                    this.gotoParent();
                }
            }
        }
    }

    /**
     * Protected paths get the access-denied dialog, folders are listed and files go to
     * doFileAction.
     */
    void select(File currentFile) {
        if (Util.isProtected(currentFile)) {
            showFolderProtectedMessage(currentFile);
            return;
        } else if (currentFile.isDirectory()) {
            this.listContents(currentFile);
        } else {
            this.doFileAction(currentFile);
        }
    }

    /**
     * The root folder has an empty name, so the message shows it as "/".
     */
    private void showFolderProtectedMessage(File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.access_denied));
        String folderName;
        folderName = file.getName();
        if (folderName.equalsIgnoreCase("")) {
            folderName = "/";
        }
        builder.setMessage(getString(R.string.cant_open_dir, folderName));
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.show();
    }


    /**
     * For a plain file, playing audio is stopped first; a file picker records the file as the
     * pick, a folder picker ignores file clicks, and otherwise the file opens in the editor only
     * if checkSpace allows it.
     */
    private void doFileAction(File currentFile) {
        if (Util.isProtected(currentFile)) {
        } else if (currentFile.isDirectory()) {
        } else {
            if (mAudioWrapper.isPlaying()) mAudioWrapper.stop();
            if (this.isPicker && this.isFilePicker) {
                this.setPickFile(currentFile);
            } else if (this.isPicker && this.isFolderPicker) {

            } else {
                if (checkSpace(currentFile)) {
                    this.openFile(currentFile);
                }
            }
        }
    }

    /**
     * Compares the free bytes at the editor's temp path with channels times bit depth divided by 8
     * times frames of the clicked entry, evaluated left to right: 2 channels of 16 bits over
     * 2,646,000 frames need 4 bytes each, 10,584,000 bytes. When space is short, a warning names
     * both sizes and false is returned.
     */
    private boolean checkSpace(File currentFile){
        float availSpace = Helper.getBytesAvailable(EditorPreferenceActivity.getTempPath(this));
        long requiredSpace = curFileListEntry.getChannels() * curFileListEntry.getBitDepth() / 8 *
                curFileListEntry.getFrames();
        if (availSpace < requiredSpace) {
            final String reqSpaceString = Helper.bytes2String(this, requiredSpace);
            final String availSpaceString = Helper.bytes2String(this, (long)availSpace);
            String description = this.getString(R.string.saveas_low_space_description,
                    availSpaceString, reqSpaceString);
            DialogHelper.showWarning(this, this.getString(R.string.saveas_low_space),
                    description);
            return false;
        }
        return true;
    }

    private void openFile(File currentFile) {
        try {
            Intent intent = new Intent(this, EditActivity.class);
            Uri data = Uri.parse("file://" + currentFile.toString());
            intent.setData(data);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception ignore) {};
    }
    private static final int REQUEST_CODE_EDIT = 1;
    /**
     * Request code 3 carries the result of the external-storage access request and goes to
     * requestOnExternalSD. An editor result may name a file in its "name" extra, which is deleted;
     * the first visible row is then remembered so the refresh can scroll back to it.
     */
    @Override
     public void onActivityResult(int requestCode,int responseCode,Intent intent){
         super.onActivityResult(requestCode, responseCode, intent);
         switch (requestCode) {
             case 3:
                 requestOnExternalSD(responseCode, intent);
                 break;
            case REQUEST_CODE_EDIT:
                if (responseCode == RESULT_OK && intent != null) {
                    String name = intent.getStringExtra("name");
                    if (name != null) {
                        File tempFile = new File(name);
                        tempFile.delete();
                    }
                }
                int firstVisibleEntry = lm.findFirstVisibleItemPosition();
                if (firstVisibleEntry >= 0 && firstVisibleEntry < adapter.getList().size()){
                    holdingFirstVisibleEntry = adapter.getItem(firstVisibleEntry);
                }
                refresh();
        }
     }
    /**
     * On success stores the granted tree URI in preferences, keeps its read and write grants
     * persistently, then replays the pending operation from operation and the op fields. The
     * operation code is reset to -1 afterwards so the same operation isn't replayed on a later
     * result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestOnExternalSD(int requestCode, @Nullable Intent intent) {

        if (requestCode == RESULT_OK) {
            Uri treeUri = intent.getData();
            if (treeUri != null) {
                sharedPref.edit().putString("URI", treeUri.toString()).commit();
            }

            final int takeFlags = intent.getFlags()
                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

            // operation: 0 delete, 1 copy, 2 move, 3 new folder, 4 rename
            switch (operation) {
                case 0:
                    new DeleteTask(null, this).execute((oparrayList));
                    break;
                case 1:
                    // A single pending list and its target are wrapped into oparrayListList and
                    // oppatheList, so one loop handles them; each list and target pair starts one
                    // CopyService run.
                    if (oparrayList != null && oparrayList.size() != 0) {
                        oparrayListList = new ArrayList<>();
                        oparrayListList.add(oparrayList);
                        oparrayList = null;
                        oppatheList = new ArrayList<>();
                        oppatheList.add(oppathe);
                        oppathe = "";
                    }
                    for (int i = 0; i < oparrayListList.size(); i++) {
                        Intent intent1 = new Intent(this, CopyService.class);
                        intent1.putExtra("FILE_PATHS", oparrayListList.get(i));
                        intent1.putExtra("COPY_DIRECTORY", oppatheList.get(i));
                        ServiceWatcherUtil.runService(this, intent1);

                    }
                    break;
                case 3:
                    fmHelper.mkDir(RootHelper.generateBaseFile(new File(oppathe), true));
                    break;
                case 4:
                    fmHelper.rename(OpenMode.FILE, oppathe, oppathe1,this);
                    updateList();
                    break;
                case 2:
                    // As with copying, a single pending list is wrapped first, then all lists go
                    // to one MoveFiles task together with their targets.
                    if (oparrayList != null && oparrayList.size() != 0) {
                        oparrayListList = new ArrayList<>();
                        oparrayListList.add(oparrayList);
                        oparrayList = null;
                        oppatheList = new ArrayList<>();
                        oppatheList.add(oppathe);
                        oppathe = "";
                    }
                    new MoveFiles(oparrayListList, this, OpenMode.FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            oppatheList);
                    break;
            }



            operation = -1;
        }

    }



    private void pickFile(File currentFile) {
        Intent retIntent = new Intent();
        retIntent.setData(Uri.parse("content://" + currentFile.getAbsolutePath()));
        setResult(RESULT_OK, retIntent);
        finish();
    }

    public boolean isInPickMode() {
        return this.isPicker;
    }

    /**
     * A folder that can't be listed also cancels any pending scroll target before the
     * access-denied dialog shows.
     */
    private void listContentsWithMessage(File dir) {
        boolean listed = this.listContents(dir);
        if (!listed) {
            mEntryToShow = null;
            this.showFolderProtectedMessage(dir);
        }
    }

    /**
     * Returns false without navigating for non-folders and protected folders; otherwise it only
     * moves the path bar, and loading follows from the bar's directory-changed listener.
     */
    public boolean listContents(File dir) {
        if (!dir.isDirectory() || Util.isProtected(dir)) return false;

        mPathBar.cd(dir.toString());
        return true;
    }

    /**
     * Also starts the listing directly with a child to remember; gotoParent uses it to pass the
     * folder being left.
     */
    public void listContents(File dir, File newFileListEntry) {
        if (!dir.isDirectory() || Util.isProtected(dir)) return;

        mPathBar.cd(dir.toString());

        setListContents(dir, newFileListEntry);
    }

    public void setListContents(File dir) {
        setListContents(dir, null);
    }

    /**
     * Starts an asynchronous listing: updates the picker path for pickers that aren't file
     * pickers, records the given child as previousOpenDirChild, sets newDir at once and raises
     * mFolderUpdating until the result is applied. The Finder task is told whether the player
     * panel is expanded and whether metadata is cached.
     */
    public void setListContents(File dir, File newFileListEntry) {
        if (!dir.isDirectory() || Util.isProtected(dir)) return;

        if (isPicker && !isFilePicker) setPickDir(dir);

        if (newFileListEntry != null) {
            this.previousOpenDirChild = new File(newFileListEntry.getAbsolutePath());
        } else {
            this.previousOpenDirChild = null;
        }
        this.newDir = dir.getAbsolutePath();

        mFolderUpdating = true;
        Finder f = new Finder(this, (mSlidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED));
        f.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new FinderInputData(dir, mCacheMetadata));
    }

    /**
     * Applies a finished listing: clears mFolderUpdating, drops cached metadata for paths no
     * longer in the folder, refills the shared files list and either reapplies the search filter
     * or redraws and scrolls. Scrolling goes to holdingFirstVisibleEntry when set, else to the
     * top, then to mEntryToShow if requested; a pending playlist update runs last so it sees the
     * new adapter list.
     */
    public synchronized void setCurrentDirAndChilren(File newDir, FileListing listing) {
        mFolderUpdating = false;
        this.currentDir = newDir;
        List<FileListEntry> newFiles = listing.getChildren();
        this.excludeFromMedia = listing.isExcludeFromMedia();
        // Rebuilds the menu so the media-exclusion and paste items match the new folder.
        supportInvalidateOptionsMenu();
        if (mCacheMetadata) {
            CacheDBHelper cacheDBHelper = CacheDBHelper.getInstance();
            ArrayList<String> entryNames = new ArrayList<String>();
            for (FileListEntry e : newFiles) {
                entryNames.add(e.getPath());
            }
            cacheDBHelper.deleteAllFromFolderNotInList(newDir.getAbsolutePath(), entryNames);
        }
        this.files.clear();
        this.files.addAll(newFiles);
        adapter.setList(this.files);
        String searchString = "";
        if (mSearchView != null) searchString = mSearchView.getQuery().toString();
        // With a search active the filter decides the visible rows, so no scroll position is set
        // in that branch.
        if (!TextUtils.isEmpty(searchString)) {
            adapter.getFilter().filter(searchString);
        } else {
            adapter.notifyDataSetChanged();
            updateVisibleItems();

            if (holdingFirstVisibleEntry != null) {
                int entryIndex = 0;
                for (FileListEntry entry : adapter.getList()) {
                    // Matched by reference, not by path.
                    if (entry == holdingFirstVisibleEntry) {
                        lm.scrollToPosition(entryIndex);
                        break;
                    }
                    entryIndex++;
                }
                holdingFirstVisibleEntry = null;
            } else {
                lm.scrollToPosition(0);
            }
        }

        if (mEntryToShow != null) {
            int curFile = this.getCurEntryPositionInFileList(mEntryToShow);
            if (curFile != -1) lm.scrollToPositionWithOffset(curFile, 0);
            mEntryToShow = null;
        }

        if (this.isUpdatePlaylist()) {
            mAudioWrapper.updatePlaylist(adapter.getList());
            this.setUpdatePlaylist(false);
        }
    }

    public synchronized PreferenceHelper getPreferenceHelper() {
        return this.prefs;
    }

    /**
     * Relists currentDir through the path bar.
     */
    public void refresh() {
        this.listContents(currentDir);
    }

    private void gotoParent() {
        // Passes the folder being left as the child to remember; at the root nothing happens.
        if (!Util.isRoot(currentDir)) {
            this.listContents(currentDir.getParentFile(), currentDir);
        }
    }


    /**
     * Picker and normal modes inflate different menus, and both carry a search item. A search text
     * restored in onCreate is put back once and then cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (this.isPicker) {
            inflater.inflate(R.menu.picker_options_menu, menu);
        } else {
            inflater.inflate(R.menu.options_menu, menu);
        }

        mSearchMenuItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendCategory("File manager", "Filter");
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search hands AudioWrapper the adapter list and the playing entry's
                // index when that entry is in it; true is returned in every case.
                if (mAudioWrapper.isPaused() || mAudioWrapper.isPlaying()) {
                    FileListEntry entry = mAudioWrapper.getCurrentFile();
                    int curEntry = 0;
                    for (FileListEntry e : adapter.getList()) {
                        if (e.equals(entry)) {
                            mAudioWrapper.setPlayFile(adapter.getList(), curEntry);
                            return true;
                        }
                        curEntry++;
                    }
                }
                return true;
            }
        });

        if (!TextUtils.isEmpty(mSearchText)) {
            MenuItemCompat.expandActionView(mSearchMenuItem);
            mSearchView.setQuery(mSearchText, false);
            mSearchText = null;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Media exclusion shows only when enabled in preferences, ticked by the folder's state;
        // paste shows only when Util.canPaste allows the current folder; show-playing appears
        // while audio is playing or paused.
        if (!this.isPicker) {
            PreferenceHelper prefs = getPreferenceHelper();
            if (prefs.isMediaExclusionEnabled()) {
                menu.findItem(R.id.menu_media_exclusion).setVisible(true);
                menu.findItem(R.id.menu_media_exclusion).setChecked(excludeFromMedia);
            } else {
                menu.findItem(R.id.menu_media_exclusion).setVisible(false);
            }


            if (Util.canPaste(currentDir)) {
                menu.findItem(R.id.menu_paste).setVisible(true);
            } else {
                menu.findItem(R.id.menu_paste).setVisible(false);
            }

        }
        if (isPlayingInvisible())
            menu.findItem(R.id.menu_show_playing).setVisible(true);
        else
            menu.findItem(R.id.menu_show_playing).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isPlayingInvisible() {
        return mAudioWrapper.isPlaying() || mAudioWrapper.isPaused();
    }

    private void stopPlayer() {
        if (mAudioWrapper.isPlaying()) {
            mAudioWrapper.stop();
        }
    }

    /**
     * Every branch reports the item as handled, including items passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_goto: {
                Util.gotoPath(this.currentDir.getAbsolutePath(), this);
                return true;
            }
            case R.id.menu_media_exclusion: {
                item.setChecked(!excludeFromMedia);
                this.setMediaExclusionForFolder();
                return true;
            }
            case R.id.menu_newfolder: {
                fmHelper.mkdir(OpenMode.FILE, this.currentDir.getAbsolutePath());
                return true;
            }
            case R.id.menu_paste: {
                this.confirmPaste();
                return true;
            }
            case R.id.menu_cancel: {
                this.setResult(RESULT_CANCELED);
                this.finish();
                return true;
            }
            case R.id.menu_settings: {
                stopPlayer();
                final Intent settingsActivity = new Intent(this, SettingsActivity.class);
                this.setApplicationCurDir();
                this.startActivity(settingsActivity);
                return true;
            }
            case R.id.menu_exit: {
                stopPlayer();
                App.close();
                return true;
            }
            case R.id.menu_refresh: {
                this.refresh();
                return true;
            }
            case R.id.menu_record: {
                stopPlayer();
                this.onRecord();
                return true;
            }
            case R.id.menu_show_playing: {
                this.onFrameClick();
                return true;
            }
        }
        super.onOptionsItemSelected(item);
        return true;
    }

    private void setApplicationCurDir() {
        App.curDir = this.currentDir.getAbsolutePath();
    }

    /**
     * Toggles a .nomedia file in the current folder: deletes it when the folder is excluded, else
     * creates it, setting the flag only if that succeeded. A media rescan and a refresh follow
     * either way.
     */
    private void setMediaExclusionForFolder() {
        if (this.excludeFromMedia) {
            FileUtils.deleteQuietly(new File(this.currentDir, ".nomedia"));
            this.excludeFromMedia = false;
        } else {
            try {
                FileUtils.touch(new File(this.currentDir, ".nomedia"));
                this.excludeFromMedia = true;
            } catch (Exception ignored) {
            }
        }
        FileActionsHelper.rescanMedia(this);
        refresh();
    }

    /**
     * Asks before pasting, naming the file when there is one and giving the count otherwise.
     */
    private void confirmPaste() {

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(this.getString(R.string.confirm));
        ArrayList<File> files = Util.getFilesToPaste();
        if (files.size() == 1) {
            b.setMessage(this.getString(R.string.confirm_paste_text, files.get(0).getName()));
        } else {
            b.setMessage(this.getString(R.string.confirm_paste_files_text, files.size()));
        }
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                OpenFileActivity.this.pasteFiles();
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.show();
    }

    /**
     * When the playing or paused file is a target, or lies under a target folder by path prefix,
     * playback stops and deletion runs 300 ms later; deleting /sdcard/Music while
     * /sdcard/Music/a.wav plays is one such case. Otherwise the files are deleted at once.
     */
    public void deleteFiles(final ArrayList<File> files) {
        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            final FileListEntry entry = mAudioWrapper.getCurrentFile();
            final String path = entry.getFile().getAbsolutePath();
            boolean delete_needed = false;
            for (File file : files) {
                if (!file.isDirectory() && file.getAbsolutePath().equals(path)
                        || file.isDirectory() && path.startsWith(file.getAbsolutePath())) {
                    delete_needed = true;
                    break;
                }
            }

            if (delete_needed) {
                mAudioWrapper.stop();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fmHelper.deleteFiles(getBaseFilesList(files));
                    }
                }, 300);
            } else {
                fmHelper.deleteFiles(getBaseFilesList(files));
            }
        } else {
            fmHelper.deleteFiles(getBaseFilesList(files));
        }
    }

    /**
     * Renames into currentDir under the new name. If the source is the playing file, or a folder
     * whose path occurs in the playing path, playback stops and the rename runs 300 ms later.
     */
    public void rename(File source, String fileName) {
        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            String path = mAudioWrapper.getCurrentFile().getFile().getAbsolutePath();
            if (source.isDirectory() && !path.contains(source.getAbsolutePath())
                    || !source.isDirectory() && !source.getAbsolutePath().equals(path)) {
                fmHelper.rename(OpenMode.FILE, source.getAbsolutePath(), currentDir + "/" + fileName, this);
            } else {
                mAudioWrapper.stop();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fmHelper.rename(OpenMode.FILE, source.getAbsolutePath(), currentDir + "/" + fileName, OpenFileActivity.this);
                    }
                }, 300);
            }
        } else {
            fmHelper.rename(OpenMode.FILE, source.getAbsolutePath(), currentDir + "/" + fileName, this);
        }
    }

    /**
     * Checks every row in the adapter's current list and sets the action mode title to that count.
     */
    public void selectAll() {
        for (FileListEntry entry : adapter.getList()) {
            entry.setChecked(true);
        }

        if (mCurrentActionMode != null) {
            mCurrentActionMode.setTitle(getString(R.string.selected_count, adapter.getList().size()));
            mCurrentActionMode.invalidate();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a CopyFileCheck into currentDir, then clears the paste sources while keeping the
     * mode. A move that includes the playing file or its folder stops playback and starts 300 ms
     * later; a copy never stops playback here.
     */
    private void pasteFiles() {
        // paste mode 1 moves the files instead of copying them
        final boolean performMove = Util.getPasteMode() == 1;
        final ArrayList<BaseFile> files = getBaseFilesList(Util.getFilesToPaste());
        if (performMove && (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused())) {
            final String path = mAudioWrapper.getCurrentFile().getFile().getAbsolutePath();
            boolean move_needed = false;
            for (File file : Util.getFilesToPaste()) {
                if (!file.isDirectory() && file.getAbsolutePath().equals(path)
                        || file.isDirectory() && path.startsWith(file.getAbsolutePath())) {
                    move_needed = true;
                    break;
                }
            }

            if (move_needed) {
                mAudioWrapper.stop();
                final boolean move = performMove;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        new CopyFileCheck(currentDir.getAbsolutePath(), move, OpenFileActivity.this, OpenMode.FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                        Util.setPasteSrcFiles(null, Util.getPasteMode());
                    }
                }, 300);
            } else {
                new CopyFileCheck(currentDir.getAbsolutePath(), performMove, OpenFileActivity.this, OpenMode.FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                Util.setPasteSrcFiles(null, Util.getPasteMode());
            }
        } else {
            new CopyFileCheck(currentDir.getAbsolutePath(), performMove, OpenFileActivity.this, OpenMode.FILE).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            Util.setPasteSrcFiles(null, Util.getPasteMode());
        }
    }


    /**
     * Wraps plain files as BaseFile through RootHelper.
     */
    private ArrayList<BaseFile> getBaseFilesList(List<File> files) {
        ArrayList<BaseFile> baseFiles = new ArrayList<>();
        for (File file : files) baseFiles.add(RootHelper.generateBaseFile(file, true));
        return baseFiles;
    }

    /**
     * Shifts the player layout up by the given height with a negative top margin; 120 gives a top
     * margin of -120.
     */
    public void changeHeight(int newHeight) {

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mPlayerLinearLayout.getLayoutParams();

        mlp.topMargin = -newHeight;

        mPlayerLinearLayout.requestLayout();

    }

    @Override
    public void updateList() {

        listContents(currentDir);
    }

    /**
     * Marks the playlist for rebuilding while audio is active, then relists the current folder.
     */
    public void updateListAndPlaylist() {
        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            setUpdatePlaylist(true);
        }

        listContents(currentDir);
    }

    public boolean isUpdatePlaylist() {
        return mUpdatePlaylist;
    }

    public void setUpdatePlaylist(boolean updatePlaylist) {
        this.mUpdatePlaylist = updatePlaylist;
    }

    /**
     * Refreshes the playlist only when the playing file's folder is the source or the destination.
     * If that folder is the shown one, the rebuild waits for the new listing; otherwise the folder
     * is read directly, and each name SoundFactory supports becomes a playlist entry.
     */
    public void updateListAndPlaylist(String sourcePath, String destinationPath) {
        if (mAudioWrapper.isPlaying() || mAudioWrapper.isPaused()) {
            String path = mAudioWrapper.getCurrentFile().getFile().getParent();
            String updatePath = null;
            if (path.equals(sourcePath)) {
                updatePath = sourcePath;
            } else if (destinationPath != null && path.equals(destinationPath)) {
                updatePath = destinationPath;
            }

            if (updatePath != null) {
                if (updatePath.equals(this.currentDir.getAbsolutePath())) {
                    setUpdatePlaylist(true);
                } else {
                    ArrayList<FileListEntry> list = new ArrayList<>();
                    File dir = new File(updatePath);
                    for (String fileName : dir.list()) {
                        File file = new File(dir.getAbsolutePath() + File.separator + fileName);
                        if (SoundFactory.isFilenameSupported(fileName)) {
                            list.add(new FileListEntry(file.getAbsolutePath(), file.length()));
                        }
                    }
                    mAudioWrapper.updatePlaylist(list);
                }
            }
        }

        listContents(currentDir);
    }

    /**
     * Opens the editor in record mode through the "record" URI, after storing the current folder
     * in App.curDir.
     */
    private void onRecord() {
        try {
            Intent intent = new Intent(this, EditActivity.class);
            Uri data = Uri.parse("record");
            intent.setData(data);
            setApplicationCurDir();
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
        }
    }

    /**
     * Direction 1 expands the player panel; other directions are ignored.
     */
    @Override
    public void onSwipe(final int direction) {
        switch (direction) {
            case 1:
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                break;
            default:
                break;
        }
    }

    /**
     * Sizes the cover from mFilesImageFrame's measured size. Without a blur view the width fills
     * the frame and the height follows the art's aspect; otherwise the height is the frame height
     * minus 36 dp and the width follows, so a 400 px frame at 2x density gives 400 - 72 = 328 px.
     * No metadata or no art hides the cover.
     */
    @Override
    public void setImageBitmap(final Metadata metadata) {
        if (metadata != null) {
            byte[] albumArt = metadata.getAlbumArt();

            int w = mFilesImageFrame.getMeasuredWidth();
            int h = mFilesImageFrame.getMeasuredHeight();
            int padding = (int) (FMHelper.convertDpToPixel(36f, this));
            if (albumArt != null) {
                mSongImageView.setVisibility(View.VISIBLE);
                if (mBluredImage == null) {
                    int scaledHeight = Helper.getBitmapHeightFromWidth(w, albumArt);
                    Log.d(TAG, "new set album calc image width = " + w + " height = " + scaledHeight);
                    mSongImageView.setImageBitmap(metadata.getAlbumArtFullBitmap(w, scaledHeight));

                    mSongImageView.getLayoutParams().height = scaledHeight;
                    mSongImageView.requestLayout();
                } else {
                    int width = h - padding;
                    int scaledWidth = Helper.getBitmapWidthFromHeight(width, albumArt);
                    Log.d(TAG, "new set album calc image width = " + scaledWidth + " height = " + width);
                    mSongImageView.setImageBitmap(metadata.getAlbumArtFullBitmap(scaledWidth, width));

                    mSongImageView.getLayoutParams().height = width;
                    mSongImageView.getLayoutParams().width = scaledWidth;
                }
            } else {
                mSongImageView.setVisibility(View.INVISIBLE);
            }

        } else  {
            mSongImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scrolls to the playing file when its folder is shown; otherwise stores it in mEntryToShow
     * and lists its folder, so setCurrentDirAndChilren scrolls to it once loaded.
     */
    @Override
    public void onFrameClick() {

        FileListEntry fileListEntry = mAudioWrapper.getCurrentFile();
        if (fileListEntry == null) return;
        File tmpFile = fileListEntry.getFile().getParentFile();

        if (tmpFile.equals(currentDir)) {
            if (fileListEntry != null) {
                int pos = getCurEntryPositionInFileList(fileListEntry);
                if (pos != -1)
                    lm.scrollToPositionWithOffset(pos, 0);
            }
        }
        else {
            mEntryToShow = fileListEntry;
            listContentsWithMessage(tmpFile);
        }
    }

    @Override
    public void onRemoveFileListEntry(FileListEntry entry) {
    }

    /**
     * Finds the position by File equality in the adapter's current, possibly filtered list; -1
     * means the entry is absent.
     */
    private int getCurEntryPositionInFileList(FileListEntry entry) {
        if (entry == null)
            return -1;
        int counter = 0;
        for (FileListEntry e : adapter.getList()) {
            if (e.getFile().equals(entry.getFile())) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    private int getCurFilePositionInFileList(File file) {
        if (file == null)
            return -1;
        int counter = 0;
        for (FileListEntry e : adapter.getList()) {
            if (e.getFile().equals(file)) {
                return counter;
            }
            counter++;
        }
        return -1;
    }

    /**
     * Called with a file path when that file's data changes: refreshes both player fragments and
     * the cover if it is the playing file, and redraws its row only when the row lies within the
     * visible range.
     */
    @Override
    public void onUpdateFileListEntry(String entryName) {

        String curFile = mAudioWrapper.getFileName();
        if (curFile != null && curFile.equals(entryName)) {
            mPlayerFragment.setFileInfo();
            mPlayerBigFragment.setFileInfo();
            this.setImageBitmap(mAudioWrapper.getCurrentFile().getMetadata());
        }

        int index = 0;
        int firstVisibleRow = this.lm.findFirstVisibleItemPosition();
        int lastVisibleRow = this.lm.findLastVisibleItemPosition();
        for (FileListEntry entry : this.adapter.getList()) {
            if (entry.getFile().getAbsolutePath().equals(entryName)) {
                if (firstVisibleRow <= index && lastVisibleRow >= index) {
                    updateItemAtPosition(index);
                }
                break;
            }
            index++;
        }
    }

    @Override
    public String getCurDirectory() {
        return this.newDir;
    }

    /**
     * Uses the wider of the live and cached visible windows. A live first row of 5 with a cached 3
     * gives 3, 8 live children with a cached 10 gives 10, and with 12 rows the scan ends at
     * min(13, 12) - 1 = 11.
     */
    @Override
    public boolean isFileVisible(String path) {
        if (mFolderUpdating) return false;

        boolean fileFound = false;
        int firstVisiblePos = this.lm.findFirstVisibleItemPosition();
        int visibleCount = this.lm.getChildCount();
        if (firstVisiblePos > this.firstVisibleItemPosition || firstVisiblePos < 0) {
            firstVisiblePos = this.firstVisibleItemPosition;
        }
        if (firstVisiblePos < 0) firstVisiblePos = 0;
        if (visibleCount < this.visibleItemCount) visibleCount = this.visibleItemCount;
        int lastVisiblePos = Math.min(visibleCount + firstVisiblePos, adapter.getList().size()) - 1;
        for (int index = firstVisiblePos; index <= lastVisiblePos; index++) {
            if (adapter.getList().get(index).getFile().getAbsolutePath().equals(path)) {
                fileFound = true;
                break;
            }
        }

        return fileFound;
    }

    private void updateItemAtPosition(int position) {
        adapter.notifyItemChanged(position);
    }


    /**
     * Moves on to the next file and refreshes the notification.
     */
    @Override
    public void onAudioPlayCompletion(NativePlayer mp) {
        mAudioWrapper.playNext(false);
        PlaybackService mPlaybackService = PlaybackService.get(this);
        mPlaybackService.updateNotification();
    }

    /**
     * Marks the matching row as playing, redraws it and draws its cover.
     */
    @Override
    public void onAudioPlay(FileListEntry entry) {
        int curEntry = getCurEntryPositionInFileList(entry);
        if (curEntry != -1) {
            FileListEntry e = adapter.getList().get(curEntry);
            e.setPlaying(true);
            e.setPaused(false);
            updateItemAtPosition(curEntry);
            this.setImageBitmap(entry.getMetadata());
        }

        if (!playerHidden)
            SetPlayerVisible(true);
    }

    @Override
    public void onAudioPause(FileListEntry entry) {
        int curEntry = getCurEntryPositionInFileList(entry);
        if (curEntry != -1) {
            FileListEntry e = adapter.getList().get(curEntry);
            e.setPlaying(false);
            e.setPaused(true);
            updateItemAtPosition(curEntry);
        }
    }

    /**
     * Resets the whole player UI: collapses the panel, hides the cover and the player, clears
     * every row's flags and closes the notification.
     */
    @Override
    public void onAudioStop(FileListEntry entry) {
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        mSongImageView.setVisibility(View.INVISIBLE);

        SetPlayerVisible(false);
        for (FileListEntry e : adapter.getList()) {
            e.setPlaying(false);
            e.setPaused(false);
        }
        invalidateList();
        PlaybackService mPlaybackService = PlaybackService.get(this);
        mPlaybackService.closeNotification();
    }

    private void invalidateList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAudioFileOpen(FileListEntry entry) {
        // Loads the entry's data without the metadata cache if it isn't loaded yet.
        if (!entry.isLoaded())
            entry.loadData(this, false);
    }

    @Override
    public void onAudioFileChange(FileListEntry prevFileListEntry,
                                  FileListEntry nextFileListEntry) {
        // An unloaded next entry is loaded first; a loaded one has its cover drawn at once. The
        // previous row's flags are cleared before the list is redrawn.
        if (!nextFileListEntry.isLoaded()) {
            nextFileListEntry.loadData(this, false);
        } else {
            setImageBitmap(mAudioWrapper.getCurrentFile().getMetadata());
        }
        int curEntry = getCurEntryPositionInFileList(prevFileListEntry);
        if (curEntry != -1) {
            FileListEntry e = adapter.getList().get(curEntry);
            e.setPlaying(false);
            e.setPaused(false);
        }
        invalidateList();
    }

    public void spaceOnClickHandler(View view) {
    }

    @Override
    public void onAudioShuffleChange(boolean shuffleState) {
    }

    @Override
    public void onAudioLoopChange(AudioWrapper.Loop loop) {
    }

    @Override
    public void onAudioPlayTimeChanged(FileListEntry info, long msec) {
    }

    @Override
    public void onAudioSeeked(FileListEntry entry, long currentTimeMsec) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A search intent puts its query into the search view without submitting; the filtering
        // then comes from onQueryTextChange.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String searchString = intent.getStringExtra(SearchManager.QUERY);
            if (!searchString.isEmpty()) {
                mSearchView.setQuery(searchString, false);
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) adapter.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submitting only hides the keyboard, since filtering already follows each text change.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // OK returns the path shown in the picker label, if any; cancel finishes with
            // RESULT_CANCELED.
            case R.id.btnPickOk: {
                String fileName = tvPickPath.getText().toString();
                if (!fileName.isEmpty()) this.pickFile(new File(fileName));
                break;
            }
            case R.id.btnPickCancel: {
                this.setResult(RESULT_CANCELED);
                this.finish();
            }
        }
    }

    private void setPickFile(File file) {
        this.mPickFileName = file.getName();
        tvPickPath.setText(file.getAbsolutePath());
    }

    /**
     * A null folder shows just the pick name. Folder pickers show the folder path; others append
     * the pick name, so /sdcard/Music with a.wav gives /sdcard/Music/a.wav.
     */
    private void setPickDir(File dir) {
        if (dir == null) {
            tvPickPath.setText(this.mPickFileName);
        } else {
            if (this.isFolderPicker) tvPickPath.setText(dir.getAbsolutePath());
            else tvPickPath.setText(dir.getAbsolutePath() + "/" + this.mPickFileName);
        }
    }

    /**
     * Times of the last applied song and state events, in System.nanoTime units; the timestamped
     * overloads drop events that aren't newer than these.
     */
    private long mLastSongEvent;
    private long mLastStateEvent;
    /**
     * Static registry of timeline callbacks, shared by all instances; callers add and remove
     * themselves.
     */
    private static final ArrayList<TimelineCallback> sCallbacks = new ArrayList<TimelineCallback>(5);

    public static void addTimelineCallback(TimelineCallback caller) {
        sCallbacks.add(caller);
    }

    public static void removeTimelineCallback(TimelineCallback caller) {
        sCallbacks.remove(caller);
    }

    @Override
    public void setSong(long eventTime, FileListEntry song) {
        // Applies the song only if the event is newer than the last one, so an event stamped 100
        // arriving after one stamped 150 is dropped.
        if (eventTime > mLastSongEvent) {
            setSong(song);
            mLastSongEvent = eventTime;
        }
    }

    @Override
    public void setState(long eventTime, int state) {
        // Same rule as the song overload, for playback state.
        if (eventTime > mLastStateEvent) {
            setState(state);
            mLastStateEvent = eventTime;
        }

    }

    @Override
    public void update() {

    }

    @Override
    public void onTimelineChanged() {

    }

    @Override
    public void onPositionChange() {

    }

    @Override
    public void onPositionInfoChanged() {

    }

    @Override
    public void onMediaChange() {

    }

    @Override
    public void replaceSong(int pos, FileListEntry info) {

    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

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


    /**
     * Creates the purchase dialog once and shows it unless it is already visible. If the billing
     * client already reports a response code of 0 or more, the dialog is told the manager is
     * ready; otherwise onBillingManagerSetupFinished does that later.
     */
    @Subscribe
    public void onPurchaseButtonClicked(BillingClickEvent event) {
        Log.d(TAG, "Purchase button clicked.");
        if (event.message.equals("billing_click")) {
            if (mAcquireFragment == null) {
                mAcquireFragment = new AcquireFragment();
            }
            if (!isAcquireFragmentShown()) {
                mAcquireFragment.show(getSupportFragmentManager(), DIALOG_TAG);

                if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1) {
                    mAcquireFragment.onManagerReady(OpenFileActivity.this);
                }
            }
        }
    }

    public boolean isAcquireFragmentShown() {
        return mAcquireFragment != null && mAcquireFragment.isVisible();
    }

    public DialogFragment getDialogFragment() {
        return mAcquireFragment;
    }


    public void showRefreshedUi() {
        if (mAcquireFragment != null) {
            Log.e("refreshUI", "True");
            mAcquireFragment.refreshUI();
        }
    }

    @UiThread
    void alert(@StringRes int messageId) {
        alert(messageId, null);
    }

    /**
     * Only callable on the main thread; any other thread gets a RuntimeException. The optional
     * argument is formatted into the message string.
     */
    @UiThread
    void alert(@StringRes int messageId, @Nullable Object arg) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setNeutralButton("OK", null);
            if (arg == null) {
                bld.setMessage(messageId);
            } else {
                bld.setMessage(getResources().getString(messageId, arg));
            }
            bld.create().show();
        } else {
            throw new RuntimeException("Dialog could be shown only from the main thread");
        }
    }

    /**
     * Tells an existing purchase dialog that the billing manager is ready.
     */
    public void onBillingManagerSetupFinished() {
        if (mAcquireFragment != null) {
            mAcquireFragment.onManagerReady(this);
        }
    }

    private void setWaitScreen(boolean set) {
        mScreenWait.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores the drawable id as the view's tag so the shown resource can be read back.
     */
    private void setImageResourceWithTestTag(ImageView view, @DrawableRes int drawableId) {
        view.setImageResource(drawableId);
        view.setTag(drawableId);
    }


    @UiThread
    private void updateUi() {
        Log.d(TAG, "Updating the UI. Thread: " + Thread.currentThread().getName());
    }



    /**
     * Set true by onServiceConnected when the purchase query finds a subscription.
     */
    private boolean subscribed = false;

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }





    /**
     * Queries owned subscriptions with billing API version 3. Response code 0 with a non-null item
     * list that is non-empty, or with any subscription flag from the controller, marks the user as
     * subscribed. The free-limits hook, the ads setup and the header text run afterwards even when
     * the remote call fails.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        ownedItems = new Bundle();
        try {
            mService = IInAppBillingService.Stub.asInterface(service);

            ownedItems = mService.getPurchases(3, getApplicationContext().getPackageName(), "subs", null);
            response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (ownedSkus != null && (ownedSkus.size() != 0 || isMonthlySubscribed()
                        || isThreeMonthlySubscribed()
                        || isSixMonthlySubscribed()
                        || isYearlySubscribed())) {
                    setSubscribed(true);
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }



        showFreeLimits();
        initAds();
        TextView view = (TextView) drawerMenu.getHeader().findViewById(R.id.menu_header);
        view.setText(getString(R.string.app_name));
    }

    /**
     * Drops the shared billing interface.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }


    private void showFreeLimits() {
    }
}
