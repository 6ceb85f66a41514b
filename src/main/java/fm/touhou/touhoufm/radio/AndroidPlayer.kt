/*
 * Plays decoded audio on its own thread. The constructor sets up a streaming AudioTrack for 16-bit
 * stereo PCM at RtpReceiver.SAMPLE_RATE. run starts the track, then pulls fixed-size chunks from
 * the shared RingBuffer and writes them to the track until the buffer is aborted or the thread is
 * interrupted. Finally it releases the track, so an instance plays once.
 */
package fm.touhou.touhoufm.radio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log

class AndroidPlayer(private val mRingBuffer: RingBuffer, private val mMinBufSize: Int) :
    Thread("AudioThread") {
    private val mStreamTrack: AudioTrack
    override fun run() {
        startup()
        play()
        shutDown()
    }

    private fun startup() {
        mStreamTrack.play()
        Log.d(TAG, "Player started --- ")
    }

    private fun play() {
        try {
            // Each chunk is 4 × mMinBufSize shorts, so with mMinBufSize 3840 it holds 15360
            // samples; read blocks until that many are readable.
            val buff = ShortArray(4 * mMinBufSize)
            while (!interrupted()) {
                // A negative result means RingBuffer.abort ran; interrupt() sets the flag that
                // interrupted() tests next, so the loop exits and run goes on to shutDown.
                if (mRingBuffer.read(buff, buff.size) < 0) {
                    mStreamTrack.pause()
                    mStreamTrack.flush()
                    interrupt()
                } else {
                    // This streaming write blocks until the track has taken all samples, which
                    // paces the loop to playback speed.
                    mStreamTrack.write(buff, 0, buff.size)
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "Player error --- ", e)
        }
    }

    private fun shutDown() {
        Log.d(TAG, "Player finished --- ")
        mStreamTrack.pause()
        mStreamTrack.flush()
        mStreamTrack.release()
    }

    fun setVolume(gain: Float) {
        // setVolume needs API 21; older versions get the same gain on both channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mStreamTrack.setVolume(gain)
        } else {
            mStreamTrack.setStereoVolume(gain, gain)
        }
    }

    companion object {
        private val TAG = AndroidPlayer::class.java.name
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builder = AudioTrack.Builder()
            builder.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            builder.setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RtpReceiver.SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            // The track buffer is sized in bytes, so mMinBufSize is taken as a byte count here and
            // in the legacy constructor below.
            builder.setBufferSizeInBytes(mMinBufSize)
            mStreamTrack = builder.build()
        } else {
            mStreamTrack = AudioTrack(
                AudioManager.STREAM_MUSIC,
                RtpReceiver.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                mMinBufSize,
                AudioTrack.MODE_STREAM
            )
        }
        Log.d(TAG, "AudioTrack min buffer size: ---- $mMinBufSize")
    }
}
