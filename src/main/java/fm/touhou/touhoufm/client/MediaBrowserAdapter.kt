/*
 * Lifecycle: onStart binds MusicService, and the session is followed only once onServiceConnected
 * has built a controller from the service's session token. onStop then unregisters the callback
 * and drops that controller before unbinding. Every update, including the first push made on
 * connecting, goes through mControllerCallback, which fans it out to each listener in the order
 * they were added.
 */
package fm.touhou.touhoufm.client

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat

import fm.touhou.touhoufm.service.MusicService

/**
 * Binds MusicService and follows its media session through a MediaControllerCompat. Listeners get
 * the session's current state and metadata on connecting and every change after that.
 */
class MediaBrowserAdapter(private val context: Context) {

    /**
     * Duplicates are allowed, so a listener added twice is notified twice, and remove drops only
     * one occurrence.
     */
    private val mListeners = mutableListOf<MediaBrowserChangeListener>()
    /**
     * Null before the connection, after a disconnect and after onStop.
     */
    private var mMediaController: MediaControllerCompat? = null

    private val mControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            mListeners.forEach { it.onPlaybackStateChanged(state) }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mListeners.forEach { it.onMetadataChanged(metadata) }
        }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast holds only for a bind to MusicService's own LocalBinder; any other binder
            // throws ClassCastException here.
            val service = (binder as MusicService.LocalBinder).service
            val controller = MediaControllerCompat(context, service.mediaSessionToken)
            controller.registerCallback(mControllerCallback)
            mMediaController = controller
            // Replays the session's present values so listeners hear the current state at once
            // rather than only at the next change.
            mControllerCallback.onPlaybackStateChanged(controller.playbackState)
            mControllerCallback.onMetadataChanged(controller.metadata)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mMediaController = null
        }
    }

    /**
     * The !! throws NullPointerException whenever mMediaController is null, so callers must wait
     * for the connection and stop using this after onStop.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mMediaController!!.transportControls

    fun addListener(listener: MediaBrowserChangeListener) {
        mListeners.add(listener)
    }

    fun removeListener(listener: MediaBrowserChangeListener) {
        mListeners.remove(listener)
    }

    fun onStart() {
        context.bindService(MusicService.getIntent(context), mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * onStop must follow a matching onStart, since unbindService rejects a connection that was
     * never bound.
     */
    fun onStop() {
        mMediaController?.unregisterCallback(mControllerCallback)
        mMediaController = null
        context.unbindService(mConnection)
    }

    abstract class MediaBrowserChangeListener {
        abstract fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?)
        abstract fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?)
    }
}
