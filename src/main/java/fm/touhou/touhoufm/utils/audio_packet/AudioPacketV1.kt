/*
 * Parses an audio payload: an 8-byte timestamp and two 4-byte ints, then all remaining bytes as
 * audio.
 */
package fm.touhou.touhoufm.utils.audio_packet

import fm.touhou.touhoufm.utils.AudioPacket

import java.nio.ByteBuffer

class AudioPacketV1(bb: ByteBuffer) : AudioPacket {
    companion object {
        private const val HEADER_SIZE = 16
    }

    override val timestamp: Long
    override val position: Int
    override val length: Int
    override val audio: ByteArray

    init {
        if (bb.limit() - bb.position() < HEADER_SIZE) {
            throw AudioPacket.InvalidAudioPacket()
        }
        timestamp = bb.long
        position = bb.int
        length = bb.int
        // The audio is sized by the bytes left up to the limit; the length field plays no part in
        // it.
        audio = ByteArray(bb.limit() - bb.position())
        bb.get(audio)
    }
}
