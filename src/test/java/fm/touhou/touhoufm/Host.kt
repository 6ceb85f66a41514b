package fm.touhou.touhoufm

import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.view.KeyEvent
import android.widget.RemoteViews
import androidx.preference.PreferenceManager
import fm.touhou.touhoufm.service.MusicService
import fm.touhou.touhoufm.service.RadioPlayback
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaSessionManager
import java.io.Closeable
import java.io.File
import java.lang.reflect.Proxy
import java.net.DatagramSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/*
 * What the app's host does where Robolectric leaves it out: the system's media session service,
 * the launcher's widget updates, the AudioTrack's sink, loading native-opus, binding services.
 */

/** Android's media session service: passes controllers' commands to the session and its state back. */
@Implements(MediaSessionManager::class)
class MediaSessionService : ShadowMediaSessionManager() {
    @Implementation
    protected fun createSession(session: MediaSession.CallbackStub, tag: String, info: Bundle?): ISession {
        val pid = Process.myPid()
        val uid = Process.myUid()
        var metadata: MediaMetadata? = null
        var state: PlaybackState? = null
        val callbacks = mutableListOf<ISessionControllerCallback>()
        val controller = binderProxy<ISessionController> { name, args ->
            when (name) {
                "play" -> session.onPlay(args[0] as String, pid, uid)
                "pause" -> session.onPause(args[0] as String, pid, uid)
                "stop" -> session.onStop(args[0] as String, pid, uid)
                "sendMediaButton" -> return@binderProxy true.also {
                    session.onMediaButton(args[0] as String, pid, uid,
                            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args[1] as KeyEvent), 0, null)
                }
                "registerCallback" -> callbacks.add(args[1] as ISessionControllerCallback)
                "unregisterCallback" -> callbacks.remove(args[0])
                "getMetadata" -> return@binderProxy metadata
                "getPlaybackState" -> return@binderProxy state
            }
            null
        }
        return binderProxy { name, args ->
            when (name) {
                "getController" -> return@binderProxy controller
                "setMetadata" -> (args[0] as MediaMetadata?).let { m -> metadata = m; callbacks.forEach { it.onMetadataChanged(m) } }
                "setPlaybackState" -> (args[0] as PlaybackState?).let { s -> state = s; callbacks.forEach { it.onPlaybackStateChanged(s) } }
            }
            null
        }
    }

    private inline fun <reified T> binderProxy(crossinline handle: (String, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            val result = if (method.name == "asBinder") binder else handle(method.name, args ?: arrayOf())
            val type = method.returnType
            if (type == Void.TYPE) null
            else if (type.isPrimitive) result.takeIf { type == Boolean::class.javaPrimitiveType && it is Boolean }
                    ?: java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)
            else result.takeIf { type.isInstance(it) }
        } as T
    }
}

/** Lets the framework's MediaController talk to the session through MediaSessionService. */
@Implements(MediaController::class)
class FrameworkMediaController

/** The launcher: applies full and partial widget updates to the placed widgets' views. */
@Implements(AppWidgetManager::class)
class Launcher : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
            updateAppWidget(getAppWidgetIds(provider), views)

    @Implementation
    protected fun partiallyUpdateAppWidget(ids: IntArray, views: RemoteViews) =
            ids.forEach { views.reapply(RuntimeEnvironment.getApplication(), getViewFor(it)) }

    @Implementation
    protected fun partiallyUpdateAppWidget(id: Int, views: RemoteViews) = partiallyUpdateAppWidget(intArrayOf(id), views)

    private val removed = mutableSetOf<Int>()

    @Implementation
    override fun getAppWidgetIds(provider: ComponentName) = super.getAppWidgetIds(provider).filter { it !in removed }.toIntArray()

    /** Removes a placed widget, telling its provider as the system does. */
    fun remove(id: Int) {
        val provider = getAppWidgetProviderFor(id)
        removed.add(id)
        val context = RuntimeEnvironment.getApplication()
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        if (getAppWidgetIds(ComponentName(context, provider.javaClass)).isEmpty())
            provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    }
}

/** The audio sink: counts the PCM written to any AudioTrack, keeps its peak and its volume. */
@Implements(AudioTrack::class)
class PcmAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        for (i in offset until offset + size) peak = maxOf(peak, Math.abs(data[i].toInt()))
        samples += size
        return size
    }

    @Implementation
    protected fun native_setVolume(left: Float, right: Float) {
        volume = left
    }

    companion object {
        @Volatile var samples = 0L
        @Volatile var peak = 0
        @Volatile var volume = 1f
    }
}

/** The stand-in stream server of stubs/, on a free local port; its events are read from its output. */
class StreamServer(version: String = "1.1", val port: Int = DatagramSocket(0).use { it.localPort }) : Closeable {
    private val events = LinkedBlockingQueue<String>()
    private val process = ProcessBuilder(System.getProperty("stream.server"), port.toString(),
            File(javaClass.getResource("/songs.tsv")!!.toURI()).path, version).redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { events.add(it) } }
        await("listening")
    }

    /** Waits for the next event that starts with prefix, running the main looper meanwhile. */
    fun await(prefix: String): String {
        var event: String? = null
        waitUntil { event = events.poll(); event?.startsWith(prefix) == true }
        return event!!
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

object Host {
    val app get() = RuntimeEnvironment.getApplication()

    init {
        // Android loads libnative-opus.so from the APK; Robolectric's System.loadLibrary does nothing.
        System.load(System.getProperty("native.opus"))
    }

    /**
     * Creates MusicService as Android would on the first bind, and binds its clients to it and to
     * a running RadioPlayback; with none running, MainActivity's bind (flags 0) waits.
     */
    fun musicService(radioPlayback: RadioPlayback? = null): ServiceController<MusicService> {
        val controller = Robolectric.buildService(MusicService::class.java).create()
        bind(MusicService.getIntent(app), controller.get())
        val radioIntent = Intent(app, RadioPlayback::class.java)
        if (radioPlayback == null) shadowOf(app).declareComponentUnbindable(radioIntent.component)
        else bind(radioIntent, radioPlayback)
        return controller
    }

    private fun bind(intent: Intent, service: Service) =
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))

    fun useStream(server: StreamServer) = PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("stream_custom", true).putString("stream_host", "localhost")
            .putString("stream_port", server.port.toString()).commit()
}

/** Runs the main looper, in step with real time, until the condition holds; fails after 10 s. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (!condition()) {
        check(System.nanoTime() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
}
