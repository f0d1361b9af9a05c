/*
 * Three severity levels; formatReport prints each attribute's level in brackets.
 */
package io.github.veldevel.health

enum class SmartAttributeSeverity { Ok, Warning, Critical }
