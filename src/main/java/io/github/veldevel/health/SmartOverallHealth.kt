/*
 * Overall SMART verdict; formatReport prints the constant's name as the status line.
 */
package io.github.veldevel.health

enum class SmartOverallHealth {
    Passed,
    ThresholdExceeded,
    Unknown,
}
