/*
 * Possible verdicts that the tester puts into each FakeCapacityReport.
 */
package io.github.veldevel.check

enum class FakeCapacityVerdict {
    Genuine,
    CounterfeitWraparound,
    CorruptedOrUnwritable,
}
