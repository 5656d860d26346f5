/*
 * Full-screen player screen that mirrors the state of the shared AudioWrapper in its views and
 * turns button taps into AudioWrapper calls. onCreateView binds the views, registers the fragment
 * as a wrapper listener, and defers the first setFileInfo until the album cover has been laid out.
 * It also attaches a Visualizer once RECORD_AUDIO is granted. Wrapper callbacks then refresh the
 * play/pause icon, the time labels, the seek bar, the loop and shuffle icons and the track
 * metadata. The seek bar is read and written in thousandths of mTotalDuration, and manualSeek
 * stops playback updates from moving it during a drag. onDestroyView unregisters the listener and
 * releases the Visualizer.
 */
package com.ixvovio.player;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.ionicons_typeface_library.Ionicons;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.FMHelper;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.player.visualizer.VisualizerGoodView;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.utils.BlurBuilder;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class PlayerBigFragment extends Fragment implements View.OnClickListener, AudioWrapper.AudioWrapperListener
{
    /**
     * Messages thrown by updateRuntime and setTotalTime when the wrapper reports a negative time
     * in milliseconds.
     */
    private static final String ERROR_PLAYTIME_CURRENT_NEGATIVE = "Current playback time cannot be negative";
    private static final String ERROR_PLAYTIME_TOTAL_NEGATIVE = "Total playback time cannot be negative";

    /**
     * Icon sizes in dp, passed to IconicsDrawable.sizeDp; ICON_SIZE is the default used by the
     * two-argument getIconFontDrawable.
     */
    private static final int ICON_SIZE = 20;
    private static final int FW_ICON_SIZE = 30;
    private static final int PLAY_ICON_SIZE = 24;
    public static final int ICON_SIZE_SHOOFLE = 25;
    public static final int ICON_SIZE_LOOP = 29;
    private static final int STOP_ICON_SIZE = 14;

    String TAG = this.getClass().getSimpleName();

    ImageButton imgPrev;
    ImageButton imgBackward;
    ImageButton imgPlayPause;
    ImageButton imgStop;
    ImageButton imgNext;
    ImageButton imgForward;
    ImageButton imgLoop;
    ImageButton imgShuffle;
    ImageView ivAlbumCover;
    ImageView mBluredImage;
    TextView tvSongTitle;
    TextView tvAlbumName;
    TextView tvArtistName;
    TextView tvDescription;
    TextView tvFileName;
    TextView tvFileListPos;
    private PowerManager.WakeLock wakeLock = null;
    LinearLayout visualizerView;
    TextView tvCurrentTime;
    /**
     * Track length in milliseconds as read by setTotalTime, or 0 when unknown; updateRuntime and
     * the seek bar listener both scale by it.
     */
    long mTotalDuration;
    SeekBar mSeekBar;
    TextView tvTotalTime;
    AudioWrapper mAudioWrapper;

    private ArrayList<HashMap<String, String>> mp3List = new ArrayList<>();

    private RxPermissions rxPermissions;
    /**
     * Created only after the RECORD_AUDIO permission is granted, so it stays null otherwise;
     * onDestroyView releases it and nulls it.
     */
    private Visualizer mVisualizer;
    private boolean visualize;
    /**
     * True while the user drags the seek bar thumb; onAudioPlayTimeChanged and onAudioSeeked skip
     * updates during that time so the thumb does not jump back.
     */
    boolean manualSeek;

    /**
     * CheckResult is suppressed because the Disposable returned by the permission subscription is
     * not kept.
     */
    @SuppressLint("CheckResult")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.player_big_fragment, container, false);

        // Same wrapper instance everywhere; the listener added here must be removed in
        // onDestroyView, or the wrapper keeps calling into a fragment whose views are gone.
        mAudioWrapper = AudioWrapper.getInstance();
        mAudioWrapper.addAudioWrapperListener(PlayerBigFragment.this);

        manualSeek = false;
        mSeekBar = view.findViewById(R.id.sbPlayerBigProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int seekPos = seekBar.getProgress();
                // Progress is thousandths of the track, so with mTotalDuration 180000 ms and a
                // release at 500 the seek goes to 500 * 180000 / 1000 = 90000 ms; the long operand
                // keeps the product from overflowing int.
                mAudioWrapper.seek(seekPos * mTotalDuration / 1000);
                // Cleared only after the seek call, so playback updates resume from the new
                // position.
                manualSeek = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                manualSeek = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    // Same per-mille scale as the seek: total 200000 ms at progress 250 gives
                    // 200000 * 25.0 / 100 = 50000 ms, and the label shows it formatted from 50
                    // seconds.
                    long duration = (long) (mTotalDuration * (progress / 10.0f) / 100);
                    String newValue = Helper.formatPlayerTime(duration / 1000);
                    tvCurrentTime.setText(newValue);
                }
            }
        });

        tvCurrentTime = view.findViewById(R.id.tvPlayerBigCurrentTime);
        tvTotalTime = view.findViewById(R.id.tvPlayerBigTotalTime);
        ivAlbumCover = view.findViewById(R.id.pl_big_albumcover);

        /*expecting the correct Size for the imageview*/
        ivAlbumCover.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {

                    @Override
                    public void onGlobalLayout()
                    {
                        setFileInfo();
                        Helper.removeOnGlobalLayoutListener(ivAlbumCover, this);
                    }
                });

        mBluredImage = view.findViewById(R.id.pl_big_albumcover_blur);

        tvSongTitle = view.findViewById(R.id.pl_big_songtitle);
        tvSongTitle.setSelected(true);
        tvAlbumName = view.findViewById(R.id.pl_big_albumname);
        tvArtistName = view.findViewById(R.id.pl_big_artistname);
        tvDescription = view.findViewById(R.id.pl_big_description);
        tvFileName = view.findViewById(R.id.pl_big_filename);
        tvFileName.setSelected(true);
        tvFileListPos = view.findViewById(R.id.tvPlayerBigPlayPos);

        imgPlayPause = view.findViewById(R.id.ibnPlayerBigPause);
        Context context = this.getContext();
        // Start with the play icon; setFileInfo later switches it to pause if the wrapper is
        // already playing.
        setPlayImage(context);

        imgPlayPause.setOnClickListener(this);

        imgStop = view.findViewById(R.id.ibnPlayerBigStop);
        imgStop.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_stop, STOP_ICON_SIZE));
        imgStop.setOnClickListener(this);

        imgPrev = view.findViewById(R.id.ibnPlayerBigPrevious);
        imgPrev.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_previous));
        imgPrev.setOnClickListener(this);

        imgNext = view.findViewById(R.id.ibnPlayerBigNext);
        imgNext.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_next));
        imgNext.setOnClickListener(this);

        imgForward = view.findViewById(R.id.ibnPlayerBigForward);
        imgForward.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_fast_forward, FW_ICON_SIZE));
        imgForward.setOnClickListener(this);

        imgBackward = view.findViewById(R.id.ibnPlayerBigRewind);
        imgBackward.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_fast_rewind, FW_ICON_SIZE));
        imgBackward.setOnClickListener(this);

        // No icon yet; setFileInfo sets it through onAudioLoopChange from the wrapper's current
        // loop mode.
        imgLoop = view.findViewById(R.id.ibnPlayerBigLoop);
        imgLoop.setOnClickListener(this);

        imgShuffle = view.findViewById(R.id.ibnPlayerBigShuffle);
        imgShuffle.setOnClickListener(this);
        // Initial un-highlighted shuffle icon; onAudioShuffleChange recolours it from the
        // wrapper's real state.
        imgShuffle.setImageDrawable(getIconFontDrawable(context, AntonIcons.Icon.as_shuffle, ContextCompat.getColor(context, R.color.play_text), ICON_SIZE_SHOOFLE));

        visualizerView = view.findViewById(R.id.visualizerView);

        rxPermissions = new RxPermissions(this);
        // The Visualizer taps audio output, which needs RECORD_AUDIO; if the user refuses, the
        // whole host activity is finished rather than showing the player without it.
        rxPermissions.request(android.Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
            if (granted)
                setupVisualizer();
            else
                getActivity().finish();
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i(TAG, "onStart");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");

        // With readAgain false, defaults from the preference XML are written only if they were
        // never applied before, so user choices are not overwritten.
        PreferenceManager.setDefaultValues(getContext(), R.xml.openfile_preferences, false);
        // Read on every resume so a change made in settings takes effect when the user returns;
        // only the container's visibility depends on it.
        visualize = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("audio_visualizer_effect", true);
        if (visualize)
        {
            visualizerView.setVisibility(View.VISIBLE);
        } else
        {
            visualizerView.setVisibility(View.GONE);
        }
    }




    /**
     * Builds a visualizer view 100 dp tall inside visualizerView and feeds it data from a
     * Visualizer on audio session 0, the global output mix, so it reacts to whatever the device is
     * playing.
     */
    private void setupVisualizer()
    {
        VisualizerGoodView mGoodView = new VisualizerGoodView(getContext());
        // 100 dp converted to pixels: at density 2.0 the view is 200 px high.
        mGoodView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (100 * getResources().getDisplayMetrics().density)));
        visualizerView.addView(mGoodView);

        // We need to link the visualizer view to the media player so that
        // it displays something
        mVisualizer = new Visualizer(0);

        // Pass through Visualizer data to VisualizerView
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener()
        {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
            {
                // Waveform and FFT captures are both passed to the same updateVisualizer method,
                // since both capture kinds are requested below.
                mGoodView.updateVisualizer(bytes);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
            {
                mGoodView.updateVisualizer(bytes);
            }
        };

        // The Visualizer must be disabled while its capture size is changed, so it is switched off
        // first and re-enabled once configured.
        mVisualizer.setEnabled(false);
        // Index 1 of getCaptureSizeRange is the largest capture size the device allows.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Rate is in milliHertz; half the maximum, with both waveform and FFT capture enabled.
        mVisualizer.setDataCaptureListener(captureListener, (Visualizer.getMaxCaptureRate() / 2), true, true);
        mVisualizer.setEnabled(true);
    }

    /**
     * Default icon: play_button colour at ICON_SIZE dp.
     */
    private Drawable getIconFontDrawable(Context c, IIcon icon)
    {
        return new IconicsDrawable(c).icon(icon).color(ContextCompat.getColor(c, R.color.play_button)).sizeDp(ICON_SIZE);
    }

    /**
     * colorId is a resolved ARGB colour, not a resource id; callers pass the result of
     * ContextCompat.getColor.
     */
    private Drawable getIconFontDrawable(Context c, IIcon icon, int colorId, int sizeDp)
    {
        return new IconicsDrawable(c).icon(icon).color(colorId).sizeDp(sizeDp);
    }

    private Drawable getIconFontDrawable(Context c, IIcon icon, int sizeDp)
    {
        return new IconicsDrawable(c).icon(icon).color(ContextCompat.getColor(c, R.color.play_button)).sizeDp(sizeDp);
    }

    /**
     * The null check covers calls that arrive before onCreateView has bound the button.
     */
    private void setPlayImage(Context context)
    {
        if (imgPlayPause != null)
        {
            imgPlayPause.setImageDrawable(getIconFontDrawable(context, Ionicons.Icon.ion_play, PLAY_ICON_SIZE));
        }
    }

    private void setPauseImage(Context context)
    {
        if (imgPlayPause != null)
        {
            imgPlayPause.setImageDrawable(getIconFontDrawable(context, Ionicons.Icon.ion_pause, PLAY_ICON_SIZE));
        }
    }


    /**
     * At the end of a track the time label and seek bar go back to zero and the button offers play
     * again.
     */
    @Override
    public void onAudioPlayCompletion(NativePlayer player)
    {
        updateRuntime(0);
        setPlayImage(getContext());
    }

    @Override
    public void onAudioPlay(FileListEntry filename)
    {
        setPauseImage(getContext());
    }

    @Override
    public void onAudioPause(FileListEntry filename)
    {
        setPlayImage(getContext());
    }

    /**
     * playTime is in milliseconds and is cast to int for updateRuntime.
     */
    @Override
    public void onAudioPlayTimeChanged(FileListEntry filename, long playTime)
    {
        if (!manualSeek)
        {
            updateRuntime((int) playTime);
        }
    }

    @Override
    public void onAudioFileOpen(FileListEntry filename)
    {
        setFileInfo();
    }

    @Override
    public void onAudioFileChange(FileListEntry oldFilename, FileListEntry newFilename)
    {
        setFileInfo();
    }

    /**
     * The icon follows mAudioWrapper.getLoop() rather than the argument; MULTIPLE and SINGLE use
     * the highlight colour, and anything else falls back to the plain loop icon.
     */
    @Override
    public void onAudioLoopChange(AudioWrapper.Loop loop)
    {
        switch (mAudioWrapper.getLoop())
        {
            case MULTIPLE:
                imgLoop.setImageDrawable(getIconFontDrawable(this.getContext(), AntonIcons.Icon.as_loop_all, ContextCompat.getColor(this.getContext(), R.color.play_progress_end), ICON_SIZE_LOOP));
                break;
            case SINGLE:
                imgLoop.setImageDrawable(getIconFontDrawable(this.getContext(), AntonIcons.Icon.as_loop_one, ContextCompat.getColor(this.getContext(), R.color.play_progress_end), ICON_SIZE_LOOP));
                break;
            case NONE:
            default:
                imgLoop.setImageDrawable(getIconFontDrawable(this.getContext(), AntonIcons.Icon.as_loop, ContextCompat.getColor(this.getContext(), R.color.play_text), ICON_SIZE_LOOP));
                break;
        }
    }

    @Override
    public void onAudioShuffleChange(boolean shuffle)
    {
        imgShuffle.setImageDrawable(getIconFontDrawable(this.getContext(), AntonIcons.Icon.as_shuffle, ContextCompat.getColor(this.getContext(), shuffle ? R.color.play_progress_end : R.color.play_text), ICON_SIZE_SHOOFLE));
    }

    @Override
    public void onAudioSeeked(FileListEntry fileHandle, long playTime)
    {
        if (!manualSeek)
        {
            updateRuntime((int) playTime);
        }
    }

    /**
     * A position change refreshes the duration and metadata but not the elapsed time.
     */
    @Override
    public void onPositionChange()
    {
        setTotalTime();
        setAudioInfo();
    }

    /**
     * Release frees the Visualizer's native resources; nulling it keeps a second destroy from
     * releasing it again.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mAudioWrapper.removeAudioWrapperListener(this);
        if (mVisualizer != null)
        {
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    /**
     * Returns early when the fragment is detached, because every step below needs a context.
     * setTotalTime runs before updateRuntime so progress is computed against the current track's
     * length.
     */
    public void setFileInfo()
    {
        Context ctx = getContext();
        if (ctx == null)
        {
            Log.i(TAG, "setFileInfo: Context == null");
            return;
        }

        setTotalTime();
        setAudioInfo();
        updateRuntime((int) mAudioWrapper.getCurrentTime());
        onAudioLoopChange(mAudioWrapper.getLoop());
        onAudioShuffleChange(mAudioWrapper.isShuffle());

        // The pause icon is shown only when the wrapper is playing and not paused; stopped or
        // paused both show play.
        if (mAudioWrapper.isPlaying() && !mAudioWrapper.isPaused())
        {
            setPauseImage(ctx);
        } else
        {
            setPlayImage(ctx);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Toggles playback: a paused track resumes and its notification is shown, a playing
            // track pauses and the notification closes, and otherwise the current file is
            // re-initialised and played only if init succeeds.
            case R.id.ibnPlayerBigPause:
                if (mAudioWrapper.isPaused())
                {
                    mAudioWrapper.play();
                    FileListEntry fileHandle = mAudioWrapper.getCurrentFile();
                    PlaybackService.get(getContext()).showNotification(fileHandle);
                } else if (mAudioWrapper.isPlaying())
                {
                    mAudioWrapper.pause();
                    PlaybackService.get(getContext()).closeNotification();
                } else
                {
                    if (mAudioWrapper.init(mAudioWrapper.getFileName()))
                    {
                        mAudioWrapper.play();
                    }
                }
                break;
            case R.id.ibnPlayerBigRewind:
                mAudioWrapper.rewind();
                break;
            case R.id.ibnPlayerBigForward:
                mAudioWrapper.forward();
                break;
            case R.id.ibnPlayerBigPrevious:
                mAudioWrapper.playPrevious(true);
                // The notification is refreshed after a track change so it names the new file.
                PlaybackService.get(getContext()).updateNotification();
                break;
            case R.id.ibnPlayerBigNext:
                mAudioWrapper.playNext(true);
                PlaybackService.get(getContext()).updateNotification();
                break;
            case R.id.ibnPlayerBigStop:
                mAudioWrapper.stop();
                break;
            case R.id.ibnPlayerBigLoop:
                // Each tap cycles NONE to MULTIPLE to SINGLE and back to NONE; the choice is saved
                // to settings before it is applied to the wrapper.
                AudioWrapper.Loop loop;
                switch (mAudioWrapper.getLoop())
                {
                    case NONE:
                        loop = AudioWrapper.Loop.MULTIPLE;
                        break;
                    case MULTIPLE:
                        loop = AudioWrapper.Loop.SINGLE;
                        break;
                    default:
                        loop = AudioWrapper.Loop.NONE;
                        break;
                }
                SettingsActivity.setPlayLoop(getContext(), loop);
                mAudioWrapper.setLoop(loop);
                break;
            case R.id.ibnPlayerBigShuffle:
                boolean shuffle = mAudioWrapper.isShuffle();
                // The flipped value is persisted first, then given to the wrapper.
                SettingsActivity.setPlayShuffleEnabled(getContext(), !shuffle);
                mAudioWrapper.setShuffle(!shuffle);
                break;
            default:
                break;
        }

    }

    /**
     * Formats runtime, in milliseconds, as minutes and seconds and moves the seek bar to runtime *
     * 1000 / mTotalDuration. For example, 125000 ms shows 02:05 and, against 250000 ms, progress
     * 500. Minutes are not capped, so 3725000 ms shows 62:05.
     */
    private void updateRuntime(int runtime)
    {
        if (tvCurrentTime == null)
        {
            return;
        }
        // Negative times are rejected with an exception instead of being displayed.
        if (runtime < 0)
        {
            throw new IllegalArgumentException(ERROR_PLAYTIME_CURRENT_NEGATIVE);
        }
        tvCurrentTime.setText(new StringBuilder().append(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(runtime), TimeUnit.MILLISECONDS.toSeconds(runtime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(runtime)))));
        // The progress update is skipped while the duration is unknown, which avoids dividing by a
        // zero duration.
        if (mTotalDuration > 0)
        {
            int newProgress = (int) ((1.0 * runtime / mTotalDuration * 1000.0));
            mSeekBar.setProgress(newProgress);
        }
    }

    /**
     * Animates the seek bar's progress property to newValue over 200 ms, slowing down near the
     * end.
     */
    private void smoothScrollSeekbar(int newValue)
    {
        ObjectAnimator animation = ObjectAnimator.ofInt(mSeekBar, "progress", newValue);
        animation.setDuration(200);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Refreshes mTotalDuration from the wrapper and shows it as mm:ss, for example 245000 ms as
     * 04:05. It is reset to 0 first, so a failing getDuration leaves the duration unknown and the
     * label empty.
     */
    private void setTotalTime()
    {
        if (tvTotalTime == null)
        {
            return;
        }

        StringBuilder sb = new StringBuilder();
        mTotalDuration = 0;
        if (mAudioWrapper != null)
        {
            try
            {
                mTotalDuration = mAudioWrapper.getDuration();
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (mTotalDuration < 0)
        {
            throw new IllegalArgumentException(ERROR_PLAYTIME_TOTAL_NEGATIVE);
        }

        // A zero duration leaves the label empty instead of showing 00:00.
        if (mTotalDuration != 0)
        {
            sb.append(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(mTotalDuration), TimeUnit.MILLISECONDS.toSeconds(mTotalDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTotalDuration))));
        }

        tvTotalTime.setText(sb);
    }

    /**
     * Fills cover, blurred background, title, album, artist, file name, description and list
     * position for the wrapper's current file. The do-while(false) block acts as a block that can
     * be left early with break, and each break leaves the views showing whatever they held before.
     */
    public void setAudioInfo()
    {
        do
        {
            if (getActivity() == null)
            { // Seems we were detached in the meantime
                break;
            }

            if (mAudioWrapper.getFilePlayCount() == -1)
            { // No audio file opened at the moment.
                break;
            }

            FileListEntry f = mAudioWrapper.getCurrentFile();
            if (f == null)
            {
                break;
            }
            Metadata meta = f.getMetadata();

            boolean digestMetaData = ((meta != null) && (meta.getAlbumArt() != null));
            if (digestMetaData)
            {
                // Measured sizes are only valid after layout, which is why the first call is
                // deferred to the cover's layout listener.
                int newSize = ivAlbumCover.getMeasuredWidth();
                int height = ivAlbumCover.getMeasuredHeight();
                Bitmap image = meta.getAlbumArtFullBitmap(newSize, height);
                ivAlbumCover.setImageBitmap(image);

                if (mBluredImage != null)
                {
                    // The blurred copy is made from a second bitmap fetched at the same size, not
                    // from the one shown on the cover.
                    image = BlurBuilder.blur(getContext(), meta.getAlbumArtFullBitmap(newSize, height));
                    mBluredImage.setImageBitmap(image);
                    mBluredImage.setVisibility(View.VISIBLE);
                }

            } else
            {
                Log.i(TAG, "setAudioInfo: albumArt = null");
                // Without album art a grey audio-file icon is shown. The blurred background
                // becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
                IconicsDrawable id = new IconicsDrawable(this.getContext()).icon(AntonIcons.Icon.as_audio_file).color(Color.LTGRAY);
                ivAlbumCover.setImageDrawable(id);
                if (mBluredImage != null)
                {
                    mBluredImage.setVisibility(View.INVISIBLE);
                }
            }

            // Missing fields are set to empty text so the previous track's values do not remain on
            // screen.
            if ((meta != null) && (meta.getArtist() != null))
            {
                tvArtistName.setText(meta.getArtist());
            } else
            {
                tvArtistName.setText("");
            }

            if ((meta != null) && (meta.getAlbum() != null))
            {
                tvAlbumName.setText(meta.getAlbum());
            } else
            {
                tvAlbumName.setText("");
            }

            if ((meta != null) && (meta.getTitle() != null))
            {
                tvSongTitle.setText(meta.getTitle());
            } else
            {
                tvSongTitle.setText("");
            }

            tvFileName.setText(f.getName());

            String str = FMHelper.getFileDescriptionString(getContext(), f, false);

            tvDescription.setText(str);

            // Shown as the wrapper's current play number over the total count, for example "3 /
            // 12".
            tvFileListPos.setText(mAudioWrapper.getCurFilePlayNumberString() + " / " + mAudioWrapper.getFilePlayCount());

            return;
        } while (false);

    }

    /**
     * Stopping triggers no view update here; the views keep their last state until another
     * callback arrives.
     */
    @Override
    public void onAudioStop(FileListEntry filename)
    {

    }

}
