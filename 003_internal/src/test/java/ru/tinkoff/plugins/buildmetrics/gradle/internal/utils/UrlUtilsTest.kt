/*
 * Checks that hostNameFromUrl drops the port, and that a file: location gives an empty host.
 */
package ru.tinkoff.plugins.buildmetrics.gradle.internal.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UrlUtilsTest {

    @Test
    fun `host of a resource url, empty for a location without host`() {
        assertEquals("repo.example.org", hostNameFromUrl("https://repo.example.org:8443/a/b.pom"))
        assertEquals("", hostNameFromUrl("file:/home/user/.m2/repository/a/b.pom"))
    }
}
