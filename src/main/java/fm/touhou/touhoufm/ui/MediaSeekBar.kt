/*
 * Shows playback progress in whole seconds and keeps it moving on its own while media plays.
 * Metadata sets the maximum to the track length and playback state sets the current position.
 * While playing, a linear animator then moves progress from that position to the maximum. Every
 * change of progress or maximum sends formatted position and total strings to a callback, which is
 * how the owning screen keeps its time labels in step with the bar.
 */
package fm.touhou.touhoufm.ui

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar

import fm.touhou.touhoufm.R

import java.util.Locale

class MediaSeekBar : ProgressBar,
        ValueAnimator.AnimatorUpdateListener {

    /**
     * Holds the running animator so the next state change can cancel it; null when nothing is
     * animating.
     */
    private var mProgressAnimator: ValueAnimator? = null
    private var mTimeCallback: ((String, String) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        // Both strings get the remainder seconds and then the whole minutes, so a progress of 125
        // passes 5 and 2.
        mTimeCallback?.invoke(
            String.format(
                Locale.getDefault(),
                context.getString(R.string.time_format),
                progress % 60,
                progress / 60
            ),
            String.format(
                Locale.getDefault(),
                context.getString(R.string.time_format),
                max % 60,
                max / 60
            )
        )
    }

    override fun setMax(max: Int) {
        super.setMax(max)
        // Repeats the progress formatting so the total label updates as soon as a new track length
        // arrives.
        mTimeCallback?.invoke(
            String.format(
                Locale.getDefault(),
                context.getString(R.string.time_format),
                progress % 60,
                progress / 60
            ),
            String.format(
                Locale.getDefault(),
                context.getString(R.string.time_format),
                max % 60,
                max / 60
            )
        )
    }

    fun setTimeCallback(callback: (String, String) -> Unit) {
        mTimeCallback = callback
    }

    fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
        // Cancelling first means at most one animator writes to progress, even when states arrive
        // back to back.
        if (mProgressAnimator != null) {
            mProgressAnimator!!.cancel()
            mProgressAnimator = null
        }

        // While playing, animate the progress from the current position to the end,
        // scaled by the playback speed.
        if (state != null && state.state == PlaybackStateCompat.STATE_PLAYING) {
            // The position arrives in milliseconds and is cut to seconds, so 61999 ms becomes 61.
            val currentPosition = state.position.toInt() / 1000
            progress = currentPosition
            // Remaining seconds are divided by speed; with max 200, position 50 and speed 2.0 this
            // gives 75, and a position past max clamps to 0.
            val timeToEnd = Math.max(0, ((max - currentPosition) / state.playbackSpeed).toInt())
            mProgressAnimator = ValueAnimator.ofInt(currentPosition, max).apply {
                duration = (1000 * timeToEnd).toLong()
                interpolator = LinearInterpolator()
                addUpdateListener(this@MediaSeekBar)
                start()
            }
        } else {
            // Any state other than playing, including null, resets the bar to the start.
            progress = 0
        }

    }

    fun onMetadataChanged(metadata: MediaMetadataCompat?) {
        // Duration is in milliseconds and becomes seconds, so 245000 gives a max of 245; missing
        // metadata gives 0.
        max = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)?.toInt()?.div(1000) ?: 0
    }

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // Each animation frame goes through setProgress, so the time callback also fires once per
        // frame.
        progress = valueAnimator.animatedValue as Int
    }
}
