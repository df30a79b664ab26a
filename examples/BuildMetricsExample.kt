/**
 * Start of the build-metrics plugin: does Gradle's part with Gradle's own classes. It applies the
 * plugin by its id to a ProjectBuilder project, configures the extension, runs a build's
 * operations through Gradle's build operation executor (configuration, then the main tasks, which
 * resolve the dependencies from the repository) and ends the build.
 *
 * Arguments, each key=value: repo=<maven repository url> dependency=<group:name:version>...
 * apk=<file or folder>... aab=<file or folder>... extended=true report=<phases report file>
 */
package examples

import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.BuildResult
import org.gradle.api.Project
import org.gradle.api.internal.GradleInternal
import org.gradle.execution.RunRootBuildWorkBuildOperationType
import org.gradle.initialization.ConfigureBuildBuildOperationType
import org.gradle.initialization.LoadBuildBuildOperationType
import org.gradle.internal.operations.BuildOperationCategory
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationExecutor
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.internal.taskgraph.CalculateTreeTaskGraphBuildOperationType
import org.gradle.testfixtures.ProjectBuilder
import ru.tinkoff.plugins.buildmetrics.core.BuildMetricsExtension
import ru.tinkoff.plugins.buildmetrics.core.handlers.internal.GradleBuildPhasesTimeReport

/**
 * Runs body as a Gradle build operation, so operations started inside body become its children and
 * the nesting below follows a build's.
 */
fun Project.runOperation(
    name: String,
    details: Any?,
    metadata: BuildOperationCategory? = null,
    body: (BuildOperationContext) -> Unit = {}
) = (gradle as GradleInternal).services.get(BuildOperationExecutor::class.java).run(object : RunnableBuildOperation {
    override fun run(context: BuildOperationContext) = body(context)

    override fun description(): BuildOperationDescriptor.Builder =
        BuildOperationDescriptor.displayName(name).details(details).metadata(metadata)
})

fun buildProject(): Project = ProjectBuilder.builder()
    .withProjectDir(Files.createTempDirectory("build").toFile())
    .build()
    .also { it.pluginManager.apply("ru.tinkoff.build-metrics") }

/**
 * Runs the build and ends it as Gradle would, the failure included; returns the failure.
 */
fun runBuild(project: Project, args: List<String>): Throwable? {
    val buildStartTime = System.currentTimeMillis()
    // Keeps every value of a repeated key, in order; an argument without '=' becomes its own key
    // and value, e.g. "x" gives x=[x].
    val options = args.groupBy({ it.substringBefore('=') }, { it.substringAfter('=') })
    val configuration = project.configurations.create("metrics")
    var failure: Throwable? = null
    try {
        // Every other operation runs inside this one, and the start time is taken before any of
        // them.
        project.runOperation("Run build", RunRootBuildWorkBuildOperationType.Details(buildStartTime)) {
            project.runOperation("Load build", object : LoadBuildBuildOperationType.Details {
                override fun getBuildPath() = ":"
                override fun getIncludedBy() = null
            })
            project.runOperation("Configure build", object : ConfigureBuildBuildOperationType.Details {
                override fun getBuildPath() = ":"
            }) {
                // report may appear at most once, since single() throws otherwise; that failure
                // ends the build like any other.
                project.extensions.configure(BuildMetricsExtension::class.java) { extension ->
                    extension.handlers.add(GradleBuildPhasesTimeReport(fileOutput = options["report"]?.let { File(it.single()) }))
                    options["apk"].orEmpty().forEach { extension.apkLocations += File(it) }
                    options["aab"].orEmpty().forEach { extension.aabLocations += File(it) }
                    // Only a single extended=true turns this on, so repeating it gives false.
                    extension.addExtendedMetrics = options["extended"] == listOf("true")
                }
                // repo may appear at most once, and plain http repository urls are allowed.
                options["repo"]?.let { repo ->
                    project.repositories.maven { it.url = URI(repo.single()); it.isAllowInsecureProtocol = true }
                }
                options["dependency"].orEmpty().forEach { project.dependencies.add(configuration.name, it) }
            }
            project.runOperation("Calculate task graph", object : CalculateTreeTaskGraphBuildOperationType.Details {})
            project.runOperation("Run tasks", null, BuildOperationCategory.RUN_MAIN_TASKS) {
                // Resolution runs under the main-tasks category, and a failure to resolve becomes
                // the build's failure.
                configuration.resolve()
            }
        }
    } catch (e: Exception) {
        // Only Exceptions are caught, so an Error skips buildFinished.
        failure = e
    }
    val gradle = project.gradle as GradleInternal
    // Ends the build after the root operation has finished, passing null on success.
    gradle.buildListenerBroadcaster.buildFinished(BuildResult(gradle, failure))
    return failure
}

/**
 * Exits when the build ends, as Gradle's threads would keep the JVM running.
 */
fun main(args: Array<String>) {
    // exitProcess returns Nothing, so a build without failure exits here with 0.
    val failure = runBuild(buildProject(), args.toList()) ?: exitProcess(0)
    // Joins the cause chain, e.g. "a: b" for a failure caused by b, and a missing message becomes
    // empty.
    System.err.println("BUILD FAILED: ${generateSequence(failure) { it.cause }.joinToString(": ") { it.message.orEmpty() }}")
    exitProcess(1)
}
