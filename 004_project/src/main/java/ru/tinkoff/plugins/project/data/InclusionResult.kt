/*
 * Counts, chosen root paths and elapsed milliseconds of one inclusion pass.
 */
package ru.tinkoff.plugins.project.data

internal class InclusionResult(
    val totalSubprojectsCount: Int,
    val includedSubprojectsCount: Int,
    val includedAllSubprojects: Boolean,
    val rootPaths: List<String>,
    val measuredTimeMillis: Long
)
