/*
 * A payload with several metadata entries, delivered through onMetaListPacket.
 */
package fm.touhou.touhoufm.utils

interface MetaListPacket {
    val meta: List<MetaItem>
}
