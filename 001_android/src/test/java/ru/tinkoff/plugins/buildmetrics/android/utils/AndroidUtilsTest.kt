/*
 * Tests findFilesWithExtension on a list of locations. A folder yields matching files at any
 * depth, a missing path yields nothing, and a file with another extension named directly throws
 * IllegalStateException.
 */
package ru.tinkoff.plugins.buildmetrics.android.utils

import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AndroidUtilsTest {

    @Test
    fun `directories are searched recursively, a wrong file named directly throws, a missing path gives nothing`(
        @TempDir dir: Path
    ) {
        val root = dir.toFile()
        val nested = File(root, "a/b/app.apk").apply { parentFile.mkdirs(); writeText("") }
        val top = File(root, "top.apk").apply { writeText("") }
        // Inside the folder notes.txt is skipped silently; it only fails when it is listed by
        // itself.
        val other = File(root, "notes.txt").apply { writeText("") }

        assertEquals(setOf(nested, top), listOf(root, File(root, "missing")).findFilesWithExtension("apk").toSet())
        assertEquals("File '$other' is not apk.", assertThrows<IllegalStateException> {
            listOf(other).findFilesWithExtension("apk")
        }.message)
    }
}
