/*
 * Lists album display styles, each with a value id, a separate phoneIndex and two ARGB mask
 * colours that default to #26000000. The companion maps either number back to an entry by linear
 * scan and returns null when nothing matches. It also holds twenty album drawable ids.
 */
package com.ralroza.lyricmusic.common

import com.ralroza.lyricmusic.R

enum class AlbumType(val value:Int, val phoneIndex:Int, val masksAColor:String = "#26000000", val masksBColor:String = "#26000000") {

    SMALL_ALBUM(1, 2, "#4D000000", "#99000000"),
    BIG_ALBUM(2, 1,"#4D000000", "#99000000"),
    SMALL_ALBUM_DEVIATE(3, 3,"#4D000000", "#99000000"),
    /**
     * The named argument keeps masksAColor at its default, so both masks are #26000000.
     */
    SQUARE_ALBUM(4, 4, masksBColor = "#26000000"),
    ART_COVER(5, 5),
    LOCAL_ALBUM(10,10,"#26000000", "#99000000"),
    RECORD_ALBUM(8, 8, "#26000000", "#33000000"),
    VINYL_ALBUM(7, 7, "#26000000", "#33000000"),
    REC_ALBUM(6, 6,"#4D000000", "#33000000"),
    ART_DISC(9,9);

    companion object {

        fun getAlbumType(value:Int): AlbumType? {
            for (albumType in AlbumType.values()) {
                if(albumType.value == value) {
                    return albumType
                }
            }
            return null
        }
        /**
         * phoneIndex differs from value only for the first two entries; e.g. phoneIndex 1 gives
         * BIG_ALBUM, whose value is 2.
         */
        fun phoneIndex2Album(phoneIndex:Int): AlbumType? {
            for (albumType in AlbumType.values()) {
                if(albumType.phoneIndex == phoneIndex) {
                    return albumType
                }
            }
            return null
        }

        //专辑资源
        val ALBUM_RESOURCE_ID = arrayOf(
            R.drawable.album1,
            R.drawable.album2,
            R.drawable.album3,
            R.drawable.album4,
            R.drawable.album5,
            R.drawable.album6,
            R.drawable.album7,
            R.drawable.album8,
            R.drawable.album9,
            R.drawable.album10,
            R.drawable.album11,
            R.drawable.album12,
            R.drawable.album13,
            R.drawable.album14,
            R.drawable.album15,
            R.drawable.album16,
            R.drawable.album17,
            R.drawable.album18,
            R.drawable.album19,
            R.drawable.album20
        )
    }
}
