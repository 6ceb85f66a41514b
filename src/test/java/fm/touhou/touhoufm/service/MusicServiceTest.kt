/*
 * Drives MusicService end to end against a StreamServer process. play() starts the server, writes
 * its port into the preferences, creates and binds the service through Host, sends play on a
 * controller of the session token, then waits for the server's hello and the PLAYING state. The
 * tests check the PCM written, the foreground notification, track metadata for two server
 * versions, the fallback port, and pause, resume and stop from the controller, the notification,
 * audio focus and becoming-noisy. tearDown destroys the service, stops the server and requires the
 * main looper to be left with nothing scheduled.
 */
package fm.touhou.touhoufm.service

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DURATION
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID
import android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.preference.PreferenceManager
import fm.touhou.touhoufm.Host
import fm.touhou.touhoufm.PcmAudioTrack
import fm.touhou.touhoufm.StreamServer
import fm.touhou.touhoufm.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    /**
     * Each test sets server and service before tearDown runs; if either is left unset, tearDown
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var server: StreamServer
    private lateinit var service: ServiceController<MusicService>
    private lateinit var controller: MediaControllerCompat
    /**
     * Getters, so each use reads the shadow of the current system service.
     */
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val audioManager get() = shadowOf(Host.app.getSystemService(AudioManager::class.java))

    /**
     * The server must be running before useStream so its port is known, and the preferences are
     * written before the service is created and told to play.
     */
    private fun play(version: String = "1.1") {
        server = StreamServer(version)
        Host.useStream(server)
        service = Host.musicService()
        controller = MediaControllerCompat(Host.app, service.get().mediaSessionToken)
        controller.transportControls.play()
        // hello from the server shows the receiver reached it; the state is then polled, because
        // the session publishes it on the main looper, which waitUntil runs.
        server.await("hello")
        waitUntil { state() == PlaybackStateCompat.STATE_PLAYING }
    }

    private fun state() = controller.playbackState.state

    @After
    fun tearDown() {
        service.destroy()
        server.close()
        // Nothing of the destroyed service runs on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun playDecodesTheStreamInTheForeground() {
        // peak lives in a companion object and outlives a test, so it is reset before this test's
        // audio is counted.
        PcmAudioTrack.peak = 0
        play()
        waitUntil { PcmAudioTrack.peak > 4000 }
        assertNotNull(audioManager.lastAudioFocusRequest)
        val shadowService = shadowOf(service.get())
        // The foreground notification's id is then used to look the notification up in
        // NotificationManager.
        assertEquals(412, shadowService.lastForegroundNotificationId)
        assertEquals("Pause", shadowService.lastForegroundNotification.actions[0].title)
        // The title is awaited because metadata arrives after playback starts. The text may belong
        // to either song, since which one plays first is not fixed.
        waitUntil { shadowOf(notifications.getNotification(412)).contentTitle.startsWith("Touhou Tone") }
        val notification = shadowOf(notifications.getNotification(412))
        assertTrue(notification.contentText in listOf("Alice / Circle A", "Bob / Circle B"))
    }

    /**
     * song() destructures each row in the order title, artist, album, circle, length; length is
     * compared as a Long duration.
     */
    private val songs = listOf(
            listOf("Touhou Tone One", "Alice", "First Album", "Circle A", "3000"),
            listOf("Touhou Tone Two", "Bob", "Second Album", "Circle B", "4000"))

    /** The song whose title, artist, album, circle, subtitle, duration and id the metadata holds. */
    private fun song(meta: MediaMetadataCompat?) = songs.firstOrNull { (title, artist, album, circle, length) ->
        meta != null && meta.getString(METADATA_KEY_TITLE) == title && meta.getString(METADATA_KEY_ARTIST) == artist &&
                meta.getString(METADATA_KEY_ALBUM) == album && meta.getString(METADATA_KEY_ALBUM_ARTIST) == circle &&
                meta.getString(METADATA_KEY_DISPLAY_SUBTITLE) == "$artist / $circle" &&
                meta.getLong(METADATA_KEY_DURATION) == length.toLong() &&
                meta.getString(METADATA_KEY_MEDIA_ID) == "$title-$album-$artist-$circle-$length"
    }

    /**
     * Waits for one known song, then for a different one, so the session must follow the change of
     * track and not only the first.
     */
    private fun trackInfoFollowsTheSongs(version: String) {
        play(version)
        waitUntil { song(controller.metadata) != null }
        val first = song(controller.metadata)
        waitUntil { song(controller.metadata).let { it != null && it != first } }
    }

    @Test
    fun trackInfoOfAVersion11ServerReachesTheSession() = trackInfoFollowsTheSongs("1.1")

    @Test
    fun trackInfoOfAVersion10ServerReachesTheSession() = trackInfoFollowsTheSongs("1.0")

    @Test
    fun aCustomPortThatIsNoNumberMeansTheDefaultPort() {
        // The server listens on 1235, and the empty stream_port below is expected to make the
        // service connect there.
        server = StreamServer(port = 1235)
        Host.useStream(server)
        val preferences = PreferenceManager.getDefaultSharedPreferences(Host.app)
        preferences.edit().putString("stream_port", "").commit()
        service = Host.musicService()
        MediaControllerCompat(Host.app, service.get().mediaSessionToken).transportControls.play()
        // Reaching hello shows that the service fell back to port 1235 when stream_port was empty.
        server.await("hello")
        preferences.edit().putString("stream_port", "none").commit()
    }

    @Test
    fun pausePlayAndStopFromTheNotification() {
        play()
        controller.transportControls.pause()
        // Pausing makes the receiver say bye, so the stream is ended rather than muted.
        server.await("bye")
        waitUntil { state() == PlaybackStateCompat.STATE_PAUSED }
        // A metadata update still pending publishes the state of now, not of when it was queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        // When paused, the first notification action offers Play instead of Pause.
        assertEquals("Play", notifications.getNotification(412).actions[0].title)

        controller.transportControls.play()
        server.await("hello")
        waitUntil { state() == PlaybackStateCompat.STATE_PLAYING }

        // The notification's cancel goes through MediaButtonReceiver, which starts the service.
        notifications.getNotification(412).deleteIntent.send()
        var start: Intent? = null
        // nextStartedService hands out each started intent once, so any other started intent is
        // skipped until the media button one appears.
        waitUntil { start = shadowOf(Host.app).nextStartedService; start?.action == Intent.ACTION_MEDIA_BUTTON }
        // Robolectric does not deliver started intents by itself, so the test passes this one to
        // the same service with startId 2.
        service.withIntent(start).startCommand(0, 2)
        server.await("bye")
        waitUntil { state() == PlaybackStateCompat.STATE_STOPPED }
        // Stopping must leave the foreground, stop the service itself and remove notification 412.
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(null, notifications.getNotification(412))
    }

    @Test
    fun audioFocusAndHeadphonesControlPlayback() {
        play()
        val focus = audioManager.lastAudioFocusRequest.listener
        // A transient loss pauses, and the later gain resumes with a new hello.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        server.await("bye")
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state())
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        server.await("hello")
        waitUntil { state() == PlaybackStateCompat.STATE_PLAYING }

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        // Ducking sets the track volume to 0.2, and regaining focus restores 1; neither ends the
        // stream.
        assertEquals(0.2f, PcmAudioTrack.volume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, PcmAudioTrack.volume)

        Host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        server.await("bye")
        waitUntil { state() == PlaybackStateCompat.STATE_PAUSED }

        controller.transportControls.play()
        server.await("hello")
        // A permanent loss stops rather than pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        server.await("bye")
        waitUntil { state() == PlaybackStateCompat.STATE_STOPPED }
        // After the stop no receiver for becoming-noisy remains registered.
        assertFalse(shadowOf(Host.app).registeredReceivers.any { it.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY) })
    }
}
