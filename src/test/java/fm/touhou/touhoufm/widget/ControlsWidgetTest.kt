/*
 * Tests ControlsWidget, placed through the Launcher shadow, while MusicService plays from a local
 * StreamServer. Setup starts playback through a MediaControllerCompat on the service's session and
 * waits for the server's "hello". Teardown destroys the service before closing the server. place()
 * creates a widget and waits for a stream song to show. After that, the tests check its labels and
 * icons, route its play button through the media button intent, resize it, and remove it.
 */
package fm.touhou.touhoufm.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import fm.touhou.touhoufm.Host
import fm.touhou.touhoufm.Launcher
import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.StreamServer
import fm.touhou.touhoufm.service.MusicService
import fm.touhou.touhoufm.ui.MainActivity
import fm.touhou.touhoufm.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ControlsWidgetTest {
    private lateinit var server: StreamServer
    private lateinit var service: ServiceController<MusicService>
    private lateinit var controller: MediaControllerCompat
    /**
     * Getters, so each use fetches the manager, and the Launcher shadow extracted from it, for the
     * current Host.app.
     */
    private val manager get() = AppWidgetManager.getInstance(Host.app)
    private val launcher get() = Shadow.extract<Launcher>(manager)

    @Before
    fun play() {
        server = StreamServer()
        Host.useStream(server)
        service = Host.musicService()
        // The controller talks to the service's own session, so its transport controls and
        // playback state are those of the service under test.
        controller = MediaControllerCompat(Host.app, service.get().mediaSessionToken)
        controller.transportControls.play()
        server.await("hello")
    }

    @After
    fun tearDown() {
        service.destroy()
        server.close()
    }

    private fun state() = controller.playbackState.state

    /**
     * Returns the drawable resource id the button's image was created from, e.g.
     * R.drawable.ic_pause while playing.
     */
    private fun image(view: View) = shadowOf((view as ImageButton).drawable).createdFromResId

    private fun place(): View {
        val view = launcher.getViewFor(launcher.createWidget(ControlsWidget::class.java, R.layout.widget_full))
        // Both of the stream's song titles start with "Touhou Tone", so this waits until either
        // one is shown.
        waitUntil { view.findViewById<TextView>(R.id.song_title).text.startsWith("Touhou Tone") }
        return view
    }

    @Test
    fun placedWidgetFollowsTheService() {
        val view = place()
        val title = view.findViewById<TextView>(R.id.song_title).text.toString()
        val one = title == "Touhou Tone One"
        // Unlike the home screen, the widget shows the album name without the "Album: " prefix.
        assertEquals(if (one) "Alice" else "Bob", view.findViewById<TextView>(R.id.song_artist).text.toString())
        assertEquals(if (one) "First Album" else "Second Album", view.findViewById<TextView>(R.id.song_album).text.toString())
        assertEquals(if (one) "Circle A" else "Circle B", view.findViewById<TextView>(R.id.song_circle).text.toString())
        waitUntil { image(view.findViewById(R.id.button_play)) == R.drawable.ic_pause }
        waitUntil { view.findViewById<ProgressBar>(R.id.timeline).progress > 0 }
    }

    @Test
    fun buttonsToggleThroughMediaButtonReceiverAndOpenTheApp() {
        val view = place()
        view.findViewById<View>(R.id.button_play).performClick()
        var start: Intent? = null
        // Under Robolectric the click only records a started service; the assignment inside the
        // lambda keeps the ACTION_MEDIA_BUTTON intent for the next step.
        waitUntil { start = shadowOf(Host.app).nextStartedService; start?.action == Intent.ACTION_MEDIA_BUTTON }
        // Delivers that intent to the service by hand, with flags 0 and start id 2, so the service
        // acts on the button press and pauses.
        service.withIntent(start).startCommand(0, 2)
        server.await("bye")
        waitUntil { state() == PlaybackStateCompat.STATE_PAUSED && image(view.findViewById(R.id.button_play)) == R.drawable.ic_play }

        view.findViewById<View>(R.id.album_art).performClick()
        // Tapping the album art must start MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun widthDecidesWhatShows() {
        val view = place()
        val id = manager.getAppWidgetIds(android.content.ComponentName(Host.app, ControlsWidget::class.java))[0]
        fun resize(width: Int): Pair<Int, Int> {
            // Stores the new minimum width in the widget's options, then hands the provider the
            // options-changed broadcast directly so it lays the view out again.
            manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width) })
            launcher.getAppWidgetProviderFor(id).onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id)))
            // Returns the visibility of the song info and of the play button, in that order.
            return view.findViewById<View>(R.id.song_info).visibility to view.findViewById<View>(R.id.button_play).visibility
        }
        // At 180 both are hidden, at 250 only the play button shows, and at 320 both show.
        assertEquals(View.GONE to View.GONE, resize(180))
        assertEquals(View.GONE to View.VISIBLE, resize(250))
        assertEquals(View.VISIBLE to View.VISIBLE, resize(320))
    }

    @Test
    fun firstPlacedAndLastRemovedWidgetTurnUpdatesOnAndOff() {
        val view = place()
        launcher.remove(manager.getAppWidgetIds(android.content.ComponentName(Host.app, ControlsWidget::class.java))[0])
        // Runs the main-thread work queued by the removal, then drops the recorded broadcasts so
        // only those sent after the pause are checked.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Host.app).clearBroadcastIntents()
        controller.transportControls.pause()
        server.await("bye")
        waitUntil { state() == PlaybackStateCompat.STATE_PAUSED }
        assertFalse(shadowOf(Host.app).broadcastIntents.any { it.action == ControlsWidget.ACTION_WIDGET_UPDATE })
        // The removed widget's view keeps the pause icon because it is no longer updated.
        assertEquals(R.drawable.ic_pause, image(view.findViewById(R.id.button_play)))
    }
}
