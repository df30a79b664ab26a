/**
 * Start of the settings plugin: does Gradle's part with Gradle's own classes. It makes a real
 * Settings for a root folder, sets the optional roots as a Gradle property, applies the plugin by
 * its id and prints every included project.
 *
 * Arguments: <root folder> [comma-separated roots]
 */
package examples

import java.io.File
import java.nio.file.Files
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.GradleInternal
import org.gradle.api.internal.initialization.ScriptHandlerFactory
import org.gradle.api.internal.provider.DefaultProviderFactory
import org.gradle.api.internal.provider.DefaultValueSourceProviderFactory
import org.gradle.api.provider.ProviderFactory
import org.gradle.initialization.DefaultGradleProperties
import org.gradle.internal.event.ListenerManager
import org.gradle.internal.instantiation.InstantiatorFactory
import org.gradle.internal.isolation.IsolatableFactory
import org.gradle.internal.service.DefaultServiceRegistry
import org.gradle.process.ExecOperations
import org.gradle.groovy.scripts.TextResourceScriptSource
import org.gradle.initialization.SettingsFactory
import org.gradle.internal.reflect.Instantiator
import org.gradle.internal.resource.StringTextResource
import org.gradle.testfixtures.ProjectBuilder

/**
 * A null roots leaves the property unset.
 */
fun settingsFor(rootDir: File, roots: String?): Settings {
    val gradle = ProjectBuilder.builder()
        .withProjectDir(Files.createTempDirectory("gradle").toFile())
        .build()
        .gradle as GradleInternal
    // ProjectBuilder has no Gradle properties: the settings get providers over their own, as
    // Gradle's would over -P values.
    val gradleProperties = DefaultGradleProperties(
        emptyMap(),
        roots?.let { mapOf("ru.tinkoff.include-subprojects.roots" to it) }.orEmpty()
    )
    val buildServices = gradle.services
    val listenerManager = buildServices.get(ListenerManager::class.java)
    // In this child registry the ProviderFactory reads gradleProperties, and every other service
    // comes from the build's registry.
    val services = DefaultServiceRegistry(buildServices).add(
        ProviderFactory::class.java,
        DefaultProviderFactory(
            DefaultValueSourceProviderFactory(
                listenerManager,
                buildServices.get(InstantiatorFactory::class.java),
                buildServices.get(IsolatableFactory::class.java),
                gradleProperties,
                buildServices.get(ExecOperations::class.java),
                buildServices
            ),
            null,
            listenerManager
        )
    )
    // The settings script is empty, so only the plugin applied later configures these settings.
    return SettingsFactory(
        services.get(Instantiator::class.java),
        services,
        services.get(ScriptHandlerFactory::class.java)
    ).createSettings(
        gradle,
        rootDir,
        TextResourceScriptSource(StringTextResource("settings", "")),
        gradleProperties,
        gradle.startParameter,
        gradle.classLoaderScope
    ).settings
}

/**
 * Lists descendants depth-first, each before its children, without the descriptor itself.
 */
fun ProjectDescriptor.descendants(): List<ProjectDescriptor> =
    children.flatMap { listOf(it) + it.descendants() }

fun main(args: Array<String>) {
    // A root folder argument is required, and a relative one is resolved against the working
    // directory.
    val settings = settingsFor(File(args[0]).absoluteFile, args.getOrNull(1))
    settings.pluginManager.apply("ru.tinkoff.include-subprojects")
    // Sorting by path keeps the output independent of the order projects were included in.
    settings.rootProject.descendants().sortedBy { it.path }.forEach { println("${it.path} ${it.projectDir}") }
}
