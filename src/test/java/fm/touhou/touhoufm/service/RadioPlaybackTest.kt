/*
 * Runs RadioPlayback with start intents while a MainActivity is its client through the Host's
 * binding. Each PLAY shows Buffering in a toast and the notification, then Playing once the button
 * turns selected. A PLAY while playing, or a STOP, clears the button, shows Stopped and, for PLAY,
 * stops the service itself. A null intent from a sticky restart must still return START_STICKY.
 */
package fm.touhou.touhoufm.service

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.view.View
import fm.touhou.touhoufm.Host
import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.ui.MainActivity
import fm.touhou.touhoufm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RadioPlaybackTest {

    @Test
    fun playAndStopIntentsReportToMainActivity() {
        // ShadowMediaPlayer stands in for the HTTP stream, ready 500 ms after prepareAsync.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.radio.example:8001/stream.ogg"),
                ShadowMediaPlayer.MediaInfo(600000, 500))
        val radio = Robolectric.buildService(RadioPlayback::class.java).create()
        // Passing radio makes RadioPlayback bindable, so MainActivity's bind with flags 0 reaches
        // it and registers the activity as a client.
        Host.musicService(radio.get())
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val button = activity.findViewById<View>(R.id.button_play)
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
        // Android takes no foreground notification with id 0.
        assertNotEquals(0, shadowOf(radio.get()).lastForegroundNotificationId)
        // Looks up the latest foreground notification id on each call, so the text shown is always
        // the current status.
        fun status() = shadowOf(notifications.getNotification(shadowOf(radio.get()).lastForegroundNotificationId)).contentText

        fun play() {
            radio.withIntent(Intent("fm.touhou.touhoufm.action.PLAY")).startCommand(0, 1)
            assertEquals("Buffering...", ShadowToast.getTextOfLatestToast())
            assertEquals("Buffering...", status())
            // waitUntil runs the main looper in real time, which lets the 500 ms preparation
            // finish and setPlayingStatus select the button.
            waitUntil { button.isSelected }
            assertEquals("Playing", status())
        }

        play()
        // startIds rise with each command: 1 for the first PLAY, 2 here, 3 for STOP.
        radio.withIntent(Intent("fm.touhou.touhoufm.action.PLAY")).startCommand(0, 2)
        assertFalse(button.isSelected)
        assertEquals("Stopped", status())
        assertTrue(shadowOf(radio.get()).isStoppedBySelf)

        play()
        // STOP from the playing state must give the same result as the second PLAY: the button
        // cleared and Stopped shown.
        radio.withIntent(Intent("fm.touhou.touhoufm.action.STOP")).startCommand(0, 3)
        assertFalse(button.isSelected)
        assertEquals("Stopped", status())

        // Restarted by the system after it was killed, the sticky service gets no intent.
        assertEquals(Service.START_STICKY, radio.get().onStartCommand(null, 0, 4))
    }
}
