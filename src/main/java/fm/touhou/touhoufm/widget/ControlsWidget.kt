/*
 * Home-screen widget provider that shows song details, a play/pause button and a timeline.
 * Broadcasts whose action starts with ACTION_WIDGET_PREFIX are handled in onReceive. INIT rebuilds
 * the whole view with click handlers, UPDATE fills in text and the play icon from parcelled
 * metadata and playback state, and UPDATE_POSITION moves the progress bar. applyUpdate then pushes
 * the views to every instance. Lifecycle callbacks rebroadcast INIT, ENABLED and DISABLED to the
 * app package. Size changes hide or show views by cell count, and subclasses can swap the layout
 * through getLayout.
 */
package fm.touhou.touhoufm.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.LayoutRes
import androidx.media.session.MediaButtonReceiver
import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.ui.MainActivity
import fm.touhou.touhoufm.utils.buildPkgString

open class ControlsWidget : AppWidgetProvider() {
    companion object {
        val ACTION_WIDGET_PREFIX = "widget.".buildPkgString()
        val ACTION_WIDGET_INIT = "${ACTION_WIDGET_PREFIX}INIT"
        val ACTION_WIDGET_ENABLED = "${ACTION_WIDGET_PREFIX}ENABLED"
        val ACTION_WIDGET_DISABLED = "${ACTION_WIDGET_PREFIX}DISABLED"
        val ACTION_WIDGET_UPDATE = "${ACTION_WIDGET_PREFIX}UPDATE"
        val ACTION_WIDGET_UPDATE_POSITION = "${ACTION_WIDGET_PREFIX}UPDATE_POSITION"

        val EXTRA_MEDIA_METADATA = "media".buildPkgString()
        val EXTRA_PLAYBACK_STATE = "playback".buildPkgString()
        val EXTRA_WIDGET_WIDTH = "width".buildPkgString()
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        updateLayout(appWidgetManager, appWidgetId)
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    private fun updateLayout(appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Widget size options only exist from API 16, so older devices keep the layout unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return

        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val cells = getCellsForSize(width)

        val updateViews = RemoteViews("fm.touhou.touhoufm", getLayout())
        // With more than three cells song_info is shown, and with two or fewer the play button is
        // hidden; for example, 250 dp gives 3 cells, which hides song_info but keeps button_play.
        if (cells > 0) {
            updateViews.setViewVisibility(
                R.id.song_info,
                if (cells > 3) View.VISIBLE else View.GONE
            )
            updateViews.setViewVisibility(
                R.id.button_play,
                if (cells <= 2) View.GONE else View.VISIBLE
            )
            // A partial update changes only visibility, so the click handlers and text set earlier
            // stay in place.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, updateViews)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Runs the INIT path directly so the full view with its click handlers is applied, then
        // broadcasts INIT to the app package along with the updated widget ids.
        onReceive(context, Intent(ACTION_WIDGET_INIT))
        context.sendBroadcast(
            Intent(ACTION_WIDGET_INIT)
                .setPackage("fm.touhou.touhoufm")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        )
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        context.sendBroadcast(
            Intent(
                ACTION_WIDGET_ENABLED
            ).setPackage("fm.touhou.touhoufm")
        )
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        context.sendBroadcast(
            Intent(
                ACTION_WIDGET_DISABLED
            ).setPackage("fm.touhou.touhoufm")
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only prefixed actions are handled here. All others, including the framework's widget
        // broadcasts, go to super so onUpdate, onEnabled and the other callbacks still fire.
        if (intent.action?.startsWith(ACTION_WIDGET_PREFIX) == true) {
            val views = RemoteViews("fm.touhou.touhoufm", getLayout())
            // Every action except INIT is a partial update that changes only the views it sets;
            // INIT replaces the whole view and is the only path that attaches the click handlers.
            val partial = ACTION_WIDGET_INIT != intent.action

            if (!partial) {
                val appContext = context.applicationContext
                val controls =
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE
                    )
                val openApp = PendingIntent.getActivity(
                    context,
                    0,
                    Intent(appContext, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.button_play, controls)
                views.setOnClickPendingIntent(R.id.album_art, openApp)
            }
            if (intent.action == ACTION_WIDGET_UPDATE) {
                // Missing extras fall back to empty metadata and a default playback state, so each
                // text falls back to its placeholder.
                val mediaMetadataCompat =
                    intent.getParcelableExtra<MediaMetadataCompat>(EXTRA_MEDIA_METADATA)
                        ?: MediaMetadataCompat.Builder().build()
                val title = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                    ?: "No title"
                val artist = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                    ?: "No artist"
                val album = mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
                    ?: "No album"
                val circle =
                    mediaMetadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST)
                        ?: "No circle"
                val playbackStateCompat =
                    intent.getParcelableExtra<PlaybackStateCompat>(EXTRA_PLAYBACK_STATE)
                        ?: PlaybackStateCompat.Builder().build()
                // Only STATE_PLAYING shows the pause icon; every other state, such as paused or
                // buffering, shows play.
                val isPlaying = playbackStateCompat.state == PlaybackStateCompat.STATE_PLAYING

                views.setTextViewText(R.id.song_title, title)
                views.setTextViewText(R.id.song_artist, artist)
                views.setTextViewText(R.id.song_album, album)
                views.setTextViewText(R.id.song_circle, circle)
                views.setImageViewResource(
                    R.id.button_play,
                    if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                )
            } else if (intent.action == ACTION_WIDGET_UPDATE_POSITION) {
                // The position extra is a fraction scaled to 0 to 100 and truncated, so 0.375
                // gives 37; a missing extra gives 0.
                views.setProgressBar(
                    R.id.timeline,
                    100,
                    (100F * intent.getFloatExtra("position".buildPkgString(), 0f)).toInt(),
                    false
                )
            }
            // Returning here keeps super from also processing the widget's own actions.
            applyUpdate(context, views, partial)
            return
        }
        super.onReceive(context, intent)
    }

    private fun applyUpdate(
        context: Context,
        views: RemoteViews,
        partial: Boolean
    ) {
        // javaClass targets the runtime class, so a subclass updates its own widget instances.
        val widget = ComponentName(context, javaClass)
        val manager = AppWidgetManager.getInstance(context)
        if (partial)
            // A partial update is applied to each instance id, while the full update replaces the
            // views of every instance at once.
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(widget), views)
        else
            manager.updateAppWidget(widget, views)
    }

    // Converts a widget width in dp into the number of home-screen cells it spans
    private fun getCellsForSize(size: Int): Int {
        // Finds the smallest n with 70n − 30 ≥ size and returns n − 1, so the result is at least
        // 1; for example, 110 dp gives 1, 111 gives 2 and 250 gives 3.
        var n = 2
        while (70 * n - 30 < size)
            n++
        return n - 1
    }

    @LayoutRes
    protected open fun getLayout(): Int {
        return R.layout.widget_full
    }
}
