/*
 * Applying the plugin creates the buildMetrics extension and registers a Gradle build-operation
 * listener. Each finished operation becomes a BuildOperationData. Under one lock, that data goes
 * first to the network metrics factory, then to every handler that implements
 * BuildOperationDataListener. When the build finishes, the listener is removed first. The network
 * factory and three Android factories, built from the extension's settings at that moment, then
 * create metrics that are logged one per lifecycle line. Last, every handler's handle() runs.
 */
package ru.tinkoff.plugins.buildmetrics.core

import java.io.File
import javax.inject.Inject
import org.gradle.api.DomainObjectSet
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.api.logging.Logging
import org.gradle.api.model.ObjectFactory
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationListener
import org.gradle.internal.operations.BuildOperationListenerManager
import org.gradle.internal.operations.OperationFinishEvent
import org.gradle.internal.operations.OperationIdentifier
import org.gradle.internal.operations.OperationProgressEvent
import org.gradle.internal.operations.OperationStartEvent
import ru.tinkoff.plugins.buildmetrics.android.metrics.AndroidAabMetricsFactory
import ru.tinkoff.plugins.buildmetrics.android.metrics.AndroidApkMetricsFactory
import ru.tinkoff.plugins.buildmetrics.android.metrics.AndroidDexMetricsFactory
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationData
import ru.tinkoff.plugins.buildmetrics.api.builds.internal.BuildOperationDataListener
import ru.tinkoff.plugins.buildmetrics.api.handlers.BuildHandler
import ru.tinkoff.plugins.buildmetrics.core.handlers.internal.GradleBuildPhasesTimeReport
import ru.tinkoff.plugins.buildmetrics.gradle.metrics.internal.BuildNetworkMetricsFactory

/**
 * Every metric line starts with "[BuildMetricsPlugin]: ". BuildMetricsPluginTest finds the
 * plugin's output by this prefix.
 */
private const val TAG = "BuildMetricsPlugin"

/**
 * The `buildMetrics` extension: handlers that run at the end of the build, and the apk and aab
 * files or folders to measure.
 */
public abstract class BuildMetricsExtension @Inject constructor(objectFactory: ObjectFactory) {
    /**
     * A DomainObjectSet lets the all {} call below reach handlers registered after apply() as well
     * as the ones already present.
     */
    public val handlers: DomainObjectSet<BuildHandler> = objectFactory.domainObjectSet(BuildHandler::class.java)
    /**
     * These lists and the flag are read only when the build finishes, so values set at any point
     * during configuration are used.
     */
    public val apkLocations: MutableList<File> = mutableListOf()
    public val aabLocations: MutableList<File> = mutableListOf()
    public var addExtendedMetrics: Boolean = false
}

/**
 * Root project plugin: feeds every finished build operation to the network metrics and to the
 * handlers that listen for them, then logs all metrics and runs the handlers when the build ends.
 */
public class BuildMetricsPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("buildMetrics", BuildMetricsExtension::class.java)
        val networkMetricsFactory = BuildNetworkMetricsFactory()
        // Called before the listener is registered. Per the Factory contract, it drops anything
        // gathered earlier.
        networkMetricsFactory.reinitialize()
        // all {} runs now for handlers already added and later for each new one, so every
        // GradleBuildPhasesTimeReport is reinitialized when it is registered.
        extension.handlers.all { handler -> (handler as? GradleBuildPhasesTimeReport)?.reinitialize() }

        val listener = object : BuildOperationListener {
            // Only finished events carry times and results, so start and progress events are
            // ignored.
            override fun started(buildOperation: BuildOperationDescriptor, startEvent: OperationStartEvent) = Unit

            override fun progress(operationIdentifier: OperationIdentifier, progressEvent: OperationProgressEvent) = Unit

            override fun finished(buildOperation: BuildOperationDescriptor, finishEvent: OperationFinishEvent) {
                // The descriptor must have an id or !! throws. A top-level operation has no parent
                // and gets parentId 0.
                val data = BuildOperationData(
                    id = buildOperation.id!!.id,
                    parentId = buildOperation.parentId?.id ?: 0L,
                    startTime = finishEvent.startTime,
                    endTime = finishEvent.endTime,
                    details = buildOperation.details,
                    result = finishEvent.result,
                    failure = finishEvent.failure,
                    metadata = buildOperation.metadata
                )
                // Operations finish on several threads at once.
                synchronized(this) {
                    // The network factory always sees an operation before any handler does.
                    networkMetricsFactory.onBuildOperationData(data)
                    // The handlers are filtered on each event, so a handler added during the build
                    // receives the operations that finish after it is added.
                    extension.handlers.filterIsInstance<BuildOperationDataListener>()
                        .forEach { it.onBuildOperationData(data) }
                }
            }
        }
        // BuildOperationListenerManager is taken from Gradle's internal services, which requires
        // the cast to GradleInternal.
        val listenerManager = (project.gradle as GradleInternal).services.get(BuildOperationListenerManager::class.java)
        listenerManager.addListener(listener)

        project.gradle.buildFinished {
            // Removed before any metrics are created, so no further operation reaches the factory
            // or the handlers.
            listenerManager.removeListener(listener)
            val logger = Logging.getLogger(BuildMetricsPlugin::class.java)
            // The factories are built only here, from the extension's current lists, and
            // apkLocations feeds both the apk and the dex factory. Log lines come out in this
            // factory order. An exception from any create() leaves this callback before the
            // handlers run.
            listOf(
                networkMetricsFactory,
                AndroidApkMetricsFactory(extension.apkLocations),
                AndroidDexMetricsFactory(
                    extension.apkLocations,
                    apkAnalyzerPath = null,
                    addExtendedMetrics = extension.addExtendedMetrics
                ),
                AndroidAabMetricsFactory(extension.aabLocations, bundleToolPath = null)
            ).flatMap { it.create() }.forEach { metric ->
                val labels = metric.labels.joinToString(", ", "{", "}") { "${it.key}=\"${it.value}\"" }
                // Gives lines like [BuildMetricsPlugin]:
                // application_package_size_bytes{file_name="app.apk", size_type="raw"} 1234. A
                // metric without labels prints "{}".
                logger.lifecycle("[$TAG]: ${metric.name}$labels ${metric.value}")
            }
            // Handlers run after every metric has been logged.
            extension.handlers.forEach { it.handle() }
        }
    }
}
