/*
 * Fields of a decoded audio payload, plus the exception for malformed ones.
 */
package fm.touhou.touhoufm.utils

import java.io.IOException

interface AudioPacket {
    val timestamp: Long
    val position: Int
    val length: Int
    val audio: ByteArray

    class InvalidAudioPacket : IOException()
}
