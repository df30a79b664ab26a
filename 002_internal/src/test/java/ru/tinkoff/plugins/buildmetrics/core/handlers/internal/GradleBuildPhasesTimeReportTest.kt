/*
 * Feeds three finished operations to a GradleBuildPhasesTimeReport that writes only to a file,
 * then checks the three lines of its EXECUTING block. One RUN_MAIN_TASKS operation spans 1000 to
 * 2000 ms, with two children: a 100 ms external resource read and a 10 ms remote cache load.
 */
package ru.tinkoff.plugins.buildmetrics.core.handlers.internal

import java.io.File
import org.gradle.caching.internal.operations.BuildCacheRemoteLoadBuildOperationType
import org.gradle.internal.operations.BuildOperationCategory
import org.gradle.internal.resource.ExternalResourceReadBuildOperationType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationData

class GradleBuildPhasesTimeReportTest {

    @Test
    fun `types at or below minDuration are left out, other operations come last`(@TempDir dir: File) {
        val file = File(dir, "phases.txt")
        // With minDuration 50, the 10 ms cache load is left out and the 100 ms read stays.
        val report = GradleBuildPhasesTimeReport(consoleOutput = false, fileOutput = file, minDuration = 50)
        // The metadata category marks operation 1 as the executing phase, and operations 2 and 3
        // point to it through parentId 1.
        listOf(
            BuildOperationData(1, 0, 1000, 2000, null, null, null, BuildOperationCategory.RUN_MAIN_TASKS),
            BuildOperationData(2, 1, 1000, 1100, object : ExternalResourceReadBuildOperationType.Details {
                override fun getLocation() = "https://repo.example.org/a.pom"
            }, null, null, null),
            BuildOperationData(3, 1, 1100, 1110, object : BuildCacheRemoteLoadBuildOperationType.Details {
                override fun getCacheKey() = "key"
            }, null, null, null)
        ).forEach(report::onBuildOperationData)

        report.handle()

        // Percentages are taken against the 1000 ms phase: 100 ms gives %10 and 1000 ms gives
        // %100.
        assertEquals(
            listOf(
                "+---- EXECUTING - 1000ms",
                "    |---- (%10) org.gradle.internal.resource.ExternalResourceReadBuildOperationType - 100ms (serial 100ms, count 1)",
                "    |---- (%100) other operations - 1000ms (serial 1000ms, count 1)"
            ),
            file.readLines().dropWhile { !it.startsWith("+---- EXECUTING") }.take(3)
        )
    }
}
