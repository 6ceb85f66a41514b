@file:JvmName("BasePacketKt")

package fm.touhou.touhoufm.utils

import java.net.DatagramPacket

/**
 * Decodes the received bytes from index 0 up to length, calling the receiver synchronously.
 */
fun DatagramPacket.decodeTo(receiver: PacketReceiver) = BasePacket.decode(data, length, receiver)
