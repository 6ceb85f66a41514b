/*
 * Adapts a RadioPlayer stream to the PlayerAdapter interface and reports playback state and track
 * metadata to a PlaybackInfoListener. onPlay creates the player lazily and reuses it afterwards,
 * onPause stops the music, and onStop releases the player. The stream calls back with metadata
 * fields, a duration and progress, which update the song fields and mSongStart. Each such change
 * is merged into one delayed main-thread run that publishes new metadata and state. Host and port
 * come from shared preferences, both when play starts and whenever the stream settings change
 * while a player exists.
 */
package fm.touhou.touhoufm.service.players

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.preference.PreferenceManager

import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.radio.RtpReceiver.MetaListener
import fm.touhou.touhoufm.radio.RtpReceiver.ProgressListener
import fm.touhou.touhoufm.service.PlaybackInfoListener
import fm.touhou.touhoufm.service.PlayerAdapter
import fm.touhou.touhoufm.utils.MetaItem
import fm.touhou.touhoufm.utils.MetaPacket

/**
 * Implements the {@link PlayerAdapter} interface on top of a {@link RadioPlayer} and turns the
 * stream's metadata and progress updates into media session metadata and playback state.
 */
class MediaPlayerAdapter(private val mContext: Context, private val mPlaybackInfoListener: PlaybackInfoListener) : PlayerAdapter(mContext), MetaListener, ProgressListener {

    /**
     * This is the last state passed to setNewState; it drives getAvailableActions and every
     * published playback state.
     */
    private var mState: Int = PlaybackStateCompat.STATE_NONE
    private var mMediaPlayer: RadioPlayer? = null
    private var mCurrentMedia: MediaMetadataCompat? = null

    private var songTitle: String = mContext.getString(R.string.unknown_song)
    private var songAlbum: String = mContext.getString(R.string.unknown_album)
    private var songArtist: String = mContext.getString(R.string.unknown_artist)
    private var songCircle: String = mContext.getString(R.string.unknown_circle)

    private var mMetadataUpdater: MetadataUpdater? = null
    /**
     * The duration is kept in whatever units the stream reports, and it is part of the media id.
     */
    private var mSongDuration: Long = 0
    /**
     * This holds the elapsed-realtime instant at which the current song is treated as having
     * begun, and the reported position is measured from it.
     */
    private var mSongStart: Long = SystemClock.elapsedRealtime()

