/*
 * Shows and drives playback controls for the shared AudioWrapper instance: buttons, a seek bar
 * paired with a progress bar, elapsed and total time labels, and title and artist text. Button
 * clicks call into the wrapper and update PlaybackService notifications; loop and shuffle choices
 * are also saved through SettingsActivity. The fragment registers as the wrapper's listener in
 * onCreateView and unregisters in onDestroyView, and in between the wrapper callbacks refresh
 * icons, labels and progress. setFileInfo reloads everything from the wrapper, reading the total
 * duration before the current time because progress is computed against it. Frame taps and flings
 * go to an optional PlayerListener.
 */
package com.ixvovio.player;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.SettingsActivity;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.ui.AntonIcons;

import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

public class PlayerFragment extends Fragment
        implements View.OnClickListener, AudioWrapper.AudioWrapperListener {
    /**
     * Length in milliseconds of the progress animations in smoothScrollSeekbar and
     * smoothProgressBar.
     */
    public static final int SMOOTH_TIME = 200;
    private static final String ERROR_PLAYTIME_TOTAL_NEGATIVE =
            "Total playback time cannot be negative";
    private static final String ERROR_PLAYTIME_CURRENT_NEGATIVE =
            "Current playback time cannot be negative";
    /**
     * Icon sizes in dp. The plain size is used for play, pause, stop, previous and next; loop and
     * shuffle each have their own size.
     */
    public final static int ICON_SIZE = 20;
    public final static int ICON_SIZE_LOOP = 29;
    public final static int ICON_SIZE_SHOOFLE = 25;
    /**
     * Log tag taken from the runtime class's simple name.
     */
    String TAG = this.getClass().getSimpleName();
    TextView tvCurrentTime, tvTotalTime, tvSongName, tvArtistName;
    SeekBar mSeekBar;
    ProgressBar mProgressBar;
    /**
     * Track length in milliseconds, as last read by setTotalTime. It is 0 when unknown, and then
     * updateRuntime and onProgressChanged skip the progress bar.
     */
    long mTotalDuration;
    AudioWrapper mAudioWrapper;
    ImageButton imgPlayPause, imgPrev, imgNext, imgStop, imgLoop, imgShuffle;
    LinearLayout mLinearLayout;
    /**
     * True while the user drags the seek bar. During a drag, play-time and seek callbacks skip
     * updateRuntime, so the thumb is not moved under the finger.
     */
    boolean manualSeek;
    /**
     * Optional receiver of frame taps and swipes; every call to it is guarded against null.
     */
    private PlayerListener listener;

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // A tap on the whole frame is only forwarded when a listener has been set.
            case R.id.player_main_layout:
                if (listener != null)
                    listener.onFrameClick();
                break;
            case R.id.ibnPlayerPause:
                // Three cases. A paused track resumes and its notification is shown. A track that
                // is neither paused nor playing is reopened by file name and played only if init
                // succeeds. Otherwise playback pauses and the notification is closed.
                if (mAudioWrapper.isPaused()) {
                    mAudioWrapper.play();
                    final FileListEntry currentFile = mAudioWrapper.getCurrentFile();
                    PlaybackService.get(getContext()).showNotification(currentFile);

                } else if (!mAudioWrapper.isPlaying()) {
                    if (mAudioWrapper.init(mAudioWrapper.getFileName())) {
                        mAudioWrapper.play();
                    }
                } else {
                    mAudioWrapper.pause();
                    PlaybackService.get(getContext()).closeNotification();
                }
                    break;
            case R.id.ibnPlayerStop:
                mAudioWrapper.stop();
                break;
            case R.id.ibnPlayerPrevious:
                // After the track changes, the service's notification is updated.
                mAudioWrapper.playPrevious(true);
                PlaybackService.get(getContext()).updateNotification();
                break;
            case R.id.ibnPlayerNext:
                mAudioWrapper.playNext(true);
                PlaybackService.get(getContext()).updateNotification();
                break;
            case R.id.ibnPlayerLoop:
                AudioWrapper.Loop playLoop;
                // Cycles NONE to MULTIPLE, MULTIPLE to SINGLE, and anything else back to NONE. The
                // new mode is saved to settings before the wrapper gets it.
                switch (mAudioWrapper.getLoop()) {
                    case NONE:
                        playLoop = AudioWrapper.Loop.MULTIPLE;
                        break;
                    case MULTIPLE:
                        playLoop = AudioWrapper.Loop.SINGLE;
                        break;
                    default:
                        playLoop = AudioWrapper.Loop.NONE;
                        break;
                }
                SettingsActivity.setPlayLoop(getContext(), playLoop);
                mAudioWrapper.setLoop(playLoop);
                break;
            case R.id.ibnPlayerShuffle:
                // Flips the shuffle flag, saves the new value to settings, then applies it to the
                // wrapper.
                final boolean shuffle = mAudioWrapper.isShuffle();
                SettingsActivity.setPlayShuffleEnabled(getContext(), !shuffle);
                mAudioWrapper.setShuffle(!shuffle);
                break;
        }
    }


    /**
     * Direction codes passed to PlayerListener.onSwipe.
     */
    public final static int SWIPE_UP = 1;
    public final static int SWIPE_DOWN = 2;
    public final static int SWIPE_LEFT = 3;
    public final static int SWIPE_RIGHT = 4;

    /**
     * Fling thresholds, in pixels for distance and pixels per second for velocity, read by the
     * gesture detector below.
     */
    private int swipe_Min_Distance = 100;
    private int swipe_Max_Distance = 550;
    private int swipe_Min_Velocity = 100;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned view.
        View mPlayerFragmentFragment = inflater.inflate(R.layout.player_fragment, container, false);
         // Flings anywhere on the root view are sorted into one of the four swipe codes.
         final GestureDetector gesture = new GestureDetector(getActivity(),
                 new GestureDetector.SimpleOnGestureListener() {

              @Override
              public boolean onDown(MotionEvent e) {
                  // Returning true claims the down event, so the detector receives the rest of the
                  // gesture and can report a fling.
                  return true;
              }

              @Override
              public boolean onFling(MotionEvent e1, MotionEvent e2,
                                     float velocityX, float velocityY) {
                  Log.i(TAG, "onFling has been called!");
                  final int SWIPE_MIN_DISTANCE = swipe_Min_Distance;
                  final int SWIPE_MIN_VELOCITY = swipe_Min_Velocity;
                  float dx = Math.abs(e1.getX() - e2.getX());
                  float dy = Math.abs(e1.getY() - e2.getY());
                  float velocitX = Math.abs(velocityX);
                  float velocitY = Math.abs(velocityY);
                  boolean result = false;

                  // The horizontal axis is tested first, so a fling that passes on both axes
                  // counts as left or right. On an axis, both speed and distance must exceed 100;
                  // for example, dx of 150 px at 80 px/s fails horizontally and falls through to
                  // the vertical test.
                  if(velocitX > SWIPE_MIN_VELOCITY && dx > SWIPE_MIN_DISTANCE){
                      if(e1.getX() > e2.getX()){ // right to left

                          if (listener != null) {
                              listener.onSwipe(SWIPE_LEFT);
                          }

                          Log.i(TAG, "Right to Left");
                      }else{

                          if (listener != null) {
                              listener.onSwipe(SWIPE_RIGHT);
                          }
                          Log.i(TAG, "Left to Right");
                      }
                      result = true;
                  }

                  else if(velocitY > SWIPE_MIN_VELOCITY && dy > SWIPE_MIN_DISTANCE){

                      if(e1.getY() > e2.getY()){ // bottom to top
                          if (listener != null) {
                              listener.onSwipe(SWIPE_UP);
                          }
                          Log.i(TAG, "Bottom to Top");
                      }else{

                          if (listener != null) {
                              listener.onSwipe(SWIPE_DOWN);
                          }

                          Log.i(TAG, "Top to Bottom");
                      }
                      result = true;
                  }
                  return result;
              }
          });

        mPlayerFragmentFragment.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

        tvCurrentTime = (TextView) mPlayerFragmentFragment.findViewById(R.id.tvPlayerCurTime);
        tvTotalTime = (TextView) mPlayerFragmentFragment.findViewById(R.id.tvPlayerTotalTime);
        mProgressBar = (ProgressBar) mPlayerFragmentFragment.findViewById(R.id.pbPlayerProgress);
        mLinearLayout = (LinearLayout) mPlayerFragmentFragment.findViewById(R.id.playerLayout);
        mSeekBar = (SeekBar) mPlayerFragmentFragment.findViewById(R.id.sbPlayerProgress);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is read as parts per thousand of the track. Progress 500 on a
                    // 240000 ms track gives 240000 * 50 / 100 = 120000 ms, so 120 seconds are
                    // formatted. While dragging, only the label and progress bar move; the wrapper
                    // seeks once the drag ends.
                    long newPosition = (long) (mTotalDuration * (progress / 10f) / 100);
                    String currentTime = Helper.formatPlayerTime(newPosition / 1000);
                    tvCurrentTime.setText(currentTime);
                    // Skips the division when the duration is unknown (0).
                    if (mTotalDuration > 0) {
                        mProgressBar.setProgress((int) (1000 * newPosition / mTotalDuration));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                manualSeek = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int progress = seekBar.getProgress();
                // Uses the same per-thousand scale in long arithmetic: progress 250 on a 300000 ms
                // track seeks to 75000 ms. manualSeek is cleared only after the seek call.
                long newPosition = (mTotalDuration * progress / 1000L);
                mAudioWrapper.seek(newPosition);
                manualSeek = false;
            }
        });

        final Context context = getContext();
        imgPlayPause = (ImageButton) mPlayerFragmentFragment.findViewById(R.id.ibnPlayerPause);
        // Starts with the play icon; setFileInfo below switches to pause if the wrapper is already
        // playing.
        setPlayImage(context);
        imgPlayPause.setOnClickListener(this);

        imgStop = (ImageButton) mPlayerFragmentFragment.findViewById(R.id.ibnPlayerStop);
        imgStop.setOnClickListener(this);
        imgStop.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_stop));

        imgPrev = (ImageButton) mPlayerFragmentFragment.findViewById(R.id.ibnPlayerPrevious);
        imgPrev.setOnClickListener(this);
        imgPrev.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_previous));

        imgNext = (ImageButton) mPlayerFragmentFragment.findViewById(R.id.ibnPlayerNext);
        imgNext.setOnClickListener(this);
        imgNext.setImageDrawable(getIconFontDrawable(context, MaterialDesignIconic.Icon.gmi_skip_next));


        // The loop and shuffle icons are drawn by onAudioLoopChange and onAudioShuffleChange,
        // which setFileInfo calls.
        imgLoop = (ImageButton) mPlayerFragmentFragment.findViewById(R.id.ibnPlayerLoop);
        imgLoop.setOnClickListener(this);

        imgShuffle = (ImageButton) mPlayerFragmentFragment.findViewById(R.id.ibnPlayerShuffle);
        imgShuffle.setOnClickListener(this);

        mPlayerFragmentFragment.findViewById(R.id.player_main_layout).setOnClickListener(this);

        tvSongName = (TextView) mPlayerFragmentFragment.findViewById(R.id.tvPlayerSongName);
        tvArtistName = (TextView) mPlayerFragmentFragment.findViewById(R.id.tvPlayerArtist);

        tvSongName.setSelected(true);

        // The wrapper is one shared instance. Registering here pairs with the removal in
        // onDestroyView.
        mAudioWrapper = AudioWrapper.getInstance();
        mAudioWrapper.addAudioWrapperListener(this);
        // Fills the views from whatever the wrapper already holds, so a player created mid-track
        // shows the current state.
        setFileInfo();
        return mPlayerFragmentFragment;
    }

    /**
     * The listener runs on the next layout pass, once (its requestLayout calls would otherwise
     * start a new pass each time, without end). It sets the progress bar and
     * control row to start half the seek bar's height down, and passes that half height to the
     * host. This assumes a MarginLayoutParams parent and an OpenFileActivity host; otherwise a
     * cast throws.
     */
    public void changeSize () {
        mSeekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Helper.removeOnGlobalLayoutListener(mSeekBar, this);
                int hPlayerLayoutPx = mSeekBar.getMeasuredHeight();
                ViewGroup.MarginLayoutParams smp = (ViewGroup.MarginLayoutParams) mProgressBar.getLayoutParams();
                smp.topMargin = hPlayerLayoutPx / 2;
                mProgressBar.requestLayout();

                ViewGroup.MarginLayoutParams pmp = (ViewGroup.MarginLayoutParams) mLinearLayout.getLayoutParams();
                pmp.topMargin = hPlayerLayoutPx / 2;
                mLinearLayout.requestLayout();

                FragmentActivity activity = getActivity();
                // getActivity returns null once the fragment is detached, so the host is only told
                // the new height while attached.
                if (activity != null){
                    ((OpenFileActivity) activity).changeHeight(hPlayerLayoutPx / 2);
                }
            }
        });
    }

    /**
     * Draws a light gray icon at ICON_SIZE dp. The overloads below let the caller choose the
     * color, and then also the size.
     */
    private Drawable getIconFontDrawable(final Context context, final IIcon icon) {
        return new IconicsDrawable(context)
                .icon(icon)
                .color(Color.LTGRAY)
                .sizeDp(ICON_SIZE);
    }
    private Drawable getIconFontDrawable(final Context context, final IIcon icon, final int color) {
        return new IconicsDrawable(context)
                .icon(icon)
                .color(color)
                .sizeDp(ICON_SIZE);
    }
    private Drawable getIconFontDrawable(final Context context, final IIcon icon, final int color, final int sizeDp) {
        return new IconicsDrawable(context)
                .icon(icon)
                .color(color)
                .sizeDp(sizeDp);
    }

    /**
     * The null checks let these run before onCreateView has found the button.
     */
    private void setPlayImage(final Context context) {
        if (imgPlayPause != null) {
            imgPlayPause.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_play));
        }
    }

    private void setPauseImage(final Context context) {
        if (imgPlayPause != null)
            imgPlayPause.setImageDrawable(getIconFontDrawable(context, FontAwesome.Icon.faw_pause));
    }

    @Override
    public void onAudioPlayCompletion(NativePlayer handler) {
        // On completion the time shows 00:00, both bars return to 0, and the button goes back to
        // play.
        updateRuntime(0);
        setPlayImage(getContext());
    }

    @Override
    public void onAudioPlay(FileListEntry entry) {
        // A play may start a different track, so all file info is reloaded.
        setPauseImage(getContext());
        setFileInfo();
        Log.i("onAudioPlay", "+");
    }

    @Override
    public void onAudioPause(FileListEntry entry) {
        setPlayImage(getContext());
    }

    @Override
    public void onAudioStop(FileListEntry entry) {

    }

    @Override
    public void onPositionChange() {

    }

    @Override
    public void onAudioPlayTimeChanged(FileListEntry entry, long playTime) {
        // Play time arrives as long milliseconds and is cast to int; it is ignored while the user
        // drags.
        if (!manualSeek) {
            updateRuntime((int) playTime);
        }
    }

    @Override
    public void onAudioFileOpen(FileListEntry entry) {
        setFileInfo();
        Log.i("onAudioFileOpen", "+");
    }

    @Override
    public void onAudioFileChange(FileListEntry previousEntry, FileListEntry currentEntry) {
        setFileInfo();
    }

    @Override
    public void onAudioLoopChange(AudioWrapper.Loop mode) {
        // The icon follows the mode read from the wrapper. MULTIPLE and SINGLE use the highlight
        // color, and NONE uses the plain text color.
        switch (mAudioWrapper.getLoop()) {
            case MULTIPLE:
                imgLoop.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_loop_all,
                        ContextCompat.getColor(getContext(), R.color.play_progress_end), ICON_SIZE_LOOP));
                break;
            case SINGLE:
                imgLoop.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_loop_one,
                        ContextCompat.getColor(getContext(), R.color.play_progress_end), ICON_SIZE_LOOP));
                break;
            case NONE:
            default:
                imgLoop.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_loop,
                        ContextCompat.getColor(getContext(), R.color.play_text), ICON_SIZE_LOOP));
                break;
        }
    }

    @Override
    public void onAudioShuffleChange(boolean isActive) {
        // Uses the highlight color when shuffle is active and the plain text color otherwise.
        imgShuffle.setImageDrawable(getIconFontDrawable(getContext(), AntonIcons.Icon.as_shuffle,
                ContextCompat.getColor(getContext(),
                        isActive ? R.color.play_progress_end : R.color.play_text), ICON_SIZE_SHOOFLE));
    }

    @Override
    public void onAudioSeeked(FileListEntry entry, long pos) {
        if (!manualSeek) {
            updateRuntime((int) pos);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters so the shared wrapper stops calling into this fragment after its views are
        // gone.
        mAudioWrapper.removeAudioWrapperListener(this);

    }

    /**
     * May be called at any time; passing null stops tap and swipe forwarding.
     */
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    private void updateRuntime(int runtime) {
        // Before onCreateView there are no views, so nothing is updated.
        if (tvCurrentTime == null) {
            return;
        }

        if (runtime < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_CURRENT_NEGATIVE);
        }

        StringBuilder runtimeText = new StringBuilder();
        // For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
        // Minutes are not folded into hours.
        runtimeText.append(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(runtime),
                TimeUnit.MILLISECONDS.toSeconds(runtime)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(runtime))));

        tvCurrentTime.setText(runtimeText);

        if (mTotalDuration <= 0) {
            return;
        }

        // Per-thousand progress: 125000 of 250000 ms gives 500, and both bars get the same value.
        final double i = ((double) runtime / (double) mTotalDuration) * 1000.0;
        int progress = (int) (i);
        mProgressBar.setProgress(progress);
        mSeekBar.setProgress(progress);
    }

    private void smoothScrollSeekbar(int progressTo) {
        // Animates the view's progress property from its current value to the target over
        // SMOOTH_TIME ms, slowing toward the end.
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(mSeekBar, "progress", progressTo);
        progressAnim.setDuration(SMOOTH_TIME);
        progressAnim.setInterpolator(new DecelerateInterpolator());
        progressAnim.start();

    }

    private void smoothProgressBar(int progressTo) {
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(mProgressBar, "progress", progressTo);
        progressAnim.setDuration(SMOOTH_TIME);
        progressAnim.setInterpolator(new DecelerateInterpolator());
        progressAnim.start();
    }

    /**
     * Reads the duration from the wrapper, caches it in mTotalDuration, and writes it as mm:ss to
     * the total label.
     */
    private void setTotalTime() {
        if (tvTotalTime == null) {
            return;
        }
        StringBuilder totalTimeText = new StringBuilder();
        // Reset first so that a failed read leaves 0, which blanks the label and stops progress
        // updates.
        mTotalDuration = 0;
        if (mAudioWrapper != null) {
            try {
                mTotalDuration = mAudioWrapper.getDuration();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (mTotalDuration < 0) {
            throw new IllegalArgumentException(ERROR_PLAYTIME_TOTAL_NEGATIVE);
        }

        // A zero duration leaves the label empty. For example, 3723000 ms gives 62 minutes and 3
        // seconds, shown as "62:03".
        if (mTotalDuration != 0) {
            totalTimeText.append(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(mTotalDuration),
                    TimeUnit.MILLISECONDS.toSeconds(mTotalDuration)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mTotalDuration))));
        }
        tvTotalTime.setText(totalTimeText);
    }

    /**
     * Refreshes the labels, progress, loop and shuffle icons, play/pause icon and notification
     * from the wrapper's current state.
     */
    public void setFileInfo() {
        final Context context = getContext();
        // getContext is null while the fragment is not attached, and then nothing is refreshed.
        if (context == null) {
            Log.i(TAG, "setFileInfo: Context == null");
            return;
        }
        // Must come before updateRuntime, which scales progress by the duration read here.
        setTotalTime();
        setAudioInfo();
        updateRuntime((int) mAudioWrapper.getCurrentTime());
        final AudioWrapper.Loop loop = mAudioWrapper.getLoop();
        onAudioLoopChange(loop);
        final boolean shuffle = mAudioWrapper.isShuffle();
        onAudioShuffleChange(shuffle);

        // Only a track that is playing and not paused gets the pause icon and a shown
        // notification.
        if (mAudioWrapper.isPlaying() && !mAudioWrapper.isPaused() ) {
            setPauseImage(context);
            Log.e(TAG, "mAudioWrapper.isPlaying()");
            final FileListEntry currentFile0 = mAudioWrapper.getCurrentFile();
            PlaybackService.get(getContext()).showNotification(currentFile0);
            PlaybackService.get(getContext()).updateNotification();
        } else {
            setPlayImage(context);
        }
    }

    /**
     * Shows the current file's title and artist in the player.
     */
    public void setAudioInfo() {
        FragmentActivity activity = getActivity();
        final FileListEntry currentFile = mAudioWrapper.getCurrentFile();

        if (activity == null || currentFile == null) {
            return;
        }

        String title, artist = null;
        if (currentFile.getMetadata() != null) {
            final Metadata metadata = currentFile.getMetadata();
            title = metadata.getTitle();
            artist = metadata.getArtist();
            Log.i(TAG, "show in player title = " + title + " artist = " + artist);
            // An empty metadata title falls back to the full file name. A null title is replaced
            // below by the name without its extension.
            if (title != null && title.isEmpty())
                title = currentFile.getName();
        } else {
            title = currentFile.getName();
        }


        // A missing artist clears the label, so the previous track's artist is not left showing.
        if (artist != null) {
            tvArtistName.setText(artist);
        } else {
            tvArtistName.setText("");
        }

        if (title != null) {
            tvSongName.setText(title);
        } else {
            tvSongName.setText(FilenameUtils.removeExtension(currentFile.getName()));
        }

    }

    /**
     * Callbacks to the host: frame taps, swipe direction codes and cover metadata.
     */
    public interface PlayerListener {
        public void onFrameClick();
        public void setImageBitmap(Metadata metadata);
        public void onSwipe(int swipeDirection);
    }


}
