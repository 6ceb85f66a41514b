/*
 * Callbacks that receive each decoded base header together with its parsed payload.
 */
package fm.touhou.touhoufm.utils

interface PacketReceiver {
    fun onMetaPacket(base: BasePacket, packet: MetaPacket)
    fun onMetaListPacket(base: BasePacket, packet: MetaListPacket)
    fun onAudioPacket(base: BasePacket, packet: AudioPacket)
    fun onUnknownPacket(base: BasePacket)
}