    /**
     * The listener is kept in a field because SharedPreferences keeps only weak references to
     * registered listeners, and an inline lambda could be collected.
     */
    private val mSharedPreferenceChangeListener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
                when (key) {
                    "stream_host" -> {
                        // The custom host applies only while stream_custom is true; otherwise the
                        // default host is used, whatever value is stored.
                        val host = if (sharedPreferences.getBoolean("stream_custom", false))
                            sharedPreferences.getString("stream_host", "strm.touhou.fm") ?: "strm.touhou.fm"
                        else "strm.touhou.fm"
                        mMediaPlayer?.streamHost = host
                    }
                    "stream_port" -> {
                        val port = if (sharedPreferences.getBoolean("stream_custom", false))
                            // The port is stored as a string, so a value that does not parse, such
                            // as "abc", falls back to 1235.
                            sharedPreferences.getString("stream_port", "1235")?.toIntOrNull() ?: 1235
                        else 1235
                        mMediaPlayer?.streamPort = port
                    }
                    "stream_custom" -> {
                        // Switching the custom flag changes which values apply, so both host and
                        // port are recomputed here.
                        val custom = sharedPreferences.getBoolean("stream_custom", false)
                        mMediaPlayer?.streamHost = if (custom)
                            sharedPreferences.getString("stream_host", "strm.touhou.fm") ?: "strm.touhou.fm"
                        else "strm.touhou.fm"
                        mMediaPlayer?.streamPort = if (custom)
                            sharedPreferences.getString("stream_port", "1235")?.toIntOrNull() ?: 1235
                        else 1235
                    }
                }

            }

    /**
     * Default metadata is published at construction, so the session has something to show before
     * the stream sends any metadata.
     */
    init {
        val metaDefault = MediaMetadataCompat.Builder()
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "-1")
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songAlbum)
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songArtist)
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, songCircle)
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, songTitle)
        val subtitle = String.format(mContext.getString(R.string.artist_circle_format), songArtist, songCircle)
        metaDefault.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
        val media = metaDefault.build()
        mPlaybackInfoListener.onMetadataChange(media)
        mCurrentMedia = media
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener)
    }

    override val isPlaying: Boolean
        get() = mMediaPlayer != null && mMediaPlayer!!.isPlaying

    /**
     * The position is the current time minus mSongStart; for example, an mSongStart of 10000 with
     * a current time of 70000 reports 60000 ms at speed 1.0.
     */
    override val playbackState: PlaybackStateCompat get() {
        return  PlaybackStateCompat.Builder().setActions(getAvailableActions())
                .setState(mState, SystemClock.elapsedRealtime() - mSongStart, 1.0f, SystemClock.elapsedRealtime())
                .build()
    }

    override val currentMedia: MediaMetadataCompat? get() = mCurrentMedia

    private fun getAvailableActions(): Long {
        // Play-from-media-id and play-from-search are offered in every state, and each branch
        // below adds the actions specific to that state.
        var actions = (PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)
        actions = when (mState) {
            PlaybackStateCompat.STATE_STOPPED -> actions or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE
            PlaybackStateCompat.STATE_PLAYING -> actions or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_SEEK_TO
            PlaybackStateCompat.STATE_PAUSED -> actions or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_STOP
            else -> actions or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE
        }
        return actions
    }

    override fun onStop() {
        // The state is updated whether or not the player has been created / started.
        setNewState(PlaybackStateCompat.STATE_STOPPED)
        // The player is released after the stopped state is published, so a later onPlay creates a
        // fresh RadioPlayer.
        release()
    }

    private fun release() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
            mMediaPlayer = null
        }
    }

    override fun onPlay() {
        // Preferences are read on each play, so settings changed while no player existed still
        // take effect.
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        val custom = prefs.getBoolean("stream_custom", false)
        val host = if (custom) prefs.getString("stream_host", "strm.touhou.fm") ?: "strm.touhou.fm" else "strm.touhou.fm"
        val port = if (custom) prefs.getString("stream_port", "1235")?.toIntOrNull() ?: 1235 else 1235
        if (mMediaPlayer == null) {
            val player = RadioPlayer(this, this)
            player.startMusic(host, port)
            // The playing state is published right after startMusic returns.
            setNewState(PlaybackStateCompat.STATE_PLAYING)
            mMediaPlayer = player
        } else {
            mMediaPlayer!!.startMusic(host, port)
            setNewState(PlaybackStateCompat.STATE_PLAYING)
        }
    }

    override fun onPause() {
        // A pause with no player, or with one that is not playing, changes nothing and publishes
        // no state.
        if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
            mMediaPlayer!!.stopMusic()
            setNewState(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    private fun setNewState(newPlayerState: Int) {
        mState = newPlayerState
        // Each call publishes a full snapshot built from the current mState and mSongStart.
        mPlaybackInfoListener.onPlaybackStateChange(playbackState)
    }

    override fun setVolume(volume: Float) {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.setVolume(volume)
        }
    }

    /*
    MetaListener
    */

    override fun newMeta(field: Int, value: String) {
        // A field not listed here changes nothing, but an update is still queued.
        when (field) {
            MetaPacket.FIELD_SONG_TITLE -> songTitle = value
            MetaPacket.FIELD_SONG_ARTIST -> songArtist = value
            MetaPacket.FIELD_ALBUM_TITLE -> songAlbum = value
            MetaPacket.FIELD_ALBUM_ARTIST -> songCircle = value
        }
        queueUpdateMetadata()
    }

    /**
     * This overload only sets the fields and queues nothing, so the values appear at the next
     * publish that another callback triggers.
     */
    override fun newMeta(meta: List<MetaItem>) {
        meta.forEach {
            when (it.field) {
                MetaItem.FIELD_SONG_TITLE -> songTitle = it.contents
                MetaItem.FIELD_SONG_ARTIST -> songArtist = it.contents
                MetaItem.FIELD_ALBUM_TITLE -> songAlbum = it.contents
                MetaItem.FIELD_ALBUM_ARTIST -> songCircle = it.contents
            }
        }
    }

    /**
     * At most one updater is pending at a time. Calls made within the 200 ms window are merged
     * into a single main-thread run, which publishes the state current then.
     */
    private fun queueUpdateMetadata() {
        if (mMetadataUpdater == null) {
            // The updater is handed mState, but run publishes whatever mState holds when it fires.
            mMetadataUpdater = MetadataUpdater(mState)
            Handler(Looper.getMainLooper()).postDelayed(mMetadataUpdater!!, 200)
        }
    }

    private fun queueNewState(newPlayerState: Int) {
        // With nothing pending, a new updater is queued; otherwise the state is stored on the
        // pending one, whose run still publishes mState.
        if (mMetadataUpdater == null) {
            queueUpdateMetadata()
        } else {
            mMetadataUpdater!!.state = newPlayerState
        }
    }

    private fun updateMetadata() {
        val metaUpdated = MediaMetadataCompat.Builder()
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songAlbum)
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songArtist)
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, songCircle)
        // The media id is built from all four text fields and the duration, so a change to any of
        // them yields a new id; for example, A, B, C, D and 180000 give "A-B-C-D-180000".
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.format("%s-%s-%s-%s-%d", songTitle, songAlbum, songArtist, songCircle, mSongDuration))
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, songTitle)
        metaUpdated.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, String.format(mContext.getString(R.string.artist_circle_format), songArtist, songCircle))
        metaUpdated.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mSongDuration)
        val built = metaUpdated.build()
        mPlaybackInfoListener.onMetadataChange(built)
        mCurrentMedia = built
    }

    /*
    Metadata Update Handler Runnable
    */

    internal inner class MetadataUpdater(var state: Int) : Runnable {
        override fun run() {
            updateMetadata()
            setNewState(mState)
            // Clearing the reference last allows the next queue call to schedule a fresh run.
            mMetadataUpdater = null
        }
    }

    /*
    ProgressListener
    */

    override fun newProgress(progress: Int) {
        // The stream's progress implies a start time of now minus progress; for example, with
        // mSongStart 50000, now 80000 and progress 5000, the implied start is 75000 and the delta
        // is 25000.
        val delta = Math.abs(mSongStart - (SystemClock.elapsedRealtime() - progress))
        // Differences of 1000 ms or less are ignored, so normal progress ticks do not republish
        // the state.
        if (delta > 1000) { // If significant jump in elapsed time
            mSongStart = SystemClock.elapsedRealtime() - progress
            queueNewState(mState)
        }
    }

    override fun newDuration(duration: Int) {
        // An unchanged duration queues nothing, which avoids republishing metadata on every repeat
        // of the same value.
        if (mSongDuration != duration.toLong()) {
            mSongDuration = duration.toLong()
            queueUpdateMetadata()
        }
    }
}
