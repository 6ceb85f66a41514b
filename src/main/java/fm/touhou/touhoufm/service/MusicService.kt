/*
 * Runs playback as an Android service that owns a media session, a player adapter and a
 * notification manager, and mirrors player state to a home-screen widget. Session callbacks
 * forward play, pause and stop to the player, and the player reports back through
 * MediaPlayerListener, which updates the session, moves the service into or out of the foreground
 * and pushes state to the widget. A main-thread handler polls while playing and broadcasts a
 * throttled position fraction to the widget. The session, notification manager and player are
 * lateinit, so onCreate must run before anything touches them, and onDestroy releases them after
 * cancelling the polling.
 */
package fm.touhou.touhoufm.service

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.media.session.MediaButtonReceiver

import fm.touhou.touhoufm.service.notifications.MediaNotificationManager
import fm.touhou.touhoufm.service.players.MediaPlayerAdapter
import fm.touhou.touhoufm.utils.buildPkgString
import fm.touhou.touhoufm.widget.ControlsWidget

import kotlin.math.max

class MusicService : Service() {

    private val mLocalBinder = LocalBinder()
    /**
     * Guards startForegroundService so it is called once per started period;
     * moveServiceOutOfStartedState resets it so the next play starts the service again.
     */
    private var mServiceInStartedState: Boolean = false
    private lateinit var mSession: MediaSessionCompat
    private lateinit var mMediaNotificationManager: MediaNotificationManager
    private lateinit var mPlayback: PlayerAdapter
    /**
     * True while the service holds a playback notification, so metadata changes refresh it; false
     * before the first play and after a stop, so no notification appears then.
     */
    private var mShowNotification = false
    /**
     * Whether at least one widget instance is placed; recomputed on the widget enable and disable
     * broadcasts.
     */
    private var mHasWidget: Boolean = false
    /**
     * Elapsed-realtime clock value of the last position broadcast, used by updateWidgetPosition to
     * throttle.
     */
    private var mWidgetPositionTimestamp: Long = SystemClock.elapsedRealtime()

    /**
     * Returns the [MediaSessionCompat.Token] for the [MusicService] service.
     */
    val mediaSessionToken: MediaSessionCompat.Token
        get() = mSession.sessionToken

    /**
     * Skips all widget work when no widget instance exists.
     */
    private fun updateWidget() {
        if (mHasWidget)
            updateWidgetState()
    }

    /**
     * Sends only when the player has current media; with null metadata nothing is sent and the
     * widget keeps what it last showed.
     */
    private fun updateWidgetState() {
        val metadata = mPlayback.currentMedia
        if (metadata != null) {
            val state = mPlayback.playbackState
            sendWidgetBroadcast(Intent(ControlsWidget.ACTION_WIDGET_UPDATE).apply {
                putExtra(ControlsWidget.EXTRA_MEDIA_METADATA, metadata)
                putExtra(ControlsWidget.EXTRA_PLAYBACK_STATE, state)
            })
        }
    }

