/*
 * Includes every directory under the settings root that holds a build.gradle file as a subproject
 * of this Gradle build, and sets its projectDir to that directory. Directories of nested builds
 * (those with their own settings.gradle), build and src folders, and hidden folders are skipped.
 * When the resolver returns root paths, only those subprojects and whatever
 * filterDependentProjects reaches from them are included, breadth first; otherwise all found ones
 * are. Counts and elapsed time go into an InclusionResult, which InclusionResultLogger reports.
 */
package ru.tinkoff.plugins.project

import java.io.File
import javax.inject.Inject
import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.api.logging.Logging
import org.gradle.api.model.ObjectFactory
import ru.tinkoff.plugins.project.data.InclusionResult
import ru.tinkoff.plugins.project.data.ProjectDetails
import ru.tinkoff.plugins.project.utils.GradleModulePathResolver
import ru.tinkoff.plugins.project.utils.InclusionResultLogger

private const val TAG = "IncludeSubprojectsPlugin"

public abstract class IncludeSubprojectsPlugin : Plugin<Settings> {
    /**
     * Ant-style patterns used by both scans, so nothing inside a build, src or dot-named directory
     * is searched.
     */
    private val globalExcludes = listOf("**/build/**", "**/src/**", "**/.*/**")
    private val logger = Logging.getLogger(IncludeSubprojectsPlugin::class.java)

    @get:Inject
    public abstract val objectFactory: ObjectFactory

    override fun apply(target: Settings) {
        val inclusionResult = measureInclusion(target)
        val resultLogger = InclusionResultLogger(logger, target.rootProject.name)
        resultLogger.logResults(TAG, inclusionResult)
    }

    private fun measureInclusion(target: Settings): InclusionResult {
        val rootPaths =
            GradleModulePathResolver(target, objectFactory).resolveModulePaths()
        val rootDir = target.rootDir
        val subprojectsByPath = subprojectsByPath(rootDir)

        val includedAllSubprojects: Boolean
        val includedSubprojectsCount: Int
        val start = System.currentTimeMillis()

        // An empty list of root paths means every discovered subproject is included.
        if (rootPaths.isEmpty()) {
            includedAllSubprojects = true
            includedSubprojectsCount = includeSubprojects(target, subprojectsByPath)
        } else {
            includedAllSubprojects = false
            includedSubprojectsCount =
                includeSubprojectsForRootPaths(target, subprojectsByPath, rootPaths)
        }

        // Only the include step is timed, because scanning the file tree happens before start is
        // taken.
        val measuredTimeMillis = System.currentTimeMillis() - start

        return InclusionResult(
            totalSubprojectsCount = subprojectsByPath.size,
            includedSubprojectsCount = includedSubprojectsCount,
            includedAllSubprojects = includedAllSubprojects,
            rootPaths = rootPaths,
            measuredTimeMillis = measuredTimeMillis
        )
    }

    private fun includeSubprojects(
        target: Settings,
        subprojectsByPath: Map<String, ProjectDetails>
    ): Int {
        subprojectsByPath.forEach { (path, details) ->
            target.include(path)
            // Setting projectDir matters because a path such as :core may live at feature/core,
            // which Gradle would not derive from the path alone.
            target.project(path).projectDir = details.dir
        }
        return subprojectsByPath.size
    }

    private fun includeSubprojectsForRootPaths(
        target: Settings,
        subprojectsByPath: Map<String, ProjectDetails>,
        rootPaths: List<String>
    ): Int {
        var includedSubprojectsCount = 0
        // Subprojects stay here until they are queued; each one is removed when queued, so none is
        // included twice, even when root paths overlap or dependencies form a cycle.
        val availableSubprojectsByPath = subprojectsByPath.toMutableMap()
        for (rootPath in rootPaths) {
            // Looked up in the full map, so a root already pulled in by an earlier root is found
            // and then skipped by the check below; an unknown path throws IllegalStateException.
            val rootSubproject = checkNotNull(subprojectsByPath[rootPath]) {
                "Root path '$rootPath' not found in subprojects."
            }
            if (availableSubprojectsByPath.containsKey(rootSubproject.path)) {
                // Subproject has not been included yet
                availableSubprojectsByPath.remove(rootSubproject.path)
                val subprojectsToCheck = ArrayDeque<ProjectDetails>()
                subprojectsToCheck.add(rootSubproject)
                do {
                    val currentSubproject = subprojectsToCheck.removeFirst()
                    target.include(currentSubproject.path)
                    target.project(currentSubproject.path).projectDir = currentSubproject.dir
                    includedSubprojectsCount++

                    val dependencies =
                        currentSubproject.filterDependentProjects(availableSubprojectsByPath.values.toList())
                    // Candidates come only from subprojects not yet queued, and each is removed as
                    // it is queued, so the walk ends once no new dependency is found.
                    dependencies.forEach { dependencyProject ->
                        subprojectsToCheck.add(dependencyProject)
                        availableSubprojectsByPath.remove(dependencyProject.path)
                    }
                } while (subprojectsToCheck.isNotEmpty())
            }
        }
        return includedSubprojectsCount
    }

    private fun subprojectsByPath(rootDir: File): Map<String, ProjectDetails> {
        val compositeBuildsDirs = compositeBuildsDirs(rootDir)
        val subprojectsBuildGradleFiles = objectFactory.fileTree()
            .from(rootDir)
            .apply {
                // The wildcard matches both Groovy and Kotlin script names; excluding the bare
                // "build.gradle*" drops the root's own build file, so the root never becomes a
                // subproject.
                include("**/build.gradle*")
                exclude(compositeBuildsDirs.mapNotNull { dir ->
                    dir.relativeToOrNull(rootDir)?.path?.plus("/**")
                } + globalExcludes + "build.gradle*")
            }.files
        // A folder name shared by several subprojects gives each its path from rootDir instead,
        // e.g. :feature:core, so that none overwrites another.
        val namesCount = subprojectsBuildGradleFiles.mapNotNull { it.parentFile }.distinct()
            .groupingBy { it.name }.eachCount()
        // For example, app/build.gradle gives :app when no other subproject folder is named app.
        val details = subprojectsBuildGradleFiles.mapNotNull { buildGradleFile ->
            buildGradleFile.parentFile?.let { subprojectDir ->
                ProjectDetails(
                    path = if (namesCount.getValue(subprojectDir.name) == 1) ":${subprojectDir.name}"
                    else ":" + subprojectDir.relativeTo(rootDir).invariantSeparatorsPath.replace('/', ':'),
                    dir = subprojectDir,
                    buildGradleFile = buildGradleFile
                )
            }
        }
        // A directory with both build.gradle and build.gradle.kts yields two entries with one
        // path, and the later one is kept.
        return details.associateBy { it.path }
    }

    private fun compositeBuildsDirs(rootDir: File): List<File> {
        val settingsGradleFiles = objectFactory.fileTree()
            .from(rootDir)
            .apply {
                include("**/settings.gradle*")
                // The root settings file is excluded, otherwise rootDir itself would count as a
                // nested build and every subproject would be excluded.
                exclude(globalExcludes + "settings.gradle*")
            }
            .files
        return settingsGradleFiles.mapNotNull { settingsGradleFile -> settingsGradleFile.parentFile }
    }
}
