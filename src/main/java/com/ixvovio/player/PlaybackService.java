/*
 * A static instance made by get serves before the system creates the service, and onCreate
 * replaces it with the real one. The current file and play state are read from AudioWrapper. One
 * ongoing notification is shown or cancelled, and after each change every registered
 * TimelineCallback receives the same nanoTime stamp, the current file and the state.
 */
package com.ixvovio.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixvovio.R;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's service: the notification of the playing file, and the timeline it tells the
 * registered screens. The playing itself is AudioWrapper's. get() never waits for the system to
 * create the service: until it has, the work is done on the application's context.
 */
public class PlaybackService extends Service {
    /**
     * The values getState reports to the callbacks.
     */
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;

    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "playback";

    private static PlaybackService sInstance;
    /**
     * Static, so callbacks registered before onCreate remain registered afterwards.
     */
    private static final ArrayList<TimelineCallback> sCallbacks = new ArrayList<>(5);
    /** The file the notification shows; null while it is closed. */
    private static FileListEntry sNotificationSong;

    /**
     * An instance made here has the application context attached as its base but no system
     * lifecycle; onCreate later replaces it.
     */
    public static PlaybackService get(Context context) {
        if (sInstance == null) {
            PlaybackService service = new PlaybackService();
            service.attachBaseContext(context.getApplicationContext());
            sInstance = service;
        }
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    public static void addTimelineCallback(TimelineCallback callback) {
        sCallbacks.add(callback);
    }

    public static void removeTimelineCallback(TimelineCallback callback) {
        sCallbacks.remove(callback);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        broadcastChange();
    }

    @Override
    public void onDestroy() {
        // Clears the field only if it still holds this instance.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Shows (or replaces) the notification of the playing file. */
    public void showNotification(FileListEntry song) {
        sNotificationSong = song;
        if (song != null) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel is required from API 26; creating an existing channel again changes
            // nothing.
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
            }
            Metadata meta = song.getMetadata();
            // Uses the tag title when present and non-empty, otherwise the file name.
            String title = meta != null && meta.getTitle() != null && !meta.getTitle().isEmpty() ? meta.getTitle() : song.getName();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(title)
                    .setContentText(meta != null ? meta.getArtist() : null)
                    .setOngoing(true);
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                // Recent Android releases require a PendingIntent to declare its mutability, hence
                // FLAG_IMMUTABLE.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            // The same id every time, so a new file replaces the notification.
            nm.notify(NOTIFICATION_ID, builder.build());
        }
        broadcastChange();
    }

    /** An open notification follows the player to its current file. */
    public void updateNotification() {
        if (sNotificationSong != null) {
            // A null current file means there is nothing to show, so the notification is closed.
            FileListEntry song = getSong(0);
            if (song != null) showNotification(song);
            else closeNotification();
        } else {
            broadcastChange();
        }
    }

    public void closeNotification() {
        sNotificationSong = null;
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        broadcastChange();
    }

    /** The file delta places after the current one in the play order, or null. */
    public FileListEntry getSong(int delta) {
        AudioWrapper wrapper = AudioWrapper.getInstance();
        if (delta == 0) return wrapper.getCurrentFile();
        List<FileListEntry> list = wrapper.getCurList();
        // delta is added to the play number: with play number 3, delta -1 gives list item 2. A
        // position outside the list gives null.
        int pos = wrapper.getCurFilePlayNumber() + delta;
        return list == null || pos < 0 || pos >= list.size() ? null : list.get(pos);
    }

    public int getState() {
        AudioWrapper wrapper = AudioWrapper.getInstance();
        // Paused takes priority over playing when both are reported.
        if (wrapper.isPaused()) return STATE_PAUSED;
        return wrapper.isPlaying() ? STATE_PLAYING : STATE_STOPPED;
    }

    private void broadcastChange() {
        long now = System.nanoTime();
        FileListEntry song = getSong(0);
        int state = getState();
        // Iterates over a copy, so a callback may add or remove callbacks during the call.
        for (TimelineCallback callback : new ArrayList<>(sCallbacks)) {
            callback.setSong(now, song);
            callback.setState(now, state);
        }
    }
}
