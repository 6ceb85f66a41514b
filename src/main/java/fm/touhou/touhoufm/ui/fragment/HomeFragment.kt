/*
 * Displays the current track and its controls, driven by a media browser adapter. The adapter is
 * built in onCreate and connected only between onStart and onStop. Each created view gets a
 * listener that owns that view's widgets and is detached again in onDestroyView. The listener
 * turns playback state and metadata into button state, text and seek bar updates. It also records
 * the playing flag that the play button reads when clicked.
 */
package fm.touhou.touhoufm.ui.fragment

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView

import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.client.MediaBrowserAdapter
import fm.touhou.touhoufm.ui.MediaSeekBar

class HomeFragment : Fragment() {

    /**
     * Last playing state reported by the listener; the play button reads it to choose between
     * pause and play.
     */
    private var mIsPlaying: Boolean = false
    private lateinit var mMediaBrowserAdapter: MediaBrowserAdapter
    private var mMediaBrowserListener: MediaBrowserListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is only assigned when a context is available, and later lifecycle methods
        // read it without a check, so they depend on this having run.
        context?.let {
            mMediaBrowserAdapter = MediaBrowserAdapter(context = it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view gets its own listener, which keeps references to that view's widgets
        // until onDestroyView removes it.
        mMediaBrowserListener = MediaBrowserListener(view).also { mMediaBrowserAdapter.addListener(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching stops callbacks from updating widgets of a view that has been destroyed.
        mMediaBrowserListener?.let { mMediaBrowserAdapter.removeListener(it) }
        mMediaBrowserListener = null
    }

    override fun onStart() {
        super.onStart()
        // Connection lifetime follows the fragment's started state, so no updates arrive while it
        // is stopped.
        mMediaBrowserAdapter.onStart()
    }

    override fun onStop() {
        super.onStop()
        mMediaBrowserAdapter.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main_menu, menu)
    }

    /**
     * Inner so it can read and write the fragment's playing flag, adapter and string resources.
     */
    inner class MediaBrowserListener(view: View) : MediaBrowserAdapter.MediaBrowserChangeListener() {

        private val mAlbumArt: SimpleDraweeView = view.findViewById(R.id.album_art)
        private val mTitleTextView: TextView = view.findViewById(R.id.song_title)
        private val mArtistTextView: TextView = view.findViewById(R.id.song_artist)
        private val mCircleTextView: TextView = view.findViewById(R.id.song_circle)
        private val mAlbumTextView: TextView = view.findViewById(R.id.song_album)
        /**
         * Position and duration labels are filled only through the seek bar's time callback set up
         * below.
         */
        val position = view.findViewById<TextView>(R.id.song_position)
        val duration = view.findViewById<TextView>(R.id.song_duration)
        private val mMediaPlay: ImageButton = view.findViewById(R.id.button_play)
        private val mSeekBarAudio: MediaSeekBar = view.findViewById(R.id.seekbar_audio)

        init {
            mMediaPlay.setOnClickListener {
                val transportControls = mMediaBrowserAdapter.transportControls
                // The choice rests on the last reported state, not on the button's appearance, so
                // a tap before any state arrives sends play.
                if (mIsPlaying) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }
            }
            // Routes the seek bar's formatted position and total into the two labels on every
            // progress or max change.
            mSeekBarAudio.setTimeCallback { pos, end ->
                position.text = pos
                duration.text = end
            }
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            // A null state counts as not playing.
            mIsPlaying = playbackState != null &&
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING

            // The button's selected flag mirrors the playing state.
            mMediaPlay.isSelected = mIsPlaying
            // Passing the state on restarts or resets the seek bar's animation.
            mSeekBarAudio.onPlaybackStateChanged(playbackState)
        }

        override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
            if (mediaMetadata == null) {
                // Null metadata leaves the previous track's text and seek bar length in place.
                return
            }
            mTitleTextView.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
            mArtistTextView.text = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            mCircleTextView.text =
                mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
            mAlbumTextView.text = String.format(
                getString(R.string.album_format),
                mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
            )
            // Sets the seek bar's length, which also refreshes the total-time label through the
            // callback.
            mSeekBarAudio.onMetadataChanged(mediaMetadata)
        }
    }
}
