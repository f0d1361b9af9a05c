/*
 * One progress update: units done out of a total, and the phase the work is in.
 */
package io.github.veldevel.core

data class Progress(
    val current: Long,
    val total: Long,
    val phase: Phase,
) {
    enum class Phase { Writing, Verifying, CopyingSparse, ComparingSparse, Finished }
}
