/*
 * Holds what the user must confirm before sectors are written back, builds the prompt text, and
 * checks the typed reply. The prompt shows the code, so callers display promptMessage() and then
 * pass the reply to isConfirmedBy.
 */
package io.github.veldevel.health

/** Confirmation challenge the user must answer before sectors are written back. */
data class BadSectorWriteChallenge(
    val driveModel: String,
    val driveSizeBytes: Long,
    val targetLbas: List<Long>,
    val allowZeroUnreadable: Boolean,
    val confirmationCode: String,
) {
    /**
     * Surrounding whitespace is ignored but case is not, so "abc" does not confirm a code of
     * "ABC".
     */
    fun isConfirmedBy(typedInput: String) = typedInput.trim() == confirmationCode

    fun promptMessage(): String = buildString {
        appendLine("Drive: $driveModel ($driveSizeBytes bytes)")
        appendLine("Target sectors: ${targetLbas.size} (discovered from scan/self-test log)")
        appendLine("Zero unreadable sectors: ${if (allowZeroUnreadable) "YES (DESTRUCTIVE on unreadable sectors)" else "NO (readable retried sectors only)"}")
        appendLine()
        appendLine("WARNING: Writing back a sector asks drive firmware to test and possibly reallocate it. It does NOT make a failing drive safe and cannot recover unreadable data. Confirm you have a backup and steady external power.")
        appendLine()
        // append rather than appendLine leaves no trailing newline after the instruction.
        append("Type $confirmationCode to proceed.")
    }
}
