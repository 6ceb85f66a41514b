/*
 * Parses the one-byte header of a received datagram and builds a version-specific packet from the
 * rest of the buffer. The version class reads its own fields and passes its payload to the given
 * PacketReceiver while it is being constructed. decode therefore returns only after the callback
 * has run, and any exception from the payload parsers comes out of decode.
 */
package fm.touhou.touhoufm.utils

import fm.touhou.touhoufm.utils.base_packet.BasePacketV1
import fm.touhou.touhoufm.utils.base_packet.BasePacketV2

import java.io.IOException
import java.net.DatagramPacket
import java.nio.ByteBuffer

interface BasePacket {
    val version: Int
    val system: Int
    val type: Int
    val sequenceNumber: Int

    class InvalidBasePacket: IOException()

    companion object {
        const val VERSION_1_0 = 0x00
        const val VERSION_1_1 = 0x01
        const val HEADER_SIZE: Int = 4
        const val SYSTEM_SESSION: Int = 0x0
        const val SYSTEM_AUDIO: Int = 0x1
        const val TYPE_NONE: Int = 0x0
        const val TYPE_AUDIO_OPUS: Int = 0x1
        const val TYPE_META: Int = 0x2

        fun encode() {

        }

        fun decode(packet: ByteArray, length: Int, packetReceiver: PacketReceiver): BasePacket {
            // Uses the smaller of array size and received length, so a short datagram in a large
            // buffer is still rejected.
            if (minOf(packet.size, length) < HEADER_SIZE) {
                throw InvalidBasePacket()
            }
            // The limit is the received length, so stale bytes past it are never read; reads use
            // the default big-endian order.
            val buf = ByteBuffer.wrap(packet, 0, length)
            // High nibble is the protocol version, low nibble the system
            val header = buf.get()
            // ushr works on the sign-extended byte: 0x11 gives version 1 and system 1, but 0x81
            // becomes 0x0FFFFFF8, which matches no version and throws.
            val version = header.toInt() ushr 4
            val system = header.toInt() and 0xF
            return when (version) {
                VERSION_1_1 -> BasePacketV2(system, buf, packetReceiver)
                VERSION_1_0 -> BasePacketV1(system, buf, packetReceiver)
                else -> {
                    throw InvalidBasePacket()
                }
            }
        }
    }
}

/**
 * Decodes straight from the datagram's backing array, bounded by its received length.
 */
fun DatagramPacket.decodeTo(receiver: PacketReceiver) = BasePacket.decode(data, length, receiver)
