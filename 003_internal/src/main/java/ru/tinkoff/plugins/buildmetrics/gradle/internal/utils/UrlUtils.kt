package ru.tinkoff.plugins.buildmetrics.gradle.internal.utils

import java.net.URI

/**
 * Host of a resource location: "https://repo.example.org:8443/a/b.pom" gives "repo.example.org".
 * A location with no host, such as a file: URL, gives an empty string.
 */
internal fun hostNameFromUrl(location: String): String = URI(location).host.orEmpty()
