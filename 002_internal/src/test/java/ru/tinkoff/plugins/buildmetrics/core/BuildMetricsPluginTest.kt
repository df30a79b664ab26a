/*
 * Runs whole builds through the example helpers and checks what the plugin logged or wrote.
 * metrics() wraps Gradle's logging output listener so each log message is copied while still
 * reaching the console. It then runs the build with the given arguments and restores the listener.
 * It returns the plugin's lines as a map from name with labels to value, both as strings. The
 * tests cover the phases report file, network metrics from a loopback HTTP repository, remote
 * cache bytes from operations run by hand, and the apk size metric.
 */
package ru.tinkoff.plugins.buildmetrics.core

import com.sun.net.httpserver.HttpServer
import examples.buildProject
import examples.runBuild
import examples.runOperation
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.Project
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.caching.internal.operations.BuildCacheRemoteLoadBuildOperationType
import org.gradle.caching.internal.operations.BuildCacheRemoteStoreBuildOperationType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

/**
 * The plugin as the example starts it: applied by its id, fed by Gradle's build operation
 * executor, ended through the buildFinished callbacks.
 */
class BuildMetricsPluginTest {

    @TempDir
    lateinit var dir: File

    /**
     * Runs the build and returns the plugin's metric lines, "name{labels}" to value.
     */
    private fun metrics(args: List<String>, project: Project = buildProject()): Map<String, String> {
        // Collects every LogEvent message, and each event is still forwarded to the original
        // listener.
        val messages = mutableListOf<String>()
        val loggerContext = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val console = loggerContext.outputEventListener
        loggerContext.setOutputEventListener { event ->
            (event as? LogEvent)?.let { messages += it.message }
            console.onOutput(event)
        }
        try {
            // The test requires runBuild to return null for this build.
            assertNull(runBuild(project, args))
        } finally {
            // Restored in finally so that later tests stop copying into this list even when the
            // build throws.
            loggerContext.setOutputEventListener(console)
        }
        // Splits at the last space because label lists contain ", ". For example, "gradle_x{} 300"
        // gives "gradle_x{}" to "300".
        return messages
            .filter { it.startsWith("[BuildMetricsPlugin]: ") }
            .associate { it.removePrefix("[BuildMetricsPlugin]: ").substringBeforeLast(' ') to it.substringAfterLast(' ') }
    }

    @Test
    fun `phases report on every phase, written to the file`() {
        // The reports folder does not exist yet, so the report must be written even when its
        // parent folder is missing.
        val report = File(dir, "reports/phases.txt")

        metrics(listOf("report=$report"))

        val lines = report.readLines()
        // Each phase needs a line that starts with its header and ends with a duration in "ms".
        listOf("+---- INITIALIZATION - ", "+---- CONFIGURATION - ", "+---- EXECUTING - ").forEach { phase ->
            assertTrue(lines.any { it.startsWith(phase) && it.endsWith("ms") }, phase)
        }
    }

    @Test
    fun `network metrics of a real resolution against a loopback repository`() {
        val files = mapOf(
            "/com/example/lib/1.0/lib-1.0.pom" to
                "<project><groupId>com.example</groupId><artifactId>lib</artifactId><version>1.0</version></project>",
            "/com/example/lib/1.0/lib-1.0.jar" to "jar bytes"
        )
        // Port 0 lets the system pick a free port, which is read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]?.toByteArray()
            // Any unknown path gets a 404, and the length -1 means no response body is sent.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        val metrics = try {
            metrics(listOf("repo=http://127.0.0.1:${server.address.port}", "dependency=com.example:lib:1.0"))
        } finally {
            server.stop(0)
        }

        // The bodies are ASCII, so character counts equal byte counts. The expected total is the
        // pom plus the jar.
        val bytes = files.values.sumOf { it.length }.toString()
        assertEquals(bytes, metrics["gradle_external_res_download_bytes{}"])
        // Two files, the pom and the jar, are downloaded successfully.
        assertEquals("2", metrics["gradle_external_res_download_files_count{}"])
        assertEquals(bytes, metrics["gradle_external_res_download_bytes_by_host{gradle_external_res_host_name=\"127.0.0.1\"}"])
        assertEquals("2", metrics["gradle_external_res_success_requests_by_host{gradle_external_res_host_name=\"127.0.0.1\"}"])
    }

    @Test
    fun `remote build cache loads and stores`() {
        val project = buildProject()
        // The load operation reports a hit with a 300-byte archive through its result. The store
        // operation carries its 40 bytes in its details.
        project.runOperation("Load from cache", object : BuildCacheRemoteLoadBuildOperationType.Details {
            override fun getCacheKey() = "a"
        }) { context ->
            context.setResult(object : BuildCacheRemoteLoadBuildOperationType.Result {
                override fun isHit() = true
                override fun getArchiveSize() = 300L
            })
        }
        project.runOperation("Store to cache", object : BuildCacheRemoteStoreBuildOperationType.Details {
            override fun getCacheKey() = "b"
            override fun getArchiveSize() = 40L
        })

        val metrics = metrics(emptyList(), project)

        assertEquals("300", metrics["gradle_remote_build_cache_download_bytes{}"])
        assertEquals("40", metrics["gradle_remote_build_cache_upload_bytes{}"])
    }

    @Test
    fun `an android metric reaches the log`() {
        val apk = File(dir, "app.apk")
        // use() closes the stream, so the apk is a complete archive with one empty entry.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("res/raw/a.txt")) }

        val metrics = metrics(listOf("apk=$apk"))

        // Labels appear in file_name, size_type order inside the key.
        assertEquals(
            apk.length().toString(),
            metrics["application_package_size_bytes{file_name=\"app.apk\", size_type=\"raw\"}"]
        )
    }
}
