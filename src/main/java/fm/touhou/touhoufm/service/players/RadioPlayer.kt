package fm.touhou.touhoufm.service.players

import android.media.AudioFormat
import android.media.AudioTrack

import fm.touhou.touhoufm.radio.AndroidPlayer
import fm.touhou.touhoufm.radio.RingBuffer
import fm.touhou.touhoufm.radio.RtpReceiver
import fm.touhou.touhoufm.radio.RtpReceiver.MetaListener
import fm.touhou.touhoufm.radio.RtpReceiver.ProgressListener

/**
 * Plays the radio stream: an RtpReceiver decodes it into a RingBuffer that an AndroidPlayer plays.
 * Each startMusic starts a new buffer and both threads, and stopMusic ends them.
 */
class RadioPlayer(private val mMetaListener: MetaListener, private val mProgressListener: ProgressListener) {

    private var mRingBuffer: RingBuffer? = null
    private var mReceiver: RtpReceiver? = null
    private var mPlayer: AndroidPlayer? = null

    /** Setting host or port re-points a running receiver. */
    var streamHost: String = ""
        set(value) {
            field = value
            mReceiver?.setStreamHost(value)
        }

    var streamPort: Int = 0
        set(value) {
            field = value
            mReceiver?.setStreamPort(value)
        }

    val isPlaying: Boolean
        get() = mRingBuffer?.isRunning == true

    fun startMusic(host: String, port: Int) {
        stopMusic()
        streamHost = host
        streamPort = port
        val minBufSize = AudioTrack.getMinBufferSize(RtpReceiver.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // AndroidPlayer reads 4 * minBufSize shorts per call. The buffer holds two such reads and
        // one decoded frame, and plays again once at most one frame is free.
        val frame = RtpReceiver.FRAME_SIZE * 2
        val ringBuffer = RingBuffer(8 * minBufSize + frame, 0, frame)
        mRingBuffer = ringBuffer
        mReceiver = RtpReceiver(ringBuffer, mMetaListener, mProgressListener, host, port).apply { start() }
        mPlayer = AndroidPlayer(ringBuffer, minBufSize).apply { start() }
    }

    /** Aborts the buffer and waits for both threads; the receiver says Bye as it ends. */
    fun stopMusic() {
        mRingBuffer?.abort()
        mReceiver?.interrupt()
        mPlayer?.interrupt()
        mReceiver?.join()
        mPlayer?.join()
        mRingBuffer = null
        mReceiver = null
        mPlayer = null
    }

    fun release() {
        stopMusic()
    }

    fun setVolume(gain: Float) {
        mPlayer?.setVolume(gain)
    }
}
