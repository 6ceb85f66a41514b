/*
 * Callbacks through which a player reports playback state and metadata changes to its owner.
 */
package fm.touhou.touhoufm.service

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

abstract class PlaybackInfoListener {
    abstract fun onPlaybackStateChange(state: PlaybackStateCompat)
    abstract fun onMetadataChange(metadata: MediaMetadataCompat)
}
