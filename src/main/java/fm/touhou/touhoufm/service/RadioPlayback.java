/*
 * Runs a foreground service that streams one fixed internet audio source with MediaPlayer and
 * shows its state in an ongoing notification and in toasts. Start intents drive it: the play
 * action either creates and asynchronously prepares a player or stops the current one, and the
 * stop action halts playback and ends the service. The player's prepared and completion callbacks
 * update the notification and tell a registered client through Callbacks whether audio is playing.
 * Completion also releases the player and stops the service. A client binds, gets the instance
 * from LocalBinder and calls registerClient, which must happen before the player reports
 * preparation or completion, since those callbacks call the client.
 */
package fm.touhou.touhoufm.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import fm.touhou.touhoufm.R;
import fm.touhou.touhoufm.ui.MainActivity;

import java.io.IOException;

public class RadioPlayback extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Returned on every bind, so a client in the same process can reach this service object
     * directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Non-null only from a play action until onCompletion releases it, and whether it is null
     * decides if play starts or stops.
     */
    private MediaPlayer mMediaPlayer = null;

    private final static String ACTION_PLAY = "fm.touhou.touhoufm.action.PLAY";
    private final static String ACTION_STOP = "fm.touhou.touhoufm.action.STOP";
    private final static String url = "http://stream.radio.example:8001/stream.ogg";

    public interface Callbacks {
        void setPlayingStatus(boolean isPlaying);
    }
    /**
     * Set by registerClient, and each new registration replaces the earlier client.
     */
    private Callbacks activity;

    /**
     * The same id goes to notify and startForeground, so each update replaces the single
     * notification instead of adding another.
     */
    private final int mId = 1;
    /**
     * This one builder is changed in place on each state change, then rebuilt and posted again
     * under mId.
     */
    private final NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_stopped)
                    .setContentTitle("TouHou.FM Radio")
                    .setContentText("Running")
                    .setOngoing(true);
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        Notification notification = mBuilder.build();
        mNotificationManager.notify(mId, notification);
        startForeground(mId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // cancelAll clears every notification this app posted, including the one posted again with
        // notify after each state change.
        mNotificationManager.cancelAll();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A sticky restart after the process was killed brings no intent.
        if (i == null) return START_STICKY;
        // Play acts as a toggle: with no player it starts buffering, and with one it stops and
        // releases it.
        if (i.getAction().equals(ACTION_PLAY)) {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mMediaPlayer.setDataSource(url);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A stream that can't be opened is never prepared: stop as on completion.
                    onCompletion(mMediaPlayer);
                    return START_STICKY;
                }
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnBufferingUpdateListener(this);
                Toast.makeText(RadioPlayback.this, "Buffering...", Toast.LENGTH_SHORT).show();
                mBuilder.setContentText("Buffering...").setSmallIcon(R.drawable.ic_stat_playing);
                mNotificationManager.notify(mId, mBuilder.build());
                // prepareAsync returns at once, and playback begins in onPrepared. Until then the
                // non-null player makes a second play stop it.
                mMediaPlayer.prepareAsync();
            } else {
                mMediaPlayer.stop();
                onCompletion(mMediaPlayer);
            }
        }
        // With no player, stop does nothing and the service keeps running.
        if (i.getAction().equals(ACTION_STOP)) {
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                onCompletion(mMediaPlayer);
                stopSelf();
            }
        }

        // Every path returns START_STICKY, which asks the system to recreate the service if its
        // process is killed.
        return START_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Toast.makeText(RadioPlayback.this, "Starting playback...", Toast.LENGTH_SHORT).show();
        player.start();
        activity.setPlayingStatus(true);
        mBuilder.setContentText("Playing").setSmallIcon(R.drawable.ic_stat_playing);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Also the shared stop routine for onStartCommand. Clearing the field after release lets
        // the next play create a fresh player.
        activity.setPlayingStatus(false);
        mMediaPlayer.release();
        mMediaPlayer = null;
        mBuilder.setContentText("Stopped").setSmallIcon(R.drawable.ic_stat_stopped);
        mNotificationManager.notify(mId, mBuilder.build());
        // The service shuts down once playback ends, unless a client is still bound.
        stopSelf();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // With a percent of 42 the text reads "Buffering: 42", and a long toast appears for every
        // update the player sends.
        Toast.makeText(RadioPlayback.this, String.format("Buffering: %1$d", percent), Toast.LENGTH_LONG).show();
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service itself, so a bound client can call registerClient on it.
         */
        public RadioPlayback getServiceInstance() {
            return RadioPlayback.this;
        }
    }

    public void registerClient(Callbacks activity){
        this.activity = activity;
        // A client that registers mid-stream gets the current state at once; with no player,
        // nothing is reported.
        if (mMediaPlayer != null)
            this.activity.setPlayingStatus(mMediaPlayer.isPlaying());
    }
}
