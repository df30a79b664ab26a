/*
 * Applies the include-subprojects settings plugin to a generated folder tree and checks which
 * project paths are included. includedPaths() writes the tree, builds settings with an optional
 * roots value and returns the sorted paths of all projects under the root. The tests cover no
 * roots, roots with everything they depend on through a chain and a cycle, folders that share a
 * name, roots read from local.properties, and an unknown root.
 */
package ru.tinkoff.plugins.project

import examples.descendants
import examples.settingsFor
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class IncludeSubprojectsPluginTest {

    @TempDir
    lateinit var rootDir: File

    /**
     * app -> lib -> core <-> util, and extra alone; build/, src/, hidden and nested-build folders
     * hold build files that are no subprojects.
     */
    private fun includedPaths(roots: String?): List<String> {
        // The build files use all four dependency spellings the ProjectDetails regex accepts:
        // project(":lib"), project(':core'), path: and path =. The core/util cycle must not loop
        // forever.
        mapOf(
            "settings.gradle" to "",
            "app/build.gradle.kts" to """dependencies { implementation(project(":lib")) }""",
            "lib/build.gradle" to "dependencies { implementation project(':core') }",
            "core/build.gradle" to "dependencies { implementation project(path: ':util') }",
            "util/build.gradle.kts" to """dependencies { implementation(project(path = ":core")) }""",
            "extra/build.gradle" to "",
            "build/generated/build.gradle" to "",
            "src/sample/build.gradle" to "",
            ".hidden/build.gradle" to "",
            "nested/settings.gradle" to "",
            "nested/inner/build.gradle" to ""
        ).forEach { (path, text) -> File(rootDir, path).apply { parentFile.mkdirs() }.writeText(text) }
        // A null roots value means the Gradle property is absent.
        val settings = settingsFor(rootDir, roots)
        settings.pluginManager.apply("ru.tinkoff.include-subprojects")
        return settings.rootProject.descendants().map { it.path }.sorted()
    }

    @Test
    fun `without roots every subproject is included`() {
        // Build files under build/, src/, a hidden folder, or a folder with its own
        // settings.gradle are not included.
        assertEquals(listOf(":app", ":core", ":extra", ":lib", ":util"), includedPaths(roots = null))
    }

    @Test
    fun `roots are included with what they depend on, through the chain and the cycle`() {
        // Items are trimmed, the leading colon is optional and empty items are ignored. lib brings
        // in core, and core brings in util. app stays out because nothing included depends on it.
        assertEquals(listOf(":core", ":extra", ":lib", ":util"), includedPaths(roots = "lib, :extra ,,"))
    }

    @Test
    fun `folders that share a name are both included, by their paths from the root`() {
        // feature/ has no build file of its own, yet it still shows up as ":feature", the parent
        // of ":feature:core".
        File(rootDir, "feature/core").mkdirs()
        File(rootDir, "feature/core/build.gradle").writeText("")

        assertEquals(
            listOf(":app", ":core", ":extra", ":feature", ":feature:core", ":lib", ":util"),
            includedPaths(roots = null)
        )
        // "feature:core" selects the nested project only, not ":core".
        assertEquals(listOf(":feature", ":feature:core"), includedPaths(roots = "feature:core"))
    }

    @Test
    fun `roots come from local properties when the gradle property is absent`() {
        File(rootDir, "local.properties").writeText("ru.tinkoff.include-subprojects.roots=util\n")

        // local.properties supplies roots only when the Gradle property is absent; util pulls in
        // core through the cycle.
        assertEquals(listOf(":core", ":util"), includedPaths(roots = null))
        assertEquals(listOf(":extra"), includedPaths(roots = "extra"))
    }

    @Test
    fun `an unknown root fails`() {
        val failure = assertThrows<Exception> { includedPaths(roots = ":x") }

        // The plugin's message is on the cause of the thrown exception, not on the exception
        // itself.
        assertEquals("Root path ':x' not found in subprojects.", failure.cause?.message)
    }
}
