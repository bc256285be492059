package com.ralroza.lyricmusic.manager

// Prefixes each matched character with a backslash.
private object EscapeSpecialCharacters : (MatchResult) -> CharSequence {
    /**
     * Called once per regex match, so a match "(" becomes "\(".
     */
    override fun invoke(match: MatchResult): CharSequence {
        return "\\" + match.value
    }
}
