/*
 * A single metadata entry with a numeric field code. codec is the UTF-8 charset, and the constants
 * are the field codes, where zero means none.
 */
package fm.touhou.touhoufm.utils

import java.io.IOException
import java.nio.charset.Charset

interface MetaPacket {
    val field: Int
    val contents: String

    class InvalidMetaPacket : IOException()

    companion object {
        val codec: Charset = Charset.forName("UTF-8")
        const val FIELD_NONE = 0x00
        const val FIELD_SONG_TITLE = 0x01
        const val FIELD_SONG_ARTIST = 0x02
        const val FIELD_ALBUM_TITLE = 0x03
        const val FIELD_ALBUM_ARTIST = 0x04
    }
}
