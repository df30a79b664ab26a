/*
 * Works out which Gradle project paths to include from a comma-separated list in the setting named
 * by ROOTS_PARAM. resolveModulePaths builds a file tree over the settings root directory, takes
 * the raw value from a Gradle property or from local.properties, and turns it into colon-prefixed
 * paths. A blank or missing value gives an empty list.
 */
package ru.tinkoff.plugins.project.utils

import java.util.Properties
import org.gradle.api.file.ConfigurableFileTree
import org.gradle.api.initialization.Settings
import org.gradle.api.model.ObjectFactory

private const val ROOTS_PARAM = "ru.tinkoff.include-subprojects.roots"

internal class GradleModulePathResolver(
    private val target: Settings,
    private val objectFactory: ObjectFactory,
) {

    fun resolveModulePaths(): List<String> {
        val rootDirTree = objectFactory.fileTree().from(target.rootDir)

        val rootsPropertyValue = obtainRootsPropertyValue(target, rootDirTree)

        return gradleProjectsPaths(rootsPropertyValue)
    }

    private fun obtainRootsPropertyValue(target: Settings, rootDirTree: ConfigurableFileTree): String {
        val gradleProp = target.providers.gradleProperty(ROOTS_PARAM).orNull

        // local.properties is only read when the Gradle property is absent
        val localPropertiesProp by lazy(LazyThreadSafetyMode.NONE) {
            val properties = localProperties(rootDirTree)
            properties.getProperty(ROOTS_PARAM, "")
        }

        // Only a missing Gradle property (null) triggers the local.properties lookup, so a Gradle
        // property set to blank still wins. A missing key in local.properties defaults to an empty
        // string.
        return (gradleProp ?: localPropertiesProp).trim()
    }

    private fun gradleProjectsPaths(value: String): List<String> = if (value.isEmpty()) emptyList()
    else value.split(',').mapNotNull { path ->
        val normalized = path.trim()
        // Example: " a, :b ,,c" becomes [":a", ":b", ":c"], and empty segments from stray commas
        // are dropped.
        when {
            normalized.isEmpty() -> null
            normalized.startsWith(':') -> normalized
            else -> ":$normalized"
        }
    }

    private fun localProperties(rootDirTree: ConfigurableFileTree): Properties {
        val props = Properties()
        val localPropertiesFile = rootDirTree
            .apply { include("local.properties") }
            .files
            .firstOrNull()

        // If no file matches, props stays empty. ISO-8859-1 is the encoding Properties.load
        // expects.
        localPropertiesFile?.let { file ->
            file.bufferedReader(Charsets.ISO_8859_1).use {
                props.load(it)
            }
        }

        return props
    }
}
