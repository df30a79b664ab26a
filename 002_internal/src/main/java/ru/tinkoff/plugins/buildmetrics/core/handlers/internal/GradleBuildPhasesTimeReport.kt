/*
 * Builds a text report of how long the initialization, configuration and execution phases of the
 * latest build took and, within configuration and execution, how much time each type of Gradle
 * build operation used. Operation events arrive through onBuildOperationData and build up in a
 * private BuildOperationFactoryData, which tracks phase start and end times and records each
 * operation's time range, type name and parent. When handle runs, it walks the parent-to-children
 * tree to collect each phase's operation ids, groups them by type into wall clock, serial and
 * count figures, renders the text and writes it to the console, a file or both.
 */
package ru.tinkoff.plugins.buildmetrics.core.handlers.internal

import java.io.File
import kotlin.collections.ArrayDeque
import org.gradle.api.logging.Logging
import org.gradle.execution.RunRootBuildWorkBuildOperationType
import org.gradle.initialization.ConfigureBuildBuildOperationType
import org.gradle.initialization.LoadBuildBuildOperationType
import org.gradle.internal.configurationcache.ConfigurationCacheLoadBuildOperationType
import org.gradle.internal.configurationcache.ConfigurationCacheStoreBuildOperationType
import org.gradle.internal.operations.BuildOperationCategory
import org.gradle.internal.taskgraph.CalculateTreeTaskGraphBuildOperationType
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationData
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationDataListener
import ru.tinkoff.plugins.buildmetrics.api.handlers.BuildHandler
import ru.tinkoff.plugins.buildmetrics.utils.serialTime
import ru.tinkoff.plugins.buildmetrics.utils.wallClockTime
import ru.tinkoff.plugins.buildmetrics.utils.system.SystemTime
import ru.tinkoff.plugins.buildmetrics.utils.system.SystemTimeImpl

/**
 * Displays the build phases timeline of the latest build.
 *
 * Generates text report with the duration of the phases of the latest build.
 *
 * In addition to phases, the report provides information about how long each type of gradle operation took.
 * Last operation name is a link to doc with all possible types of operations.
 *
 * @param consoleOutput enables console output. True by default.
 * @param fileOutput enables file based output. Null (file output disabled) by default.
 * @param minDuration displays only durations with wallClockTime > minDuration ms. 0 by default.
 */
