/*
 * Maps each span status to the one-character code that serialize writes and parse reads back
 * through fromCode.
 */
package io.github.veldevel.health

/**
 * Status character of a mapfile span. Unknown characters map to [Untried].
 */
enum class RescueSpanStatus(val code: Char) {
    Untried('?'),
    NonTrimmed('*'),
    BadSector('-'),
    Finished('+');

    companion object {
        fun fromCode(code: Char): RescueSpanStatus =
            entries.firstOrNull { it.code == code } ?: Untried
    }
}
