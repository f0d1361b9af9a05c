/*
 * Defines three severity levels for check results, declared from Ok to Error.
 */
package io.github.veldevel.check

enum class CheckSeverity { Ok, Warning, Error }
