/*
 * Lists the self-test requests, each pairing a numeric subcommand with a display label. Abort uses
 * 127.
 */
package io.github.veldevel.health

/**
 * A request to start (or abort) a SMART self-test: short, extended,
 * conveyance, or abort-anything-currently-running.
 */
enum class SmartSelfTestMode(val subcommand: Int, val label: String) {
    Short(1, "Short self-test"),
    Extended(2, "Extended self-test"),
    Conveyance(3, "Conveyance self-test"),
    Abort(127, "Abort running self-test"),
}
