/*
 * Reads the version 1.0 type byte and 16-bit sequence number. It then passes the payload to the
 * matching PacketReceiver callback from inside the constructor.
 */
package fm.touhou.touhoufm.utils.base_packet

import fm.touhou.touhoufm.utils.BasePacket
import fm.touhou.touhoufm.utils.PacketReceiver
import fm.touhou.touhoufm.utils.audio_packet.AudioPacketV1
import fm.touhou.touhoufm.utils.meta_packet.MetaPacketV1

import java.nio.ByteBuffer

class BasePacketV1(override val system: Int, bb: ByteBuffer, packetReceiver: PacketReceiver) : BasePacket {
    override val version: Int = BasePacket.VERSION_1_0
    override val type: Int
    override val sequenceNumber: Int

    init {
        if (bb.limit() - bb.position() < 3) {
            throw BasePacket.InvalidBasePacket()
        }
        type = bb.get().toInt()
        // The short is signed, so a sequence number of 0xFFFF reads as -1.
        sequenceNumber = bb.short.toInt()
        when (type) {
            // this escapes before construction ends, but type and sequenceNumber are already
            // assigned, so the receiver sees them.
            BasePacket.TYPE_AUDIO_OPUS -> packetReceiver.onAudioPacket(this, AudioPacketV1(bb))
            BasePacket.TYPE_META -> packetReceiver.onMetaPacket(this, MetaPacketV1(bb))
            else -> {
                packetReceiver.onUnknownPacket(this)
            }
        }
    }
}
