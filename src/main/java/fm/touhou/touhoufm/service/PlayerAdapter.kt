/*
 * Base class for players that wraps subclass play, pause and stop hooks with audio focus handling
 * and a receiver for the becoming-noisy broadcast. play proceeds only when focus is granted and
 * then registers the receiver; pause and stop unregister it. Focus changes duck, pause, resume or
 * stop playback through those same methods, and mPlayOnAudioFocus carries the wish to resume from
 * a transient loss to the next gain. Subclasses supply the state, current media, playing flag and
 * volume control.
 */
package fm.touhou.touhoufm.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

@Suppress("LeakingThis")
abstract class PlayerAdapter(context: Context) {

    /**
     * The noisy receiver is registered and unregistered on this same application context.
     */
    private val mApplicationContext: Context = context.applicationContext
    private val mAudioManager: AudioManager = mApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mAudioFocusHelper = AudioFocusHelper()
    /**
     * Set when a transient focus loss paused playback, so the next gain resumes it and pause keeps
     * focus meanwhile.
     */
    private var mPlayOnAudioFocus = false

    abstract val playbackState: PlaybackStateCompat

    abstract val currentMedia: MediaMetadataCompat?

    abstract val isPlaying: Boolean

    /**
     * Prevents registering twice and unregistering a receiver that is not registered, which
     * Android rejects with an exception.
     */
    private var mAudioNoisyReceiverRegistered: Boolean = false
    private val mAudioNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Pauses when audio output is about to switch to the speaker, but only if something is
            // playing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                if (isPlaying) {
                    pause()
                }
            }
        }
    }

    protected abstract fun onPlay()
    protected abstract fun onPause()
    protected abstract fun onStop()

    abstract fun setVolume(volume: Float)

    /**
     * If focus is refused, nothing is registered, onPlay is not called and no state change is
     * reported.
     */
    internal fun play() {
        if (mAudioFocusHelper.requestAudioFocus()) {
            registerAudioNoisyReceiver()
            onPlay()
        }
    }

    /**
     * Keeps focus while a transient loss is pending, so the later gain can resume playback.
     */
    internal fun pause() {
        if (!mPlayOnAudioFocus) {
            mAudioFocusHelper.abandonAudioFocus()
        }
        unregisterAudioNoisyReceiver()
        onPause()
    }

    /**
     * Always gives up focus, unlike pause.
     */
    fun stop() {
        mAudioFocusHelper.abandonAudioFocus()
        unregisterAudioNoisyReceiver()
        onStop()
    }

    private fun registerAudioNoisyReceiver() {
        if (!mAudioNoisyReceiverRegistered) {
            mApplicationContext.registerReceiver(mAudioNoisyReceiver, AUDIO_NOISY_INTENT_FILTER)
            mAudioNoisyReceiverRegistered = true
        }
    }

    private fun unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            mApplicationContext.unregisterReceiver(mAudioNoisyReceiver)
            mAudioNoisyReceiverRegistered = false
        }
    }

    private inner class AudioFocusHelper : AudioManager.OnAudioFocusChangeListener {
        val attributes: AudioAttributesCompat = AudioAttributesCompat.Builder()
                .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                .build()
        /**
         * Built once and reused so that abandoning matches the same request that was granted.
         */
        val request: AudioFocusRequestCompat = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(this)
                .setAudioAttributes(attributes)
                .build()

        internal fun requestAudioFocus(): Boolean {
            return AudioManagerCompat.requestAudioFocus(mAudioManager, request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }

        internal fun abandonAudioFocus() {
            AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, request)
        }

        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                // Resumes if a transient loss paused playback, otherwise restores full volume
                // after ducking; the resume flag is cleared either way.
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (mPlayOnAudioFocus && !isPlaying) {
                        play()
                    } else if (isPlaying) {
                        setVolume(MEDIA_VOLUME_DEFAULT)
                    }
                    mPlayOnAudioFocus = false
                }
                // Lowers volume to 0.2 instead of pausing; the next gain restores 1.0.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> setVolume(MEDIA_VOLUME_DUCK)
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // Pause while playing and resume once focus is regained.
                    if (isPlaying) {
                        // The flag is set before pause so pause keeps focus.
                        mPlayOnAudioFocus = true
                        pause()
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // Give up focus and stop playback entirely.
                    mAudioFocusHelper.abandonAudioFocus()
                    // Clearing the flag means a later gain will not resume playback.
                    mPlayOnAudioFocus = false
                    stop()
                }
            }
        }
    }

    companion object {

        /**
         * Volumes passed to setVolume: full level, and the level while ducking.
         */
        private const val MEDIA_VOLUME_DEFAULT = 1.0f
        private const val MEDIA_VOLUME_DUCK = 0.2f

        private val AUDIO_NOISY_INTENT_FILTER = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }
}
