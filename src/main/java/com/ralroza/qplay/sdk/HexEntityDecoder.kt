/*
 * Converts a regex match's hexadecimal group 1 into that character, e.g. 41 becomes "A".
 */
package com.ralroza.qplay.sdk

import kotlin.text.MatchResult

internal object HexEntityDecoder : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val code = m.groupValues[1].toIntOrNull(16) ?: return m.value
        return try {
            String(Character.toChars(code))
        } catch (_: Throwable) {
            m.value
        }
    }
}
