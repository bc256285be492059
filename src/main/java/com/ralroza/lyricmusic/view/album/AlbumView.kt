package com.ralroza.lyricmusic.view.album

import com.ralroza.lyricmusic.common.DevModel

class AlbumView {
    companion object {
        /**
         * These are set once, on first access, from DevModel.getDevHxType(); later changes to it are
         * not picked up.
         */
        var IMG_TRANSLATION_X = if (DevModel.getDevHxType().isA1Config()) 70f else 100f
        var DISC_TRANSLATION_X = if (DevModel.getDevHxType().isA1Config()) -110f else -130f
        var MARGIN_BOTTOM = if (DevModel.getDevHxType().isA8Config()) 200 else 101
        var BG_RADIUS = 20
        var BG_SAMPLING = 6
        const val OPEN_ALBUM_INTERVAL = 700L
        const val LEFT_VIEW_INTERVAL2 = 1000L
        const val LEFT_VIEW_INTERVAL = 1000L
        const val RIGHT_VIEW_INTERVAL = 1000L
    }
}
