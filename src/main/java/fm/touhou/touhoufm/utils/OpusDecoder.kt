/*
 * Wraps a native Opus decoder from the native-opus library, which is loaded when the companion
 * object is first initialised. Callers call init with the stream format, then decode encoded
 * frames into a ShortArray they supply, then call close to release the native state. Link failures
 * are logged: init turns them into OpusInitializationException, decode returns 0, and close just
 * returns.
 */
package fm.touhou.touhoufm.utils

import android.util.Log

class OpusDecoder() {

    @Throws(UnsatisfiedLinkError::class, OpusInitializationException::class)
    fun init(sampleRate: Int, channels: Int, frameSize: Int) {
        Log.d(
                TAG,
                "initialize with $sampleRate" + "Hz, $channels channels, $frameSize framesize"
        )
        try {
            val result = nativeInitDecoder(sampleRate, channels, frameSize)
            // Any nonzero native result counts as a failure, and the code is put into the message.
            if (result != 0) {
                throw OpusInitializationException("Error $result")
            }
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to invoke method", e)
            throw OpusInitializationException("Unsatisfied link error")
        }
    }

    @Throws(UnsatisfiedLinkError::class)
    fun decode(encodedBuffer: ByteArray, buffer: ShortArray): Int {
        return try {
            nativeDecodeBytes(encodedBuffer, buffer)
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to invoke method", e)
            0
        }
    }

    @Throws(UnsatisfiedLinkError::class)
    fun close() {
        try {
            nativeReleaseDecoder()
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to invoke method", e)
        }
    }

    private external fun nativeInitDecoder(
            samplingRate: Int,
            numberOfChannels: Int,
            frameSize: Int
    ): Int

    private external fun nativeDecodeBytes(input: ByteArray, output: ShortArray): Int

    private external fun nativeReleaseDecoder(): Boolean

    companion object {
        private val TAG = OpusDecoder::class.java.name

        // Initialize the JNI interface for all instances
        init {
            try {
                // A failed load is only logged, so each native call later throws
                // UnsatisfiedLinkError, which the wrapper methods catch.
                System.loadLibrary("native-opus")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load library", e)
            }
        }
    }

    /**
     * Because this is an inner class, an instance needs an enclosing OpusDecoder, as in init.
     */
    inner class OpusInitializationException(reason: String) : Exception(reason)
}
