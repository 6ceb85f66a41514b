/*
 * Decodes one metadata entry from a ByteBuffer: a 4-byte int field id, then an 8-byte length and
 * that many bytes decoded with MetaPacket.codec. Short or malformed input throws
 * InvalidMetaPacket.
 */
package fm.touhou.touhoufm.utils.meta_packet

import fm.touhou.touhoufm.utils.MetaPacket
import java.nio.ByteBuffer

class MetaPacketV1(bb: ByteBuffer) : MetaPacket {
    override val field: Int
    override val contents: String

    init {
        // Twelve bytes is the fixed header: the int field id plus the long length.
        if (bb.limit() - bb.position() < 12)
            throw MetaPacket.InvalidMetaPacket()

        field = bb.int
        val len = bb.long
        if (len < 0 || len > bb.remaining())
            throw MetaPacket.InvalidMetaPacket()
        val cap = len.toInt()
        val append = ByteArray(cap)
        bb.get(append)
        contents = String(append, MetaPacket.codec)
    }
}
