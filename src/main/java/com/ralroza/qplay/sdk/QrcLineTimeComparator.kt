/*
 * Orders lyric lines by ascending timeMs; equal times compare as zero.
 */
package com.ralroza.qplay.sdk

class QrcLineTimeComparator : Comparator<QPlayService.LyricLine> {
    override fun compare(o1: QPlayService.LyricLine, o2: QPlayService.LyricLine): Int {
        return o1.timeMs.compareTo(o2.timeMs)
    }
}
