/*
 * Converts a regex match's decimal group 1 into that character, e.g. 65 becomes "A".
 */
package com.ralroza.qplay.sdk

import kotlin.text.MatchResult

internal object DecimalEntityDecoder : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val code = m.groupValues[1].toIntOrNull() ?: return m.value
        return try {
            String(Character.toChars(code))
        } catch (_: Throwable) {
            m.value
        }
    }
}
