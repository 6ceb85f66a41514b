/*
 * Decodes a list of field and contents string pairs from a ByteBuffer. The buffer holds a 4-byte
 * count, then for each pair two byte runs, each preceded by an 8-byte length, decoded with
 * MetaPacket.codec. The constructor reads in order and advances the buffer, with readBytes
 * checking each length against the remaining bytes. Short or malformed input throws
 * InvalidMetaPacket.
 */
package fm.touhou.touhoufm.utils.meta_list_packet

import fm.touhou.touhoufm.utils.MetaItem
import fm.touhou.touhoufm.utils.MetaListPacket
import fm.touhou.touhoufm.utils.MetaPacket
import fm.touhou.touhoufm.utils.meta_item.MetaItemV2
import java.nio.ByteBuffer

class MetaPacketV2(bb: ByteBuffer) : MetaListPacket {
    override val meta: List<MetaItem>

    init {
        if (bb.limit() - bb.position() < 12)
            throw MetaPacket.InvalidMetaPacket()

        val limit = bb.int
        // Each pair needs at least 16 bytes for its two length prefixes, so a count that cannot
        // fit is rejected before looping; toLong keeps the multiplication from overflowing Int.
        if (limit.toLong() * 16 > bb.remaining())
            throw MetaPacket.InvalidMetaPacket()
        meta = mutableListOf<MetaItemV2>().run {
            repeat(limit) {
                val f = readBytes(bb)
                val c = readBytes(bb)
                val field = String(f, MetaPacket.codec)
                val contents = String(c, MetaPacket.codec)
                add(MetaItemV2(field = field, contents = contents))
            }
            toList()
        }
    }

    private fun readBytes(bb: ByteBuffer): ByteArray {
        val len = bb.long
        // A negative length or one past the remaining bytes is rejected before allocating the
        // array.
        if (len < 0 || len > bb.remaining())
            throw MetaPacket.InvalidMetaPacket()
        return ByteArray(len.toInt()).also { bb.get(it) }
    }
}
