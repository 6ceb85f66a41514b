/*
 * A metadata entry keyed by a text field name, with constants for the recognised names.
 */
package fm.touhou.touhoufm.utils

interface MetaItem {
    val field: String
    val contents: String

    companion object {
        const val FIELD_ALBUM_ARTIST = "circle"
        const val FIELD_SONG_TITLE = "song"
        const val FIELD_SONG_ARTIST = "artist"
        const val FIELD_ALBUM_TITLE = "album"
    }
}
