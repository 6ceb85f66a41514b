/*
 * Drives MainActivity under Robolectric against the music service and local stream servers,
 * checking what the home screen shows and how the play button and stream settings steer playback.
 * Each test gets the service from Host before setting up the activity and waits for the song title
 * to fill in before acting. Playback is checked by the "hello" and "bye" messages a StreamServer
 * receives on play and pause. Tests that start playback destroy the service before their servers
 * close.
 */
package fm.touhou.touhoufm.ui

import android.widget.ImageButton
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import fm.touhou.touhoufm.Host
import fm.touhou.touhoufm.R
import fm.touhou.touhoufm.StreamServer
import fm.touhou.touhoufm.ui.fragment.SettingsFragment
import fm.touhou.touhoufm.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Reads a view's text as a plain String so it can be compared with == and matched against a
     * regex.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each entry holds a title, artist, circle and album label as the home screen writes them,
     * then the song's length in seconds as one digit.
     */
    private val songs = listOf(
            listOf("Touhou Tone One", "Alice", "Circle A", "Album: First Album", "3"),
            listOf("Touhou Tone Two", "Bob", "Circle B", "Album: Second Album", "4"))

    /**
     * Returns the entry whose every field the screen shows, or null if none matches; for the
     * second song the seek bar's max must be 4, the duration label "0:04" and the position any of
     * "0:00" to "0:04".
     */
    private fun shownSong(activity: MainActivity) = songs.firstOrNull { (title, artist, circle, album, max) ->
        activity.text(R.id.song_title) == title && activity.text(R.id.song_artist) == artist &&
                activity.text(R.id.song_circle) == circle && activity.text(R.id.song_album) == album &&
                activity.findViewById<MediaSeekBar>(R.id.seekbar_audio).max == max.toInt() &&
                activity.text(R.id.song_duration) == "0:0$max" && activity.text(R.id.song_position).matches(Regex("0:0[0-4]"))
    }

    @Test
    fun homeScreenShowsTheServicesPlaceholderSong() {
        Host.musicService()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The title starts out empty, so asserting before it fills in would race.
        waitUntil { activity.text(R.id.song_title).isNotEmpty() }
        // Without Host.useStream, the service's placeholder metadata is what the home screen
        // shows.
        assertEquals("Unknown song", activity.text(R.id.song_title))
        assertEquals("Unknown artist", activity.text(R.id.song_artist))
        assertEquals("Unknown circle", activity.text(R.id.song_circle))
        assertEquals("Album: Unknown album", activity.text(R.id.song_album))
    }

    @Test
    fun playButtonPlaysAndPausesTheStream(): Unit = StreamServer().use { server ->
        Host.useStream(server)
        val service = Host.musicService()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val button = activity.findViewById<ImageButton>(R.id.button_play)
        waitUntil { activity.text(R.id.song_title).isNotEmpty() }
        button.performClick()
        // Clicking play must make the server receive "hello" before the screen is checked.
        server.await("hello")
        // The texts, the seek bar's length and the time labels all show one of the stream's songs.
        waitUntil { button.isSelected && shownSong(activity) != null }

        button.performClick()
        server.await("bye")
        waitUntil { !button.isSelected }
        service.destroy()
        // use returns its block's last value, so this Unit keeps the result matching the declared
        // Unit return type.
        Unit
    }

    @Test
    fun settingsPointPlaybackAtTheStream(): Unit = StreamServer().use { first -> StreamServer().use { second ->
        val service = Host.musicService()
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val leftButton = activity.findViewById<ImageButton>(R.id.button_play)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        // The preferences are looked up through the fragment, so the test waits until it fills
        // android.R.id.content.
        waitUntil { activity.supportFragmentManager.findFragmentById(android.R.id.content) is SettingsFragment }
        val settings = activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val custom = settings.findPreference<CheckBoxPreference>("stream_custom")!!
        // Ticking the custom box makes the host and port below count; the port points at the first
        // server.
        custom.performClick()
        settings.findPreference<EditTextPreference>("stream_host")!!.text = "localhost"
        val port = settings.findPreference<EditTextPreference>("stream_port")!!
        port.text = first.port.toString()
        activity.onBackPressed()
        // After going back, the home views are rebuilt, so the title view may be missing at first,
        // hence the null-safe chain.
        waitUntil { activity.findViewById<TextView>(R.id.song_title)?.text?.isNotEmpty() == true }

        activity.findViewById<ImageButton>(R.id.button_play).performClick()
        first.await("hello")
        // Changed while playing, the receiver says Bye to the new port.
        port.text = second.port.toString()
        // Looks the play button up again, since the home screen now shown has its own views.
        val button = activity.findViewById<ImageButton>(R.id.button_play)
        waitUntil { button.isSelected }
        // The home screen's view from before the settings is no longer updated.
        assertFalse(leftButton.isSelected)
        button.performClick()
        second.await("bye")

        // Turned off, the default stream (strm.touhou.fm:1235, this machine by the tests' hosts file) is played.
        custom.performClick()
        StreamServer(port = 1235).use { default ->
            waitUntil { !button.isSelected }
            button.performClick()
            default.await("hello")
            service.destroy()
            Unit
        }
    } }
}
