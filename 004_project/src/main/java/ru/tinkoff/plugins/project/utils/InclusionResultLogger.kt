/*
 * Builds one lifecycle-level log line, prefixed with the caller's tag, that summarizes an
 * InclusionResult.
 */
package ru.tinkoff.plugins.project.utils

import org.gradle.api.logging.Logger
import ru.tinkoff.plugins.project.data.InclusionResult

internal class InclusionResultLogger(
    private val logger: Logger,
    private val projectName: String,
) {

    internal fun logResults(tag: String, inclusionResult: InclusionResult) {
        // A full inclusion names the project. A partial one lists the root paths instead, e.g.
        // "Included '3' out of '10' subprojects for paths :a, :b in 42 ms."
        val message = if (inclusionResult.includedAllSubprojects) {
            "Included all '${inclusionResult.totalSubprojectsCount}' " +
                    "subprojects for '$projectName' " +
                    "in ${inclusionResult.measuredTimeMillis} ms."
        } else {
            "Included '${inclusionResult.includedSubprojectsCount}' out of '${inclusionResult.totalSubprojectsCount}' " +
                    "subprojects for paths ${inclusionResult.rootPaths.joinToString(", ")}" +
                    " in ${inclusionResult.measuredTimeMillis} ms."
        }

        logger.lifecycle("[$tag]: $message")
    }
}
