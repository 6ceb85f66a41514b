/*
 * Same header layout as version 1.0, except that metadata goes to onMetaListPacket as a list
 * payload. Audio uses the version 1.0 parser.
 */
package fm.touhou.touhoufm.utils.base_packet

import fm.touhou.touhoufm.utils.BasePacket
import fm.touhou.touhoufm.utils.PacketReceiver
import fm.touhou.touhoufm.utils.audio_packet.AudioPacketV1
import fm.touhou.touhoufm.utils.meta_list_packet.MetaPacketV2

import java.nio.ByteBuffer

class BasePacketV2(override val system: Int, bb: ByteBuffer, packetReceiver: PacketReceiver) : BasePacket {
    override val version: Int
    override val type: Int
    override val sequenceNumber: Int

    init {
        if (bb.limit() - bb.position() < 3) {
            throw BasePacket.InvalidBasePacket()
        }
        // Set before dispatch so that receivers see version 0x01.
        version = BasePacket.VERSION_1_1
        // The byte is sign-extended, so type values 0x80 and above become negative and reach
        // onUnknownPacket.
        type = bb.get().toInt()
        sequenceNumber = bb.short.toInt()
        when (type) {
            BasePacket.TYPE_AUDIO_OPUS -> packetReceiver.onAudioPacket(this, AudioPacketV1(bb))
            BasePacket.TYPE_META -> packetReceiver.onMetaListPacket(this, MetaPacketV2(bb))
            else -> {
                packetReceiver.onUnknownPacket(this)
            }
        }
    }
}
