/*
 * Builds and refreshes the foreground media notification for the music service. The constructor
 * prepares one play and one pause action, each wired to a media-button PendingIntent, and clears
 * any notifications this app has already posted. A caller passes metadata, playback state and
 * session token to getNotification, which builds a notification from them. On Android O and later
 * a low-importance channel is created first, but only if one with the same id does not exist yet.
 * Tapping the notification reopens the main activity, while dismissing it or pressing cancel sends
 * a stop media-button event.
 */
package fm.touhou.touhoufm.service.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.service.MusicService
import fm.touhou.touhoufm.ui.MainActivity

/**
 * The two actions are built once and reused, so each notification shows exactly one of them,
 * chosen by the current playback state.
 */
class MediaNotificationManager(private val mService: MusicService) {

    val notificationManager: NotificationManager = mService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val mPlayAction: NotificationCompat.Action
    private val mPauseAction: NotificationCompat.Action

    init {
        mPlayAction = NotificationCompat.Action(
                R.drawable.ic_play_arrow_white_24dp, mService.getString(R.string.label_play),
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                        PlaybackStateCompat.ACTION_PLAY))

        mPauseAction = NotificationCompat.Action(
                R.drawable.ic_pause_white_24dp, mService.getString(R.string.label_pause),
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                        PlaybackStateCompat.ACTION_PAUSE))

        // This removes every notification this app has posted, including one left over from an
        // earlier service instance.
        notificationManager.cancelAll()
    }

    fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
    }

    fun getNotification(metadata: MediaMetadataCompat?, state: PlaybackStateCompat?,
                        token: MediaSessionCompat.Token?): Notification {
        // Only STATE_PLAYING counts as playing, so buffering, a null state or any other state
        // shows the play action.
        val isPlaying = state != null && state.state == PlaybackStateCompat.STATE_PLAYING
        val description = metadata?.description
        val notificationBuilder = buildNotification(token, isPlaying, description)
        return notificationBuilder.build()
    }

    /**
     * The builder is returned rather than built, so getNotification performs the final build.
     */
    private fun buildNotification(token: MediaSessionCompat.Token?, isPlaying: Boolean, description: MediaDescriptionCompat?) : NotificationCompat.Builder {
        // A null token is only logged; building goes on, and MediaStyle is then given no session.
        if (token == null) {
            Log.w(TAG, "Token is null")
        }
        // The channel must exist before the builder posts to CHANNEL_ID on O and later; older
        // versions ignore the channel id.
        if (SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }

        val builder = NotificationCompat.Builder(mService, CHANNEL_ID)
        builder
                .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                                PlaybackStateCompat.ACTION_STOP)))

                .setColor(ContextCompat.getColor(mService, R.color.notification_bg))
                .setSmallIcon(R.drawable.ic_stat_image_audiotrack)
                .setContentIntent(createContentIntent())
                .setContentTitle(description?.title ?: "No Song info retrieved")
                .setContentText(description?.subtitle ?: "" )
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService,
                        PlaybackStateCompat.ACTION_STOP))
                .setVisibility(VISIBILITY_PUBLIC)

        // The pause action appears while playing, and the play action appears otherwise.
        builder.addAction(if (isPlaying) mPauseAction else mPlayAction)

        return builder
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        // Because an existing channel is reused untouched, changes to the settings below only
        // apply where the channel has not been created yet.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val notificationChannel = NotificationChannel(CHANNEL_ID,
                    "MediaSession", NotificationManager.IMPORTANCE_LOW)

            notificationChannel.description = "MediaSession and MediaPlayer"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern =
                    longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

            notificationManager.createNotificationChannel(notificationChannel)
            Log.d(TAG, "createChannel: New channel created")
        } else {
            Log.d(TAG, "createChannel: Existing channel reused")
        }
    }

    private fun createContentIntent(): PendingIntent {
        val openUI = Intent(mService, MainActivity::class.java)
        // SINGLE_TOP delivers the intent to an existing MainActivity on top of the stack instead
        // of stacking a second one.
        openUI.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent before a new one is issued.
        return PendingIntent.getActivity(
                mService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    companion object {
        private val TAG = MediaNotificationManager::class.java.simpleName
        /**
         * This id is public, so the notification can be posted and later replaced under the same
         * id.
         */
        const val NOTIFICATION_ID = 412
        private const val REQUEST_CODE = 501
        private const val CHANNEL_ID = "fm.touhou.touhoufm.channel"
    }
}