public class GradleBuildPhasesTimeReport(
    private val consoleOutput: Boolean = true,
    private val fileOutput: File? = null,
    private val minDuration: Long = 0L,
    private val systemTime: SystemTime = SystemTimeImpl()
) : BuildHandler, BuildOperationDataListener {

    /**
     * The phase names serve both as keys of the per-phase operation map and as report headings.
     * OTHER_OPERATIONS_TYPES is the type name given to operations whose type cannot be named, and
     * it is always printed last within a phase.
     */
    companion object {
        private const val TAG = "GradleBuildPhasesTimeReport"
        private const val INITIALIZATION_PHASE = "INITIALIZATION"
        private const val CONFIGURATION_PHASE = "CONFIGURATION"
        private const val EXECUTION_PHASE = "EXECUTING"
        private const val OTHER_OPERATIONS_TYPES = "other operations"
        private const val DOCUMENTATION_LINK =
            "https://opensource.example/mobile-infra/build-metrics-plugin/-/blob/master/build-metrics-plugin/GRADLE_BUILD_OPERATION_TYPES.md"
    }

    @Transient
    private var handlerData = BuildOperationFactoryData(
        buildEndTime = { systemTime.currentTimeMillis() }
    )

    /**
     * Replaces all collected state and takes the current time as the build start, so a later
     * RunRootBuildWork event or an earlier operation can still move it.
     */
    fun reinitialize() {
        handlerData = BuildOperationFactoryData(
            buildStartedTime = systemTime.currentTimeMillis(),
            buildEndTime = { systemTime.currentTimeMillis() }
        )
    }

    /**
     * Only forwards each event; all bookkeeping happens in BuildOperationFactoryData.
     */
    override fun onBuildOperationData(data: BuildOperationData) {
        handlerData.onBuildOperationData(data)
    }

    /**
     * The order matters: the snapshot is read and rendered before handlerData.clear(), because
     * HandlerData holds the same collections that clear() empties.
     */
    override fun handle() {
        val data = handlerData.build()
        val parentIdToOperations = mapByOperationType(
            operationsByType = flatChildIdsToParentId(
                data.operationsByParent, data.mainTaskOperationId, data.configurationTasksOperationIds
            ),
            operationsById = data.operationsById
        )

        val logger = Logging.getLogger(GradleBuildPhasesTimeReport::class.java)
        // The report text is built only when at least one output is enabled.
        if (consoleOutput || fileOutput != null) {
            val reportText = report(data, parentIdToOperations)

            if (consoleOutput) {
                logger.lifecycle(reportText)
            }

            // Missing parent directories are created first, and a failed mkdirs stops the handler
            // with an IllegalStateException before the file is written.
            fileOutput?.let { file ->
                file.parentFile?.let { parentFile ->
                    if (!parentFile.exists()) {
                        check(parentFile.mkdirs()) { "Failed to create directory '$parentFile'." }
                    }
                }
                file.writeText(reportText)
            }
        } else {
            logger.warn("[$TAG]: renderer added, but console and file output disabled.")
        }
        // Only the operation collections are emptied; the phase timestamps and the build start
        // time keep their values.
        handlerData.clear()
    }

    /**
     * The initialization line is always printed. The configuration and execution sections appear
     * only if their phase has collected operations.
     */
    private fun report(
        data: BuildOperationFactoryData.HandlerData,
        parentIdToOperations: Map<String, Map<String, Triple<Long, Long, Int>>>
    ) = buildString {
        appendLine(
            """
                    ============================
                    Build phase durations. 
                    Build time - ${data.buildTime}ms.
                    ============================
                """.trimIndent()
        )
        appendLine("+---- $INITIALIZATION_PHASE - ${data.initializationTime}ms")
        fillReport(parentIdToOperations, this, CONFIGURATION_PHASE, data.configurationTime)
        fillReport(parentIdToOperations, this, EXECUTION_PHASE, data.executionTime)
        appendLine(
            "============================\n" +
                "List of gradle build operations type: $DOCUMENTATION_LINK\n" +
                "============================"
        )
    }

    /**
     * Breadth-first walk from the ids in the queue. Each dequeued id is added to the result, and
     * its children are queued. The starting id is therefore part of the result, so a tree 5 -> {6,
     * 7}, 6 -> {8} yields {5, 6, 7, 8}.
     */
    private fun flattenChildIds(
        operationsByParent: Map<Long, Set<Long>>,
        processChildren: ArrayDeque<Long>,
        accumulatedChildren: MutableSet<Long> = mutableSetOf()
    ): MutableSet<Long> {
        while (processChildren.isNotEmpty()) {
            val child = processChildren.removeFirst()
            operationsByParent[child]?.forEach {
                processChildren.addLast(it)
            }
            accumulatedChildren.add(child)
        }
        return accumulatedChildren
    }

    /**
     * The execution phase gets the whole subtree under the RUN_MAIN_TASKS operation. The
     * configuration phase gets the union of the subtrees of every configuration-type operation.
     */
    private fun flatChildIdsToParentId(
        operationsByParent: Map<Long, Set<Long>>,
        mainTaskOperationId: Long?,
        configurationTaskOperationIds: Set<Long>
    ): Map<String, MutableSet<Long>> = mutableMapOf<String, MutableSet<Long>>().apply {
        mainTaskOperationId?.let {
            this[EXECUTION_PHASE] = flattenChildIds(operationsByParent, ArrayDeque(listOf(it)))
        }

        // getOrPut creates the configuration entry only when at least one configuration operation
        // exists, so a build without one gets no configuration section in the report.
        configurationTaskOperationIds.forEach { id ->
            val configPhase = getOrPut(CONFIGURATION_PHASE) { mutableSetOf() }
            if (operationsByParent.containsKey(id)) {
                configPhase += flattenChildIds(operationsByParent, ArrayDeque(listOf(id)))
            } else {
                configPhase += id
            }
        }
    }

    /**
     * For each phase, operations are grouped by type name into (wall clock, serial, count),
     * computed by the wallClockTime and serialTime helpers over their time ranges. Ids with no
     * recorded operation are dropped. Types are sorted by wall clock time, largest first, and
     * toMap keeps that order for printing.
     */
    private fun mapByOperationType(
        operationsByType: Map<String, Set<Long>>,
        operationsById: Map<Long, BuildOperationFactoryData.SimpleBuildOperationData>
    ): Map<String, Map<String, Triple<Long, Long, Int>>> = operationsByType.mapValues { (_, operationIds) ->
        operationIds.mapNotNull { operationsById[it] }
            .groupBy { it.operationTypeName }
            .mapValues { (_, operations) -> operations.map { it.timeRange } }
            .mapValues { (_, operationTimeRanges) ->
                Triple(
                    operationTimeRanges.wallClockTime(),
                    operationTimeRanges.serialTime(),
                    operationTimeRanges.size
                )
            }
            .toList()
            .sortedByDescending { it.second.first }
            .toMap()
    }

    /**
     * The extension receiver is not used; all output goes to reportBuilder. Types whose wall clock
     * time does not exceed minDuration are left out.
     */
    private fun StringBuilder.appendOperationTypeLine(
        reportBuilder: StringBuilder,
        operationType: String,
        spentTime: Long?,
        executionTime: Triple<Long, Long, Int>
    ) = reportBuilder.run {
        val (wcTime, serialTime, count) = executionTime

        if (wcTime > minDuration) {
            // The share of the phase time is truncated to an integer and printed with the sign
            // first. For example, 250ms of wall clock time in a 1000ms phase gives "(%25)".
            // Without a phase time, the share is left out.
            val percentage = spentTime?.let {
                "(%${((wcTime.toDouble() / it) * 100).toInt()})"
            } ?: ""

            appendLine(
                "    |---- $percentage $operationType - ${wcTime}ms (serial ${serialTime}ms, count $count)"
            )
        }
    }

    /**
     * If the phase has no entry, nothing is written, not even the heading. Otherwise the heading
     * is written, then the types in their sorted order, and finally "other operations" regardless
     * of its size.
     */
    private fun fillReport(
        parentIdToOperations: Map<String, Map<String, Triple<Long, Long, Int>>>,
        reportBuilder: StringBuilder,
        phaseName: String,
        spentTime: Long?,
        appendOperationLine: StringBuilder.(
            operationType: String, time: Long?, executionTime: Triple<Long, Long, Int>
        ) -> Unit = { operationType, time, executionTime ->
            appendOperationTypeLine(reportBuilder, operationType, time, executionTime)
        }
    ) {
        val phase = parentIdToOperations[phaseName] ?: return
        reportBuilder.append("+---- $phaseName - ${spentTime?.toString()?.plus("ms") ?: ""}\n")
        phase.forEach { (operationType, executionTime) ->
            if (operationType != OTHER_OPERATIONS_TYPES) {
                reportBuilder.appendOperationLine(operationType, spentTime, executionTime)
            }
        }
        phase[OTHER_OPERATIONS_TYPES]?.also { executionTime ->
            reportBuilder.appendOperationLine(OTHER_OPERATIONS_TYPES, spentTime, executionTime)
        }
    }

    /**
     * Start and end fields begin at Long.MAX_VALUE or Long.MIN_VALUE so that the first minOf or
     * maxOf replaces them. Any that are still sentinels at build() are reported as null.
     */
    private class BuildOperationFactoryData(
        buildStartedTime: Long = Long.MAX_VALUE,
        private val buildEndTime: () -> Long
    ) {
        private var buildStartTime = buildStartedTime // starting build, see details.getBuildStartTime()
        private var configurationStartTime = Long.MAX_VALUE // init, config settings, config root, configure build, etc
        private var configurationEndTime = Long.MIN_VALUE // init, config settings, config root, configure build, etc
        private var executionStartTime = Long.MAX_VALUE // BuildOperationCategory.RUN_MAIN_TASKS
        private var executionEndTime = Long.MIN_VALUE // BuildOperationCategory.RUN_MAIN_TASKS
        private var mainTaskOperationId = Long.MIN_VALUE // BuildOperationCategory.RUN_MAIN_TASKS
        private var configurationTasksOperationIds = mutableSetOf<Long>()

        private val operationsById = mutableMapOf<Long, SimpleBuildOperationData>()
        private val operationsByParent = mutableMapOf<Long, MutableSet<Long>>()

        fun onBuildOperationData(data: BuildOperationData) {
            updateBuildStartTime(data)
            updateConfigurationTime(data)
            updateExecutionTime(data)
            storeOperationInfo(data)
        }

        /**
         * A RunRootBuildWork event sets the start to the build start time it carries. Every other
         * event can only pull the start earlier, to its own start time, even after that value is
         * set.
         */
        private fun updateBuildStartTime(data: BuildOperationData) {
            data.details.let { it as? RunRootBuildWorkBuildOperationType.Details }
                ?.also { buildStartTime = it.buildStartTime }
                ?: run { buildStartTime = minOf(buildStartTime, data.startTime) }
        }

        /**
         * Any of these five operation types widens the configuration window and becomes a root for
         * collecting configuration operations.
         */
        private fun updateConfigurationTime(data: BuildOperationData) {
            when (data.details) {
                is LoadBuildBuildOperationType.Details,
                is ConfigureBuildBuildOperationType.Details,
                is CalculateTreeTaskGraphBuildOperationType.Details,
                is ConfigurationCacheStoreBuildOperationType.Details,
                is ConfigurationCacheLoadBuildOperationType.Details -> {
                    configurationStartTime = minOf(configurationStartTime, data.startTime)
                    configurationEndTime = maxOf(configurationEndTime, data.endTime)
                    configurationTasksOperationIds.add(data.id)
                }
            }
        }

        /**
         * When several RUN_MAIN_TASKS operations arrive, the window covers all of them, but only
         * the id of the last one is kept as the execution root.
         */
        private fun updateExecutionTime(data: BuildOperationData) {
            if (data.metadata == BuildOperationCategory.RUN_MAIN_TASKS) {
                executionStartTime = minOf(executionStartTime, data.startTime)
                executionEndTime = maxOf(executionEndTime, data.endTime)
                mainTaskOperationId = data.id
            }
        }

        /**
         * The type name is the first interface of the details class, cut before "$". For example,
         * an interface named ConfigureBuildBuildOperationType$Details becomes
         * ConfigureBuildBuildOperationType. A class with no interface uses its canonical name.
         * Null details, or a null canonical name for anonymous or local classes, fall back to
         * "other operations".
         */
        private fun storeOperationInfo(data: BuildOperationData) {
            operationsById[data.id] = SimpleBuildOperationData(
                timeRange = data.startTime to data.endTime,
                operationTypeName = data.details?.javaClass?.run {
                    interfaces.firstOrNull()?.name?.substringBefore("$") ?: canonicalName
                } ?: OTHER_OPERATIONS_TYPES
            )
            operationsByParent.getOrPut(data.parentId) { mutableSetOf() }.add(data.id)
        }

        /**
         * Initialization runs from the build start to configuration start, or to execution start
         * if there was no configuration. For example, with build start 1000, configuration 1300 to
         * 2000 and execution 2100 to 5000, this gives initialization 300, configuration 1100 (up
         * to execution start) and execution 2900.
         */
        fun build(): HandlerData {
            val initialization = (nullIfNotAvailable(configurationStartTime) ?: nullIfNotAvailable(executionStartTime))
                ?.let { it - buildStartTime }
            val configurationTime = nullIfNotAvailable(configurationStartTime)?.run {
                (nullIfNotAvailable(executionStartTime) ?: nullIfNotAvailable(configurationEndTime))?.minus(this)
            }
            return HandlerData(
                buildTime = buildEndTime() - buildStartTime,
                initializationTime = initialization,
                configurationTime = configurationTime,
                executionTime = nullIfNotAvailable(executionStartTime)?.run {
                    nullIfNotAvailable(executionEndTime)?.minus(this)
                },
                mainTaskOperationId = nullIfNotAvailable(mainTaskOperationId),
                configurationTasksOperationIds = configurationTasksOperationIds,
                operationsById = operationsById,
                operationsByParent = operationsByParent
            )
        }

        /**
         * The timestamp fields and mainTaskOperationId are not reset here.
         */
        fun clear() {
            configurationTasksOperationIds.clear()
            operationsById.clear()
            operationsByParent.clear()
        }

        /**
         * Both sentinels count as "not seen". Only values strictly between them are returned.
         */
        private fun nullIfNotAvailable(value: Long): Long? =
            value.takeIf { it > Long.MIN_VALUE && it < Long.MAX_VALUE }

        class SimpleBuildOperationData(
            val timeRange: Pair<Long, Long>,
            val operationTypeName: String
        )

        /**
         * The collection fields are passed in without copying, so they change together with this
         * factory's maps.
         */
        class HandlerData(
            var buildTime: Long,
            var initializationTime: Long?,
            var configurationTime: Long?,
            var executionTime: Long?,
            var mainTaskOperationId: Long?,
            var configurationTasksOperationIds: Set<Long>,
            val operationsById: Map<Long, SimpleBuildOperationData>,
            val operationsByParent: Map<Long, Set<Long>>
        )

    }

}
