package ru.tinkoff.plugins.project.data

import java.io.File

/**
 * Matches project(":x") and project(path: ":x") in Groovy, project(path = ":x") in Kotlin DSL,
 * with either quote.
 */
private val projectDependencyRegex = Regex("""project\(\s*(?:path\s*[:=]\s*)?["']([^"']+)["']""")

internal class ProjectDetails(
    val path: String,
    val dir: File,
    val buildGradleFile: File
) {

    /**
     * The candidates whose path this project's build file names as a project dependency.
     */
    fun filterDependentProjects(candidates: List<ProjectDetails>): List<ProjectDetails> {
        // Reads the build file on every call, and a dependency named twice collapses in the set. A
        // candidate's path must match exactly, leading colon included.
        val dependencyPaths = projectDependencyRegex.findAll(buildGradleFile.readText())
            .map { it.groupValues[1] }
            .toSet()
        return candidates.filter { it.path in dependencyPaths }
    }
}