    private fun updateWidgetPosition(pos: Float) {
        val metadata = mPlayback.currentMedia
        if (metadata != null) {
            // Throttles to one broadcast per duration/50 ms: a 300000 ms track sends at most every
            // 6000 ms. A missing duration reads as 0, so the gap is 0 and every tick sends.
            if (SystemClock.elapsedRealtime() - mWidgetPositionTimestamp < metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) / 50)
                return
            mWidgetPositionTimestamp = SystemClock.elapsedRealtime()
            sendWidgetBroadcast(Intent(ControlsWidget.ACTION_WIDGET_UPDATE_POSITION).putExtra("position".buildPkgString(), pos))
        }
    }

    /**
     * The explicit component makes the broadcast reach only ControlsWidget.
     */
    private fun sendWidgetBroadcast(intent: Intent) {
        sendBroadcast(intent.apply {
            component = ComponentName(this@MusicService, ControlsWidget::class.java)
        })
    }

    /**
     * If the widget manager is unavailable, mHasWidget keeps its previous value.
     */
    private fun updateHasWidget() {
        val widgetManager = AppWidgetManager.getInstance(this)
        if (widgetManager != null)
            mHasWidget = !(widgetManager.getAppWidgetIds(ComponentName(this, ControlsWidget::class.java)).isEmpty())
    }

    // Receive Android broadcast messages.
    private val mReceiver = object : BroadcastReceiver() {
        // INIT pushes the current state to a widget that is starting; enable and disable only
        // re-count instances.
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                ControlsWidget.ACTION_WIDGET_INIT -> updateWidget()
                ControlsWidget.ACTION_WIDGET_ENABLED, ControlsWidget.ACTION_WIDGET_DISABLED -> updateHasWidget()
            }
        }
    }

    /**
     * Order matters: the player must exist before updateHasWidget, setPlaybackState and the first
     * progress tick, all of which read mPlayback.
     */
    override fun onCreate() {
        super.onCreate()
        // Create a new MediaSession.
        mSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(MediaSessionCallback())
            setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
            isActive = true
        }

        mMediaNotificationManager = MediaNotificationManager(this)
        mPlayback = MediaPlayerAdapter(this, MediaPlayerListener())
        updateHasWidget()

        Log.d(TAG, "onCreate: MusicService creating MediaSession, and MediaNotificationManager")

        // Seeds the session with the player's initial state before any callback reports a change.
        mSession.setPlaybackState(mPlayback.playbackState)

        val filter = IntentFilter()
        filter.priority = Int.MAX_VALUE
        filter.addAction(ControlsWidget.ACTION_WIDGET_ENABLED)
        filter.addAction(ControlsWidget.ACTION_WIDGET_DISABLED)
        filter.addAction(ControlsWidget.ACTION_WIDGET_INIT)

        registerReceiver(mReceiver, filter)
        // Starts the self-reposting progress loop that runs until onDestroy removes it.
        mProgressUpdater.onStart()
    }

    /**
     * Each start command puts the service into the foreground with the session's current state,
     * then passes the intent on so media-button events reach MediaSessionCallback.
     */
    override fun onStartCommand(startIntent: Intent?, flags: Int, startId: Int): Int {
        mSession.apply {
            moveServiceToStartedState(controller.playbackState)
        }
        MediaButtonReceiver.handleIntent(mSession, startIntent)
        return super.onStartCommand(startIntent, flags, startId)
    }

    /**
     * Removing the app's task stops the service, which leads to onDestroy.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    override fun onDestroy() {
        // Service is being killed, so make sure we release our resources
        unregisterReceiver(mReceiver)
        // Without this the runnable would keep reposting itself after the service is gone.
        mProgressHandler.removeCallbacks(mProgressUpdater)
        mMediaNotificationManager.onDestroy()
        // Stopping the player also gives up audio focus and unregisters its noisy receiver before
        // the session is released.
        mPlayback.stop()
        mSession.release()
        Log.d(TAG, "onDestroy: MediaPlayerAdapter stopped, and MediaSession released")
    }

    /**
     * Every client gets the same binder, which exposes this instance through LocalBinder.service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mLocalBinder
    }

    // callback
    inner class MediaSessionCallback : MediaSessionCompat.Callback() {

        /**
         * The player may ignore this if audio focus is refused.
         */
        override fun onPlay() {
            mPlayback.play()
            Log.d(TAG, "onPlayFromMediaId: MediaSession active")
        }

        override fun onPause() {
            mPlayback.pause()
        }

        override fun onStop() {
            mPlayback.stop()
        }
    }

    inner class MediaPlayerListener : PlaybackInfoListener() {

        /**
         * Every state change updates the session and the widget; only the three states below
         * change the service's started state or notification.
         */
        override fun onPlaybackStateChange(state: PlaybackStateCompat) {
            // Report the state to the MediaSession.
            mSession.setPlaybackState(state)

            // Manage the started state of this service.
            when (state.state) {
                // PLAYING enters the foreground with a fresh notification, PAUSED leaves the
                // foreground but keeps an updated notification, STOPPED removes it and stops the
                // service.
                PlaybackStateCompat.STATE_PLAYING -> moveServiceToStartedState(state)
                PlaybackStateCompat.STATE_PAUSED -> updateNotificationForPause(state)
                PlaybackStateCompat.STATE_STOPPED -> moveServiceOutOfStartedState()
            }

            updateWidget()
        }

        /**
         * Metadata always reaches the session and widget; the notification is refreshed only while
         * one is shown.
         */
        override fun onMetadataChange(metadata: MediaMetadataCompat) {
            mSession.setMetadata(metadata)
            if (mShowNotification) {
                val notification = mMediaNotificationManager.getNotification(
                        mPlayback.currentMedia, mSession.controller?.playbackState, mSession.sessionToken)
                // This uses the same id as startForeground, so it replaces the foreground
                // notification instead of adding another.
                mMediaNotificationManager.notificationManager.notify(MediaNotificationManager.NOTIFICATION_ID, notification)
            }
            updateWidget()
        }
    }

    /**
     * Posts to the main looper, so ticks run on the same thread as the service callbacks.
     */
    private val mProgressHandler = Handler(Looper.getMainLooper())
    private val mProgressUpdater = object : Runnable {
        fun onStart() {
            // The delay is max(50000, duration) / 50, so it is at least 1000 ms. A 300000 ms track
            // ticks every 6000 ms. run() calls this again, so it repeats until onDestroy removes it.
            mProgressHandler.postDelayed(this, max(50000L, mPlayback.currentMedia?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                    ?: 50000L) / 50)
        }

        // Reports position only while playing, but always reschedules, so the loop keeps running
        // while paused or stopped.
        override fun run() {
            if (mPlayback.playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                val state = mPlayback.playbackState
                // Extrapolates from the last reported position: position 10000 ms, speed 1 and
                // 2000 ms since the update give 12000 ms.
                val currentPosition = state.position + state.playbackSpeed * (SystemClock.elapsedRealtime() - state.lastPositionUpdateTime)
                // Divides by duration to get a fraction: 12000 / 300000 = 0.04. With no metadata
                // the divisor is 1, but updateWidgetPosition then sends nothing.
                updateWidgetPosition(currentPosition / (mPlayback.currentMedia?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 1))
            }
            onStart()
        }
    }

    /**
     * Lets in-process clients that bind reach the service instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: MusicService
            get() = this@MusicService
    }

    /** Helper methods */
    private fun moveServiceToStartedState(state: PlaybackStateCompat) {

        // The notification is built first so both the first start and later updates show the given
        // state.
        val notification = mMediaNotificationManager.getNotification(
                mPlayback.currentMedia, state, mSession.sessionToken)

        if (!mServiceInStartedState) {
            // Starting the service keeps it alive independent of bindings; the framework then
            // expects startForeground soon, which follows below.
            ContextCompat.startForegroundService(
                    this@MusicService,
                    Intent(this@MusicService, MusicService::class.java)
            )
            mServiceInStartedState = true
        }

        // Called on every play, so the foreground notification is replaced with the new state each
        // time.
        startForeground(MediaNotificationManager.NOTIFICATION_ID, notification)
        mShowNotification = true
    }

    /**
     * Leaving the foreground with false keeps the notification on screen, then notify with the
     * same id replaces it with the paused version.
     */
    private fun updateNotificationForPause(state: PlaybackStateCompat) {
        // Turn off foreground service to be able to manually update a notification
        stopForeground(false)

        val notification = mMediaNotificationManager.getNotification(
                mPlayback.currentMedia, state, mSession.sessionToken)

        mMediaNotificationManager.notificationManager.notify(MediaNotificationManager.NOTIFICATION_ID, notification)
    }

    /**
     * Removes the notification, stops the service and clears both flags so the next play starts
     * the service and shows the notification again.
     */
    private fun moveServiceOutOfStartedState() {

        stopForeground(true)
        stopSelf()
        mServiceInStartedState = false
        mShowNotification = false
    }

    companion object {

        private val TAG = MusicService::class.java.simpleName

        /**
         * Returns the [Intent] for the [MusicService] service.
         */
        fun getIntent(context: Context): Intent {
            // A plain explicit intent for starting or binding this service.
            return Intent(context, MusicService::class.java)
        }
    }
}
