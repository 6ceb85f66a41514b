/*
 * Checks BasePacket.decode on hand-built byte arrays, each a header byte, a type byte and a
 * big-endian 16-bit sequence number followed by a type-specific body. Decoding must make exactly
 * one PacketReceiver callback, which decode() here returns alongside the BasePacket. Malformed
 * input must instead throw the matching IOException subclass.
 */
package fm.touhou.touhoufm.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.nio.ByteBuffer

class BasePacketTest {

    /** Records the one callback that decoding makes. */
    private class Received : PacketReceiver {
        val calls = mutableListOf<Any>()
        override fun onMetaPacket(base: BasePacket, packet: MetaPacket) { calls += packet }
        override fun onMetaListPacket(base: BasePacket, packet: MetaListPacket) { calls += packet }
        override fun onAudioPacket(base: BasePacket, packet: AudioPacket) { calls += packet }
        override fun onUnknownPacket(base: BasePacket) { calls += base }
    }

    /**
     * Writes into a 256-byte buffer and returns only the bytes written, so the array's size is
     * exactly what body put in.
     */
    private fun packet(header: Int, type: Int, seq: Int, body: ByteBuffer.() -> Unit): ByteArray {
        val buffer = ByteBuffer.allocate(256).put(header.toByte()).put(type.toByte()).putShort(seq.toShort())
        buffer.body()
        return buffer.array().copyOf(buffer.position())
    }

    /**
     * Strings go out as an 8-byte length followed by their bytes, e.g. "Alice" as 5 and then five
     * bytes.
     */
    private fun ByteBuffer.text(text: String) = putLong(text.length.toLong()).put(text.toByteArray())

    /**
     * single() fails the test if decoding made no callback or more than one; length lets a test
     * pass fewer bytes than the array holds.
     */
    private fun decode(bytes: ByteArray, length: Int = bytes.size) = Received().let { BasePacket.decode(bytes, length, it) to it.calls.single() }

    @Test
    fun decodesAudioAndMetadataOfBothVersions() {
        // Header 0x01 must decode as version 1.0 on the audio system, and sequence -2, stored as a
        // short, must come back negative; the body is timestamp 7, position 1000, length 3000,
        // then the audio bytes.
        val (base, audio) = decode(packet(0x01, BasePacket.TYPE_AUDIO_OPUS, -2) { putLong(7).putInt(1000).putInt(3000).put(byteArrayOf(1, 2, 3)) })
        assertEquals(listOf(BasePacket.VERSION_1_0, BasePacket.SYSTEM_AUDIO, -2), listOf(base.version, base.system, base.sequenceNumber))
        audio as AudioPacket
        assertEquals(Triple(7L, 1000, 3000), Triple(audio.timestamp, audio.position, audio.length))
        assertArrayEquals(byteArrayOf(1, 2, 3), audio.audio)

        // A version 1.0 metadata body is an int field code and one string.
        val meta = decode(packet(0x00, BasePacket.TYPE_META, 1) { putInt(MetaPacket.FIELD_SONG_ARTIST).text("Alice") }).second as MetaPacket
        assertEquals(MetaPacket.FIELD_SONG_ARTIST to "Alice", meta.field to meta.contents)

        // Header 0x10 is expected to decode as version 1.1, whose metadata body is a pair count
        // followed by name and value strings, giving a MetaListPacket.
        val (listBase, list) = decode(packet(0x10, BasePacket.TYPE_META, 2) { putInt(2).text("song").text("Tone").text("circle").text("A") })
        assertEquals(BasePacket.VERSION_1_1, listBase.version)
        assertEquals(listOf("song" to "Tone", "circle" to "A"), (list as MetaListPacket).meta.map { it.field to it.contents })

        // TYPE_NONE goes to onUnknownPacket, so the recorded call is the BasePacket itself.
        assertEquals(BasePacket.TYPE_NONE, (decode(packet(0x10, BasePacket.TYPE_NONE, 3) {}).second as BasePacket).type)
    }

    @Test
    fun rejectsShortAndMalformedPackets() {
        fun rejects(type: Class<out IOException>, bytes: ByteArray, length: Int = bytes.size) =
                assertThrows(type) { decode(bytes, length) }
        // In order: three bytes, a full header cut to three by length, and header bytes 0x20 and
        // 0x80, which must be refused even with sixteen body bytes.
        rejects(BasePacket.InvalidBasePacket::class.java, byteArrayOf(0, 1, 0))
        rejects(BasePacket.InvalidBasePacket::class.java, packet(0x00, 1, 1) {}, 3)
        rejects(BasePacket.InvalidBasePacket::class.java, packet(0x20, 1, 1) { putLong(0).putLong(0) })
        rejects(BasePacket.InvalidBasePacket::class.java, packet(0x80, 1, 1) { putLong(0).putLong(0) })
        // Next come an audio body missing its last int, then metadata with a 4-byte string length,
        // a length of 10 over one byte, a negative length, a count of 3 with one pair, and a value
        // length of 99 over one byte.
        rejects(AudioPacket.InvalidAudioPacket::class.java, packet(0x00, BasePacket.TYPE_AUDIO_OPUS, 1) { putLong(0).putInt(0) })
        rejects(MetaPacket.InvalidMetaPacket::class.java, packet(0x00, BasePacket.TYPE_META, 1) { putInt(1).putInt(0) })
        rejects(MetaPacket.InvalidMetaPacket::class.java, packet(0x00, BasePacket.TYPE_META, 1) { putInt(1).putLong(10).put(1) })
        rejects(MetaPacket.InvalidMetaPacket::class.java, packet(0x00, BasePacket.TYPE_META, 1) { putInt(1).putLong(-1).put(1) })
        rejects(MetaPacket.InvalidMetaPacket::class.java, packet(0x10, BasePacket.TYPE_META, 1) { putInt(3).text("song").text("Tone") })
        rejects(MetaPacket.InvalidMetaPacket::class.java, packet(0x10, BasePacket.TYPE_META, 1) { putInt(1).text("song").putLong(99).put(1) })
    }
}
